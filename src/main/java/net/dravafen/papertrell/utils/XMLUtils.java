/*
 * Pulls string values out of an XML stream, either the text of the first element with a given tag
 * or an attribute of the document's first child node, with one-value and many-value entry points.
 * Both entry points parse through newDocumentBuilder, which turns off external entity and external
 * DTD loading and resolves any entity still requested to empty input. Parse and lookup errors are
 * caught: a failed lookup gives "" for that value, and a failed parse gives "" for every requested
 * value.
 */
package net.dravafen.papertrell.utils;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public final class XMLUtils {

    /**
     * Returns "" for a null stream or a parse failure. The stream is closed only when
     * needCloseStream is true and parsing succeeded.
     */
    public static final String getDocNodeValue(InputStream is, String node, boolean isGettingValFromBookCode, boolean needCloseStream) {

        String nodeName = "";

        if (is != null) {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            try {

                DocumentBuilder db = newDocumentBuilder(dbf);
                Document doc = db.parse(is);

                String nodeValue = getNodeValue(doc, node, isGettingValFromBookCode);

                if (needCloseStream) {
                    is.close();
                }

                nodeName = nodeValue;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return nodeName;
    }

    /**
     * Parses once and looks up every name in the same document. A null stream gives an array of
     * nulls rather than empty strings; on a successful parse the stream is closed.
     */
    public static final String[] getDocNodeValue(InputStream is, String[] arrOfNodes, boolean isGettingValFromBookCode) {

        String[] arrOfNodeValues = new String[arrOfNodes.length];
        Document doc = null;

        if (is != null) {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            try {

                DocumentBuilder db = newDocumentBuilder(dbf);
                doc = db.parse(is);

                for (int i = 0; i < arrOfNodes.length; i++) {

                    try {
                        arrOfNodeValues[i] = getNodeValue(doc, arrOfNodes[i], isGettingValFromBookCode);
                    } catch (Exception ex) {
                        arrOfNodeValues[i] = "";
                    }

                }

                is.close();

            } catch (Exception ex) {
                ex.printStackTrace();

                for (int i = 0; i < arrOfNodeValues.length; i++) {
                    arrOfNodeValues[i] = "";
                }
            }

        }

        return arrOfNodeValues;
    }

    /**
     * Each feature is set separately through setFeatureIfSupported, so a parser that rejects one
     * feature still gets the others. The resolver answers any external entity the parser still
     * requests with empty input.
     */
    private static DocumentBuilder newDocumentBuilder(DocumentBuilderFactory dbf) throws ParserConfigurationException {
        setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-general-entities", false);
        setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
        setFeatureIfSupported(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return db;
    }

    private static void setFeatureIfSupported(DocumentBuilderFactory dbf, String feature, boolean value) {
        try {
            dbf.setFeature(feature, value);
        } catch (Exception ex) {
            //feature not supported by this parser
        }
    }

    /**
     * With isGettingValFromBookCode set, reads the named attribute of the document's first child,
     * e.g. <book code="x"> with node "code" gives "x". Otherwise it returns the text of the first
     * element with that tag, nested text included. A missing child, attribute or element throws
     * inside the inner try and gives "".
     */
    private static final String getNodeValue(Document doc, String node, boolean isGettingValFromBookCode) {

        String nodeName = "";

        try {

            try {

                if (isGettingValFromBookCode) {
                    nodeName = doc.getChildNodes().item(0).getAttributes().getNamedItem(node).getTextContent();
                } else{
                    nodeName = doc.getElementsByTagName(node).item(0).getTextContent();
                }

            } catch (Exception ex) {
                //ignore
            }

            if (nodeName == null) {
                nodeName = "";
            }

        } catch (Exception ex) {
            //ignore
        }

        return nodeName;
    }

}
