package net.dravafen.papertrell.baselibrary;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Reads the content list of a component. contentFile is the XPath of the content node inside the
 * book's XML (the "ContentFile" property, read relative to the document as MA04 and MA07 do); the
 * node's subtree is run through ContentHandler, which turns item/video/audio entries and page
 * entries into ContentData.
 */
public class ContentParser {

	/**
	 * Returns the entries of every group and folder under the node as one list, sorted by their
	 * order attribute (entries of equal order keep their document order). Returns null when there
	 * is no path or parser, when the node is not found, or when the node cannot be parsed.
	 */
	public ArrayList<ContentData> parseContent(String contentFile, XMLParser xmlParser) {

		if (contentFile == null || contentFile.length() == 0 || xmlParser == null) {
			return null;
		}

		Node contentNode = (Node) xmlParser.parse("./" + contentFile, XPathConstants.NODE);
		String contentXml = XMLParser.nodeToString(contentNode);
		if (contentXml == null) {
			Utils.Logv("ContentParser", "no content node at " + contentFile);
			return null;
		}

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// ContentHandler matches tags on localName, which is only filled in by a
			// namespace-aware parser.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			disableExternalEntities(reader);

			ContentHandler handler = new ContentHandler();
			// One flat list is wanted, so folders must not start new lists.
			handler.setIncludeFolder(false);
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(contentXml)));

			ArrayList<ContentData> contentList = handler.getContentData();
			Collections.sort(contentList);
			return contentList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void disableExternalEntities(XMLReader reader) {
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// The parser does not know these features; it is left as it is.
		}
	}
}
