/*
 * Runs a help screen where the user writes a problem report, optional steps to recreate it and, if
 * not signed in with an email, a contact email, then submits these together with diagnostic files.
 * onCreate finds and themes the views, sets up the web view and its form bridge, dumps two
 * shared-preference stores to a cache file, and asks for storage permission before starting log
 * listing. On send, onClick validates the input and createFormData turns it into a hand-built JSON
 * string. sendLogAsEmail then, on a background thread, gathers the log, the preference dump, a
 * database backup and per-book extras copies, zips them with AES encryption, posts them with the
 * text through SocialLayer, and reports the reply on the UI thread. The progress bar's visibility
 * works as the busy flag for both the web form bridge and the send button.
 */
package net.dravafen.papertrell.bookshelf;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import net.dravafen.papertrell.async.GetStoreShelfSettingsAsync;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.DatabaseHelper;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PButton;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.MapUtils;
import net.dravafen.papertrell.utils.PermissionUtil;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

import static net.dravafen.papertrell.baselibrary.BookShelfTheme.BOOKSHELF_THEME_COLOUR;
import static net.dravafen.papertrell.baselibrary.BookShelfTheme.HEADER_TEXT_COLOR;
import static net.dravafen.papertrell.baselibrary.BookShelfTheme.SHELF_BACKGROUND;

/**
 * Implements OnClickListener so the send button, whose id init replaces with BTN_SEND, routes its
 * clicks to onClick.
 */
public class SupportActivity extends PapyrusBaseLibraryActivity implements View.OnClickListener {

    WebView wvFreeFlowContentView;
    PTextView tvHeader;
    PTextView tvCommentHeader;
    PTextView tvCommentSubHeader;
    PTextView tvRecentHeader;
    PTextView tvRecentSubHeader;
    PTextView tvEmailHeader;
    EditText etComments;
    EditText etRecentChanges;
    EditText etEmail;
    ProgressBar pdDialog;
    ImageView ivHeaderBG;
    ImageView ivBackground;
    FrameLayout fltopbar;
    LinearLayout llProgress;
    /**
     * Built up by createFormData from the comment and steps fields.
     */
    String emailBody = "";
    String emailId = "";
    /**
     * Rationale passed to PermissionUtil with request code 10, both when asking for storage access
     * and in the snackbar shown after a denial.
     */
    String permDescription = "We need access to your storage to have a better insight about your issue.";

    /**
     * Script run after each page load. It hooks submit on every form and click on every input of
     * type button. On either event it collects name=value pairs from the first form's inputs and
     * textareas, skipping submit, reset and button types, and prefixes them with the method. The
     * string goes to the HTMLOUT bridge. Example: a form holding commenttext "hi" gives
     * "method=get&commenttext=hi".
     */
    private static final String jsInjectCode = "function parseForm(event) {" +
            "    var form = this;" + "    if (this.tagName.toLowerCase() != 'form')" +
            "        form = this.form;" +
            "    var data = '';" +
            "    if (!form.method)" +
            "  form.method = 'get';" +
            "    data += 'method=' + form.method;"
            +
            "    var inputs = document.forms[0].getElementsByTagName('input');"
            + "    for (var i = 0; i < inputs.length; i++) {"
            + "         var field = inputs[i];"
            + "         if (field.type != 'submit' && field.type != 'reset' && field.type != 'button')"
            + "             data += '&' + field.name + '=' + field.value;"
            + "    }"
            + "    var inputs = document.forms[0].getElementsByTagName('textarea');"
            + "    for (var i = 0; i < inputs.length; i++) {"
            + "         var field = inputs[i];"
            + "         if (field.type != 'submit' && field.type != 'reset' && field.type != 'button')"
            + "              data += '&' + field.name + '=' + field.value;"
            + "    }" +
            "    window.HTMLOUT.processFormData(data);" +
            "}" +
            "for (var form_idx = 0; form_idx < document.forms.length; ++form_idx)" +
            "    document.forms[form_idx].addEventListener('submit', parseForm, false);"
            +
            "var inputs = document.getElementsByTagName('input');" +
            "for (var i = 0; i < inputs.length; i++) {" +
            "    if (inputs[i].getAttribute('type') == 'button')" +
            "        inputs[i].addEventListener('click', parseForm, false);" +
            "}";

