/*
 * Runs the sign-in, sign-up and skip/continue screens for the bookshelf, and stores the login
 * state that the rest of the app reads. Intent extras and one bundle set up the first screen and
 * any prefilled values, then showScreen switches between the sign-in and sign-up panels. The
 * sign-up panel first loads custom form fields from the server as XML that wraps JSON, and turns
 * them into CustomSignUpView rows. Each submit path checks its inputs on the UI thread, shows the
 * progress dialog, and runs an AsyncTask. On success that task marks the user logged in, starts a
 * subscription check that writes a BookShelf row, and finishes or launches the follow-up activity.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.baselibrary.ServerSettings;
import net.dravafen.papertrell.baselibrary.librarydb.BookShelf;
import net.dravafen.papertrell.customviews.CustomSelector;
import net.dravafen.papertrell.customviews.CustomSignUpView;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BookShelfRegister extends PapyrusBaseLibraryActivity implements
        ViewSwitcher.ViewFactory {
    /**
     * These constants are given to views with setId in init and initListener, so one shared click
     * listener and one editor listener can switch on getId(). SIGN_IN and SIGN_UP are also the
     * screen keys that showScreen compares with currentShowingScreen.
     */
    private static final int FORGOT_PASSWORD = 0xff0007;
    private static final int SUBMIT_SIGN_IN = 0xff0004;
    private static final int SIGN_IN = 0xff0001;
    private static final int SIGN_UP = 0xff0000;
    private static final int SUBMIT_SIGN_UP = 0xff0005;
    /**
     * These small ids sit next to the larger ones in the same switch statements, so every id in
     * one switch must be distinct. Values 1 and 2 send the keyboard Done action to the sign-in or
     * the sign-up submit. Value 3 is the skip link.
     */
    private static final int BTN_SIGN_IN_PASSWORD = 1;
    private static final int BTN_SIGN_UP_CONFIRM_PASSWORD = 2;
    private static final int BTN_SKIP = 3;
    private static final int SETTINGS_ID = 0xff0009;

    private boolean hideSkip = false;
    /**
     * This is the key of the bundle that extractBundleVal reads. START_ACTIVITY_ON_SUCCESS is
     * instead looked up in the separate "BundleExtra" bundle in onCreate and onResume.
     */
    public static final String BUNDLE_EXTRA_KEY = "bundleExtras";
    public static final String START_ACTIVITY_ON_SUCCESS = "startActivityOnSuccess";
    /**
     * -1 means no social login type. extractBundleVal also maps a missing or zero value to -1.
     * Only 2 and 3 change behaviour: they choose the prefill in configUI and the id type sent by
     * processSignUp.
     */
    private int currLoginType = -1;

    /**
     * Chooses the first panel. It stays true when no bundle is given, so sign-up is the default
     * whenever BookShelfTheme.SHOW_SIGNUP allows it.
     */
    private boolean showSignUpScreen = true;

    /**
     * Class name of the activity to open after a successful login, sign-up or skip. When null, the
     * screen just finishes.
     */
    private String classToStartAfterSuccess = null;
    private PTextView btnSignup, btnSignIn, btnSubmitSignUp;
    private PTextView btnSubmitSignIn;
    private PTextView btnSkip;
    private ImageButton btnSettings;

    private LinearLayout llSignUpContent;
    private LinearLayout llSkip;
    private LinearLayout llSignInContent;
    private EditText etSignUpEmail, etSignUpPassword, etSignUpCfrmPassword;
    private EditText etSignUpDisplayName;
    private EditText etSignInEmail, etSignInPassword;

    /**
     * Holds the email passed in by a continue-user intent until validateForm overwrites it with
     * the sign-up email. showAlert quotes whichever value is current.
     */
    private String enteredEmail;
    private String pwd;
    // Progress Dialog
    private ProgressDialog pdDialog;
    private Context mContext;
    String displayName;
    String userName;

    public static final String DISPLAY_NAME_KEY = "displayName";
    public static final String SIGN_UP_TYPE_KEY = "loginType";
    public static final String SHOW_SIGNUP_SCREEN = "showScreen";
    public static final String SIGN_IN_USERNAME = "signInUserName";
    String actionToBePerformed = null;

    /**
     * Starts at -1 so the first showScreen call never hits its same-screen early return.
     */
    private int currentShowingScreen = -1;
    private ImageView ivImage;
    ProgressBar progressBar;
    Snackbar snackbar = null;
    private FrameLayout fltopbar;
    /**
     * Stays true until GetCustomSignUp gets a response stream. While true, opening the sign-up
     * panel starts a new fetch. Once false, switching back to sign-up reuses the fields already
     * loaded.
     */
    boolean closeSignUpData = true;
    private LinearLayout llMain;
    /**
     * XML wrapper around the custom field answers, built in onSubmitSignUp. It stays null until
     * then and is sent unchanged by processSignUp.
     */
    private String customFields;
    /**
     * Filled by parseJson during GetCustomSignUp. It is set to null when the fetch fails, and
     * validateForm and onSubmitSignUp skip custom fields in that case.
     */
    private ArrayList<CustomSignUpView> customViewList;
    private JSONArray customFieldsArray;
    private LinearLayout llCustomViews;
    private AlertDialog skipAlertDialog = null;
    private PTextView tvMsg;
    private PTextView tvContinue;
    private PTextView tvSkipThis;
    private EditText etEmail;

    /**
     * Read once from the skip dialog's email field when the dialog is first built. The Skip This
     * button submits this value, not the field's live text.
     */
    private String etEmailId = "";
    private final int BTN_SKIP_THIS = 8;
    private final int BTN_CONTINUE = 9;
    private PTextView tvForgotPassword;
    /**
     * True when this screen was restarted from showAlertSkip. The sign-in panel is then forced and
     * prefilled with enteredEmail.
     */
    private boolean fromContinueUser;
    private Resources mResourse;

    private RelativeLayout rlParent;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A non-null saved state means the activity is being recreated. It finishes at once
        // instead of rebuilding the form, so no half-restored login screen is shown.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            finish();
            return;
        }
        mResourse = getResources();
        overridePendingTransition(R.animator.slide_up, R.animator.slide_down);

        setContentView(R.layout.bookshelf_register);

        DisplayUtils.setScreenConfiguration(this);
        Utils.setHardWareFlags(getWindow());
        // Clears the shared display name so a value from an earlier session is not shown while
        // this screen is open.
        MBConst.MB_DISPLAY_NAME = "";

        // Stores this class name under "lastActivityName" through Utils.saveDetails.
        Utils.saveDetails(getApplicationContext(), "lastActivityName", "" + this.getClass().getName());

        // This bundle is separate from the BUNDLE_EXTRA_KEY bundle that extractBundleVal reads. It
        // carries the success target and is later reused as the extras for that target.
        Bundle bund=getIntent().getBundleExtra("BundleExtra");
        if (bund != null
                && bund.containsKey(BookShelfRegister.START_ACTIVITY_ON_SUCCESS)) {
            classToStartAfterSuccess = bund
                    .getString(BookShelfRegister.START_ACTIVITY_ON_SUCCESS);
        }

        // getExtras() is dereferenced directly, so this screen is started with at least one extra.
        // A missing boolean reads as false.
        fromContinueUser = getIntent().getExtras().getBoolean("fromContinueUser");
        enteredEmail = getIntent().getExtras().getString("enteredEmailId");

        if (bund!=null&&bund.containsKey("")) {
            hideSkip = bund.getBoolean("");
        }
        //---------Status bar changes---------------

        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Order matters here. extractBundleVal must set showSignUpScreen, currLoginType and the
        // names before init picks the first screen and updateView fills the fields. initListener
        // must run after init has assigned the custom view ids.
        extractBundleVal();

        init();

        updateView();
        initListener();


        configUI();

        // Runs last so the layout measurement happens against the final content.
        checkScreenVisivility();
    }

    /**
     * Runs only while the IS_NOTCH_PRESENT preference is not set. After one layout pass it
     * compares the root's measured height with PapyrusConst.SCREEN_HEIGHT. A shorter root turns
     * the status bar on and saves true; otherwise false is saved. Both the global flag and the
     * preference are updated for later screens.
     */
    private void checkScreenVisivility() {

        if (!SharedPref.isNotchPresent(SharedPref.BookShelfSharedPrefKeys.IS_NOTCH_PRESENT)) {
            rlParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    int heightVal = rlParent.getMeasuredHeight();

                    // The listener is removed before anything else, so the check runs once.
                    // Without this, every later layout pass would rewrite the preference.
                    rlParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Example: a measured height of 2200 against a SCREEN_HEIGHT of 2280 takes
                    // this branch. The status bar is shown and the preference is set to true. A
                    // height equal to or greater than SCREEN_HEIGHT takes the else branch.
                    if ((heightVal < PapyrusConst.SCREEN_HEIGHT)) {
                        getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        PapyrusConst.IS_STATUSBAR_VISIBLE = true;
                        SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.IS_NOTCH_PRESENT, true);
                        setStatusbarVisible();
                    } else {
                        PapyrusConst.IS_STATUSBAR_VISIBLE = false;
                        SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.IS_NOTCH_PRESENT, false);
                    }
                }
            });
        }
    }

    /**
     * Clears fullscreen, tints the status bar with the theme colour and makes it translucent.
     * These are the same three window steps onCreate applies when IS_STATUSBAR_VISIBLE is already
     * true.
     */
    private void setStatusbarVisible() {
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Turns each element of the array into a CustomSignUpView and appends it to customViewList.
     * That list must already exist; GetCustomSignUp creates it. A non-object element throws
     * JSONException, which stops the loop and keeps the views added so far.
     */
    private void parseJson(JSONArray jsonArray) throws JSONException {

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jobj = null;
            jobj = jsonArray.getJSONObject(i);

            CustomSignUpView customSignUpView = new CustomSignUpView(mContext, jobj);

            customViewList.add(customSignUpView);

        }


    }


    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the success target on every resume, so a bundle from an intent delivered
        // through onNewIntent takes effect. When the key is absent, the previous target is kept.
        Bundle bund=getIntent().getBundleExtra("BundleExtra");
        if (bund != null
                && bund.containsKey(BookShelfRegister.START_ACTIVITY_ON_SUCCESS)) {
            classToStartAfterSuccess = bund
                    .getString(BookShelfRegister.START_ACTIVITY_ON_SUCCESS);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls, such as in onResume and the
        // success handlers, see the newest extras.
        setIntent(intent);
    }

    /**
     * Looks up every view, builds the progress dialog, and sets visibility for skip and sign-up.
     * It then replaces layout ids with the constants above. After that, the views are reached only
     * through the fields, because findViewById with the old ids would no longer find them.
     */
    private void init() {
        mContext = this;
        fltopbar = findViewById(R.id.flTopBar);
        tvForgotPassword = findViewById(R.id.tvForgotPassword);
        // Html.fromHtml renders the <u> tag so the link text appears underlined.
        tvForgotPassword.setText(Html.fromHtml("<u>Forgot Password?"));

        pdDialog = new ProgressDialog(mContext);
        // A non-cancelable dialog keeps the form locked until the running task calls hideDialog in
        // its onPostExecute.
        pdDialog.setCancelable(false);
        pdDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        llMain = (LinearLayout) findViewById(R.id.llMain);
        llCustomViews = (LinearLayout) findViewById(R.id.llCustomViews);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // sign in
        etSignInEmail = (EditText) findViewById(R.id.etSignInEmail);
        etSignUpDisplayName = (EditText) findViewById(R.id.etSignUpDisplayName);

        llSignUpContent = (LinearLayout) findViewById(R.id.llSignUpContent);
        llSignInContent = (LinearLayout) findViewById(R.id.llSignInContent);

        etSignUpEmail = (EditText) findViewById(R.id.etSignUpEmail);
        etSignUpPassword = (EditText) findViewById(R.id.etSignUpPassword);
        etSignUpCfrmPassword = (EditText) findViewById(R.id.etSignUpCfrmPassword);

        etSignInPassword = (EditText) findViewById(R.id.etSignInPassword);

        btnSignup = (PTextView) findViewById(R.id.btnSignup);
        btnSignIn = (PTextView) findViewById(R.id.btnSignIn);
        btnSubmitSignIn = (PTextView) findViewById(R.id.btnSubmitSignIn);
        btnSubmitSignUp = (PTextView) findViewById(R.id.btnSubmitSignUp);

        btnSettings = (ImageButton) findViewById(R.id.btnSettings);

        btnSkip = (PTextView) findViewById(R.id.tvskip);
        llSkip = (LinearLayout) findViewById(R.id.llSkip);
        rlParent=(RelativeLayout)findViewById(R.id.rlParent);
        // Skip is only offered when social logins are disabled and not hidden by the caller
        if(!hideSkip && mContext.getResources().getBoolean(R.bool.disableSocialLogins)){
            llSkip.setVisibility(View.VISIBLE);
        }else {
            llSkip.setVisibility(View.GONE);
        }
        // These ids must be assigned before initListener attaches onClickListener, whose switch
        // depends on them.
        btnSkip.setId(BTN_SKIP);
        btnSignup.setId(SIGN_UP);
        btnSignIn.setId(SIGN_IN);
        tvForgotPassword.setId(FORGOT_PASSWORD);
        btnSubmitSignIn.setId(SUBMIT_SIGN_IN);
        btnSubmitSignUp.setId(SUBMIT_SIGN_UP);

        btnSettings.setId(SETTINGS_ID);
        // When the theme turns sign-up off, the sign-up tab is hidden and the code below always
        // opens sign-in.
        if (BookShelfTheme.SHOW_SIGNUP) {
            btnSignup.setVisibility(View.VISIBLE);
        } else {
            btnSignup.setVisibility(View.GONE);
        }

        // Continue-user restarts always open sign-in. Otherwise the bundle's showSignUpScreen
        // decides, within what the theme allows.
        if (fromContinueUser) {
            showScreen(SIGN_IN);
        } else {

            if (BookShelfTheme.SHOW_SIGNUP) {
                showScreen(showSignUpScreen ? SIGN_UP : SIGN_IN);
            } else {
                showScreen(SIGN_IN);
            }
        }


    }


    /**
     * Copies the optional BUNDLE_EXTRA_KEY bundle into fields. A missing bundle leaves every value
     * at its default and only makes sure sign-up is shown first.
     */
    private void extractBundleVal() {
        Bundle bundle = getIntent().getBundleExtra(
                BookShelfRegister.BUNDLE_EXTRA_KEY);

        if (bundle != null) {
            showSignUpScreen = bundle.getBoolean(
                    BookShelfRegister.SHOW_SIGNUP_SCREEN, true);
            actionToBePerformed = bundle.getString("");
            currLoginType = bundle
                    .getInt(BookShelfRegister.SIGN_UP_TYPE_KEY);

            // Bundle.getInt returns 0 for a missing key, so both "absent" and an explicit 0 become
            // -1, the no-social-login value.
            if (currLoginType == 0) {
                currLoginType = -1;
            }

            displayName = bundle
                    .getString(BookShelfRegister.DISPLAY_NAME_KEY);
            userName = bundle
                    .getString(BookShelfRegister.SIGN_IN_USERNAME);

        } else {
            showSignUpScreen = true;
        }

    }

    /**
     * Sets the tab colours for the chosen screen and prefills the display name and sign-in email.
     * Null names become empty text. Only the sign-in branch resets the progress bar, because the
     * sign-up branch may still be waiting for GetCustomSignUp.
     */
    private void updateView() {

        if (showSignUpScreen) {
            etSignUpDisplayName.setText(displayName == null ? "" : displayName);
            btnSignIn.setTextColor(Color.BLACK);
            btnSignup.setTextColor(Color.WHITE);
            btnSignup.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            btnSignIn.setBackgroundColor(Color.parseColor("#ffffff"));
        } else {
            progressBar.setVisibility(View.GONE);
            llMain.setVisibility(View.VISIBLE);

            btnSignup.setTextColor(Color.BLACK);
            btnSignIn.setTextColor(Color.WHITE);
            btnSignIn.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            btnSignup.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        etSignInEmail.setText(userName != null ? userName : "");

    }

    /**
     * Attaches the shared click listener and the keyboard Done listener. The two password fields
     * get ids 1 and 2 here, which is how onDoneClicked knows which form to submit.
     */
    private void initListener() {
        btnSignup.setOnClickListener(onClickListener);
        btnSkip.setOnClickListener(onClickListener);
        btnSignIn.setOnClickListener(onClickListener);
        btnSubmitSignUp.setOnClickListener(onClickListener);
        btnSubmitSignIn.setOnClickListener(onClickListener);
        tvForgotPassword.setOnClickListener(onClickListener);
        btnSettings.setOnClickListener(onClickListener);

        btnSubmitSignIn.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        btnSubmitSignUp.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

        etSignInPassword.setId(BTN_SIGN_IN_PASSWORD);
        etSignUpCfrmPassword.setId(BTN_SIGN_UP_CONFIRM_PASSWORD);

        etSignInPassword.setOnEditorActionListener(onDoneClicked);
        etSignUpCfrmPassword.setOnEditorActionListener(onDoneClicked);

        // Gives both submit buttons a selector: the theme colour normally and a second colour
        // taken from the theme colour through ColorUtils with the argument 99.
        CustomSelector.setSelector(btnSubmitSignUp, BookShelfTheme.BOOKSHELF_THEME_COLOUR, Color.parseColor(ColorUtils.getintColorWithOpacity(99, BookShelfTheme.BOOKSHELF_THEME_COLOUR)), 0);
        CustomSelector.setSelector(btnSubmitSignIn, BookShelfTheme.BOOKSHELF_THEME_COLOUR, Color.parseColor(ColorUtils.getintColorWithOpacity(99, BookShelfTheme.BOOKSHELF_THEME_COLOUR)), 0);

    }

    /**
     * Sizes the top bar from the shared layout heights and draws the themed header. It asks
     * showScreen for the same screen init chose, which returns early, so the useful extra step is
     * the continue-user email prefill. It also shows the server-settings button only in debug
     * builds and applies the social-login prefill.
     */
    private void configUI() {
        LayoutParams layoutParams = fltopbar.getLayoutParams();
        layoutParams.height = PapyrusConst.layoutHeights
                .getTopBarHeight();

        ImageView imgHeaderBg = (ImageView) findViewById(R.id.img_header_bg);
        ImageView ivHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                (int) (PapyrusConst.layoutHeights.getTopBarHeight()
                        - (3 * PapyrusConst.DISPLAY_DENSITY)));

        BookShelfTheme.SetHeader(imgHeaderBg, ivHeaderInnerView);

        if (fromContinueUser) {
            showScreen(SIGN_IN);
            // Puts the email carried over from the skip dialog into the sign-in field.
            etSignInEmail.setText(enteredEmail);
        } else {

            if (BookShelfTheme.SHOW_SIGNUP) {
                showScreen(showSignUpScreen ? SIGN_UP : SIGN_IN);
            } else {
                showScreen(SIGN_IN);
            }
        }
        // R.bool.isDebugMode is the only gate for the button that opens ServerSettings.
        if (!mResourse.getBoolean(R.bool.isDebugMode)) {
            btnSettings.setVisibility(View.GONE);
        } else {
            btnSettings.setVisibility(View.VISIBLE);
        }

        // Type 2 prefills the Facebook email and its cached profile picture. Type 3 prefills an
        // empty email and the Twitter picture. Any other value, including -1, leaves the form as
        // it is.
        switch (currLoginType) {
            case 2:

                setPrefilledValues(MBConst.FB_EMAIL_ID,
                        MBlurbUtils.getProfilePicturePath(mContext,
                                "profileFacebook.jpg"));
                break;

            case 3:

                setPrefilledValues("", MBlurbUtils.getProfilePicturePath(
                        mContext, "profileTwitter.jpg"));
                break;

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
    }

    /**
     * Always fills the sign-up email. It returns before loading the picture when ivImage has not
     * been set, so the image path is then ignored.
     */
    private void setPrefilledValues(String email, String profilePath) {
        etSignUpEmail.setText(email);
        if (ivImage == null) {
            return;
        }
        ivImage.setVisibility(View.VISIBLE);

        File imgFile = new File(profilePath);
        // Loads the local profile file at screen width. The bitmap is applied only if it arrived
        // and has not been recycled. Start and failure callbacks do nothing, so a missing file
        // leaves the image view unchanged.
        new GlideLib(mContext, imgFile, PapyrusConst.SCREEN_WIDTH, null).loadImageInto(ivImage, new GlideListener() {
            @Override
            public void onLoadingStarted() {

            }

            @Override
            public void onLoadingComplete(Bitmap loadedImage, int width, int height) {
                if (loadedImage != null && !loadedImage.isRecycled()) {
                    ivImage.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView imageView) {

            }
        });

    }

    /**
     * Runs before switching tabs. Besides hiding the keyboard, it empties the sign-up display name
     * field and makes the focused child unfocusable with its cursor hidden. Any exception is
     * printed and ignored.
     */
    private void hideSoftKeyboard() {

        try {
            etSignUpDisplayName.setText("");
            View focusedView = rlParent.getFocusedChild();
            if (focusedView != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                focusedView.setFocusable(false);
                if (focusedView instanceof EditText) {

                    ((EditText) focusedView).setCursorVisible(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the keyboard Done action on the two password fields to the matching submit. This works
     * only because initListener gave those fields ids 1 and 2. Other actions and ids do nothing.
     */
    private TextView.OnEditorActionListener onDoneClicked = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                switch (v.getId()) {
                    case BTN_SIGN_IN_PASSWORD:
                        onSubmitSignIn();
                        break;
                    case BTN_SIGN_UP_CONFIRM_PASSWORD:
                        onSubmitSignUp(false);
                        break;

                }
            }

            // Returning false leaves the action unconsumed, so the keyboard's own Done handling
            // still runs after the submit starts.
            return false;
        }
    };

    private void startServerSettings() {
        Intent intent = new Intent(this, ServerSettings.class);
        // Opens the server-settings screen. No onActivityResult override appears in this class, so
        // the request code is not acted on here.
        startActivityForResult(intent, 0);
    }

    /**
     * Checks for exactly empty text, so a field of only spaces passes. When the field is empty,
     * the error marker is set as a side effect.
     */
    private boolean isEmpty(EditText etText) {
        if (etText.getText().toString().equals("")) {
            etText.setError("Empty field!");
            return true;
        } else
            return false;
    }

    /**
     * Single dispatcher for every button in the main layout, keyed on the constant ids from init.
     */
    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case SIGN_IN:
                    hideSoftKeyboard();
                    // update screen
                    showScreen(SIGN_IN);
                    break;

                case FORGOT_PASSWORD:
                    onForgotPassword();
                    break;

                case SIGN_UP:

                    hideSoftKeyboard();
                    // While custom fields are not loaded, the form is hidden behind the progress
                    // bar and a fetch starts. GetCustomSignUp.onPostExecute then chooses sign-up
                    // on success or sign-in on failure. Once loaded, the switch is immediate.
                    if (closeSignUpData) {
                        progressBar.setVisibility(View.VISIBLE);
                        llMain.setVisibility(View.GONE);
                        // Utils.doExecuteOnExecutor decides whether to use the shared thread pool
                        // or the default AsyncTask executor.
                        if (Utils.doExecuteOnExecutor()) {
                            new GetCustomSignUp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new GetCustomSignUp().execute();
                        }
                    } else {
                        showScreen(SIGN_UP);
                    }

                    break;


                case SUBMIT_SIGN_IN:

                    onSubmitSignIn();
                    break;

                case SUBMIT_SIGN_UP:

                    onSubmitSignUp(false);
                    break;

                case BTN_SKIP:
                    showSkipAlert();

                    break;

                case SETTINGS_ID:
                    startServerSettings();
                    break;
            }
        }
    };

    /**
     * The email used by the current request. Sign-in and forgot-password set it from the sign-in
     * field, and processSignUp sets it from the sign-up email. The success handlers store the
     * display name from it.
     */
    private String currentSignInEmail = "";


    /**
     * Fetches the subscription state with the current access token and writes it to the local
     * BookShelf row. Without a network connection or a stream, it returns null and writes nothing.
     * No onPostExecute is declared, so the result only matters through the database write.
     */
    public class VerifyUserSubscriptionAsync extends AsyncTask<Void, Void, String[]> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(Void... Void) {

            InputStream stream = null;
            String[] statusCodes = null;
            if (Utils.checkNetworkStatus(mContext)) {
                stream = SocialLayer.verifySubscrition(MBConst.ACCESS_TOKEN);
            }

            if (stream != null) {
                // The requested names fix the array order, so index 1 is Status, 2 is StartDate
                // and 3 is ExpiryDate. insertOrUpdateDB reads exactly those indexes.
                statusCodes = XMLUtils.getDocNodeValue(stream, new String[]{"StatusCode", "Status", "StartDate", "ExpiryDate", "Message"}, false);
                insertOrUpdateDB(statusCodes);

            }

            return statusCodes;
        }
    }


    /**
     * Logs in with the address in currentSignInEmail and the password given as the first
     * parameter. The helper's result is an array with a Boolean success at index 0 and a String
     * message at index 1. loginResponseError carries that message to the UI thread.
     */
    private class ProcessSignInAsynch extends AsyncTask<String, Void, Boolean> {
        private String loginResponseError = "";

        @Override
        protected Boolean doInBackground(String... params) {
            Object resultArr[] = null;
            try {

                // Exceptions are printed and leave resultArr null, which is handled the same as a
                // failed login with no message.
                resultArr = MBlurbUtils.bookshelfloginMerge(mContext, currentSignInEmail, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (resultArr == null) {
                loginResponseError = "";
                return false;
            } else {
                loginResponseError = (String) resultArr[1];
                // On success, data from the previous user is cleared only when the stored
                // "Previous_user_details" differs from the credentials now in
                // MBConst.MB_USERNAME_PASSWORD. A returning user keeps their data.
                boolean isPrevSameUser = MBConst.MB_USERNAME_PASSWORD
                        .equals(Utils.getDetails(mContext, "Previous_user_details", ""));
                if ((boolean) resultArr[0]) {
                    if (MBComponent.baseLibraryActivity != null && !isPrevSameUser)
                        Utils.clearPrevUserData(BookShelfTheme.arrShelfBundleApps, MBComponent.baseLibraryActivity);
                }

                return (boolean) resultArr[0];
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideDialog();

            // Success path: the display name, the logged-in flag and the login type are saved
            // first, so the next screen reads the new state. Then an optional subscription check
            // runs, and the screen opens the success target with FROM_LOGIN set or simply closes.
            if (result) {

                MBlurbUtils.storeUserDisplayname(mContext, currentSignInEmail);
                MBConst.IS_LOGGED_IN = true;
                storeLoginType();

                // An access token of "-1" skips the subscription check.
                if (!MBConst.ACCESS_TOKEN.equals("-1")) {
                    if (Utils.doExecuteOnExecutor()) {
                        new VerifyUserSubscriptionAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new VerifyUserSubscriptionAsync().execute();
                    }
                }

                if (classToStartAfterSuccess != null) {
                    // The same "BundleExtra" bundle that supplied the target is reused as its
                    // extras, with FROM_LOGIN added.
                    Bundle extras = getIntent().getBundleExtra(
                            "BundleExtra");
                    extras.putBoolean("FROM_LOGIN",
                            true);
                    PapyrusBaseLibraryActivity.startActivityWithClassName(
                            mContext, classToStartAfterSuccess, extras);
                    finish();

                } else {

                    finish();
                }

            } else {
                MBConst.IS_LOGGED_IN = false;

                String errorMsg ;
                // A message containing "Email is invalid" is shown as a toast. Any other failure
                // opens an alert with the server message, or a generic retry text when the message
                // is empty.
                if(loginResponseError.contains("Email is invalid")){
                    Utils.showToast(mContext,loginResponseError);
                }else {

                    if(loginResponseError.equalsIgnoreCase("")){
                        errorMsg = "Unable to login.Please try again!";
                    }else {
                        errorMsg = loginResponseError;
                    }

                    showAlertMessage(errorMsg);

                }
            }
        }
    }

    /**
     * Asks the server to handle a forgotten password for currentSignInEmail. onForgotPassword sets
     * that field just before this task runs, and the parameter passed to execute is not read here.
     * Index 3 of the parsed values is the Message node.
     */
    private class ProcessForgotPasswordAsynch extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            InputStream stream = SocialLayer.getForgotPassword(currentSignInEmail);

            String[] result = XMLUtils.getDocNodeValue(stream, new String[]{"StatusCode", "Status", "Value", "Message"}, false);
            String msg = null;

            // The message is kept unless StatusCode came back as empty text. In that case msg
            // stays null, and showAlertMessage then shows a dialog with only the OK button.
            if (!(result[0] != null && result[0].equals(""))) {
                msg = result[3];
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hideDialog();
            showAlertMessage(result);
        }
    }

    /**
     * Utils.loginValidation returns empty text for an acceptable address and an error message
     * otherwise. That message goes onto the field instead of sending a request.
     */
    private void onForgotPassword() {
        currentSignInEmail = etSignInEmail.getText().toString().trim();

        String usercheck = Utils.loginValidation(currentSignInEmail);

        if (usercheck.equals("")) {
            processForgotPassword(currentSignInEmail);
        } else {
            etSignInEmail.setError(usercheck);
        }
    }

    /**
     * The network check comes before showDialog, so no progress dialog is left open when nothing
     * is sent. The task's onPostExecute dismisses it.
     */
    private void processForgotPassword(String currentEmail) {
        if (!Utils.checkNetworkStatus(mContext)) {
            showToast(mContext.getResources().getString(
                    R.string.str_no_network_msg));
            return;
        }

        showDialog("Processing..", "");
        new ProcessForgotPasswordAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEmail);
    }

    /**
     * Same pattern as processForgotPassword: toast and stop when offline. Otherwise the dialog is
     * shown and the trimmed password goes to ProcessSignInAsynch on the thread pool.
     */
    private void processSignIn(String password) {
        if (!Utils.checkNetworkStatus(mContext)) {
            showToast(mContext.getResources().getString(
                    R.string.str_no_network_msg));
            return;
        }

        showDialog("Signing In", "");
        new ProcessSignInAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, password);
    }

    /**
     * Turns the parsed subscription values into a BookShelf row for PapyrusConst.BOOK_SHELF_ID.
     * Status "ACTIVE" in any letter case gives 1 and copies the start and expiry dates. "INACTIVE"
     * or any other status gives 0 with empty dates. statusCodes[1] must be non-null here.
     */
    private void insertOrUpdateDB(String[] statusCodes) {

        String startDate = "", endDate = "";
        int isActive = 0;
        Utils.Logv("Subscription_check", "Subscription_check");
        if (statusCodes[1].equalsIgnoreCase("ACTIVE")) {
            Utils.Logv("Subscription_check", "Subscription_check_active");
            isActive = 1;
            startDate = statusCodes[2];
            endDate = statusCodes[3];
        } else if (statusCodes[1].equalsIgnoreCase("INACTIVE")) {
            Utils.Logv("Subscription_check", "Subscription_check_inactive");
            isActive = 0;
        }

        BookShelf bshelf = new BookShelf();
        bshelf.setBookShelfId(PapyrusConst.BOOK_SHELF_ID);
        bshelf.setSubscriptionStatus(isActive);
        bshelf.setSubscriptionStartDate(startDate);
        bshelf.setSubscriptionExpiryDate(endDate);
        long status = -1;
        // The casts hold because this activity extends PapyrusBaseLibraryActivity. An exception
        // during insert leaves status at -1, so the row is updated instead.
        try {
             status = ((PapyrusBaseLibraryActivity) mContext).bookShelfViewModel.insertBookShelf(bshelf);

        } catch (Exception e) {
        }
        // insert failed, update the existing row instead
        if (status < 0) {
            Utils.Logv("Subscription_check", "Subscription_check_update");
            ((PapyrusBaseLibraryActivity) mContext).bookShelfViewModel.updateBookShelf(bshelf);
        }
    }

    /**
     * Checks every sign-up field and sets each error marker. Failures are collected in a list
     * rather than returned early, so the user sees all of them at once. It also copies the email,
     * the trimmed password and the display name into fields for processSignUp.
     */
    private boolean validateForm() {
        boolean valid = true;
        List<Boolean> isEmpty = new ArrayList<Boolean>();

        enteredEmail = etSignUpEmail.getText().toString().trim();
        pwd = etSignUpPassword.getText().toString().trim();

        // The confirm value is left untrimmed, while pwd above is trimmed before the two are
        // compared.
        String pwdcheck = etSignUpCfrmPassword.getText().toString();
        String usercheck = Utils.loginValidation(enteredEmail);
        displayName = etSignUpDisplayName.getText().toString();


        if (isEmpty(etSignUpDisplayName)) {
            isEmpty.add(true);
        }

        // An empty email gets the "Empty field!" marker from isEmpty. A non-empty one must also
        // pass loginValidation.
        if (!isEmpty(etSignUpEmail)) {
            if (!usercheck.equals("")) {
                isEmpty.add(true);
                etSignUpEmail.setError(usercheck);
            }
        } else {
            isEmpty.add(true);
        }

        // The || stops at the first empty field. When the confirm field is empty, the password
        // field is not checked or marked here, though the length rule below still marks it.
        if (isEmpty(etSignUpCfrmPassword) || isEmpty(etSignUpPassword)) {
            isEmpty.add(true);
        } else {

            if (!pwd.equals(pwdcheck)) {
                isEmpty.add(true);
                etSignUpCfrmPassword.setError("Passwords do not match");
            }
        }

        // Applies to the trimmed password, so an empty password fails here too. Example: "abc12"
        // has 5 characters and gets the minimum-length error.
        if (pwd.length() < 6) {
            isEmpty.add(true);
            etSignUpPassword
                    .setError("Password must be a minimum of 6 characters");
        }
        // Each invalid custom field is marked according to its type and counts as one failure. A
        // checkbox group with more than one option gets a header error. A single checkbox is
        // marked directly. Radio groups get a header error. Text-like types mark their edit text.
        if (customViewList != null) {
            for (CustomSignUpView csv : customViewList) {

                if (csv != null) {
                    if (!csv.isValid()) {

                        if (csv.getType().equalsIgnoreCase("checkbox-group")) {
                            if (csv.getValues() != null && csv.getValues().length() > 1) {
                                csv.setHeaderError(csv.getTvHeader(), "Must be checked");
                            } else {
                                csv.setCheckBoxError(csv.getCheckBox());
                            }
                        }

                        if (csv.getType().equalsIgnoreCase("radio-group")) {

                            csv.setHeaderError(csv.getTvHeader(), "Must be checked");
                        }

                        if (csv.getType().equalsIgnoreCase("textarea") || csv.getType().equalsIgnoreCase("text")
                                || csv.getType().equalsIgnoreCase("number") || csv.getType().equalsIgnoreCase("header") || csv.getType().equalsIgnoreCase("date")) {
                            csv.setEditableError(csv.getEditText());
                        }

                        isEmpty.add(true);
                    }
                }
            }
        }

        if (isEmpty.size() > 0) {
            valid = false;
        }

        return valid;
    }

    /**
     * Registers the validated sign-up data. The email, password and display name are joined with
     * colons as the credential. For example, E, P and N become "E:P:N". The social id type and id
     * follow currLoginType, along with the device id and the custom field XML. Exceptions give
     * null.
     */
    private Object[] processSignUp(boolean isSkipUser) {
        Object[] result = null;
        try {
            String id_type = "";
            String id = "";

            if (currLoginType == 2) {
                id_type = "FacebookId";
                id = MBConst.FB_USER_ID;

            } else if (currLoginType == 3) {
                id_type = "TwitterId";
                id = MBConst.T_USER_ID;
            }

            // Set here so the success handler stores the display name for the address just
            // registered.
            currentSignInEmail = enteredEmail;

            String password = enteredEmail + ":" + pwd + ":" + displayName;
            String userName = displayName;

            result = MBlurbUtils.bookshelfregisterAndSetAccessToken(mContext,
                    password, userName,
                    PapyrusConst.DEVICE_UNITQUE_ID,
                    id_type, id, isSkipUser, true, customFields);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void showDialog(String text, String title) {
        try {
            pdDialog.setTitle(title);
            pdDialog.setMessage(text);
            pdDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void hideDialog() {
        pdDialog.dismiss();
    }

    /**
     * Runs processSignUp off the UI thread. When the result reports success, it clears the
     * previous user's stored data with no same-user comparison. The first Boolean parameter is the
     * skip flag.
     */
    private class SignUpAsynchronous extends AsyncTask<Boolean, Void, Object[]> {

        @Override
        protected Object[] doInBackground(Boolean... isSkipUser) {
            Object[] resultArr = processSignUp(isSkipUser[0]);

            if (resultArr != null && (boolean) resultArr[0]) {
                if (MBComponent.baseLibraryActivity != null)
                    Utils.clearPrevUserData(BookShelfTheme.arrShelfBundleApps, MBComponent.baseLibraryActivity);
            }

            return resultArr;
        }

        @Override
        protected void onPostExecute(Object[] result) {

            super.onPostExecute(result);
            hideDialog();
            // A null result means processSignUp threw. Only the dialog is dismissed and no message
            // is shown.
            if (result == null) {
                return;
            } else {
                if ((Boolean) result[0]) {
                    MBlurbUtils
                            .storeUserDisplayname(mContext, currentSignInEmail);
                    MBConst.IS_LOGGED_IN = true;

                    storeLoginType();
                    // Unlike sign-in, this always starts the subscription check, whatever the
                    // access token is.
                    if (Utils.doExecuteOnExecutor()) {
                        new VerifyUserSubscriptionAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new VerifyUserSubscriptionAsync().execute();
                    }

                    // finish() runs whether or not a success target was set.
                    if (classToStartAfterSuccess != null) {
                        Bundle extras = getIntent().getBundleExtra(
                                "BundleExtra");
                        extras.putBoolean("FROM_LOGIN",
                                true);

                        PapyrusBaseLibraryActivity.startActivityWithClassName(
                                mContext, classToStartAfterSuccess, extras);

                    }
                    finish();
                } else {
                    MBConst.IS_LOGGED_IN = false;
                    String resultStr = (String) result[1];

                    // A failure message containing "already" means the email exists. The user is
                    // then offered to switch to sign-in with it; other messages are shown as a
                    // toast.
                    if (resultStr.contains("already")) {
                        showAlert();
                    } else {
                        showToast((String) result[1]);
                    }
                }
            }
        }
    }


    /**
     * Downloads the sign-up form definition. Each CustomSignupFieldsJson element holds a JSON
     * array of field descriptions, and parseJson turns them into views. The views are added to the
     * layout only in onPostExecute, on the UI thread.
     */
    private class GetCustomSignUp extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... urls) {

            // A fresh list is created on every run, so a retry does not add a second copy of
            // fields from an earlier attempt to the list.
            customViewList = new ArrayList<>();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            InputStream stream = SocialLayer.getCustomSignUpData();

            try {

                if (stream != null) {
                    // Any response stream counts as loaded. A parse error later is only printed,
                    // and the fields collected so far are still shown.
                    closeSignUpData = false;

                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // external entities are never resolved
                    db.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });
                    Document doc = db.parse(stream);
                    // When several elements are present, their arrays are added one after another.
                    // customFieldsArray keeps only the last array.
                    NodeList nodeList = doc.getElementsByTagName("CustomSignupFieldsJson");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element element = (Element) nodeList.item(i);
                        String str = element.getTextContent();
                        customFieldsArray = new JSONArray(str);
                        if (customFieldsArray != null) {
                            parseJson(customFieldsArray);
                        }
                    }


                } else {
                    closeSignUpData = true;
                }


            } catch (ParserConfigurationException pe) {
                pe.printStackTrace();
            } catch (SAXException se) {
                se.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } catch (JSONException j) {
                j.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            // A missing stream shows a toast and falls back to sign-in, with the list set to null
            // so validation and submit skip custom fields.
            if (closeSignUpData) {
                Utils.showToast(mContext, "Unable to SignUp. Please Tray Again!");
                showScreen(SIGN_IN);
                customViewList = null;
            } else {

                if (customViewList != null) {
                    for (CustomSignUpView csv : customViewList) {

                        if (csv.getView() != null) {
                            llCustomViews.addView(csv.getView());
                        }
                    }
                }

                showScreen(SIGN_UP);
            }

            // The progress bar set up by the caller is hidden and the form shown again on both
            // outcomes.
            progressBar.setVisibility(View.GONE);
            llMain.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Checks the email and password, then sends the password to processSignIn. Both checks always
     * run, so both errors can be shown together. Only the password is trimmed again here; the
     * email is trimmed when it is read.
     */
    private void onSubmitSignIn() {
        currentSignInEmail = etSignInEmail.getText().toString().trim();
        String pwd = etSignInPassword.getText().toString().trim();
        String errormsg = Utils.loginValidation(currentSignInEmail);

        boolean valid = true;
        if (pwd.equals("")) {
            etSignInPassword.setError("Password cannot be empty");
            valid = false;
        }

        if (!errormsg.equals("")) {
            valid = false;
            etSignInEmail.setError(errormsg);
        }

        if (valid)
            processSignIn(pwd);
    }

    /**
     * Checks the form, turns the custom fields into customFields, and starts SignUpAsynchronous.
     * It is reachable from the button, from the keyboard Done action and from the sign-up path
     * with a skip flag. The screen guard keeps a Done action from a hidden panel from submitting.
     */
    private void onSubmitSignUp(boolean isSkipUser) {
        if (currentShowingScreen != SIGN_UP) {
            // ignore this request if not in sign up screen
            return;
        }

        if (validateForm()) {

            if (customViewList != null) {
                JSONArray customFieldsJarray = new JSONArray();

                for (CustomSignUpView csv : customViewList) {

                    if (csv.getView() != null) {
                        JSONObject jObject = new JSONObject();
                        try {
                            jObject.put("type", csv.getType());
                            jObject.put("id", csv.getKeyId());
                            // Checkbox and radio groups send a "values" array of {id, value} pairs
                            // taken from the view's map. A group with an empty map sends only type
                            // and id. All other types send one "value".
                            if ((csv.getKeyType().equalsIgnoreCase("checkbox-group")) || (csv.getKeyType().equalsIgnoreCase("radio-group"))) {
                                HashMap<String, String> hashMap = csv.getCheckBoxMap();
                                if (hashMap != null && hashMap.size() > 0) {
                                    JSONArray valueArray = new JSONArray();
                                    for (String keyId : hashMap.keySet()) {
                                        JSONObject vJson = new JSONObject();
                                        vJson.put("id", keyId);
                                        vJson.put("value", hashMap.get(keyId));
                                        valueArray.put(vJson);
                                    }
                                    jObject.put("values", valueArray);
                                }
                            } else {
                                jObject.put("value", csv.getValue());
                            }


                            customFieldsJarray.put(jObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Wraps the JSON array in a small XML document. Example: one text field gives
                // <User> <CustomSignupFieldsJson>[{"type":"text","id":...,"value":...}]
                // </CustomSignupFieldsJson></User>, with the line breaks written in the string.
                customFields = "<User>\n <CustomSignupFieldsJson>" + customFieldsJarray.toString() + " </CustomSignupFieldsJson>\n</User>";

            }

            // The offline check comes after customFields is built, so the serialized answers are
            // kept for a later retry.
            if (!Utils.checkNetworkStatus(mContext)) {

                showToast(mContext.getResources().getString(
                        R.string.str_no_network_msg));
                return;
            }
            showDialog("Signing Up", "");
            new SignUpAsynchronous().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isSkipUser);

        } else {
            // The snackbar is kept in a field so its own action listener can dismiss it.
            snackbar = Snackbar.make(llMain, "Fill all the required fields!", Snackbar.LENGTH_LONG)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                        }
                    });
            View sbView = snackbar.getView();
            snackbar.setActionTextColor(Color.RED);
            sbView.setBackgroundColor(Color.parseColor("#99303333"));
            TextView textView = (TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text);
            TextView actionBtn = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action);
            textView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Regular.otf"));
            actionBtn.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Regular.otf"));

            textView.setTextColor(Color.YELLOW);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextSize(18);
            actionBtn.setTextSize(18);
            // This replaces the LENGTH_LONG given to make(), so the message stays for 800 ms.
            snackbar.setDuration(800);

            llMain.performHapticFeedback(
                    HapticFeedbackConstants.VIRTUAL_KEY);

            snackbar.show();
        }

    }

    /**
     * Switches the visible panel, plays a fade-in and sets the tab colours. Any id other than
     * SIGN_UP is treated as sign-in. Asking for the panel already shown returns at once, which
     * avoids a second animation and a duplicate custom-field fetch.
     */
    private void showScreen(int id) {

        if (currentShowingScreen == id) {
            return;
        }

        currentShowingScreen = id;
        if (id == SIGN_UP) {

            llSignInContent.setVisibility(View.GONE);
            llSignUpContent.setVisibility(View.VISIBLE);
            // The first visit to sign-up fetches the custom fields behind the progress bar. The
            // fetch's onPostExecute later calls showScreen(SIGN_UP) again, which returns early
            // because the screen key was already set above.
            if (closeSignUpData) {
                progressBar.setVisibility(View.VISIBLE);
                llMain.setVisibility(View.GONE);
                if (Utils.doExecuteOnExecutor()) {
                    new GetCustomSignUp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new GetCustomSignUp().execute();
                }


            }
            Animation animFadeIn = AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_in);
            llSignUpContent.startAnimation(animFadeIn);
            btnSignup.setTextColor(Color.WHITE);
            btnSignIn.setTextColor(Color.BLACK);
            btnSignup.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            btnSignIn.setBackgroundColor(Color.parseColor("#ffffff"));
        } else {


            // Sign-in never needs the fetch, so a progress bar left by an unfinished or failed
            // fetch is hidden here.
            progressBar.setVisibility(View.GONE);
            llMain.setVisibility(View.VISIBLE);
            llSignInContent.setVisibility(View.VISIBLE);
            llSignUpContent.setVisibility(View.GONE);

            Animation animFadeIn = AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_in);
            llSignInContent.startAnimation(animFadeIn);
            btnSignup.setTextColor(Color.BLACK);
            btnSignIn.setTextColor(Color.WHITE);
            btnSignIn.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            btnSignup.setBackgroundColor(Color.parseColor("#ffffff"));
        }

    }

    /**
     * Shown when sign-up reports an existing account. OK copies the trimmed sign-up email into the
     * sign-in field and switches panels. Cancel only closes the dialog.
     */
    private void showAlert() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                BookShelfRegister.this);

        // Setting Dialog Message
        alertDialog
                .setMessage("Sorry, it looks like "
                        + enteredEmail
                        + " belongs to an existing account. Would you like to sign in with this account?");

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                etSignInEmail.setText(etSignUpEmail.getText().toString().trim());
                showScreen(SIGN_IN);
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();

    }

    /**
     * Simple OK-only dialog. A null or empty message leaves the dialog with just the button.
     */
    private void showAlertMessage(String message) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                BookShelfRegister.this);
        if(message!=null && !message.equalsIgnoreCase(""))
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();

    }

    private void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Saves currLoginType through MBlurbUtils, so -1 is stored for plain email logins.
     */
    private void storeLoginType() {
        MBlurbUtils.storeLoginType(mContext, currLoginType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here closes the progress dialog if it is still open when the activity is
        // destroyed.
        if (pdDialog != null) {
            pdDialog.dismiss();
        }
        if (customFieldsArray != null) {
            customFieldsArray = new JSONArray();
        }
    }

    /**
     * Factory for the ViewSwitcher interface. Each view is an MBTextView with opaque white 40sp
     * text, centred horizontally at the top.
     */
    @Override
    public View makeView() {
        TextView tv = new MBTextView(BookShelfRegister.this);
        tv.setTextColor(0xFFFFFFFF);
        tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tv.setTextSize(40);
        return tv;
    }


    /**
     * Shows the skip-login dialog, which offers Skip This or Continue with an email. The dialog
     * and its views are built on the first call and reused afterwards, so any email typed earlier
     * stays in the field. The current screen size is refreshed each time so the minimum width set
     * at build time uses current dimensions.
     */
    private void showSkipAlert() {

        DisplayUtils.setCurrentScreenDimension(mContext);
        if (skipAlertDialog == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View skipDialogView = inflater.inflate(R.layout.bookshelf_skip_login, null);
            skipDialogView.setMinimumWidth(DisplayUtils.CURRENT_DISPLAY_WIDTH);
            tvMsg = skipDialogView.findViewById(R.id.tvmsg);
            etEmail = skipDialogView.findViewById(R.id.etemail);
            etEmailId = etEmail.getText().toString();
            tvContinue = skipDialogView.findViewById(R.id.tvcontinue);
            tvSkipThis = skipDialogView.findViewById(R.id.tvskipthis);
            // A theme colour of 0 leaves the Continue button with its layout background.
            if(BookShelfTheme.BOOKSHELF_THEME_COLOUR != 0){
                tvContinue.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            }

            tvSkipThis.setId(BTN_SKIP_THIS);
            tvContinue.setId(BTN_CONTINUE);

            tvSkipThis.setOnClickListener(onAlertBtnsClicked);
            tvContinue.setOnClickListener(onAlertBtnsClicked);

            AlertDialog.Builder skipDialogBuilder = new AlertDialog.Builder(mContext);
            skipDialogBuilder.setView(skipDialogView);
            skipAlertDialog = skipDialogBuilder.create();
            // A transparent window background lets the inflated layout supply the whole dialog
            // look.
            skipAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            skipAlertDialog.setCanceledOnTouchOutside(true);
        }


        skipAlertDialog.show();


    }

    /**
     * Shown when the Continue registration reports an existing account. OK finishes this instance
     * and starts a new one with fromContinueUser and the trimmed email. That instance opens
     * sign-in with the address filled in. The new intent carries no "BundleExtra", so it has no
     * success target.
     */
    private void showAlertSkip() {


        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                BookShelfRegister.this);

        // Setting Dialog Message
        alertDialog
                .setMessage("Sorry, it looks like "
                        + etEmail.getText().toString()
                        + " belongs to an existing account. Would you like to sign in with this account?");

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                etEmail.setText(etEmail.getText().toString().trim());
                Intent intent = new Intent(mContext, BookShelfRegister.class);
                intent.putExtra("fromContinueUser", true);
                intent.putExtra("enteredEmailId", "" + etEmail.getText().toString().trim());
                finish();
                startActivity(intent);
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();

    }

    /**
     * Handles the two buttons in the skip dialog by the ids given in showSkipAlert. Both check the
     * network first and show the progress dialog before starting ProcessSkipContinueAsync. Skip
     * This passes true and Continue passes false, and the task reads that value as its skip flag.
     */
    private OnClickListener onAlertBtnsClicked = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case BTN_SKIP_THIS:
                    if (Utils.checkNetworkStatus(mContext)) {

                        showDialog("Signing in...", "");
                        AsyncTaskExecutor.executeConcurrently(new ProcessSkipContinueAsync(etEmailId), true);

                    } else {

                        Toast.makeText(
                                mContext,
                                "This feature requires an active internet connection.",
                                Toast.LENGTH_LONG).show();
                    }

                    break;

                case BTN_CONTINUE:
                    // Continue requires a valid typed address. Skip This sends etEmailId without
                    // any check.
                    if (validEmail(etEmail)) {
                        if (Utils.checkNetworkStatus(mContext)) {
                            showDialog("Signing in...", "");
                            AsyncTaskExecutor.executeConcurrently(new ProcessSkipContinueAsync(etEmail.getText().toString()), false);

                        } else {

                            Toast.makeText(
                                    mContext,
                                    "This feature requires an active internet connection.",
                                    Toast.LENGTH_LONG).show();
                        }

                    }

                    break;

            }
        }
    };

    /**
     * The empty check runs first, so only a non-empty address gets the loginValidation message.
     */
    private boolean validEmail(EditText etEmail) {
        String usercheck = Utils.loginValidation(etEmail.getText().toString().trim());

        boolean valid = true;
        if (isEmpty(etEmail)) {
            valid = false;

        } else {
            if (!usercheck.equals("")) {
                valid = false;
                etEmail.setError(usercheck);
            }
        }


        return valid;
    }


    /**
     * Registers with only an email. The credential is the address followed by two empty parts, so
     * E becomes "E::". The user name and social id are empty and no custom fields are sent.
     * Exceptions give null.
     */
    private Object[] processSkipOrContinue(String emailtoskip, boolean isSkipUser) {
        Object[] result = null;
        try {

            String password = emailtoskip + "::";
            String userName = "";


            result = MBlurbUtils.bookshelfregisterAndSetAccessToken(mContext,
                    password, userName,
                    PapyrusConst.DEVICE_UNITQUE_ID,
                    "", "", isSkipUser, false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Background task for both skip-dialog buttons. It holds the email chosen at creation,
     * registers it, and compares the stored previous-user details with
     * MBConst.MB_USERNAME_PASSWORD, clearing old data when they differ.
     */
    private class ProcessSkipContinueAsync extends AsyncTask<Boolean,Void,Object[]>{

        private String emailId;

        public ProcessSkipContinueAsync(String emailId) {
            this.emailId = emailId;
        }

        @Override
        protected Object[] doInBackground(Boolean ... isSkipUser) {
            Object[] resultArr = processSkipOrContinue(emailId,isSkipUser[0]);
            boolean isPrevSameUser = MBConst.MB_USERNAME_PASSWORD
                    .equals(Utils.getDetails(mContext, "Previous_user_details", ""));
            if (MBComponent.baseLibraryActivity != null && !isPrevSameUser)
                Utils.clearPrevUserData(BookShelfTheme.arrShelfBundleApps, MBComponent.baseLibraryActivity);
            return resultArr;
        }

        @Override
        protected void onPostExecute(Object[] result) {

            super.onPostExecute(result);
            hideDialog();
            // A null result means processSkipOrContinue threw. The dialog is dismissed and nothing
            // else happens.
            if (result == null) {
                return;
            } else {
                // Success stores the display name from currentSignInEmail, not from this task's
                // emailId. It then marks the user logged in, sets IS_STATS_ACCESS_TOKEN to false,
                // and leaves through finishActivity.
                if ((Boolean) result[0]) {
                    MBlurbUtils
                            .storeUserDisplayname(mContext, currentSignInEmail);
                    MBConst.IS_LOGGED_IN = true;
                    MBConst.IS_STATS_ACCESS_TOKEN = false;
                    finishActivity();
                    skipAlertDialog.cancel();
                } else {
                    MBConst.IS_LOGGED_IN = false;
                    String resultStr = (String) result[1];

                    // As with sign-up, "already" in the message leads to the offer to sign in.
                    // Other failures are shown as a toast.
                    if (resultStr.contains("already")) {
                        showAlertSkip();
                    } else {
                        Toast.makeText(mContext, "" + (String) result[1], Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Common exit for the skip flow. It opens the success target with FROM_LOGIN set when one is
     * set, closes the progress dialog and finishes this activity.
     */
    public void finishActivity() {

        if (classToStartAfterSuccess != null) {
            Bundle extras = getIntent().getBundleExtra(
                    "BundleExtra");
            extras.putBoolean("FROM_LOGIN",
                    true);

            PapyrusBaseLibraryActivity.startActivityWithClassName(
                    mContext, classToStartAfterSuccess, extras);

        }
        hideDialog();
        finish();
    }


}
