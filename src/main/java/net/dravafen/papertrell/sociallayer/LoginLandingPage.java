/*
 * Shows the bookshelf sign-in landing screen, which offers Facebook, Twitter, email sign-up or
 * sign-in, and a skip path that registers the device with an optional email. onCreate picks one of
 * two layouts and then runs init, setSelector, setUI, initListener and checkScreenVisivility in
 * that order, because every later step uses the view fields that init finds and the numeric ids it
 * assigns. Clicks are routed by those ids through onClick and onAlertBtnsClicked, and network work
 * runs in AsyncTask subclasses. Their onPostExecute either shows a follow-up dialog or calls
 * finishActivity, the common exit that sets the result, may launch a follow-on class, hides the
 * progress dialog and finishes. Much of the login state lives in static fields of MBConst and
 * PapyrusConst, which this screen both reads and overwrites, so other screens see the changes.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.CustomSelector;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.fbshare.FaceBookExt;
import net.dravafen.papertrell.fbshare.FacebookListener;
import net.dravafen.papertrell.fbshare.IDRequestListener;
import net.dravafen.papertrell.fbshare.LoginButton;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.twitter.TwitterApp;
import net.dravafen.papertrell.twitter.TwitterDialogListener;
import net.dravafen.papertrell.twitter.TwitterListener;
import net.dravafen.papertrell.twitter.TwitterSession;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.MathUtils;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements the click, Facebook login, Facebook id-request and Twitter listener interfaces so
 * that all their callbacks arrive directly on this activity.
 */
