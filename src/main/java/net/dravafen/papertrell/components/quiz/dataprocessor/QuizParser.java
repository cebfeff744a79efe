/*
 * Turns dom4j nodes into the quiz model: topic list items, questions with their options, and
 * property maps for section objects. Each method is independent and takes the node it reads, with
 * no state kept between calls; property blocks are read through
 * DataProcessor.parsePropertiesFromNode. A null or absent node yields null for topics but an empty
 * list for questions and objects, so callers must check the topics result separately.
 */
package net.dravafen.papertrell.components.quiz.dataprocessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.TextUtils;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Reads the quiz parts of the book XML and the topic files.
 * <pre>
 * content node (the Content property):  properties/property[@name='QuizInstructions'] (HTML)
 *                                        topics/topic[@caption][@url]
 * QuizResults section:                   objects/object/properties/property[@name][@value]
 * topic file:                            &lt;Quiz&gt;
 *                                          &lt;Question number="1" type="QuestionType-SingleSelect"&gt;
 *                                            &lt;title&gt;&lt;![CDATA[html]]&gt;&lt;/title&gt;
 *                                            &lt;options&gt;&lt;option&gt;&lt;properties&gt;
 *                                              &lt;property name=".." value=".."/&gt;...
 * </pre>
 */
public class QuizParser {

    /**
     * One item per element under the topics node, in document order, from its caption and url
     * attributes. Returns null when there is no topics node.
     */
    public ArrayList<QuizIndexItem> parseQuizTopics(Node topicsNode) {
        // instanceof also rejects null, so a missing topics node and a non-element node both give
        // null; an element with no children gives an empty list.
        if (!(topicsNode instanceof Element)) {
            return null;
        }
        ArrayList<QuizIndexItem> topics = new ArrayList<QuizIndexItem>();
        // Every child element becomes an item whatever its tag name; a missing url or caption
        // attribute leaves that field null.
        for (Element topic : ((Element) topicsNode).elements()) {
            topics.add(new QuizIndexItem(topic.attributeValue("url"), topic.attributeValue("caption")));
        }
        return topics;
    }

    /**
     * One entry per Question element of the /Quiz node, in file order. A missing or unreadable
     * number counts as 0.
     */
    public ArrayList<QuizQuestions> parseQuizQuestions(Node quizNode) {
        ArrayList<QuizQuestions> questions = new ArrayList<QuizQuestions>();
        if (quizNode == null) {
            return questions;
        }
        // The relative path selects only direct Question children of the quiz node.
        List<Node> questionNodes = quizNode.selectNodes("Question");
        // index counts only the Question elements kept, so it stays zero-based and without gaps
        // even when a selected node is skipped.
        int index = 0;
        for (Node node : questionNodes) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element question = (Element) node;
            // Questions whose number falls back to 0 all share that number, so a lookup by number
            // cannot tell them apart.
            int number = TextUtils.parseStringToInt(question.attributeValue("number"), 0);
            String type = question.attributeValue("type");
            // A question without a title element gets an empty string rather than null.
            String title = innerHtml(question.element("title"));

            ArrayList<QuizOptionData> options = new ArrayList<QuizOptionData>();
            // Options come in file order; a question with no options element gets an empty list.
            for (Node optionNode : question.selectNodes("options/option")) {
                QuizOptionData option = new QuizOptionData();
                ArrayList<HashMap<String, String>> properties = DataProcessor.parsePropertiesFromNode(optionNode);
                if (properties == null || properties.isEmpty()) {
                    // An option without properties still answers get(0) with an empty map.
                    properties = new ArrayList<HashMap<String, String>>();
                    properties.add(new HashMap<String, String>());
                }
                option.propertylist = properties;
                options.add(option);
            }
            questions.add(new QuizQuestions(type, number, title, options, index));
            index++;
        }
        return questions;
    }

    /**
     * One entry per object element under the section, each with the maps of its properties
     * blocks.
     */
    public ArrayList<QuizTypeProperties> parseQuizObjectNode(Node sectionNode) {
        ArrayList<QuizTypeProperties> objects = new ArrayList<QuizTypeProperties>();
        if (sectionNode == null) {
            return objects;
        }
        // .//object finds object elements at any depth below the section, in document order.
        // Objects whose properties come back null or empty are dropped, so the result can be
        // shorter than the number of objects.
        for (Node objectNode : sectionNode.selectNodes(".//object")) {
            ArrayList<HashMap<String, String>> properties = DataProcessor.parsePropertiesFromNode(objectNode);
            if (properties != null && !properties.isEmpty()) {
                objects.add(new QuizTypeProperties(properties));
            }
        }
        return objects;
    }

    /**
     * The title as HTML: its text (CDATA included) when it has no child elements, else its
     * content written back as XML.
     */
    private String innerHtml(Element element) {
        if (element == null) {
            return "";
        }
        // With no child elements, getText returns the text with CDATA unwrapped; e.g. a CDATA body
        // holding <b>x</b> comes back as that markup string.
        if (element.elements().isEmpty()) {
            return element.getText();
        }
        StringBuilder html = new StringBuilder();
        // Each child node, text or element, is serialized in turn with asXML, keeping document
        // order.
        for (Node child : element.content()) {
            html.append(child.asXML());
        }
        return html.toString();
    }
}
