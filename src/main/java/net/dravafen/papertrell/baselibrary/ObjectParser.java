/*
 * Converts a dom4j XML node into a list of string maps by serialising it to text and re-parsing it
 * with a SAX reader. The reader and its PropertyHandler are built once and reused for every call,
 * so calls share the handler's state and one instance should not parse on two threads at once.
 */
package net.dravafen.papertrell.baselibrary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ObjectParser {

	private SAXParserFactory saxFactory;
    private SAXParser        saxParser;
    private XMLReader        xmlReader;
    
    private PropertyHandler propertyHandler;
	
    public ObjectParser()
    {
    	// Exceptions are printed and swallowed; fields after the failing step stay null.
    	try
        {
            saxFactory         = SAXParserFactory.newInstance();
            saxFactory.setNamespaceAware(true);
            saxParser          = saxFactory.newSAXParser();
            xmlReader          = saxParser.getXMLReader(); 
            propertyHandler = new PropertyHandler();
            xmlReader.setContentHandler(propertyHandler);
        }
        catch (ParserConfigurationException e) 
        {
            e.printStackTrace();
        }
        catch (SAXException e) 
        {
            e.printStackTrace();
        }

    }
    
	public ArrayList<HashMap<String, String>> parseObjectNode( Node objectnode )
	{
		return parseObjectNode(objectnode, "properties");
	}
	
	public ArrayList<HashMap<String, String>> parseObjectNode( Node objectnode, String newItemName )
	{
		InputStream stream = null;
		
		try
		{
			String inputString = XMLParser.nodeToString(objectnode);
			// Returns null without parsing when the node cannot be serialised, and also after any
			// I/O or SAX error caught below.
			if (inputString == null) return null;
			stream = new ByteArrayInputStream(inputString.getBytes());
	        // The item name is set on the shared handler before each parse, since an earlier call
	        // may have set a different one; the one-argument overload passes "properties".
	        propertyHandler.setNewItemName(newItemName);
			xmlReader.parse(new InputSource(stream));
			return propertyHandler.getPropertyList();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(SAXException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path; closeInputStream skips the null stream left when serialisation
			// returned null.
			closeInputStream(stream);
		}
		
		return null;
	}
	
	private void closeInputStream(final InputStream stream){
		if (stream != null){
			try {
				stream.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
}
