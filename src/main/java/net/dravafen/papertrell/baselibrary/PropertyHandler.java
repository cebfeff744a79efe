/*
 * Turns XML into a list of maps through SAX callbacks. Each element whose local name matches
 * NEW_ITEM_NAME, ignoring case, starts a new map seeded with its own attributes. Attributes of
 * other nested elements are then merged in, along with name/value pairs from Property children. A
 * Property takes its value from the value attribute or, when that attribute is absent, from the
 * element's text, which characters collects while isCdata is set. Matching uses localName, which
 * SAX parsers fill only when namespace processing is on.
 */
package net.dravafen.papertrell.baselibrary;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PropertyHandler extends DefaultHandler {

    public static final String PAGE = "page";
    public static final String OBJECT = "object";
    public static final String PROPERTIES = "properties";
    /**
     * Finished item maps, one per matched element that ended up non-empty.
     */
    ArrayList<HashMap<String, String>> propertylist;
    /**
     * The map being filled for the current item, shared across the start, characters and end
     * callbacks.
     */
    HashMap<String, String> attributemap;
    /**
     * Call setNewItemName before parsing, since the name is checked on each start and end tag.
     */
    private String NEW_ITEM_NAME = PROPERTIES;

    private String propertyName, propertyValue;

    /**
     * True only between a Property start tag with no value attribute and its end tag.
     */
    private boolean isCdata = false;

    public void setNewItemName(String newItemName) {
        this.NEW_ITEM_NAME = newItemName;
    }

    public PropertyHandler() {

    }

    public ArrayList<HashMap<String, String>> getPropertyList() {
        return this.propertylist;
    }

    @Override
    public void startDocument() throws SAXException {
        // The list is replaced at each document start, so reusing the handler drops earlier
        // results, and getPropertyList returns null before any parse.
        propertylist = new ArrayList<HashMap<String, String>>();
    }

    @Override
    public void endDocument() throws SAXException {

    }

    /**
     * Gets called on opening tags like: <tag> Can provide attribute(s), when
     * xml was created with attributes.
     */

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

        // A fresh map per item, so one item's keys never carry into the next.
        if (localName.equalsIgnoreCase(this.NEW_ITEM_NAME)) {
            attributemap = new HashMap<String, String>();
            if (atts != null) {
                for (int i = 0; i < atts.getLength(); i++) {
                    String localNameAttribute = atts.getLocalName(i);
                    String localValueAttribute = atts.getValue(i);
                    attributemap.put(localNameAttribute, localValueAttribute);
                }
            }
        } else if (localName.equalsIgnoreCase("Property")) {
            // getValue returns null when an attribute is absent, which is how a missing value
            // attribute is detected.
            propertyName = atts.getValue("name");
            propertyValue = atts.getValue("value");
            if (propertyValue == null) {
                // no value attribute: the value is the element's text
                this.isCdata = true;
            }

        } else if (atts != null && attributemap != null) {
            // Attributes of any other element go into the current item's map, overwriting earlier
            // keys with the same local name; before the first item the map is null, so they are
            // skipped.
            for (int i = 0; i < atts.getLength(); i++) {
                String localNameAttribute = atts.getLocalName(i);
                String localValueAttribute = atts.getValue(i);
                attributemap.put(localNameAttribute, localValueAttribute);
            }

        }

    }

    /**
     * Gets called on characters like: <tag>characters</tag>
     */
    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        if (this.isCdata) {
            // If the text arrives as "Hel" then "lo", the first call sets propertyValue to "Hel"
            // because it was null, and the second makes "Hello".
            String strCharacters = new String(ch, start, length).toString();
            // the parser may deliver the text in several chunks
            this.propertyValue = this.propertyValue == null ? strCharacters : this.propertyValue + strCharacters;
        }
    }

    /**
     * Gets called on closing tags like: </tag>
     */
    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {

        // End of an node
        if (localName.equalsIgnoreCase((this.NEW_ITEM_NAME))) {
            // Add the item only if it has values
            if (attributemap.size() > 0) {
                propertylist.add(attributemap);
            }
        } else if (localName.equalsIgnoreCase("Property")) {
            // Clearing the flag stops text after this Property from being appended to its value.
            isCdata = false;
            // A repeated property name replaces the earlier value, and a Property with neither a
            // value attribute nor text stores null.
            attributemap.put(propertyName, propertyValue);
        }


    }
}
