/*
 * Holds static quiz state that one screen fills and the next reads. It lasts for the life of the
 * process and is not saved with any activity.
 */
package net.dravafen.papertrell.components.quiz;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.components.quiz.dataprocessor.QuizQuestions;

/**
 * Quiz state shared between the topic, question, result and review screens.
 */
public class QuizConst {

    /**
     * Null until a quiz's properties are loaded, so every reader checks it for null first.
     */
    public static QuizProperties quizCommonProperties;

    /**
     * One entry per grade band of the QuizResults section, each the maps of its properties
     * blocks (GradeStartPercent, GradeEndPercent, GradeImage). Empty until a quiz with that
     * section is opened.
     */
    public static ArrayList<ArrayList<HashMap<String, String>>> quizResultsProperties = new ArrayList<ArrayList<HashMap<String, String>>>();

    /**
     * The questions of the open topic in the order they are asked.
     */
    public static ArrayList<QuizQuestions> quizQuestions;
}
