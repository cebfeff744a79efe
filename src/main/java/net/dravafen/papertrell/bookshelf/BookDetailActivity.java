/*
 * Shows the detail page for one bookshelf title and lets the user act on it: download, sample,
 * update, open, delete, share, subscribe or restore a purchase. Details come from
 * GetTitleDetailsAsynch, which first parses a cached XML file and then, when online, fetches the
 * server copy; it reparses and rewrites the cache only when the text differs, and reconciles the
 * local Books record's status and checksum. Each parse rebuilds titleObject and publishes a
 * progress update that drives displayBookDetails. That method feeds the title's download status to
 * setButtonStatus, which picks the visible buttons. Download progress and status changes arrive
 * through the BookView listener and reach the views through updateBookInDetail. Several static
 * fields (bookID, SAMPLECLICKED, isActivityActive, the weak self reference) are shared by all
 * instances, and isActivityActive gates view updates so results arriving while the page is paused
 * or leaving are not drawn.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.bookshelfparser.DetailsXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleDetailData;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.CustomDialog;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.inapp.common.InAppPurchase;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.InAppProductIds;
import net.dravafen.papertrell.purchase.ProductPriceHandler;
import net.dravafen.papertrell.purchase.PurchaseHandler;
import net.dravafen.papertrell.purchase.PurchaseStates;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.util.NewsLetterSignUp;
import net.dravafen.papertrell.util.NotificationHelper;
import net.dravafen.papertrell.utils.BlurBuilder;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.OnTouchScaleAnimator;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

import org.dom4j.Node;

/**
 * This Activity is used to handle the book detail page etc.
 */
