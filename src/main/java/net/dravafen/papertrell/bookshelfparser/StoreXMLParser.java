/*
 * Buffers one store response in memory and answers several questions about it, each with its own
 * SAX pass over the same bytes. For titles, filter tags, groups and categories, the matching
 * handler is wrapped in SectionHandler, which either exposes or hides one named block. Hiding
 * Groups keeps Title elements inside the home-page groups out of the top-level title list. Single
 * counts are read with NodeTextHandler over the whole document. The only shared state is xmlData,
 * written once by the constructor, and every getter builds fresh handlers, so getters may be
 * called in any order and more than once.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.dravafen.papertrell.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one store response (store home, title lists, categories or counts). The stream is read
 * once into memory, so several getters may be called on the same response; each getter parses it
 * with the handler for its part: GroupXMLHandler for the Groups block, TitleXmlHandler for the
 * Title elements outside it, CategoryXmlHandler for the Categories block.
 */
public class StoreXMLParser {

    // ============================================================================================
    // Private Members
    // ============================================================================================

    private static final String TAG = "StoreXMLParser";

    /**
     * Element names are compared with equalsIgnoreCase against localName, so the case of the tags
     * in the response does not matter.
     */
    private static final String NODE_GROUPS = "Groups";
    private static final String NODE_CATEGORIES = "Categories";
    private static final String NODE_TOTAL_COUNT = "TotalCount";
    private static final String NODE_LIBRARY_TOTAL_COUNT = "LibraryTotalCount";

    /**
     * The whole response, or null when the stream was null or could not be read.
     */
    private byte[] xmlData = null;

    // ============================================================================================
    // Constructors
    // ============================================================================================

