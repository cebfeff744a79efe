/*
 * Opens the sample book straight at its home component, without the store's open task. Before each
 * test the login screen is set up, the book's files are copied under a fixed checksum folder, the
 * current-book constants are set, app.xml is parsed and startHomeComponent starts the splash. Each
 * test follows the splash to HS02, opens QZ01, picks a topic and answers on
 * QuizSingleSelectActivity. It then checks QuizResult, QuizReview and the static state QZ01 keeps,
 * jsonCurrentQuizData and userSelectedList. Screens are built by hand from each intent
 * TestHost.nextStarted hands out, in order, so every started intent must be taken in turn.
 */
package net.dravafen.papertrell.components.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;

import com.ns.ack.PapyrusLogin;

import java.nio.file.Paths;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.components.homescreen.HS02;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StoreServer;

/**
 * The sample book's quiz (stand-in data, books/8110001040): from the book's home through the topic list and the
 * questions to the result and the review, run through the app's own screens. Robolectric's WebView runs no page
 * script, so where the page would answer through its JSInterface bridge (fill in the blanks) the test does.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    private static final String BOOK_ID = "8110001040";

    private StoreServer server;

    @Before
    public void openBook() throws Exception {
        server = TestHost.startServer();
        // The launcher is kept as the context for startHomeComponent below.
        PapyrusLogin launcher = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
        // The store intent is taken here so the next started intent is the book's splash.
        assertEquals(BookStoreActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        // the book's files where DownloadService/UnZip leave a download: <base>/<titleId>/<checksum>/
        String checksum = "d41d8cd98f00b204e9800998ecf8427e";
        TestHost.copyFolder(Paths.get("stubs/server/data/books", BOOK_ID, "full"),
                Paths.get(PapyrusConst.PAPYRUS_BASE_DIRECTORY, BOOK_ID, checksum));
        // what AppClickListener.readBook and RunApplicationAsynch do for a downloaded title
        PapyrusConst.CURRENT_BOOK_ID = BOOK_ID;
        PapyrusConst.CURRENT_BOOK_CHECKSUM = checksum;
        PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = checksum;
        // app.xml must be parsed before the home component's properties can be read from it.
        PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + BOOK_ID + "/" + checksum + "/app.xml");
        PapyrusBaseLibraryActivity.startHomeComponent(launcher, PapyrusBaseLibraryActivity.getHomeComponentProperties(launcher));
    }

    @After
    public void stopStore() {
        server.stop();
    }

    @Test
    public void allRightFromBookHomeGivesTopGradeFullScoreAndReview() throws Exception {
        QZ01 quiz = openQuizFromHome();
        assertNotNull(TestHost.viewWithText(quiz, "Autumn in the garden"));
        QuizSingleSelectActivity questions = openTopic(quiz, "Spring in the garden");

        // The counter "1/3" shows the topic has three questions.
        assertNotNull(TestHost.viewWithText(questions, "1/3"));
        tap(questions, "A");
        tap(questions, "Enter");
        assertNotNull(TestHost.viewWithText(questions, "2/3"));
        // fill in the blanks: each field given an alternative of its answer in another case
        tap(questions, "Enter");
        // Gives field bulb the value BULB and field seed the value Seeds.
        pageAnswers(questions, "bulb`*BULB:`seed`*Seeds:`");
        tap(questions, "B");
        tap(questions, "Enter");

        // openResult takes both the result and the review intents, and builds the result.
        QuizResult result = openResult();
        assertNotNull(TestHost.viewWithText(result, "3 out of 3"));
        JSONObject json = QZ01.jsonCurrentQuizData.getJSONObject("Quiz");
        // Three right out of three gives a total score of 100.
        assertEquals(100.0, json.getDouble("totalScore"), 0.001);
        assertEquals(3, json.getInt("noOfCorrectAnswers"));
        // The top score selects grade position 2, whose image is read from the same index of the
        // Grade array.
        assertEquals(2, (int) ReflectionHelpers.getField(result, "gradePosition"));
        assertEquals("../img/grade-bloom.png", json.getJSONArray("Grade").getJSONObject(2).getString("GradeImage"));
        // the answers went into the quiz JSON the result page reads
        JSONObject fillIn = json.getJSONArray("Question").getJSONObject(1);
        // The value entered for the first blank is written into its option's third property.
        assertEquals("BULB", fillIn.getJSONObject("options").getJSONArray("option").getJSONObject(0)
                .getJSONObject("properties").getJSONArray("property").getJSONObject(2).getString("value"));
    }

    @Test
    public void wrongAndSkippedAnswersLowerTheScoreAndShowInReview() throws Exception {
        QuizSingleSelectActivity questions = openTopic(openQuizFromHome(), "Spring in the garden");
        tap(questions, "B");
        tap(questions, "Enter");
        tap(questions, "Skip");
        // Skip also asks the page for its fields, passing true.
        assertEquals("javascript:getUserEnteredValue(true);", shadowOf(webView(questions)).getLastLoadedUrl());
        // Both fields come back empty.
        pageAnswers(questions, "bulb`*:`seed`*:`");
        tap(questions, "B");
        tap(questions, "Enter");

        QuizResult result = openResult();
        // 100 / 3 per right answer: one right of three
        assertNotNull(TestHost.viewWithText(result, "1 out of 3"));
        // One right answer of three gives 100 / 3, about 33.33.
        assertEquals(100f / 3, (float) QZ01.jsonCurrentQuizData.getJSONObject("Quiz").getDouble("totalScore"), 0.01f);
        assertEquals(0, (int) ReflectionHelpers.getField(result, "gradePosition"));

        QuizReview review = openReview();
        // question 1: the chosen wrong option, the right one not chosen
        assertEquals(R.drawable.skippedoption, backgroundOf(review, "A"));
        assertEquals(R.drawable.wrongoption, backgroundOf(review, "B"));
        assertEquals(R.drawable.result_optionsnormal, backgroundOf(review, "C"));
        assertNotNull(TestHost.viewWithText(review, "Your answer: wrong"));
        assertNotNull(TestHost.viewWithText(review, "1/3"));
        review.findViewById(R.id.btnNext).performClick();
        // question 2: skipped blanks
        assertNotNull(TestHost.viewWithText(review, "1. (no answer) (skipped)"));
        assertNotNull(TestHost.viewWithText(review, "    Answer: bulbs / bulb"));
        review.findViewById(R.id.btnNext).performClick();
        // question 3: the right option, and only this question's options in the footer
        assertEquals(3, ((ViewGroup) review.findViewById(R.id.frmOptionNo)).getChildCount());
        assertEquals(R.drawable.correctoption_active, backgroundOf(review, "B"));
        assertNotNull(TestHost.viewWithText(review, "Your answer: right"));
        // Next is disabled on the last question.
        assertFalse(review.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void fillInTheBlanksTakesAnyAlternativeIgnoringCaseAndNothingElse() throws Exception {
        QuizSingleSelectActivity questions = openTopic(openQuizFromHome(), "Autumn in the garden");
        tap(questions, "Skip");
        tap(questions, "Enter");
        // " Nuts " is accepted for nut, with spaces and case ignored, while "sleeping" is refused
        // for sleep.
        pageAnswers(questions, "nut`* Nuts :`sleep`*sleeping:`");

        openResult();
        // Index 1 is the second question, the one with blanks; one wrong field makes the whole
        // question wrong.
        UserSelectedData blanks = QZ01.userSelectedList.get(1);
        assertFalse(blanks.isCorrect);
        // jsIds holds a per-field correct flag, in field order.
        JSONObject ids = new JSONObject(blanks.jsIds);
        assertTrue(ids.getJSONArray("ids").getJSONObject(0).getBoolean("correct"));
        assertFalse(ids.getJSONArray("ids").getJSONObject(1).getBoolean("correct"));

        QuizReview review = openReview();
        // Next moves the review from question 1 to the blanks question.
        review.findViewById(R.id.btnNext).performClick();
        assertNotNull(TestHost.viewWithText(review, "1. Nuts (right)"));
        assertNotNull(TestHost.viewWithText(review, "2. sleeping (wrong)"));
    }

    /** The book's home (after its splash) and its app bar button "Quiz", which opens QZ01 on its topic list. */
    private QZ01 openQuizFromHome() throws Exception {
        Intent splash = TestHost.nextStarted();
        // Starting the splash leads to the home intent taken next.
        Robolectric.buildActivity(Class.forName(splash.getComponent().getClassName()).asSubclass(Activity.class), splash).setup();
        Intent home = TestHost.nextStarted();
        assertEquals(HS02.class.getName(), home.getComponent().getClassName());
        HS02 hs02 = Robolectric.buildActivity(HS02.class, home).setup().get();
        // The home's app bar fills in asynchronously, so the test waits until a "Quiz" view
        // exists.
        TestHost.waitFor(() -> TestHost.viewWithText(hs02, "Quiz"));
        tap(hs02, "Quiz");
        Intent quizIntent = TestHost.nextStarted();
        assertEquals(QZ01.class.getName(), quizIntent.getComponent().getClassName());
        QZ01 quiz = Robolectric.buildActivity(QZ01.class, quizIntent).setup().get();
        // The topic list loads asynchronously.
        TestHost.waitFor(() -> TestHost.viewWithText(quiz, "Spring in the garden"));
        return quiz;
    }

    private QuizSingleSelectActivity openTopic(QZ01 quiz, String caption) throws Exception {
        clickItem(TestHost.viewWithText(quiz, caption));
        Intent next = TestHost.nextStarted();
        assertEquals(QuizSingleSelectActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(QuizSingleSelectActivity.class, next).setup().get();
    }

    /** After the last question the result and the review open (Robolectric hands the later one out first). */
    private Intent reviewIntent;

    private QuizResult openResult() throws Exception {
        Intent result = TestHost.nextStarted();
        // Both intents are taken now, and the review one is kept for openReview after the result
        // has been checked.
        reviewIntent = TestHost.nextStarted();
        assertEquals(QuizResult.class.getName(), result.getComponent().getClassName());
        assertEquals(QuizReview.class.getName(), reviewIntent.getComponent().getClassName());
        return Robolectric.buildActivity(QuizResult.class, result).setup().get();
    }

    private QuizReview openReview() {
        return Robolectric.buildActivity(QuizReview.class, reviewIntent).setup().get();
    }

    /** The page script's reply to the app's javascript:getUserEnteredValue call: "id`*value:`" per field. */
    private static void pageAnswers(QuizSingleSelectActivity questions, String fields) throws Exception {
        WebView page = webView(questions);
        // Replying only makes sense once the app has asked the page through a javascript: URL.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:getUserEnteredValue("));
        ((FillInBlanks.JSInterface) shadowOf(page).getJavascriptInterface("JSInterface")).getTextvalue(fields);
        TestHost.waitFor(() -> true);
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.wvQuestion);
    }

    private static void tap(Activity activity, String text) throws Exception {
        View view = TestHost.viewWithText(activity, text);
        assertNotNull(text, view);
        TestHost.tap(view);
        TestHost.waitFor(() -> true);
    }

    /** The background of the review footer's option button with that text (its state: right, wrong, skipped, other). */
    private static int backgroundOf(Activity review, String text) {
        // The review footer holds one button per option of the current question.
        ViewGroup row = (ViewGroup) review.findViewById(R.id.frmOptionNo);
        for (int i = 0; i < row.getChildCount(); i++) {
            Button button = (Button) row.getChildAt(i);
            if (text.contentEquals(button.getText())) {
                // The drawable resource the background was created from shows the option's state.
                return shadowOf(button.getBackground()).getCreatedFromResId();
            }
        }
        throw new AssertionError("no option " + text);
    }

    /** A click on the list or grid row holding the view, as a tap on it would give. */
    private static void clickItem(View view) throws Exception {
        View row = view;
        // Climbs from the view to the ancestor that is a direct child of the list or grid; that
        // ancestor is the row to click.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // The adapter position comes from the row itself, so rows below the first screen are
        // clicked with their true position.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        TestHost.waitFor(() -> true);
    }
}