public class LoginLandingPage extends MBBaseRegister implements
        View.OnClickListener, LoginButton.FBLoginListener, FacebookListener,
        TwitterListener {

    /**
     * Alert type codes passed to showAlert. Type 1 is used when the edited display name differs
     * from the one already tied to this device. Type 2 is used when a social sign-in fails with a
     * server message.
     */
    private final static int ALERT_REGISTER_USER = 1;
    private final static int ALERT_SIGN_IN_USER = 2;

    private LoginButton btnFB;
    private Button btnTwitter, btnSignUp;
    private EditText etEmail, etDisplayName;
    private PTextView tvMsg, tvContinue, tvSkipThis, tvSkip;
    /**
     * Ids given to views at runtime with setId. The values 1 to 7 are matched in onClick and 8 and
     * 9 in onAlertBtnsClicked, and being compile-time constants lets them serve as case labels.
     */
    private final int BTN_FACEBOOK = 1,
            BTN_TWITTER = 1,
            BTN_SIGN_IN = 2,
            BTN_SKIP = 3,
            BTN_SIGN_UP = 4,
            BTN_TERMS_AND_CONDITIONS = 5,
            BTN_PRIVACY_POLICY = 6,
            BTN_SERVER_SETTINGS = 7,
            BTN_SKIP_THIS = 8,
            BTN_CONTINUE = 9;

    private LinearLayout llNewUser, llMainContent;

    /**
     * Intent extra keys. DISPLAY_NAME_KEY, DO_ACTION_AFTER_SIGN_KEY, IS_EVERYONE_KEY and
     * COMMENT_STRING_EXTRA are read in displayUserName. START_ACTIVITY_ON_SUCCESS is read from the
     * "BundleExtra" bundle in init and passed on in showRegisterPage.
     */
    public static final String
            INSTANCE_ID_KEY = "instanceIdKey",
            DISPLAY_NAME_KEY = "userName",
            DO_ACTION_AFTER_SIGN_KEY = "doAction",
            IS_EVERYONE_KEY = "isEveryOne",
            COMMENT_STRING_EXTRA = "commentStringExtra",
            START_ACTIVITY_ON_SUCCESS = "startActivityOnSuccess";

    /**
     * key for finding the particular instance
     */
    private String instanceId;

    /**
     * parentId of the proposed instanceId, if comment, parent will be have some id.
     * else it will be set to NULL as likes will not have an parent
     */
    private String instanceParentId;

    /**
     * context's name if passed along with intent in which context it tried to login
     */
    private String contextName;
    /**
     * <code>true</code> if adding comment as everyone.
     */
    private boolean isEveryOne;

    /**
     * Id of the comment which we are going to edit
     */
    private String commentId;

    /**
     * <b>-1</b> if unspecified RootLevel.Like = 1; RootLevel.Comment = 2; Like and Comment is
     * defined in the caller activity
     */
    private int doActionAfterSignIn = -1;
    /**
     * this will store the comment in the event we want to process the comment afterwards
     */
    private String commentExtra = "";

    /**
     * Visible only in debug mode; it opens the server settings screen by class name.
     */
    private ImageButton btnServerSettings;

    /**
     * Text of the skip dialog's email field, read once when the dialog is inflated; the "skip
     * this" button sends this value without validating it.
     */
    private String etEmailId = "";
    /**
     * The display name already registered for this device, or a generated one. onSkip compares it,
     * ignoring case, with the edited name to choose between logging in and registering.
     */
    private String oldDisplayname;
    /**
     * First user that getUsersList returns for this device; onSkip uses its userID when the name
     * is left unchanged.
     */
    private MBBaseRegister.UserListData selectedUserData = null;
    /**
     * These layout params and the llMainContent and llcurved fields are not assigned by any method
     * here.
     */
    private LinearLayout.LayoutParams tvLogoParams = null, llMainContParam = null, etParams = null;

    private RelativeLayout.LayoutParams llCurvedParam = null;

    private LinearLayout llcurved, lllayout, llparentlayout;
    private PTextView tvTermsConditions, tvPrivacyPolicy, tvSignIn, tvskiptext, tvplogo;
    private boolean isPapertrellStandAlone = false;
    private ImageView tvLogo, ivBg;
    private LinearLayout skiplayout;
    private ScrollView svlayout;
    private boolean hideSkip = false;
    /**
     * Both values are filled from the "BundleExtra" bundle in init. redeemCode is passed on to
     * BookShelfRegister and to the class started after success.
     */
    String redeemCode = "", fromActivity = "";
    /**
     * Fully qualified class name that finishActivity launches; when it is null, the screen only
     * closes.
     */
    private String classToStartAfterSuccess = null;
    /**
     * Stays null when the disableSocialLogins resource is true, because init creates it only in
     * the other branch.
     */
    private FaceBookExt mFaceBook;
    /**
     * Created anew on each Twitter button press; it is null before the first press.
     */
    private TwitterApp mTwitter = null;
    private Context mContext;
    private FrameLayout fltopbar;
    /**
     * isNewDisplayName is set when the server had no usable name and a random one was generated.
     * registeringUser marks that onSkip started a registration or login, and finishActivity turns
     * that mark into RESULT_OK.
     */
    private boolean isNewDisplayName = false,
            registeringUser = false;
    /**
     * Trimmed text of etDisplayName taken in onSkip; getCurrentUserName returns it.
     */
    private String currUserName = "";
    boolean isactivitystarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs the entry transition right after super so the new screen slides in with these
        // animators.
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.animator.next_activity_in_1, R.animator.current_activity_out_1);

        // A recreated activity, one that has a saved-state bundle, closes at once instead of
        // restoring, so the screen only ever runs from a fresh launch.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        // Reads the stored status bar preference before any layout is set, so setStatusbarVisible
        // can clear full-screen mode first.
        PapyrusConst.IS_STATUSBAR_VISIBLE = SharedPref.getValueBookShelf(mContext,
                SharedPref.BookShelfSharedPrefKeys.IS_NOTCH_PRESENT, false);
        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            setStatusbarVisible();
        }

        // The app type string picks the layout. The stand-alone layout has a LinearLayout root
        // with id llMain and the other a RelativeLayout with id rlMain; init and
        // checkScreenVisivility cast according to this same flag.
        isPapertrellStandAlone = getResources().getString(R.string.curr_app_type)
                .equalsIgnoreCase(getResources().getString(R.string.app_type_stand_alone));
        if (isPapertrellStandAlone) {
            setContentView(R.layout.mb_register_home);
        } else {
            setContentView(R.layout.login_landing_page);
        }

        // Records this class name under "lastActivityName" through Utils.saveDetails.
        Utils.saveDetails(getApplicationContext(), "lastActivityName", "" + getClass().getName());
        DisplayUtils.setScreenConfiguration(this);
        Utils.setHardWareFlags(getWindow());

        Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page"+" : "+START_ACTIVITY_ON_SUCCESS);

        // Order matters. init fills the view fields and mContext, setSelector, setUI and
        // initListener then use those fields, and checkScreenVisivility attaches its layout
        // listener last.
        init();
        setSelector();
        setUI();
        initListener();
        checkScreenVisivility();
    }

    /**
     * Fetches the users tied to this device on a worker thread and picks a display name. It takes
     * the first user's name, or generates "user" plus a random number when there is none, or the
     * name is empty or "-1". onPostExecute runs on the UI thread, hides the progress dialog and
     * puts the name into etDisplayName.
     */
    private class GetUserNameAsynch extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            String oldDisplayName = "";
            // getUsersList returns an empty list when offline, which sends this task down the
            // random-name path.
            ArrayList<UserListData> userList = getUsersList();
            /*If user id exist , use this for social shelf*/
            if (userList.size() > 0) {
                selectedUserData = userList.get(0);
                oldDisplayName = selectedUserData.displayName;
            }
            // "-1" is treated the same as a missing name, so such a user is registered as new.
            if (oldDisplayName == null || oldDisplayName.equals("")
                    || oldDisplayName.equals("-1")) {
                isNewDisplayName = true;
                oldDisplayName = getRandomUserName();
            }
            // Written on the worker thread and read in onPostExecute; AsyncTask runs onPostExecute
            // only after doInBackground returns, so the value is ready there.
            oldDisplayname = oldDisplayName;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            hideDialog();
            etDisplayName.setText(oldDisplayname);
        }
    }

    /**
     * Logs in an existing user by id: params[0] is the userID, and the result is true only when
     * both a server token and an access token were obtained. On success onPostExecute runs the
     * pending action. On failure it clears MBConst.USER_ID, which onSkip set before starting this
     * task, and closes the screen.
     */
    private class LoginUserAsynch extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            boolean isLoginUserSuccess = false;

            // A null stream means the request produced nothing, so the task reports failure
            // without parsing.
            InputStream isInput = SocialLayer.loginWithUserID(params[0], PapyrusConst.DEVICE_UNITQUE_ID);

            if (isInput == null) {
                return isLoginUserSuccess;
            }

            // XMLUtils reads the Token and UserId values from the reply. Only values[0], the
            // token, is used to continue.
            String values[] = XMLUtils.getDocNodeValue(isInput,
                    new String[]{"Token", "UserId"}, false);

            if (values[0] != null && !values[0].equals("")) {
                // Exchanges the server token and device id for an access token; an empty or null
                // result counts as a failed login.
                String accessToken = MBlurbUtils.getAccessToken(values[0],
                        PapyrusConst.DEVICE_UNITQUE_ID, mContext);

                if (accessToken != null
                        && !accessToken.equals("")) {
                    // The stored credentials become the device id followed by ":''", and
                    // updateUserSharedpref persists that same string.
                    MBConst.MB_USERNAME_PASSWORD = PapyrusConst.DEVICE_UNITQUE_ID
                            + ":''";

                    MBConst.ACCESS_TOKEN = accessToken;

                    MBlurbUtils.updateUserSharedpref(mContext,
                            MBConst.MB_USERNAME_PASSWORD);

                    MBConst.IS_STATS_ACCESS_TOKEN = false;

                    // The access token is pushed to the base library only when its activity
                    // exists.
                    if (MBComponent.baseLibraryActivity != null) {
                        MBlurbUtils.updateAccessToken();
                    }
                    isLoginUserSuccess = true;
                }
            }

            return isLoginUserSuccess;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                doAction();
            } else {
                MBConst.USER_ID = "";
                finishActivity();
            }
        }
    }

    /**
     * When SharedPref.isNotchPresent returns false for the notch key, waits for the first layout
     * pass of the root view and compares its measured height with PapyrusConst.SCREEN_HEIGHT. A
     * root shorter than the screen switches to a visible status bar and stores true; an equal or
     * taller root stores false. When it returns true, nothing is checked.
     */
    private void checkScreenVisivility() {

        if (!SharedPref.isNotchPresent(SharedPref.BookShelfSharedPrefKeys.IS_NOTCH_PRESENT)) {

            if (isPapertrellStandAlone) {
                final LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
                llMain.getViewTreeObserver().addOnGlobalLayoutListener
                        (new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself on its first call, so the
                                // measurement and preference write happen only once per launch.
                                llMain.getViewTreeObserver().removeOnGlobalLayoutListener
                                        (this);

                                if (llMain.getMeasuredHeight() <
                                        PapyrusConst.SCREEN_HEIGHT) {
                                    isFullScreen(true);
                                    // Paints the root with the theme colour so the area beside the
                                    // status bar matches it.
                                    llMain.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
                                } else {
                                    isFullScreen(false);
                                }
                            }
                        });
            } else {
                final RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.rlMain);
                rlMain.getViewTreeObserver().addOnGlobalLayoutListener
                        (new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                rlMain.getViewTreeObserver().removeOnGlobalLayoutListener
                                        (this);

                                if (rlMain.getMeasuredHeight() <
                                        PapyrusConst.SCREEN_HEIGHT) {
                                    rlMain.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
                                    isFullScreen(true);
                                } else {
                                    isFullScreen(false);
                                }
                            }
                        });
            }
        }
    }

    /**
     * With true, clears full-screen mode, sets the global flag and stored preference to true and
     * applies the status bar colour. With false, only the flag and preference are set to false;
     * the window flags are left as they are.
     */
    private void isFullScreen(boolean b) {
        if (b) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            PapyrusConst.IS_STATUSBAR_VISIBLE = true;
            SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.IS_NOTCH_PRESENT, true);
            setStatusbarVisible();
        } else {
            PapyrusConst.IS_STATUSBAR_VISIBLE = false;
            SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.IS_NOTCH_PRESENT, false);
        }
    }

    /**
     * Leaves full-screen mode, colours the status bar with the theme colour and makes the status
     * bar translucent; onCreate and isFullScreen both call it.
     */
    private void setStatusbarVisible() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Points the buttons at onClick. btnFB is left out because init hands it this activity as its
     * login listener instead. The server settings button gets its id here rather than in init.
     */
    private void initListener() {
        Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_initListener"+" : "+START_ACTIVITY_ON_SUCCESS);
        this.btnServerSettings.setId(BTN_SERVER_SETTINGS);
        this.btnServerSettings.setOnClickListener(this);
        this.btnTwitter.setOnClickListener(this);
        this.btnSignUp.setOnClickListener(this);
        this.tvSkip.setOnClickListener(this);
        this.tvTermsConditions.setOnClickListener(this);
        this.tvPrivacyPolicy.setOnClickListener(this);
        this.tvSignIn.setOnClickListener(this);
    }

    /**
     * Gives the Facebook, Twitter and sign-in views a normal colour and a pressed colour, the
     * pressed one being a translucent variant built by ColorUtils. The sign-up button gets a flat
     * theme colour.
     */
    private void setSelector() {


        Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_setselector"+" : "+START_ACTIVITY_ON_SUCCESS);

        CustomSelector.setSelector(this.btnFB, Color.parseColor("#3B5997"),
                Color.parseColor(ColorUtils.getColorWithOpacity(99,
                "#3B5997")), 0);
        CustomSelector.setSelector(this.btnTwitter, Color.parseColor("#00ACEE"),
                Color.parseColor(ColorUtils.getColorWithOpacity(99,
                "#00ACEE")), 0);
        CustomSelector.setSelector(this.tvSignIn, BookShelfTheme.BOOKSHELF_THEME_COLOUR,
                Color.parseColor(ColorUtils
                .getintColorWithOpacity(99,
                BookShelfTheme.BOOKSHELF_THEME_COLOUR)), 0);
        this.btnSignUp.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
    }

    private void init() {

        // mContext must be set before anything else, because later methods in this file pass it to
        // SharedPref, Utils and the dialogs.
        this.mContext = this;
        Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_init"+" : "+START_ACTIVITY_ON_SUCCESS);

        tvplogo = (PTextView) this.findViewById(R.id.tvpapertrelllogo);
        // The brand text view is shown only in the non-stand-alone layout, and only when
        // SHOW_PAPERTRELL_BRAND equals "true" ignoring case; any other value hides it.
        if (!isPapertrellStandAlone && BookShelfTheme.SHOW_PAPERTRELL_BRAND != null && tvplogo != null) {

            if (BookShelfTheme.SHOW_PAPERTRELL_BRAND!=null) {

                if (BookShelfTheme.SHOW_PAPERTRELL_BRAND.equalsIgnoreCase("true")) {
                    tvplogo.setVisibility(View.VISIBLE);
                }else {
                    tvplogo.setVisibility(View.GONE);
                }

            }else {
                tvplogo.setVisibility(View.GONE);
            }
        }

        lllayout = (LinearLayout) this.findViewById(R.id.lllayout);
        this.btnServerSettings = (ImageButton) this.
                findViewById(R.id.btnserversettings);
        this.btnFB = (LoginButton) this.findViewById(R.id.btnFb);
        this.btnTwitter = (Button) this.findViewById(R.id.btnTwitter);
        ivBg = (ImageView) this.findViewById(R.id.ivBackground);
        llparentlayout = (LinearLayout) this.findViewById(R.id.llparentlayout);
        svlayout = (ScrollView) this.findViewById(R.id.svlayout);
        this.llNewUser = (LinearLayout) this.findViewById(R.id.llNewUser);
        tvSkip = (PTextView)  this.findViewById(R.id.tvskip1);
        tvskiptext = (PTextView) findViewById(R.id.tvskiptext);
        skiplayout = (LinearLayout) this.findViewById(R.id.skiplayout);
        // The sign-up row follows the theme's SHOW_SIGNUP flag.
        if (BookShelfTheme.SHOW_SIGNUP) {
            llNewUser.setVisibility(View.VISIBLE);
        }else {
            llNewUser.setVisibility(View.GONE);
        }

        // Paints whichever root the chosen layout has with the theme colour; each layout has only
        // one of llMain and rlMain.
        if (isPapertrellStandAlone ) {
            LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
            llMain.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        }else {
            RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.rlMain);
            rlMain.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        }


        // Tablets centre the content block in its frame; phones pin it to the top, centred
        // horizontally.
        if (DisplayUtils.isTabletDevice(mContext)) {
            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) llparentlayout.getLayoutParams();
            lParams.gravity = Gravity.CENTER;
            llparentlayout.setLayoutParams(lParams);
        }else {
            llparentlayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }


        this.btnFB.setId(BTN_FACEBOOK);
        try {
            // Logs a Base64 SHA digest of each signing certificate of the named package under the
            // tag "KeyHash". A missing package is ignored silently.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "net.dravafen.papertrell",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Utils.Logv("KeyHash", Base64.encodeToString(md.digest(), 0));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        this.btnSignUp = (Button) this.findViewById(R.id.btnSignUp);
        this.tvTermsConditions = (PTextView) this.findViewById(R.id.tvtermsnconditions);

        // Labels are set in code, and the terms, privacy and sign-in labels are underlined through
        // Html.fromHtml.
        tvSkip.setText("Skip");

        this.tvTermsConditions.setText(Html
                .fromHtml("<u>Terms &amp; Conditions</u>"));

        this.tvPrivacyPolicy = (PTextView) this.findViewById(R.id.tvprivacypolicy);
        this.tvPrivacyPolicy.setText(Html.fromHtml("<u>Privacy Policy</u>"));
        this.fltopbar = (FrameLayout) this.findViewById(R.id.flTopBar);
        this.tvSignIn = (PTextView) this.findViewById(R.id.tvSignIn);
        tvSignIn.setText(Html.fromHtml("<u>Sign In</u>"));
        this.btnSignUp.setText("Sign Up");
        // Ids are assigned only after every view has been found, and onClick relies on them.
        this.btnTwitter.setId(BTN_TWITTER);
        this.btnSignUp.setId(BTN_SIGN_UP);
        this.tvTermsConditions.setId(BTN_TERMS_AND_CONDITIONS);
        this.tvPrivacyPolicy.setId(BTN_PRIVACY_POLICY);
        this.tvSignIn.setId(BTN_SIGN_IN);
        tvSkip.setId(BTN_SKIP);

        // Applies the same Raleway font asset to each button and label.
        Utils.setTypeFace(btnSignUp, mContext, "fonts/Raleway-SemiBold.otf");
        Utils.setTypeFace(tvSkip, mContext, "fonts/Raleway-SemiBold.otf");
        Utils.setTypeFace((TextView) findViewById(R.id.tvTopLable), mContext, "fonts/Raleway-SemiBold.otf");
        Utils.setTypeFace((TextView) findViewById(R.id.tvOr), mContext, "fonts/Raleway-SemiBold.otf");
        Utils.setTypeFace((TextView) findViewById(R.id.tvNewUser), mContext, "fonts/Raleway-SemiBold.otf");
        Utils.setTypeFace(btnFB, mContext, "fonts/Raleway-SemiBold.otf");
        Utils.setTypeFace(tvSignIn, mContext, "fonts/Raleway-SemiBold.otf");
        Utils.setTypeFace(btnTwitter, mContext, "fonts/Raleway-SemiBold.otf");

        // Context name given by the caller; doAction passes it to DoActionAsynch.
        this.contextName = this.getIntent().getStringExtra("contextName");

        this.hideSkip = getIntent().getBooleanExtra("", false);
        Bundle bundleExtra = getIntent().getBundleExtra("BundleExtra");

        // When the "BundleExtra" bundle is present, its values replace the defaults, and its
        // boolean replaces the hideSkip read just above, defaulting to false.
        if (bundleExtra != null) {
            redeemCode = bundleExtra.getString("RedeemCode");
            fromActivity = bundleExtra.getString("FromActivity");
            hideSkip = bundleExtra.getBoolean("");
            classToStartAfterSuccess = bundleExtra.getString(START_ACTIVITY_ON_SUCCESS);
        }

        // Outside debug mode the server settings button is hidden.
        if (!PapyrusConst.IS_DEBUG_MODE) {
            this.btnServerSettings.setVisibility(View.GONE);
        }

        // With social logins disabled, the social views are hidden, the layout is pinned to the
        // top with 20 pixels of vertical padding, and mFaceBook stays null. onActivityResult
        // checks mFaceBook for null before using it.
        if (this.getResources().getBoolean(R.bool.disableSocialLogins)) {
            this.findViewById(R.id.tvTopLable).setVisibility(View.GONE);
            this.btnFB.setVisibility(View.GONE);
            this.btnTwitter.setVisibility(View.GONE);
            this.findViewById(R.id.tvOr).setVisibility(View.GONE);
            lllayout.setGravity(Gravity.TOP);
            llparentlayout.setPadding(0, 20, 0, 20);
        } else {
            // Builds the Facebook wrapper from the API key resource, then lets btnFB drive its
            // login with the MBConst.FB_PERMS permissions and this activity as listener.
            this.mFaceBook = new FaceBookExt(
                    this.getResources().getString(R.string.facebook_api_key));

            this.btnFB.init(LoginLandingPage.this, mFaceBook,
                    MBConst.FB_PERMS, this, true);
        }

    }

    @Override
    public void onBackPressed() {
        // The reverse transition is set after super so that leaving the screen uses the "2"
        // animators.
        super.onBackPressed();
        overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
    }

    private void setUI() {

        Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_setUi"+" : "+START_ACTIVITY_ON_SUCCESS);

        ImageView imgHeaderBg =(ImageView) this.findViewById(R.id.img_header_bg);

        // The top bar takes the shared top bar height, and the header image is 3 density units
        // shorter. For example, a 150 px bar at density 2 gives a 150 - 6 = 144 px image.
        fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();

        ImageView imgHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);

        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (PapyrusConst.layoutHeights.getTopBarHeight() - PapyrusConst.DISPLAY_DENSITY * 3));

        imgHeaderBg.setLayoutParams(lParams);

        BookShelfTheme.SetHeader(imgHeaderBg,imgHeaderInnerView);

        // Image options from Utils, with maxWidth set to the screen height.
        Bundle bundle = Utils.getBundleImageExtra();
        bundle.putInt("maxWidth", PapyrusConst.SCREEN_HEIGHT);
        // A value starting with "#" is parsed as a colour. Any other non-empty value is a file
        // name under the bookshelf base directory, loaded into ivBg with Glide. Null or empty
        // falls back to white.
        if (BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE != null &&
                !BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE.isEmpty()) {
            if (BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE.startsWith("#")) {
                ivBg.setBackgroundColor(Color.parseColor(BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE));
            } else if(BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE.equals("")){
                // no image name, nothing to load
            }else {
                File imgFile = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE);

                GlideLib glideLib = new GlideLib(mContext, imgFile, PapyrusConst.SCREEN_WIDTH, bundle);
                // All three Glide callbacks are empty, so a failed load leaves ivBg without an
                // image.
                glideLib.loadImageInto(ivBg, new GlideListener() {
                    @Override
                    public void onLoadingStarted() {
                    }

                    @Override
                    public void onLoadingFailed(GlideException exception, Object imageUri, Target imageUri1, boolean imageView, ImageView selectableBackgroundItemAsRoundRect) {

                    }

                    @Override
                    public void onLoadingComplete(Bitmap loadedImage, int width, int height) {

                    }
                });
            }
        }else{
            ivBg.setBackgroundColor(Color.parseColor("#ffffff"));
        }

    }

    /**
     * Reads the caller's extras that describe the action to run after sign-in: the action type,
     * comment text, instance and parent ids, the comment id and the everyone flag. Without a
     * display name extra, it shows a progress dialog and fetches a name in the background;
     * otherwise it uses the given name as the known one.
     */
    private void displayUserName() {
        String userMainName = null;
        Intent parentIntent = this.getIntent();

        userMainName = parentIntent
                .getStringExtra(LoginLandingPage.DISPLAY_NAME_KEY);

        this.doActionAfterSignIn = parentIntent.getIntExtra(
                LoginLandingPage.DO_ACTION_AFTER_SIGN_KEY, -1);

        this.commentExtra = parentIntent
                .getStringExtra(LoginLandingPage.COMMENT_STRING_EXTRA);
        // Read under the key "instnaceId", as spelled here.
        this.instanceId = parentIntent.getStringExtra("instnaceId");

        this.instanceParentId = parentIntent.getStringExtra("instanceParentId");

        this.commentId = parentIntent.getStringExtra("commentId");

        // Defaults to true when the caller does not send the flag.
        this.isEveryOne = parentIntent.getBooleanExtra(
                LoginLandingPage.IS_EVERYONE_KEY, true);

        if (userMainName == null) {
            showDialog("Please wait...", "");
            new GetUserNameAsynch()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            oldDisplayname = userMainName;
            etDisplayName.setText(userMainName);

        }

    }

    /**
     * Returns the users tied to this device, or an empty list when offline, when the request
     * returns null, or as far as parsing got before an exception. The first "UserValues" element
     * is read. Inside each of its children, an "Entityname" node whose text is "DisplayName" means
     * the next sibling holds the name, so j is advanced past it. A "UserID" node gives the id.
     * Children without a display name are dropped.
     */
    private ArrayList<UserListData> getUsersList() {
        ArrayList<UserListData> userList = new ArrayList<UserListData>();
        if (!Utils.checkNetworkStatus(mContext)) {
            return userList;
        }
        InputStream isInput = SocialLayer.getUsers(PapyrusConst.DEVICE_UNITQUE_ID);

        if (isInput != null) {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db;
            try {
                db = dbf.newDocumentBuilder();
                org.w3c.dom.Document doc = db.parse(isInput);

                Element root = (Element) doc.getElementsByTagName("UserValues")
                        .item(0);

                NodeList allEntity = root.getChildNodes();
                for (int i = 0; i < allEntity.getLength(); i++) {
                    NodeList arrKY = allEntity.item(i).getChildNodes();
                    String displayName = null;
                    String userId = null;
                    for (int j = 0; j < arrKY.getLength(); j++) {

                        String entity = arrKY.item(j).getNodeName();
                        String value = arrKY.item(j).getTextContent();
                        // For example, children
                        // <UserID>42</UserID><Entityname>DisplayName</Entityname><Value>reader1</Value>
                        // produce UserListData("42", "reader1"). Child order only matters for the
                        // name and its following value.
                        if (entity.equalsIgnoreCase("Entityname")
                                && value.equalsIgnoreCase("DisplayName")) {
                            j++;
                            displayName = arrKY.item(j).getTextContent();

                        } else if (entity.equalsIgnoreCase("UserID")) {
                            userId = value;
                        }

                    }

                    if (displayName != null)
                        userList.add(new UserListData(userId, displayName));

                }

                isInput.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return userList;
    }

    /**
     * Builds a name like "user4821" from "user" and MathUtils.getRandomNumber(10000).
     */
    private String getRandomUserName() {
        return "user" + MathUtils.getRandomNumber(10000);
    }

    /**
     * Offline, it closes at once. With a non-empty name it either registers, asks for
     * confirmation, or logs in; an empty name does nothing. A generated name is registered
     * directly. A changed name raises the ALERT_REGISTER_USER confirmation quoting the old name.
     * An unchanged name, compared ignoring case, logs in as selectedUserData.
     */
    private void onSkip() {
        currUserName = etDisplayName.getText().toString().trim();
        if (!Utils.checkNetworkStatus(mContext)) {
            finishActivity();
        } else {
            if (!currUserName.equals("")) {
                if (isNewDisplayName
                        || !oldDisplayname.equalsIgnoreCase(currUserName)) {
                    // Set before registering or asking, so finishActivity reports RESULT_OK even
                    // if the user then cancels.
                    registeringUser = true;
                    if (isNewDisplayName) {
                        registerUser(currUserName);
                    } else {
                        showAlert(
                                ALERT_REGISTER_USER,
                                "You have Likes & Comments associated with '" + oldDisplayname + "'. Do you want to create a new user?",
                                etDisplayName.getText().toString().trim(), 1);
                    }

                } else if (oldDisplayname.equalsIgnoreCase(currUserName)) {
                    showDialog("Please wait..", "");
                    registeringUser = true;
                    // Set before the login task so the user id is available during the login;
                    // LoginUserAsynch clears it again on failure.
                    MBConst.USER_ID = selectedUserData.userID;
                    new LoginUserAsynch()
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,

                                    selectedUserData.userID);
                }
            }
            if (!currUserName.equals("") && !registeringUser) {
                if (!MBConst.IS_STATS_ACCESS_TOKEN && doActionAfterSignIn != -1) {
                    showDialog("Please wait..", "");
                    doAction();
                } else {
                    finishActivity();
                }

            }

        }
    }

    /**
     * Without a pending action (-1), it closes the screen. Type 2 is a comment, so the comment
     * text and context name go to DoActionAsynch as parameters; other types pass null.
     * DoActionAsynch reports back through actionListener.
     */
    @Override
    public void doAction() {
        if (doActionAfterSignIn == -1) {
            finishActivity();
            return;
        }

        String doAction[] = null;
        if (doActionAfterSignIn == 2) {
            doAction = new String[]{commentExtra, contextName};
        }

        new DoActionAsynch(mContext, instanceId, doActionAfterSignIn,
                actionListener, contextName, isEveryOne, instanceParentId,
                commentId).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, doAction);
    }

    /**
     * Each callback, whether love, like or comment, and whatever the comment result, sets
     * RESULT_OK and closes the screen.
     */
    private DoActionListener actionListener = new DoActionListener() {

        @Override
        public void onLovePostExecute() {
            setResult(RESULT_OK);
            finishActivity();
        }

        @Override
        public void onLikePostExecute() {
            setResult(RESULT_OK);
            finishActivity();
        }

        @Override
        public void onCommentPosted(boolean result) {
            setResult(RESULT_OK);
            finishActivity();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses the progress dialog here because Android reports a leaked window when a dialog
        // outlives its activity.
        if (pdDialog != null)
            pdDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_onResume"+" : "+START_ACTIVITY_ON_SUCCESS);

        // Three states. Not logged in with email: the skip row is hidden when hideSkip,
        // FROM_MENU_SETTINGS or fromRedeem is set, or fromActivity is non-empty, and shown
        // otherwise. Logged in: the pending action runs, and both of doAction's paths end in
        // finishActivity, so a sign-in made on another screen closes this one on return.
        // Otherwise: a leftover Facebook session is logged out.
        if (!MBlurbUtils.isLoggedInWithEmail(mContext)) {
            boolean FROM_MENU_SETTINGS = false, fromRedeem = false;
            if (getIntent().getBundleExtra("BundleExtra") != null) {
                FROM_MENU_SETTINGS = getIntent().getBundleExtra("BundleExtra").getBoolean("FROM_MENU_SETTINGS", false);
                fromRedeem = getIntent().getBundleExtra("BundleExtra").getBoolean("fromRedeem", false);
            }
            Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_onResume_isLoggedInWithEmail"+" : "+START_ACTIVITY_ON_SUCCESS+"FROM_MENU_SETTINGS :"+FROM_MENU_SETTINGS);
            if (hideSkip || FROM_MENU_SETTINGS || fromRedeem) {
                skiplayout.setVisibility(View.GONE);

            }else  if (fromActivity != null && !fromActivity.equalsIgnoreCase("")) {

                skiplayout.setVisibility(View.GONE);
            }else {
                skiplayout.setVisibility(View.VISIBLE);

            }

        }else if (MBlurbUtils.mbIsUserLoggedIn(mContext)) {
            Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_onResume_mbIsUserLoggedIn"+" : "+START_ACTIVITY_ON_SUCCESS);
            showDialog("Please wait", "");
            doAction();
        } else {
            try {
                // FB_USER_ID "-1" is the value onFBIDRequestError sets. A still-valid session in
                // that state is logged out from both the button and the wrapper, but only when the
                // network is up.
                if (MBConst.FB_USER_ID.equals("-1") &&
                        this.mFaceBook.isSessionValid()) {
                    if (Utils.checkNetworkStatus(mContext)) {
                        Utils.Logd("facebookLogout", "facebookLogout");
                        this.btnFB.logout();
                        this.mFaceBook.logout(mContext);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void finishActivity() {

        // RESULT_OK is set only when onSkip started a registration or login; the action listener
        // callbacks set it on their own.
        if (registeringUser) {
            setResult(RESULT_OK);
        }

        // Launches the success class by name. One branch passes redeemCode in a bundle and the
        // other passes no bundle.
        if (classToStartAfterSuccess != null) {
            if (fromActivity != " ") {
                Bundle startActivityBundle = new Bundle();
                startActivityBundle.putString("RedeemCode", redeemCode);
                Utils.Logv("ABCD","redeemCode"+redeemCode);

                PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, classToStartAfterSuccess, startActivityBundle);

            }else {

                PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, classToStartAfterSuccess, null);
            }
        }

        // The progress dialog is hidden before finish, whichever task showed it.
        hideDialog();
        finish();
    }

    /**
     * Opens BookShelfRegister with two bundles. "bundleExtras" holds showScreen (true for
     * sign-up), loginType (sign-up only) and the email to prefill. "BundleExtra" holds redeemCode
     * when it is non-empty and the success class name, so the register screen can continue the
     * same chain.
     */
    private void showRegisterPage(boolean SIGN_UP, int TYPE_LOGIN, String emailtoFill) {
        Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_switch_showRegisterPage_function"+" : "+START_ACTIVITY_ON_SUCCESS);

        Intent intent = new Intent(mContext, BookShelfRegister.class);
        Bundle startActivityBundle = new Bundle();
        Bundle bundle = new Bundle();

        bundle.putBoolean("showScreen", SIGN_UP);
        if (SIGN_UP) {
            bundle.putInt("loginType", TYPE_LOGIN);
        }

        if (!TextUtils.isEmpty(redeemCode)) {
            startActivityBundle.putString("RedeemCode", redeemCode);
        }

        if (!TextUtils.isEmpty(getIntent().getStringExtra(""))) {
            bundle.putString("", getIntent().getStringExtra(""));
        }

        bundle.putString("signInUserName",emailtoFill);
        startActivityBundle.putString(START_ACTIVITY_ON_SUCCESS, classToStartAfterSuccess);

        intent.putExtra("bundleExtras", bundle);
        intent.putExtra("BundleExtra", startActivityBundle);
        startActivity(intent);
    }

    /**
     * Opens AboutActivity with a node value; onClick passes 2 for terms and conditions and 3 for
     * the privacy policy.
     */
    private void showAboutPage(int value) {
        Intent intent = new Intent(mContext, AboutActivity.class);
        intent.putExtra("nodeValue", value);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Sign-in and sign-up first check the network, with Utils showing a toast when offline;
        // both open the register screen with no prefilled email. Skip opens the skip dialog. The
        // server settings screen is started by its class name.
        switch (v.getId()) {
            case BTN_TWITTER:
                Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_switch_btn_twitterclicked"+" : "+START_ACTIVITY_ON_SUCCESS);

                onTwitterClicked();
                break;
            case BTN_SIGN_IN:
                if (Utils.checkNetworkAndShowToast(mContext, true)) {
                    Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_switch_btn_sign_in"+" : "+START_ACTIVITY_ON_SUCCESS);

                    showRegisterPage(false, -1, "");
                }

                break;
            case BTN_SKIP:
                Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_switch_btn_skip"+" : "+START_ACTIVITY_ON_SUCCESS);

                showSkipAlert();
                break;
            case BTN_SIGN_UP:
                if (Utils.checkNetworkAndShowToast(mContext, true)) {
                    Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_switch_btn_sign_up"+" : "+START_ACTIVITY_ON_SUCCESS);

                    showRegisterPage(true, -1, "");
                }
                break;
            case BTN_TERMS_AND_CONDITIONS:
                Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_switch_btn_BTN_TERMS_AND_CONDITIONS"+" : "+START_ACTIVITY_ON_SUCCESS);

                showAboutPage(2);
                break;
            case BTN_PRIVACY_POLICY:
                Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_switch_btn_BTN_PRIVACY_POLICY"+" : "+START_ACTIVITY_ON_SUCCESS);

                showAboutPage(3);
                break;
            case BTN_SERVER_SETTINGS:
                Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_switch_btn_serversettings"+" : "+START_ACTIVITY_ON_SUCCESS);

                PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, "net.dravafen.papertrell.baselibrary.ServerSettings", null);
                break;
        }
    }

    /**
     * Built on first use and kept, so later skip clicks reuse the same dialog and field views.
     */
    private AlertDialog skipAlertDialog = null;

    private void showSkipAlert() {
        // Refreshes the current display size first so the dialog's minimum width matches the
        // present orientation.
        DisplayUtils.setCurrentScreenDimension(mContext);
        if (skipAlertDialog == null) {

            View view = ((LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.bookshelf_skip_login, null);

            view.setMinimumWidth(DisplayUtils.CURRENT_DISPLAY_WIDTH);

            tvMsg = (PTextView) view.findViewById(R.id.tvmsg);
            etEmail = (EditText) view.findViewById(R.id.etemail);
            // Read right after inflation, so it holds the field's initial text and is never
            // refreshed when the dialog is reused.
            etEmailId = etEmail.getText().toString();
            tvContinue = (PTextView) view.findViewById(R.id.tvcontinue);
            tvSkipThis = (PTextView) view.findViewById(R.id.tvskipthis);

            // A theme colour of 0 leaves the continue button's background from the layout.
            if (BookShelfTheme.BOOKSHELF_THEME_COLOUR != 0) {
                tvContinue.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            }
            tvSkipThis.setId(BTN_SKIP_THIS);
            tvContinue.setId(BTN_CONTINUE);

            tvSkipThis.setOnClickListener(onAlertBtnsClicked);
            tvContinue.setOnClickListener(onAlertBtnsClicked);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(view);
            skipAlertDialog = builder.create();
            // ColorDrawable(0) is fully transparent, so only the inflated view's own background is
            // drawn.
            skipAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            skipAlertDialog.setCanceledOnTouchOutside(true);

        }

        skipAlertDialog.show();
    }

    /**
     * Handles the two skip dialog buttons; each needs a network connection and otherwise shows a
     * toast. "Skip this" sends etEmailId with true and no validation. "Continue" validates etEmail
     * first and sends its current text with false. ProcessSkipContinueAsync reads that boolean as
     * its isSkip flag.
     */
    private View.OnClickListener onAlertBtnsClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case BTN_SKIP_THIS:

                    if (!Utils.checkNetworkStatus(mContext)) {
                        Toast.makeText(mContext, "This feature requires an active internet connection.", Toast.LENGTH_LONG).show();
                    } else {

                        showDialog("Signing in...", "");

                        AsyncTaskExecutor.executeConcurrently(
                                new ProcessSkipContinueAsync(etEmailId),
                                true);
                    }

                    break;
                case BTN_CONTINUE:

                    if (validEmail(etEmail)) {
                        if (!Utils.checkNetworkStatus(mContext)) {
                            Toast.makeText(mContext, "This feature requires an active internet connection.", Toast.LENGTH_LONG).show();
                        } else {
                            showDialog("Signing in...", "");
                            AsyncTaskExecutor.executeConcurrently(
                                    new ProcessSkipContinueAsync(etEmail
                                            .getText().toString()), false);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Shown when registration reports an existing account for the typed email. "Ok" trims the
     * field and opens BookShelfRegister with fromContinueUser and that email; "Cancel" only closes
     * the dialog.
     */
    private void showAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginLandingPage.this);
        alertDialog
                .setMessage("Sorry, it looks like " + etEmail.getText().toString() + " belongs to an existing account. Would you like to sign in with this account?");


        alertDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        etEmail.setText(etEmail.getText().toString().trim());
                        Intent intent = new Intent(mContext, BookShelfRegister.class);
                        intent.putExtra("fromContinueUser", true);
                        intent.putExtra("enteredEmailId", "" + etEmail.getText().toString().trim());
                        startActivity(intent);

                    }
                });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Registers the device on a worker thread and then handles the outcome on the UI thread. A
     * null result, which processSkipOrContinue returns after an exception, only hides the progress
     * dialog. Otherwise result[0] is the Boolean status and, on failure, result[1] is the server
     * message.
     */
    private class ProcessSkipContinueAsync extends
            AsyncTask<Boolean, Void, Object[]> {

        private String emailId;

        public ProcessSkipContinueAsync(String emailId) {
            this.emailId = emailId;
        }

        @Override
        protected Object[] doInBackground(Boolean... params) {
            Object[] result = processSkipOrContinue(emailId, params[0]);

            // MB_USERNAME_PASSWORD is read after registration, so this compares the new
            // credentials with those stored under "Previous_user_details".
            boolean isSameUser = MBConst.MB_USERNAME_PASSWORD.equals(
            Utils.getDetails(mContext,"Previous_user_details",""));

            // When the credentials differ and the base library activity exists, data of the
            // previous user is cleared across the shelf bundle apps.
            if (MBComponent.baseLibraryActivity != null && !isSameUser) {
                Utils.clearPrevUserData(
                        BookShelfTheme.arrShelfBundleApps,
                        MBComponent.baseLibraryActivity);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);

            hideDialog();
            if (result == null) {
                return;
            }

            boolean status = (Boolean) result[0];

            // On success, sets the login flags, closes the screen and then cancels the skip
            // dialog.
            if (status) {
                MBConst.IS_LOGGED_IN = true;
                MBConst.IS_STATS_ACCESS_TOKEN = false;

                finishActivity();
                skipAlertDialog.cancel();
            } else {

                MBConst.IS_LOGGED_IN = false;
                String respose = (String) result[1];
                // A message containing "already" opens the existing-account prompt; any other
                // message is shown as a toast.
                if (respose.contains("already")) {
                    showAlert();
                }else {
                    Toast.makeText(mContext, "" + result[1], Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * Calls bookshelfregisterAndSetAccessToken with the email followed by "::" as the user
     * argument, the device id and the isSkip flag. Any exception is printed and null is returned,
     * which the caller treats as "do nothing".
     */
    private Object[] processSkipOrContinue(String emailId, boolean isSkip) {
        Object[] result = null;
        try {
            result = MBlurbUtils
                    .bookshelfregisterAndSetAccessToken(mContext,

                            emailId + "::", "", PapyrusConst.DEVICE_UNITQUE_ID, "", "", isSkip, false,

                            null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Empty or blank input sets the "Empty field!" error and fails. A non-empty loginValidation
     * message is set as the field's error and fails. Only an empty message passes. The validation
     * runs before the empty check, but the empty check decides first.
     */
    private boolean validEmail(EditText etEmail) {
        String result = Utils.loginValidation(etEmail.getText().toString().trim());
        if (isEmpty(etEmail)) {
            return false;
        } else if (result.equals("")) {

            return true;
        } else {

            etEmail.setError(result);
            return false;
        }
    }

    private boolean isEmpty(EditText etText) {
        if (etText.getText().toString().trim().equals("")) {
            etText.setError("Empty field!");
            return true;
        }
        return false;
    }

    /**
     * Each press builds a new TwitterApp from the key and secret resources, then resets its access
     * token and clears stored Twitter values before choosing a path. An existing T_USER_ID other
     * than empty or "-1" goes straight to completion. Otherwise an access token, if one remains,
     * supplies the user id; if not, authorize starts the Twitter authorization with the listener
     * set here.
     */
    private void onTwitterClicked() {
        mTwitter = new TwitterApp(mContext, this
                .getResources().getString(R.string.twitter_api_key), this
                .getResources().getString(R.string.twitter_api_key_secret));
        mTwitter.setListener(new TwitterDialogListener(mTwitter,
                LoginLandingPage.this));
        mTwitter.resetAccessToken();

        MBlurbUtils.clearTwitterValues(mContext);

        if (MBConst.T_USER_ID != null
                && !MBConst.T_USER_ID.equals("")
                && !MBConst.T_USER_ID.equals("-1")) {

            this.onTwDialogComplete(null);
        } else if (mTwitter.hasAccessToken()) {
            MBConst.T_USER_ID = mTwitter
                    .getUserID();

        } else {
            mTwitter.authorize();
        }

    }

    @Override
    public void onTwDialogComplete(String str) {
        // 3: Twitter authorization
        onSocialNetWorkAuthComplete(3);
    }

    @Override
    public void onTwDialogError(String str) {
        // Resets the token and stored values so the next press starts a fresh authorization.
        Utils.showToast(mContext, "Twitter sign in failed");
        mTwitter.resetAccessToken();
        MBlurbUtils.clearTwitterValues(mContext);
    }

    @Override
    public void onFBIDRequestComplete() {
        // 2: Facebook authorization
        onSocialNetWorkAuthComplete(2);
    }

    @Override
    public void onFBIDRequestError() {
        hideDialog();
        // Sets FB_USER_ID to "-1", which onResume treats as the sign to log out a still-valid
        // Facebook session.
        MBConst.FB_USER_ID = "-1";
    }

    @Override
    public void onLoginSuccess(Facebook mFacebook) {
        // Shows a progress dialog, then asks the Graph API for "me" with the id, name and email
        // fields, passing this activity to IDRequestListener.
        showDialog("Loading..", "");
        Bundle params = new Bundle();
        params.putString("fields", "id, name, email");
        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(
                mFacebook);
        mAsyncRunner
                .request("me", params, new IDRequestListener(mContext,
                        LoginLandingPage.this));
    }

    @Override
    public void onFBLoginFailed(String str) {
        // Only hides the progress dialog; no state is reset.
        hideDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the Facebook wrapper so its authorization flow can finish; this is
        // skipped when social logins are disabled and mFaceBook is null.
        if (this.mFaceBook != null) {
            this.mFaceBook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    /**
     * These overrides expose this screen's state through the base class and listener interfaces.
     * mTwitter is null until the Twitter button is first pressed, and mFaceBook is null when
     * social logins are disabled.
     */
    @Override
    public String getCurrentUserName() {
        return currUserName;
    }

    @Override
    public Facebook getFaceBook() {
        return mFaceBook;
    }

    @Override
    public TwitterApp getTwitter() {
        return mTwitter;
    }

    @Override
    public String getAppID() {
        return PapyrusConst.BOOK_SHELF_ID;
    }

    /**
     * Nothing extra is needed on click; the login result arrives through onLoginSuccess or
     * onFBLoginFailed.
     */
    @Override
    public void onFBLoginBtnClicked() {
    }

    /**
     * Asks for an email when the Twitter sign-in reply requests one. Cancel resets the Twitter
     * token and stored values. Done validates the text and, when it is valid, stores it in MBConst
     * and TwitterSession, shows a progress dialog, starts ExecuteSocialNetworkSignIn with login
     * type 3 and returns true. An invalid email shows the validation message as a toast and
     * returns false.
     */
    private void showEnterEmailAlert(String title, String msg) {
        EditDialog dialog = new EditDialog(mContext, title, msg, "Email ID",
                new EditDialog.EditDialogListener() {

                    @Override
                    public void onBtnCancelClick(String textEntered) {
                        mTwitter.resetAccessToken();
                        MBlurbUtils.clearTwitterValues(mContext);
                    }

                    @Override
                    public boolean onBtnDoneClick(String textEntered) {

                        String result = Utils.loginValidation(textEntered);

                        if (result.equals("")) {
                            MBConst.T_EMAIL_ID = textEntered;

                            TwitterSession twitterSession = new TwitterSession(
                                    mContext);
                            twitterSession.storeEmailID(textEntered);

                            showDialog("Loading..", "");

                            ExecuteSocialNetworkSignIn executeSocialTask = new ExecuteSocialNetworkSignIn(
                                    MBConst.T_USER_ID,
                                    MBConst.T_USER_NAME,
                                    "twitter",
                                    MBConst.ACCESS_TOKEN, DisplayUtils
                                    .getDeviceUniqueId(mContext),
                                    PapyrusConst.BOOK_SHELF_ID, 3, textEntered);
                            // Utils.doExecuteOnExecutor chooses between the thread-pool executor
                            // and the default execute.
                            if (Utils.doExecuteOnExecutor()) {
                                executeSocialTask
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                executeSocialTask.execute();
                            }
                            return true;
                        } else {
                            Utils.showToast(mContext, result);
                        }

                        return false;
                    }
                });
        dialog.show();
    }

    /**
     * Signs in through a social network on a worker thread; an exception leaves the result null,
     * so onPostExecute only hides the dialog. The constructor's accesstoken argument is not
     * stored.
     */
    private class ExecuteSocialNetworkSignIn extends
            AsyncTask<String, Void, String[]> {
        private String userID;
        private String displayName;
        private String socialNetworkType;
        private String emailID;
        private int loginType;

        private String deviceId;
        private String appId;

        public ExecuteSocialNetworkSignIn(String userID, String displayName,
                                          String socialNetworkType, String accesstoken, String deviceId, String appId, int type, String emailID) {

            this.userID = userID;
            this.displayName = displayName;
            this.socialNetworkType = socialNetworkType;
            this.emailID = emailID;
            this.loginType = type;

            this.deviceId = deviceId;
            this.appId = appId;
        }

        @Override
        protected String[] doInBackground(String... arg0) {
            String[] loginUsingSocialNetWork = null;
            try {
                loginUsingSocialNetWork = MBlurbUtils.loginUsingSocialNetwork(
                        mContext, userID, displayName, socialNetworkType,

                        deviceId, appId, emailID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return loginUsingSocialNetWork;
        }

        @Override
        protected void onPostExecute(String result[]) {
            super.onPostExecute(result);

            hideDialog();

            if (result == null) {
                return;
            }
            // result[0] "true" stores the login type and closes the screen. Otherwise result[1] is
            // the server message and result[2] a callback name. "setemailaddress", ignoring case,
            // opens the email prompt with the message. A non-empty message raises the
            // ALERT_SIGN_IN_USER alert. Anything else shows "Unable to Sign in".
            if (Boolean.parseBoolean(result[0]) == true) {

                MBlurbUtils.storeLoginType(mContext, loginType);
                finishActivity();
            } else {
                String resultCode = result[1];
                String callBack = result[2];
                String title = getResources().getString(R.string.bs_login_landing_set_email_title);

                if (callBack.equalsIgnoreCase("setemailaddress")) {
                    showEnterEmailAlert(title, resultCode);
                } else if (resultCode != null && !resultCode.equals("")) {
                    showAlert(ALERT_SIGN_IN_USER, resultCode, emailID, loginType);
                } else {
                    Utils.showToast(mContext,"Unable to Sign in");
                }
            }
        }
    }


    /**
     * Loads the profile for the current access token and stores its display name in
     * MBConst.MB_DISPLAY_NAME, with a progress dialog shown before the request and hidden after
     * it.
     */
    private class GetProfileDtlsAsynch extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            showDialog("", "");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // Set to "-1" first, so a failed request, a parse error or a reply without the node
            // leaves "-1" rather than an older name.
            MBConst.MB_DISPLAY_NAME = "-1";

            InputStream isInput = SocialLayer
                    .getUserProfileDetails(MBConst.ACCESS_TOKEN);

            if (isInput != null) {
                SAXReader reader = new SAXReader();
                Document document;
                try {

                    document = reader.read(isInput);

                    if (document != null) {
                        // The XPath "//DisplayName" matches the first DisplayName element at any
                        // depth in the dom4j document.
                        Node node = document
                                .selectSingleNode("//DisplayName");

                        if (node != null) {
                            MBConst.MB_DISPLAY_NAME = document
                                    .selectSingleNode(
                                            "//DisplayName")
                                    .getText();
                        }
                    }
                } catch (DocumentException e) {
                    e.printStackTrace();
                }

                // The stream is closed whether or not parsing succeeded; a close failure is only
                // printed.
                try {
                    isInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hideDialog();
            super.onPostExecute(result);
        }
    }
}