public class BookDetailActivity extends PapyrusBaseLibraryActivity implements ShareListAdaptter.OnActivityInteractionListener,
        SimpleSwipeDetector.SimpleGestureListener {

    /**
     * Subfolder of the bookshelf directory where each title's detail XML is cached as
     * "<bookID>.xml". GetTitleDetailsAsynch reads that file before going online and writes the
     * server copy back to the same path.
     */
    private static final String TITLE_FOLDER_NAME = "titledetail";
    /**
     * Key of the title id inside the "BundleExtra" bundle of the launching intent. init and
     * onNewIntent read it, and the forced-login path puts it into the login bundle so the login
     * flow can bring the user back to this page for the same title.
     */
    public static final String BOOK_ID_TO_DISPLAY = "bookToDisplay";
    /**
     * The BTN_ values become the actual view ids once initListener calls setId, so the single
     * onClick listener can switch on view.getId(). After that, findViewById with the layout ids no
     * longer finds these views.
     */
    private static final int BTN_BOOK_DETAILS = 1;

    // App Button definition
    private static final int BTN_BOOK_INFO = 2;
    private static final int BTN_DOWNLOAD = 3;
    private static final int BTN_UPDATE = 4;
    private static final int BTN_OPEN = 5;
    private static final int BTN_LIKE = 6;
    private static final int BTN_COMMENT = 7;
    private static final int BTN_REMOVE_TITLE = 8;
    private static final int BTN_SAMPLE_DOWNLOAD = 9;
    private static final int BTN_SAMPLE_OPEN = 10;
    private static final int BTN_SAMPLE_UPDATE = 11;
    private static final int BTN_SHARE = 11;
    private static final int BTN_RESTORE= 14;
    private static final int BTN_SUBSCRIBE= 15;
    /**
     * Indeterminate, non-cancelable dialog created in init; setBookInfo and onDestroy dismiss it.
     */
    private ProgressDialog pdLoader;
    /**
     * The title on display. It is first taken from mapExtras when the page is opened from the
     * shelf, then replaced by a brand-new object on every successful parse in
     * GetTitleDetailsAsynch. That replacement happens on the background thread, and any view that
     * was given the older object keeps that older object.
     */
    private TitleObject titleObject;
    /**
     * Parsed detail maps from the latest XML. It is null until a parse succeeds, and while it is
     * null displayBookDetails and showDetailWV fall back to titleObject and the "description not
     * available" text.
     */
    private TitleDetailData titleDetailData = null;
    private WebView wvBookDetails;
    /**
     * Two handles to the same task type. getTitledetailsasync is the one onBackPressed cancels and
     * that most start paths assign; getTitledetailsAsync is only started by init's post-login
     * path.
     */
    private GetTitleDetailsAsynch getTitledetailsasync,getTitledetailsAsync;
    private MBRatingbar titleratingbar;
    private PTextView tvBookTitleDetail, tvBookAuthor, tvBookPrice, tvCommentsNum, tvLikesNum, tvReadersNum, tvBookUpdated, tvBookVersion, tvBookSize, tvTitleIdval,
            tvBookUpdatedInUpdate, tvBookVersionInUpdate, tvBookSizeInUpdate, tvCurrentVersion, tvUpdateVersion, tvTitleIdlbl, tvHeaderBookName,tvbookpriceexpiry,tvSubscriptionBookPrice;
    /**
     * Custom button that can switch into a cancel form; its getIsCancel state decides whether a
     * tap downloads or asks to cancel the running download.
     */
    private BookDetailDownloadButton btnDownload;
    private ImageButton ibBackbutton;
    private PTextView btnUpdate, btnOpen,btnSubscribe;
    private PTextView opensampledownload, btnsampledownload;
    private PTextView btnRemoveTitle;
    private RelativeLayout llOpenUpdateBtns;
    private RelativeLayout llLikeCommentBar, rlTopBar;
    private FrameLayout flParentLikeCommentBar;
    private LinearLayout llBookInfo, llBookUpdateInfo, llemptyLikeorComment, llTitleName_Share, llbookInfo, titleIdSet;
    private LinearLayout llLikes, llComments;
    private Bitmap blurBitmap;
    private ImageView ivBG, ivHeaderBG;
    private ShapeDrawable bgSelected;
    private RelativeLayout rlBannerContent;
    private Button btnEmptyLike;
    private Button btnEmptyComment;
    /**
     * Theme colour captured in init and written back to BookShelfTheme.BOOKSHELF_THEME_COLOUR in
     * onResume, so a change another screen makes to that shared value is reverted when this page
     * returns.
     */
    private int themeColor;
    /**
     * Action-button width in dp, chosen by actionButtonsDimensions from the screen density.
     */
    private int actionButtonWidth;
    /**
     * To track the visibility of the book info.
     */
    private boolean isInfoClicked = false;

    // Reference object of the custom webview associated with full screen video
    // view
    private View mCustomView;

    // Reference of the webview chrome client handling webview controls
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    // Placeholder to store the orientation state of the screen on FS
    private int mOriginalOrientation;

    // Placeholder to store the UI visibility of the screen on FS
    private int mOriginalSystemUiVisibility;

    /**
     * Always this activity. Helpers cast it back to PapyrusBaseLibraryActivity or Activity, so it
     * must not be replaced with the application context.
     */
    private Context mContext;

    /**
     * Static, so it outlives the instance and is overwritten by each init or onNewIntent.
     * Background tasks read it to build the cache path and to look up the stored download status.
     */
    private static String bookID = "";

    // using when user come from BookShelf
    private HashMap<String, TitleObject> mapExtras;

    /**
     * Dialog kinds understood by showALertDialog.
     */
    private final int TYPE_REMOVE_TITLE = 0;
    private final int TYPE_CANCEL_DOWNLOAD = 1;
    /**
     * Static flag that is true only between the end of onResume and the next onPause or
     * onBackPressed. Progress updates, status pushes, setButtonStatus() and the transition-end
     * callback check it before touching views.
     */
    private static boolean isActivityActive;

    /**
     * True when the launcher asked for the shared-element entry. It decides whether the cover
     * starts visible, whether the detail fetch waits for the transition, and which exit
     * onBackPressed plays; onSwipe clears it before going back.
     */
    boolean transition_2 = true;
    private static String navigationType;
    /**
     * Third field of the stored download status, kept as text. A value of "1" is handled as a
     * sample on disk (restoreBookStatus compares it with the sample checksum) and "0" as the full
     * title. It starts as "-1" until the first lookup.
     */
    String ZipStatus = "-1";
    private BookView bookView;
    /**
     * Static link set by openShareSheet and used later by onActivityClicked as the share text for
     * the chosen target.
     */
    private static String SHARE_LINK = "";
    /**
     * Copied from the one-shot global PapyrusConst.AUTO_START_DOWNLOAD in onCreate; onPostExecute
     * consumes it once details are loaded and starts a download.
     */
    private boolean autoDownload = false;
    private final int sampledownloadstatus = 0;
    /**
     * Static; true while the current or last download is the sample. setButtonStatus uses it to
     * pick sample layouts on cancel and unzip, and displayBookDetails shows prices for bundled
     * titles only while it is set.
     */
    private static boolean SAMPLECLICKED;
    /**
     * Sample checksum from the last parse. When it is non-empty, the cache pass publishes
     * SAMPLE_EXISTS, and downloadSample falls back to it for CURRENT_BOOK_CHECKSUM.
     */
    private String sampleTitleChecksum = "";
    Snackbar snackbar;
    /**
     * Full-title checksum from the last parse; downloadTitle uses it as CURRENT_BOOK_CHECKSUM when
     * the stored record has none.
     */
    private String TitleChecksum = "";
    NestedScrollView nestedScrollView;

    private TextView tvCancel;
    private CoordinatorLayout clParent;
    private boolean isDownloadedBookSample;
    /**
     * Static; set when the sample button is pressed before a sample checksum is known. The next
     * onPostExecute then retries downloadSample once and clears the flag.
     */
    private static boolean isSampleDownloadClicked;
    private ProgressBar pbloading_booninfo;
    private boolean isTablet;
    private LinearLayout llShare, llParentBtnContainer, llRestorePurchase;
    private ProgressBar titleDetailProgressBar;
    /**
     * Set by parseBundledBookXml from the bundled copy's application id and passed to the click
     * listener by triggerDownload as its sample flag. It is false for purchased titles and after
     * any parse error.
     */
    private boolean bundledSample = false;
    /**
     * Once set, by the retry snackbar or by the description page finishing, later fetches and the
     * end of animateViews leave the detail spinner hidden.
     */
    private boolean hideProgressBar = false;
    private RelativeLayout ratingbarcontainer;
    /**
     * Static weak reference to the newest instance. updateBookInDetail and the subscription dialog
     * go through it to reach a live activity without holding it strongly.
     */
    private static WeakReference<BookDetailActivity> weakReferenceBD;
    private ScaleAnimation scaleFromBottom;
    private TranslateAnimation slideFromLeft, slideFromRight, slideFromTop, slideFromBottom;
    private AnimationSet animSetRight, animSetLeft, animSetTop, animSetBottom;
    private Animation fadeInAnimation = null;
    private final Interpolator accDecInterpolator = new AccelerateDecelerateInterpolator();
    private final OnTouchScaleAnimator onTouchScaleAnimator = new OnTouchScaleAnimator();


    // To prevent showing of False views at initial case, if user enters and
    // closes in book detail for first time
    private boolean isLoadingfirst = true;
    /**
     * Set when the info tab is opened and never cleared. From then on, setButtonStatus stops
     * bringing back the remove button in the update, read and cancel-update states.
     */
    private boolean boolIsInfo = false;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    private final boolean samplefileExist = false;
    private static Timer timerProgress;
    /**
     * Call counter that only appears in a log line.
     */
    private int count = 0;

    /**
     * Builds the page in a fixed order. It records screen metrics, inflates the phone or tablet
     * layout, starts the subscription check, binds views and listeners, prepares drawables and
     * animations, and styles the header. It then starts the detail load, either after the
     * shared-element transition or right away.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() alone does not stop onCreate, so the return is what keeps the rest of the setup
        // from running on a recreated instance.
        if ( savedInstanceState != null ) {
            // App is killed for some reason. Do not load any resources here.
            finish();
            return;
        }

        mContext = this;
        // Must be set before anything reaches updateBookInDetail or the subscription dialog, since
        // both dereference this reference.
        weakReferenceBD = new WeakReference<>(this);
        DisplayUtils.setScreenConfiguration(this);
        DisplayUtils.setCurrentScreenDimension(mContext);
        isTablet = DisplayUtils.isTabletDevice(mContext);
        // Created before the layout exists so dispatchTouchEvent never meets a null detector.
        simpleSwipeDetector = new SimpleSwipeDetector(this, this);
        // The global flag is cleared at once, so only this one page auto-starts a download for a
        // given request.
        if (PapyrusConst.AUTO_START_DOWNLOAD) {
            PapyrusConst.AUTO_START_DOWNLOAD = false;
            autoDownload = true;
        }
        // Inflating a layout that contains a WebView throws InflateException when the WebView
        // provider cannot load. The catch retries once if the device reports WebView support and
        // the system WebView package is installed; otherwise it closes the page with a toast.
        try {

            if (isTablet) {
                setContentView(R.layout.book_detail_view_tablet);
            } else {
                setContentView(R.layout.book_detail_view);
            }
        } catch (InflateException inflateException) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW) && isPackageExisted("com.google.android.webview")) {
                if (isTablet) {
                    setContentView(R.layout.book_detail_view_tablet);
                } else {
                    setContentView(R.layout.book_detail_view);
                }
            } else {
                Utils.showToast(mContext, "Please install the webview");
                finish();
                return;
            }
        }

        // The subscription check runs in parallel with page setup. Its answer is only stored in
        // preferences and the bookshelf table, so views reflect it the next time
        // isSubscriptionActive is called.
        if (Utils.doExecuteOnExecutor()) {
            new VerifyUserSubscriptionAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new VerifyUserSubscriptionAsync().execute();
        }

        // Order matters. init binds the views and reads the intent, initListener needs those
        // views, initShapeDrawables must precede any setButtonState(view, true), and setUI creates
        // the rating bar that displayBookDetails fills later.
        init();
        initListener();
        initShapeDrawables();
        initAnimations();
        setUI();
        // init has already read this key, so during init it still held the previous screen's name;
        // from here on it names this page.
        Utils.saveDetails(BookDetailActivity.this.getApplicationContext(), "lastActivityName", getClass().getName());
        //To Load the detail when opened directly from library
        if(mapExtras != null){
            titleObject = mapExtras.get(bookID);
            if(titleObject != null && !bookView.isTitleImageLoaded()) {
                String imageUrl = BookView.getTitleImageUrl(titleObject.getTitleImage());
                bookView.setTitleImage(imageUrl,BookView.getCdnTitleImageUrl(titleObject.getCdnTitleImage()),mContext);
            }
        }
        // Leaves full-screen mode so the status bar shows when the app is configured for it.
        if(PapyrusConst.IS_STATUSBAR_VISIBLE){
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // With the shared-element entry, the fetch starts from the transition callbacks
        // (setupEnterAnimation, then startTitleDetailAsync); otherwise it starts here. An empty id
        // starts nothing, and the page keeps what init showed.
        if (transition_2 == true) {
            setupEnterAnimation();
        } else {
            if (bookID != null && !bookID.equals("")) {
                getTitledetailsasync = new GetTitleDetailsAsynch();
                if (Utils.doExecuteOnExecutor()) {
                    getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    getTitledetailsasync.execute();
                }
            }
        }
    }

    /**
     * Linear scan over all installed applications looking for an exact package-name match; returns
     * false when none matches.
     */
    public boolean isPackageExisted(String targetPackage){
        List<ApplicationInfo> packages;
        PackageManager pm;

        pm = getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }

    /**
     * Handles a relaunch of the running instance. The id is read from getIntent(), which still
     * returns the creating intent because setIntent is never called, while the sample flag comes
     * from the new intent. Buttons are refreshed only when a title is already loaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundleExtra = getIntent().getExtras().getBundle("BundleExtra");
        if (bundleExtra != null) {
            bookID = bundleExtra.getString(BOOK_ID_TO_DISPLAY);
        }
        Utils.Logd("process_detail","onNewIntent");
        if(titleObject!=null) {
            titleObject.SetIsSampleTitleExist(intent.getStringExtra("isSample"));
            Utils.Logd("process_detail", "onNewIntent value" + intent.getStringExtra("isSample"));
            setButtonStatus();
        }
    }

    /**
     * Reads the launch extras, binds every view, hides data-dependent text, and configures the
     * WebView and loading dialog. It then picks the first data source: a TitleObject from the
     * shelf map, a forced login screen, or an immediate detail fetch when the previous screen was
     * the login landing page.
     */
    private void init() {
        transition_2 = getIntent().getBooleanExtra("transition", false);
        // mapExtras is the shelf's map from id to title; when present it lets the cover and badges
        // show before any XML has been read.
        Bundle bundleExtra = getIntent().getExtras().getBundle("BundleExtra");
        if (bundleExtra != null) {
            bookID = bundleExtra.getString(BOOK_ID_TO_DISPLAY);
            navigationType = bundleExtra.getString(PapyrusConst.NAVIGATION_TYPE);
            mapExtras = (HashMap<String, TitleObject>) bundleExtra.get("hashMapExtra");
        }
        clParent = (CoordinatorLayout) findViewById(R.id.clParent);
        nestedScrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);

        nestedScrollView.setSmoothScrollingEnabled(true);
        nestedScrollView.setNestedScrollingEnabled(true);
        ibBackbutton = (ImageButton) findViewById(R.id.ibbackbutton);
        llbookInfo = (LinearLayout) findViewById(R.id.llbookInfo);
        llRestorePurchase = (LinearLayout) findViewById(R.id.llRestorePurchase);
        llTitleName_Share = (LinearLayout) findViewById(R.id.llTitleName_Share);
        ibBackbutton.setOnClickListener(view -> onBackPressed());

        pbloading_booninfo = (ProgressBar) findViewById(R.id.pbloading_booninfo);
        rlTopBar = (RelativeLayout) findViewById(R.id.rltopbar);
        tvHeaderBookName = (PTextView) findViewById(R.id.tvheaderbookname);

        ivBG = (ImageView) findViewById(R.id.ivbackground);
        rlBannerContent = (RelativeLayout) findViewById(R.id.rlbannercontent);

        bookView = (BookView) findViewById(R.id.ivbookiconview);

        bookView.hideShadows();
        bookView.hideInfo();
        // Badges come from the shelf's copy of the title. The audio badge is hidden for non-audio
        // titles, the ebook badge shows only for ebooks, and at download status 2 the extra badge
        // shows only when the zip status is 1.
        if (mapExtras != null) {
            if ((bookID != null) && (!bookID.isEmpty())) {
                TitleObject titleObject = mapExtras.get(bookID);
                if (titleObject != null) {
                    if (titleObject.getTitleType() != PapyrusConst.TitleType.AUDIO.getValue()) {
                        bookView.hideAudioBadge(true);
                    }
                    if (titleObject.getTitleType() == PapyrusConst.TitleType.EBOOK.getValue()) {
                        bookView.setEbookBadgeVisibility(View.VISIBLE);
                    } else {
                        bookView.setEbookBadgeVisibility(View.GONE);
                    }
                    if(titleObject.getDownloadStatus() == 2) {
                        bookView.setBadgeVisibility(titleObject.getZipStatus() == 1);
                    }
                }
            }
        }

        // tvCancel exists only in the phone layout.
        if (!PapyrusConst.IS_TABLET) {
            tvCancel = (TextView) findViewById(R.id.tvCancel);
        }

        // With the shared-element entry, the cover must be visible from the start so the
        // transition has a target; otherwise it stays invisible until animateViews reveals it.
        if (transition_2 == true) {
            bookView.setVisibility(View.VISIBLE);
            bookView.ivbookicon.setVisibility(View.VISIBLE);
        } else {
            bookView.setVisibility(View.INVISIBLE);
            bookView.ivbookicon.setVisibility(View.INVISIBLE);
        }
        tvBookTitleDetail = (PTextView) findViewById(R.id.tvbooktitledetail);
        tvBookAuthor = (PTextView) findViewById(R.id.tvbookauthor);
        tvBookPrice = (PTextView) findViewById(R.id.tvbookprice);
        tvbookpriceexpiry = (PTextView) findViewById(R.id.tvbookpriceexpiry);
        tvSubscriptionBookPrice = (PTextView) findViewById(R.id.tvbooksubscribedPrice);

        llOpenUpdateBtns = (RelativeLayout) findViewById(R.id.llopenupdatebtns);
        ratingbarcontainer = (RelativeLayout) findViewById(R.id.ratingbarcontainer);
        btnOpen = (PTextView) findViewById(R.id.btnopen);
        btnUpdate = (PTextView) findViewById(R.id.btnupdate);
        btnDownload = (BookDetailDownloadButton) findViewById(R.id.btndownload);
        btnSubscribe = (PTextView) findViewById(R.id.btnSubscribe);
        setButtonState(btnSubscribe, false);
        btnSubscribe.setVisibility(View.GONE);

        flParentLikeCommentBar = (FrameLayout) findViewById(R.id.flparentlikecommentbar);
        llemptyLikeorComment = (LinearLayout) findViewById(R.id.llemptylikesorcomments);
        btnEmptyLike = (Button) findViewById(R.id.btnemptylike);
        btnEmptyComment = (Button) findViewById(R.id.btnemptycomment);
        llLikeCommentBar = (RelativeLayout) findViewById(R.id.lllikecommentbar);
        llLikes = (LinearLayout) findViewById(R.id.lllikes);
        llComments = (LinearLayout) findViewById(R.id.llcomments);
        tvLikesNum = (PTextView) findViewById(R.id.tvlikesnum);
        tvCommentsNum = (PTextView) findViewById(R.id.tvcommentsnum);
        tvReadersNum = (PTextView) findViewById(R.id.tvreadersnum);
        tvBookUpdated = (PTextView) findViewById(R.id.tvbookupdated);
        tvBookVersion = (PTextView) findViewById(R.id.tvbookversion);
        tvBookSize = (PTextView) findViewById(R.id.tvbooksize);
        tvBookUpdatedInUpdate = (PTextView) findViewById(R.id.tvbookupdatedinupdate);
        tvBookVersionInUpdate = (PTextView) findViewById(R.id.tvbookversioninupdate);
        tvBookSizeInUpdate = (PTextView) findViewById(R.id.tvbooksizeinupdate);
        tvCurrentVersion = (PTextView) findViewById(R.id.tvcurrentversion);
        tvUpdateVersion = (PTextView) findViewById(R.id.tvupdateversion);
        //titleId views
        titleIdSet = (LinearLayout) findViewById(R.id.titleIdSet);
        tvTitleIdval = (PTextView) findViewById(R.id.tvTitleIdval);
        tvTitleIdlbl = (PTextView) findViewById(R.id.tvTitleIdlbl);

        llBookInfo = (LinearLayout) findViewById(R.id.llbookinfo);
        llParentBtnContainer = (LinearLayout) findViewById(R.id.llparentbtncontainer);
        ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
        llBookUpdateInfo = (LinearLayout) findViewById(R.id.llbookupdateinfo);
        btnRemoveTitle = (PTextView) findViewById(R.id.btnremovetitle);
        btnsampledownload = (PTextView) findViewById(R.id.btnsampledownload);
        opensampledownload = (PTextView) findViewById(R.id.opensampledownload);
        llShare = (LinearLayout) findViewById(R.id.llshare);
        titleDetailProgressBar = (ProgressBar) findViewById(R.id.titleDetailProgressBar);
        // On the transition path, startTitleDetailAsync reveals these containers; without the
        // transition nothing else does, so they are shown here.
        if (!transition_2) {
            if (isTablet) {
                ratingbarcontainer.setVisibility(View.VISIBLE);
                llShare.setVisibility(View.VISIBLE);
            }
            llbookInfo.setVisibility(View.VISIBLE);
            ivBG.setVisibility(View.VISIBLE);
            rlTopBar.setVisibility(View.VISIBLE);
            findViewById(R.id.ivbackgroundoverlay).setVisibility(View.VISIBLE);
        }

        //Indeterminate progressbar color
        titleDetailProgressBar.getIndeterminateDrawable()
                .setColorFilter(Color.argb(Color.RED, Color.BLUE, Color.YELLOW, Color.GRAY), PorterDuff.Mode.SRC_IN);
        // Text that depends on fetched data stays hidden until displayBookDetails or animateViews
        // shows it, so empty fields do not appear.
        tvBookAuthor.setVisibility(View.INVISIBLE);
        tvBookPrice.setVisibility(View.INVISIBLE);
        tvbookpriceexpiry.setVisibility(View.GONE);
        tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
        tvBookTitleDetail.setVisibility(View.INVISIBLE);
        tvHeaderBookName.setVisibility(View.INVISIBLE);
        llOpenUpdateBtns.setVisibility(View.INVISIBLE);
        tvBookVersion.setTypeFace(6);
        btnRemoveTitle.setTypeFace(6);
        tvBookSize.setTypeFace(6);
        tvBookUpdated.setTypeFace(6);
        tvBookVersionInUpdate.setTypeFace(6);
        tvBookSizeInUpdate.setTypeFace(6);
        tvBookUpdatedInUpdate.setTypeFace(6);
        tvBookAuthor.setTypeFace(5);
        tvBookPrice.setTypeFace(4);
        tvbookpriceexpiry.setTypeFace(4);
        tvHeaderBookName.setTypeFace(7);
        tvBookTitleDetail.setTypeFace(10);
        tvCurrentVersion.setTypeFace(10);
        tvUpdateVersion.setTypeFace(10);
        btnsampledownload.setTypeFace(5);
        opensampledownload.setTypeFace(5);

        tvTitleIdval.setTypeFace(6);
        tvTitleIdlbl.setTypeFace(6);

        // Points the header at the shelf's normal header bitmaps; onResume repeats this because
        // these shared values can be changed by other screens.
        BookShelfTheme.CURRENT_HEADER_IMAGE = BookShelfTheme.HEADER_BG_BITMAP;
        BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE = BookShelfTheme.HEADER_FG_BITMAP;

        pdLoader = new ProgressDialog(BookDetailActivity.this);
        pdLoader.setIcon(R.drawable.icon);
        pdLoader.setIndeterminate(true);
        pdLoader.setCancelable(false);

        PTextView tvEmptyText = (PTextView) findViewById(R.id.tvemptytext);
        tvEmptyText.setTypeFace(5);

        PTextView tvLikes = (PTextView) findViewById(R.id.tvlikes);
        tvLikes.setTypeFace(5);
        PTextView tvComments = (PTextView) findViewById(R.id.tvcomments);
        tvComments.setTypeFace(5);
        PTextView tvReaders = (PTextView) findViewById(R.id.tvreaders);
        tvReaders.setTypeFace(5);
        // Tablet and phone layouts use different WebView ids. On a tablet the like/comment bar
        // also starts invisible until animateViews brings it in.
        if (isTablet) {
            wvBookDetails = (WebView) findViewById(R.id.wvbookdetailstab);
            bookView.measure(PapyrusConst.SCREEN_HEIGHT, PapyrusConst.SCREEN_WIDTH);
            flParentLikeCommentBar.setVisibility(View.INVISIBLE);
        } else {
            wvBookDetails = (WebView) findViewById(R.id.wvbookdetailsmobile);
        }

        if (!BookShelfTheme.ENABLE_MBLURB) {
            flParentLikeCommentBar.setVisibility(View.GONE);
        }

        // JavaScript is enabled for the description HTML. The text zoom is scaled by 1.09 and
        // truncated, so a default of 100 becomes 109.
        WebSettings webSettings = wvBookDetails.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setTextZoom((int) (webSettings.getTextZoom() * 1.09));
        themeColor = BookShelfTheme.BOOKSHELF_THEME_COLOUR;
        Utils.Logd("process_detail","process_detail_init");
        // With a shelf map, the cover loads from it. Without one, the force-login rule may open
        // the login screen with this class and id as the return target. Otherwise details are
        // fetched here only when the previous screen was the login landing page.
        if(mapExtras!=null){
            titleObject = mapExtras.get(bookID);
            if(titleObject != null && !bookView.isTitleImageLoaded()) {
                String imageUrl = BookView.getTitleImageUrl(titleObject.getTitleImage());
                bookView.setTitleImage(imageUrl,BookView.getCdnTitleImageUrl(titleObject.getCdnTitleImage()),mContext);
            }
        }else if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.OPENTITLE)) {
            Utils.Logd("SkipUser","SkipUser_inside_else_condition");
            Bundle bundle = new Bundle();
            bundle.putString("startActivityOnSuccess", BookDetailActivity.class.getCanonicalName());
            bundle.putString(BOOK_ID_TO_DISPLAY, bookID);
            bundle.putString("titledescription","titledescription");
            bundle.putBoolean("", true);
            CustomBookShelfUtils.showLoginScreen(mContext, bundle);

        }
        else {
            if(Utils.getDetails(mContext, "lastActivityName","").equals("net.dravafen.papertrell.sociallayer.LoginLandingPage")) {
                if (bookID != null && !bookID.equals("")) {
                    getTitledetailsAsync = new GetTitleDetailsAsynch();
                    if (Utils.doExecuteOnExecutor()) {
                        getTitledetailsAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        getTitledetailsAsync.execute();
                    }

                }
            }
        }
        // Runs last because it sizes action buttons bound earlier in this method.
        actionButtonsDimensions();
    }

    /**
     * Applies the header height, adds the rating bar, resets button backgrounds and chooses the
     * back arrow. Header text brightness above 130 picks the white arrow, otherwise the black one,
     * so the arrow follows the text colour.
     */
    private void setUI() {
        // set Header height
        if (PapyrusConst.layoutHeights != null) {
                rlTopBar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
        }
        // The rating bar is created in code, so titleratingbar exists only after setUI;
        // displayBookDetails and setBlurredBg rely on it.
        titleratingbar = new MBRatingbar(mContext, null);
        ratingbarcontainer.addView(titleratingbar);

        resetBtnParams();
        setInfoDetailsLayoutHeight();
        BookShelfTheme.SetHeader(ivHeaderBG, null);
        if(ColorUtils.getBrightness(BookShelfTheme.HEADER_TEXT_COLOR) > 130 ) {
            BookShelfTheme.BTN_BACK = R.drawable.white_arrow;
        } else {
            BookShelfTheme.BTN_BACK = R.drawable.black_arrow;
        }
        ibBackbutton.setImageDrawable(getResources().getDrawable(BookShelfTheme.BTN_BACK));
        tvHeaderBookName.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
    }

    /**
     * Gives the update button a fixed fill with a white 3-pixel stroke and returns the open button
     * to its unselected theme background. onResume and each detail redraw call it to undo
     * pressed-state styling.
     */
    private void resetBtnParams() {
        Rect mBounds = new Rect();
        GradientDrawable grad = new GradientDrawable();
        grad.setBounds(mBounds);
        grad.setColor(Color.parseColor("#ff6633"));
        grad.setStroke(3, Color.WHITE);
        btnUpdate.setBackground(grad);
        setButtonState(btnOpen, false);
    }

    /**
     * Builds the system share chooser. It stores the link in SHARE_LINK for onActivityClicked and
     * uses the shelf's ebook share text instead of the title name when one is set. When the cover
     * can be written, it attaches it as a content URI; otherwise it shares plain text.
     */
    private void openShareSheet(String shareUrl) {
        SHARE_LINK = shareUrl;
        String text = titleObject.getTitleName();
        String imageurl = PapyrusConst.CURRENT_BOOK_ID;
        if (!BookShelfTheme.EBOOK_SHARE_TEXT.equalsIgnoreCase("")) {
            text = BookShelfTheme.EBOOK_SHARE_TEXT;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        Uri uri=null;
        // The authority is the package name plus ".provider"; getUriForFile throws
        // IllegalArgumentException unless a FileProvider with that authority covers the file's
        // directory.
        File file = getBitmapFile(bookView.ivbookicon);
        if(file!=null) {
            uri = FileProvider.getUriForFile(mContext,getPackageName()+".provider",file);
        }
        if(uri!=null) {
            sharingIntent.setType("*/*");
            sharingIntent.putExtra("android.intent.extra.STREAM", uri);
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else {
            sharingIntent.setType("text/plain");
        }
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);


        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Writes the image view's bitmap as PNG to "<cache image dir>/<titleId>.png" and returns that
     * file. It returns null when the drawable is not a BitmapDrawable. It still returns the file
     * when the bitmap is recycled or the write throws, so the file can be empty or missing.
     */
    public File getBitmapFile(ImageView iv) {
        File f = null;
        if(iv.getDrawable() instanceof BitmapDrawable){
        Bitmap bitmap = ((BitmapDrawable)iv.getDrawable()).getBitmap();
        try {
            f = new File(PapyrusConst.CACHE_IMAGE_DIR, titleObject.getTitleID()+".png");
            FileOutputStream fos = new FileOutputStream(f);
            if ( bitmap != null && !bitmap.isRecycled() ) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90 /*ignored for PNG*/, fos);
            }
            fos.close();
            Uri uri = Uri.fromFile(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        }
        return f;
    }

    /**
     * Forwards results to the in-app purchase singleton so purchase flows started from this page
     * can complete; the bookView check skips pages that finished inside onCreate before binding
     * views.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( bookView != null ) {
            InAppPurchase.getInstance().handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the entry animations: four 700 ms translations measured in the view's own size, a 500
     * ms vertical grow and a fade loaded from resources. Each AnimationSet pairs the one shared
     * fade object with one translation, so all four sets and every standalone fade share the same
     * instance and its settings.
     */
    private void initAnimations() {
        animSetRight = new AnimationSet(false);
        animSetLeft = new AnimationSet(false);
        animSetTop = new AnimationSet(false);
        animSetBottom = new AnimationSet(false);

        slideFromLeft = GetAnimation.getTranslateAnim(1.0f, 0.0f, 0.0f, 0.0f, 700, Animation.RELATIVE_TO_SELF);
        slideFromRight = GetAnimation.getTranslateAnim(-1.0f, 0.0f, 0.0f, 0.0f, 700, Animation.RELATIVE_TO_SELF);
        slideFromBottom = GetAnimation.getTranslateAnim(0.0f, 0.0f, 1.0f, 0.0f, 700, Animation.RELATIVE_TO_SELF);
        slideFromTop = GetAnimation.getTranslateAnim(0.0f, 0.0f, -1.0f, 0.0f, 700, Animation.RELATIVE_TO_SELF);

        // Scales height from zero to full with the pivot at the bottom edge, while width stays
        // unchanged.
        scaleFromBottom = new ScaleAnimation(1.0f, 1.0f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 1f, ScaleAnimation.RELATIVE_TO_SELF, 1f);
        scaleFromBottom.setDuration(500);

        fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);

        animSetRight.addAnimation(fadeInAnimation);
        animSetRight.addAnimation(slideFromRight);

        animSetTop.addAnimation(fadeInAnimation);
        animSetTop.addAnimation(slideFromTop);

        animSetBottom.addAnimation(fadeInAnimation);
        animSetBottom.addAnimation(slideFromBottom);

        animSetLeft.addAnimation(fadeInAnimation);
        animSetLeft.addAnimation(slideFromLeft);

        slideFromBottom.setInterpolator(accDecInterpolator);
        slideFromLeft.setInterpolator(accDecInterpolator);
        slideFromRight.setInterpolator(accDecInterpolator);
        slideFromTop.setInterpolator(accDecInterpolator);
        scaleFromBottom.setInterpolator(accDecInterpolator);

        // Without fill-after, views return to their laid-out position once the translation ends.
        slideFromLeft.setFillAfter(false);
        slideFromBottom.setFillAfter(false);
        slideFromRight.setFillAfter(false);
        Utils.Logd("process_detail","process_detail_initanimations");
    }

    /**
     * This method is used to initialize the listeners
     * */
    private void initListener() {
        // Replaces each control's layout id with a BTN_ constant and routes every tap through
        // onClick. Likes and comments share ids with their empty-state buttons, so both forms
        // reach the same case. If this title already has a download tracked or pending, the
        // listener is also attached to that download's receiver so progress reaches this page.
        btnRemoveTitle.setId(BTN_REMOVE_TITLE);
        btnEmptyLike.setId(BTN_LIKE);
        btnEmptyComment.setId(BTN_COMMENT);
        llLikes.setId(BTN_LIKE);
        llComments.setId(BTN_COMMENT);
        btnUpdate.setId(BTN_UPDATE);
        btnDownload.setId(BTN_DOWNLOAD);
        btnsampledownload.setId(BTN_SAMPLE_DOWNLOAD);
        btnOpen.setId(BTN_OPEN);
        btnSubscribe.setId(BTN_SUBSCRIBE);
        opensampledownload.setId(BTN_SAMPLE_OPEN);
        llShare.setId(BTN_SHARE);
        llRestorePurchase.setId(BTN_RESTORE);
        btnRemoveTitle.setOnClickListener(onClick);
        btnUpdate.setOnClickListener(onClick);
        opensampledownload.setOnClickListener(onClick);
        btnDownload.setOnClickListener(onClick);
        btnsampledownload.setOnClickListener(onClick);
        btnOpen.setOnClickListener(onClick);
        btnSubscribe.setOnClickListener(onClick);
        btnEmptyLike.setOnClickListener(onClick);
        btnEmptyComment.setOnClickListener(onClick);
        llLikes.setOnClickListener(onClick);
        llComments.setOnClickListener(onClick);
        btnOpen.setOnClickListener(onClick);
        llShare.setOnClickListener(onClick);
        llRestorePurchase.setOnClickListener(onClick);
        bookView.setBookViewListener(bookViewListener);
        if(bookView!=null && (NotificationHelper.mapProgress.containsKey(bookID) || DownloadService.isPending(bookID))) {
            if(AppClickListener.receiverMap!=null && AppClickListener.receiverMap.size()>0 ){
                        AppClickListener.receiverMap.get(bookID).setBookViewListener(bookViewListener);
            }
        }
        // Touch listeners only add press-scale feedback; clicks still arrive through onClick.
        btnsampledownload.setOnTouchListener(onTouchScaleAnimator);
        btnDownload.setOnTouchListener(onTouchScaleAnimator);
        btnUpdate.setOnTouchListener(onTouchScaleAnimator);
        btnOpen.setOnTouchListener(onTouchScaleAnimator);
        btnSubscribe.setOnTouchListener(onTouchScaleAnimator);
        Utils.Logd("process_detail","process_detail_initListener");
    }

    /**
     * Callbacks from BookView and the download and purchase flow, which keep the page in sync with
     * a title's progress and state.
     */
    private final BookView.BookViewListener bookViewListener = new BookView.BookViewListener() {

        // Status changes go through updateBookInDetail, which stores them on the BookView's title
        // and redraws on the UI thread only while the page is active.
        @Override
        public void onUpdateUI(int status) {
            Utils.Logd("process_detail","process_detail_onUpdateUI: status="+status);
            updateBookInDetail(status);

        }

        @Override
        public void onUpdateProgress(int progress) {
            bookView.setProgress(progress);
        }

        // fileAction uses the same codes as setButtonStatus.
        @Override
        public void updateButtons(int fileAction) {
            Utils.Logd("book detail view", "updating ui with status :" + fileAction);
            setButtonStatus(fileAction);
        }

        // Resets the download button and re-reads the stored download status, so a cancelled
        // purchase leaves the page as it was before the purchase attempt.
        @Override
        public void onCancelPurchase() {
            btnDownload.init(titleObject);
            restoreBookStatus();
        }


        // Keeps a usable cover as the source for the blurred background. A null or recycled bitmap
        // leaves the previous source in place, and setBlurredBg does nothing when none is usable.
        @Override
        public void onTitleImageLoaded(Bitmap bitmap, boolean isLocalStore) {
            if (bitmap != null && !bitmap.isRecycled()) {
                blurBitmap = bitmap;
            }
            setBlurredBg();
        }

        @Override
        public void onPriceUpdated() {

        }
    };

    /**
     * Called from the custom share list when a target is picked. It sends an image share with the
     * title as subject and SHARE_LINK as text straight to that activity. For one package singled
     * out by name, the type becomes plain text.
     */
    @Override
    public void onActivityClicked(ResolveInfo resolveInfo) {
        File imageFile = getBitmapFile(bookView.ivbookicon);

        Uri bmpUri = null;
        if(imageFile != null) {
            bmpUri = FileProvider.getUriForFile(mContext, getPackageName() + ".provider", imageFile);
        }
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // setFlags replaces any earlier flags with the read grant so the chosen app can open the
        // content URI.
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_SUBJECT, titleObject.getTitleName());
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_TEXT, SHARE_LINK);
        if(bmpUri!=null) {
            share.putExtra(Intent.EXTRA_STREAM, bmpUri);
        }
        String res = resolveInfo.activityInfo.packageName;
        if (res.equalsIgnoreCase("com.facebook.katana")) {
            share.setType("text/plain");
        }
        ComponentName comp = new ComponentName(res, resolveInfo.activityInfo.name);
        // Setting the component on a copy sends the share directly to the chosen activity instead
        // of showing another chooser.
        Intent newIntent = new Intent(share);
        newIntent.setComponent(comp);
        startActivity(newIntent);
    }

    /**
     * Long presses on share targets are not handled, so the list keeps its default behaviour.
     */
    @Override
    public boolean onActivityLongClicked(ResolveInfo resolveInfo) {
        return false;
    }

    /**
     * To evaluate the swipe direction and perform action by calling their
     * respective methods
     * */
    private SimpleSwipeDetector simpleSwipeDetector;

    /**
     * Only direction 4 acts. It clears transition_2 first so onBackPressed takes the plain
     * finish-and-slide exit instead of the shared-element one.
     */
    @Override
    public void onSwipe(int direction) {
        if (direction == 4) {
            transition_2 = false;
            onBackPressed();
        }
    }

    /**
     * Passes every touch event to the swipe detector before the normal dispatch.
     * */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        simpleSwipeDetector.onTouchEvent(event);

        // The event is still dispatched, so the detector only observes touches and never consumes
        // them.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Shows a no-connection snackbar whose RETRY re-runs the named step: "initial" refetches
     * details, and "downloadTitle" and "downloadSample" retry those downloads. If the network is
     * still down, the action calls reTry again for a fresh snackbar. The "initial" snackbar stays
     * until dismissed; others last 4000 ms. It also hides the spinner and sets hideProgressBar, so
     * later fetches keep the spinner hidden.
     */
    protected void reTry(final String action) {

        snackbar = Snackbar
				.make(clParent, "No internet connection!", Snackbar.LENGTH_LONG)
				.setAction("RETRY", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Only a successful network check dismisses the snackbar; an unrecognised
						// action string just dismisses it.
						if (Utils.checkNetworkStatus(mContext)) {
                            if (action.equalsIgnoreCase("initial")) {
                                if (bookID != null && !bookID.equals("")) {
                                    titleDetailProgressBar.setVisibility(View.VISIBLE);
                                    getTitledetailsasync = new GetTitleDetailsAsynch();
                                    if (Utils.doExecuteOnExecutor()) {
                                        getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        getTitledetailsasync.execute();
                                    }
                                }
                            } else if (action.equalsIgnoreCase("downloadTitle")) {
                                downloadTitle();
                            } else if(action.equalsIgnoreCase("downloadSample")){
                                downloadSample();
                            }
								snackbar.dismiss();
						} else {
							reTry(action);
						}

					}

				});
		snackbar.setActionTextColor(Color.RED);

		View v = snackbar.getView();
		v.setBackgroundColor(Color.parseColor("#99303333"));
		// Looks up the snackbar's own text view by the material library id to recolour and centre
		// it.
		TextView tv = (TextView) v
                .findViewById(com.google.android.material.R.id.snackbar_text);

		tv.setTextColor(Color.YELLOW);
		tv.setGravity(Gravity.CENTER);
		if (action.equalsIgnoreCase("initial")) {
			snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
		} else {
			snackbar.setDuration(4000);
		}
        // A haptic tick accompanies the snackbar.
        clParent.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        titleDetailProgressBar.setVisibility(View.GONE);
        hideProgressBar = true;
		snackbar.show();
	}

    /**
     * This method is used to set the blurr background
     * */
    private void setBlurredBg() {
        // Blurs the cover, publishes it as the shared BookShelfTheme.BLURR_BITMAP, tints the
        // rating bar when the average colour is dark, and sets it as the page background.
        // blurBitmap is replaced by the blurred copy, so each later call blurs the already blurred
        // image again.
        if ( blurBitmap != null && !blurBitmap.isRecycled() ) {
            blurBitmap = BlurBuilder.blur(mContext, blurBitmap);
            BookShelfTheme.BLURR_BITMAP = blurBitmap;
            int averageColor = calculateAverageColor(blurBitmap);
            if (isColorDark(averageColor)) {
                titleratingbar.changeRatingbarTint();
            }
            if ( blurBitmap!= null && !blurBitmap.isRecycled() ) {
                ivBG.setImageBitmap(blurBitmap);
            }
        }
    }

    /**
     * Averages each colour channel over every pixel with integer division. For example, pure red
     * (255,0,0) and pure blue (0,0,255) sum to (255,0,255), which gives (127,0,127).
     */
    public int calculateAverageColor(Bitmap bitmap) {
        final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();
        final int RGBs = height * width;
        final int[] pixels = new int[RGBs];
        // Copies the whole bitmap into one array, one row after another, with the stride equal to
        // the width.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int red = 0;
        int green = 0;
        int blue = 0;
        int pixelCount = 0;

        for (int i = 0; i < RGBs; i++) {
            final int currentPixel = pixels[i];

            red += Color.red(currentPixel);
            green += Color.green(currentPixel);
            blue += Color.blue(currentPixel);

            pixelCount++;
        }

        return Color.rgb(red / pixelCount, green / pixelCount, blue / pixelCount);
    }

    /**
     * Darkness is one minus the weighted luma (0.299 red, 0.587 green, 0.114 blue) scaled to 0..1,
     * and 0.5 or above counts as dark. Black gives 1 (dark) and white gives 0. A grey of 128 in
     * every channel gives 1 − 128/255 ≈ 0.498, so it just counts as light.
     */
    public boolean isColorDark(final int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // Bright colors have a darkness below 0.5
        if (darkness < 0.5) {
            return false;
        }
        return true;
    }


    /**
     * After 100 ms on the calling thread's looper, presses the title's download action as if its
     * button were tapped. It creates the click listener if needed and passes bundledSample as the
     * sample flag. The try only covers scheduling; an exception inside the delayed run is not
     * caught here.
     */
    private void triggerDownload() {
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(bookView!=null){
                        if(bookView.getAppClickListener()==null)
                            bookView.setAppClickListener(false,titleObject);
                        bookView.getAppClickListener().onClick(null, AppClickListener.BTN_TYPE_BUTTON, bundledSample);
                    }
                }
            }, 100);
        } catch(Exception e) {
            Utils.Loge("", "VIEW ERROR " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns the stored zip status as an int, or -1 when the status array is empty or its third
     * field is "".
     */
    private int getZipstatus() {
        String[] statuses = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
        int isZip = -1;
        if(statuses.length > 0) {
            if(!statuses[2].equals("")){
                isZip = Integer.parseInt(statuses[2]);
            }
        }
        return  isZip;
    }



    /**
     * Publishes the current book id and name in PapyrusConst, then asks CustomWebClient to open
     * the internal mblurb URL for the given page type, such as "likes" or "comments". Without a
     * title it does nothing.
     */
    private void showMblurbPage(String openPageName) {
        if (titleObject != null) {
            PapyrusConst.CURRENT_BOOK_ID = titleObject.getTitleID();
            PapyrusConst.APP_NAME = titleObject.getTitleName();
            PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;


            CustomWebClient.getInstance().processUrl(mContext, "papertrell://mblurb/open?contextkey=&type=" + openPageName, "", "");
        }
    }

    /**
     * Like showMblurbPage, but opens the server view for this title, passing the current access
     * token and title id in the query.
     */
    private void showMblurbWebPage() {
        if (titleObject != null) {
            PapyrusConst.CURRENT_BOOK_ID = titleObject.getTitleID();
            PapyrusConst.APP_NAME = titleObject.getTitleName();
            PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;

	    CustomWebClient.getInstance().processUrl(mContext, "https://api.bookshelf.example/coral/get/view?accesstoken=" + MBConst.ACCESS_TOKEN + "&titleid=" + titleObject.getTitleID(), "", "");
        }
    }

    /**
     * Chooses which action buttons show for a status code. It first re-reads the stored zip status
     * for bookID. In the update, read and cancel-update cases, a zip status of "1" keeps the
     * full-download and open-sample buttons; otherwise the open and update controls show. The
     * download case also handles the sample button and subscription prices. Unknown codes only
     * apply the bundled rule at the end.
     */
    private void setButtonStatus(final int fileAction) {
        Utils.Logd(" ", "setButtonStatus_" + count++);
        // Index 2 of the stored status array is the zip status; elsewhere in this class index 0 is
        // read as the download status and index 1 as the downloaded checksum.
        ZipStatus = CustomBookShelfUtils.getDownloadedBooksStatus(
                (PapyrusBaseLibraryActivity) mContext, bookID)[2];
        Utils.Logd("process_detail","process_detail_setButtonStatus");
        Utils.Logd("Test1","Test1_tvbookvisibility -- >"+tvBookPrice.getVisibility());
        Utils.Logd("process_detail","process_detail_setButtonStatus"+fileAction);
        switch (fileAction) {
            case PapyrusConst.ACTION_FILE_DOWNLOAD:
                Utils.Logd("process", "process_ACTION_FILE_DOWNLOAD");
                btnDownload.init(titleObject);
                btnRemoveTitle.setVisibility(View.GONE);
                btnDownload.setVisibility(View.VISIBLE);
                opensampledownload.setVisibility(View.GONE);
                Utils.Logd("process_detail","process_detail_setButtonStatus"+fileAction);
                // The sample button is hidden only when both signals are missing: the sample flag
                // is not "true" and there is no sample checksum.
                if (!Boolean.parseBoolean(titleObject.getIsSampleTitleExist())&&titleObject.getSampleTitleChecksum() == null) {
                    btnsampledownload.setVisibility(View.GONE);
                } else {
                    btnsampledownload.setVisibility(View.VISIBLE);
                }
                if(!BookShelfTheme.ENABLE_INAPPPURCHASE) {
                    this.tvBookPrice.setVisibility(View.GONE);
                    tvSubscriptionBookPrice.setVisibility(View.GONE);
                }
                // For a purchased title, an active subscription shows both prices with the main
                // one struck through, and no list price hides both. The block after this applies
                // the subscription case to every title.
                if(titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED ){
                    if (isSubscriptionActive()) {
                        Utils.Logd("check_visibility", "check_visibility_3333");
                        tvBookPrice.setVisibility(View.VISIBLE);
                        tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                        tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else if (TextUtils.isEmpty(titleObject.getListPrice())) {
                        tvBookPrice.setVisibility(View.GONE);
                        tvSubscriptionBookPrice.setVisibility(View.GONE);
                    }
                }
                if (isSubscriptionActive()) {
                    Utils.Logd("check_visibility", "check_visibility_4444");
                    tvBookPrice.setVisibility(View.VISIBLE);
                    tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                    tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }

                btnUpdate.setVisibility(View.GONE);
                btnOpen.setVisibility(View.GONE);
                break;
            case PapyrusConst.ACTION_FILE_UPDATE:
                Utils.Logd("process", "process_ACTION_FILE_UPDATE");
                // Once boolIsInfo is set, the remove button is not brought back while the info tab
                // may be showing.
                if (!boolIsInfo) {
                    btnRemoveTitle.setVisibility(View.VISIBLE);
                }
                if (!ZipStatus.equals("") && ZipStatus.equalsIgnoreCase("1")) {
                    opensampledownload.setVisibility(View.VISIBLE);
                    btnsampledownload.setVisibility(View.GONE);
                    btnDownload.setVisibility(View.VISIBLE);
                    btnOpen.setVisibility(View.GONE);

                } else {
                    btnsampledownload.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.VISIBLE);
                    btnsampledownload.setVisibility(View.GONE);
                    btnOpen.setVisibility(View.VISIBLE);
                    btnDownload.setVisibility(View.GONE);
                }
                break;
            case PapyrusConst.ACTION_FILE_READ:
                Utils.Logd("process", "process_ACTION_FILE_READ");
                setButtonState(btnDownload, false);
                if (!boolIsInfo) {
                    btnRemoveTitle.setVisibility(View.VISIBLE);
                }
                if (!ZipStatus.equals("") && ZipStatus.equalsIgnoreCase("1")) {
                    btnsampledownload.setVisibility(View.GONE);
                    opensampledownload.setVisibility(View.VISIBLE);
                    btnDownload.setVisibility(View.VISIBLE);
                    btnOpen.setVisibility(View.GONE);
                    btnDownload.init(titleObject);
                    llRestorePurchase.setVisibility(View.VISIBLE);
                } else {
                    setButtonState(btnOpen, false);
                    btnOpen.setVisibility(View.VISIBLE);
                    btnsampledownload.setVisibility(View.GONE);
                    opensampledownload.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.GONE);
                    btnDownload.setVisibility(View.GONE);
                    llRestorePurchase.setVisibility(View.GONE);
                }
                break;
            case PapyrusConst.ACTION_FILE_CANCELDOWNLOAD:
                Utils.Logd("process", "process_ACTION_FILE_CANCELDOWNLOAD");
                // After a cancelled sample download, both the sample and full download buttons
                // return, with the download button in its selected style.
                if (SAMPLECLICKED) {
                    btnsampledownload.setVisibility(View.VISIBLE);
                    opensampledownload.setVisibility(View.GONE);
                    btnDownload.setVisibility(View.VISIBLE);
                    btnRemoveTitle.setVisibility(View.GONE);
                    btnOpen.setVisibility(View.GONE);
                    llRestorePurchase.setVisibility(View.GONE);
                    setButtonState(btnDownload, true);
                } else {

                    btnDownload.init(titleObject);
                    btnRemoveTitle.setVisibility(View.GONE);
                    setButtonState(btnDownload, true);
                    btnOpen.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.GONE);
                    btnDownload.setVisibility(View.VISIBLE);
                    // Here the sample button depends only on the sample flag, unlike the download
                    // case, which also accepts a sample checksum.
                    if (Boolean.parseBoolean(titleObject.getIsSampleTitleExist()) ) {
                        btnsampledownload.setVisibility(View.VISIBLE);
                    } else {
                        btnsampledownload.setVisibility(View.GONE);
                    }
                    llRestorePurchase.setVisibility(View.GONE);

                    // A purchased title shows the plain download control with no price before the
                    // button is switched to its cancel form.
                    if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
                        btnDownload.showDownloadButton();
                        this.tvBookPrice.setVisibility(View.GONE);
                        tvSubscriptionBookPrice.setVisibility(View.GONE);
                    }
                    btnDownload.setToCancel();
                }
                break;
            case PapyrusConst.ACTION_FILE_UNZIPPING:
                Utils.Logd("process", "process_ACTION_FILE_UNZIPPING");
                // A sample unzip leaves the buttons as they are; a full title keeps only the busy
                // download button.
                if (!SAMPLECLICKED) {
                    btnRemoveTitle.setVisibility(View.GONE);
                    setButtonState(btnDownload, true);
                    btnDownload.setVisibility(View.VISIBLE);
                    btnUpdate.setVisibility(View.GONE);
                    btnOpen.setVisibility(View.GONE);
                    opensampledownload.setVisibility(View.GONE);
                    btnDownload.showDownloadButton();
                }
                break;
            case PapyrusConst.ACTION_FILE_CANCELUPDATE:
                Utils.Logd("process", "process_ACTION_FILE_CANCELUPDATE");
                if (!boolIsInfo) {
                    btnRemoveTitle.setVisibility(View.VISIBLE);
                }
                if (!ZipStatus.equals("") && ZipStatus.equalsIgnoreCase("1")) {
                    opensampledownload.setVisibility(View.VISIBLE);
                    btnsampledownload.setVisibility(View.GONE);
                    btnDownload.setVisibility(View.VISIBLE);
                    btnRemoveTitle.setVisibility(View.GONE);
                    btnOpen.setVisibility(View.GONE);
                } else {
                    setButtonState(btnDownload, true);
                    setButtonState(btnUpdate, false);
                    btnOpen.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.GONE);
                    btnDownload.setVisibility(View.VISIBLE);
                    btnsampledownload.setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }
        // Runs after the switch so it overrides any case that made the remove button visible.
        if(BookView.isBundledBook(titleObject,mContext))
            btnRemoveTitle.setVisibility(View.INVISIBLE);
    }

    /**
     * This method is used to initialize the details details page
     * */
    private void displayBookDetails(boolean isAnimation) {
        // Fills the page from titleDetailData when present and from titleObject otherwise, then
        // loads the description HTML. It returns before changing views when bookView or
        // titleObject is null. The subscription state is read once here and reused below, since
        // each isSubscriptionActive call queries the bookshelf table.
        boolean subscriptionActive = isSubscriptionActive();
        Utils.Logd("process_detail","process_detail_dispklayBooDetails");
        if (bookView == null) {
            return;
        }
        if (titleObject == null) {
	    	return;
	    }
        tvTitleIdval.setText(titleObject.getTitleID());

    	String descHtmlString = getResources().getString(R.string.bs_detail_description_not_available);
    	// Description font size and padding in CSS pixels: 18 and 0 on tablets, 14 and 10 on
    	// phones.
    	int descFontSize = (PapyrusConst.IS_TABLET) ? 18 : 14;
        int descpadding = (PapyrusConst.IS_TABLET) ? 0 : 10;

        if (titleDetailData != null) {
            Utils.Logd("process_detail", "process_detail_titleDetailData");
            String priceText = "";
            int downloadStatus;
            if(titleObject!=null) {
                downloadStatus = titleObject.getDownloadStatus();
                // Only a sample zip status is pushed into the BookView here; restoreBookStatus
                // does the same for that case.
                if (!ZipStatus.equals("") && ZipStatus.equalsIgnoreCase("1")) {
                	bookView.setZipstatus(Integer.parseInt(ZipStatus));
                }
                bookView.setBookDetails(titleObject, false);
                bookView.updateUI(downloadStatus, false, true);
                if(isAnimation){
                    bookView.hideInfo();
                }
            } else {
                bookView.setVisibility(View.INVISIBLE);
                downloadStatus = 0;
            }

            // The download status doubles as the button action code.
            setButtonStatus(downloadStatus);

            HashMap<String, String[]> mapTitleActivityProperties = titleDetailData.getMapTitleActivityProperties();
            HashMap<String, String> mapDetailsProperties = titleDetailData.getMapDetailsProperties();
            String downloadCount = "0";

            if (mapDetailsProperties.get("TitleDownloadCount") != null) {
                downloadCount = mapDetailsProperties.get("TitleDownloadCount");
            }

            boolean isVisible = true;
            if(mapTitleActivityProperties!=null && !mapTitleActivityProperties.isEmpty()) {
                if((mapTitleActivityProperties.get("Like") != null && !mapTitleActivityProperties.get("Like").equals("0")) || (mapTitleActivityProperties.get("Comment") !=null &&!mapTitleActivityProperties.get("Comment").equals("0"))){
                    isVisible=false;
                }
            }

            // The empty-state bar (which still gets the rating) is shown when the readers count is
            // "0" and isVisible stayed true; otherwise the counts bar with likes, comments and
            // readers is shown.
            if (downloadCount.equals("0") && isVisible) {
                llLikeCommentBar.setVisibility(View.GONE);
                llemptyLikeorComment.setVisibility(View.VISIBLE);
                if(mapTitleActivityProperties!=null && mapTitleActivityProperties.get("Rating") != null){
                    String ratingType = "create";
                    // The rating array supplies two ints at indices 0 and 2 and text at index 1. A
                    // non-"0" index 2 switches the rating request from "create" to "update"; a
                    // non-numeric int field throws NumberFormatException.
                    if ( !mapTitleActivityProperties.get("Rating")[2].equals("0")) {
                        ratingType = "update";
                    }
                    titleratingbar.initRating(Integer.parseInt(mapTitleActivityProperties.get("Rating")[0]),
                            mapTitleActivityProperties.get("Rating")[1],
                            Integer.parseInt(mapTitleActivityProperties.get("Rating")[2]),
                            ratingType, titleObject.getTitleID(), titleObject.getTitleName());
                }
            } else {
                llLikeCommentBar.setVisibility(View.VISIBLE);
                llemptyLikeorComment.setVisibility(View.GONE);
                if (mapTitleActivityProperties != null && !mapTitleActivityProperties.isEmpty()) {
                    // A missing Like or Comment entry shows "0"; otherwise the first array element
                    // is the displayed count.
                    if (mapTitleActivityProperties.get("Like") == null) {
                        tvLikesNum.setText("0");
                    } else {
                        tvLikesNum.setText(mapTitleActivityProperties.get("Like")[0]);
                    }

                    if (mapTitleActivityProperties.get("Comment") == null) {
                        tvCommentsNum.setText("0");
                    } else {
                        tvCommentsNum.setText(mapTitleActivityProperties.get("Comment")[0]);
                    }
                    if (mapTitleActivityProperties.get("Rating") == null) {
                        titleratingbar.initRating(0, "0", 0, "create", titleObject.getTitleID(), titleObject.getTitleName());
                    } else {
                        String ratingType = "create";
                        if (!mapTitleActivityProperties.get("Rating")[2].equals("0")) {
                            ratingType = "update";
                        }
                        titleratingbar.initRating(Integer.parseInt(mapTitleActivityProperties.get("Rating")[0]),
                                mapTitleActivityProperties.get("Rating")[1],
                                Integer.parseInt(mapTitleActivityProperties.get("Rating")[2]),
                                ratingType, titleObject.getTitleID(), titleObject.getTitleName());
                    }
                } else {
                    tvLikesNum.setText("0");
                    tvCommentsNum.setText("0");
                }
                tvReadersNum.setText(downloadCount);
            }

            // A present but empty subheading hides the author line; the two leading spaces are
            // part of the displayed text.
            if (mapDetailsProperties.get("TitleSubHeading") != null) {
            	String subHeading = mapDetailsProperties.get("TitleSubHeading");
            	if(subHeading.length() > 0 && !subHeading.equals("")){
            		tvBookAuthor.setText(Html.fromHtml("  " + subHeading));
            	} else {
                    tvBookAuthor.setVisibility(View.GONE);
                }
            }
            if (mapDetailsProperties.get("TitleName") != null) {
                tvBookTitleDetail.setText(mapDetailsProperties.get("TitleName"));
                tvHeaderBookName.setText(mapDetailsProperties.get("TitleName"));
                tvHeaderBookName.setVisibility(View.VISIBLE);
            }

            // Prices are shown unless the title is bundled, in which case they show only while
            // SAMPLECLICKED is set. Each price goes through ProductPriceHandler with the title's
            // alt tier, and a blank list price leaves formattedListPrice null.
            if (titleObject.getPrice() != null
                    && (!BookView.isBundledBook(titleObject, mContext) || SAMPLECLICKED)) {
                String titleId = titleObject.getTitleID();
                String formattedSubscriptionPrice = ProductPriceHandler.getProductPrice(mContext, titleId, titleObject.gettitleSubscribedPrice(),titleObject.getAltTier());
                String formattedOriginalPrice = ProductPriceHandler.getProductPrice(mContext, titleId, titleObject.getPrice(),titleObject.getAltTier());
                String listPriceText = null;
                String formattedListPrice;
                String subscriptionPriceText;

                if ( !TextUtils.isEmpty(titleObject.getListPrice())) {
                    formattedListPrice = ProductPriceHandler.getProductPrice(mContext, titleId, titleObject.getListPrice(),titleObject.getAltTier());
                } else {
                    formattedListPrice = null;
                }

                // With no store price for the main product, priceText is "Free" for free titles
                // and "" otherwise. A consumable list price becomes a credits string: 3 credits
                // give 3, the plural credits label, the price and the closing parenthesis; 1
                // credit uses the singular label; 0 credits gives the raw list price.
                if (formattedOriginalPrice == null) {
                    if (formattedListPrice != null) {
                        priceText = titleObject.isFreeTitle() ? "Free" : "";

                        if (ProductPriceHandler.isBookConsumable(mContext, titleId, titleObject.getListPrice(), titleObject.getAltTier())) {
                            int creditsRequired = Integer.parseInt(ProductPriceHandler.getCreditsRequired());

                            if (creditsRequired > 1) {
                                listPriceText = creditsRequired
                                        + getResources().getString(R.string.bs_detail_credits) + formattedListPrice
                                        + getResources().getString(R.string.bs_detail_first_parentheses_close);
                            } else if (creditsRequired > 0) {
                                if (formattedListPrice != null) {
                                    listPriceText = creditsRequired + getResources().getString(R.string.bs_detail_credit) + formattedListPrice
                                            + getResources().getString(R.string.bs_detail_first_parentheses_close);
                                }
                            } else {
                                listPriceText = titleObject.getListPrice();
                            }
                        }
                        subscriptionPriceText = "";
                    } else {

                        // With neither a main nor a list price, both price views are hidden.
                        this.tvBookPrice.setVisibility(View.INVISIBLE);
                        tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
                        subscriptionPriceText = "";
                    }
                } else {
                    // A consumable main price is rewritten in the same credits form, and 0 credits
                    // sets it to null so no main price text is applied below.
                    if (ProductPriceHandler.isBookConsumable(mContext, titleId, titleObject.getPrice(), titleObject.getAltTier())) {
                        int creditsRequired = Integer.parseInt(ProductPriceHandler.getCreditsRequired());
                        Utils.Logd("BOOKID", "creditsReqd----> " + creditsRequired);
                        if (creditsRequired > 1) {
                            formattedOriginalPrice = creditsRequired
                                    + getResources().getString(R.string.bs_detail_credits) + formattedOriginalPrice
                                    + getResources().getString(R.string.bs_detail_first_parentheses_close);
                        } else if (creditsRequired > 0) {
                            formattedOriginalPrice = creditsRequired
                                    + getResources().getString(R.string.bs_detail_credit) + formattedOriginalPrice
                                    + getResources().getString(R.string.bs_detail_first_parentheses_close);
                        } else {
                            formattedOriginalPrice = null;
                        }

                    }

                    // The subscription price gets the same credits formatting into priceText; a
                    // non-consumable one is used as formatted.
                    if (ProductPriceHandler.isBookConsumable(mContext, titleId, titleObject.gettitleSubscribedPrice(),titleObject.getAltTier())) {
                        int creditsRequired = Integer.parseInt(ProductPriceHandler.getCreditsRequired());
                        if (creditsRequired > 1) {
                            priceText = creditsRequired + getResources().getString(R.string.bs_detail_credits) + formattedSubscriptionPrice
                                    + getResources().getString(R.string.bs_detail_first_parentheses_close);
                        } else if (creditsRequired > 0) {
                            if (formattedSubscriptionPrice != null) {
                                priceText = creditsRequired + getResources().getString(R.string.bs_detail_credit)
                                        + formattedSubscriptionPrice + getResources().getString(R.string.bs_detail_first_parentheses_close);
                            }
                        } else {
                            priceText = titleObject.gettitleSubscribedPrice();
                        }
                    } else {
                        priceText = formattedSubscriptionPrice;
                    }

                    if (formattedListPrice != null && ProductPriceHandler.isBookConsumable(mContext, titleId, titleObject.getListPrice(), titleObject.getAltTier())) {
                        int creditsRequired = Integer.parseInt(ProductPriceHandler.getCreditsRequired());

                        if (creditsRequired > 1) {
                            listPriceText = creditsRequired
                                    + getResources().getString(R.string.bs_detail_credits) + formattedListPrice
                                    + getResources().getString(R.string.bs_detail_first_parentheses_close);
                        } else if (creditsRequired > 0) {
                            if (formattedListPrice != null) {
                                listPriceText = creditsRequired + getResources().getString(R.string.bs_detail_credit) + formattedListPrice
                                        + getResources().getString(R.string.bs_detail_first_parentheses_close);
                            }
                        } else {
                            listPriceText = titleObject.getListPrice();
                        }
                    }
                    // The two values are swapped into their final roles: subscriptionPriceText now
                    // holds the subscription price and priceText the main price.
                    subscriptionPriceText = priceText;
                    priceText = formattedOriginalPrice;
                }


                // A purchased title shows the main price only when a list-price text exists and
                // hides both views otherwise; an unpurchased title always shows it.
                if (priceText != null) {
                    if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
                        if (TextUtils.isEmpty(listPriceText)) {
                            tvBookPrice.setVisibility(View.INVISIBLE);
                            tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
                        } else {
                            this.tvBookPrice.setVisibility(View.VISIBLE);
                            tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                            tvBookPrice.setText(priceText);
                        }
                    }else {
                        tvBookPrice.setVisibility(View.VISIBLE);
                        tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                        tvBookPrice.setText(priceText);
                    }
                }

                // For an unpurchased title with an active subscription, the main price is struck
                // through and the subscription price shown. A subscription price of "FREE" in any
                // case marks the title purchased and reapplies the buttons with code 0.
                if (subscriptionPriceText != null) {
                    if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
                        tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
                    } else if (subscriptionActive) {
                        Utils.Logd("check_visibility","check_visibility_1111");
                        tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                        tvSubscriptionBookPrice.setText(subscriptionPriceText);
                        if (subscriptionPriceText.equalsIgnoreCase("FREE")) {
                            titleObject.setTitlePurchaseState(PurchaseStates.PURCHASED);
                            setButtonStatus(0);
                            Utils.Logd("Check_tile_purchase_State","Check_tile_purchase_State_titleObject.setTitlePurchas");
                        }
                    }
                }

                // When a list-price text exists, tvBookPrice shows the formatted list price struck
                // through, and tvSubscriptionBookPrice shows priceText in white. The expiry
                // message appears below when it is non-empty. A purchased title with an empty list
                // text only hides the subscription view.
                if (listPriceText != null) {
                    if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
                        if (TextUtils.isEmpty(listPriceText)) {
                            tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
                        } else {
                            if (!TextUtils.isEmpty(listPriceText)) {
                                tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                            }
                            tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                            tvBookPrice.setText(formattedListPrice);
                            if (!TextUtils.isEmpty(titleObject.getExpiryMessage())) {
                                tvbookpriceexpiry.setText(titleObject.getExpiryMessage());
                                tvbookpriceexpiry.setVisibility(View.VISIBLE);
                            }else{
                                tvbookpriceexpiry.setVisibility(View.GONE);
                            }
                            if (isTablet) {
                                tvBookPrice.setTextSize(DisplayUtils.dpToPx(mContext, 5));
                                tvSubscriptionBookPrice.setTextSize(18);
                            } else {
                                tvBookPrice.setTextSize((int) DisplayUtils.spToPixels(mContext, 3));
                                tvSubscriptionBookPrice.setTextSize(18);
                            }
                            tvSubscriptionBookPrice.setTextColor(Color.WHITE);
                            tvBookPrice.setTextColor(Color.WHITE);
                            tvSubscriptionBookPrice.setText(priceText);
                        }
                    } else {
                        tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                        tvBookPrice.setText(formattedListPrice);
                        if (!TextUtils.isEmpty(titleObject.getExpiryMessage())) {
                            tvbookpriceexpiry.setText(titleObject.getExpiryMessage());
                            tvbookpriceexpiry.setVisibility(View.VISIBLE);
                        }else{
                            tvbookpriceexpiry.setVisibility(View.GONE);
                        }
                        if (isTablet) {
                            tvBookPrice.setTextSize(DisplayUtils.dpToPx(mContext, 5));
                            tvSubscriptionBookPrice.setTextSize(18);
                        } else {
                            tvBookPrice.setTextSize((int) DisplayUtils.spToPixels(mContext, 3));
                            tvSubscriptionBookPrice.setTextSize(18);
                        }
                        tvSubscriptionBookPrice.setTextColor(Color.WHITE);
                        tvBookPrice.setTextColor(Color.WHITE);
                        tvSubscriptionBookPrice.setText(priceText);

                    }

                } else {
                    tvbookpriceexpiry.setVisibility(View.GONE);
                }
            }
            Utils.Logd("process_detail","process_detail_setBookInfo");
            // animateViews runs only when the caller asked for the entry animation.
            if(isAnimation){
                animateViews();
            }
        } else {
            // Without parsed details, the page shows the name from titleObject and the empty-state
            // bar. It animates only on the first display and shows the raw price unless the title
            // is bundled or priced "0.00"; an active subscription strikes that price through in
            // favour of the subscribed price.
            tvBookTitleDetail.setText(titleObject.getTitleName());
            tvHeaderBookName.setText(titleObject.getTitleName());
            tvHeaderBookName.setVisibility(View.VISIBLE);
            llLikeCommentBar.setVisibility(View.GONE);
            llemptyLikeorComment.setVisibility(View.VISIBLE);
            if(isLoadingfirst)
                animateViews();
            if (titleObject.getPrice() != null) {
                if ((!BookView.isBundledBook(titleObject, mContext))&&!titleObject.getPrice().equals("0.00")) {
                    this.tvBookPrice.setVisibility(View.VISIBLE);
                    tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                    this.tvBookPrice.setText(titleObject.getPrice());
                    if( subscriptionActive ) {
                        tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                        tvSubscriptionBookPrice.setText(titleObject.gettitleSubscribedPrice());
                    }
                }
            }
            int downloadStatus = titleObject.getDownloadStatus();
            bookView.setBookDetails(titleObject, false);
            bookView.updateUI(downloadStatus, false, true);
            bookView.hideInfo();
        }
        // The subscribe button shows only when no subscription is active.
        if(subscriptionActive) {
            btnSubscribe.setVisibility(View.GONE);
        } else {
            btnSubscribe.setVisibility(View.VISIBLE);
        }

        if (titleDetailData != null) {
            HashMap<String, String> mapDetailsProperties = titleDetailData.getMapDetailsProperties();
            if (mapDetailsProperties != null && mapDetailsProperties.containsKey("TitleDescription")
                    && !TextUtils.isEmpty(mapDetailsProperties.get("TitleDescription"))) {
                descHtmlString = mapDetailsProperties.get("TitleDescription");
            }
        }
    	// Wraps the description in a minimal page that loads a font from the app's assets and
    	// gives the body a fully transparent background. Loading with the asset base URL lets that
    	// font reference resolve.
    	String myCustomCss = "<html><head><style>"
                + "@font-face{font-family:typeRaleway; src : url(\""+ "file:///android_asset/fonts/Raleway-Medium.otf" + "\");}"
    	        + "body{font-family:typeRaleway;line-height:1.8em;font-size:"
    	        + descFontSize + "px; padding: "+descpadding+"px; background-color:rgba(255, 0, 0, 0)}"
    	        + "</style></head><body>" + descHtmlString + " </body></html>";

    	pbloading_booninfo.setVisibility(View.GONE);
    	wvBookDetails.loadDataWithBaseURL("file:///android_asset/", myCustomCss, "text/html", "UTF-8", null);
        // Cleared so later redraws from onResume or later parses skip the entry animation.
        isLoadingfirst = false;
    }


    /**
     * This method is used to initialize the details page layout
     * */
    private void showDetailWV() {

        // Runs after each fetch finishes. It reloads the description, installs a client that opens
        // http(s) links in the in-app external browser and hides both spinners when the page
        // finishes, and installs a chrome client for full-screen video. It then shows the modified
        // date and fills the info tab. While titleDetailData is null it only computes the defaults
        // and changes nothing.
        String descHtmlString = getResources().getString(R.string.bs_detail_description_not_available);
        int descFontSize = (PapyrusConst.IS_TABLET) ? 18 : 14;
        int descpadding = (PapyrusConst.IS_TABLET) ? 0 : 10;

        if (titleDetailData != null) {
            HashMap<String, String> mapDetailsProperties = titleDetailData
                    .getMapDetailsProperties();
            descHtmlString = mapDetailsProperties != null && mapDetailsProperties.containsKey("TitleDescription") && !TextUtils.isEmpty(mapDetailsProperties.get("TitleDescription")) ? mapDetailsProperties.get("TitleDescription") : descHtmlString;

            String myCustomCss = "<html><head><style>"
                    + "@font-face{font-family:typeRaleway; src : url(\""+ "file:///android_asset/fonts/Raleway-Medium.otf" + "\");}"
                    + "body{font-family:typeRaleway;line-height:1.8em;font-size:"
                    + descFontSize + "px; padding: "+descpadding+"px; background-color:rgba(255, 0, 0, 0)}"
                    + "</style></head><body>" + descHtmlString + " </body></html>";
            wvBookDetails.loadDataWithBaseURL("file:///android_asset/", myCustomCss, "text/html", "UTF-8", null);
            wvBookDetails.setWebViewClient(new WebViewClient() {
                // startsWith("http") matches both http and https, which open in the external
                // browser activity; other schemes load inside the WebView.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("http")) {
                        startBrowser(url);
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Also sets hideProgressBar, so later animations and fetches leave the spinner
                    // hidden.
                    pbloading_booninfo.setVisibility(View.GONE);
                    titleDetailProgressBar.setVisibility(View.GONE);
                    hideProgressBar = true;

                }
            });
            wvBookDetails.setWebChromeClient(new WebChromeClient() {
                // Full-screen video. The player view is added over the whole decor view, the
                // system UI flags and requested orientation are saved for onHideCustomView, and
                // the page is forced to landscape. A request while one is already showing closes
                // the current one instead.
                @Override
                public void onShowCustomView(View view,
                                             WebChromeClient.CustomViewCallback callback) {

                    // if a view already exists then immediately terminate the new
                    // one
                    if (mCustomView != null) {
                        onHideCustomView();
                        return;
                    }
                    mCustomView = view;
                    mOriginalSystemUiVisibility = ((Activity) mContext).getWindow()
                            .getDecorView().getSystemUiVisibility();
                    mOriginalOrientation = ((Activity) mContext)
                            .getRequestedOrientation();
                    mCustomViewCallback = callback;

                    ((FrameLayout) ((Activity) mContext).getWindow()
                            .getDecorView())
                            .addView(mCustomView, new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));

                    ((Activity) mContext).getWindow().getDecorView()
                            .setSystemUiVisibility(3846);

                    // Go Fullscreen (Landscape Mode)
                    ((Activity) mContext)
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                }

                // Reverses onShowCustomView: it removes the player view, restores the saved UI
                // flags and orientation, and tells the WebView through the callback that the view
                // is gone.
                @Override
                public void onHideCustomView() {

                    ((FrameLayout) ((Activity) mContext).getWindow()
                            .getDecorView()).removeView(mCustomView);
                    mCustomView = null;
                    ((Activity) mContext).getWindow().getDecorView()
                            .setSystemUiVisibility(mOriginalSystemUiVisibility);
                    ((Activity) mContext)
                            .setRequestedOrientation(mOriginalOrientation);
                    mCustomViewCallback.onCustomViewHidden();
                    mCustomViewCallback = null;

                }

            });

            // The modified date arrives as month/day/year with 24-hour time in UTC and is shown as
            // day, short month name and year in the device's default zone. An unparsable value
            // logs and shows the current date instead.
            String modifiedDate = "";
            if (mapDetailsProperties !=null && mapDetailsProperties.containsKey("ModifiedDate")) {
                modifiedDate = mapDetailsProperties.get("ModifiedDate");
            }
            if(TextUtils.isEmpty(modifiedDate)){
                tvBookUpdated.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_updated) + "   ");
            } else {
                DateFormat df1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                df1.setTimeZone(TimeZone.getTimeZone("UTC"));
                DateFormat df2 = new SimpleDateFormat("dd MMM yyyy");
                Date date = new Date();
                try {
                    date = df1.parse(modifiedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                tvBookUpdated.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_updated) + "  " +df2.format(date));
            }

            // setBookInfo also dismisses pdLoader.
            setBookInfo();
        }

    }

    /**
     * Opens the external browser activity by class name from the application context, passing the
     * URL under "browserUrl".
     */
    private void startBrowser(String url) {
    	Bundle bundle = new Bundle();
        bundle.putString("browserUrl", url);
		startActivityWithClassName(mContext.getApplicationContext(),
				"net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser", bundle);
    }


    /**
     * Returns the stored subscription status of the current bookshelf as text, or "" when there is
     * no row or the lookup throws; the shelf id always comes from PapyrusConst.
     */
    private String getSubscriptionStatus(String bookShelfId) {
        String subscriptionStatus = "";
        try {
            net.dravafen.papertrell.baselibrary.librarydb.BookShelf bookShelf =bookShelfViewModel.getBookShelfByID(PapyrusConst.BOOK_SHELF_ID);
            if(bookShelf !=null){
                subscriptionStatus = String.valueOf(bookShelf.getSubscriptionStatus());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subscriptionStatus;
    }

    /**
     * Stores the server's subscription answer and runs on VerifyUserSubscriptionAsync's background
     * thread. The array follows the element order requested there: index 1 status, 2 start date, 3
     * expiry date. ACTIVE saves status and both dates to preferences, INACTIVE saves only the
     * status, and any other status writes 0 to the table but leaves preferences alone. A negative
     * insert result falls back to updating the existing row.
     */
    private void insertOrUpdateDB(String[] array) {

        Utils.Logd("Subscription_check","Subscription_check");
        int subscriptionStatus = 0;
        String subscriptionExpiry = "";
        String subscriptionStart = "";
        if(array[1].equalsIgnoreCase("ACTIVE")){
            Utils.Logd("Subscription_check","Subscription_check_active");
            subscriptionStatus = SubscriptionActivity.SUBSCRIPTION_STATUS_ACTIVE;
            subscriptionExpiry = array[3];
            subscriptionStart = array[2];
            SharedPref.saveSubscriptionStatusPref(mContext,subscriptionStatus);
            SharedPref.saveSubscriptionExpiryDatePref(mContext,subscriptionExpiry);
            SharedPref.saveSubscriptionStartDatePref(mContext,subscriptionStart);

        }else if(array[1].equalsIgnoreCase("INACTIVE")){
            Utils.Logd("Subscription_check","Subscription_check_inactive");
            subscriptionStatus = SubscriptionActivity.SUBSCRIPTION_STATUS_INACTIVE;
            SharedPref.saveSubscriptionStatusPref(mContext,subscriptionStatus);
        }

        net.dravafen.papertrell.baselibrary.librarydb.BookShelf bookShelf = new net.dravafen.papertrell.baselibrary.librarydb.BookShelf();
        bookShelf.setSubscriptionStatus(subscriptionStatus);
        bookShelf.setSubscriptionStartDate(subscriptionStart);
        bookShelf.setSubscriptionExpiryDate(subscriptionExpiry);
        bookShelf.setBookShelfId(PapyrusConst.BOOK_SHELF_ID);
        long status = bookShelfViewModel.insertBookShelf(bookShelf);
        if(status<0){
            Utils.Logd("Subscription_check","Subscription_check_update");
            bookShelfViewModel.updateBookShelf(bookShelf);
        }
    }

    /**
     * Prefers the bookshelf table; an empty result or "-1" falls back to the preference value.
     * Only text equal to SUBSCRIPTION_STATUS_ACTIVE gives true, and every other value, inactive or
     * unknown, gives false.
     */
    public boolean isSubscriptionActive() {
        boolean isActive = false;

        String status = getSubscriptionStatus(PapyrusConst.BOOK_SHELF_ID);
        if(status.equals("")||status.equalsIgnoreCase("-1")){
            status = String.valueOf(SharedPref.getSubscriptionStatusPref(mContext));
        }
        if (status.equalsIgnoreCase(String.valueOf(SubscriptionActivity.SUBSCRIPTION_STATUS_ACTIVE))) {
            isActive = true;
        } else if (status.equalsIgnoreCase(String.valueOf(SubscriptionActivity.SUBSCRIPTION_STATUS_INACTIVE))) {
            isActive = false;
        }
        return isActive;
    }

    /**
     * This method is used to initialize the book details page
     * */
    private void setBookInfo() {
        // Fills the info tab. For download status 4 or 5, handled in this class as an update
        // pending or in progress, it shows the installed copy's version, date and size beside the
        // server's values; otherwise only the server's. Missing dates and sizes come out as empty
        // text after the formatters below.
        Utils.Logd("process_detail","process_detail_setBookInfo");
        // set book related information
        String bookVersion = titleObject.getBookVersion();
        String bookSize = titleObject.getBookSize();
        String downloadedDate = titleObject.getBookDownloadedDate();

        String downloadedBookVersion = "";
        String downloadedBookSize = "";
        String downloadedDateTime = "";

        // The local Books row supplies the installed copy's values; with no row they stay empty.
        Books books = booksViewModel.getBookById(titleObject.getTitleID());
        if (books != null) {
            downloadedBookVersion = books.getBookVersion();
            downloadedBookSize = books.getSize();
            downloadedDateTime = books.getDownloadedDateTime();
        }
        downloadedDate = getBookUpdatedDateTime(downloadedDate);
        // The literal text "null" is treated like a missing version.
        if (bookVersion == null
                || bookVersion.equals("null"))
            bookVersion = "";
        bookSize = getBookZipFileSize(bookSize);

        tvTitleIdval.setText(titleObject.getTitleID());

        downloadedDateTime = getBookUpdatedDateTime(downloadedDateTime);
        downloadedBookSize = getBookZipFileSize(downloadedBookSize);

        if (titleObject.getDownloadStatus() == 4 || titleObject.getDownloadStatus() == 5) {
            llBookUpdateInfo.setVisibility(View.VISIBLE);
            tvCurrentVersion.setVisibility(View.VISIBLE);
            tvBookVersion.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext,R.string.bs_detail_book_version) + "  : " + downloadedBookVersion);
            tvBookUpdated.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext,R.string.bs_detail_book_updated) + "       : "+downloadedDateTime);
            tvBookSize.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext,R.string.bs_detail_book_size) + "        : " + downloadedBookSize);

            tvBookVersionInUpdate.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext,R.string.bs_detail_book_version) + "  : "+bookVersion);
            tvBookUpdatedInUpdate.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext,R.string.bs_detail_book_updated) + "       : "+downloadedDate);
            tvBookSizeInUpdate.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext,R.string.bs_detail_book_size)+ "        : "+ bookSize);

        } else {
            llBookUpdateInfo.setVisibility(View.GONE);
            tvCurrentVersion.setVisibility(View.GONE);

            tvBookVersion.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext,R.string.bs_detail_book_version) + "  : " + bookVersion);
            tvBookUpdated.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext,R.string.bs_detail_book_updated) + "       : " + downloadedDate);
            tvBookSize.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext,R.string.bs_detail_book_size)+ "        : "+  bookSize);
        }


        // dismiss the progress dialog
        Utils.Logd("process_detail","process_detail_loaderdismiss");
        pdLoader.dismiss();
    }

    /**
     * This method is used to get the updated date time of the book
     * 
     * @param dateTime
     *            The string to be formatted
     * @return String Updated Date Time
     * */
    private String getBookUpdatedDateTime(String dateTime) {

        // Null, "" and the text "null" give ""; any other value is parsed in UTC, and if parsing
        // fails the current time is formatted instead.
        Utils.Logd("process_detail","process_detail_getBookUpdatedDateTime");
        DateFormat df1;
        if(dateTime == null || dateTime.equals("null") || dateTime.equals("")){
            return  "";
        } else {
            df1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        }
        df1.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateFormat df2 = new SimpleDateFormat("dd MMM yyyy");
        Date date = new Date();
        try {
            date = df1.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dateTime = df2.format(date);

        return dateTime;
    }

    /**
     * This method is used to get the book zip file size
     * 
     * @param bookSize
     *            The string to be formatted
     * @return String The converted book size in MB
     * */
    private String getBookZipFileSize(String bookSize) {

        // Converts bytes to megabytes with up to two decimals and appends the MB label. For
        // example, 5242880 gives "5", and 1234567 is about 1.177, which gives "1.18". Null, "" or
        // "null" give "", and any other non-numeric text throws NumberFormatException.
        Utils.Logd("process_detail","process_detail_getBookZipFileSize");
        if (bookSize == null || bookSize.equals("null") || bookSize.equals("")) {
            return "";
        }

        float f = Float.parseFloat(bookSize);
        float f1 = f/ 1048576; // 1048576 = 1024 * 1024
        DecimalFormat precision = new DecimalFormat("##.##");
        bookSize = precision.format(f1);

        bookSize = bookSize + getResources().getString(R.string.bs_detail_mb_text);
        return bookSize;
    }

    /**
     * One dispatcher for all page controls, keyed by the ids set in initListener. The bundle b
     * names this class as the screen to return to after login and is used only by the like and
     * comment cases.
     */
    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle b = new Bundle();
            b.putString("startActivityOnSuccess", BookDetailActivity.class.getCanonicalName());
            switch (view.getId()) {
                case BTN_BOOK_DETAILS:
                    // Switches from the info tab back to the description and brings the remove
                    // button back for a downloaded title (status 2).
                    if (isInfoClicked == true) {
                        isInfoClicked = false;
                        llBookInfo.setVisibility(View.GONE);
                        titleIdSet.setVisibility(View.GONE);
                        wvBookDetails.setVisibility(View.VISIBLE);
                        if (titleObject.getDownloadStatus() == 2) {
                            btnRemoveTitle.setVisibility(View.VISIBLE);
                        }
                        titleIdSet.setVisibility(View.GONE);
                        llBookInfo.clearAnimation();
                        wvBookDetails.startAnimation(fadeInAnimation);
                    }
                    break;
                case BTN_BOOK_INFO:
                    // Switches to the info tab; boolIsInfo is set even when the tab is already
                    // open.
                    boolIsInfo = true;
                    if (isInfoClicked == false) {
                        isInfoClicked = true;
                        llBookInfo.setVisibility(View.VISIBLE);
                        wvBookDetails.setVisibility(View.GONE);
                        btnRemoveTitle.setVisibility(View.GONE);
                        titleIdSet.setVisibility(View.VISIBLE);
                        wvBookDetails.clearAnimation();
                        llBookInfo.startAnimation(fadeInAnimation);
                        titleIdSet.startAnimation(fadeInAnimation);

                    }
                    break;
                case BTN_DOWNLOAD:
                    // call download method
                    if(btnDownload.getIsCancel()){
                        showALertDialog(mContext, TYPE_CANCEL_DOWNLOAD);
                    } else {
                        downloadTitle();
                    }
                    break;

                case BTN_SUBSCRIBE:
                    Intent intent = new Intent(mContext, SubscriptionActivity.class);
                    mContext.startActivity(intent);
                    break;
                case BTN_UPDATE: {
                    //Adding function for updating book inside book detail
                    if (Utils.checkNetworkStatus(mContext)) {
                        if (snackbar != null && snackbar.isShown()) {
                            snackbar.dismiss();
                        }
                        setButtonState(btnOpen, false);
                        setButtonState(btnDownload, false);
                        setButtonState(btnUpdate, true);
                        downloadOrUpdateBook(false);
                    }
                }
                break;
                case BTN_REMOVE_TITLE:
                    showALertDialog(mContext, TYPE_REMOVE_TITLE);
                    break;
                case BTN_SAMPLE_DOWNLOAD:
                    // call download method
                    downloadSample();
                    break;
                case BTN_SAMPLE_OPEN:
                    // call open method
                    if (ZipStatus.equalsIgnoreCase("1")) {

                        bookView.ivbookicon.setId(1);
                        if(titleObject.getDownloadStatus() == 4){
                            showUpdateSampleALertDialog();
                        } else {
                            setButtonState(btnUpdate, false);
                            NewsLetterSignUp.launchNewsLetter(mContext,bookView);
                        }
                    } else {
                        setButtonState(btnUpdate, false);
                        bookView.ivbookicon.performClick();
                    }
                    break;
                case BTN_LIKE:
                    // Likes and comments need network. The force-login rule sends the user to
                    // login with the return bundle; otherwise the matching mblurb page opens.
                    if (Utils.checkNetworkAndShowToast(mContext, false)) {
                        if (snackbar != null && snackbar.isShown()) {
                            snackbar.dismiss();
                        }
                        if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.MBLURBLIKELOVE)) {
                            b.putBoolean("", true);
                            CustomBookShelfUtils.showLoginScreen(mContext, b);
                        } else {
                            showMblurbPage("likes");
                        }
                    }
                    break;
                case BTN_COMMENT:
                    if (Utils.checkNetworkAndShowToast(mContext, false)) {
                        if (snackbar != null && snackbar.isShown()) {
                            snackbar.dismiss();
                        }
                        if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.MBLURBCOMMENT)) {
                            b.putBoolean("", true);
                            CustomBookShelfUtils.showLoginScreen(mContext, b);
                        } else {
                            showMblurbPage("comments");
                        }
                    }
                    break;
                case BTN_OPEN:
                    // call open method
                    if(isSubscriptionActive() || (titleObject.getpurchasedUnderSubscription() != 1 ) || (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED)){
                        NewsLetterSignUp.launchNewsLetter(mContext,bookView);
                    } else {
                        showSubscriptionALertDialog(mContext);
                    }
                    break;
                case BTN_SHARE:
                    openShareDialog();
                    break;
                case BTN_RESTORE:
                    restoreInAppPurchase();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Selected views get the shared oval bgSelected; unselected ones get a new theme-coloured
     * drawable with a white 3-pixel stroke. A null view is ignored. bgSelected must already exist,
     * which initShapeDrawables guarantees.
     */
    private void setButtonState(View view, boolean isSlected) {
        if (view != null) {
            Rect mBounds = new Rect();
            GradientDrawable grad = new GradientDrawable();
            grad.setBounds(mBounds);
            grad.setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            grad.setStroke(3, Color.WHITE);
            view.setBackground(isSlected ? bgSelected : grad);
        }
    }
    /**
     * The oval's colour is read once here, so later theme changes do not reach the selected
     * background.
     */
    private void initShapeDrawables() {
        bgSelected = new ShapeDrawable(new OvalShape());
        bgSelected.getPaint().setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
    }

    /**
     * Fires the BookView's click listener as a button press, creating the listener if needed, and
     * shows the next state at once: status 0 moves the buttons to code 1 and status 4 to code 5.
     * Any other status does nothing, so downloadSample and the sample-on-disk path of
     * downloadTitle set status 0 first.
     */
    private void downloadOrUpdateBook(Boolean isSample){

        Utils.Logd("process_detail","process_detail_downloadOrUpdateBook");
        if(bookView.getAppClickListener()==null)
            bookView.setAppClickListener(false,titleObject);
        if (titleObject.getDownloadStatus() == 0) {
            bookView.getAppClickListener().onClick(null, AppClickListener.BTN_TYPE_BUTTON, isSample);
            setButtonStatus(1);
        } else if (titleObject.getDownloadStatus() == 4){
            bookView.getAppClickListener().onClick(null, AppClickListener.BTN_TYPE_BUTTON, isSample);
            setButtonStatus(5);
        }
    }

    /**
     * Stores the new status on the BookView's title even while paused, but redraws only while the
     * page is active. The redraw is posted to the UI thread of the current instance, so this can
     * be called from any thread.
     */
    public void updateBookInDetail(final int status) {
        Utils.Logd("process_detail", "process_detail_updateBookInDetail");
        if (bookView != null && bookView.getTitleObject() != null) {
            bookView.getTitleObject().setDownloadStatus(status);
            if (!isActivityActive) return;
            if (weakReferenceBD.get() != null) {
                weakReferenceBD.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bookView.updateUI(status, false, false);
                        setButtonStatus(status);
                    }
                });
            }
        }
    }

    /**
     * Full-title download. When online and not already downloading (status 1), it re-reads the
     * stored status and restyles the buttons; a sample on disk is cleared to status 0 so the full
     * download replaces it. Coming-soon titles stop, and with purchases disabled an unpurchased
     * title shows how-to-read instead. It then sets CURRENT_BOOK_CHECKSUM and either shows the
     * renew dialog or starts the download. Offline, it shows a retry snackbar.
     */
    private void downloadTitle() {
        try
        {
            if (Utils.checkNetworkStatus(mContext)) {
                if (titleObject != null && titleObject.getDownloadStatus() != 1) {
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }

                    //To restore the book status changed from outside (eg Book Library)
                    restoreBookStatus();
                    setButtonState(btnOpen, false);
                    setButtonState(btnUpdate, false);
                    setButtonState(btnDownload, true);

                        Utils.Logd("detail view", "detail view : onclick");

                        if (!ZipStatus.equals("") && !ZipStatus.equals("-1") && ZipStatus.equals("1")) {
                            if (titleObject.getTitlePurchaseState() != PurchaseStates.COMING_SOON) {
                                if(BookShelfTheme.ENABLE_INAPPPURCHASE || titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {

                                    titleObject.setDownloadStatus(0);
                                    btnsampledownload.setVisibility(View.GONE);
                                    opensampledownload.setVisibility(View.GONE);
                                } else {
                                    showHowToRead();
                                    return;
                                }
                            } else {
                                return;
                            }
                        }
                        if (titleObject.getTitlePurchaseState() != PurchaseStates.COMING_SOON) {

                            if (BookShelfTheme.ENABLE_INAPPPURCHASE || titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
                                String currentBookId = CustomBookShelfUtils.getDownloadedBooksStatus(
                                        (PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID())[1];

                                if (currentBookId != null && !currentBookId.isEmpty()) {
                                    PapyrusConst.CURRENT_BOOK_CHECKSUM = currentBookId;
                                } else {
                                    PapyrusConst.CURRENT_BOOK_CHECKSUM = TitleChecksum;
                                }

                                if (!isSubscriptionActive() && (titleObject.getpurchasedUnderSubscription() == 1) && (titleObject.getTitlePurchaseState() != PurchaseStates.PURCHASED)) {
                                    //This is for expired subscription case
                                    showSubscriptionALertDialog(mContext);

                                } else {
                                    SAMPLECLICKED = false;
                                    downloadOrUpdateBook(false);
                                }
                            }else {
                                showHowToRead();
                            }
                        }
                }
            } else {
                // A new retry snackbar is shown only when none is on screen, so repeated taps do
                // not stack them.
                if (snackbar == null) {
                    reTry("downloadTitle");
                } else if (!snackbar.isShown()) {
                    reTry("downloadTitle");
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Sample download. With a known sample checksum, it sets status 0 and SAMPLECLICKED, chooses
     * the checksum like downloadTitle, and starts the download as a sample. Without one, it marks
     * isSampleDownloadClicked and refetches details, and onPostExecute calls this method again, at
     * most once. Status 1 is ignored, and offline it shows a retry snackbar.
     */
    private void downloadSample() {
        if (Utils.checkNetworkStatus(mContext)) {
            if (titleObject != null && titleObject.getDownloadStatus() != 1) {
                if (titleObject.getSampleTitleChecksum() != null) {
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    bookView.setBookDetails(titleObject, false);
                    isSampleDownloadClicked = false;
                    setButtonState(btnOpen, false);
                    setButtonState(btnUpdate, false);
                    setButtonState(btnDownload, true);

                    Utils.Logd("detail view", "detail view : onclick");
                    String currentBookId = CustomBookShelfUtils.getDownloadedBooksStatus(
                            (PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID())[1];

                    if (currentBookId != null && !currentBookId.isEmpty()) {
                        PapyrusConst.CURRENT_BOOK_CHECKSUM = currentBookId;
                    } else {
                        PapyrusConst.CURRENT_BOOK_CHECKSUM = sampleTitleChecksum;
                    }
                    titleObject.setDownloadStatus(0);
                    SAMPLECLICKED = true;
                    downloadOrUpdateBook(true);
                } else {
                    isSampleDownloadClicked = true;
                    getTitledetailsasync = new GetTitleDetailsAsynch();
                    if (Utils.doExecuteOnExecutor()) {
                        getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        getTitledetailsasync.execute();
                    }
                }
            }
        } else {
            if (snackbar == null) {
                reTry("downloadSample");
            } else if (!snackbar.isShown()) {
                reTry("downloadSample");
            }
        }
    }

    /**
     * Shows a one-button dialog with the purchase-disabled message, replacing "#SHELF_NAME#" with
     * the shelf name. Two shelf keys get a fixed display name, and a boolean resource appends a
     * line about buying elsewhere.
     */
    private void showHowToRead() {
        String shelfName = PapyrusConst.BOOK_SHELF_NAME;
        if(shelfName.equalsIgnoreCase("hummingbird") || shelfName.equalsIgnoreCase("mymustreads")){
            shelfName = "My Must Reads";
        }
        String message = getResources().getString(R.string.bs_purchase_disabled_msg);
        if(getResources().getBoolean(R.bool.kindle_side_load)){
            message += " Titles can be purchased from our website or the mobile app.";
        }

        CustomDialog how2ReadDialog = new CustomDialog(
                mContext,
                new String[] {getResources().getString(R.string.bs_myshelves_ok)},
                "",
                message.replace("#SHELF_NAME#", shelfName),
                null
        );
        how2ReadDialog.show();
    }

    /**
     * Asks before updating the sample on disk. OK downloads it as a sample only when online;
     * Cancel does nothing.
     */
    private void showUpdateSampleALertDialog() {
        new ShowAlert(mContext, "An update is available. Do you want to download?", mContext.getResources().getString(
                R.string.str_btn_Ok), mContext.getResources().getString(R.string.str_caps_cancel),"Update",
                new ShowAlert.ShowAlertListener(){
                    @Override
                    public void onPositiveBtnClicked() {
                        if (Utils.checkNetworkAndShowToast(mContext, true)) {
                            setButtonState(btnDownload, true);
                            downloadOrUpdateBook(true);
                        }
                    }

                    @Override
                    public void onNegativeBtnClicked() {

                    }
                });
    }

    /**
     * Resyncs titleObject's status from the stored record, which another screen may have changed.
     * For zip status "0" the stored checksum (index 1) is compared with the full checksum; for "1"
     * it is compared with the sample checksum. A match copies the stored status (index 0), and a
     * mismatch sets 4, which setBookInfo and downloadOrUpdateBook treat as the update case. A
     * sample on disk also publishes its checksum and zip status.
     */
    private void restoreBookStatus() {
        String[] statuses = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bookID);
        ZipStatus = statuses[2];
        if(!ZipStatus.equalsIgnoreCase("") && ZipStatus.equalsIgnoreCase("1")){
        	PapyrusConst.CURRENT_BOOK_CHECKSUM = statuses[1];
        	bookView.setZipstatus(Integer.parseInt(ZipStatus));
        }

        if (statuses.length > 0&&titleObject!=null) {
            if (!ZipStatus.equalsIgnoreCase("") && ZipStatus.equalsIgnoreCase("0")) {
                if ((statuses[1] != null) && (titleObject.getBookChecksum() != null)
                           && titleObject.getBookChecksum().equals(statuses[1])) {
                        titleObject.setDownloadStatus(Integer.parseInt(statuses[0]));
                    } else {
                        titleObject.setDownloadStatus(4);
                    }

            } else if (!ZipStatus.equalsIgnoreCase("") && ZipStatus.equalsIgnoreCase("1")) {
                    if ((statuses[1] != null) && (titleObject.getSampleTitleChecksum()!= null)
                          && titleObject.getSampleTitleChecksum().equals(statuses[1])) {
                        titleObject.setDownloadStatus(Integer.parseInt(statuses[0]));
                    } else {
                        titleObject.setDownloadStatus(4);
                    }

            }
        }
    }

	/**
	 * Lapsed-subscription dialog. Buy starts a purchase only when the title's price is consumable,
	 * SUBSCRIBE opens SubscriptionActivity when the page is still alive, and Cancel closes it. The
	 * parameter shadows the field, so Buy uses the context passed in.
	 */
	private void showSubscriptionALertDialog(Context mContext) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setMessage("Your subscription has expired. To read, you can renew your subscription or purchase this title.   ");
		dialog.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                if (ProductPriceHandler.isBookConsumable(mContext, titleObject.getTitleID(), titleObject.getPrice(),titleObject.getAltTier())) {
                    (new PurchaseHandler((PapyrusBaseLibraryActivity) mContext, bookView,
                            bookViewListener)).purchaseItem(false);
                }
                }
		});
		dialog.setNeutralButton("SUBSCRIBE", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                if(weakReferenceBD.get() != null) {
                    Intent intent = new Intent(weakReferenceBD.get(), SubscriptionActivity.class);
                    BookDetailActivity.this.startActivity(intent);
                    dialog.cancel();
                }
            }
		});

		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
				}
		});

		dialog.show();
	}

    /**
     * Confirmation dialog. For removal, OK sets the global cancel-tracking flag and runs
     * DeleteTitle. For cancelling a download, OK tells DownloadService and resets the download
     * button. An unknown type shows an empty dialog with no listener.
     */
    private void showALertDialog(Context context, final int type) {
        String message = "";
        String alertTitle ="";
        ShowAlert.ShowAlertListener showAlertListener = null;
        switch (type) {
            case TYPE_REMOVE_TITLE:
                showAlertListener = new ShowAlert.ShowAlertListener() {
                    @Override
                    public void onPositiveBtnClicked() {
                        PapyrusConst.CANCEL_TRACK_DOWNLOAD = true;
                        new DeleteTitle().execute();
                    }

                    @Override
                    public void onNegativeBtnClicked() {
                    }
                };
                alertTitle = "Delete Title";
                message = "Are you sure you want to delete this title?";
                break;
            case TYPE_CANCEL_DOWNLOAD:
                showAlertListener = new ShowAlert.ShowAlertListener() {
                    @Override
                    public void onPositiveBtnClicked() {
                        DownloadService.setCancelDownload(titleObject.getTitleID());
                        btnDownload.init(titleObject);
                    }

                    @Override
                    public void onNegativeBtnClicked() {
                    }
                };
                alertTitle = "Cancel Download?";
                message = "Do you want to cancel the download?";
                break;
            default:
                break;
        }
        new ShowAlert(context, message, context.getResources().getString(
                R.string.str_btn_Ok), context.getResources().getString(R.string.str_caps_cancel),alertTitle,showAlertListener);
    }

    /**
     * Caches the current cover under the title image key through GlideUtils, then opens the
     * chooser with the resolved link.
     */
    private void openShareDialog() {
        if (titleObject != null) {
            String titleImage = titleObject.getTitleImage();
            String shareLink = titleObject.getShareUrl();
            // When the title has neither a share URL nor share text, it falls back to the app's
            // Play Store page.
            if (TextUtils.isEmpty(titleObject.getShareUrl()) && TextUtils.isEmpty(titleObject.getShareText())) {
                shareLink = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
            }
            try {
                // The cast throws for a non-bitmap drawable; the catch only logs, so sharing still
                // proceeds.
                if (bookView.ivbookicon.getDrawable() != null) {
                    Bitmap bitmap = ((BitmapDrawable) bookView.ivbookicon.getDrawable()).getBitmap();
                    if (bitmap != null) {
                        GlideUtils.cacheImage(bitmap, titleImage, "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            openShareSheet(shareLink);
        }
    }

    /**
     * Marks the page inactive first so running callbacks stop drawing, and cancels the tracked
     * fetch. With the shared-element entry and the cover still on screen, it plays a 800 ms
     * bottom-down animation on the info panel and starts the reverse transition when that
     * animation starts; otherwise it finishes with a slide pair.
     */
    @Override
    public void onBackPressed() {
        isActivityActive = false;
        if(getTitledetailsasync!=null) {
            getTitledetailsasync.cancel(true);
            getTitledetailsasync = null;
        }
        if (transition_2 == true) {
            if (getVisiblePercent(bookView) == true) {
                Animation anim = AnimationUtils.loadAnimation(this,R.animator.bottom_down);
                anim.setDuration(800);
                llbookInfo.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener(){

                    @Override
                    public void onAnimationEnd(Animation animation) { }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        ActivityCompat.finishAfterTransition((Activity)mContext);
                    }

                });
            } else{
                finish();
                overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
            }
        } else {
            finish();
            overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
        }

    }

    /**
     * Returns whether any part of bookView is visible. getLocalVisibleRect overwrites the
     * rectangle taken from the scroll view, so only the boolean result matters.
     */
    public boolean getVisiblePercent(View v) {
        Rect hitRect = new Rect();
        if(nestedScrollView != null)
            nestedScrollView.getHitRect(hitRect);
        return (bookView.getLocalVisibleRect(hitRect));
    }

    /**
     * Picks an action-button width in dp per density bucket, with phones 50 narrower than tablets:
     * 120 dpi gives 170/120, 160 gives 160/110, 240 gives 150/100, 320 gives 180/130, and any
     * other value, such as 480, gives 190/140. A phone at 320 dpi therefore gets 130 dp, which
     * dpToPx converts for all six buttons.
     */
    public void actionButtonsDimensions() {
        int densityDpi = mContext.getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case 120:
                actionButtonWidth = isTablet ? 170 : 120;
                break;
            case 160:
                actionButtonWidth = isTablet ? 160 : 110;
                break;
            case 240:
                actionButtonWidth = isTablet ? 150 : 100;
                break;
            case 320:
                actionButtonWidth = isTablet ? 180 : 130;
                break;
            default:
                actionButtonWidth = isTablet ? 190 : 140;
                break;
        }
        btnDownload.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
        btnUpdate.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
        btnOpen.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
        btnSubscribe.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
        btnsampledownload.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
        opensampledownload.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
    }

    /**
     * Loads title details in two passes off the UI thread: the cached XML first, then the server
     * copy when online. Each successful parse publishes UPDATE_TYPE_TEXT so the page redraws; the
     * server copy is parsed and cached only when it differs from the cached text. onPostExecute
     * then finishes page setup.
     */
    private class GetTitleDetailsAsynch extends AsyncTask<Void, Integer, Void> {
        private static final int UPDATE_TYPE_TEXT = 1;
        private static final int UPDATE_TYPE_BMP = 2;
        private static final int SAMPLE_EXISTS = 3;
        private boolean isFileExist;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // hideProgressBar keeps the spinner hidden after a retry snackbar or a finished
            // description page.
            if(!hideProgressBar) {
                titleDetailProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... args) {

            String path = CustomBookShelfUtils
                    .getBookShelfFileUrl(TITLE_FOLDER_NAME + File.separator
                            + bookID + ".xml");
            String xmlString = "";

            // Errors while reading or parsing the cache are only logged, and the task continues to
            // the network pass.
            if (FileUtils.fileExists(path)) {
                InputStream fileInputStream;
                try {
                    isFileExist = true;
                    fileInputStream = new FileInputStream(new File(path));
                    xmlString = Utils.convertStreamToString(fileInputStream);
                    parseTitleDetailsXML(xmlString);

                    fileInputStream.close();
                    publishProgress(UPDATE_TYPE_TEXT);
                    // SAMPLE_EXISTS is published only from the cache pass.
                    if( !TextUtils.isEmpty(sampleTitleChecksum) ) {
                        publishProgress(SAMPLE_EXISTS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                isFileExist = false;
            }

            if (Utils.checkNetworkStatus(mContext)) {
                // Getting the response from webservice.
                InputStream webInputStream = SocialLayer.getTitleDetails(bookID, MBConst.ACCESS_TOKEN);

                // A null response ends the task without a second update; onPostExecute still runs.
                if (webInputStream == null) {
                    return null;
                }

                String webString = Utils.convertStreamToString(webInputStream);
                // Identical text skips reparsing and rewriting. With no cache, xmlString is "", so
                // any response is parsed and written.
                if (!webString.equals(xmlString)) {

                    try {
                        parseTitleDetailsXML(webString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    publishProgress(UPDATE_TYPE_TEXT);

                    // Creates the cache folder before writing the response.
                    File file = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + TITLE_FOLDER_NAME);

                    if(!file.exists())
                        file.mkdirs();

                    FileUtils.writeToSDCard(new ByteArrayInputStream(webString.getBytes()), path);
                }
            }
            return null;
        } // End of doInBackground Method

        /**
         * Runs on the background thread and writes fields the UI thread reads: titleDetailData,
         * titleObject, the checksums and ZipStatus. It builds a fresh TitleObject from the detail
         * map, keeping only the sample-exists flag from the previous object. If the stored
         * checksum differs from the server's for the kind on disk (sample when the zip status is
         * "1", full otherwise), a status of 2 becomes 4, and the new checksum and status are
         * written to the Books row.
         */
        private void parseTitleDetailsXML( String xml ) throws UnsupportedEncodingException {

            DetailsXMLParser detailsXMLParser = new DetailsXMLParser();
            titleDetailData = detailsXMLParser.getTitleDetails(xml);
            // A failed parse leaves titleDetailData null and titleObject unchanged, and
            // parseBundledBookXml is skipped.
            if (titleDetailData == null) {
                return;
            }

            HashMap<String, String> mapDetailsProperties = titleDetailData.getMapDetailsProperties();

            if ( mapDetailsProperties != null ) {
                // Purchase status defaults to NOT_PURCHASED and subscription purchase to "0" when
                // absent; non-numeric values throw NumberFormatException from the parse.
                String strPurchasedStatus = Utils.getKeyValue(mapDetailsProperties,
                        "TitlePurchaseStatus", String.valueOf(PurchaseStates.NOT_PURCHASED.getValue()));
                String purchasedUnderSubscription = Utils.getKeyValue(mapDetailsProperties, "PurchasedUnderSubscription", "0");
                String isSampleTitleExist = titleObject != null ? titleObject.getIsSampleTitleExist() : "";
                String cdnTitleImage = mapDetailsProperties.containsKey("TitleImageCDN")
                        ? mapDetailsProperties.get("TitleImageCDN") : "";
                int purchaseStatus = Integer.parseInt(strPurchasedStatus);
                int isPurchasedUnderSubscription = Integer.parseInt(purchasedUnderSubscription);
                String listPrice = null;
                String expiryMessage = "";

                if (mapDetailsProperties.size() > 0 && mapDetailsProperties.containsKey("ListPrice")) {
                    listPrice = mapDetailsProperties.get("ListPrice");
                }

                if (mapDetailsProperties.size() > 0 && mapDetailsProperties.containsKey("PriceExpiry")) {
                    expiryMessage = mapDetailsProperties.get("PriceExpiry");
                }

                String price = mapDetailsProperties.get("TitlePrice");

                titleObject= new TitleObject(bookID, mapDetailsProperties.get("TitleName"),
                        mapDetailsProperties.get("TitleImage"), mapDetailsProperties.get("TitleSubHeading"),
                        mapDetailsProperties.get("ProductIdentifier"), mapDetailsProperties.get("Checksum"), mapDetailsProperties.get("TitleImageChecksum"),
                        null, price, purchaseStatus, mapDetailsProperties.get("TitleVersion"),
                        mapDetailsProperties.get("ModifiedDate"), mapDetailsProperties.get("ZipfileSize"), isSampleTitleExist, mapDetailsProperties.get("SampleTitleChecksum"),
                        mapDetailsProperties.get("TitleSubscribedPrice"), isPurchasedUnderSubscription,cdnTitleImage);
                // Crashlytics log lines that record which title and prices were parsed.
                FirebaseCrashlytics.getInstance().log("TitleDetail ID " + bookID);
                FirebaseCrashlytics.getInstance().log("TitleDetail ListPrice " + listPrice);
                FirebaseCrashlytics.getInstance().log("TitleDetail TitlePrice " + price);
                FirebaseCrashlytics.getInstance().log("TitleDetail PurchaseStatus " + purchaseStatus);
                titleObject.setListPrice(listPrice);
                titleObject.setExpiryMessage(expiryMessage);
                TitleChecksum = mapDetailsProperties.get("Checksum");
                if (mapDetailsProperties.containsKey("TitleType")) {
                    int titleType = Integer.parseInt(mapDetailsProperties.get("TitleType"));
                    titleObject.setTitleType(titleType);
                }
                if (mapDetailsProperties.containsKey("ShareText")) {
                    titleObject.setShareText(mapDetailsProperties.get("ShareText"));
                }
                if (mapDetailsProperties.containsKey("ShareUrl")) {
                    titleObject.setShareUrl(mapDetailsProperties.get("ShareUrl"));
                }
                sampleTitleChecksum = mapDetailsProperties.get("SampleTitleChecksum");
                if (titleObject != null) {
                    String[] statuses = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bookID);
                    int updatedRows = 0;
                    int downloadStatus = Integer.parseInt(statuses[0]);
                    String checksum = statuses[1];
                    ZipStatus = statuses[2];
                    // A sample on disk sets SAMPLECLICKED. CURRENT_BOOK_CHECKSUM prefers the
                    // stored checksum and falls back to the server's sample or full checksum.
                    if (!ZipStatus.equalsIgnoreCase("") && ZipStatus.equalsIgnoreCase("1")) {
                        SAMPLECLICKED = true;

                        String currentBookId = statuses[1];
                        if (currentBookId != null && !currentBookId.isEmpty()) {
                            PapyrusConst.CURRENT_BOOK_CHECKSUM = currentBookId;
                        } else {
                            PapyrusConst.CURRENT_BOOK_CHECKSUM = sampleTitleChecksum;
                        }
                    } else {

                        String currentBookId = statuses[1];
                        if (currentBookId != null && !currentBookId.isEmpty()) {
                            PapyrusConst.CURRENT_BOOK_CHECKSUM = currentBookId;
                        } else {
                            PapyrusConst.CURRENT_BOOK_CHECKSUM = TitleChecksum;
                        }
                    }

                    if(checksum!=null && !checksum.equals("") &&
                            !checksum.equalsIgnoreCase(mapDetailsProperties.get("SampleTitleChecksum")) && ZipStatus.equalsIgnoreCase("1")){
                        if(downloadStatus==2){
                            titleObject.setDownloadStatus(4);
                            downloadStatus = 4;
                        }
                        Books book = new Books();
                        book.setBookID(bookID);
                        book.setDownloadedChecksum(mapDetailsProperties.get("SampleTitleChecksum"));
                        book.setDownloadStatus(downloadStatus);
                        book.setZipStatus(Integer.parseInt(ZipStatus));
                        book.setBookImageCheckSum("NoUpdate");
                        book.setDownloadedDateTime("NoUpdate");
                        book.setTitlePrice("NoUpdate");
                        book.setImgUrl("NoUpdate");
                        book.setCdnUrl("NoUpdate");
                        book.setBookName("NoUpdate");
                        book.setZipUrl("NoUpdate");
                        book.setSplashImage("NoUpdate");
                        book.setTitlePurchaseStatus(-2);

                        updatedRows = booksViewModel.updateBook(book);
                    } else if (!checksum.equals("") &&
                            !checksum.equalsIgnoreCase(mapDetailsProperties.get("Checksum")) && !ZipStatus.equalsIgnoreCase("1")) {
                        if(downloadStatus==2){
                            titleObject.setDownloadStatus(4);
                            Utils.Logd("Test","update called");
                            downloadStatus = 4;
                        }

                        Books book = new Books();
                        book.setBookID(bookID);
                        book.setDownloadedChecksum(mapDetailsProperties.get("Checksum"));
                        book.setDownloadStatus(downloadStatus);
                        book.setBookImageCheckSum("NoUpdate");
                        book.setDownloadedDateTime("NoUpdate");
                        book.setTitlePrice("NoUpdate");
                        book.setImgUrl("NoUpdate");
                        book.setCdnUrl("NoUpdate");
                        book.setBookName("NoUpdate");
                        book.setZipUrl("NoUpdate");
                        book.setSplashImage("NoUpdate");
                        book.setZipStatus(-2);
                        book.setTitlePurchaseStatus(-2);
                        updatedRows = booksViewModel.updateBook(book);
                    }
                    Utils.Logd("BookDetail", "updated " + updatedRows + " rows for titleName: " + titleObject.getTitleName() + " and zipStatus: " + ZipStatus);
                    // Writes back the possibly raised status so a title whose content changed
                    // shows as updatable.
                    titleObject.setDownloadStatus(downloadStatus);
                }
            }
            parseBundledBookXml();
        }

        /**
         * UPDATE_TYPE_TEXT redraws only while the page is active and otherwise returns without
         * drawing. SAMPLE_EXISTS reapplies the buttons from the title's status, which
         * setButtonStatus() also gates on activity.
         */
        @Override
        protected void onProgressUpdate(Integer... type) {
            super.onProgressUpdate(type);
            Utils.Logd("process_detail","process_detail_GetTitleDetailsAsynch_onProgressUpdate");
            switch (type[0]) {
                case UPDATE_TYPE_TEXT:
                        if(isActivityActive) {
                            if (titleObject != null)
                                btnDownload.init(titleObject);
                            displayBookDetails(isLoadingfirst);
                            if (!isSubscriptionActive() && titleObject != null &&
                                    (titleObject.getpurchasedUnderSubscription() == 1) && (titleObject.getTitlePurchaseState() != PurchaseStates.PURCHASED)) {
                                if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {

                                    if (titleObject.getListPrice() == null) {
                                        tvBookPrice.setVisibility(View.INVISIBLE);
                                        tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
                                    } else {
                                        tvBookPrice.setVisibility(View.VISIBLE);
                                        tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            resetBtnParams();
                            break;
                        } else
                            return;
                case UPDATE_TYPE_BMP:
                    break;
                case SAMPLE_EXISTS:
                    setButtonStatus();
                    break;
            }
        }

        /**
         * When offline with no cache, shows the initial retry snackbar. It then shows the
         * description and info and consumes a pending auto-download. Restore-purchase shows only
         * for titles with a custom in-app id. A bundled title still at status 0 online gets a
         * first-setup toast and its download started. Finally it resyncs the stored status,
         * retries a pending sample download once and hides the spinner.
         */
        @Override
        protected void onPostExecute(Void arg0) {
            super.onPostExecute(arg0);
            Utils.Logd("process_detail","process_detail_GetTitleDetailsAsynch_onPostExecute");
            if(!isFileExist&&!Utils.checkNetworkStatus(mContext)){
                reTry("initial");
            }
            if ( BookShelfTheme.PRICE_SECTION_VISIBILITY ) {
                tvBookPrice.setVisibility(View.VISIBLE);
            }

            showDetailWV();
            if(autoDownload){
                autoDownload = false;
                triggerDownload();
            }
            if( titleObject != null && bookView != null && mContext != null) {

                if (!TextUtils.isEmpty(InAppProductIds.getCustomInAppId(titleObject.getTitleID())))
                    llRestorePurchase.setVisibility(View.VISIBLE);
                else
                    llRestorePurchase.setVisibility(View.GONE);

                if( BookView.isBundledBook(titleObject, mContext) ) {
                    if( titleObject.getDownloadStatus() != 2
                            && titleObject.getDownloadStatus() != 4
                            && Utils.checkNetworkStatus(mContext) && bookView != null
                            && (titleObject.getDownloadStatus() == 0)) {
                        Toast.makeText(mContext, getResources().getString(R.string.bs_detail_setting_up_for_first_time), Toast.LENGTH_LONG).show();
                        if (bookView != null && bookView.getAppClickListener() != null) {
                            Utils.Logd("process_detail","process_detail_bokkview_1");
                            triggerDownload();
                        }
                    }
                }
            }
            restoreBookStatus();
            if (isSampleDownloadClicked) {
                downloadSample();
                isSampleDownloadClicked = false;
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }

            }
            titleDetailProgressBar.setVisibility(View.GONE);
        }

    }

    /**
     * For a title with a copy in the app's assets, reads the ApplicationId node from that copy's
     * XML and sets bundledSample from how its text ends. A leading "81" is removed from the id
     * before the asset lookup. A missing asset or open failure leaves bundledSample unchanged, a
     * parse error sets it false, and a purchased title always ends false.
     */
    private void parseBundledBookXml() {
        if (titleObject != null) {
            String inbuiltBookId = BookView.getInbuiltBookID(titleObject);
            if (inbuiltBookId != null) {
                if(inbuiltBookId.startsWith("81")){
                    inbuiltBookId = inbuiltBookId.substring(2);
                }
                if (!FileUtils.fileExistsInAsset(mContext, "Books", inbuiltBookId + ".xml")) {
                    return;
                }
                XMLParser parser = null;
                try {
                    parser = new XMLParser(getAssets().open("Books/" + inbuiltBookId + ".xml"));
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                if (parser == null) return;

                Node root;
                try {
                    root = (Node) parser.parse("./PapertrellApplication/ApplicationId", XPathConstants.NODE);
                    bundledSample = root.getText().endsWith("042");
                    if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
                        bundledSample = false;
                    }
                } catch (Exception e) {
                    bundledSample = false;
                }
            }
        }
    }

    /**
     * Deletes the downloaded title. onPreExecute captures the id and the checksum matching the
     * kind on disk; the background step removes files, the Books row and the extracted flag and
     * tells DownloadService; onPostExecute resets the status to 0 and redraws.
     */
    private class DeleteTitle extends AsyncTask<Void, Void, Void> {
        String titleId = "";
        String titleChecksum = "";
        boolean isDelelteSuccess;

        /**
         * Runs on the UI thread so the title values are read before the background work starts; a
         * zip status of "1" picks the sample checksum and "0" the full one.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            titleId = bookView.getTitleObject().getTitleID();

            if (!ZipStatus.equals("") && ZipStatus.equalsIgnoreCase("1")) {
                titleChecksum = bookView.getTitleObject().getSampleTitleChecksum();
            } else if(ZipStatus.equalsIgnoreCase("0")){
                titleChecksum = bookView.getTitleObject().getBookChecksum();
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // An empty id reports failure and changes nothing.
            if(titleId == null || titleId.isEmpty()){
                isDelelteSuccess = false;
                return null;
            }
            Utils.Logd("deleteTitle","deleteTitle"+titleId);
            // The directory without a checksum is removed first, then the checksum-specific one
            // when a checksum is known.
            deleteTitleDirectory(titleId, "");
            if( (titleChecksum != null) && (!titleChecksum.isEmpty()) ) {
                deleteTitleDirectory(titleId, titleChecksum,mContext);
            }
            booksViewModel.deleteByID(titleId);
            SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.BOOK_EXTRACTED_STATE, false);
            DownloadService.setRemovedBooks(titleId);
            isDelelteSuccess = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (isDelelteSuccess) {
                titleObject.setDownloadStatus(0);
                updateBookInDetail(0);
            }
        }
	}

    /**
     * Installs a 400 ms bounds transition from resources for the shared cover. The detail load
     * starts when the transition ends, but only while active, or whenever it is cancelled.
     */
    public void setupEnterAnimation() {
        Transition enterTr = TransitionInflater.from(this).inflateTransition(R.transition.change_bound_with_arc);
        enterTr.setDuration(400);
        getWindow().setSharedElementEnterTransition(enterTr);
        enterTr.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(final Transition transition) {
                bookView.flCover.setVisibility(View.VISIBLE);
                bookView.ivbookicon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTransitionEnd(final Transition transition) {
                if (isActivityActive) {
                    startTitleDetailAsync();
                }
            }

            @Override
            public void onTransitionCancel(final Transition transition) {
                startTitleDetailAsync();
            }

            @Override
            public void onTransitionPause(final Transition transition) {

            }

            @Override
            public void onTransitionResume(final Transition transition) {

            }
        });

        // beginDelayedTransition makes the cover frame's next layout change animate with the same
        // transition.
        TransitionManager.beginDelayedTransition(bookView.flCover, enterTr);

    }

    /**
     * Fades in the panels that init left hidden, slides the share and rating bars in on tablets,
     * and starts the detail fetch for a non-empty id. The fade's start callback is what makes the
     * info panel, background, top bar and overlay visible.
     */
    private void startTitleDetailAsync() {
        llbookInfo.startAnimation(fadeInAnimation);
        ivBG.startAnimation(fadeInAnimation);
        rlTopBar.startAnimation(fadeInAnimation);
        findViewById(R.id.ivbackgroundoverlay).startAnimation(fadeInAnimation);
        if (isTablet) {
            llShare.startAnimation(animSetBottom);
            ratingbarcontainer.startAnimation(animSetBottom);
            ratingbarcontainer.setVisibility(View.VISIBLE);
            llShare.setVisibility(View.VISIBLE);
        }

        fadeInAnimation
                .setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        llbookInfo.setVisibility(View.VISIBLE);
                        ivBG.setVisibility(View.VISIBLE);
                        rlTopBar.setVisibility(View.VISIBLE);

                        findViewById(R.id.ivbackgroundoverlay).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
        if (bookID != null && !bookID.equals("")) {
            getTitledetailsasync = new GetTitleDetailsAsynch();
            if (Utils.doExecuteOnExecutor()) {
                getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                getTitledetailsasync.execute();
            }
        }
    }

    /**
     * Reveals the title, price and button area and plays the entry animations. Buttons and the
     * like bar slide in from the bottom set, tablet header parts use the top set, and without the
     * transition the description fades and the cover slides in. When the bottom set ends, the
     * spinner reappears unless hideProgressBar is set.
     */
    private void animateViews() {
        Utils.Logv("BookDetailActivity","animateViews");
        isLoadingfirst = false;
        Utils.Logd("process_detail","process_detail_animateViews");
        rlBannerContent.setVisibility(View.VISIBLE);
        llOpenUpdateBtns.setVisibility(View.VISIBLE);
        tvBookTitleDetail.setVisibility(View.VISIBLE);
        tvBookAuthor.setVisibility(View.VISIBLE);
        tvBookPrice.setVisibility(View.VISIBLE);
        tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
        bookView.setVisibility(View.VISIBLE);
        bookView.ivbookicon.setVisibility(View.VISIBLE);

        if (!transition_2) {
            wvBookDetails.startAnimation(fadeInAnimation);
        }

        llOpenUpdateBtns.startAnimation(animSetBottom);
        flParentLikeCommentBar.startAnimation(animSetBottom);

        if (isTablet) {
            llParentBtnContainer.startAnimation(animSetTop);
            llTitleName_Share.startAnimation(animSetTop);

            flParentLikeCommentBar.setVisibility(View.VISIBLE);
            if( !BookShelfTheme.ENABLE_MBLURB ) {
                flParentLikeCommentBar.setVisibility(View.GONE);
            }
        } else {
            llTitleName_Share.startAnimation(animSetBottom);
            llShare.setVisibility(View.VISIBLE);
            findViewById(R.id.view).setVisibility(View.VISIBLE);
        }
        animSetBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (BookShelfTheme.ENABLE_MBLURB) {
                    flParentLikeCommentBar.setVisibility(View.VISIBLE);
                    llOpenUpdateBtns.setVisibility(View.VISIBLE);
                    llTitleName_Share.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!hideProgressBar){
                    titleDetailProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        if (!transition_2) {
            bookView.startAnimation(animSetRight);
        }
    }


    /**
     * Marks the page inactive so background updates stop drawing, and pauses the WebView.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utils.Logd("process_detail","process_detail_onPause");
        isActivityActive = false;
        wvBookDetails.onPause();
    }

    /**
     * Restores shared theme state other screens may have changed (blurred bitmap, header bitmaps,
     * theme colour), resyncs the stored status and redraws, then marks the page active. Coming
     * back from the login or register screen, or with the "fromRating" flag set, clears that flag
     * and refetches details.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utils.Logd("process_detail","process_detail_onResume");
        if ( blurBitmap != null && !blurBitmap.isRecycled() ) {
            BookShelfTheme.BLURR_BITMAP = blurBitmap;
        }
        BookShelfTheme.CURRENT_HEADER_IMAGE = BookShelfTheme.HEADER_BG_BITMAP;
        BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE = BookShelfTheme.HEADER_FG_BITMAP;
        BookShelfTheme.BOOKSHELF_THEME_COLOUR = themeColor;

        resetBtnParams();
        InAppPurchase.getInstance().onResumeInApp();
        restoreBookStatus();
        displayBookDetails(isLoadingfirst);
        // Only from here on do progress updates, status pushes and setButtonStatus() touch views.
        isActivityActive = true;

        boolean refreshBook = Utils.getlastMbratingbarvalue(mContext, "fromRating",false);

        if (bookView != null && titleObject != null) {
            bookView.updateUI(false, true);
        }
        wvBookDetails.onResume();
        if(Utils.getDetails(mContext, "lastActivityName","").equals("net.dravafen.papertrell.sociallayer.LoginLandingPage")||
                Utils.getDetails(mContext, "lastActivityName","").equals("net.dravafen.papertrell.sociallayer.BookShelfRegister") || refreshBook) {
            if (bookID != null && !bookID.equals("")) {
                Utils.clearlastMbratingbarvalue(mContext, "fromRating");
                Utils.Logd("process_detail","process_detail_clearlastMbratingbarvalue");
                getTitledetailsasync = new GetTitleDetailsAsynch();
                if (Utils.doExecuteOnExecutor()) {
                    getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    getTitledetailsasync.execute();
                }

            }
        }

    }

    /**
     * Drops this title's progress entry, clears notifications, detaches and destroys the WebView,
     * recycles the blurred bitmaps and dismisses the dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (titleObject!=null&&titleObject.getTitleID() != null) {
            NotificationHelper.mapProgress.remove(titleObject.getTitleID());
        }
        if(mContext != null) {
            new NotificationHelper(mContext).clearAllNotifications();
        }

        if (llbookInfo != null && wvBookDetails != null) {
            llbookInfo.removeView(wvBookDetails);
            wvBookDetails.destroy();
        }
        if (blurBitmap != null && !blurBitmap.isRecycled()) {
            blurBitmap.recycle();
            blurBitmap = null;
        }
        if (BookShelfTheme.BLURR_BITMAP != null && !BookShelfTheme.BLURR_BITMAP.isRecycled()) {
            BookShelfTheme.BLURR_BITMAP.recycle();
            BookShelfTheme.BLURR_BITMAP = null;
        }

        if (bookView != null) {
            bookView.onDestroy();
        }
        if (pdLoader != null) {
            pdLoader.dismiss();
        }
        
        System.gc();
    }

    /**
     * Rotation only updates the stored screen dimensions, and only when the app allows rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(PapyrusConst.ALLOW_SCREEN_ROTATION){
            DisplayUtils.setCurrentScreenDimension(this);
            setInfoDetailsLayoutHeight();
        }
    }

    private void setInfoDetailsLayoutHeight() {
    }

    /**
     * Checks the user's subscription on the server and stores the result.
     */
    public class VerifyUserSubscriptionAsync extends AsyncTask<Void, Void, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs the subscription check off the UI thread. When online it requests the status, reads
         * the five listed elements in order and stores them through insertOrUpdateDB on this same
         * thread.
         */
        @Override
        protected String[] doInBackground(Void... params) {
            String[] result = null;
            InputStream is = null;
            if (Utils.checkNetworkStatus(mContext)) {  //Avoids network task during offline
                is = SocialLayer.verifySubscrition(MBConst.ACCESS_TOKEN);
            }

            if (is != null) {
                String[] element_list = {"StatusCode", "Status", "StartDate", "ExpiryDate", "Message"};
                result = XMLUtils.getDocNodeValue(is, element_list, false);
                insertOrUpdateDB(result);
            }
            return result;
        }

    } // End VerifyUserSubscriptionAsync Class

    /**
     * Restore uses the same purchase entry point as buying, with the same false flag the Buy
     * dialog button passes.
     */
    private void restoreInAppPurchase() {
        (new PurchaseHandler((PapyrusBaseLibraryActivity) mContext, bookView,
                bookViewListener)).purchaseItem(false);
    }

    /**
     * Reapplies the buttons from titleObject's own status. It is skipped with no title or while
     * the page is inactive, and is used by onNewIntent and the SAMPLE_EXISTS update.
     */
    public void setButtonStatus() {
        if (titleObject != null) {
            if (isActivityActive) {
                setButtonStatus(titleObject.getDownloadStatus());
            }
        }
    }
}
