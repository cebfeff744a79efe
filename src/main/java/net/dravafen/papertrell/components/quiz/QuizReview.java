/*
 * Shows a read-only review of answered quiz questions, one at a time. The answers come from the
 * shared static list QZ01.userSelectedList. setCurrentQuestion reads the entry at questionIndex,
 * picks a display routine by its questionType string, and puts the matching layout into the scroll
 * view. One footer view is built on first display and reused after that. Its next and previous
 * callbacks move questionIndex and turn the buttons on or off at the two ends.
 */
package net.dravafen.papertrell.components.quiz;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;

public class QuizReview extends Activity implements QuizAnswerFooter.QuizAnswerFooterListener {
    private QuizAnswerOptionsLayout quizOptionsLayout;
    private QuizAnswerFillintheBlanksLayout quizanswerfillintheblanksLayout;
    private int position;
    private Context mContext;
    private ScrollView svOptions;
    private LinearLayout llFooterContent;
    private int screenHeight;
    private int screenWidth;
    private int contentHeight;
    private QuizProperties quizProperties;
    private UserSelectedData selectedData;
    private ArrayList<UserSelectedData> userSelectedDataList;
    private QuizAnswerFooter qanswerfooter;
    private int questioncount = -1;
    private int questionIndex = 0;
    private LinearLayout llsvContainer;
    private ImageView ivBG;
    private String TotTimeTaken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance recreated with saved state closes at once; nothing is restored from the
        // bundle.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.quizreview);
        mContext = QuizReview.this;
        // init must run before setCurrentQuestion, because it fills userSelectedDataList,
        // questioncount and svOptions, which the display code reads.
        init();
        initListener();
        setCurrentQuestion();
    }

    private void init() {
        position = getIntent().getIntExtra("position", 0);
        quizProperties = QuizConst.quizCommonProperties;
        userSelectedDataList = QZ01.userSelectedList;
        // The count is read once here, so navigation bounds ignore any later changes to the shared
        // list.
        questioncount = QZ01.userSelectedList.size();
        TotTimeTaken = getIntent().getExtras().getString("TotalTaken");

        ivBG = (ImageView) findViewById(R.id.ivBG);

        svOptions = (ScrollView) findViewById(R.id.svOptions);
        llFooterContent = (LinearLayout) findViewById(R.id.llFooterContent);
        llsvContainer = (LinearLayout) findViewById(R.id.svContainer);
    }

    private void initListener() {
    }

    private void setCurrentQuestion() {
        // questionIndex starts at 0, so an empty list makes this get throw; the activity needs at
        // least one answered question.
        selectedData = userSelectedDataList.get(questionIndex);

        // The comparison is case-sensitive, and any other type string builds no new layout.
        if (selectedData.questionType.equals("QuestionType-SingleSelect"))
            displaySingleSelectAnswer();
        else if (selectedData.questionType
                .equals("QuestionType-FillInTheBlanks"))
            displayfillIntheBlanksAnswer();

        // The footer is created lazily in resetFooter, so it is only updated after one of the two
        // known types has been displayed.
        if (qanswerfooter != null)
            qanswerfooter.setQuestionCount(questionIndex + 1, questioncount);
    }

    private void displayfillIntheBlanksAnswer() {
        // resetFooter has to come first, because on the first call it creates qanswerfooter;
        // hideOptions would otherwise run on null.
        resetFooter(null, "QuestionType-FillInTheBlanks");
        qanswerfooter.hideOptions();
        String question = selectedData.question;
        svOptions.removeAllViews();
        quizanswerfillintheblanksLayout = new QuizAnswerFillintheBlanksLayout(
                mContext, question, userSelectedDataList.get(questionIndex));
        svOptions.addView(quizanswerfillintheblanksLayout);
    }

    /**
     * The first call builds the footer and adds it to llFooterContent. Later calls refill the same
     * instance through showOptions, so the container holds a single footer.
     */
    private void resetFooter(ArrayList<QuizOptionData> quizOptionData,
            String editTxt) {

        if (qanswerfooter == null) {
            qanswerfooter = new QuizAnswerFooter(mContext, quizOptionData,
                    QuizReview.this, selectedData, editTxt);
            llFooterContent.addView(qanswerfooter);
        } else {
            qanswerfooter.showOptions(quizOptionData, selectedData, editTxt);
        }
    }

    private void displaySingleSelectAnswer() {
        String question = selectedData.question;
        // A placeholder flagged isQuestion goes at index 0 and the stored options follow it. For
        // three options the list has four entries, with the real ones at indices 1 to 3.
        ArrayList<QuizOptionData> quizOptionData = new ArrayList<QuizOptionData>();
        QuizOptionData data = new QuizOptionData();
        data.isQuestion = true;
        quizOptionData.add(data);
        quizOptionData.addAll(selectedData.quizOptionData);
        svOptions.removeAllViews();
        resetFooter(quizOptionData, "QuestionType-SingleSelect");
        quizOptionsLayout = new QuizAnswerOptionsLayout(mContext,
                quizOptionData, question, screenWidth, screenHeight,
                userSelectedDataList.get(questionIndex), questionIndex);
        svOptions.addView(quizOptionsLayout);
    }

    @Override
    public void onNextBtnClicked() {
        // Example with questioncount 3: at index 1, Next moves to 2, and 2+1 >= 3 disables Next on
        // the last question.
        questionIndex++;
        if (questionIndex + 1 >= questioncount)
            qanswerfooter.setNextBtnEnabled(false);
        if (questionIndex < questioncount) {
            setCurrentQuestion();
        } else {
            // Clamps the index back to the last question when it runs past the end.
            questionIndex = (questioncount) - 1;

        }
        qanswerfooter.setPrevBtnEnabled(true);
    }

    @Override
    public void onPreviousBtnClicked() {
        // Example: at index 1, Previous shows question 0 and then disables Previous; Next is
        // re-enabled in every case.
        if (questionIndex <= 0) {
            questionIndex = 0;
        } else {
            questionIndex--;
            setCurrentQuestion();
        }
        if (questionIndex <= 0)
            qanswerfooter.setPrevBtnEnabled(false);
        qanswerfooter.setNextBtnEnabled(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
            resetOnConfigChanged();
        }
    }

    private void resetOnConfigChanged() {
        // quizOptionsLayout is never cleared once set, so after any single-select question this
        // recalculates, whatever the current question's type.
        if (quizOptionsLayout != null)
            qanswerfooter.calculateOptionViewWidth();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The footer exists only if a question of a known type was displayed.
        if (qanswerfooter != null) {
            qanswerfooter.onDestory();
        }
    }
}
