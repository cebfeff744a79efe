/*
 * Holds a quiz's display settings, template choices and image sources as plain public fields, read
 * by the question, result and review screens.
 */
package net.dravafen.papertrell.components.quiz;

/**
 * The ComponentProperties of a quiz, filled by QZ01 and shared through
 * QuizConst.quizCommonProperties with the question, result and review screens.
 */
public class QuizProperties {

    /**
     * True when the question template is the bundled asset, false for a book file.
     */
    public boolean isQuestionDefaultTemplate;
    /**
     * True when the result template is the bundled asset, false for a book file.
     */
    public boolean isDefaultTemplate;
    public boolean showDescription;
    public boolean showMyAnswer;
    public boolean allowFractionalScore;
    public boolean showHeaderText;
    public boolean showCorrectAnswer;
    /**
     * This is the only flag that starts true; the other booleans default to false until set.
     */
    public boolean showTimer = true;

    public String quizTemplate;
    public String resultTemplate;
    public String headerText;
    public String headerBackground;
    public String bgImage;
    public String topicCellBackground;
    public String footerBackground;
    public String quizOrder;
    public String enterButtonBg;
    public String answerRightBg;
    public String answerWrongBg;
    /**
     * Absolute XPath of the quiz content node in the book XML.
     */
    public String content;

    public int buttonTextColor;
    public int headerTextColor;
    /**
     * The question screen treats any value of 0 or less as no limit.
     */
    public int maxQuestions;
}
