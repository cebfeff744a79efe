/*
 * Streams the XML through a SAX handler that keeps the phrase being read in a field. A phrase
 * start tag creates a SearchList and appends it at once, each link inside it adds a SearchLinkItem
 * to that list, and the phrase end tag clears the field. Element and attribute names fall back
 * from the local name to the qualified name, because the default factory is not namespace aware
 * and often reports only the qualified one.
 */
package net.dravafen.papertrell.components.homesearch;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a book's search file:
 * <pre>
 * &lt;search&gt;
 *   &lt;phrase name="Heavy rain"&gt;
 *     &lt;link componentId="F1" selector="rain"/&gt;
 *   &lt;/phrase&gt;
 * &lt;/search&gt;
 * </pre>
 * Each phrase becomes a SearchList, each link a SearchLinkItem; element and attribute names are
 * matched without regard to case.
 */
public class SearchContentHelper {

    /**
     * Returns the phrases in document order; an unreadable stream gives the phrases read so far.
     */
    public ArrayList<SearchList> parseContent(InputStream inputStream) {
        // Final so the anonymous handler can add to it. Phrases are appended at their start tag,
        // so after a parse failure the result can end with a phrase whose links are only partly
        // read.
        final ArrayList<SearchList> phrases = new ArrayList<SearchList>();
        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            parser.parse(inputStream, new DefaultHandler() {

                private SearchList current;

                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) {
                    // With a parser that is not namespace aware, localName is usually empty and
                    // qName carries the element name.
                    String name = (localName == null || localName.equals("")) ? qName : localName;
                    if (name.equalsIgnoreCase("phrase")) {
                        current = new SearchList();
                        current.phraseName = getValue(attributes, "name");
                        phrases.add(current);
                    } else if (name.equalsIgnoreCase("link") && current != null) {
                        SearchLinkItem item = new SearchLinkItem();
                        // A missing attribute gives an empty string from getValue, never null.
                        item.componenetId = getValue(attributes, "componentId");
                        item.selector = getValue(attributes, "selector");
                        current.searchLinks.add(item);
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    String name = (localName == null || localName.equals("")) ? qName : localName;
                    if (name.equalsIgnoreCase("phrase")) {
                        // Cleared so that a link after this phrase's end tag is not attached to
                        // it.
                        current = null;
                    }
                }
            });
        } catch (Exception e) {
            // Parser setup, I/O and XML errors are printed and swallowed, and the caller gets the
            // phrases read so far.
            e.printStackTrace();
        }
        return phrases;
    }

    /**
     * Scans the attributes in order and returns the first whose local or qualified name matches
     * without regard to case, so componentid="F1" answers a lookup of "componentId". Returns an
     * empty string when nothing matches.
     */
    private static String getValue(Attributes attributes, String name) {
        for (int i = 0; i < attributes.getLength(); i++) {
            String attrName = attributes.getLocalName(i);
            if (attrName == null || attrName.equals("")) {
                attrName = attributes.getQName(i);
            }
            if (attrName.equalsIgnoreCase(name)) {
                return attributes.getValue(i);
            }
        }
        return "";
    }
}
