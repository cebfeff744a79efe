/*
 * Pairs a topic's file path with its caption, both stored as given; either is null when the topic
 * element lacks that attribute.
 */
package net.dravafen.papertrell.components.quiz.dataprocessor;

/**
 * One topic of a quiz: the caption shown in the topic list and the book-relative path of the
 * topic's question file.
 */
public class QuizIndexItem {

    public String xmlUrl;

    public String caption;

    public QuizIndexItem(String xmlUrl, String caption) {
        this.xmlUrl = xmlUrl;
        this.caption = caption;
    }
}
