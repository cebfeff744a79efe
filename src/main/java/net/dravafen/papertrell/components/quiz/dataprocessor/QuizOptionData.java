/*
 * Plain holder for one option. The property list starts empty rather than null, and QuizParser
 * replaces it with a list of at least one map, so get(0) succeeds for every parsed option.
 */
package net.dravafen.papertrell.components.quiz.dataprocessor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One option of a question: one name/value map per properties block of the option (Number,
 * OptionTitle and Correct for single select, answerId and answer for fill in the blanks). The
 * lists handed to the option layouts start with one entry flagged isQuestion, which stands for
 * the question itself and carries no properties.
 */
public class QuizOptionData {

    public boolean isQuestion = false;

    public ArrayList<HashMap<String, String>> propertylist = new ArrayList<HashMap<String, String>>();
}
