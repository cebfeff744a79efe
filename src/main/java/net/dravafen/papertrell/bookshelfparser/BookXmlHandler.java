/*
 * SAX handler that reads a book catalogue XML into two results: a list of groups, each a map of
 * its attributes, and for each group name the list of books that belong to it. Group names are
 * collected while inside Groups. For each PapertrellApplication element, its attributes are held
 * aside and its child elements' text is collected into a map. At its end tag, a copy of that map
 * is filed under every attribute whose name is a known group and whose value is "true". The
 * results are read through getGroups and getBooks after parsing.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.dravafen.papertrell.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BookXmlHandler extends DefaultHandler {

    // ============================================================================================
    // Private Members
    // ============================================================================================

    private HashMap<String, ArrayList<HashMap<String, String>>> mapBooks;
    /**
     * Each entry maps the attribute local names of one Group element to their values.
     */
    private ArrayList<HashMap<String, String>> arrGroups;
    private HashMap<String, String> mapCurrentGroup;
    private HashMap<String, String> mapCurrentBook;
    /**
     * Group names seen so far. Only the keys are used, as a membership set when filing books.
     */
    private HashMap<String, String> tempMapGroupNames = new HashMap<String, String>();
    /**
     * Attributes of the current PapertrellApplication, cleared when each new one starts.
     */
    private HashMap<String, String> tempMapGroupsOfBoos = new HashMap<String, String>();
    private boolean isGroupNode = false;
    private boolean isInsideApplicationNode = false;
    /**
     * Reset only at end tags, so text between a start tag and a child's start tag becomes part of
     * that child's value; the trim at storage removes the usual indentation.
     */
    private StringBuffer curCharValue = new StringBuffer();

    // ============================================================================================
    // Overridden Methods
    // ============================================================================================

    @Override
    public void startDocument() throws SAXException {
        arrGroups = new ArrayList<HashMap<String, String>>();
        mapBooks = new HashMap<String, ArrayList<HashMap<String, String>>>();
    }

    public HashMap<String, ArrayList<HashMap<String, String>>> getBooks() {
        return mapBooks;
    }

    public ArrayList<HashMap<String, String>> getGroups() {
        return arrGroups;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        if (localName.equalsIgnoreCase("Groups")) {
            isGroupNode = true;
        } else if (localName.equalsIgnoreCase("Group") && isGroupNode) {
            mapCurrentGroup = new HashMap<String, String>();
            tempMapGroupNames.put(attributes.getValue("name"), attributes.getValue("name"));
            int numAttributes = attributes.getLength();
            for (int index = 0; index < numAttributes; index++) {
                mapCurrentGroup.put(attributes.getLocalName(index), attributes.getValue(index));
            }
            arrGroups.add(mapCurrentGroup);
        } else if (localName.equalsIgnoreCase("PapertrellApplication")) {
            isInsideApplicationNode = true;
            mapCurrentBook = new HashMap<String, String>();
            tempMapGroupsOfBoos.clear();

            int numAttributes = attributes.getLength();
            for (int index = 0; index < numAttributes; index++) {
                tempMapGroupsOfBoos.put(attributes.getLocalName(index), attributes.getValue(index));
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Chunks are appended as delivered; the whole value is trimmed once when the element closes.
        String strNewValue = new String(ch, start, length).toString();
        curCharValue.append(strNewValue);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (isInsideApplicationNode) {
            // Inside a book, every closing tag stores its trimmed text under its local name. This
            // includes the PapertrellApplication tag itself, because the flag is reset only below.
            // If a child name repeats, the last value wins.
            mapCurrentBook.put(localName, curCharValue.toString().trim());
        }

        if (localName.equalsIgnoreCase("Groups")) {
            isGroupNode = false;
        } else if (localName.equalsIgnoreCase("PapertrellApplication")) {
            isInsideApplicationNode = false;

            Iterator it = tempMapGroupsOfBoos.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                String key = (String) pairs.getKey();
                String value = (String) pairs.getValue();
                // Example: with groups "new" and "sale" declared and a book with attributes
                // new="TRUE" sale="false" id="7", the book is filed only under "new"; "id" is not
                // a group name. A group counts only if it appears before the book in the document.
                if (value.equalsIgnoreCase("true")) {
                    if (tempMapGroupNames.containsKey(key)) {
                        ArrayList<HashMap<String, String>> arrBooks = mapBooks.get(key);
                        if (arrBooks == null) {
                            arrBooks = new ArrayList<HashMap<String, String>>();
                        }
                        // Each group gets its own shallow copy of the book map.
                        arrBooks.add((HashMap<String, String>) mapCurrentBook.clone());
                        mapBooks.put(key, arrBooks);
                    }
                }
            }
        }
        curCharValue = new StringBuffer();
    }

    @Override
    public void endDocument() throws SAXException {
        Utils.Logd("xml parse end doc custombook xml", "xml parse end doc custombook xml");
    }

}
