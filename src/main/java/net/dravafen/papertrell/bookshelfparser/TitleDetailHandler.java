/*
 * SAX handler that reads one title's detail XML into three maps and wraps them in a
 * TitleDetailData when the Title element closes. Each end tag stores its text under its element
 * name, in the shared map while inside Shared and in the details map otherwise. TitleActivity
 * attributes are read at the start tag into a map of three-slot arrays. Because TitleDetailData
 * keeps the map references, values stored after Title closes still show up in it.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.util.HashMap;

import net.dravafen.papertrell.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TitleDetailHandler extends DefaultHandler {

    // ============================================================================================
    // Private Members
    // ============================================================================================

    private TitleDetailData titleDetailData = null;
    private HashMap<String, String> mapDetailsProperties = null;
    private HashMap<String, String> mapSharedProperties = null;
    private HashMap<String, String[]> mapTitleActivityProperties = null;
    private StringBuffer curCharValue = new StringBuffer();
    /**
     * True only between a Shared start tag and its end tag. The Shared end tag's own text goes to
     * the details map, because the flag is cleared before storing.
     */
    private boolean isSharedNode = false;

    // ============================================================================================
    // Public Methods
    // ============================================================================================

    public TitleDetailData getTitleDetailData() {
        return titleDetailData;
    }

    // ============================================================================================
    // Overridden Methods
    // ============================================================================================

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // A fresh array on each call, so every activity entry owns its slots; unset slots stay as
        // empty strings.
        String[] value = new String[3];
        value[0] = "";
        value[1] = "";
        value[2] = "";
        // For title details values
        if (localName.equalsIgnoreCase("Title")) {
            isSharedNode = false;
            mapDetailsProperties = new HashMap<String, String>();
            // For shared values
        } else if (localName.equalsIgnoreCase("Shared")) {
            isSharedNode = true;
            mapSharedProperties = new HashMap<String, String>();
            // For rating and comment values
        } else if (localName.equalsIgnoreCase("TitleActivities")) {
            mapTitleActivityProperties = new HashMap<String, String[]>();
        } else if (localName.equalsIgnoreCase("TitleActivity")) {
            // Every TitleActivity must have a Name attribute, or equalsIgnoreCase is called on
            // null and throws. Name is compared ignoring case but used as the key exactly as
            // written.
            if (attributes.getValue("Name").equalsIgnoreCase("Rating")) {
                value[0] = attributes.getValue("Value");
                value[1] = attributes.getValue("Count");
                value[2] = attributes.getValue("UserRating");
                mapTitleActivityProperties.put(attributes.getValue("Name"), value);
            } else {
                // Activities other than Rating keep only Value; for example, Name="Comment"
                // Value="12" gives ["12", "", ""].
                value[0] = attributes.getValue("Value");
                mapTitleActivityProperties.put(attributes.getValue("Name"), value);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Untrimmed here; details and shared values are trimmed when stored.
        String strNewValue = new String(ch, start, length);
        curCharValue.append(strNewValue);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // Built from the current map references, so later entries, including this Title tag's own
        // text stored just below, still reach it.
        if (localName.equalsIgnoreCase("Title")) {
            titleDetailData = new TitleDetailData(mapDetailsProperties, mapSharedProperties, mapTitleActivityProperties);
        } else if (localName.equalsIgnoreCase("Shared")) {
            isSharedNode = false;
        }
        // Adding values to hash map as per node
        if (isSharedNode) {
            mapSharedProperties.put(localName, curCharValue.toString().trim());
        } else {
            // Every end tag outside Shared, container tags included, is stored in the details map.
            // A Title start tag must therefore come before the first end tag, or the map is still
            // null.
            String nodeValue = curCharValue.toString();
            if (localName.equalsIgnoreCase("TitleId")) {
                // The raw text is converted before it is trimmed, so any surrounding whitespace
                // reaches the conversion.
                nodeValue = Utils.getBookIDWithISBN(nodeValue);
            }
            mapDetailsProperties.put(localName, nodeValue.trim());
        }
        curCharValue = new StringBuffer();
    }
}
