/*
 * Builds a vertical review view for one single select question: a numbered question line, then one
 * row per option with its number, its text and an optional mark. How much is marked depends on the
 * shared properties. A chosen option is coloured by its own correctness, and correct options the
 * user did not choose are marked only when correct answers are shown. The option index in the list
 * is matched against the chosen keys in userSelectedData.
 */
package net.dravafen.papertrell.components.quiz;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.TextUtils;

/**
 * Review of one single select answer: the question and its options. With ShowCorrectAnswer the
 * correct options are marked green; with ShowMyAnswer the chosen options are marked (green when
 * right, red when wrong) and a skipped question says so.
 */
public class QuizAnswerOptionsLayout extends LinearLayout {

    private static final int COLOR_TEXT = Color.parseColor("#222222");
    private static final int COLOR_CORRECT = Color.parseColor("#00cc66");
    private static final int COLOR_WRONG = Color.parseColor("#ff3300");
    private static final int COLOR_OPTION_BG = Color.parseColor("#22000000");

    private Context mContext;
    private QuizProperties quizProperties;

    /**
     * arrQuizOptions starts with the question placeholder. width and height are the screen size
     * when known (0 otherwise); index is the question's position in the review.
     */
    public QuizAnswerOptionsLayout(Context context, ArrayList<QuizOptionData> arrQuizOptions, String question,
                                   int width, int height, UserSelectedData userSelectedData, int index) {
        super(context);
        mContext = context;
        // This can be null, in which case both flags below are false and only the plain question
        // and options are shown.
        quizProperties = QuizConst.quizCommonProperties;
        setOrientation(VERTICAL);
        setPadding(20, 20, 20, 20);
        if (width > 0) {
            setMinimumWidth(width);
        }

        // For example index 2 gives the prefix "3. ", followed by the question rendered from HTML.
        PTextView tvQuestion = newText((index + 1) + ". ", 20);
        tvQuestion.append(Html.fromHtml(question != null ? question : ""));
        addView(tvQuestion, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        boolean showCorrect = quizProperties != null && quizProperties.showCorrectAnswer;
        boolean showMine = quizProperties != null && quizProperties.showMyAnswer;

        if (showMine && userSelectedData.userSelectedoption.isEmpty()) {
            PTextView tvSkipped = newText("Skipped", 16);
            tvSkipped.setTextColor(COLOR_WRONG);
            addView(tvSkipped);
        }

        for (int i = 0; i < arrQuizOptions.size(); i++) {
            QuizOptionData option = arrQuizOptions.get(i);
            if (option.isQuestion) {
                continue;
            }
            // Option ids are zero-based after the placeholder.
            int optionId = i - 1;
            // Only the first properties map of an option is read. An option without one gets an
            // empty map, so it has no Number, title or Correct flag.
            HashMap<String, String> properties = option.propertylist.isEmpty() ? new HashMap<String, String>()
                    : option.propertylist.get(0);
            boolean correct = TextUtils.parseStringToBoolean(properties.get("Correct"));
            boolean chosen = userSelectedData.userSelectedoption.containsKey(optionId);

            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(10, 10, 10, 10);
            row.setBackgroundColor(COLOR_OPTION_BG);

            String number = properties.get("Number");
            // Without a Number property the label counts from 1, so option id 2 shows "3".
            PTextView tvNumber = newText(number != null ? number : String.valueOf(optionId + 1), 18);
            tvNumber.setPadding(0, 0, 20, 0);
            row.addView(tvNumber);

            PTextView tvOption = newText("", 18);
            tvOption.setText(Html.fromHtml(properties.get("OptionTitle") != null ? properties.get("OptionTitle") : ""));
            // Zero width with weight 1 lets the option text take all the space left between the
            // number and the mark.
            row.addView(tvOption, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            String mark = null;
            // A chosen option takes precedence, so "Correct answer" appears only on correct
            // options the user did not choose. For example, if the user chose A but B was correct,
            // A is red with "Your answer: wrong" and B is green with "Correct answer".
            if (showMine && chosen) {
                mark = correct ? "Your answer: right" : "Your answer: wrong";
                row.setBackgroundColor(correct ? COLOR_CORRECT : COLOR_WRONG);
            } else if (showCorrect && correct) {
                mark = "Correct answer";
                row.setBackgroundColor(COLOR_CORRECT);
            }
            if (mark != null) {
                row.addView(newText(mark, 14));
            }

            LayoutParams rowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, 12, 0, 0);
            addView(row, rowParams);
        }
    }

    private PTextView newText(String text, float size) {
        PTextView textView = new PTextView(mContext, null);
        textView.setText(text);
        textView.setTextSize(size);
        textView.setTextColor(COLOR_TEXT);
        return textView;
    }
}
