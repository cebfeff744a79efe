/*
 * Holds one answered question as plain public fields. The constructor fills everything except
 * qIndex, which is set afterwards through setQIndex, so a record built without that call keeps
 * qIndex at 0. The option map is never null after construction, because a null argument is
 * replaced with an empty HashMap.
 */
package net.dravafen.papertrell.components.quiz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;

/**
 * The answer given to one question, kept in QZ01.userSelectedList for the result and review
 * screens.
 */
public class UserSelectedData {

    /**
     * Whether the answer was judged right, as passed in by the caller; nothing in this class
     * computes it.
     */
    public boolean isCorrect;

    /**
     * Position of the question in the order it was asked (zero-based).
     */
    public int position;

    /**
     * The question title (HTML).
     */
    public String question;

    /**
     * Fill in the blanks: {"ids":[{"id","userAnswer","rightAnswer","correct"}]}, or "{}" when
     * the fields could not be matched to the answers. Empty for single select.
     */
    public String jsIds;

    public String questionType;

    /**
     * The question's options, without the question placeholder.
     */
    public ArrayList<QuizOptionData> quizOptionData;

    /**
     * Single select: the Numbers of the chosen options, comma separated, "" when skipped. Fill
     * in the blanks: the raw field string of the page script.
     */
    public String userEnteredAnswer;

    /**
     * Points for this question, as passed in; nothing here derives or bounds it.
     */
    public float score;

    /**
     * Zero-based indexes of the chosen options; empty for a skipped question and for fill in the
     * blanks.
     */
    public Map<Integer, Integer> userSelectedoption;

    /**
     * Index of the question in its topic file.
     */
    public int qIndex;

    public UserSelectedData(boolean isCorrect, int position, String question, String jsIds, String questionType,
                            ArrayList<QuizOptionData> quizOptionData, String userEnteredAnswer, float score,
                            Map<Integer, Integer> userSelectedoption) {
        this.isCorrect = isCorrect;
        this.position = position;
        this.question = question;
        this.jsIds = jsIds;
        this.questionType = questionType;
        this.quizOptionData = quizOptionData;
        this.userEnteredAnswer = userEnteredAnswer;
        this.score = score;
        // A null map becomes an empty one, so readers can call size or get without a null check. A
        // non-null map is stored as given, so later changes by the caller show here.
        this.userSelectedoption = (userSelectedoption != null) ? userSelectedoption : new HashMap<Integer, Integer>();
    }

    public void setQIndex(int qIndex) {
        this.qIndex = qIndex;
    }
}