    public StoreXMLParser(InputStream inputStream) {
        // A null stream leaves xmlData null, so every getter later reports nothing (null, or an
        // empty list from getFilterTags) instead of throwing.
        if (inputStream == null) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reads until end of stream; the stream is not closed here, so closing it stays with
            // the caller.
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            xmlData = out.toByteArray();
        } catch (IOException e) {
            Utils.Logd(TAG, "StoreXMLParser read error :- " + e.getLocalizedMessage());
            // Bytes read before the error are dropped, so no getter ever parses a truncated
            // response.
            xmlData = null;
        }
    }

    // ============================================================================================
    // Public Methods
    // ============================================================================================

    /**
     * Titles of the response in document order, keyed by title id, with the download state from
     * the device merged in (see TitleXmlHandler). Null when the response is not readable XML or
     * holds no title, so callers treat both as "no titles".
     */
    public LinkedHashMap<String, TitleObject> getTitles(HashMap<String, String> mapBooksFromDB) {
        TitleXmlHandler titleXmlHandler = new TitleXmlHandler(mapBooksFromDB);
        // Everything except the Groups block reaches the handler, so titles listed inside
        // store-home groups are not added to this map.
        if (!parse(new SectionHandler(titleXmlHandler, NODE_GROUPS, false))) {
            return null;
        }
        LinkedHashMap<String, TitleObject> mapTitles = titleXmlHandler.getTitles();
        // An empty map is folded into null, so callers need only one check for "no titles".
        if (mapTitles == null || mapTitles.size() == 0) {
            return null;
        }
        return mapTitles;
    }

    /**
     * Groups of the store home (banner, list, ...), each with its items; null when the response
     * is not readable XML.
     */
    public ArrayList<GroupData> getGroupList() {
        GroupXMLHandler groupXMLHandler = new GroupXMLHandler();
        // Only the Groups element and its content reach the handler; Title elements outside it are
        // never seen by GroupXMLHandler.
        if (!parse(new SectionHandler(groupXMLHandler, NODE_GROUPS, true))) {
            return null;
        }
        return groupXMLHandler.getGroupList();
    }

    /**
     * The tag names used by the titles of the response, each once, in the order they first
     * appear. Empty, never null, when there are none.
     */
    public ArrayList<String> getFilterTags() {
        ArrayList<String> arrFilterTags = new ArrayList<String>();
        // No database map is passed because only the tag names are needed here, not the download
        // state.
        TitleXmlHandler titleXmlHandler = new TitleXmlHandler(null);
        if (!parse(new SectionHandler(titleXmlHandler, NODE_GROUPS, false))) {
            return arrFilterTags;
        }
        LinkedHashMap<String, TitleObject> mapTitles = titleXmlHandler.getTitles();
        if (mapTitles == null) {
            return arrFilterTags;
        }
        for (TitleObject title : mapTitles.values()) {
            if (title.getMapTags() == null) {
                continue;
            }
            for (String tagName : title.getMapTags().keySet()) {
                // Empty names are skipped, and contains keeps each name once in first-seen order;
                // for example, titles tagged {A, B} then {B, C} give [A, B, C].
                if (tagName.length() > 0 && !arrFilterTags.contains(tagName)) {
                    arrFilterTags.add(tagName);
                }
            }
        }
        return arrFilterTags;
    }

    /**
     * Categories of the response keyed by Id; null when the response is not readable XML.
     */
    public LinkedHashMap<String, CategoryData> getCategories() {
        CategoryXmlHandler categoryXmlHandler = new CategoryXmlHandler();
        // Only the Categories block reaches the handler, so elements of the same name elsewhere in
        // the response are ignored.
        if (!parse(new SectionHandler(categoryXmlHandler, NODE_CATEGORIES, true))) {
            return null;
        }
        return categoryXmlHandler.getcategoriesList();
    }

    /**
     * Text of the TotalCount element (number of store titles matching a search), or null.
     */
    public String getTotalCount() {
        return getNodeText(NODE_TOTAL_COUNT);
    }

    /**
     * Text of the LibraryTotalCount element (number of library titles matching a search), or
     * null.
     */
    public String getLibraryTotalCount() {
        return getNodeText(NODE_LIBRARY_TOTAL_COUNT);
    }

    // ============================================================================================
    // Private Methods
    // ============================================================================================

    private String getNodeText(String nodeName) {
        // Runs over the whole document, unfiltered, and keeps the first element with that name
        // wherever it sits.
        NodeTextHandler nodeTextHandler = new NodeTextHandler(nodeName);
        if (!parse(nodeTextHandler)) {
            return null;
        }
        return nodeTextHandler.getValue();
    }

    /**
     * Runs one SAX pass over the response. Namespace awareness is on because the handlers match
     * on localName. False when there is no response or it is not well-formed.
     */
    private boolean parse(DefaultHandler handler) {
        // Missing data counts as a failed parse, which each getter maps to its own empty result.
        if (xmlData == null) {
            return false;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // Feature switches are applied one by one, so a parser that lacks the first one still
            // gets the second.
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new ByteArrayInputStream(xmlData), handler);
            // True means only that the document was well-formed; the handler may still have found
            // nothing.
            return true;
        } catch (Exception e) {
            Utils.Logd(TAG, "StoreXMLParser parse error :- " + e.getLocalizedMessage());
        }
        return false;
    }

    private static void setFeatureIfSupported(SAXParserFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (Exception e) {
            // feature not supported by this parser
        }
    }

    // ============================================================================================
    // Inner Classes
    // ============================================================================================

    /**
     * Passes the events of one part of the document to a handler. With inside true only the
     * named element and everything in it are passed; with inside false everything except that
     * element and its content. Document start and end are always passed.
     */
    private static class SectionHandler extends DefaultHandler {

        private DefaultHandler target;
        private String sectionName;
        private boolean inside;
        /**
         * Nesting level inside the named section: 0 outside, 1 on the section element itself, more
         * for its descendants. A nested element with the same name only deepens the count, so the
         * section ends only at the outermost end tag.
         */
        private int sectionDepth = 0;

        SectionHandler(DefaultHandler target, String sectionName, boolean inside) {
            this.target = target;
            this.sectionName = sectionName;
            this.inside = inside;
        }

        private boolean isPassing() {
            return inside ? sectionDepth > 0 : sectionDepth == 0;
        }

        @Override
        public void startDocument() throws SAXException {
            // Document events are always forwarded so the target can set up and finish its state
            // even when the section never appears.
            target.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            target.endDocument();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Depth is raised before the passing test, so the section's own start tag is passed
            // when inside is true and already hidden when it is false. Example with inside true:
            // <Groups> takes depth to 1 and <Group> to 2, and both are passed.
            if (sectionDepth > 0 || localName.equalsIgnoreCase(sectionName)) {
                sectionDepth++;
            }
            if (isPassing()) {
                target.startElement(uri, localName, qName, attributes);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (isPassing()) {
                target.characters(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Passing is read before depth is lowered, so the end tag is treated like the start
            // tag. Example: at </Groups> depth is 1, so it is passed for inside true and hidden
            // for inside false; depth then drops to 0.
            boolean passing = isPassing();
            if (sectionDepth > 0) {
                sectionDepth--;
            }
            if (passing) {
                target.endElement(uri, localName, qName);
            }
        }
    }

    /**
     * Keeps the trimmed text of the first element with the given name.
     */
    private static class NodeTextHandler extends DefaultHandler {

        private String nodeName;
        /**
         * Stays null until the first matching element closes; the value == null check in
         * startElement then ignores later matches.
         */
        private String value = null;
        private boolean inNode = false;
        private StringBuffer curCharValue = new StringBuffer();

        NodeTextHandler(String nodeName) {
            this.nodeName = nodeName;
        }

        String getValue() {
            return value;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // The buffer is renewed here, so only the matching element's own text is kept.
            if (value == null && localName.equalsIgnoreCase(nodeName)) {
                inNode = true;
                curCharValue = new StringBuffer();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Text of child elements inside the matching node is collected too, because inNode
            // stays set until the matching end tag.
            if (inNode) {
                curCharValue.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (inNode && localName.equalsIgnoreCase(nodeName)) {
                value = curCharValue.toString().trim();
                inNode = false;
            }
        }
    }

}
