/*
 * Value object built by QuizParser.parseQuizQuestions: fields are set only in the constructor and
 * read through getters. getOptionsList hands out the list itself, so changes made by a caller
 * alter this question.
 */
package net.dravafen.papertrell.components.quiz.dataprocessor;

import java.util.ArrayList;

/**
 * One question of a topic file: its type ("QuestionType-SingleSelect",
 * "QuestionType-FillInTheBlanks", ...), its number (the "number" attribute, which also finds the
 * question in the quiz JSON), its title (HTML; for fill in the blanks it holds the input fields),
 * its options (no question placeholder) and its index in the file.
 */
public class QuizQuestions {

    private String type;

    private int qnumber;

    private String qtitle;

    private ArrayList<QuizOptionData> optionsList;

    private int qIndex;

    public QuizQuestions(String type, int qnumber, String qtitle, ArrayList<QuizOptionData> optionsList, int qIndex) {
        this.type = type;
        this.qnumber = qnumber;
        this.qtitle = qtitle;
        this.optionsList = optionsList;
        this.qIndex = qIndex;
    }

    public String getType() {
        return type;
    }

    public int getQnumber() {
        return qnumber;
    }

    public String getQtitle() {
        return qtitle;
    }

    public ArrayList<QuizOptionData> getOptionsList() {
        return optionsList;
    }

    /**
     * Zero-based position among the file's Question elements, taken from the parser's counter,
     * unlike qnumber, which comes from the number attribute.
     */
    public int getQIndex() {
        return qIndex;
    }
}
