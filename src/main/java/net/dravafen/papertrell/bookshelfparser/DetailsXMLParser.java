/*
 * Turns a title-details XML string into a TitleDetailData by running one namespace-aware SAX pass
 * with a new TitleDetailHandler. Blank input and parse failures both give null. An
 * UnsupportedEncodingException from the UTF-8 conversion is passed on to the caller instead.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.dravafen.papertrell.utils.Utils;

/**
 * Reads one title's details (the TitleDetails response, or its cached copy) with
 * TitleDetailHandler.
 */
public class DetailsXMLParser {

    // ============================================================================================
    // Public Methods
    // ============================================================================================

    /**
     * The parsed details, or null when the text is empty or not a readable title document.
     */
    public TitleDetailData getTitleDetails(String xml) throws UnsupportedEncodingException {
        // Blank text is rejected before any parser is built, so whitespace-only input gives null
        // rather than a logged parse error.
        if (xml == null || xml.trim().length() == 0) {
            return null;
        }
        TitleDetailHandler titleDetailHandler = new TitleDetailHandler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handler matches on localName, which is only filled in when namespace aware.
            factory.setNamespaceAware(true);
            try {
                // External entities are switched off where the parser allows it; a parser that
                // rejects the feature still parses, just without this setting.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // feature not supported by this parser
            }
            SAXParser parser = factory.newSAXParser();
            // The handler builds its TitleDetailData from the events of this single pass, so it is
            // read only after parse returns.
            parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), titleDetailHandler);
        } catch (UnsupportedEncodingException e) {
            // Caught ahead of the general catch so the declared exception reaches the caller
            // instead of being logged and turned into null.
            throw e;
        } catch (Exception e) {
            Utils.Logd("DetailsXMLParser", "DetailsXMLParser parse error :- " + e.getLocalizedMessage());
            return null;
        }
        return titleDetailHandler.getTitleDetailData();
    }

}
