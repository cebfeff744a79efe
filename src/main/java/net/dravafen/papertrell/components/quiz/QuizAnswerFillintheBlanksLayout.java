/*
 * Builds a vertical review view for one fill in the blanks answer. It first reads the stored
 * per-field JSON. It then loads the question HTML into a WebView with a small script in front,
 * which fills each field, locks it and colours it. Below that it adds a text line per field. When
 * no per-field data exists it falls back to parsing the raw string captured from the page and
 * lists those entries, all marked wrong because no correctness is known.
 */
package net.dravafen.papertrell.components.quiz;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Review of one fill in the blanks answer: the question page with the user's entries put back in
 * its fields (green when right, red when wrong), and one line per field with the entry, its state
 * and, with ShowCorrectAnswer, the accepted answers. The per-field results come from the
 * {"ids":[{id,userAnswer,rightAnswer,correct}]} JSON that FillInBlanks stored.
 */
public class QuizAnswerFillintheBlanksLayout extends LinearLayout {

    private static final int COLOR_TEXT = Color.parseColor("#222222");
    private static final int COLOR_CORRECT = Color.parseColor("#00a050");
    private static final int COLOR_WRONG = Color.parseColor("#ff3300");

    private Context mContext;

    public QuizAnswerFillintheBlanksLayout(Context context, String question, UserSelectedData userSelectedData) {
        super(context);
        mContext = context;
        setOrientation(VERTICAL);
        setPadding(20, 20, 20, 20);

        QuizProperties quizProperties = QuizConst.quizCommonProperties;
        // The shared properties can be null, which hides the accepted answers.
        boolean showCorrect = quizProperties != null && quizProperties.showCorrectAnswer;

        JSONArray ids = readIds(userSelectedData.jsIds);

        WebView wvQuestion = new WebView(mContext);
        wvQuestion.getSettings().setJavaScriptEnabled(true);
        wvQuestion.setBackgroundColor(Color.TRANSPARENT);
        // The ids array is written into the page as a JavaScript literal. Replacing "</" with
        // "<\/" keeps an answer containing "</script>" from ending the script element early, and
        // JavaScript reads "<\/" as "</". The fields are filled on window.onload, after the
        // question markup below has been parsed. Disabling each field keeps the review read-only.
        String script = "<script type='text/javascript'>window.onload=function(){var ids="
                + ids.toString().replace("</", "<\\/")
                + ";for(var i=0;i<ids.length;i++){var f=document.getElementById(ids[i].id);"
                + "if(f){f.value=ids[i].userAnswer;f.disabled=true;"
                + "f.style.color=ids[i].correct?'#00a050':'#ff3300';}}};</script>";
        // The content path is used as the base URL so that relative images or styles in the
        // question resolve against the book files.
        wvQuestion.loadDataWithBaseURL(FileUtils.getContentPath(mContext, QZ01.xmlUrl),
                script + (question != null ? question : ""), "text/html", "utf-8", null);
        addView(wvQuestion, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (ids.length() == 0) {
            // The fields did not match the answers, so only the raw entries are known.
            for (Map.Entry<String, String> entry : readEntries(userSelectedData.userEnteredAnswer).entrySet()) {
                // Each raw entry prints as "id: value", or "id: (no answer)" when the value is
                // empty.
                addLine(entry.getKey() + ": " + entryText(entry.getValue()), COLOR_WRONG);
            }
            return;
        }

        for (int i = 0; i < ids.length(); i++) {
            // A non-object entry is skipped, but numbering still follows array position, so a gap
            // in the numbers can appear.
            JSONObject field = ids.optJSONObject(i);
            if (field == null) {
                continue;
            }
            String userAnswer = field.optString("userAnswer", "");
            boolean correct = field.optBoolean("correct", false);
            String state = userAnswer.length() == 0 ? "skipped" : (correct ? "right" : "wrong");
            // For example {"userAnswer":"Paris","correct":true} gives "1. Paris (right)" in green.
            // An empty userAnswer gives "(no answer) (skipped)".
            addLine((i + 1) + ". " + entryText(userAnswer) + " (" + state + ")", correct ? COLOR_CORRECT : COLOR_WRONG);
            if (showCorrect) {
                // Accepted alternatives are stored joined by "|", so "colour|color" shows as
                // "colour / color".
                addLine("    Answer: " + field.optString("rightAnswer", "").replace("|", " / "), COLOR_TEXT);
            }
        }
    }

    private static String entryText(String value) {
        return (value == null || value.length() == 0) ? "(no answer)" : value;
    }

    private void addLine(String text, int color) {
        PTextView textView = new PTextView(mContext, null);
        textView.setText(text);
        textView.setTextSize(16);
        textView.setTextColor(color);
        textView.setPadding(0, 8, 0, 8);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Any failure to parse the JSON, including null or empty input, or a missing "ids" key, yields
     * an empty array. That empty array sends the constructor down the raw-entry fallback.
     */
    private static JSONArray readIds(String jsIds) {
        try {
            JSONArray ids = new JSONObject(jsIds).optJSONArray("ids");
            if (ids != null) {
                return ids;
            }
        } catch (Exception e) {
            // "{}" or nothing: no per-field results
        }
        return new JSONArray();
    }

    /**
     * Splits the page script's string ("id`*value:`id`*value:`") into id and value.
     */
    private static Map<String, String> readEntries(String raw) {
        // A LinkedHashMap keeps the lines in page order. A repeated id keeps its first position
        // but takes the later value.
        Map<String, String> entries = new LinkedHashMap<String, String>();
        if (raw == null) {
            return entries;
        }
        // String.split reads SPLIT_CHARS as a regular expression and drops trailing empty pieces.
        for (String entry : raw.split(FillInBlanks.SPLIT_CHARS)) {
            // Only the first separator splits the entry, so a value may itself contain the
            // separator. A piece without one is ignored.
            int split = entry.indexOf(FillInBlanks.NAME_VALUE_SPLIT_CHARS);
            if (split < 0) {
                continue;
            }
            entries.put(entry.substring(0, split).trim(),
                    entry.substring(split + FillInBlanks.NAME_VALUE_SPLIT_CHARS.length()).trim());
        }
        return entries;
    }
}
