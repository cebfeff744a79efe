/*
 * Parses comment XML into lists of CommentListData and user-action XML into lists of
 * UserActionData, using SAX readers with external-entity features turned off. The constructor
 * builds one reader and one MBDefaultHandler, and both parseContent overloads reuse them, so calls
 * on one instance must not overlap. The DOM overload first serialises its node back to text.
 * User-action parsing builds a fresh reader and handler on each call and keeps that handler so its
 * server GMT can be read afterwards. IO and SAX failures are printed and answered with null.
 */
package net.dravafen.papertrell.sociallayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MBContentHelper {

    /**
     * Static, so all helpers share one Transformer, which nodeToString creates on first use.
     */
    private static Transformer transformer;
    public ArrayList<CommentListData> commentList = new ArrayList<CommentListData>();

    private SAXParserFactory saxfactory;
    private SAXParser sp;
    private XMLReader xr;
    /**
     * Reused across parses. Its startDocument gives each parse a new list, while its serverGMT
     * keeps the last value any parse found.
     */
    private MBDefaultHandler cHandler;
    /**
     * Null until the first parseUserActionContent call, which is why getUserActionServerGMT checks
     * it.
     */
    private MBActionHandler mbUserActionHandler = null;

    public MBContentHelper() {
        try {

            saxfactory = SAXParserFactory.newInstance();
            // the handlers match on localName, which a parser fills only with namespaces on
            saxfactory.setNamespaceAware(true);
            sp = saxfactory.newSAXParser();
            xr = sp.getXMLReader();
            disableExternalEntities(xr);
            cHandler = new MBDefaultHandler();
            xr.setContentHandler(cHandler);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<CommentListData> parseContent(Node objectnode) {

        try {
            // The node is turned back into markup, and its bytes, in the platform default charset,
            // are fed to the shared reader.
            String s = nodeToString(objectnode);
            ByteArrayInputStream stream = new ByteArrayInputStream(s.getBytes());
            xr.parse(new InputSource(stream));
            // This is the list startDocument created for this parse, so a later parse replaces the
            // handler's reference without changing it.
            return cHandler.commentlist;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return null;

    }

    public ArrayList<CommentListData> parseContent(InputStream istream) {
        try {
            xr.parse(new InputSource(istream));
            return cHandler.commentlist;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<UserActionData> parseUserActionContent(InputStream istream) {
        try {
            // A new parser per call keeps user-action parsing apart from the shared comment reader
            // and its handler state.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            disableExternalEntities(xmlReader);
            mbUserActionHandler = new MBActionHandler();
            xmlReader.setContentHandler(mbUserActionHandler);
            xmlReader.parse(new InputSource(istream));
            return mbUserActionHandler.arrUserACtionList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getServerGMT() {
        // Null until a parse has seen a CurrentGMT element; after that it holds the value from the
        // latest parse that had one.
        return cHandler.serverGMT;
    }

    public String getUserActionServerGMT() {
        if (null != mbUserActionHandler) {
            return mbUserActionHandler.getServerGMT();
        } else {
            return "";
        }
    }

    // Keeps the reader from resolving external entities declared in the incoming XML
    private static void disableExternalEntities(XMLReader reader) {
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // feature not supported by this parser
        }
    }

    private static String nodeToString(Node node) {
        StringWriter sw = new StringWriter();
        try {
            // The shared Transformer is created lazily and set to leave out the XML declaration,
            // so the output is only the node's markup.
            if (transformer == null) {
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformer = t;
            }

            // If transformation fails, the message is printed and the partial or empty text is
            // returned, which then fails to parse and makes parseContent return null.
            transformer.transform(new DOMSource(node), new StreamResult(sw));
        } catch (TransformerException te) {
            System.out.println("nodeToString Transformer Exception");
        }
        return sw.toString();
    }

}
