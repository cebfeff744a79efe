/*
 * Buffers the recent-activity response once and reads it in separate SAX passes. getTitles feeds
 * the whole document to a new TitleXmlHandler on every call. The time stamp and store count come
 * from one shared pass that parseValues runs lazily and stores in fields, so whichever getter is
 * called first does the parse and the other reuses its result.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.dravafen.papertrell.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the user's recent activity response: the titles the user got since the last request
 * (Title elements, read with TitleXmlHandler), the server's time stamp to send with the next
 * request (ServerTimeStamp) and the number of shelves the user has (StoreCount).
 */
public class UserRecentActivityParser {

    // ============================================================================================
    // Private Members
    // ============================================================================================

    private static final String TAG = "UserRecentActivityParser";

    private static final String NODE_SERVER_TIME_STAMP = "ServerTimeStamp";
    private static final String NODE_STORE_COUNT = "StoreCount";

    /**
     * Null when the stream was null or could not be read; every pass then fails without parsing.
     */
    private byte[] xmlData = null;
    private String serverTimeStamp = null;
    private String storeCount = null;
    /**
     * Set before the pass runs, so an unreadable response is not parsed again; the fields then
     * stay null and the getters fall back to "" and -1.
     */
    private boolean valuesParsed = false;

    // ============================================================================================
    // Constructors
    // ============================================================================================

    public UserRecentActivityParser(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            xmlData = out.toByteArray();
        } catch (IOException e) {
            Utils.Logd(TAG, "UserRecentActivityParser read error :- " + e.getLocalizedMessage());
            xmlData = null;
        }
    }

    // ============================================================================================
    // Public Methods
    // ============================================================================================

    /**
     * Titles of the response keyed by title id, with the device's download state merged in; an
     * empty map when there was no activity, null when the response is not readable XML.
     */
    public LinkedHashMap<String, TitleObject> getTitles(HashMap<String, String> mapBooksFromDB) {
        TitleXmlHandler titleXmlHandler = new TitleXmlHandler(mapBooksFromDB);
        // Unlike the store parser, the whole document reaches TitleXmlHandler, with no section
        // filtering.
        if (!parse(titleXmlHandler)) {
            return null;
        }
        return titleXmlHandler.getTitles();
    }

    /**
     * The server time of this response, "" when it gives none.
     */
    public String getServerTimeStamp() {
        parseValues();
        return serverTimeStamp == null ? "" : serverTimeStamp;
    }

    /**
     * Number of shelves (stores) the user has, -1 when the response gives no number.
     */
    public int getStoreCount() {
        parseValues();
        // Only plain digit strings are accepted, so "" or "-1" give -1 and "12" gives 12; a digit
        // string too long for an int makes parseInt throw NumberFormatException.
        if (storeCount != null && storeCount.matches("[0-9]+")) {
            return Integer.parseInt(storeCount);
        }
        return -1;
    }

    // ============================================================================================
    // Private Methods
    // ============================================================================================

    private void parseValues() {
        if (valuesParsed) {
            return;
        }
        valuesParsed = true;
        parse(new DefaultHandler() {

            private StringBuffer curCharValue = new StringBuffer();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                // The buffer restarts at every start tag, so a leaf element keeps only its own
                // text.
                curCharValue = new StringBuffer();
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                curCharValue.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                // The first occurrence of each element wins, and else-if lets one element fill at
                // most one field.
                if (serverTimeStamp == null && localName.equalsIgnoreCase(NODE_SERVER_TIME_STAMP)) {
                    serverTimeStamp = curCharValue.toString().trim();
                } else if (storeCount == null && localName.equalsIgnoreCase(NODE_STORE_COUNT)) {
                    storeCount = curCharValue.toString().trim();
                }
                // Cleared after every end tag so text between sibling tags does not leak into the
                // next value.
                curCharValue = new StringBuffer();
            }
        });
    }

    /**
     * One SAX pass over the response; namespace aware because the handlers match on localName.
     */
    private boolean parse(DefaultHandler handler) {
        if (xmlData == null) {
            return false;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // External entities are turned off where supported; a parser that rejects either
            // feature still parses, without the remaining one being set.
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // feature not supported by this parser
            }
            SAXParser parser = factory.newSAXParser();
            parser.parse(new ByteArrayInputStream(xmlData), handler);
            // True only means the document was well-formed; the handler may still have found
            // nothing.
            return true;
        } catch (Exception e) {
            Utils.Logd(TAG, "UserRecentActivityParser parse error :- " + e.getLocalizedMessage());
        }
        return false;
    }

}
