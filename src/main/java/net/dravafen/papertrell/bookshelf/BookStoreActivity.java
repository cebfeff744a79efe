/*
 * Shows the store of the current shelf and keeps it current. onCreate reads the intent, then the
 * shipped and saved shelf settings into the static BookShelfTheme and PapyrusConst fields, then
 * builds and themes the views. Each full load runs GetStoreDataAsync, which fetches or reads
 * store.xml off the main thread and hands groups and titles to showStore. The first successful
 * load starts one-time work: the shelf settings, the prices and the pending deep link. Later
 * resumes, pulls and listener callbacks go through refreshPage, which either redraws the visible
 * titles or starts a new load when none is running.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.async.GetStoreShelfSettingsAsync;
import net.dravafen.papertrell.async.GetUserRecentActivities;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.bookshelfparser.GroupData;
import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.interfaces.GetShelfSettingsListener;
import net.dravafen.papertrell.interfaces.UserActivityListener;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.ProductPriceHandler;
import net.dravafen.papertrell.sociallayer.MBComponent;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.MyShelfUtils;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Node;

/**
 * The store home. It reads the shelf the app ships with (assets BookShelf/BookShelf.xml, and the
 * shelf's app.xml with its settings under BookShelf/<shelfId>/), loads the store of the current
 * shelf from the server (Store/GetbyShelfID/<shelf>, or Store/home/ for online shelves), keeps the
 * last answer on disk for offline starts, and shows its groups (banners and title rows) through
 * the BookShelf adapter. It hosts the slide menu, refreshes the user's recent activity and the
 * shelf settings, and follows the deep link (NAVIGATION_URL) it was started with.
 */
