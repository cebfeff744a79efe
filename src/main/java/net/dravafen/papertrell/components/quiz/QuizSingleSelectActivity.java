/*
 * Steps through a topic's questions kept in static QuizConst state. onCreate reads the start
 * position, caps the question count and compiles the page template. showQuestion then draws each
 * question into one WebView and one footer, both created once and reused. Footer and page events
 * keep selectedOptions and the page in step. Enter and Skip record an answer through QuizUtils
 * before moveToNextQuestion either shows the next question or calls finishQuiz. Fill in the blanks
 * results come back asynchronously, so answerPending blocks further Enter and Skip until
 * onFillInScoreCalculated arrives.
 */
package net.dravafen.papertrell.components.quiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizQuestions;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONObject;

/**
 * The question screen. It asks the questions of QuizConst.quizQuestions one after another from
 * the "position" extra: single select questions are drawn from QZ01.TEMPLATE1 and answered with
 * the footer's option buttons (or a tap on the option in the page), fill in the blanks questions
 * are drawn and scored by FillInBlanks. Enter records the answer, Skip records an empty one; after
 * the last question the total time is added to the quiz JSON and the result screen opens, with the
 * review behind it.
 */
public class QuizSingleSelectActivity extends Activity implements QuizOptionsFooterLayout.QuizOptionsLayoutListener,
        FillInBlanks.FillInBlanksListener {

    /**
     * Matched against getType() ignoring case. Any other type is skipped by showQuestion.
     */
    private static final String TYPE_SINGLE_SELECT = "QuestionType-SingleSelect";
    private static final String TYPE_FILL_IN_THE_BLANKS = "QuestionType-FillInTheBlanks";

    private Context mContext;
    private QuizProperties quizProperties;
    private ArrayList<QuizQuestions> questions;
    private QuizQuestions currentQuestion;
    /**
     * Index into questions. Only moveToNextQuestion advances it, and each shown question copies it
     * to QZ01.currentQuestionPosition.
     */
    private int position;
    private int questionCount;

    /**
     * Options of the current single select question, led by the question placeholder.
     */
    private ArrayList<QuizOptionData> currentOptions;
    /**
     * Zero-based indexes of the options chosen for the current question.
     */
    private HashMap<Integer, Integer> selectedOptions = new HashMap<Integer, Integer>();
    /**
     * True when the current question has more than one correct option. It is passed to both the
     * footer and the page so they allow several choices.
     */
    private boolean allowMultiSelect;
    /**
     * Set while a fill in the blanks answer is on its way back from the page script, so a second
     * Enter or Skip does not record the question twice.
     */
    private boolean answerPending;

    private Template template;
    private FillInBlanks fillInBlanks;
    private QuizOptionsFooterLayout footer;

    private ImageView ivBG;
    private ImageView ivHeaderBG;
    private FrameLayout flHeaderContent;
    private PTextView txtHeader;
    private WebView wvQuestion;
    private LinearLayout llFooterContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance closes itself, like the result and review screens, because the
        // quiz state lives in statics.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.quizquestion);
        DisplayUtils.setScreenConfiguration(this);
        mContext = this;

        quizProperties = QuizConst.quizCommonProperties;
        questions = QuizConst.quizQuestions;
        // Without the extra, the quiz starts at the first question.
        position = getIntent().getIntExtra("position", 0);
        questionCount = getQuestionCount();

        init();
        configUI();

        // This check comes after init and configUI, so the views are set up even on a screen that
        // closes at once.
        if (quizProperties == null || position >= questionCount) {
            finish();
            return;
        }
        // defaultValue("") makes a missing template variable render as empty text instead of
        // failing. A null template compiles as an empty page.
        template = Mustache.compiler().defaultValue("").compile(QZ01.TEMPLATE1 != null ? QZ01.TEMPLATE1 : "");
        showQuestion();
    }

    /**
     * All questions of the topic, or the first MaxQuestions of them when that is set.
     */
    private int getQuestionCount() {
        if (questions == null) {
            return 0;
        }
        int count = questions.size();
        // The first questions in list order are asked. For example 10 questions with MaxQuestions
        // 5 gives 5, and MaxQuestions 0 gives 10.
        if (quizProperties != null && quizProperties.maxQuestions > 0) {
            count = Math.min(quizProperties.maxQuestions, count);
        }
        return count;
    }

    private void init() {
        ivBG = (ImageView) findViewById(R.id.ivBG);
        ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
        flHeaderContent = (FrameLayout) findViewById(R.id.flHeaderContent);
        txtHeader = (PTextView) findViewById(R.id.txtHeader);
        wvQuestion = (WebView) findViewById(R.id.wvQuestion);
        llFooterContent = (LinearLayout) findViewById(R.id.llFooterContent);

        // JavaScript must run for the page's selectOption and deselectOption calls and for its
        // taps to reach QuizJSInterface. The registered name is the global object the page calls.
        wvQuestion.getSettings().setJavaScriptEnabled(true);
        wvQuestion.setWebChromeClient(new WebChromeClient());
        wvQuestion.setBackgroundColor(Color.TRANSPARENT);
        wvQuestion.addJavascriptInterface(new QuizJSInterface(), "QuizJSInterface");
    }

    private void configUI() {
        // The header height and font come from PapyrusConst before the null check, so the header
        // is sized even without quiz properties.
        flHeaderContent.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
        txtHeader.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());

        if (quizProperties == null) {
            return;
        }
        Bundle imageDimension = new Bundle();
        imageDimension.putInt("maxWidth", PapyrusConst.SCREEN_WIDTH + 50);
        GlideUtils glideUtils = new GlideUtils();
        glideUtils.setBackgroundImage(mContext, quizProperties.bgImage, ivBG, imageDimension);
        glideUtils.setHeaderImage(mContext, quizProperties.headerBackground, ivHeaderBG, imageDimension);

        // The topic caption is the header; QZ01 shows it only over a colour header background.
        if (quizProperties.showHeaderText) {
            txtHeader.setText(quizProperties.headerText);
            txtHeader.setTextColor(quizProperties.headerTextColor);
            txtHeader.setVisibility(QZ01.quiz_header_text_visiblity);
        } else {
            txtHeader.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the question at position, in the footer and in the page.
     */
    private void showQuestion() {
        QZ01.currentQuestionPosition = position;
        currentQuestion = questions.get(position);
        String type = currentQuestion.getType();
        // Selection and the pending flag are reset for every question, so nothing carries over
        // from the previous one.
        selectedOptions.clear();
        answerPending = false;

        if (!TYPE_SINGLE_SELECT.equalsIgnoreCase(type) && !TYPE_FILL_IN_THE_BLANKS.equalsIgnoreCase(type)) {
            // Other types (word jumble) are not asked and leave no answer.
            Utils.Logd("quiz", "question type not asked: " + type);
            // Skipping calls moveToNextQuestion directly, so several unsupported questions in a
            // row are passed through in one call chain. If none remain, the quiz finishes.
            moveToNextQuestion();
            return;
        }

        currentOptions = new ArrayList<QuizOptionData>();
        // The placeholder at index 0 makes each option's list index one more than its option id,
        // matching the numbering used by the footer and the review layout.
        QuizOptionData placeholder = new QuizOptionData();
        placeholder.isQuestion = true;
        currentOptions.add(placeholder);
        allowMultiSelect = false;
        if (TYPE_SINGLE_SELECT.equalsIgnoreCase(type)) {
            currentOptions.addAll(currentQuestion.getOptionsList());
            // A question with more than one correct option takes several choices.
            allowMultiSelect = countCorrectOptions(currentQuestion.getOptionsList()) > 1;
        }

        // The footer is built once and reused for later questions with goToQuestion.
        if (footer == null) {
            footer = new QuizOptionsFooterLayout(mContext, currentOptions, this, allowMultiSelect, type);
            llFooterContent.addView(footer);
        } else {
            footer.goToQuestion(currentOptions, allowMultiSelect, type);
        }
        // For example, the third of 8 asked questions passes (3, 8).
        footer.setQuestionCount(position + 1, questionCount);

        if (TYPE_FILL_IN_THE_BLANKS.equalsIgnoreCase(type)) {
            if (fillInBlanks == null) {
                // FillInBlanks is bound to wvQuestion once and reloads its content for later fill
                // in the blanks questions.
                fillInBlanks = new FillInBlanks(mContext, wvQuestion, currentQuestion, this);
            } else {
                fillInBlanks.loadQuestion(currentQuestion);
            }
        } else {
            String html = QuizUtils.GetSingleSelectData(mContext, currentOptions, template,
                    currentQuestion.getQtitle(), allowMultiSelect);
            // The content path is the base URL, so relative resources in the question load from
            // the book files.
            wvQuestion.loadDataWithBaseURL(FileUtils.getContentPath(mContext, QZ01.xmlUrl),
                    html != null ? html : "", "text/html", "utf-8", null);
        }
    }

    private int countCorrectOptions(ArrayList<QuizOptionData> options) {
        int count = 0;
        for (QuizOptionData option : options) {
            if (!option.propertylist.isEmpty()
                    && TextUtils.parseStringToBoolean(option.propertylist.get(0).get("Correct"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Records the current single select question. It is correct when the chosen options are
     * exactly the options marked Correct; a skipped question has no choice and is wrong.
     */
    private void recordSingleSelect(boolean skipped) {
        // This list has no placeholder, so index i lines up with the keys in selectedOptions.
        ArrayList<QuizOptionData> options = currentQuestion.getOptionsList();
        // The selection is copied, so clearing selectedOptions on the next question does not
        // change the recorded answer.
        HashMap<Integer, Integer> chosen = skipped ? new HashMap<Integer, Integer>()
                : new HashMap<Integer, Integer>(selectedOptions);
        // An empty choice starts as wrong, so a question with no correct options still cannot
        // score when skipped.
        boolean isCorrect = !chosen.isEmpty();
        StringBuilder answer = new StringBuilder();

        for (int i = 0; i < options.size(); i++) {
            HashMap<String, String> properties = options.get(i).propertylist.isEmpty()
                    ? new HashMap<String, String>() : options.get(i).propertylist.get(0);
            boolean correct = !properties.isEmpty() && TextUtils.parseStringToBoolean(properties.get("Correct"));
            boolean selected = chosen.containsKey(i);
            // Every option must match, so extra or missing choices both make the answer wrong. For
            // example, with A and C correct, choosing {A} or {A, B, C} is wrong.
            if (correct != selected) {
                isCorrect = false;
            }
            if (selected) {
                String number = properties.get("Number");
                if (answer.length() > 0) {
                    answer.append(",");
                }
                // Chosen options are listed by their Number, or by position counting from 1,
                // joined with commas, for example "1,3".
                answer.append((number != null && number.length() > 0) ? number : String.valueOf(i + 1));
            }
        }

        UserSelectedData data = new UserSelectedData(isCorrect, position, currentQuestion.getQtitle(), "",
                currentQuestion.getType(), options, answer.toString(), isCorrect ? 1f : 0f, chosen);
        QuizUtils.addUserSelectedData(data, chosen, currentQuestion.getQnumber(), null, currentQuestion.getQIndex());
    }

    private boolean isFillInTheBlanks() {
        return TYPE_FILL_IN_THE_BLANKS.equalsIgnoreCase(currentQuestion.getType());
    }

    private void moveToNextQuestion() {
        // Moving past the last asked question, rather than the last question in the list, ends the
        // quiz.
        position++;
        if (position < questionCount) {
            showQuestion();
        } else {
            finishQuiz();
        }
    }

    /**
     * Stops the clock, stores the total time and the answer display options in the quiz JSON
     * and opens the result screen over the review screen, so Back from the result shows the
     * review.
     */
    private void finishQuiz() {
        String totalTime = "";
        if (footer != null) {
            // The footer is asked for its time after onFinish. If that gives nothing, the static
            // seconds count is formatted instead.
            footer.onFinish();
            totalTime = footer.getTotalTime();
        }
        if (totalTime == null || totalTime.length() == 0) {
            int secs = QuizOptionsFooterLayout.getTotTimeInSecs();
            // For example 125 seconds becomes "00:02:05".
            totalTime = String.format("00:%02d:%02d", secs / 60, secs % 60);
        }
        QuizUtils.addQuizTotalTime(totalTime);
        try {
            // A failure here is only logged. The result screen still opens without these flags.
            JSONObject quiz = QZ01.jsonCurrentQuizData.getJSONObject("Quiz");
            quiz.put("ShowCorrectAnswer", quizProperties.showCorrectAnswer);
            quiz.put("ShowMyAnswer", quizProperties.showMyAnswer);
            quiz.put("ShowDescription", quizProperties.showDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent result = new Intent(mContext, QuizResult.class);
        result.putExtra("TotalTaken", totalTime);
        // With no recorded answers there is nothing to review, so only the result opens. Otherwise
        // startActivities places the review below the result.
        if (QZ01.userSelectedList.isEmpty()) {
            startActivity(result);
        } else {
            Intent review = new Intent(mContext, QuizReview.class);
            review.putExtra("position", 0);
            review.putExtra("TotalTaken", totalTime);
            startActivities(new Intent[]{review, result});
        }
        // Closing this screen means Back never returns to a finished quiz.
        finish();
    }

    //region QuizOptionsLayoutListener

    @Override
    public void onOptionSelected(int btnId, boolean allowMultiSelect) {
        // In single choice the previous selection is dropped before the new one is added, both
        // here and in the page.
        if (!allowMultiSelect) {
            selectedOptions.clear();
        }
        selectedOptions.put(btnId, btnId);
        // The page must define selectOption and deselectOption to mirror the footer's state.
        wvQuestion.loadUrl("javascript:selectOption(" + btnId + "," + allowMultiSelect + ");");
    }

    @Override
    public void onOptionDeselected(int btnId) {
        selectedOptions.remove(btnId);
        wvQuestion.loadUrl("javascript:deselectOption(" + btnId + ");");
    }

    @Override
    public void onEnterClicked() {
        // A null currentQuestion means no question has been shown yet, so the input is ignored.
        if (answerPending || currentQuestion == null) {
            return;
        }
        if (isFillInTheBlanks()) {
            answerPending = true;
            // The page script answers through JSInterface; onFillInScoreCalculated moves on.
            fillInBlanks.getResults(false);
            return;
        }
        // Enter stays inactive until an option is chosen.
        if (selectedOptions.isEmpty()) {
            return;
        }
        recordSingleSelect(false);
        moveToNextQuestion();
    }

    @Override
    public void onSkipClicked() {
        if (answerPending || currentQuestion == null) {
            return;
        }
        if (isFillInTheBlanks()) {
            answerPending = true;
            // Skip also goes through the page script, so the empty answer is recorded the same way
            // as an entered one.
            fillInBlanks.getResults(true);
            return;
        }
        recordSingleSelect(true);
        moveToNextQuestion();
    }

    @Override
    public void onOptionClicked(int id) {
        // The footer selects the button itself and reports it through onOptionSelected.
        Utils.Logd("quiz", "option button " + id);
    }

    //endregion QuizOptionsLayoutListener

    @Override
    public void onFillInScoreCalculated() {
        // The flag is cleared before moving on, so the next question accepts input again.
        answerPending = false;
        moveToNextQuestion();
    }

    /**
     * Called by the question page when an option is tapped in it; it acts like the option's
     * footer button.
     */
    public class QuizJSInterface {
        /**
         * WebView calls this on a background thread, not the UI thread, so the footer is touched
         * only inside runOnUiThread.
         */
        @JavascriptInterface
        public void onOptionClicked(final int optionPosition) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (footer != null) {
                        footer.onOptionClicked(optionPosition);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The footer is finished and released here too, so leaving the quiz midway also ends it,
        // not just finishQuiz.
        if (footer != null) {
            footer.onFinish();
            footer.onDestory();
        }
    }
}
