/*
 * SAX handler that turns a list of Category elements into an insertion-ordered map from category
 * ID to CategoryData. As the Id, Name, HasChild and TitleCount elements close, their text is kept
 * in fields. Each closing Category tag builds a CategoryData from whatever those fields hold at
 * that moment. The result is read with getcategoriesList after parsing.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.util.LinkedHashMap;

import net.dravafen.papertrell.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CategoryXmlHandler extends DefaultHandler {

    // ============================================================================================
    // Private Members
    // ============================================================================================

    private LinkedHashMap<String, CategoryData> arrCategoryData = null;
    StringBuilder builder;
    private StringBuffer curCharValue = new StringBuffer();
    private String categoryId = null;
    private String categoryName = null;
    private String numChilds = null;
    private String totalTitleCount = null;
    CategoryData categoryData = null;

    // ============================================================================================
    // Getters/Setters
    // ============================================================================================

    public LinkedHashMap<String, CategoryData> getcategoriesList() {
        return arrCategoryData;
    }

    // ============================================================================================
    // Overridden Methods
    // ============================================================================================

    @Override
    public void startDocument() throws SAXException {
        arrCategoryData = new LinkedHashMap<String, CategoryData>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        builder = new StringBuilder();
        if (localName.equals("Categories")) {

        } else {

        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Each chunk is trimmed before it is appended, so whitespace is dropped at the edges of
        // every chunk the parser delivers, not only at the ends of the whole value.
        String strNewValue = new String(ch, start, length).toString().trim();
        curCharValue.append(strNewValue);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The fields are not cleared after use, so a Category that lacks one of these children
        // takes that value from the previous Category.
        if (localName.equalsIgnoreCase("Category")) {
            categoryData = new CategoryData(categoryId, categoryName,
                    numChilds, totalTitleCount);
            // A repeated ID replaces the earlier CategoryData but keeps the position where that ID
            // was first inserted. A Category seen before any Id is keyed by null.
            arrCategoryData.put(categoryId, categoryData);

        } else if (localName.equalsIgnoreCase("Id")) {
            categoryId = curCharValue.toString().trim();
        } else if (localName.equalsIgnoreCase("Name")) {
            categoryName = curCharValue.toString().trim();
        } else if (localName.equalsIgnoreCase("HasChild")) {
            numChilds = curCharValue.toString().trim();
        } else if (localName.equalsIgnoreCase("TitleCount")) {
            totalTitleCount = curCharValue.toString().trim();
        }

        curCharValue = new StringBuffer();
    }

    @Override
    public void endDocument() throws SAXException {
        Utils.Logd("xml parse end doc custombook xml", "xml parse end doc custombook xml");
    }

}
