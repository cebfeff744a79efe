/*
 * Launch activity that decides where the app goes next and, when needed, shows a login form.
 * onCreate sets global flags in PapyrusConst and starts SetupDownloadedBooks. That task's
 * onPostExecute loads a tag-manager container, and when the load succeeds, startActivity sends the
 * user to the bookshelf via GetIpLocation, to StandaloneApp, or to the login layout. On the login
 * layout, typed or fixed try-it credentials go to AsyncLogin, which calls the book-list web
 * service on a worker thread; any response other than 401 saves the user name and flags to the
 * "SharedPreference" store and opens BookStoreActivity. Other screens read the credential pair and
 * skip flag through static PapyrusConst fields, so the order in which these fields are written
 * matters.
 */
package com.ns.ack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.dravafen.papertrell.analytics.ContainerHolderSingleton;
import net.dravafen.papertrell.analytics.FBEventsHandler;
import net.dravafen.papertrell.baselibrary.EncryptDecryptUtils;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ServerSettings;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.customviews.PButton;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.sociallayer.HTTPHandler;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.OnTouchAnimator;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class PapyrusLogin extends PapyrusBaseLibraryActivity {

    /**
     * Fixed credential pair in the same "user:password" form that startLogin builds; the Try
     * button sends it in place of typed input, and index 0 of the split is used as the current
     * user name.
     */
    private static final String SKIP_USERNAME_PASSWORD = "demo.reader@mail.example:SKIP_PASSWORD_PLACEHOLDER";
    /**
     * Ids that init gives to the clickable views, replacing their layout ids, so onClickListener
     * can switch on them; they must stay distinct from each other.
     */
    private static final int LOGIN_ID = 1;
    private static final int SETTINGS_ID = 2;
    private static final int FORGOT_PASSWORD_ID = 3;
    private static final int TRY_IT_ID = 4;
    private static final int SIGN_UP_ID = 5;

    /**
     * Trimmed user name of the attempt in progress, set by proceedToLogin or onTryClicked;
     * AsyncLogin compares it with the stored user to decide whether to wipe local data.
     */
    private String currentUserName;
    /**
     * Stored "usernamepassword" value, filled only by isFirstTime, so configLogin must call
     * isFirstTime before this is read.
     */
    private String oldUserData;
    private Resources mResourse;
    /**
     * Restored from the "onLoggedOut" preference in configLogin; when true, logging in as a
     * different user asks for confirmation and clears that user's data.
     */
    private Boolean isLoggedOut = false;
    private SharedPreferences mSharedPreferences;
    private ProgressDialog pdLoader;
    private EditText txtUsername;
    private EditText txtPassword;
    private PButton btnLogin;
    private ImageButton btnSettings;

    private ImageButton btnTry;
    private PTextView tvForgotPassword;
    private PTextView tvSignUp;
    private Context mContext;
    private ImageView ivRays;
    private ImageView ivPLogo;
    private LinearLayout llBelowLogoContent;

    /**
     * Last rays margin passed to setRaysContentMargin; the global layout listener adds it to the
     * logo bottom to place the content below the logo.
     */
    private int currPadding;
    /**
     * Negative rays margins per orientation, chosen in configUI by device class; they stay 0 until
     * configUI runs.
     */
    private int RAYS_LANDSCAPE_PADD_BOTTOM;
    private int RAYS_PORTRAIT_PADD_BOTTOM;
    /**
     * Set true by the Try path and false by a real login, then saved under "loginSkipped"; the
     * other flag is only read from "isLoginSkipped" and written back unchanged.
     */
    private boolean loginSkipped = false;
    private boolean isloginSkipped = false;
    private CheckBox cbRememberMe;
    private FrameLayout llParent;
    /**
     * One-shot guard for the global layout listener; onConfigurationChanged re-arms it so the
     * padding is worked out again after rotation.
     */
    private boolean doSetLayoutPadding = true;
    /**
     * Launch intent extra that names a class to open; it is passed to BookStoreActivity as
     * "targetClass".
     */
    private String SHORTCUT_EXTRA_NAME = "targetClass";

    /**
     * Runs only setup steps and never calls setContentView itself; the screen is chosen later,
     * when the SetupDownloadedBooks and tag-manager chain started at the end reaches
     * startActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResourse = getResources();
        mContext = this;

        // For Debugging purpose
        mResourse.getBoolean(R.bool.isDebugMode);
        // The notch flag comes from an earlier bookshelf preference; when it is set, fullscreen is
        // dropped and the status bar becomes translucent so content is not hidden under the
        // cutout.
        PapyrusConst.IS_STATUSBAR_VISIBLE = SharedPref.getValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.IS_NOTCH_PRESENT, false);
        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // The skip flag is reset on every launch; configLogin restores it from preferences if the
        // login screen is shown.
        PapyrusConst.IS_LOGIN_SKIPPED = false;
        setConfigProperties(mContext, this.getClass().getCanonicalName());
        setScreenDimensions();
        PapyrusConst.assetManager = getAssets();

        // Flurry
        PapyrusConst.FLURRY_KEY = Utils.storeFlurryKey(mContext, mContext.getResources().getString(R.string.flurry_id));
        DisplayUtils.setScreenConfiguration(this);
        setCurrentBuildVersion();
        setSplashImages();
        CookieSyncManager.createInstance(mContext);

        // Sets the unique device id
        PapyrusConst.DEVICE_UNITQUE_ID = DisplayUtils.getDeviceUniqueId(mContext);
        PapyrusConst.BOOKSHELF_RCS_VERSION = getResources().getString(R.string.rcs_version);
        setWebserviceURL(mContext);

        // Creates a base directory
        createBaseDirectory(mContext);
        // Starts the async chain that ends in setUpGoogleTagmanager, so navigation always waits
        // for the book setup task to finish.
        updateDownloadedBooks();
    }


    // Loads the Google Tag Manager container, then opens the next screen
    private void setUpGoogleTagmanager() {
        TagManager tagManager = TagManager.getInstance(mContext.getApplicationContext());
        tagManager.setVerboseLoggingEnabled(true);

        // Loads the container by the key in resources, with the raw gtm_default container as the
        // fallback; the result is delivered to the callback below within a 2000 ms limit.
        PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferNonDefault(getResources().getString(R.string.google_tag_mager_key), R.raw.gtm_default);

        // The onResult method is called once a container is loaded or the request times out.
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                // The holder is stored before its status is checked, so other code gets it even
                // when loading failed; on a failed status the callback only logs and returns, and
                // startActivity runs only on success.
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                containerHolder.getContainer();
                if (!containerHolder.getStatus().isSuccess()) {
                    Utils.Loge("CuteAnimals", "failure loading container");
                    return;
                }
                startActivity();
            }
        }, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Utils.doExecuteOnExecutor picks the thread pool so this task can run beside other
     * AsyncTasks; otherwise the default execute() is used.
     */
    private void updateDownloadedBooks() {
        if (Utils.doExecuteOnExecutor()) {
            new SetupDownloadedBooks().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            new SetupDownloadedBooks().execute();
        }
    }

    /**
     * The bookshelf check comes first, so a BookShelf.xml asset wins even when book assets also
     * exist; the login form is built only when neither asset check matches.
     */
    private void startActivity() {
        if (isBookShelf()) {
            if (Utils.doExecuteOnExecutor()) {
                new GetIpLocation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                new GetIpLocation().execute();
            }
        } else if (isStandaloneApp()) {
            if (!PapyrusConst.IS_BLACKBERRY) {
                // finish() does not end this method, so the StandaloneApp intent below is still
                // started; when IS_BLACKBERRY is set, this activity stays on the back stack.
                finish();
            }
            Intent loginIntent = new Intent(this, StandaloneApp.class);
            // The launch intent's navigation extra is copied into a static field for StandaloneApp
            // to read.
            PapyrusConst.appNavExtradata = getIntent().getStringExtra("appNavigationExtraDataKey");
            startActivity(loginIntent);
        } else {
            // init must run before configUI, initListener and configLogin, because they use the
            // views and preferences it fills.
            setContentView(R.layout.login);
            init();
            configUI();
            initListener();
            configLogin();
            // The settings button is removed outside debug mode; the options menu applies the same
            // rule.
            if (!mResourse.getBoolean(R.bool.isDebugMode)) {
                btnSettings.setVisibility(View.GONE);
            }
        }
    }

    private void init() {

        // The same preference file that saveLoginDetails writes; configLogin and the prefill
        // methods read their keys from it.
        mSharedPreferences = getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
        txtUsername = findViewById(R.id.txtUsername);
        txtPassword = findViewById(R.id.txtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        btnSettings = findViewById(R.id.btnSettings);
        btnTry = findViewById(R.id.btnTry);
        ivPLogo = findViewById(R.id.ivPLogo);
        ivRays = findViewById(R.id.ivRays);
        cbRememberMe = findViewById(R.id.cbRememberMe);
        tvForgotPassword = findViewById(R.id.tvForgotPassword);
        tvSignUp = findViewById(R.id.tvSignUp);
        llBelowLogoContent = findViewById(R.id.llBelowLogoContent);
        llParent = findViewById(R.id.llParent);

        // Remember-me starts checked, and its state is saved under "remembered" only after a
        // successful login.
        cbRememberMe.setChecked(true);
        // Progress dialog for downloading contents
        pdLoader = new ProgressDialog(this);
        pdLoader.setIcon(R.drawable.icon);
        pdLoader.setIndeterminate(true);
        // Not cancelable, so it can only be closed by cancelDialog, onLoginFailed or onDestroy,
        // never by a back press during a request.
        pdLoader.setCancelable(false);

        // The views get the small numeric ids that onClickListener switches on, replacing their
        // layout ids.
        btnLogin.setId(LOGIN_ID);
        btnSettings.setId(SETTINGS_ID);
        tvForgotPassword.setId(FORGOT_PASSWORD_ID);
        btnTry.setId(TRY_IT_ID);
        tvSignUp.setId(SIGN_UP_ID);
        // The resource strings are wrapped in <u> and parsed as HTML so both links show
        // underlined.
        String content = "<u>" + mContext.getResources().getString(R.string.forgotPassword) + "</u>";
        tvForgotPassword.setText(Html.fromHtml(content));
        content = "<u>" + mContext.getResources().getString(R.string.signUp) + "</u>";
        tvSignUp.setText(Html.fromHtml(content));
    }

    private void configUI() {
        LinearLayout llUserData = findViewById(R.id.lluserdata);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llUserData.getLayoutParams();
        LinearLayout.LayoutParams lpButton = (LinearLayout.LayoutParams) btnLogin.getLayoutParams();
        // Phone default is a 5 px side padding and tablets use 30. For example, a high-resolution
        // phone in portrait gets a rays margin of -250 and a top padding of 20, while a
        // low-resolution phone gets -300 and 5.
        int padding = 5;
        if (PapyrusConst.IS_TABLET) {
            PTextView tvHaveanAccount = (PTextView) findViewById(R.id.tvHaveanAccount);
            tvHaveanAccount.setTextSize(26);
            tvForgotPassword.setTextSize(26);
            tvSignUp.setTextSize(26);
            padding = 30;
            RAYS_LANDSCAPE_PADD_BOTTOM = -250;
            RAYS_PORTRAIT_PADD_BOTTOM = -150;
            btnLogin.setTextSize(26);
        } else {
            if (!PapyrusConst.IS_HIGH_RESOLUTION) {
                // On low-resolution phones, the caption image is forced to 110 px wide and the Try
                // button loses its padding to fit the smaller screen.
                ImageView ivNewWay = (ImageView) findViewById(R.id.ivNewWayCaption);
                ivNewWay.getLayoutParams().width = 110;
                btnTry.setPadding(0, 0, 0, 0);
            }
            PTextView tvHaveanAccount = (PTextView) findViewById(R.id.tvHaveanAccount);
            tvHaveanAccount.setTextSize(14);
            btnLogin.setTextSize(18);
            tvForgotPassword.setTextSize(14);
            tvSignUp.setTextSize(14);
            RAYS_LANDSCAPE_PADD_BOTTOM = -100;
            RAYS_PORTRAIT_PADD_BOTTOM = (PapyrusConst.IS_HIGH_RESOLUTION) ? -250 : -300;
        }
        // When rotation is allowed, the margin follows the current orientation; otherwise the
        // portrait value is always used, even if the device is in landscape.
        setRaysContentMargin((PapyrusConst.ALLOW_SCREEN_ROTATION) ? (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? RAYS_LANDSCAPE_PADD_BOTTOM : RAYS_PORTRAIT_PADD_BOTTOM
                : RAYS_PORTRAIT_PADD_BOTTOM);
        LinearLayout llUserDataParent = findViewById(R.id.lluserdataParent);
        int topPadding = (PapyrusConst.IS_TABLET) ? 30 : (PapyrusConst.IS_HIGH_RESOLUTION) ? 20 : 5;
        llUserDataParent.setPadding(padding, topPadding, padding, padding);
        lpButton.leftMargin = padding;
        lpButton.rightMargin = padding;

        lp.leftMargin = padding;
        lp.rightMargin = padding;


        // onGlobalLayout fires on every layout pass, and doSetLayoutPadding limits the work to the
        // first pass after start or rotation. For example, on a tablet with the logo bottom at 400
        // and currPadding at -250, the top padding is 400 - 250 + 40 = 190.
        llParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!doSetLayoutPadding)
                    return;
                doSetLayoutPadding = false;
                Utils.Logd("onGlobalLayout", "onGlobalLayout");
                llBelowLogoContent.setPadding(0, ivPLogo.getBottom() + currPadding + ((PapyrusConst.IS_TABLET) ? 40 : 20), 0, 0);
            }
        });
    }

    /**
     * currPadding is stored even when the views are not yet found, so the layout listener still
     * sees the latest value. For example, -150 gives the rays a top margin of -150 and the logo a
     * bottom padding of 150.
     */
    private void setRaysContentMargin(int padding) {
        currPadding = padding;
        if (ivRays != null && ivPLogo != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivRays.getLayoutParams();
            lp.topMargin = padding;
            ivPLogo.setPadding(0, 0, 0, -padding);
        }

    }

    /**
     * Splash images are chosen from IS_TABLET, and phones use the same drawable for both
     * orientations.
     */
    private void setSplashImages() {
        if (PapyrusConst.IS_TABLET) {
            PapyrusConst.WELCOME_LANDSCAPE_IMG = R.drawable.papertrell_splash_tab_landscape;
            PapyrusConst.WELCOME_PORTRAIT_IMG = R.drawable.papertrell_splash_tab_portrait;
        } else {
            PapyrusConst.WELCOME_LANDSCAPE_IMG = R.drawable.papertrell_splash_mobile;
            PapyrusConst.WELCOME_PORTRAIT_IMG = R.drawable.papertrell_splash_mobile;
        }
    }

    /**
     * All five clickable views share one listener that dispatches by view id, and the keyboard's
     * Done action on the password field also starts a login.
     */
    private void initListener() {
        btnLogin.setOnClickListener(onClickListener);
        btnSettings.setOnClickListener(onClickListener);
        tvForgotPassword.setOnClickListener(onClickListener);
        btnTry.setOnClickListener(onClickListener);
        tvSignUp.setOnClickListener(onClickListener);
        btnSettings.setOnTouchListener(new OnTouchAnimator());
        txtPassword.setOnEditorActionListener(onDoneClicked);
    }

    /**
     * Relies on the ids set in init; views not listed fall to the default branch and do nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case LOGIN_ID:
                    // The skip flags are cleared before validation, so the values saved on success
                    // record a real login rather than the try-it mode.
                    loginSkipped = false;
                    PapyrusConst.IS_LOGIN_SKIPPED = false;
                    proceedToLogin();
                    break;

                case SETTINGS_ID:
                    startServerSettings();
                    break;

                case FORGOT_PASSWORD_ID:
                    String aEmailURL = "http://www.bookreader.example/web/SSL/ForgotPassword.aspx";
                    startBrowser(aEmailURL);
                    break;

                case TRY_IT_ID:
                    onTryClicked();
                    break;

                case SIGN_UP_ID:
                    startBrowser("http://www.bookreader.example/");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Checks the network first; without it only a toast is shown. Otherwise the in-app browser
     * activity is started by class name with the URL passed in the "browserUrl" extra.
     */
    private void startBrowser(String url) {
        if (!Utils.checkNetworkStatus(mContext)) {
            Utils.showToast(mContext, mContext.getResources().getString(R.string.str_no_network_msg));
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("browserUrl", url);
        startActivityWithClassName(mContext, "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser", bundle);
    }

    /**
     * Does the same network check as startBrowser, then sets the skip flags before the task
     * starts, so saveLoginDetails stores loginSkipped as true for this session.
     */
    private void onTryClicked() {
        if (!Utils.checkNetworkStatus(mContext)) {
            Utils.showToast(mContext, mContext.getResources().getString(R.string.str_no_network_msg));
            return;
        }
        pdLoader.setTitle("");
        pdLoader.setMessage(mContext.getResources().getString(R.string.loader_downloading_message));
        pdLoader.show();
        currentUserName = TextUtils.getUserNameOrPassWord(SKIP_USERNAME_PASSWORD, 0);
        loginSkipped = true;
        PapyrusConst.IS_LOGIN_SKIPPED = true;
        if (Utils.doExecuteOnExecutor()) {
            new AsyncLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SKIP_USERNAME_PASSWORD);
        }
        else {
            new AsyncLogin().execute(SKIP_USERNAME_PASSWORD);
        }
    }

    /**
     * The branches are tested in order. A logged-out user with stored data gets a pre-filled form;
     * a remembered, returning user goes straight to the bookshelf without a network call; a user
     * who is not remembered gets empty fields; the remaining case is remembered with nothing
     * stored, as on a fresh install, because "remembered" defaults to true.
     */
    private void configLogin() {
        // Must run first, because it fills oldUserData, which the first branch reads.
        boolean isFirstTime = isFirstTime();
        isLoggedOut = mSharedPreferences.getBoolean("onLoggedOut", false);
        loginSkipped = mSharedPreferences.getBoolean("loginSkipped", false);
        isloginSkipped = mSharedPreferences.getBoolean("isLoginSkipped", false);
        PapyrusConst.IS_LOGIN_SKIPPED = loginSkipped;
        if (isLoggedOut && !oldUserData.equals("")) {
            setUserDetailsIfExists();
        } else if (loginRemembered() && !isFirstTime) {
            setUserDetailsIfExists();
            if (!PapyrusConst.IS_BLACKBERRY) {
                // Same finish-then-start order as the standalone path; on IS_BLACKBERRY the login
                // activity is kept.
                finish();
            }
            startPapyrusActivity();
        } else if (!loginRemembered()) {
            txtUsername.setText("");
            txtPassword.setText("");
        } else {
            setUserDetails();
        }
    }

    // Checks for a bookshelf configuration in the assets
    private boolean isBookShelf() {
        // Any exception while checking the asset is swallowed and the method reports false.
        boolean isBookShelf = false;
        try {
            String path = "BookShelf";
            isBookShelf = FileUtils.fileExistsInAsset(mContext, path, "BookShelf.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isBookShelf;
    }

    /**
     * Returns true when Books/Book.zip exists and available() reports more than 1024 bytes.
     * Book.xml is checked only when there is no zip, so a zip of 1024 bytes or less makes the
     * result false even if Book.xml is present.
     */
    private boolean isStandaloneApp() {
        boolean isStandAlone = false;

        String folderName = "Books";
        try {
            InputStream input = null;
            if (FileUtils.fileExistsInAsset(mContext, folderName, "Book.zip")) {
                input = getAssets().open("Books/Book.zip");
                int size = input.available();
                if (size > 1024) {
                    Utils.Logd("size", "size : " + size);
                    isStandAlone = true;
                }
            } else if (FileUtils.fileExistsInAsset(mContext, folderName, "Book.xml")) {
                isStandAlone = true;
            }


            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isStandAlone;
    }

    /**
     * Loaded lazily on the first shake and reused for both fields.
     */
    private Animation shake = null;

    /**
     * Reuses one Animation instance for both fields, so a second shake restarts the same animation
     * on the new view.
     */
    private void shakeView(EditText txtview) {
        if (shake == null)
            shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        txtview.startAnimation(shake);
    }

    /**
     * Both checks always run, so both fields can show an error at once. Utils.loginValidation
     * returns an empty string when the user name is valid, and any other text is shown as its
     * error.
     */
    private void proceedToLogin() {
        pdLoader.setTitle("");
        pdLoader.setMessage(mContext.getResources().getString(R.string.loader_loggingIn_message));
        currentUserName = txtUsername.getText().toString().trim();
        String userPassword = txtPassword.getText().toString().trim();
        String usernameValidation = Utils.loginValidation(currentUserName);
        boolean isOk = true;
        if (userPassword.equals("")) {
            shakeView(txtPassword);
            txtPassword.setError(mContext.getResources().getString(R.string.password_empty_message));
            isOk = false;
        }
        if (!usernameValidation.equals("")) {
            txtUsername.setError(usernameValidation);
            shakeView(txtUsername);
            isOk = false;
        }

        if (isOk) {
            if (Utils.checkNetworkStatus(mContext)) {
                // Only after a logout does logging in as a different user than the stored one need
                // confirmation, because AsyncLogin will then wipe the previous user's data.
                if (isLoggedOut && !getUserName(oldUserData).equals(currentUserName)) {
                    showAlert();
                } else {
                    loginSkipped = false;
                    PapyrusConst.IS_LOGIN_SKIPPED = false;
                    startLogin();
                }
            } else {
                showToast(mContext.getResources().getString(R.string.str_no_network_msg));
            }
        }
    }

    /**
     * Re-reads and trims both fields and joins them with ":" into the pair that processLogin
     * splits again; the dialog message was already set in proceedToLogin.
     */
    private void startLogin() {
        pdLoader.show();
        if (Utils.doExecuteOnExecutor()) {
            new AsyncLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    txtUsername.getText().toString().trim() + ":" + txtPassword.getText().toString().trim());
        }
        else {
            new AsyncLogin().execute(txtUsername.getText().toString().trim() + ":" + txtPassword.getText().toString().trim());
        }
    }

    /**
     * Cancel does nothing. OK clears the stored user preference through MBlurbUtils and then calls
     * startLogin after a 50 ms delay on the main thread, through a Handler made in the click
     * callback.
     */
    private void showAlert() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setIcon(R.drawable.icon);
        alertBox.setTitle(mContext.getResources().getString(R.string.confirm_login_title));
        alertBox.setMessage(mContext.getResources().getString(R.string.confirm_login_message));
        alertBox.setPositiveButton(mContext.getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        MBlurbUtils.updateUserSharedpref(mContext, "");
                        startLogin();
                    }
                };

                handler.postDelayed(r, 50);
            }
        });
        alertBox.setNegativeButton(mContext.getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertBox.show();
    }

    /**
     * The result code from processLogin decides the UI step in onPostExecute; the data wipe also
     * runs here, so the files are gone before the bookshelf opens.
     */
    private class AsyncLogin extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            Integer loginStatus = processLogin(params[0]);
            // Data is wiped only when all three hold: the user had logged out, the login
            // succeeded, and the new user name differs from the stored one. The base directory is
            // then recreated so later downloads have a folder to use.
            if (isLoggedOut && LOGIN_SUCCESS.equals(loginStatus)) {
                if (!getUserName(oldUserData).equals(currentUserName)) {
                    clearUserData();
                    createBaseDirectory(mContext);
                }
            }


            return loginStatus;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Success opens the bookshelf; both LOGIN_FAILURE and LOGIN_EMPTY end in the same
            // invalid-credentials toast.
            if (result == LOGIN_SUCCESS) {
                onLoginSuccess();
            } else {
                onLoginFailed();
            }
        }
    }

    /**
     * Clears the book database first and then the app's external files directory; errors from the
     * file delete are printed and ignored.
     */
    private void clearUserData() {
        clearDB();
        try {
            FileUtils.deleteFile(mContext.getExternalFilesDir(null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes all book records through booksViewModel.
     */
    void clearDB() {
        booksViewModel.deleteAll();
    }


    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Cancels only while the dialog is showing, so calling it more than once is harmless.
     */
    private void cancelDialog() {
        if (pdLoader.isShowing()) {
            pdLoader.cancel();
        }

    }

    /**
     * A null connection or an error while reading the status gives false. Every status except 401
     * counts as valid, so 200 and 500 both give true and only 401 gives false.
     */
    private boolean isValidUser(HttpURLConnection urlConnection) {
        boolean isValid = false;
        if (urlConnection != null) {
            int status = 0;
            try {
                status = urlConnection.getResponseCode();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if (status != HttpURLConnection.HTTP_UNAUTHORIZED) {
                isValid = true;
            } else {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Result codes of processLogin: LOGIN_EMPTY means no connection was made or an exception was
     * thrown, and LOGIN_FAILURE means the server answered 401.
     */
    private Integer LOGIN_SUCCESS = 0;
    private Integer LOGIN_FAILURE = 1;
    private Integer LOGIN_EMPTY = 3;

    /**
     * The raw pair is put into the static field before the request, and onLoginFailed clears it
     * again. The user name is lower-cased before it is encrypted, but the password is not, and the
     * two are sent as "user:password:encrypted" to the book-list method URL, which ends with the
     * device id.
     */
    private Integer processLogin(String aUsernamePassword) {
        PapyrusConst.USERNAMEPASSWORD = aUsernamePassword;
        int resultCode = LOGIN_SUCCESS;
        Utils.Logd("PapyrusConst.USERNAMEPASSWORD updated", "logd");
        Utils.Logd("WebserviceUrl " + PapyrusConst.WEBSERVICE_URL, "logd");
        String url = PapyrusConst.WEBSERVICE_URL + PapyrusConst.GETBOOKLIST_METHODNAME + DisplayUtils.getDeviceId(mContext);

        try {
            String userName = TextUtils.getEncryptedData(TextUtils.getUserNameOrPassWord(PapyrusConst.USERNAMEPASSWORD, 0)
                    .toLowerCase());
            String password = TextUtils.getEncryptedData(TextUtils.getUserNameOrPassWord(PapyrusConst.USERNAMEPASSWORD, 1));
            String param = userName + ":" + password + ":encrypted";
            HttpURLConnection connection = HTTPHandler.getHttpURLConnection(url, param);
            if (connection != null) {
                if (isValidUser(connection)) {
                    PapyrusConst.USERNAMEPASSWORD = aUsernamePassword;
                    // Only the user name part is persisted, by saveLoginDetails; the full pair
                    // stays only in the static field for this process.
                    saveLoginDetails(PapyrusConst.USERNAMEPASSWORD);
                    hideSoftKeyboard();
                    cancelDialog();
                } else {
                    resultCode = LOGIN_FAILURE;
                }
            } else {
                resultCode = LOGIN_EMPTY;
                cancelDialog();
            }
        } catch (Exception e) {
            resultCode = LOGIN_EMPTY;
        }
        return resultCode;
    }

    /**
     * Clears the static credential so a failed pair is not reused elsewhere, then shows the same
     * message for every failure.
     */
    private void onLoginFailed() {
        cancelDialog();
        PapyrusConst.USERNAMEPASSWORD = "";
        Toast.makeText(getApplicationContext(), mContext.getResources().getString(R.string.invalid_email_or_password_msg),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Starts BookStoreActivity before finishing, as the other paths do; on IS_BLACKBERRY the login
     * activity is kept.
     */
    private void onLoginSuccess() {

        startPapyrusActivity();
        if (!PapyrusConst.IS_BLACKBERRY) {
            finish();
        }
    }

    /**
     * Handles only the Done action. It returns true when a login was attempted; offline it shows a
     * toast and returns false, so the default editor handling still runs.
     */
    private TextView.OnEditorActionListener onDoneClicked = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!Utils.checkNetworkStatus(mContext)) {
                    Utils.showToast(mContext, mContext.getResources().getString(R.string.str_no_network_msg));
                } else {
                    loginSkipped = false;
                    PapyrusConst.IS_LOGIN_SKIPPED = false;
                    proceedToLogin();
                    return true;
                }
            }

            return false;
        }
    };

    /**
     * IsBundleShelf re-reads the asset check, targetClass comes from the launch intent's extra,
     * and NAVIGATION_URL is the launch intent's data Uri, which may be null.
     */
    private void startPapyrusActivity() {
        Intent bkShelfIntent = new Intent(mContext, BookStoreActivity.class);
        bkShelfIntent.putExtra("IsBundleShelf", isStandaloneApp());
        bkShelfIntent.putExtra("targetClass", getIntent().getStringExtra(SHORTCUT_EXTRA_NAME));
        bkShelfIntent.putExtra("NAVIGATION_URL", getIntent().getData());
        startActivity(bkShelfIntent);
    }

    /**
     * Uses the user name field's window token; both fields share one window, so this hides the
     * keyboard opened from either one.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtUsername.getWindowToken(), 0);

    }

    /**
     * Nothing is pre-filled in skip mode. The limit -1 keeps a trailing empty field, so a stored
     * "user:" splits into the user and an empty password.
     */
    private void setUserDetails() {
        if (loginSkipped) {
            return;
        }
        if (isloginSkipped) {
            return;
        }
        if (!PapyrusConst.USERNAMEPASSWORD.equals("")) {
            String[] userCredentials = PapyrusConst.USERNAMEPASSWORD.split(":", -1);
            if (userCredentials.length > 0) {
                txtUsername.setText(userCredentials[0]);
                txtPassword.setText(userCredentials[1]);
            }
        }
    }

    /**
     * Reloads the static pair and both skip flags from preferences, then fills the form unless the
     * pair is empty or came from the try-it mode. Because only "user:" is saved, the password
     * field is set to an empty string.
     */
    private void setUserDetailsIfExists() {
        PapyrusConst.USERNAMEPASSWORD = mSharedPreferences.getString("usernamepassword", "");
        loginSkipped = mSharedPreferences.getBoolean("loginSkipped", false);
        isloginSkipped = mSharedPreferences.getBoolean("isLoginSkipped", false);
        PapyrusConst.IS_LOGIN_SKIPPED = loginSkipped;
        if (PapyrusConst.USERNAMEPASSWORD.equals("")) {
            return;
        }
        if (loginSkipped) {
            return;
        }
        String[] userCredentials = PapyrusConst.USERNAMEPASSWORD.split(":", -1);
        if (userCredentials.length > 0) {
            txtUsername.setText(userCredentials[0]);
            txtPassword.setText(userCredentials[1]);
        }
    }

    // MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The debug-only menu item uses id 0, which onMenuItemSelected maps to the server settings
        // screen.
        if (mResourse.getBoolean(R.bool.isDebugMode)) {
            menu.add(0, 0, 0, "Settings");
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Item id 0 opens the server settings screen, as the debug button does.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        switch (item.getItemId()) {
            case 0:
                startServerSettings();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Request code 0; onActivityResult only passes the result on to the superclass.
     */
    private void startServerSettings() {
        Intent intent = new Intent(this, ServerSettings.class);
        startActivityForResult(intent, 0);
    }

    /**
     * The Below code, used to check whether its first time or not.
     *
     * @return Boolean
     */
    private boolean isFirstTime() {
        // Side effect: this fills oldUserData, which configLogin, proceedToLogin and AsyncLogin
        // read later; "first time" means no stored pair.
        boolean isFirstTime = false;

        oldUserData = mSharedPreferences.getString("usernamepassword", "");
        if (oldUserData.equals("")) {
            isFirstTime = true;
        }

        return isFirstTime;

    }

    private String getUserName(String oldUserData) {
        String userName = "";
        String[] uptemp = oldUserData.split(":");
        userName = uptemp[0].toString();
        return userName;

    }

    /**
     * loginRemembered
     *
     * @return Boolean.
     */
    private Boolean loginRemembered() {
        // Defaults to true when the key is missing, so a fresh install counts as remembered until
        // a login saves the checkbox state.
        return mSharedPreferences.getBoolean("remembered", true);
    }

    /**
     * Stores the login details in the shared preferences: the user name, not the password.
     */
    private void saveLoginDetails(String usernamePassword) {
        SharedPreferences prefs = getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The trailing colon keeps the "user:password" shape with an empty password, so the
        // split(":", -1) calls in the prefill methods return two parts.
        editor.putString("usernamepassword", TextUtils.getUserNameOrPassWord(usernamePassword, 0) + ":");
        editor.putBoolean("remembered", cbRememberMe.isChecked());
        editor.putBoolean("onLoggedOut", false);
        editor.putBoolean("loginSkipped", loginSkipped);
        editor.putBoolean("isLoginSkipped", isloginSkipped);
        // commit() writes the values at once rather than in the background, so they are saved
        // before onPostExecute moves on to the bookshelf.
        editor.commit();
    }

    /**
     * Works only when rotation is allowed. It re-arms the one-shot layout listener and applies the
     * margin for the new orientation, which stays 0 if configUI has not yet run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
            doSetLayoutPadding = true;
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRaysContentMargin(RAYS_LANDSCAPE_PADD_BOTTOM);
            } else {
                setRaysContentMargin(RAYS_PORTRAIT_PADD_BOTTOM);
            }
        }

    }

    /**
     * The dialog is dismissed so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pdLoader != null) {
            pdLoader.dismiss();
        }
    }

    /**
     * The background step does no work; the task shows the progress dialog before it and opens the
     * bookshelf after it, on the main thread.
     */
    private class GetIpLocation extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (pdLoader != null) {
                pdLoader.show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (pdLoader != null){
                pdLoader.dismiss();
            }

            Uri targetUri = null;

            Intent intent = getIntent();
            targetUri = intent.getData();

            // A stored app-link Uri from FBEventsHandler replaces the launch intent's data and is
            // then cleared, so it is used only once.
            if (FBEventsHandler.getAppLinkUri() != null)
            {
                targetUri = FBEventsHandler.getAppLinkUri();
                FBEventsHandler.setAppLinkUri(null);
            }

            String classToLoad = intent.getStringExtra(SHORTCUT_EXTRA_NAME);
            Intent bkShelfIntent = new Intent(mContext, BookStoreActivity.class);
            bkShelfIntent.putExtra("IsBundleShelf",isStandaloneApp());
            bkShelfIntent.putExtra("targetClass", classToLoad);
            bkShelfIntent.putExtra("NAVIGATION_URL", targetUri);
            startActivity(bkShelfIntent);
            // This path always finishes the activity, with no IS_BLACKBERRY check.
            finish();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * enableEncryption is read from resources when the task is created, so onPreExecute,
     * doInBackground and onPostExecute all see the same value, and the helper built in
     * onPreExecute exists whenever doInBackground uses it.
     */
    private class SetupDownloadedBooks extends AsyncTask<Void, Void, Void> {
        EncryptDecryptUtils encrypt;
        Boolean encryptionTransferCompleted = false;
        boolean enableEncryption = getResources().getBoolean(R.bool.enableEncryption);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (enableEncryption) {
                encrypt = new EncryptDecryptUtils(mContext);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (enableEncryption) {
                // The migration runs once: for each book id that booksViewModel returns for status
                // 2, the files under the app's files directory are synced, and then the preference
                // is marked done so later launches skip this loop.
                encryptionTransferCompleted = MBlurbUtils.getEncryptionStatusPref(mContext);
                if (!encryptionTransferCompleted) {
                    List<String> ids = booksViewModel.getBookIdByStatus(2);
                    if (ids != null) {
                        for (String bookid : ids) {
                            String path = mContext.getFilesDir().getAbsolutePath() + File.separator + bookid;
                            File target = new File(path);
                            encrypt.syncFilesToOldFolder(target, bookid, true);
                        }
                    }
                    MBlurbUtils.updateEncryptionStatusPref(mContext, true);
                }

                // Reading the preferences and setting up the encryption library run on every
                // launch when encryption is enabled, not only after the migration.
                new EncryptDecryptUtils(mContext).readToSharedPreferences(mContext);
                encrypt.setUpConceal();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The tag-manager load, and so navigation, starts here whether encryption is on or
            // off, and only after the background work has finished.
            super.onPostExecute(aVoid);
            if (enableEncryption) {
                if (!encryptionTransferCompleted) {
                    encryptionTransferCompleted = MBlurbUtils.getEncryptionStatusPref(mContext);
                }
            }
            //open activity
            setUpGoogleTagmanager();

        }
    }
}
