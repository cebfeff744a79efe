/*
 * Turns parts of a book's XML into lists of string maps. An XPath picks nodes from a component's
 * dom4j element, and each matched node is written back to text. A SAX pass with PropertyHandler
 * then collects one map per item element. Absolute paths are rewritten by relativeToNode so they
 * start at the component, not at the document root. Failures give null, while a valid path that
 * matches nothing gives an empty list, so callers must check for both. Two smaller helpers read a
 * single node or its text through XMLParser.
 */
package net.dravafen.papertrell.utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.PropertyHandler;
import net.dravafen.papertrell.baselibrary.XMLParser;

import org.dom4j.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Reads property maps out of a book's app.xml.
 * <p>
 * A component keeps its settings as
 * {@code <sections><section name="X"><properties><property name="K" value="V"/>...</properties>}
 * (a property without a value attribute takes its text), and its item lists as
 * {@code <objects><object type="MenuItem"><properties>...</properties></object>...</objects>}.
 * Each {@code properties} element becomes one map of name to value, in document order; an
 * objects list therefore gives one map per object, and a single properties element a list of
 * one map.
 */
public class DataProcessor {

    /**
     * Evaluates the XPath against the component's own element (a path starting with "/" is read
     * from the component, e.g. "/sections/section[@name='content']/properties") and returns the
     * maps of every matched node, in order. Returns null when there is no component or the path
     * is not valid XPath.
     */
    public static ArrayList<HashMap<String, String>> parseProperties(String xpath, ComponentData componentData) {
        if (componentData == null) {
            return null;
        }
        try {
            // The XPathExpressionException from the node overload is caught and logged here, so
            // this entry point reports a bad path as null rather than throwing.
            return parseProperties(componentData.getComponentNode(), componentData.getComponentName(), xpath);
        } catch (XPathExpressionException e) {
            Utils.Loge("DataProcessor", "Bad XPath " + xpath + " : " + e.getMessage());
            return null;
        }
    }

    /**
     * As parseProperties(String, ComponentData), on the given component node. parserId names the
     * caller's section in the log. Returns null when node is null.
     */
    public static ArrayList<HashMap<String, String>> parseProperties(Node node, String parserId, String xpath)
            throws XPathExpressionException {
        if (node == null || xpath == null) {
            return null;
        }
        List<?> matches;
        try {
            // The path is rewritten first, e.g. "/sections/section" becomes "./sections/section";
            // otherwise dom4j would read an absolute path from the document root instead of from
            // this component.
            matches = node.selectNodes(relativeToNode(xpath));
        } catch (RuntimeException e) {
            // dom4j reports a malformed path with an unchecked exception
            throw new XPathExpressionException(e);
        }
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        // A null match list gives an empty list, not null, so an empty result always means a valid
        // path that matched nothing.
        if (matches == null) {
            return result;
        }
        for (Object match : matches) {
            // Each match adds all of its maps in document order, so two matched properties
            // elements give a list of two maps.
            if (match instanceof Node) {
                ArrayList<HashMap<String, String>> maps = parsePropertiesFromNode((Node) match);
                if (maps != null) {
                    result.addAll(maps);
                }
            }
        }
        Utils.Logv("DataProcessor", parserId + " : " + result.size() + " map(s) for " + xpath);
        return result;
    }

    /**
     * One map per {@code properties} element inside the node (the node itself included).
     */
    public static ArrayList<HashMap<String, String>> parsePropertiesFromNode(Node node) {
        return parsePropertiesFromNode(node, PropertyHandler.PROPERTIES);
    }

    /**
     * One map per element named itemName inside the node (the node itself included): the
     * element's attributes, the attributes of the elements below it and its {@code property}
     * name/value pairs. E.g. itemName "object" gives an object's ObjInstanceId attribute along
     * with its Caption property. Returns null when node is null or cannot be read.
     */
    public static ArrayList<HashMap<String, String>> parsePropertiesFromNode(Node node, String itemName) {
        if (node == null) {
            return null;
        }
        // The node is turned back into text and parsed again because PropertyHandler works on SAX
        // events, not on the dom4j tree; a null string means the node could not be written out.
        String xml = XMLParser.nodeToString(node);
        if (xml == null) {
            return null;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // PropertyHandler matches element local names, which only a namespace-aware reader
            // reports
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            XMLReader reader = saxParser.getXMLReader();
            PropertyHandler handler = new PropertyHandler();
            // Chooses the element that starts a new map: PropertyHandler.PROPERTIES by default, or
            // e.g. "object" so that each object's attributes and properties land in one map.
            handler.setNewItemName(itemName);
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader(xml)));
            return handler.getPropertyList();
        } catch (Exception e) {
            Utils.Loge("DataProcessor", "Could not read " + itemName + " maps: " + e);
            return null;
        }
    }

    /**
     * The first node the XPath selects in the parser's document, or null when there is none.
     */
    public static Node parseXMLNode(String xpath, XMLParser parser) {
        if (parser == null || xpath == null) {
            return null;
        }
        Object result = parser.parse(xpath, XPathConstants.NODE);
        // A path that selects a number, string or boolean, or selects nothing, gives null here
        // instead of failing the cast.
        return (result instanceof Node) ? (Node) result : null;
    }

    /**
     * The text of the first node the XPath selects (an attribute's value, an element's text), or
     * null when there is none.
     */
    public static Object parseXMLString(String xpath, XMLParser parser) {
        Node node = parseXMLNode(xpath, parser);
        // For an element, dom4j's getStringValue joins the text of all its descendants.
        return (node != null) ? node.getStringValue() : null;
    }

    /**
     * Makes every absolute part of a (possibly "|"-joined) path start at the context node:
     * "/sections/x" becomes "./sections/x" and "//x" becomes ".//x".
     */
    private static String relativeToNode(String xpath) {
        // depth counts open brackets and parentheses, so a "|" inside a predicate or function call
        // is not a split point. quote holds the open quote character, so brackets and bars inside
        // string literals are skipped.
        StringBuilder out = new StringBuilder();
        int depth = 0;
        char quote = 0;
        int partStart = 0;
        for (int i = 0; i <= xpath.length(); i++) {
            // Running one step past the end with a virtual "|" flushes the last part through the
            // same branch as every other part. E.g. "/a|//b[@x='|']" splits into "/a" and
            // "//b[@x='|']" and gives "./a|.//b[@x='|']".
            char c = (i < xpath.length()) ? xpath.charAt(i) : '|';
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
                continue;
            }
            if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '[' || c == '(') {
                depth++;
            } else if (c == ']' || c == ')') {
                depth--;
            } else if (c == '|' && depth == 0) {
                // Math.min keeps the virtual end index inside the string. Parts are trimmed, so "a
                // | /b" gives "a|./b".
                String part = xpath.substring(partStart, Math.min(i, xpath.length())).trim();
                if (out.length() > 0) {
                    out.append('|');
                }
                // Relative parts such as "properties" already start at the context node and are
                // kept as they are.
                if (part.startsWith("/")) {
                    out.append('.');
                }
                out.append(part);
                partStart = i + 1;
            }
        }
        return out.toString();
    }
}
