/*
 * A SAX handler that collects the title id from TitleId elements into a map. The map is keyed by
 * the element name, so each later TitleId replaces the earlier one, and getTitleList ends up with
 * at most one entry. The id text is not trimmed before Utils.getBookIDWithISBN.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.util.HashMap;

import net.dravafen.papertrell.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserRecentActivityXmlHandler extends DefaultHandler{

	private HashMap<String, String> mapGroupItem = null;
	private StringBuffer curCharValue = new StringBuffer();
	private String currentNodeName = null;
	private String titleID="";
	

	public HashMap<String , String> getTitleList(){
		return mapGroupItem;
	}

	public void startDocument() throws SAXException{

		mapGroupItem = new HashMap<String, String>();
	}

	public void startElement(String uri,
			String localName, String qName, Attributes attributes)
					throws SAXException{

		// Records the element just opened; endElement checks this name, not its own localName
		// argument, and then clears it.
		currentNodeName=localName;

		if(localName.equalsIgnoreCase("Purchases")){
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException{
		curCharValue.append(new String(ch, start, length).toString());
	}

	public void endElement(String uri,
			String localName, String qName)
					throws SAXException{
		String charValue = curCharValue.toString();
		
		if(currentNodeName.equalsIgnoreCase("TitleId")){
			titleID=Utils.getBookIDWithISBN(charValue);
			mapGroupItem.put(currentNodeName, titleID);
		}
		
		currentNodeName="";
		curCharValue = new StringBuffer();
	}

	public void endDocument() throws SAXException{}
}
