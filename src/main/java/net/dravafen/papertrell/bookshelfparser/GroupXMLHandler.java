/*
 * SAX handler that builds a list of GroupData from Group elements, each with name, value and type
 * attributes and a GroupItems list of GroupItem entries. Every leaf element inside a GroupItem is
 * stored in that item's map under its element name. When GroupItems closes, a GroupData is
 * appended using the attributes of the most recent Group start tag.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GroupXMLHandler extends DefaultHandler {

    // ============================================================================================
    // Private Members
    // ============================================================================================

    private ArrayList<GroupData> arrGroupData;
    private ArrayList<HashMap<String, String>> arrGroupItems;
    private StringBuffer curCharValue = new StringBuffer();
    /**
     * Name of the most recently started element; for a leaf, this is the element whose end tag is
     * being handled.
     */
    private String currentNodeName = null;
    private HashMap<String, String> mapGroupItem = null;
    private String groupName = null;
    private String displayText = null;
    private String groupType;

    // ============================================================================================
    // Public Methods
    // ============================================================================================

    public ArrayList<GroupData> getGroupList() {
        return arrGroupData;
    }

    // ============================================================================================
    // Overridden Methods
    // ============================================================================================

    @Override
    public void startDocument() throws SAXException {
        arrGroupData = new ArrayList<GroupData>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        currentNodeName = localName;
        if (localName.equalsIgnoreCase("GroupItems")) {
            arrGroupItems = new ArrayList<HashMap<String, String>>();
        } else if (localName.equalsIgnoreCase("GroupItem")) {
            mapGroupItem = new HashMap<String, String>();
        } else if (localName.equalsIgnoreCase("Group")) {
            groupName = attributes.getValue("name");
            displayText = attributes.getValue("value");
            groupType = attributes.getValue("type");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Chunks are appended untrimmed, and the whole value is trimmed once at its end tag.
        curCharValue.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Group and Groups end tags add nothing. A group's data is emitted when its GroupItems
        // element closes.
        if (localName.equalsIgnoreCase("Groups") || localName.equalsIgnoreCase("Group")) {

        } else if (localName.equalsIgnoreCase("GroupItems")) {
            GroupData gData = new GroupData(groupName, displayText, groupType, arrGroupItems);
            // Cleared so that a later GroupItems without a preceding Group start tag gets null
            // attributes instead of the previous group's.
            groupName = null;
            displayText = null;
            groupType = null;
            arrGroupData.add(gData);
        } else if (localName.equalsIgnoreCase("GroupItem")) {
            arrGroupItems.add(mapGroupItem);
        } else {
            // Any other end tag is treated as a leaf of the current GroupItem, so such elements
            // must appear only where mapGroupItem has been set.
            String strNodeValue = curCharValue.toString().trim();
            if (currentNodeName.equalsIgnoreCase("TitleId")) {
                // Title IDs are trimmed and then passed through Utils.getBookIDWithISBN, so the
                // map holds the converted ID rather than the raw text.
                strNodeValue = Utils.getBookIDWithISBN(strNodeValue);
            }
            mapGroupItem.put(currentNodeName, strNodeValue);
            currentNodeName = "";
        }

        curCharValue = new StringBuffer();
    }

    @Override
    public void endDocument() throws SAXException {
        Utils.Logd("xml parse end doc custombook xml", "xml parse end doc custombook xml");
    }

}