    /**
     * Set to this in onCreate before init runs; helpers and the background send thread use it.
     */
    Context mContext;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance closes at once instead of rebuilding the form.
        if (savedInstanceState != null) {
            this.finish();
            return;
        }
        // Entry animation pair; onBackPressed uses the matching _2 pair on exit.
        this.overridePendingTransition(R.animator.next_activity_in_1, R.animator.current_activity_out_1);
        setContentView(R.layout.activity_support);

        //Status Bar Color Implementation
        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            // Fullscreen is cleared and a translucent, theme-coloured status bar is set; init then
            // pads clParent by the status bar height so content starts below it.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setStatusBarColor(BOOKSHELF_THEME_COLOUR);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // mContext must be set before init, which passes it to MBlurbUtils. init must also run
        // before configUI and setColors, which use the views it finds. setWebSettings runs before
        // loadWebView so the client and bridge exist before the page loads.
        mContext = this;
        init();
        configUI();
        setWebSettings();
        loadWebView();
        startListingFiles();
    }

    /**
     * Creating and listing the log file happen only when askForPermissionIfNeeded returns false.
     * Otherwise the answer arrives in onRequestPermissionsResult under code 10, which calls back
     * here on grant.
     */
    private void startListingFiles() {
        if (!PermissionUtil.askForPermissionIfNeeded(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, permDescription, 10)) {
            CustomLog.createCustomLogFile();
            CustomLog.startListingFiles(mContext);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one permission is requested under code 10, so only the first result is read. A
        // grant re-enters startListingFiles; a denial shows the snackbar with the rationale.
        if (requestCode == 10) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startListingFiles();
            } else {
                PermissionUtil.showSnackBar(mContext, permissions[0], permDescription, requestCode);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    //Back key handling
    @Override
    public void onBackPressed() {
        // finish comes first so the _2 exit animation applies to this closing.
        this.finish();
        this.overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
    }

    /**
     * Same as the back key, in the public View-taking form that an XML onClick attribute can call.
     */
    public void onBackPressed(View v) {
        onBackPressed();
    }

    //handling statusbar
    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, so the height then
        // stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void init() {
        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            // The theme colour fills the padded strip under the translucent status bar, and the
            // padding keeps content below it.
            findViewById(R.id.clParent).setBackgroundColor(BOOKSHELF_THEME_COLOUR);
            findViewById(R.id.clParent).setPadding(0, getStatusBarHeight(), 0, 0);
        }

        tvHeader = (PTextView) this.findViewById(R.id.tvHeader);
        fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
        ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        tvCommentHeader = (PTextView) findViewById(R.id.tvCommentHeader);
        tvCommentHeader.setTypeFace(10);
        tvCommentSubHeader = (PTextView) findViewById(R.id.tvCommentSubHeader);
        tvRecentHeader = (PTextView) findViewById(R.id.tvRecentHeader);
        tvRecentHeader.setTypeFace(10);
        tvRecentSubHeader = (PTextView) findViewById(R.id.tvRecentSubHeader);
        etComments = (EditText) findViewById(R.id.etComments);
        etRecentChanges = (EditText) findViewById(R.id.etRecentChanges);
        etEmail = (EditText) findViewById(R.id.etEmail);
        tvEmailHeader = (PTextView) findViewById(R.id.tvEmailHeader);
        tvEmailHeader.setTypeFace(10);
        btnSend = (PButton) findViewById(R.id.btnSend);
        // Replaces the layout id with 1 so onClick can compare against the constant. After this,
        // findViewById(R.id.btnSend) no longer finds the button.
        btnSend.setId(BTN_SEND);
        btnSend.setOnClickListener(this);
        btnSend.setBackgroundColor(BOOKSHELF_THEME_COLOUR);

        // Users signed in with an email do not see the email field. onClick then skips email
        // validation and leaves Email out of the map.
        if (MBlurbUtils.isLoggedInWithEmail(mContext)) {
            tvEmailHeader.setVisibility(View.GONE);
            etEmail.setVisibility(View.GONE);
        }

        llProgress = (LinearLayout) findViewById(R.id.llProgress);
        pdDialog = (ProgressBar) findViewById(R.id.pddialog);
        // Hidden at start. pdDialog visibility later marks a submission in flight, and
        // FormDataInterface checks it.
        llProgress.setVisibility(View.GONE);
        pdDialog.setVisibility(View.GONE);
        setColors();

    }

    /**
     * Each background is changed only if it is a GradientDrawable. mutate() gives this view its
     * own copy, so other views sharing the drawable are not recoloured. The button gets a fill;
     * the text fields get a 1-pixel stroke.
     */
    private void setColors() {
        if (btnSend.getBackground() instanceof GradientDrawable) {
            GradientDrawable shapeDrawable = (GradientDrawable) (btnSend.getBackground()).mutate();
            if (shapeDrawable != null) {
                shapeDrawable.setColor(BOOKSHELF_THEME_COLOUR);
                shapeDrawable.invalidateSelf();
            }
        }
        if (etComments.getBackground() instanceof GradientDrawable) {
            GradientDrawable shapeDrawable = (GradientDrawable) (etComments.getBackground()).mutate();
            if (shapeDrawable != null) {
                shapeDrawable.setStroke(1, BOOKSHELF_THEME_COLOUR);
                shapeDrawable.invalidateSelf();
            }
        }
        if (etRecentChanges.getBackground() instanceof GradientDrawable) {
            GradientDrawable shapeDrawable = (GradientDrawable) (etRecentChanges.getBackground()).mutate();
            if (shapeDrawable != null) {
                shapeDrawable.setStroke(1, BOOKSHELF_THEME_COLOUR);
                shapeDrawable.invalidateSelf();
            }
        }
        if (etEmail.getBackground() instanceof GradientDrawable) {
            GradientDrawable shapeDrawable = (GradientDrawable) (etEmail.getBackground()).mutate();
            if (shapeDrawable != null) {
                shapeDrawable.setStroke(1, BOOKSHELF_THEME_COLOUR);
                shapeDrawable.invalidateSelf();
            }
        }
    }

    /**
     * Set the web view settings, javascript and all
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    private void setWebSettings() {

        // All web setup is skipped while wvFreeFlowContentView is null.
        WebSettings setting = null;
        if (wvFreeFlowContentView != null) {
            Utils.fixJellyBeanWebviewIssues(wvFreeFlowContentView);
            setting = wvFreeFlowContentView.getSettings();
            setting.setJavaScriptEnabled(true);
            // Plugin state is only set below API level 18.
            if (PapyrusConst.DEVICE_API_LEVEL < 18) {
                setting.setPluginState(WebSettings.PluginState.ON);
            }
            setting.setJavaScriptEnabled(true);
            // Exposes FormDataInterface to page scripts as window.HTMLOUT, the name the injected
            // script calls.
            wvFreeFlowContentView.addJavascriptInterface(new FormDataInterface(), "HTMLOUT");
            setting.setAllowFileAccess(true);

            wvFreeFlowContentView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation stays in this web view. The progress bar shows until
                    // onPageFinished hides it, and returning true marks the URL as handled here.
                    pdDialog.setVisibility(View.VISIBLE);
                    llProgress.setVisibility(View.VISIBLE);
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The hook script is wrapped in an immediately invoked function and run
                    // through a javascript: URL after every load, so forms on each newly loaded
                    // page are hooked too.
                    super.onPageFinished(view, url);
                    // Inject JS into HTML page
                    view.loadUrl("javascript:(function() { "
                            + jsInjectCode
                            + "})()");
                    pdDialog.setVisibility(View.GONE);
                    llProgress.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Load the web view page
     */
    private void loadWebView() {
        if (wvFreeFlowContentView != null) {
            // Support page bundled in the app's assets.
            wvFreeFlowContentView.loadUrl("file:///android_asset/support.html");
        }

        // Both stores are appended to the same cache file, which sendLogAsEmail later adds to the
        // zip. Because the file is opened in append mode, it grows on each visit to this screen.
        File popupBaseFile = getPreferencesDumpFile();
        saveSharedPreferencesToFile(popupBaseFile, "SharedPreference");
        saveSharedPreferencesToFile(popupBaseFile, "papertrell.pref.custombookshelf");
    }

    private File getPreferencesDumpFile() {
        // Cache-directory file, name spelled as the code has it.
        return new File(mContext.getCacheDir(), "SharedPrefernce.txt");
    }

    private class FormDataInterface {

        @JavascriptInterface
        public void processFormData(String s) {
            // Nothing is sent unless the network check passes. A visible progress bar means a
            // submission is under way, so a repeat submit only gets a toast. Otherwise the query
            // string becomes a map and goes through the same createFormData and send path as the
            // button.
            if (Utils.checkNetworkAndShowToast(mContext, true)) {
                if (pdDialog != null && pdDialog.getVisibility() == View.VISIBLE) {
                    Utils.showToast(mContext, "Your complaint/feedback is being submitted. Please wait.");
                } else {
                    Map<String, String> map = MapUtils.convertToMap(s);
                    sendLogAsEmail(createFormData(map));
                }
            }
        }
    }

    private void configUI() {

        tvHeader.setText(this.getResources().getText(R.string.bs_slide_menu_item_help));
        tvHeader.setTextColor(HEADER_TEXT_COLOR);

        ImageView ivHeaderInnerView = (ImageView) this.findViewById(R.id.ivHeaderInnerView);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivHeaderInnerView.getLayoutParams();
        // The inner header is the top bar height less 3 dp. Example: a 56 px bar at density 2.0
        // gives 56 - 6 = 50 px. The view is then hidden.
        lp.height = (int) (PapyrusConst.layoutHeights.getTopBarHeight() - (3 * PapyrusConst.DISPLAY_DENSITY));
        ivHeaderInnerView.setLayoutParams(lp);
        ivHeaderInnerView.setVisibility(View.GONE);
        fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
        // A value starting with '#' is parsed as a colour. Any other value is a file name under
        // the bookshelf base directory, loaded with Glide at screen width.
        if (SHELF_BACKGROUND != null) {
            if (SHELF_BACKGROUND.startsWith("#")) {
                ivBackground.setBackgroundColor(Color.parseColor(SHELF_BACKGROUND));
            } else {
                String mStoreBookLibraryUrl = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + SHELF_BACKGROUND;
                File mStoreBookLibraryUrlImage = new File(mStoreBookLibraryUrl);

                GlideLib lib = new GlideLib(mContext, mStoreBookLibraryUrlImage, PapyrusConst.SCREEN_WIDTH, null);
                lib.loadImageInto(ivBackground, new GlideListener() {

                    @Override
                    public void onLoadingStarted() {
                    }

                    @Override
                    public void onLoadingFailed(GlideException e, Object model, Target target,
                                                boolean isFirstResource, ImageView imageView) {
                    }

                    @Override
                    public void onLoadingComplete(Bitmap imageBitmap, int height, int width) {
                        // Only a non-null bitmap that is not recycled is set. On failure the
                        // background is left as it was.
                        if (null != imageBitmap && !imageBitmap.isRecycled()) {
                            ivBackground.setImageBitmap(imageBitmap);
                            imageBitmap = null;
                        }
                    }
                });
            }
        }
        BookShelfTheme.SetHeader(ivHeaderBG, ivHeaderInnerView);
    }

    /**
     * Builds the request JSON by hand, starting with Type Support. Only three keys are mapped:
     * commenttext becomes Comments and Steps_to_recreate becomes RecentChanges, both Uri-encoded,
     * and a key matching Email in any case becomes Email, inserted as typed. Other keys are
     * ignored, and field order follows the map's iteration order. Example: {commenttext="a b"}
     * gives {"Type" : "Support","Comments":"a%20b","DeviceInfo":"..."}.
     */
    private String createFormData(Map<String, String> map) {
        String formData = "{\"Type\" : \"Support\"";
        for (HashMap.Entry<String, String> entrySet : map.entrySet()) {
            //Key
            String key = entrySet.getKey();
            //Value of Key
            String value = entrySet.getValue();
            if (!TextUtils.isEmpty(key) && key.equals("commenttext")) {
                // formData already holds the Type entry, so this test always passes and every
                // field gets a leading comma.
                if (formData.length() > 1) {//Checking length >1 is for "{"
                    formData += ",";
                }
                // The comment text goes in front of whatever emailBody already holds. Steps text
                // is appended after it under its own heading.
                emailBody = value + emailBody + "\n\n ";
                formData += "\"Comments\":\"" + Uri.encode(value) + "\"";
            } else if (!TextUtils.isEmpty(key) && key.equals("Steps_to_recreate")) {
                if (formData.length() > 1) {//Checking length >1 is for "{"
                    formData += ",";
                }
                emailBody = emailBody + "\nSteps to recreate :- \n\n ";
                emailBody = emailBody + value + "\n\n ";
                formData += "\"RecentChanges\":\"" + Uri.encode(value) + "\"";
            } else if (!TextUtils.isEmpty(key) && key.equalsIgnoreCase("Email")) {
                if (formData.length() > 1) {//Checking length >1 is for "{"
                    formData += ",";
                }
                formData += "\"Email\":\"" + value + "\"";
            }
        }

		/* to add other device related information */
        if (formData.length() > 1) {//Checking length >1 is for "{"
            formData += ",";
        }
        // "\\n" in Java puts a backslash-n escape into the JSON text rather than a raw newline.
        formData += "\"DeviceInfo\":\"" + "\\nManufacturer - " + Build.MANUFACTURER
                + "\\nDevice Model - " + Build.MODEL + "\\nID - " + Build.ID
                + "\\nDisplay - " + Build.DISPLAY + "\\n Build.VERSION.SDK_INT - " + Build.VERSION.SDK_INT
                + "\\n Build.VERSION.RELEASE - " + Build.VERSION.RELEASE + "\\n Build.VERSION.INCREMENTAL - "
                + Build.VERSION.INCREMENTAL + "\\n Build.VERSION.HOST - " + Build.HOST + "\\n Build.VERSION.BRAND - "
                + Build.BRAND + "\\n Total Device Ram - " + Utils.getTotalRam(mContext) + "\\n Total Internal Storage - " + Utils.getTotalInternalMemorySize()
                + "\\n Available Internal Storage - " + Utils.getAvailableInternalMemorySize() + "\\n Total External Storage - " + Utils.getTotalExternalMemorySize()
                + "\\n Available External Storage - " + Utils.getAvailableExternalMemorySize()
                + "\\n Build.VERSION.HOST - " + Build.HOST + "\"";

        formData += "}";

        return formData;
    }

    /**
     * Runs the whole send on a new thread. It relists logs, starts the shelf-settings task without
     * waiting for it, collects existing diagnostic files and makes temporary per-book copies. It
     * then zips everything, deletes the temporary copies and the custom log, posts the text with
     * the zip, and shows the outcome on the UI thread.
     */
    public void sendLogAsEmail(final String userTextJson) {
        Thread thread = new Thread(new Runnable() {

            public void run() {
                String logFilePath = "";
                CustomLog.startListingFiles(mContext);

                ArrayList<String> sourceFiles = new ArrayList<String>();
                String libraryName = mContext.getString(R.string.app_name);
                // The task goes to the thread pool when Utils allows, otherwise to plain execute.
                // It is not awaited, so it may finish before or after the zip is built.
                if (Utils.doExecuteOnExecutor()) {
                    new GetStoreShelfSettingsAsync(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new GetStoreShelfSettingsAsync(mContext).execute();
                }
                // Both paths sit at the external storage root, which needs the storage permission
                // asked for in startListingFiles.
                String zipContents = Environment.getExternalStorageDirectory() + "/TrellLog.zip";
                logFilePath = Environment.getExternalStorageDirectory() + "/TrellLog.txt";

                File newFile = new File(logFilePath);
                // canRead is false for a missing file, so this adds the log only when it exists.
                if (newFile.exists() || newFile.canRead())
                    sourceFiles.add(logFilePath);

                String popupBasePath = getPreferencesDumpFile().getAbsolutePath();
                // The preference dump is added without a check; zipContentsWithPwd drops any path
                // that does not exist.
                sourceFiles.add(popupBasePath);
                // Runs before the PapyrusDb_backup.db existence check below.
                exportDbToSdCard();


                List<String> mBookIdToExecute = getDownloadedBooks();
                if (mBookIdToExecute != null && mBookIdToExecute.size() > 0) {

                    for (String bookId : mBookIdToExecute) {
                        // For each downloaded book, its PapertrellExtras.sqlite is copied to a
                        // bookId-prefixed name in the same folder, so every book's copy has a
                        // distinct file name. Example: book 42 gives
                        // .../42/42PapertrellExtras.sqlite. deleteLogs removes these copies
                        // afterwards.
                        File extraFile = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookId + File.separator + "PapertrellExtras.sqlite");
                        File extraBackUpFile = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookId + File.separator + bookId + "PapertrellExtras.sqlite");


                        if (extraFile.exists()) {
                            try {
                                copy(extraFile, extraBackUpFile);
                                sourceFiles.add(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookId + File.separator + bookId + "PapertrellExtras.sqlite");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                String path = FileUtils.getSDCardPathWithoutChecksumOf("PapyrusDb_backup.db");
                File pDb = new File(path);
                if (pDb.exists()) {
                    sourceFiles.add(FileUtils.getSDCardPathWithoutChecksumOf("PapyrusDb_backup.db"));
                }

                // The zip must be built before deleteLogs. Reversing the order would drop the
                // per-book copies and the custom log from the archive.
                zipContentsWithPwd(sourceFiles, zipContents);
                deleteLogs(mBookIdToExecute);
                Uri path1 = Utils.getFileUri(mContext, logFilePath);
                HashMap<String, String> map = new HashMap<>();
                map.put("UserTextJson", userTextJson);
                // The file is attached only if the archive exists, because zipContentsWithPwd
                // swallows ZipException and may leave none.
                if (new File(zipContents).exists()) {
                    map.put("file", zipContents);
                }


                // The network call blocks this background thread, not the UI.
                InputStream response = SocialLayer.postSupportForm(map, MBConst.ACCESS_TOKEN);

                // View changes must run on the main thread, so the result is handled there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the progress bar, which also clears the busy flag, and re-enables
                        // the button. If the reply parses into exactly three values, the Message
                        // value is shown and all fields are cleared. Otherwise the default failure
                        // text is shown.
                        if (pdDialog != null) {
                            llProgress.setVisibility(View.GONE);
                            pdDialog.setVisibility(View.GONE);
                            btnSend.setClickable(true);
                            //In the below array the first element is statuscode, the second element is status and the third element is message
                            String[] resultArray = {"StatusCode", "Status", "Message"};
                            String status = "Failed to submit your request. Check your network connection and try again.";
                            if (response != null) {
                                String[] value = XMLUtils.getDocNodeValue(response, resultArray, false);
                                if (value != null && value.length == 3) {
                                    status = value[2];
                                    etComments.setText("");
                                    etEmail.setText("");
                                    etRecentChanges.setText("");
                                }
                            }
                            Toast.makeText(mContext, status, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    private void exportDbToSdCard() {

        DatabaseHelper.exportDbToPath(mContext);
    }

    /**
     * Copies in 1 KB chunks until read reports end of stream, replacing any existing dst.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Any old archive is deleted first so zip4j builds a fresh one instead of adding to it.
     * Entries use normal deflate with AES-256 encryption. A ZipException is printed and swallowed,
     * so the caller checks for the file afterwards.
     */
    private void zipContentsWithPwd(ArrayList<String> sourceFiles, String logFilePath) {

        try {

            if (new File(logFilePath).exists()) {
                new File(logFilePath).delete();
            }

            ArrayList<File> files = new ArrayList<>();
            ZipFile zipFile = new ZipFile(logFilePath);
            ZipParameters parameters = new ZipParameters();

            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword("ZIP_PASSWORD_PLACEHOLDER");
            // Paths that do not exist are skipped.
            for (int i = 0; i < sourceFiles.size(); i++) {
                if (new File(sourceFiles.get(i)).exists())
                    files.add(new File(sourceFiles.get(i)));
            }
            zipFile.addFiles(files, parameters);

        } catch (ZipException e) {
            e.printStackTrace();
        }
    }


    //Stores SharedPreference data to a file
    private boolean saveSharedPreferencesToFile(File dst, String powPreferenceName) {
        boolean res = false;
        Context context = mContext;
        ObjectOutputStream output = null;


        try {

            // true opens the file in append mode, so the second store follows the first.
            output = new ObjectOutputStream(new FileOutputStream(dst, true));
            SharedPreferences pref =
                    context.getSharedPreferences(powPreferenceName, Context.MODE_PRIVATE);
            String keyAndValues = "";
            for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();
                keyAndValues = key + " : - " + v;
                output.write('\n');
                output.write(keyAndValues.getBytes("UTF-8"));
                output.write('\n');
            }
            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Returns the ids of books with status 2 from booksViewModel. Any exception yields null, which
     * both callers treat as no books.
     */
    private List<String> getDownloadedBooks() {

        List<String> mBooksIds = null;
        try {
            mBooksIds = booksViewModel.getBookIdByStatus(2);
        } catch (Exception e) {
        }
        return mBooksIds;
    }

    /**
     * Removes the custom log through CustomLog and each bookId-prefixed copy made in
     * sendLogAsEmail; the original extras files are untouched.
     */
    private void deleteLogs(List<String> mBooksId) {
        CustomLog.deleteCustomLogFile();
        if (mBooksId != null && mBooksId.size() > 0) {

            for (String bookId : mBooksId) {
                File extraBackUpFile = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookId + File.separator + bookId + "PapertrellExtras.sqlite");
                if (extraBackUpFile.exists()) {
                    extraBackUpFile.delete();
                }
            }
        }
    }


    PButton btnSend;
    /**
     * Id given to the send button in init.
     */
    private final int BTN_SEND = 1;


    @Override
    public void onClick(View v) {
        // An empty comment only turns the hint red and sends nothing. Otherwise, after the network
        // check, signed-in users skip email validation. For others, if loginValidation returns
        // either of the two messages below, that message is shown as a toast and nothing is sent.
        if (v.getId() == BTN_SEND) {
            boolean isPaperTrell = MBlurbUtils.isLoggedInWithEmail(mContext);
            if (TextUtils.isEmpty(etComments.getText())) {
                etComments.setHint("Please enter your issue/suggestions here.");
                etComments.setHintTextColor(Color.RED);
            } else if (Utils.checkNetworkAndShowToast(mContext, true)) {
                String emailValidation = Utils.loginValidation(etEmail.getText().toString().trim());
                if (isPaperTrell || (!emailValidation.equalsIgnoreCase("Email cannot be empty") && ! emailValidation.equalsIgnoreCase("Email is invalid"))) {
                    // Shows the progress bar and blocks the button until the UI callback in
                    // sendLogAsEmail restores both. The map keys are the ones createFormData
                    // recognises.
                    llProgress.setVisibility(View.VISIBLE);
                    pdDialog.setVisibility(View.VISIBLE);
                    btnSend.setClickable(false);
                    Map<String, String> map = new HashMap<>();
                    map.put("commenttext", etComments.getText().toString());
                    map.put("Steps_to_recreate", etRecentChanges.getText().toString());

                    if (!isPaperTrell) map.put("Email", etEmail.getText().toString());
                    sendLogAsEmail(createFormData(map));
                } else {
                    Utils.showToast(mContext, emailValidation);
                }
            }
        }
    }
}