public class BookStoreActivity extends PapyrusBaseLibraryActivity implements UserActivityListener,
        GetShelfSettingsListener {

    private static final String TAG = "BookStoreActivity";

    /**
     * The titles of the store of the current shelf, by title id, in store order; null until the
     * store has been loaded once.
     */
    public static LinkedHashMap<String, TitleObject> mapTitles = null;

    /**
     * The tags of the store's titles, used as filters by the title lists.
     */
    public static ArrayList<String> arrFilterTags = null;

    /**
     * Name of the saved copy of the last valid server answer inside the shelf folder; every load,
     * online or not, parses this file rather than the network stream.
     */
    private static final String STORE_XML_FILE_NAME = "store.xml";
    private static final String SHELF_CONFIG_ASSET = "BookShelf/BookShelf.xml";
    private static final String SHELF_ASSET_FOLDER = "BookShelf";
    /**
     * XPath prefix for BookShelf.xml values: getShelfConfigValue appends the element name, so
     * BookShelfId is read from ./PapertrellApplication/BookShelfId.
     */
    private static final String SHELF_CONFIG_ROOT = "./PapertrellApplication/";

    private CustomSlidingPanel mSlidingLayout;
    private RelativeLayout rlContainer;
    private BookStoreSlideMenu slideMenu;
    private SlideMenuButton btnOpenSlideMenu;
    private ImageButton btsearch;
    private FrameLayout fltopbar;
    private ImageView ivHeaderBG;
    private ImageView ivHeaderInnerView;
    private ImageView ivBackground;
    private PTextView tvHeader;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvBookShelf;
    private LinearLayout llTriggerScroll;
    private PullToRefreshScrollView svBookScrollerFullLength;
    private ProgressBar pddialog;
    private LinearLayout llEmpty;
    private PTextView tvEmpty;
    private PTextView btnRetry;
    private FrameLayout flSplash;
    private ImageView ivSplash;

    /**
     * Made by the first showStore and reused afterwards; it stays null until a load succeeds,
     * which is why the life cycle methods test it.
     */
    private BookShelf bookShelfAdapter = null;
    /**
     * Replaced as a whole by each successful load rather than changed in place; the adapter gets
     * the new list through refreshBookShelf.
     */
    private ArrayList<GroupData> arrGroups = new ArrayList<GroupData>();
    /**
     * The running or last load. refreshPage checks its status so only one load runs at a time, and
     * onDestroy cancels it.
     */
    private GetStoreDataAsync getStoreDataAsync = null;
    private HashMap<String, String> mapShelfProperties = null;
    private String shelfHeaderText = "";
    /**
     * Set by the first successful load. Until then onNewIntent keeps a deep link pending and
     * onResume does no quiet redraw.
     */
    private boolean isStoreLoadedOnce = false;
    /**
     * Login state at the last full load; onResume reloads the store when the current state
     * differs.
     */
    private boolean isUserLoggedIn = false;
    private boolean isBundleShelf = false;
    /**
     * Deep link waiting for handleNavigation, which clears it so the link is followed only once.
     */
    private Uri navigationUri = null;
    private String targetClass = null;

    // =============================================================================================
    // Life cycle
    // =============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is set first because initAppState, the social layer setup and loadShelf all use
        // it.
        mContext = this;
        Utils.setHardWareFlags(getWindow());
        // Runs before configUI, which reads PapyrusConst.layoutHeights for the top bar height.
        initAppState();
        DisplayUtils.setScreenConfiguration(this);

        // BOOKSHELF_THEME_COLOUR still holds what an earlier loadShelf in this process set, or its
        // initial value, because loadShelf runs only further down.
        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.book_store);

        // the social screens clear user data through the activity that holds the books DB
        MBComponent.baseLibraryActivity = this;
        MBlurbUtils.initSocialLayerValues(mContext);
        isUserLoggedIn = MBlurbUtils.mbIsUserLoggedIn(mContext);

        // Order matters: getBundledApps in loadShelf reads isBundleShelf from the intent, and init
        // and configUI read the theme colours and header text that loadShelf sets.
        readIntentExtras(getIntent());
        loadShelf();
        init();
        configUI();

        // Cleared because this start already loads a fresh store, so the onResume that follows
        // does not start a second full load.
        LogoutActivity.RESTART_ACTIVITY = false;
        // Full load from the server with the progress bar; a splash, if shown, stays up until this
        // load ends.
        refreshPage(false, false, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new intent the one whose extras handleNavigation removes.
        setIntent(intent);
        readIntentExtras(intent);
        // Before the first load the link stays pending, and onStoreLoaded follows it.
        if (isStoreLoadedOnce) {
            handleNavigation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (slideMenu != null) {
            slideMenu.invalidate();
            slideMenu.onResume();
        }
        if (bookShelfAdapter != null) {
            bookShelfAdapter.onResume();
        }

        // A login, logout or shelf switch since the last visit changes what the store shows.
        boolean loggedIn = MBlurbUtils.mbIsUserLoggedIn(mContext);
        // A change leads to a full load with the progress bar. Otherwise, once a store is shown,
        // only the visible titles are redrawn, picking up price and download state changes.
        if (LogoutActivity.RESTART_ACTIVITY || loggedIn != isUserLoggedIn) {
            LogoutActivity.RESTART_ACTIVITY = false;
            isUserLoggedIn = loggedIn;
            refreshPage(false, false, true);
        } else if (isStoreLoadedOnce) {
            refreshPage(true, false, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bookShelfAdapter != null) {
            bookShelfAdapter.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the load; a cancelled AsyncTask skips onPostExecute, so no view
        // is touched after destruction.
        if (getStoreDataAsync != null) {
            getStoreDataAsync.cancel(true);
        }
        if (bookShelfAdapter != null) {
            bookShelfAdapter.onDestroy();
        }
        // Cleared only while it still points here, so a newer store started in the meantime keeps
        // its reference.
        if (MBComponent.baseLibraryActivity == this) {
            MBComponent.baseLibraryActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open slide menu and leaves the activity only when the menu is
        // already shut.
        if (mSlidingLayout != null && mSlidingLayout.isOpen()) {
            mSlidingLayout.closePane();
        } else {
            super.onBackPressed();
        }
    }

    // =============================================================================================
    // Start up
    // =============================================================================================

    /**
     * A notification or an alarm may start the store in a fresh process, without the launcher
     * having set up the screen sizes, the server URLs and the folders.
     */
    private void initAppState() {
        // Both values present means the process was already set up, so nothing is read again.
        if (PapyrusConst.layoutHeights != null && PapyrusConst.PAPYRUS_BASE_DIRECTORY != null) {
            return;
        }
        PapyrusConst.assetManager = getAssets();
        setCurrentBuildVersion();
        setScreenDimensions();
        PapyrusConst.DEVICE_UNITQUE_ID = DisplayUtils.getDeviceUniqueId(mContext);
        setWebserviceURL(mContext);
    }

    private void readIntentExtras(Intent intent) {
        if (intent == null) {
            return;
        }
        // The current value is the default, so an intent without IsBundleShelf keeps the earlier
        // choice; targetClass likewise changes only when its extra is present.
        isBundleShelf = intent.getBooleanExtra("IsBundleShelf", isBundleShelf);
        if (intent.hasExtra("targetClass")) {
            targetClass = intent.getStringExtra("targetClass");
        }

        // NAVIGATION_URL may come as a Uri or a String, at the top level or inside BundleExtra.
        // The top level wins, and an empty string or a missing link leaves any pending link
        // unchanged.
        Object navigation = intent.getExtras() != null ? intent.getExtras().get("NAVIGATION_URL") : null;
        Bundle bundleExtra = intent.getBundleExtra("BundleExtra");
        if (navigation == null && bundleExtra != null) {
            navigation = bundleExtra.get("NAVIGATION_URL");
        }
        if (navigation instanceof Uri) {
            navigationUri = (Uri) navigation;
        } else if (navigation instanceof String && !TextUtils.isEmpty((String) navigation)) {
            navigationUri = Uri.parse((String) navigation);
        }

        // Reached through a link from inside a book: the books opened before are no longer on the
        // back stack.
        if (bundleExtra != null && bundleExtra.getBoolean("VIA_LINK_NAVIGATION", false)) {
            SharedPreferences.Editor editor = getSharedPreferences("openedBooks", Context.MODE_PRIVATE).edit();
            editor.clear();
            // commit writes the cleared preferences at once rather than in the background.
            editor.commit();
        }
    }

    /**
     * Reads the shipped shelf (BookShelf.xml), picks the current shelf (the one chosen in My
     * Shelves, else the shipped one), makes sure its app.xml is on disk and reads its settings.
     */
    private void loadShelf() {
        XMLParser shelfParser = null;
        try {
            // Without BookShelf.xml the parser stays null, and the BookShelfTheme shelf fields
            // keep their current values.
            shelfParser = new XMLParser(getAssets().open(SHELF_CONFIG_ASSET));
        } catch (IOException e) {
            Utils.Loge(TAG, "no " + SHELF_CONFIG_ASSET);
        }

        String defaultShelfName = "";
        if (shelfParser != null) {
            BookShelfTheme.DEFAULT_BOOKSHELF_ID = getShelfConfigValue(shelfParser, "BookShelfId", "");
            defaultShelfName = getShelfConfigValue(shelfParser, "BookShelfName", "");
            BookShelfTheme.IS_STANDALONE_SHELF = Boolean.parseBoolean(
                    getShelfConfigValue(shelfParser, "IsStandaloneShelf", "true"));
            BookShelfTheme.LANGUAGE_CODE = getShelfConfigValue(shelfParser, "LanguageCode", "en");
            BookShelfTheme.arrShelfBundleApps = getBundledApps(shelfParser);
        }
        BookShelfTheme.ENABLE_ENCRYPTION = getResources().getBoolean(R.bool.enableEncryption);

        // The saved shelf wins unless it is empty or the app is a standalone shelf, which always
        // shows the shipped shelf. For example, a saved shelf X on a standalone app becomes
        // DEFAULT_BOOKSHELF_ID.
        String shelfId = SharedPref.getValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_ID,
                BookShelfTheme.DEFAULT_BOOKSHELF_ID);
        if (TextUtils.isEmpty(shelfId) || BookShelfTheme.IS_STANDALONE_SHELF) {
            shelfId = BookShelfTheme.DEFAULT_BOOKSHELF_ID;
        }
        PapyrusConst.BOOK_SHELF_ID = shelfId;
        // the shelf shown is the saved one: My Shelves marks it and switches only to another
        SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_ID, shelfId);
        String shelfName = SharedPref.getValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_NAME, "");
        // The shipped shelf always takes its name from BookShelf.xml; another shelf uses the saved
        // name, or the shipped name when none was saved.
        PapyrusConst.BOOK_SHELF_NAME = TextUtils.isEmpty(shelfName) || shelfId.equals(BookShelfTheme.DEFAULT_BOOKSHELF_ID)
                ? defaultShelfName : shelfName;

        // the shelf folder is <BookShelf>/<shelfId>
        createBaseDirectory(mContext);
        // Runs after BOOK_SHELF_ID is set and the base directory is created, because both the copy
        // and the parse below use PAPYRUS_BOOKSHELF_BASE_DIRECTORY.
        installShelfAppXml();

        mapShelfProperties = Utils.parseBookShelfAppXML(false, PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY,
                mContext, true);
        applyShelfProperties(mapShelfProperties);
    }

    /**
     * Returns the trimmed text of the element, or defaultValue when the element is missing or
     * holds only blanks; an absent IsStandaloneShelf therefore yields "true".
     */
    private String getShelfConfigValue(XMLParser parser, String name, String defaultValue) {
        Object node = parser.parse(SHELF_CONFIG_ROOT + name, XPathConstants.NODE);
        if (node instanceof Node) {
            String value = ((Node) node).getText();
            if (value != null && value.trim().length() > 0) {
                return value.trim();
            }
        }
        return defaultValue;
    }

    /**
     * Ids of the titles bundled in the assets (Books/<id>.xml and zip): the comma separated
     * BundledApps of BookShelf.xml, and the book of Books/Book.xml when the shelf comes with one.
     */
    private String[] getBundledApps(XMLParser shelfParser) {
        ArrayList<String> arrBundledApps = new ArrayList<String>();
        String bundledApps = getShelfConfigValue(shelfParser, "BundledApps", "");
        // Blank entries are skipped, so "a, ,b," gives a and b.
        for (String appId : bundledApps.split(",")) {
            if (appId.trim().length() > 0) {
                arrBundledApps.add(appId.trim());
            }
        }
        // The id in Books/Book.xml is added only for bundle shelves, and only once even when
        // BundledApps already lists it.
        if (isBundleShelf && FileUtils.fileExistsInAsset(mContext, "Books", "Book.xml")) {
            try {
                XMLParser bookParser = new XMLParser(getAssets().open("Books/Book.xml"));
                Object node = bookParser.parse("./PapertrellApplication/ApplicationId", XPathConstants.NODE);
                if (node instanceof Node && !arrBundledApps.contains(((Node) node).getText().trim())) {
                    arrBundledApps.add(((Node) node).getText().trim());
                }
            } catch (IOException e) {
                Utils.Loge(TAG, "bundled book :- " + e.getLocalizedMessage());
            }
        }
        return arrBundledApps.toArray(new String[arrBundledApps.size()]);
    }

    /**
     * A shelf's settings live in <shelf folder>/app.xml (My Shelves writes it when switching
     * shelves). The first start copies the shipped shelf, assets BookShelf/<shelfId>/, there.
     */
    private void installShelfAppXml() {
        MyShelfUtils myShelfUtils = new MyShelfUtils();
        // Nothing is copied once checkIfFileExists reports true, so settings already on disk stay
        // as they are.
        if (myShelfUtils.checkIfFileExists()) {
            return;
        }
        myShelfUtils.createBookShelfFolder(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY);
        try {
            copyAssetFolder(SHELF_ASSET_FOLDER + "/" + BookShelfTheme.DEFAULT_BOOKSHELF_ID,
                    new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY));
        } catch (IOException e) {
            // A failed copy is only logged; files copied before the failure stay, and
            // parseBookShelfAppXML reads whatever is there.
            Utils.Loge(TAG, "shelf settings not copied :- " + e.getLocalizedMessage());
        }
    }

    private void copyAssetFolder(String assetPath, File target) throws IOException {
        // AssetManager.list returns an empty array for a file, so an empty listing is copied as a
        // file; a path that does not exist then fails in open with an IOException.
        String[] children = getAssets().list(assetPath);
        if (children == null || children.length == 0) {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = getAssets().open(assetPath);
            OutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return;
        }
        // A folder is mirrored by recursing into each child, so BookShelf/<id>/images/a.png lands
        // at <shelf folder>/images/a.png.
        if (!target.exists()) {
            target.mkdirs();
        }
        for (String child : children) {
            copyAssetFolder(assetPath + "/" + child, new File(target, child));
        }
    }

    /**
     * Theme settings of the shelf's start component: SelectedItemColor (theme colour),
     * HeaderBackground (colour or image in the shelf folder), HeaderTextColor, HeaderText,
     * BgImage (shelf background), LoginBgImage and ShowBrand. AppNavBarLogo and the behaviour
     * settings are read by Utils.parseBookShelfAppXML.
     */
    private void applyShelfProperties(HashMap<String, String> properties) {
        // A missing map is replaced by an empty one so every setting takes its default.
        if (properties == null) {
            properties = new HashMap<String, String>();
        }
        // Defaults chain: HeaderBackground falls back to the theme colour string and LoginBgImage
        // to the shelf background. With no settings at all, the header is #E35656, its text
        // #FFFFFF and the background #F2F2F2.
        String themeColor = Utils.getKeyValue(properties, "SelectedItemColor", "#E35656", true);
        BookShelfTheme.BOOKSHELF_THEME_COLOUR = net.dravafen.papertrell.utils.TextUtils.parseStringToColor(
                Utils.validateColor(themeColor), "#E35656");
        BookShelfTheme.HEADER_BACKGROUND_IMAGE = Utils.validateColor(
                Utils.getKeyValue(properties, "HeaderBackground", themeColor, true));
        BookShelfTheme.HEADER_TEXT_COLOR = net.dravafen.papertrell.utils.TextUtils.parseStringToColor(
                Utils.validateColor(Utils.getKeyValue(properties, "HeaderTextColor", "#FFFFFF", true)), "#FFFFFF");
        BookShelfTheme.SHELF_BACKGROUND = Utils.validateColor(Utils.getKeyValue(properties, "BgImage", "#F2F2F2", true));
        BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE = Utils.validateColor(
                Utils.getKeyValue(properties, "LoginBgImage", BookShelfTheme.SHELF_BACKGROUND, true));
        BookShelfTheme.SHOW_PAPERTRELL_BRAND = Utils.getKeyValue(properties, "ShowBrand", "false", true);
        // The header text falls back to the shelf name that loadShelf set.
        shelfHeaderText = Utils.getKeyValue(properties, "HeaderText",
                PapyrusConst.BOOK_SHELF_NAME == null ? "" : PapyrusConst.BOOK_SHELF_NAME, true);
    }

    private void init() {
        mSlidingLayout = (CustomSlidingPanel) findViewById(R.id.sliding_pane_layout);
        // A fade colour of 0 is fully transparent, so the content is not dimmed while the menu is
        // open.
        mSlidingLayout.setSliderFadeColor(0);
        rlContainer = (RelativeLayout) findViewById(R.id.rlcontainerview);
        slideMenu = (BookStoreSlideMenu) findViewById(R.id.slideMenu);
        btnOpenSlideMenu = (SlideMenuButton) findViewById(R.id.btnopenslidemenu);
        btsearch = (ImageButton) findViewById(R.id.btsearch);
        fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
        ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
        ivHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        tvHeader = (PTextView) findViewById(R.id.tvHeader);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        rvBookShelf = (RecyclerView) findViewById(R.id.rvBookShelf);
        llTriggerScroll = (LinearLayout) findViewById(R.id.llTriggerScroll);
        svBookScrollerFullLength = (PullToRefreshScrollView) findViewById(R.id.svBookScrollerFullLength);
        pddialog = (ProgressBar) findViewById(R.id.pddialog);
        llEmpty = (LinearLayout) findViewById(R.id.llEmpty);
        tvEmpty = (PTextView) findViewById(R.id.tvEmpty);
        btnRetry = (PTextView) findViewById(R.id.btnRetry);
        flSplash = (FrameLayout) findViewById(R.id.flSplash);
        ivSplash = (ImageView) findViewById(R.id.ivSplash);

        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            findViewById(R.id.llMainParent).setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        }

        rvBookShelf.setLayoutManager(new LinearLayoutManager(mContext));
        rvBookShelf.setHasFixedSize(false);

        swipeRefresh.setColorSchemeColors(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // a reload would rebuild the rows under the running downloads
                if (anyBooksDownloading() || !Utils.checkNetworkAndShowToast(mContext, true)) {
                    // The spinner has to be stopped by hand when no load starts, or it keeps
                    // turning.
                    swipeRefresh.setRefreshing(false);
                    return;
                }
                // The swipe spinner already shows progress, so the full reload runs without the
                // progress bar; onPostExecute stops the spinner.
                refreshPage(false, false, false);
            }
        });

        btnRetry.setTypeFace(6);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry makes a full server load with the progress bar, as on first start.
                refreshPage(false, false, true);
            }
        });

        btsearch.setVisibility(BookShelfTheme.ENABLE_SEARCH ? View.VISIBLE : View.GONE);
        btsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed first so it is shut when the user comes back from search.
                mSlidingLayout.closePane();
                startActivity(new Intent(mContext, SearchTitleActivity.class));
            }
        });

        slideMenu.initBookStoreSlideMenu(mContext, this, null);
        btnOpenSlideMenu.initMenu(mSlidingLayout, slideMenu, rlContainer, MBlurbUtils.mbIsUserLoggedIn(mContext),
                new BookStoreSlideMenu.SlideViewListener() {

                    @Override
                    public String[] onPanelClosed() {
                        return CustomBookShelfUtils.getRandomBookImage();
                    }

                    @Override
                    public void onPanelOpened() {
                    }

                    @Override
                    public String[] getImage() {
                        return CustomBookShelfUtils.getRandomBookImage();
                    }
                });

        // The splash covers the store until its first load when the store is restarted (Home,
        // shelf switch, logout, notification).
        if (getIntent().getBooleanExtra("showSplashScreen", false)) {
            // An id of 0 means no welcome image is set, and the splash shows without one.
            if (PapyrusConst.WELCOME_PORTRAIT_IMG != 0) {
                ivSplash.setImageResource(PapyrusConst.WELCOME_PORTRAIT_IMG);
            }
            flSplash.setVisibility(View.VISIBLE);
        } else {
            flSplash.setVisibility(View.GONE);
        }
    }

    private void configUI() {
        // Header text brighter than 130 selects the selected pair of menu and search drawables,
        // and any other colour selects the normal pair; the choice is kept in the static
        // BookShelfTheme fields.
        if (ColorUtils.getBrightness(BookShelfTheme.HEADER_TEXT_COLOR) > 130) {
            BookShelfTheme.NAV_MENU_BTN = R.drawable.navbutton_menu_selected;
            BookShelfTheme.SEARCH_BTN = R.drawable.search_btn_selected;
        } else {
            BookShelfTheme.NAV_MENU_BTN = R.drawable.navbutton_menu;
            BookShelfTheme.SEARCH_BTN = R.drawable.search_btn_normal;
        }
        btsearch.setImageDrawable(getResources().getDrawable(BookShelfTheme.SEARCH_BTN));
        btnOpenSlideMenu.setImageDrawable(getResources().getDrawable(BookShelfTheme.NAV_MENU_BTN));

        // The top bar and the header background image get the same height, so the image fills the
        // bar.
        int topBarHeight = PapyrusConst.layoutHeights.getTopBarHeight();
        fltopbar.getLayoutParams().height = topBarHeight;
        ivHeaderBG.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topBarHeight));

        // a shelf logo replaces the header text
        boolean hasLogo = !TextUtils.isEmpty(BookShelfTheme.HEADER_FOREGROUND_IMAGE);
        // configUI runs again after new shelf settings arrive, so each visibility is set both ways
        // rather than only switched on.
        ivHeaderInnerView.setVisibility(hasLogo ? View.VISIBLE : View.GONE);
        BookShelfTheme.SetHeader(ivHeaderBG, hasLogo ? ivHeaderInnerView : null);
        tvHeader.setVisibility(hasLogo ? View.GONE : View.VISIBLE);
        tvHeader.setText(shelfHeaderText);
        tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
        tvHeader.setTypeFace(7);

        // A value starting with # is a colour; anything else is a file name in the shelf folder,
        // loaded through GlideLib with the screen width.
        if (BookShelfTheme.SHELF_BACKGROUND != null) {
            if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {
                ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
            } else {
                File file = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator
                        + BookShelfTheme.SHELF_BACKGROUND);
                new GlideLib(mContext, file, PapyrusConst.SCREEN_WIDTH, null).loadImageInto(ivBackground, null);
            }
        }
        swipeRefresh.setColorSchemeColors(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        tvEmpty.setTypeFace(5);
    }

    // =============================================================================================
    // Members used by the other store screens
    // =============================================================================================

    /**
     * Ids of the store's titles in store order; a new list on every call.
     */
    public static ArrayList<String> getStoreTitleIDs() {
        // Before the first load the list is empty rather than null.
        ArrayList<String> arrTitleIds = new ArrayList<String>();
        if (mapTitles != null) {
            arrTitleIds.addAll(mapTitles.keySet());
        }
        return arrTitleIds;
    }

    public boolean lastreadExist() {
        String bidFromLastread = Utils.getlastFFReadDetails(mContext, "bookId", null);
        return bidFromLastread != null && !bidFromLastread.equalsIgnoreCase("");
    }

    /**
     * Opens the book read last (papertrell://navigatetobook/<id>), closing the slide menu first
     * when asked to.
     */
    public void navigateToBook(boolean closeSlideMenu) {
        if (closeSlideMenu && mSlidingLayout != null && mSlidingLayout.isOpen()) {
            mSlidingLayout.closePane();
        }
        // Nothing opens when no book was read yet; otherwise the book opens through the same
        // CustomWebClient path as deep links.
        String bidFromLastread = Utils.getlastFFReadDetails(mContext, "bookId", null);
        Utils.Logv("GloballastRead", "GloballastRead" + bidFromLastread);
        if (bidFromLastread != null && !bidFromLastread.equals("")) {
            CustomWebClient.getInstance().processUrl(mContext, "papertrell://navigatetobook/" + bidFromLastread,
                    null, null);
        }
    }

    public boolean anyBooksDownloading() {
        HashMap<String, ?> downloading = DownloadService.getDownloadingFiles();
        // True when a download is queued or a file is being fetched; either one blocks the pull to
        // refresh.
        return DownloadService.isAnyPendingDownloads() || (downloading != null && !downloading.isEmpty());
    }

    /**
     * @param onlyUpdateViews re-draw the titles on screen (prices, download states) without
     *                        loading the store again
     * @param useCachedData   load the store from the copy on disk instead of the server
     * @param showLoader      show the progress indicator while loading
     */
    public void refreshPage(final boolean onlyUpdateViews, final boolean useCachedData, final boolean showLoader) {
        // Posted to the UI thread so background callbacks can call it; the checks run when the
        // Runnable runs, not at the call.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (onlyUpdateViews) {
                    // A redraw needs no new store data, so it runs even while a load is in
                    // progress.
                    updateVisibleTitles();
                    return;
                }
                // A load already pending or running swallows this request, arguments included. For
                // example, a pull during the first load only ends when that load finishes.
                if (getStoreDataAsync != null && getStoreDataAsync.getStatus() != AsyncTask.Status.FINISHED) {
                    return;
                }
                getStoreDataAsync = new GetStoreDataAsync(useCachedData, showLoader);
                // THREAD_POOL_EXECUTOR lets the load run beside the other tasks started here
                // instead of waiting behind them on the serial executor.
                getStoreDataAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    // =============================================================================================
    // Store
    // =============================================================================================

    private void updateVisibleTitles() {
        // Only titles with a view in StoreListView.mapBookViews are redrawn, and a view without a
        // title is skipped.
        for (BookView bookView : StoreListView.mapBookViews.values()) {
            TitleObject titleObject = bookView.getTitleObject();
            if (titleObject == null) {
                continue;
            }
            // The price is set only when prices are shown at all; updateUI refreshes the rest of
            // the view's state.
            if (BookShelfTheme.PRICE_SECTION_VISIBILITY) {
                bookView.setPrice(titleObject.getPrice());
            }
            bookView.updateUI(false, true);
        }
    }

    private void showStore() {
        // The adapter is built on the first load only; later loads hand it the new groups and
        // titles and redraw every row.
        if (bookShelfAdapter == null) {
            bookShelfAdapter = new BookShelf(mContext, arrGroups, mapTitles, swipeRefresh, llTriggerScroll,
                    svBookScrollerFullLength, mSlidingLayout);
            rvBookShelf.setAdapter(bookShelfAdapter);
        } else {
            bookShelfAdapter.refreshBookShelf(arrGroups, mapTitles);
            bookShelfAdapter.notifyDataSetChanged();
        }
        // An empty store is not a failure: the rows are cleared and the empty text is shown.
        boolean isEmpty = arrGroups == null || arrGroups.isEmpty();
        llEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        if (isEmpty) {
            tvEmpty.setText(getResources().getString(R.string.bs_store_empty_text));
        }
    }

    private void showLoadFailure() {
        // A failed refresh leaves a store already on screen untouched. The message appears only
        // when nothing was loaded, and it says whether the load or the network failed.
        if (mapTitles == null || arrGroups == null || arrGroups.isEmpty()) {
            llEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(getResources().getString(Utils.checkNetworkStatus(mContext)
                    ? R.string.bs_store_load_failed : R.string.str_no_network_msg));
        }
    }

    /**
     * After each full load: the user's recent activity (purchases made elsewhere) when signed in;
     * after the first one also the shelf settings, the store prices, the deep link and the
     * shortcut target.
     */
    private void onStoreLoaded() {
        // Recent activity is fetched after every full load because each load builds new title
        // objects, and the purchase states have to be copied onto them again.
        if (MBlurbUtils.mbIsUserLoggedIn(mContext)) {
            new GetUserRecentActivities(mContext, this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (isStoreLoadedOnce) {
            return;
        }
        // Set before the one-time work so a later load never repeats it.
        isStoreLoadedOnce = true;

        new GetStoreShelfSettingsAsync(mContext, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (BookShelfTheme.ENABLE_INAPPPURCHASE) {
            try {
                // A price failure is only logged, and the store stays usable without prices.
                ProductPriceHandler.init(mContext, BookShelfTheme.ENABLE_SUBSCRIPTION);
            } catch (Exception e) {
                Utils.Logd(TAG, "store prices :- " + e.getLocalizedMessage());
            }
        }
        // Called last so the link opens over a store that is already shown.
        handleNavigation();
    }

    private void handleNavigation() {
        // A deep link comes before the shortcut target, and one call handles only one of them; a
        // target class that is still set waits for the next call.
        if (navigationUri != null) {
            String url = navigationUri.toString();
            // The field and the intent extra are cleared before the link is processed, so a later
            // call does not follow it again.
            navigationUri = null;
            getIntent().removeExtra("NAVIGATION_URL");
            Utils.Logd(TAG, "navigation url :- " + url);
            CustomWebClient.getInstance().processUrl(mContext, url, null, null);
        } else if (!TextUtils.isEmpty(targetClass)) {
            String className = targetClass;
            targetClass = null;
            getIntent().removeExtra("targetClass");
            startActivityWithClassName(mContext, className, null);
        }
    }

    private void hideSplash() {
        // The splash is removed after the first load whether or not it succeeded; later calls do
        // nothing.
        if (flSplash != null && flSplash.getVisibility() == View.VISIBLE) {
            flSplash.setVisibility(View.GONE);
        }
    }

    // =============================================================================================
    // Listeners
    // =============================================================================================

    /**
     * Titles the user bought or got elsewhere since the last check: their states are copied onto
     * the store's titles.
     */
    @Override
    public void onUserActivitiesFetched(LinkedHashMap<String, TitleObject> recentTitles, HashMap<String, String> titleList,
                                        Boolean isSampleExist) {
        if (isFinishing()) {
            return;
        }
        // Only titles present in both maps are updated, and nothing happens before the store is
        // loaded; the redraw then shows the new states.
        if (recentTitles != null && mapTitles != null) {
            for (Map.Entry<String, TitleObject> entry : recentTitles.entrySet()) {
                TitleObject recentTitle = entry.getValue();
                TitleObject storeTitle = mapTitles.get(entry.getKey());
                if (recentTitle == null || storeTitle == null) {
                    continue;
                }
                storeTitle.setTitlePurchaseState(recentTitle.getTitlePurchaseState());
                storeTitle.setpurchasedUnderSubscription(recentTitle.getpurchasedUnderSubscription());
            }
            refreshPage(true, false, false);
        }
        // The My Shelf entry is added whenever MY_SHELF_EXISTS is set on a shelf that is not
        // standalone, even when no title changed.
        if (BookShelfTheme.MY_SHELF_EXISTS && !BookShelfTheme.IS_STANDALONE_SHELF && slideMenu != null) {
            slideMenu.addMyShelf(true);
        }
    }

    /**
     * New shelf settings were merged into app.xml: the theme is read again.
     */
    @Override
    public void onShelfSettingsRetrieved(boolean isResponseValid) {
        // An invalid answer leaves the current theme as it is.
        if (!isResponseValid || isFinishing()) {
            return;
        }
        mapShelfProperties = Utils.parseBookShelfAppXML(false, PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY,
                mContext, false);
        applyShelfProperties(mapShelfProperties);
        // The cached header bitmaps are dropped so configUI builds the header from the new
        // settings.
        BookShelfTheme.HEADER_BG_BITMAP = null;
        BookShelfTheme.HEADER_FG_BITMAP = null;
        configUI();
        // Search visibility is set here as well, because init sets it only once.
        btsearch.setVisibility(BookShelfTheme.ENABLE_SEARCH ? View.VISIBLE : View.GONE);
        if (slideMenu != null) {
            slideMenu.invalidate();
        }
    }

    // =============================================================================================
    // Tasks
    // =============================================================================================

    /**
     * Loads the store: from the server when online (the answer is kept as <shelf folder>/store.xml
     * when it is valid XML), else from that copy; then parses groups, titles (with the download
     * states of the books DB) and tags.
     */
    private class GetStoreDataAsync extends AsyncTask<Void, Void, Boolean> {

        /**
         * useCachedData skips the network; showLoader only decides whether onPreExecute shows the
         * progress bar.
         */
        private boolean useCachedData;
        private boolean showLoader;
        /**
         * Results of doInBackground, handed to the activity only in onPostExecute on the UI
         * thread.
         */
        private ArrayList<GroupData> groups;
        private LinkedHashMap<String, TitleObject> titles;
        private ArrayList<String> filterTags;

        GetStoreDataAsync(boolean useCachedData, boolean showLoader) {
            this.useCachedData = useCachedData;
            this.showLoader = showLoader;
        }

        @Override
        protected void onPreExecute() {
            if (showLoader) {
                pddialog.setVisibility(View.VISIBLE);
            }
            // The empty or failure message is hidden while loading, and onPostExecute shows it
            // again if needed.
            llEmpty.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            File storeFile = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY, STORE_XML_FILE_NAME);
            // The server is asked only when a fresh answer is wanted and the device is online;
            // otherwise the last saved copy is read.
            if (!useCachedData && Utils.checkNetworkStatus(mContext)) {
                InputStream inputStream = SocialLayer.getStoreData(PapyrusConst.BOOK_SHELF_ID, MBConst.ACCESS_TOKEN);
                if (inputStream != null) {
                    String storeXml = Utils.convertStreamToString(inputStream);
                    // Only a non-blank, well-formed answer replaces store.xml, so a broken reply
                    // leaves the last good copy for this load and later ones.
                    if (!TextUtils.isEmpty(storeXml.trim()) && Utils.isValidXML(storeXml)) {
                        try {
                            FileUtils.writeToSDCard(new ByteArrayInputStream(storeXml.getBytes("UTF-8")),
                                    storeFile.getAbsolutePath());
                        } catch (IOException e) {
                            Utils.Loge(TAG, "store not saved :- " + e.getLocalizedMessage());
                        }
                    }
                }
            }
            // With no saved copy, as on a first start while offline, the load fails and
            // showLoadFailure explains why.
            if (isCancelled() || !storeFile.exists()) {
                return false;
            }

            InputStream storeStream = null;
            try {
                storeStream = new FileInputStream(storeFile);
                StoreXMLParser storeXMLParser = new StoreXMLParser(storeStream);
                titles = storeXMLParser.getTitles(CustomBookShelfUtils.getDownloadedBooksStatus(BookStoreActivity.this));
                groups = storeXMLParser.getGroupList();
                filterTags = storeXMLParser.getFilterTags();
            } catch (IOException e) {
                Utils.Loge(TAG, "store not read :- " + e.getLocalizedMessage());
                return false;
            } finally {
                Utils.closeInputStream(storeStream);
            }
            // Success needs titles or at least one group; a store with neither counts as failed.
            return titles != null || (groups != null && !groups.isEmpty());
        }

        @Override
        protected void onPostExecute(Boolean isLoaded) {
            if (isFinishing()) {
                return;
            }
            // Both indicators stop whatever the result, so neither a pull nor the first load
            // leaves a spinner running.
            pddialog.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            hideSplash();
            if (isLoaded) {
                // Missing parts become empty collections, so showStore and the static readers
                // never meet null after a load; arrFilterTags alone may stay null.
                mapTitles = titles != null ? titles : new LinkedHashMap<String, TitleObject>();
                arrFilterTags = filterTags;
                // The static fields are replaced here, on the UI thread, so other store screens
                // see the new titles from this point on.
                arrGroups = groups != null ? groups : new ArrayList<GroupData>();
                showStore();
                onStoreLoaded();
            } else {
                showLoadFailure();
            }
        }
    }
}
