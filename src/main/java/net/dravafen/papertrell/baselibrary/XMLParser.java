/*
 * Loads an XML document with dom4j, from either a stream or a file path, and answers XPath queries
 * on it. Both constructors use the same reader setup. If the read fails, the constructor only
 * prints the stack trace and xmlDocument stays null. parse maps the javax XPathConstants types
 * onto dom4j selections, and getValue evaluates an expression relative to a given node.
 */
package net.dravafen.papertrell.baselibrary;

import java.io.File;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultAttribute;
import org.xml.sax.SAXException;

public class XMLParser {

	private Document xmlDocument = null;
	/**
	 * True only when the file-path constructor was given a file named sampleapp.xml, in any letter
	 * case. The stream constructor leaves it false unless setSample is called.
	 */
	private boolean isSample = false;

	public XMLParser(InputStream is) {

		SAXReader reader = createReader();

		try {
			xmlDocument = reader.read(is);
		} catch (DocumentException e) {
			e.printStackTrace();
		}

	}

	public XMLParser(String sFullFilePath) {
		File f = new File(sFullFilePath);

		if (f.getName().equalsIgnoreCase("sampleapp.xml")) {
			isSample = true;
		}

		SAXReader reader = createReader();
		try {
			xmlDocument = reader.read(f);
		} catch (DocumentException e) {
			e.printStackTrace();
		}

	}

	// Reader with external entity resolution turned off where the parser supports it
	private static SAXReader createReader() {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return reader;
	}

	public void clear() {
		xmlDocument.clearContent();
		xmlDocument = null;
	}

	/**
	 * Returns a String for STRING, the first match for NODE and the List of all matches for
	 * NODESET; any other type gives null. Any exception inside, including one caused by no match,
	 * is printed and also yields null.
	 */
	public Object parse(final String xpathExpression, final QName returnType) {

		try {

			if (returnType == XPathConstants.STRING) {

				// The STRING case expects the expression to select an attribute, for example
				// //book/@id, and returns that attribute's data as the value.
				DefaultAttribute tempAttribute =(DefaultAttribute) xmlDocument.selectObject(xpathExpression);
				return (String) tempAttribute.getData();


			} else if (returnType == XPathConstants.NODE) {
				return xmlDocument.selectNodes(xpathExpression).get(0);
			} else if (returnType == XPathConstants.NODESET) {
				return xmlDocument.selectNodes(xpathExpression);
			} else {
				// If return type is something else
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;
	}

	public String getValue(Node node, String xpathExpression) {
		String value = "";
		try {
			// Any exception, including a result that is not a String, is logged and leaves the
			// empty string as the result.
			value =  (String) node.selectObject(xpathExpression);
		} catch (Exception e) {
			// return String as Empty for any exceptions
			Utils.Logv("Error", e.toString() + "Error");
		}
		return value;
	}

	public static String nodeToString(Node node) {

		if (node == null) {
			return null;
		}

		return node.asXML();
	}

	public boolean isSample() {
		return isSample;
	}

	public void setSample(boolean isSample) {
		this.isSample = isSample;
	}
}
