/*
 * Each test runs against a StoreServer started by TestHost. The test builds PapyrusLogin first and
 * then builds the store from the intent it starts. Tests move through the store's slide menu, the
 * landing page, the sign-in screens and the mBlurb screens. Each screen is built by hand from the
 * intent the previous one started. Replies from the server are awaited with TestHost.waitFor.
 * Sign-in state is checked through MBlurbUtils, through static MBConst fields, and through the
 * profile the server returns for the current token. The tests also set and read static fields such
 * as MBConst.ACCESS_TOKEN and PapyrusConst.CURRENT_BOOK_ID directly. Views are found by their
 * shown text or hint.
 */
package net.dravafen.papertrell.sociallayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.ns.ack.PapyrusLogin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookDetailActivity;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.bookshelf.CustomBookShelfUtils;
import net.dravafen.papertrell.customviews.CustomSignUpView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StoreServer;

/**
 * The social layer against the stand-in: from the store's slide menu a user signs up, signs in,
 * changes the display name; skips sign-up where the store asks for a sign-in; from a book's mBlurb
 * button (MBComponent, as the home screen's button makes it) comments, likes (which the title's
 * detail counts) and unlikes, and a like or comment made before signing in is done after it.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialLayerTest {

    /** The sample book and its home screen's instance, whose comments and like social.xml seeds. */
    private static final String BOOK_ID = "8110001040";
    /**
     * The instance id given to MBComponent and to setTotalLikes.
     */
    private static final String HOME_INSTANCE = "H1";

    private StoreServer server;
    /**
     * The controller is kept so signIn can pause and resume the store around a sign-in.
     */
    private ActivityController<BookStoreActivity> storeScreen;
    private BookStoreActivity store;

    @Before
    public void openStore() throws Exception {
        server = TestHost.startServer();
        // The store is built from the intent this login screen starts, so this one must be set up
        // first.
        Robolectric.buildActivity(PapyrusLogin.class).setup();
        storeScreen = Robolectric.buildActivity(BookStoreActivity.class, TestHost.nextStarted()).setup();
        store = storeScreen.get();
        // Each test starts only after the store listing from the server is shown.
        TestHost.waitFor(() -> TestHost.viewWithText(store, "Free to read"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signUpWithEmailThenSignIn() throws Exception {
        BookShelfRegister register = registerFromMenu("Sign Up");
        type(register, "Display name", "Nora New");
        type(register, "Email", "nora@mail.test");
        type(register, "Password", "nora-pass");
        type(register, "Confirm password", "nora-pass");
        // Index 2 skips the first shown view with the same text and clicks the second.
        find(register, "Sign Up", 2).performClick();
        TestHost.waitFor(register::isFinishing);
        assertTrue(MBlurbUtils.isLoggedInWithEmail(store));
        // The sign-up token is kept so the later sign-in can be shown to get a different one.
        String signUpToken = MBConst.ACCESS_TOKEN;

        CustomBookShelfUtils.logoutUser(store);
        assertFalse(MBlurbUtils.mbIsUserLoggedIn(store));
        BookShelfRegister signIn = registerFromMenu("Sign In");
        type(signIn, "Email", "nora@mail.test");
        type(signIn, "Password", "nora-pass");
        find(signIn, "Sign In", 2).performClick();
        TestHost.waitFor(signIn::isFinishing);
        assertTrue(MBlurbUtils.isLoggedInWithEmail(store));
        assertNotEquals(signUpToken, MBConst.ACCESS_TOKEN);
        // The display name given at sign-up comes back in the server profile after a fresh
        // sign-in.
        assertEquals("Nora New", profileName());
    }

    @Test
    public void signUpWithARegisteredEmailOffersSignIn() throws Exception {
        BookShelfRegister register = registerFromMenu("Sign Up");
        type(register, "Display name", "Ivy Again");
        type(register, "Email", "ivy@mail.test");
        type(register, "Password", "other-pass");
        type(register, "Confirm password", "other-pass");
        find(register, "Sign Up", 2).performClick();
        // While a ProgressDialog is the latest dialog the supplier gives null, so the wait lasts
        // until the real alert replaces it.
        AlertDialog alert = TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                ? null : ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(alert).getMessage().toString().contains("ivy@mail.test belongs to an existing account"));
        // Accepting the alert switches the screen to sign-in, shown by "Forgot Password?", and
        // keeps the typed email; nobody is signed in yet.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> TestHost.viewWithText(register, "Forgot Password?"));
        assertEquals("ivy@mail.test", ((TextView) find(register, "ivy@mail.test", 1)).getText().toString());
        assertFalse(MBlurbUtils.mbIsUserLoggedIn(store));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServerMessage() throws Exception {
        BookShelfRegister signIn = registerFromMenu("Sign In");
        type(signIn, "Email", "ivy@mail.test");
        type(signIn, "Password", "not-her-pass");
        find(signIn, "Sign In", 2).performClick();
        AlertDialog alert = TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                ? null : ShadowAlertDialog.getLatestAlertDialog());
        // The server's message is shown as it is, and the sign-in screen stays open.
        assertEquals("The email or password you entered is incorrect.", shadowOf(alert).getMessage().toString());
        assertFalse(signIn.isFinishing());
        assertFalse(MBlurbUtils.mbIsUserLoggedIn(store));
    }

    @Test
    public void skipSignUpSignsInWithoutAnEmailAccount() throws Exception {
        // what a download asks of a user who is not signed in when the shelf forces a sign-in
        Bundle extra = new Bundle();
        // The navigation link points at the sample book, as a download would pass it to
        // showLoginScreen.
        extra.putParcelable("NAVIGATION_URL", android.net.Uri.parse("papertrell://navigatetotitle/" + BOOK_ID));
        CustomBookShelfUtils.showLoginScreen(store, extra);
        LoginLandingPage landing = Robolectric.buildActivity(LoginLandingPage.class, TestHost.nextStarted()).setup().get();
        TestHost.viewWithText(landing, "Skip").performClick();
        Dialog skip = ShadowDialog.getLatestDialog();
        find(skip.getWindow().getDecorView(), "Skip this", 1).performClick();
        TestHost.waitFor(landing::isFinishing);
        // Skipping still signs the user in and gives a token other than "-1", but not as an email
        // account.
        assertTrue(MBlurbUtils.mbIsUserLoggedIn(store));
        assertFalse(MBlurbUtils.isLoggedInWithEmail(store));
        assertNotEquals("-1", MBConst.ACCESS_TOKEN);
    }

    @Test
    public void facebookSignInConnectsTheAccount() throws Exception {
        LoginLandingPage landing = landingFromMenu();
        TestHost.viewWithText(landing, "Facebook").performClick();
        TestHost.waitFor(landing::isFinishing);
        assertTrue(MBlurbUtils.isLoggedInWithEmail(store));
        // CURRENT_LOGIN_TYPE is set to 2, and the profile's Connected/SocialNetwork names the
        // network used.
        assertEquals(2, MBConst.CURRENT_LOGIN_TYPE);
        assertEquals("Facebook", profile().selectSingleNode("//Connected/SocialNetwork").getText());
    }

    @Test
    public void twitterSignInAsksForTheEmailTwitterDoesNotGive() throws Exception {
        LoginLandingPage landing = landingFromMenu();
        TestHost.viewWithText(landing, "Twitter").performClick();
        // The wait ends only once the latest dialog is an EditDialog. Its etDisplayName field is
        // where the email is typed.
        Dialog ask = TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EditDialog ? ShadowDialog.getLatestDialog() : null);
        ((TextView) ask.findViewById(idOf(landing, "etDisplayName"))).setText("tess@mail.test");
        find(ask.getWindow().getDecorView(), "Done", 1).performClick();
        TestHost.waitFor(landing::isFinishing);
        assertTrue(MBlurbUtils.isLoggedInWithEmail(store));
        assertEquals(3, MBConst.CURRENT_LOGIN_TYPE);
        // The typed email becomes the profile's UserName.
        assertEquals("tess@mail.test", profile().selectSingleNode("//UserName").getText());
        assertEquals("Twitter", profile().selectSingleNode("//Connected/SocialNetwork").getText());
    }

    @Test
    public void displayNameChangedInSettings() throws Exception {
        signIn("ivy@mail.test", "ivy-pass");
        menu("Settings");
        BookShelfSocialNetworkSettings settings = Robolectric.buildActivity(BookShelfSocialNetworkSettings.class,
                TestHost.nextStarted()).setup().get();
        // Tapping the current display name opens the edit dialog.
        TestHost.waitFor(() -> TestHost.viewWithText(settings, "Ivy Ink")).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(idOf(settings, "etDisplayName"))).setText("Ivy Quill");
        find(edit.getWindow().getDecorView(), "Done", 1).performClick();
        TestHost.waitFor(() -> TestHost.viewWithText(settings, "Ivy Quill"));
        assertEquals("Ivy Quill", profileName());
    }

    @Test
    public void commentPostedShowsInCommentsHome() throws Exception {
        signIn("ivy@mail.test", "ivy-pass");
        CommentsHome comments = openBookComments();
        TestHost.waitFor(() -> TestHost.viewWithText(comments, "The spring pictures are lovely."));

        find(comments, "Write a comment…", 1).performClick();
        // The for-result intent is taken here, and the post screen is built from it; it is also
        // needed to match receiveResult.
        Intent postIntent = shadowOf(comments).getNextStartedActivityForResult().intent;
        PostComment post = Robolectric.buildActivity(PostComment.class, postIntent).setup().get();
        type(post, "Share your thoughts…", "The autumn pages glow.");
        TestHost.viewWithText(post, "Post").performClick();
        TestHost.waitFor(post::isFinishing);
        // A successful post finishes the screen with RESULT_OK, and that result is then passed
        // back to the comments screen so it reloads.
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

        shadowOf(comments).receiveResult(postIntent, Activity.RESULT_OK, null);
        TestHost.waitFor(() -> TestHost.viewWithText(comments, "The autumn pages glow."));
        // the seeded comment and its reply, and this one
        assertEquals("3", ((TextView) comments.findViewById(idOf(comments, "tvCommentCount"))).getText().toString());
    }

    @Test
    public void likeAndUnlikeChangeTheCount() throws Exception {
        signIn("ivy@mail.test", "ivy-pass");
        MBComponentDialog dialog = openLikeDialog();
        TextView likes = (TextView) dialog.findViewById(idOf(dialog, "tvLikeCountDialog"));
        // The seeded like shows as 1 before this user likes the book.
        TestHost.waitFor(() -> likes.getText().toString().equals("1"));

        dialog.findViewById(3).performClick(); // the like icon (its id is set to IV_LIKE_ID)
        TestHost.waitFor(() -> likes.getText().toString().equals("2"));
        // After the like the count rises to 2 and IS_LIKE_USER_ACTIVE is true.
        assertTrue(MBConst.IS_LIKE_USER_ACTIVE);
        // the title's detail counts the book's likes and comments (the seeded comment and its reply)
        TestHost.tap(TestHost.waitFor(() -> TestHost.viewWithText(store, "The Garden Path")));
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, TestHost.nextStarted()).setup().get();
        TextView detailLikes = (TextView) detail.findViewById(idOf(detail, "tvlikesnum"));
        TestHost.waitFor(() -> detailLikes.getText().toString().equals("2"));
        assertEquals("2", ((TextView) detail.findViewById(idOf(detail, "tvcommentsnum"))).getText().toString());

        // A second tap on the same icon unlikes, bringing the count back to 1 and
        // IS_LIKE_USER_ACTIVE back to false.
        dialog.findViewById(3).performClick();
        TestHost.waitFor(() -> likes.getText().toString().equals("1"));
        assertFalse(MBConst.IS_LIKE_USER_ACTIVE);
    }

    @Test
    public void likeBeforeSignInIsDoneAfterIt() throws Exception {
        // No one is signed in here, so the like tap starts MBRegisterHome with doAction 0 instead
        // of liking.
        MBComponentDialog dialog = openLikeDialog();
        dialog.findViewById(3).performClick();
        Intent registerHomeIntent = TestHost.nextStarted();
        assertEquals(MBRegisterHome.class.getName(), registerHomeIntent.getComponent().getClassName());
        assertEquals(0, registerHomeIntent.getIntExtra("doAction", -1));

        // the popup asks twice (both of its register checks hold for a shelf user not signed in)
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the second request opens the same screen
        }
        signInFromRegisterHome(registerHomeIntent);
        // setTotalLikes reloads the count with the new token; the like done after sign-in makes 2
        // and marks this user as liking.
        MBlurbUtils.setTotalLikes(HOME_INSTANCE, MBConst.ACCESS_TOKEN);
        assertTrue(MBConst.IS_LIKE_USER_ACTIVE);
        assertEquals(2, MBConst.tot_like_count);
    }

    @Test
    public void commentBeforeSignInIsPostedAfterIt() throws Exception {
        // what PostComment sends when its post is refused for want of a sign-in
        Intent registerHomeIntent = new Intent(store, MBRegisterHome.class).putExtra("doAction", 2)
                .putExtra("commentStringExtra", "The autumn pages glow.").putExtra("contextName", "The Garden Path")
                .putExtra("instnaceId", HOME_INSTANCE);
        // The current book is set before MBRegisterHome runs its pending comment action.
        PapyrusConst.CURRENT_BOOK_ID = BOOK_ID;
        signInFromRegisterHome(registerHomeIntent);
        CommentsHome comments = openBookComments();
        TestHost.waitFor(() -> TestHost.viewWithText(comments, "The autumn pages glow."));
    }

    @Test
    public void optionalCheckboxGroupLeftEmptyDoesNotBlockSignUp() throws Exception {
        // The field is an optional checkbox group, with "required" given as the string "false" and
        // no box checked; it must still count as valid.
        CustomSignUpView topics = new CustomSignUpView(store, new org.json.JSONObject("{\"type\":\"checkbox-group\","
                + "\"id\":\"topics\",\"label\":\"Topics\",\"required\":\"false\",\"values\":[{\"id\":\"poems\","
                + "\"label\":\"Poems\"},{\"id\":\"plays\",\"label\":\"Plays\"}]}"));
        assertTrue(topics.isValid());
    }

    @Test
    public void commentScreenRecreatedClosesWithoutACrash() {
        // a rotation recreates the screen with saved state, which it closes at once
        Robolectric.buildActivity(PostComment.class).create(new Bundle()).destroy();
    }

    // ---------------------------------------------------------------------------------------------

    /** Signs in as ivy from MBRegisterHome opened with the action asked for, and waits for it to do the action and close. */
    private void signInFromRegisterHome(Intent registerHomeIntent) throws Exception {
        // This runs the register screen over MBRegisterHome the way a user would.
        ActivityController<MBRegisterHome> home = Robolectric.buildActivity(MBRegisterHome.class, registerHomeIntent).setup();
        TestHost.viewWithText(home.get(), "Sign In").performClick();
        Intent registerIntent = TestHost.nextStarted();
        // MBRegisterHome is paused and stopped as it would be when the register screen covers it.
        home.pause().stop();
        MBRegister register = Robolectric.buildActivity(MBRegister.class, registerIntent).setup().get();
        type(register, "Email", "ivy@mail.test");
        type(register, "Password", "ivy-pass");
        find(register, "Sign In", 2).performClick();
        TestHost.waitFor(register::isFinishing);

        // Only after MBRegisterHome is brought back to the front does the test wait for it to do
        // its action and finish.
        home.restart().start().resume();
        TestHost.waitFor(home.get()::isFinishing);
    }

    /** Signs in as the store's email sign-in screen does it, then the store comes back to the front. */
    private void signIn(String email, String password) throws Exception {
        storeScreen.pause();
        // The first element of the returned array is taken as the Boolean success flag. The store
        // is paused and resumed around the call as it is for its own sign-in screen.
        assertTrue((Boolean) MBlurbUtils.bookshelfloginMerge(store, email, password)[0]);
        storeScreen.resume();
    }

    /** The profile the server keeps for the signed-in user. */
    private static org.dom4j.Document profile() throws Exception {
        // The reply for the current token is parsed with dom4j and queried with XPath by the
        // callers.
        return new org.dom4j.io.SAXReader().read(SocialLayer.getUserProfileDetails(MBConst.ACCESS_TOKEN));
    }

    private static String profileName() throws Exception {
        return profile().selectSingleNode("//DisplayName").getText();
    }

    /** The sample book is open: the home screen's mBlurb button opens its comments. */
    private CommentsHome openBookComments() throws Exception {
        PapyrusConst.CURRENT_BOOK_ID = BOOK_ID;
        // The home screen's mBlurb button opens comments through startMBHomeScreen, and the
        // comments screen is built from the intent it starts.
        new MBComponent(store, HOME_INSTANCE, "The Garden Path").startMBHomeScreen();
        return Robolectric.buildActivity(CommentsHome.class, TestHost.nextStarted()).setup().get();
    }

    /** The sample book is open: a tap on its social bar opens the like / love / comment popup. */
    private MBComponentDialog openLikeDialog() throws Exception {
        PapyrusConst.CURRENT_BOOK_ID = BOOK_ID;
        // A click on the same component opens the popup dialog instead.
        new MBComponent(store, HOME_INSTANCE, "The Garden Path").performClick();
        return Robolectric.buildActivity(MBComponentDialog.class, TestHost.nextStarted()).setup().get();
    }

    /** The slide menu's "Sign Up / Sign In": the landing page. */
    private LoginLandingPage landingFromMenu() throws Exception {
        menu("Sign Up / Sign In");
        Intent landingIntent = TestHost.nextStarted();
        // The menu entry must start the landing page before it is built.
        assertEquals(LoginLandingPage.class.getName(), landingIntent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginLandingPage.class, landingIntent).setup().get();
    }

    /** The landing page's Sign Up or Sign In: the email screen. */
    private BookShelfRegister registerFromMenu(String choice) throws Exception {
        LoginLandingPage landing = landingFromMenu();
        TestHost.viewWithText(landing, choice).performClick();
        BookShelfRegister register = Robolectric.buildActivity(BookShelfRegister.class, TestHost.nextStarted()).setup().get();
        // The form is shown only once its layout llMain is visible.
        TestHost.waitFor(() -> register.findViewById(idOf(register, "llMain")).isShown());
        return register;
    }

    /** Opens the store's slide menu with its header button and taps an entry. */
    private void menu(String item) throws Exception {
        store.findViewById(idOf(store, "btnopenslidemenu")).performClick();
        SlidingPaneLayout pane = (SlidingPaneLayout) store.findViewById(idOf(store, "sliding_pane_layout"));
        // This allows up to 100 frames of 16 ms each, so up to 1.6 s of looper clock.
        // computeScroll lets the pane advance its slide on each frame until it reports open.
        for (int i = 0; i < 100 && !pane.isOpen(); i++) {
            // screen frames: the clock moves and the pane draws, which slides it open
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pane.computeScroll();
        }
        AdapterView<?> list = (AdapterView<?>) store.findViewById(idOf(store, "lvSlideMenu"));
        View row = TestHost.waitFor(() -> TestHost.viewWithText(store, item));
        // Climbs from the matched text view to the row that is a direct child of the list, because
        // getPositionForView and performItemClick take the row.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static int idOf(Activity activity, String name) {
        // The id is looked up by name at run time; getIdentifier returns 0 when no such id exists.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** Types into the shown field with that hint. */
    private static void type(Activity activity, String hint, String text) {
        ((TextView) find(activity, hint, 1)).setText(text);
    }

    private static View find(Activity activity, String text, int nth) {
        return find(activity.getWindow().getDecorView(), text, nth);
    }

    /** The nth shown view whose text (or, while it is empty, hint) is the given one. */
    private static View find(View root, String text, int nth) {
        // nth counts from 1 in layout order. Too few matches fail with the text and index as the
        // message.
        List<View> found = new ArrayList<>();
        collect(root, text, found);
        assertTrue(text + " #" + nth, found.size() >= nth);
        return found.get(nth - 1);
    }

    private static void collect(View view, String text, List<View> found) {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty field is matched by its hint and a filled one by its text, so a field no
            // longer matches its hint once something is typed.
            CharSequence shown = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (shown != null && text.contentEquals(shown)) {
                found.add(view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }
}
