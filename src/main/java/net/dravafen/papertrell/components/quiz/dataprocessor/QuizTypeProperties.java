/*
 * Wraps one object's list of property maps without copying it. QuizParser only builds one when
 * that list is non-empty, so parsed objects always have at least one map.
 */
package net.dravafen.papertrell.components.quiz.dataprocessor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The properties of one object of a component section, e.g. one grade band of the QuizResults
 * section (GradeStartPercent, GradeEndPercent, GradeImage): one map per properties block.
 */
public class QuizTypeProperties {

    private ArrayList<HashMap<String, String>> propertyList;

    public QuizTypeProperties(ArrayList<HashMap<String, String>> propertyList) {
        this.propertyList = propertyList;
    }

    public ArrayList<HashMap<String, String>> getPropertyList() {
        return propertyList;
    }
}
