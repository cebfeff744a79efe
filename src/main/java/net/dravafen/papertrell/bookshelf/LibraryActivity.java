/*
 * Shows the user's titles as a grid in one of two modes, chosen from intent extras and kept in the
 * static activityType. Library mode has three tabs: downloads, all and samples. All-titles mode
 * shows the titles already loaded by BookStoreActivity and lets the user filter them by tag. On
 * startup the saved tab is clicked programmatically, and that click resets the paging state and
 * calls setLibraryTab. setLibraryTab cancels any running GetBookListAsync and starts a new one,
 * which either fetches a page from the server (parsing it and writing each title to the db) or
 * reads a page from the db in a nested GetBooksFromDBAsync. Both paths end in showBooks, which
 * builds the adapter on the first page and appends on later pages, driven by pageNo, booksoffset
 * and arrLibraryTitlesCount.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.PurchaseStates;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.MyShelfUtils;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;

/**
 * Screen state is split between instance fields and static fields: activityType, padding,
 * navigationType and booksLimit, plus the PapyrusConst and BookShelfTheme flags. The most recently
 * created instance therefore decides the static values.
 */
public class LibraryActivity extends PapyrusBaseLibraryActivity {

	/**
	 * The two mode values are arbitrary distinct ints. The mode is read from the ACTIVITY_TYPE int
	 * extra, or from the "alltitles"/"library" string in an external-link bundle.
	 */
	public static final int ACTIVITY_TYPE_ALL_TITLES = 0xFF0000;
	public static final int ACTIVITY_TYPE_LIBRARY = 0xFF0001;
	public static final String ACTIVITY_TYPE = "activityType";
	public static final String GROUP_INDEX_KEY = "groupIndexKey";
	public static final String TAG_KEY = "tagKey";
	/**
	 * Static, so it is overwritten by init() on every creation and read everywhere else in this
	 * class, including the background tasks.
	 */
	public static int activityType;
	/**
	 * Sentinel tag meaning no filtering. getFilteredBooks and searchBooks return arrAllTitles
	 * itself, not a copy, when given this name.
	 */
	private static final String ALL_TAGS_NAME = "All Items";
	/**
	 * View tags read back as ints by the shared onClick listener; initListener attaches them to
	 * the light box, sub header, empty-view button and the three tabs.
	 */
	private static final int BTN_TYPE_LIGHT_BOX = 0x00;
	private static final int BTN_TYPE_SUB_HEADER = 0x01;
	private static final int BTN_TYPE_BROWSE_TITLES = 0x03;
	private static final int BTN_ALL_LIBRARY_TITLES = 0x04;
	private static final int BTN_DOWNLOADED_TITLES = 0x05;
	private static final int BTN_SAMPLE_DOWNLOADED_TITLES = 0x06;
	private static final int BTN_CHANGE_TITLE = 0x05;
	public static final String FROM_REDEEM = "FROM_REDEEM";
	private Context mContext;

	private ImageView ivBackground;
	private ImageView ivHeaderBG;

	private LayoutInflater inflator;
	private ListView gvTags;
	private FrameLayout flLightBox;
	private FrameLayout flgvlayout;

	// small search edit text
	private LinearLayout rlsubheaderlayout, searchseperator;
	private ImageButton btsearch;
	/**
	 * Consumed by showBooks, which searches with it and then resets it to "", so an empty string
	 * means every title is listed.
	 */
	private String searchString = "";
	private EditText searchEditText = null;
	private RelativeLayout llChangeTag;
	private ProgressBar pddialog;
	/**
	 * Left padding computed by setColumnNum, stored statically and handed to each new
	 * LibraryAdapter.
	 */
	private static int padding;
	/**
	 * When set from the FROM_REDEEM extra, initLibraryTabs forces the All tab regardless of the
	 * saved tab.
	 */
	private boolean fromRedeem = false;
	/**
	 * True only when the network is up and the theme is online; recomputed in setLibraryTab before
	 * each task starts.
	 */
	private boolean doOnlineList;

	// library message
	private PTextView tvemptyview, btnemptyview;
	private LinearLayout rlemptyviewlayout;

	private boolean isTitleBarShowing = false;
	private ImageView imgArrows;
	/**
	 * Tag to filter by on entry, from the intent or the external-link bundle; addTagItems looks it
	 * up to set startFilterPos.
	 */
	private String startFilterTag = null;

	// The boolean variable which obtain the status of response if it comes
	// first when we navigate from getBooksFromDBLazyLoading()
	private boolean gettingBooksFromResponse = false;
	private HashMap<String, String> mapComponentProperties = null;

	// Decides whether the request is coming from an external link
	private boolean fromExternalLink = false;
	/**
	 * Page counter sent to the server and used by getBooksFromDB to tell the first page (replace)
	 * from later ones (append). Reset to 1 on every tab switch.
	 */
	private int pageNo = 1;
	/**
	 * Running order number given to each inserted title. It is never reset, so it keeps growing
	 * across pages and tab switches.
	 */
	private int insertOrderNo = 0;
	/**
	 * Row offset for db paging; grows by booksLimit per loaded page, e.g. 0, 20, 40 for pages 1 to
	 * 3.
	 */
	private int booksoffset = 0;
	private boolean gotSampleBooks = false;
	private PTextView tvHeader;
	private LinearLayout llSperator;
	private boolean categoriesBook = false;

	/**
	 * Starts true so the all-titles task created in onCreate gets a value before setLibraryTab has
	 * ever run.
	 */
	private boolean ifInternet = true;

	private ImageView imgshadowtop;
	private ImageView imgshadowbottom;
	RecyclerView rvLibraryView;
	/**
	 * Grid column count from setColumnNum; never below 2 when the width calculation yields 0.
	 */
	int numColumns = 0;
	private LibraryAdapter myLibraryAdapter;

	ArrayList<HashMap<String, String>> arrMyShelves = new ArrayList<>();

	private static String navigationType;
	private LibraryTagsAdapter tagsAdapter = null;
	public ArrayList<TitleObject> arrAllTitles = new ArrayList<>();
	public ArrayList<TitleObject> arrAllTitlesDB = new ArrayList<>();
	public ArrayList<TitleObject> arrAllSampleTitles = new ArrayList<>();

	// Key is same as the one what we get in arrTitles
	private HashMap<String, String> arrTitlesisSampleKey = new HashMap<>();
	private HashMap<String, String> arrTitlesKey = new HashMap<>();

	public ArrayList<String> arrTagItems = new ArrayList<>();
	private Map<String, String> updatedChecksum = new HashMap<>();
	/**
	 * Size of the last loaded page. Load-more only fires when this is at least booksLimit, so a
	 * short page ends paging.
	 */
	private int arrLibraryTitlesCount = 0;

	/**
	 * Response keys marked as processed by pKeyExists.
	 */
	private HashMap<String, Boolean> arrHashResponseBooks = new HashMap<>();
	private LinearLayout llSampleTab;
	private LinearLayout llDownloadTab;
	private LinearLayout llAllTab;
	private LinearLayout llBooksTabs;
	/**
	 * -1 means no tab yet, so the first tab click always passes the "not already selected" check.
	 * Otherwise 0 is downloads, 1 is all and 2 is samples.
	 */
	private int selectedTabPosition = -1;
	/**
	 * first forces showBooks to build a new adapter; loadMoreData is cleared when the server
	 * returns an empty page and gates the load-more listener.
	 */
	boolean first = true;
	boolean loadMoreData = true;
	private List<Books> listBooks1 = null;
	/**
	 * Tab to open on start, with the same numbering as selectedTabPosition; set from shared prefs
	 * by initLibraryTabs.
	 */
	private int firstTimeClick;
	private SlideMenuButton btnOpenSlideMenu;

	private BookStoreSlideMenu slideMenu;
	private AnimationSet slideBookshelfDownAnim, slideBookshelfUpAnim;
	private ProgressBar _loader;
	private LinearLayout llFooter;
	ArrayList<String> titlesList = new ArrayList<>();
	MyShelfUtils myshelfutils = new MyShelfUtils();
	private CustomSlidingPanel mSlidingLayout;
	private RelativeLayout rlContainer;
	/**
	 * Page size for both the db queries and the load-more threshold.
	 */
	private static int booksLimit = 20;
	private View vSampleTab, vAllTab, vDownloadTab;
	private String UNZIP_LOCATION;
	/**
	 * Holds the most recent list task, including load-more tasks, so setLibraryTab can cancel it
	 * before starting another.
	 */
	GetBookListAsync getBookListAsync;
	/**
	 * Below methods are for fade in and out of the search bar
	 */
	private TranslateAnimation taShowSearchBar = null;
	private TranslateAnimation taHideSearchBar = null;
	private TranslateAnimation taShowAlltitlesBar = null;
	private TranslateAnimation taHideAlltitlesBar = null;
	private TranslateAnimation taPushListview = null;
	private TranslateAnimation taPullListview = null;
	private boolean isSearchBarVisible = false;
	private AnimationSet openAnimset, closeAnimset;
	private AlphaAnimation fadeIn, fadeOut;
	private ProgressDialog pdLoader;
	private RelativeLayout.LayoutParams rlMainContentParam;

	private int gvTagHeight;
	private FrameLayout fltopbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadMoreData = true;
		first = true;

		BookShelfTheme.CURRENT_CATEGORY = "LibraryActivity";
		PapyrusConst.IS_LOAD_MORE = true;

		// A recreated activity (with saved state) is closed instead of restored, because none of
		// the list state here is saved.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		mContext = this;
		Utils.setHardWareFlags(getWindow());

		DisplayUtils.setScreenConfiguration(this);

		if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		// The calls after setContentView depend on their order. init sets activityType and finds
		// the views the rest use. initLibraryTabs picks firstTimeClick. initListener must attach
		// click handlers before navigateToTab calls performClick. configUI assigns
		// rlMainContentParam, which closeTagsGrid writes to.
		setContentView(R.layout.library_activity);

		init();
		initLibraryTabs();
		addTagItems();
		setColumnNum();
		initListener();
		navigateToTab();
		configUI();

		pddialog.setVisibility(View.VISIBLE);
		// Library mode starts its load through the tab click made in navigateToTab. All-titles
		// mode has no tabs, so it starts a task directly here.
		if (activityType == ACTIVITY_TYPE_LIBRARY) {
			llBooksTabs.setVisibility(View.VISIBLE);
		} else if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
			llBooksTabs.setVisibility(View.GONE);
			Utils.checkNetworkAndShowToast(mContext, false);

			// Utils.doExecuteOnExecutor chooses between the thread-pool executor and the default
			// serial execute; the same choice is repeated everywhere a task starts.
			if (Utils.doExecuteOnExecutor()) {
				new GetBookListAsync(doOnlineList, ifInternet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GetBookListAsync(doOnlineList, ifInternet).execute();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the redeemed-title list and restores the global load-more flag so the next screen
		// starts with paging enabled.
		if (titlesList != null) {
			titlesList.clear();
		}
		PapyrusConst.IS_LOAD_MORE = true;
		if (myLibraryAdapter != null) {
			myLibraryAdapter.onDestroy();
		}
	}

	private void init() {
		UNZIP_LOCATION = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator;
		// Defaults to library mode when the extra is missing; the external-link branches below may
		// override it.
		activityType = getIntent().getIntExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_LIBRARY);
		fromRedeem = getIntent().getBooleanExtra(FROM_REDEEM, false);

		// Navigation data passed in by an external link
		Bundle filmFusionData = getIntent().getExtras().getBundle("BundleExtra");

		// An external link passes a nested "BundleExtra". When its activityType string is
		// non-empty it picks the mode by name; otherwise the plain intent extras decide the mode
		// and the start tag.
		if (filmFusionData != null) {
			fromExternalLink = true;
			String navType = filmFusionData.getString(ACTIVITY_TYPE);
			if (navType != null && !navType.equalsIgnoreCase("")) {
				navigationType = filmFusionData.getString(PapyrusConst.NAVIGATION_TYPE);

				// If the navigation type is equal to titles navigation then do
				// the following
				if (navType.equals("alltitles")) {
					// For an all-titles link, the tag and the "title_list" extra are taken and
					// fromExternalLink is cleared again. showBooks then uses the tag-position or
					// search path instead of the external-link path.
					activityType = ACTIVITY_TYPE_ALL_TITLES;
					startFilterTag = filmFusionData.getString(TAG_KEY);
					if (titlesList != null) {
						titlesList.clear();
					}
					titlesList = getIntent().getStringArrayListExtra("title_list");

					fromExternalLink = false;
				}
				// If the navigation type is equal to library then do the
				// following
				else if (navType.equals("library")) {
					activityType = ACTIVITY_TYPE_LIBRARY;
				}
			} else {
				activityType = getIntent().getIntExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_LIBRARY);
				startFilterTag = getIntent().getStringExtra(TAG_KEY);
			}
		} else {
			activityType = getIntent().getIntExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_LIBRARY);
		}

		btsearch = (ImageButton) findViewById(R.id.btsearch);

		// The search button follows the theme flag; its click closes the slide pane first so the
		// menu is not left open behind SearchTitleActivity.
		if (BookShelfTheme.ENABLE_SEARCH) {
			btsearch.setVisibility(View.VISIBLE);
		} else {
			btsearch.setVisibility(View.GONE);
		}

		btsearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSlidingLayout.closePane();
				Intent intent = new Intent(mContext, SearchTitleActivity.class);
				if (BookShelfTheme.IS_ONLINE) {
					intent.putExtra("FROM_LIBRARY", true);
				}
				startActivity(intent);
			}
		});

		llFooter = (LinearLayout) findViewById(R.id.llFooter);
		_loader = (ProgressBar) findViewById(R.id.loader_view);
		btsearch = (ImageButton) findViewById(R.id.btsearch);
		gvTags = (ListView) findViewById(R.id.gvTags);

		rvLibraryView = (RecyclerView) findViewById(R.id.rvLibraryView);

		llBooksTabs = (LinearLayout) findViewById(R.id.llBooksTabs);
		llDownloadTab = (LinearLayout) findViewById(R.id.llDownloadTab);
		llAllTab = (LinearLayout) findViewById(R.id.llAllTab);
		llSampleTab = (LinearLayout) findViewById(R.id.llSampleTab);
		vSampleTab = findViewById(R.id.vSampleTab);
		vAllTab = findViewById(R.id.vAllTab);
		vDownloadTab = findViewById(R.id.vDownloadTab);

		imgArrows = (ImageView) findViewById(R.id.img_arrows);
		imgArrows.setColorFilter(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		rlsubheaderlayout = (LinearLayout) findViewById(R.id.rlsubheaderlayout);
		searchseperator = (LinearLayout) findViewById(R.id.searchseperator);
		tvemptyview = (PTextView) findViewById(R.id.tvemptyview);
		tvemptyview.setTypeFace(5);
		btnemptyview = (PTextView) findViewById(R.id.btnemptyview);
		btnemptyview.setTypeFace(6);
		flgvlayout = (FrameLayout) findViewById(R.id.flgvlayout);
		rlContainer = (RelativeLayout) findViewById(R.id.rlcontainerview);
		rlemptyviewlayout = (LinearLayout) findViewById(R.id.rlemptyviewlayout);
		flLightBox = (FrameLayout) findViewById(R.id.flLightBox);
		fltopbar = (FrameLayout) findViewById(R.id.flTopBar);

		ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);

		ivBackground = (ImageView) findViewById(R.id.ivBackground);

		btnOpenSlideMenu = (SlideMenuButton) findViewById(R.id.btnopenslidemenu);
		slideMenu = (BookStoreSlideMenu) findViewById(R.id.slideMenu);
		mSlidingLayout = (CustomSlidingPanel) findViewById(R.id.sliding_pane_layout);
		// A fade colour of 0 is fully transparent, so the content is not dimmed while the pane
		// slides.
		mSlidingLayout.setSliderFadeColor(0);

		pddialog = (ProgressBar) findViewById(R.id.pddialog);

		llSperator = (LinearLayout) findViewById(R.id.seperator);
		tvHeader = (PTextView) findViewById(R.id.tvLibrary);

		if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
			findViewById(R.id.llMainParent).setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		}

		// Header text brighter than 130 selects the "selected" drawables for the menu and search
		// buttons, otherwise the normal ones. The choice is written into static theme fields that
		// the lines below read.
		if (ColorUtils.getBrightness(BookShelfTheme.HEADER_TEXT_COLOR) > 130) {
			BookShelfTheme.NAV_MENU_BTN = R.drawable.navbutton_menu_selected;
			BookShelfTheme.SEARCH_BTN = R.drawable.search_btn_selected;
		} else {
			BookShelfTheme.SEARCH_BTN = R.drawable.search_btn_normal;
			BookShelfTheme.NAV_MENU_BTN = R.drawable.navbutton_menu;
		}
		btsearch.setImageDrawable(getResources().getDrawable(BookShelfTheme.SEARCH_BTN));

		btnOpenSlideMenu.setImageDrawable(getResources().getDrawable(BookShelfTheme.NAV_MENU_BTN));

		slideMenu.initBookStoreSlideMenu(mContext, null, (LibraryActivity) mContext);
		// The slide menu is given login state and a listener whose image callbacks both return a
		// random book image for the panel.
		btnOpenSlideMenu.initMenu(mSlidingLayout, slideMenu, rlContainer,
				MBlurbUtils.mbIsUserLoggedIn(mContext),
				new BookStoreSlideMenu.SlideViewListener() {

					@Override
					public String[] onPanelClosed() {
						return CustomBookShelfUtils.getRandomBookImage();
					}

					@Override
					public String[] getImage() {
						return CustomBookShelfUtils.getRandomBookImage();
					}

					@Override
					public void onPanelOpened() {
					}
				});

		tvTagCaption = (PTextView) findViewById(R.id.tvTagCaption);
		llChangeTag = (RelativeLayout) findViewById(R.id.rlsubheader);

		// Library mode has no tag sub header or separator and shows the library header text in the
		// theme colour.
		if (activityType == ACTIVITY_TYPE_LIBRARY) {
			llSperator.setVisibility(View.GONE);
			rlsubheaderlayout.setVisibility(View.GONE);
			tvHeader.setText(getResources().getText(R.string.bs_library_header_text));
			tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);

			btnOpenSlideMenu.setVisibility(View.VISIBLE);
			btnOpenSlideMenu.setClickable(true);
		}

		if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
			llSperator.setVisibility(View.VISIBLE);
			// The tag sub header in all-titles mode appears only when the store has filter tags to
			// choose from.
			if (BookStoreActivity.arrFilterTags != null && BookStoreActivity.arrFilterTags.size() > 0) {
				rlsubheaderlayout.setVisibility(View.VISIBLE);
			} else {
				rlsubheaderlayout.setVisibility(View.GONE);
			}

			btnOpenSlideMenu.setVisibility(View.VISIBLE);
			btnOpenSlideMenu.setClickable(true);

		}
	}

	/**
	 * Returns true only when the db count for the given download status is positive; any exception
	 * is logged and treated as "none". Called with 1 for the samples tab and 0 for the downloads
	 * decision.
	 */
	private boolean checkIfDownloadedBookExists(int downloadStatus) {
		try {
			int bookCount = booksViewModel.getCountDownloadedBookExists(downloadStatus);
			if (bookCount > 0) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	private void initLibraryTabs() {
		// The samples tab is hidden when no book matches status 1, and navigateToTab then
		// redirects a saved samples choice to All.
		if (!checkIfDownloadedBookExists(1)) {
			llSampleTab.setVisibility(View.GONE);
		}
		vAllTab.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		vSampleTab.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		vDownloadTab.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		// The saved tab index defaults to "0" (downloads). Redeeming, or having no book for status
		// 0, switches to 1 (All) instead.
		firstTimeClick = Integer.parseInt(SharedPref.getValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.LIBRARY_TAB_STATE, "0"));
		if (fromRedeem) {
			firstTimeClick = 1;
		} else if (!checkIfDownloadedBookExists(0)) {
			firstTimeClick = 1;
		}
	}

	private void navigateToTab() {
		//check if sample tab is shown
		if (llSampleTab.getVisibility() != View.VISIBLE
				&& firstTimeClick == 2) {
			firstTimeClick = 1;
		}

		// performClick runs the shared onClick synchronously, which starts the first load. A value
		// outside 0 to 2 clicks nothing, so no list load starts.
		switch (firstTimeClick) {
			case 0 : {
				//downloads tab
				llDownloadTab.performClick();
				break;
			}
			case 1 : {
				//all tab
				llAllTab.performClick();
				break;
			}
			case 2 : {
				//sample tab
				llSampleTab.performClick();
				break;
			}
			default : {
				break;
			}
		}


	}

	private void setLibraryTab(int tabPosition) {
		// Persists the tab so the next visit reopens it, then resets all paging state so the new
		// tab starts at page 1 with an empty list.
		SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.LIBRARY_TAB_STATE, String.valueOf(tabPosition));
		selectedTabPosition = tabPosition;
		booksoffset = 0;
		pageNo = 1;
		arrLibraryTitlesCount = 0;
		if (arrAllTitles != null) {
			arrAllTitles.clear();
		}

		// When a forced login applies, the screen closes and the login screen is told to start
		// LibraryActivity again on success.
		if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.OPENTITLE)) {
			finish();
			Bundle b = new Bundle();
			b.putString("startActivityOnSuccess", LibraryActivity.class.getCanonicalName());
			CustomBookShelfUtils.showLoginScreen(mContext, b);
		} else {
			// Both flags start false and are raised only with a working network; doOnlineList also
			// needs the theme to be online. The new task captures these values when it is
			// constructed.
			ifInternet = false;
			doOnlineList = false;
			if (Utils.checkNetworkAndShowToast(mContext, false)) {
				ifInternet = true;
				if (BookShelfTheme.IS_ONLINE) {
					doOnlineList = true;
				}
			}

			// Cancelling the previous task makes its parse loop stop adding titles, so a slow page
			// from the old tab does not mix into the new one.
			if (getBookListAsync != null) {
				getBookListAsync.cancel(true);
			}

			getBookListAsync = new GetBookListAsync(doOnlineList, ifInternet);
			if (Utils.doExecuteOnExecutor()) {
				getBookListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				getBookListAsync.execute();
			}
		}
	}


	public boolean lastreadExist() {
		// Returns true only when a non-null, non-empty last-read book id is stored.
		String bidFromLastread = Utils.getlastFFReadDetails(mContext, "bookId", null);
		if (bidFromLastread == null || bidFromLastread.equalsIgnoreCase("")
				|| bidFromLastread.equalsIgnoreCase(null)) {
			return false;
		} else {
			return true;
		}
	}

	public void navigateToBook() {
		String bidFromLastread = Utils.getlastFFReadDetails(mContext, "bookId", null);
		Utils.Logv("GloballastRead", "GloballastRead" + bidFromLastread);

		String fullUrl = "";
		if (bidFromLastread != null && !bidFromLastread.equals("")) {

			fullUrl = "papertrell://navigatetobook/" + bidFromLastread;
			CustomWebClient.getInstance().processUrl(mContext, fullUrl, null, null);
		}
	}

	private void hideSoftKeyboard() {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * This method is used to show the search bar when the search icon is used
	 */
	private void showSearchBar() {
		// taHideAlltitlesBar is cleared and rebuilt on every call, while taShowSearchBar is built
		// once and reused. fillAfter keeps each view at its end position after the 500 ms slide.
		isSearchBarVisible = true;
		taHideAlltitlesBar = null;
		// An open tag grid is closed first so it does not stay over the search bar.
		if (isTitleBarShowing) {
			closeTagsGrid();
		}

		searchseperator.setVisibility(View.VISIBLE);
		btsearch.setImageDrawable(getResources().getDrawable(R.drawable.search_btn_selected));
		if (taShowSearchBar == null) {
			taShowSearchBar = GetAnimation.getTranslateAnim(0f, 0f, -1f, 0f, 500, Animation.RELATIVE_TO_SELF);
			taShowSearchBar.setFillAfter(true);
		}
		if (taHideAlltitlesBar == null) {
			taHideAlltitlesBar = GetAnimation.getTranslateAnim(0f, 0f, 0f, -1f, 500, Animation.RELATIVE_TO_SELF);
			taHideAlltitlesBar.setFillAfter(true);
		}

		rlsubheaderlayout.setAnimation(taHideAlltitlesBar);
		llSperator.setAnimation(taHideAlltitlesBar);
		searchseperator.setAnimation(taShowSearchBar);
		searchseperator.startAnimation(taShowSearchBar);

		rlsubheaderlayout.setVisibility(View.GONE);
		searchseperator.bringToFront();
	}

	/**
	 * This method is used to hide the search bar when the search icon is onced
	 * again used
	 */
	private void hideSearchBar() {
		// This mirrors showSearchBar: taShowAlltitlesBar is rebuilt on each call, while the search
		// bar's hide animation is cached.
		isSearchBarVisible = false;
		taShowAlltitlesBar = null;
		rlsubheaderlayout.setVisibility(View.VISIBLE);
		searchseperator.setVisibility(View.GONE);
		btsearch.setImageDrawable(getResources().getDrawable(R.drawable.search_btn_normal));
		if (taHideSearchBar == null) {
			taHideSearchBar = GetAnimation.getTranslateAnim(0f, 0f, 0f, -1f, 500, Animation.RELATIVE_TO_SELF);
			taHideSearchBar.setFillAfter(true);
		}
		if (taShowAlltitlesBar == null) {
			taShowAlltitlesBar = GetAnimation.getTranslateAnim(0f, 0f, -1f, 0f, 500, Animation.RELATIVE_TO_SELF);
			taShowAlltitlesBar.setFillAfter(true);
		}
		// Library mode has no tag sub header, so both bars stay gone there after the search bar is
		// hidden.
		if (activityType == ACTIVITY_TYPE_LIBRARY) {
			rlsubheaderlayout.setVisibility(View.GONE);
			searchseperator.setVisibility(View.GONE);
		}

		rlsubheaderlayout.setAnimation(taShowAlltitlesBar);
		llSperator.setAnimation(taShowAlltitlesBar);
		searchseperator.setAnimation(taHideSearchBar);
		searchseperator.startAnimation(taHideSearchBar);

		rlsubheaderlayout.bringToFront();
		llSperator.bringToFront();

	}

	private void initListener() {
		// Each tag value chooses a case in onClick. The light box starts unclickable and is made
		// clickable only by openTagsGrid.
		flLightBox.setTag(BTN_TYPE_LIGHT_BOX);
		rlsubheaderlayout.setTag(BTN_TYPE_SUB_HEADER);
		flLightBox.setClickable(false);
		flLightBox.setOnClickListener(onClick);
		rlsubheaderlayout.setOnClickListener(onClick);
		gvTags.setOnItemClickListener(onTagsItemClick);
		btnemptyview.setOnClickListener(onClick);
		btnemptyview.setTag(BTN_TYPE_BROWSE_TITLES);
		llDownloadTab.setOnClickListener(onClick);
		llDownloadTab.setTag(BTN_DOWNLOADED_TITLES);
		llAllTab.setOnClickListener(onClick);
		llAllTab.setTag(BTN_ALL_LIBRARY_TITLES);
		llSampleTab.setOnClickListener(onClick);
		llSampleTab.setTag(BTN_SAMPLE_DOWNLOADED_TITLES);
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Every view using this listener must carry an Integer tag, because the tag is unboxed
			// to int here.
			switch (((int) v.getTag())) {

				// A tab click is ignored when that tab is already selected. Otherwise it detaches
				// the adapter and sets first so showBooks builds a new one, shows the spinner,
				// re-enables paging and marks the tab's indicator before setLibraryTab starts the
				// load.
				case BTN_ALL_LIBRARY_TITLES: {
					// all tab
					if (selectedTabPosition != 1) {
						tvemptyview.setText("");
						rvLibraryView.setAdapter(null);
						first = true;
						pageNo = 1;
						pddialog.setVisibility(View.VISIBLE);
						PapyrusConst.IS_LOAD_MORE = true;
						if (myLibraryAdapter != null) {
							loadMoreData = true;
							rvLibraryView.removeAllViews();
						}
						vAllTab.setVisibility(View.VISIBLE);
						vSampleTab.setVisibility(View.INVISIBLE);
						vDownloadTab.setVisibility(View.INVISIBLE);
						setLibraryTab(1);
					}

					break;
				}

				case BTN_DOWNLOADED_TITLES: {
					// downloads tab
					if (selectedTabPosition != 0) {
						tvemptyview.setText("");
						rvLibraryView.setAdapter(null);
						first = true;
						pageNo = 1;
						pddialog.setVisibility(View.VISIBLE);
						PapyrusConst.IS_LOAD_MORE = true;
						if (myLibraryAdapter != null) {
							loadMoreData = true;
							rvLibraryView.removeAllViews();
						}
						vDownloadTab.setVisibility(View.VISIBLE);
						vSampleTab.setVisibility(View.INVISIBLE);
						vAllTab.setVisibility(View.INVISIBLE);
						setLibraryTab(0);
					}
					break;
				}

				// The sub header toggles the tag grid; tapping the dimmed light box only closes
				// it.
				case BTN_TYPE_SUB_HEADER: {
					if (!isTitleBarShowing) {
						openTagsGrid();
					} else {
						closeTagsGrid();
					}
					break;
				}
				case BTN_TYPE_LIGHT_BOX: {
					closeTagsGrid();
					break;
				}

				// The empty-view button leaves this screen with the same transition used by
				// onBackPressed.
				case BTN_TYPE_BROWSE_TITLES: {
					finish();
					overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
					break;
				}
				case BTN_SAMPLE_DOWNLOADED_TITLES: {
					// samples tab
					if (selectedTabPosition != 2) {
						tvemptyview.setText("");
						rvLibraryView.setAdapter(null);
						first = true;
						pageNo = 1;
						pddialog.setVisibility(View.VISIBLE);
						PapyrusConst.IS_LOAD_MORE = true;
						if (myLibraryAdapter != null) {
							loadMoreData = true;
							rvLibraryView.removeAllViews();
						}
						vDownloadTab.setVisibility(View.INVISIBLE);
						vSampleTab.setVisibility(View.VISIBLE);
						vAllTab.setVisibility(View.INVISIBLE);
						setLibraryTab(2);
					}
					break;
				}

			}
		}

	};
	private PTextView tvTagCaption;
	private int prevtag_selectedpos = -1;
	private Animation fadeInAnimation = null;
	private AdapterView.OnItemClickListener onTagsItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The fade-in is loaded once and reused for each caption change.
			if (fadeInAnimation == null) {
				fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
			}

			// The grid closes on every tap. Re-selecting the same position then does nothing, so
			// the adapter is not reset needlessly.
			closeTagsGrid();
			if (prevtag_selectedpos == position) {
				return;
			}
			prevtag_selectedpos = position;

			String tagname = arrTagItems.get(position);

			Utils.Logv("CAPTION", "caption --> " + tagname);
			tvTagCaption.setText(tagname);
			tvTagCaption.startAnimation(fadeInAnimation);

			// For tags ["All Items", "Fiction"], tapping index 1 gives only titles whose tag map
			// contains "Fiction". The adapter's list is replaced and its load state reset before
			// it redraws.
			ArrayList<TitleObject> filteredBooks = getFilteredBooks(tagname);

			if (myLibraryAdapter != null) {
				myLibraryAdapter.setArrTitles(filteredBooks);
				myLibraryAdapter.setLoaded();
				notifyDataSetChanged();
			}
		}
	};

	private int startFilterPos = -1;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Columns are recomputed only when rotation is allowed; otherwise the grid keeps its first
		// layout.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			setColumnNum();
		}
	}

	private void setColumnNum() {
		// screen orientation changed
		DisplayUtils.setCurrentScreenDimension(getApplicationContext());

		// A worked example: with a width of 1080 and an icon width of 300, the count is floor(3.6)
		// = 3 columns and the padding is (1080 - 900) / 4 = 45. The gap is spread over the spaces
		// left of, between and right of the columns.
		numColumns = (int) Math.floor((float) DisplayUtils.CURRENT_DISPLAY_WIDTH / BookView.getIconWidth());

		// An icon wider than the screen gives 0 columns, which is replaced by 2.
		if (numColumns <= 0) {
			numColumns = 2;
		}

		int padding = (DisplayUtils.CURRENT_DISPLAY_WIDTH - (numColumns * BookView.getIconWidth())) / (numColumns + 1);

		// A new layout manager is installed on every call, so the column count takes effect
		// without rebuilding the adapter.
		final GridLayoutManager manager = new GridLayoutManager(this, numColumns);
		rvLibraryView.setLayoutManager(manager);

		LibraryActivity.padding = padding;

		// Only the left padding is set here; the adapter is given the same value and its views are
		// refreshed through updateView.
		rvLibraryView.setPadding(padding, 0, 0, 0);

		if (myLibraryAdapter != null) {
			myLibraryAdapter.updateView(rvLibraryView);
		}

		notifyDataSetChanged();
	}

	private void notifyDataSetChanged() {
		if (myLibraryAdapter != null) {
			myLibraryAdapter.notifyDataSetChanged();
		}
	}

	private void showBooks() {
		ArrayList<TitleObject> filteredBooks = null;
		// startFilterPos is set only when startFilterTag matched an entry in addTagItems, so the
		// tag is non-null on this path.
		if (startFilterPos != -1 && activityType == ACTIVITY_TYPE_ALL_TITLES) {
			filteredBooks = getFilteredBooks(startFilterTag);
		} else if (fromExternalLink && activityType == ACTIVITY_TYPE_ALL_TITLES) {
			filteredBooks = getFilteredBooks(startFilterTag != null ? startFilterTag : ALL_TAGS_NAME);
		} else {

			// Both modes search with the pending string, which is empty except when set elsewhere;
			// an empty string returns every title after syncing its db status.
			if (activityType == ACTIVITY_TYPE_LIBRARY) {
				// This is returning all the books in library
				filteredBooks = searchBooks(searchString);
				searchString = "";
			} else if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
				filteredBooks = searchBooks(searchString);
				searchString = "";
			}

			if (activityType == ACTIVITY_TYPE_LIBRARY) {
				// The All tab shows the library-empty text with a browse button. The downloads and
				// samples tabs show the download-empty text without the button.
				tvemptyview.setText(mContext.getString(R.string.bs_library_empty_text));
				// Neither the downloads tab nor the samples tab
				if (selectedTabPosition != 0 && selectedTabPosition != 2) {
					if (filteredBooks == null || filteredBooks.isEmpty()) {
						rlemptyviewlayout.setVisibility(View.VISIBLE);
						btnemptyview.setVisibility(View.VISIBLE);
					} else {
						if (filteredBooks.size() > 0) {
							rlemptyviewlayout.setVisibility(View.GONE);
						}
					}
				} else {
					if (filteredBooks == null || filteredBooks.isEmpty()) {
						btnemptyview.setVisibility(View.GONE);
						rlemptyviewlayout.setVisibility(View.VISIBLE);
						tvemptyview.setText(mContext.getString(R.string.bs_library_download_empty_text));
					} else {
						if (filteredBooks.size() > 0) {
							rlemptyviewlayout.setVisibility(View.GONE);
						}
					}
				}

			}
		}

		if (filteredBooks != null) {
			Utils.Logv("SEARCH", "BEFORE SETADAPTER" + filteredBooks.size());
			// On the first page a new adapter is created while the grid is invisible; the grid
			// becomes visible when the fade-in ends. Clearing first makes later pages take the
			// append branch.
			if (first) {
				rvLibraryView.setVisibility(View.INVISIBLE);
				PapyrusConst.IS_ALL_TITLES_LOADING = false;
				myLibraryAdapter = new LibraryAdapter(mContext,
						filteredBooks, activityType == ACTIVITY_TYPE_LIBRARY,
						categoriesBook, rvLibraryView, padding);

				rvLibraryView.setAdapter(myLibraryAdapter);
				myLibraryAdapter.setLoaded();
				final Animation animationFadeIn = AnimationUtils
						.loadAnimation(getApplicationContext(), R.anim.fade_in);

				rvLibraryView.startAnimation(animationFadeIn);

				animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						rvLibraryView.setVisibility(View.VISIBLE);
					}
				});
				first = false;
			} else {
				// The new list is assumed to extend the old one in the same order. With 20 items
				// shown and 40 in the new list, 20 inserts are reported from position 20.
				int oldCount = myLibraryAdapter.getItemCount();
				myLibraryAdapter.setArrTitles(filteredBooks);
				myLibraryAdapter.notifyItemRangeInserted(oldCount, filteredBooks.size() - oldCount);
				myLibraryAdapter.setLoaded();
			}

			// The listener is set again after every page so it always reads the current fields.
			myLibraryAdapter.setOnLoadMoreListener(new LibraryAdapter.OnLoadMoreListener() {
				@Override
				public void onLoadMore() {
					// Paging continues only while the server has not returned an empty page and
					// the last page was full. A 20-item page moves pageNo from 1 to 2 and
					// booksoffset from 0 to 20; a 12-item page stops it.
					if (loadMoreData && arrLibraryTitlesCount >= LibraryActivity.booksLimit) {
						pageNo++;
						if (pageNo > 1) {
							booksoffset += booksLimit;
						}

						// The footer spinner stays visible until the task's onPostExecute hides
						// it.
						llFooter.setVisibility(View.VISIBLE);
						// Kept so that a tab switch cancels this page's fetch too
						getBookListAsync = new GetBookListAsync(doOnlineList, ifInternet);
						if (Utils.doExecuteOnExecutor()) {
							getBookListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							getBookListAsync.execute();
						}

						notifyDataSetChanged();
					}
				}
			});

			if (fadeInAnimation == null) {
				fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
			}
		}
	}

	private ArrayList<TitleObject> getFilteredBooks(String tagName) {
		ArrayList<TitleObject> arrFilteredBooks = new ArrayList<>();
		// "All Items" is matched ignoring case and returns the shared list itself. Other tags must
		// match a key in the title's tag map exactly, and titles with no tag map are skipped.
		if (tagName.equalsIgnoreCase(ALL_TAGS_NAME)) {
			arrFilteredBooks = arrAllTitles;
		} else {
			int size = arrAllTitles.size();
			for (int currTitleIndex = 0; currTitleIndex < size; currTitleIndex++) {
				TitleObject bookObject = arrAllTitles.get(currTitleIndex);
				if (bookObject != null) {
					HashMap<String, Boolean> bookTags = bookObject.getMapTags();
					if (bookTags != null) {
						if (bookTags.containsKey(tagName)) {
							arrFilteredBooks.add(bookObject);
						}
					}
				}
			}
		}
		return arrFilteredBooks;
	}

	private ArrayList<TitleObject> getReedemedBooks(ArrayList<String> titlesList) {
		ArrayList<TitleObject> arrFilteredBooks = new ArrayList<>();

		// Keeps titles whose id, as a string, equals a redeemed id, in arrAllTitles order. An id
		// listed twice in titlesList adds its title twice.
		for (int currTitleIndex = 0; currTitleIndex < arrAllTitles.size(); currTitleIndex++) {
			TitleObject bookObject = arrAllTitles.get(currTitleIndex);
			String bookObjectTitleId = bookObject.getTitleID() + "";
			for (int redeemedTitlePos = 0; redeemedTitlePos < titlesList.size(); redeemedTitlePos++) {
				if (bookObjectTitleId.equals(titlesList.get(redeemedTitlePos))) {
					arrFilteredBooks.add(bookObject);
				}
			}
		}

		return arrFilteredBooks;
	}

	private ArrayList<TitleObject> searchBooks(String searchString) {
		ArrayList<TitleObject> myAllBooks = new ArrayList<>();

		// "All Items" returns arrAllTitles directly, skipping the db status sync done in the loop
		// below.
		if (searchString.equalsIgnoreCase(ALL_TAGS_NAME)) {
			myAllBooks = arrAllTitles;
		} else {
			myAllBooks.clear();
			int size = arrAllTitles.size();
			for (int currTitleIndex = 0; currTitleIndex < size; currTitleIndex++) {

				TitleObject bookObject = arrAllTitles.get(currTitleIndex);
				if (bookObject != null) {
					HashMap<String, Boolean> bookTags = bookObject.getMapTags();
					String titleName = bookObject.getTitleName();
					String titleAuthorName = bookObject.getTitleAuthorName();

					titleName = (titleName == null ? "" : titleName);
					titleAuthorName = (titleAuthorName == null ? "" : titleAuthorName);

					String objTitleIndex = bookObject.getTitleID();

					// Each title's download and zip status is refreshed from its db row, when one
					// exists, before matching. The returned objects therefore reflect downloads
					// finished since they were loaded.
					Books selectedBook = booksViewModel.getBookById(objTitleIndex);

					// sync the download and zip status with the db
					if (selectedBook != null) {
						if (selectedBook.getDownloadStatus() != bookObject.getDownloadStatus()) {
							bookObject.setDownloadStatus(selectedBook.getDownloadStatus());
						}
						if (selectedBook.getZipStatus() != bookObject.getZipStatus()) {
							bookObject.setZipStatus(selectedBook.getZipStatus());
						}
					}

					// Matching ignores case. Titles starting with the query are put at the front,
					// so later prefix matches come before earlier ones. Titles or authors merely
					// containing the query are appended. Searching "sea" puts "Sea Wolf" first and
					// then appends "The Sea" and a book by an author named Seamus.
					if (searchString.length() > 0) {
						if (titleName.toUpperCase().startsWith(searchString.toUpperCase())) {
							myAllBooks.add(0, bookObject);
						} else if (titleName.toUpperCase().contains(searchString.toUpperCase())
								|| titleAuthorName.toUpperCase()
								.contains(searchString.toUpperCase())) {
							myAllBooks.add(bookObject);
						}

						if (titleName.toUpperCase().contains(searchString.toUpperCase())) {
							// Checking for contains
						}

						if (titleAuthorName.toUpperCase().contains(searchString.toUpperCase())) {
							// Checking for contains
						}
					} else {
						// If the String is empty adding the book
						myAllBooks.add(bookObject);
					}
				}

			}

		}
		return myAllBooks;
	}

	private void openTagsGrid() {
		// With no tags the grid never opens. The open animation set (slide plus fade from 0.6) and
		// the light-box fade-in are built once and cached.
		if (arrTagItems.size() > 0) {
			isTitleBarShowing = true;
			flgvlayout.setVisibility(View.VISIBLE);
			flLightBox.setVisibility(View.VISIBLE);
			if (openAnimset == null) {
				TranslateAnimation trOpenAnim = GetAnimation.getTranslateAnim(0, 0, -1f, 0f, 500,
						Animation.RELATIVE_TO_SELF);
				AlphaAnimation aphAnimation = GetAnimation.getAlphaAnimation(0.6f, 1f, 700);

				openAnimset = new AnimationSet(true);
				openAnimset.addAnimation(trOpenAnim);
				openAnimset.addAnimation(aphAnimation);
				trOpenAnim.setFillAfter(false);
				aphAnimation.setFillAfter(false);
			}
			if (fadeIn == null) {
				fadeIn = GetAnimation.getAlphaAnimation(0f, 1f, 400);
				fadeIn.setInterpolator(new DecelerateInterpolator());
			}
			imgArrows.startAnimation(AnimationUtils.loadAnimation(mContext, R.animator.rotate));
			flLightBox.setAnimation(fadeIn);
			flLightBox.startAnimation(fadeIn);
			// The light box becomes clickable only while the grid is open, so a tap outside the
			// grid closes it through BTN_TYPE_LIGHT_BOX.
			flLightBox.setClickable(true);
			flgvlayout.setAnimation(openAnimset);
			flgvlayout.startAnimation(openAnimset);

		}

	}

	private void closeTagsGrid() {
		isTitleBarShowing = false;
		flgvlayout.setVisibility(View.GONE);

		// rlMainContentParam is assigned in configUI, so this must not run before configUI has.
		rlMainContentParam.topMargin = 0;
		if (closeAnimset == null) {
			AlphaAnimation aphAnimation = GetAnimation.getAlphaAnimation(1f, 0.8f, 400);
			TranslateAnimation trOpenAnim = GetAnimation.getTranslateAnim(0f, 0f, 0f, -1f, 700,
					Animation.RELATIVE_TO_SELF);

			closeAnimset = new AnimationSet(true);
			trOpenAnim.setFillAfter(false);
			aphAnimation.setFillAfter(false);
			closeAnimset.addAnimation(trOpenAnim);
			closeAnimset.addAnimation(aphAnimation);
		}
		if (fadeOut == null) {
			fadeOut = GetAnimation.getAlphaAnimation(1.0f, 0f, 400);
			fadeOut.setInterpolator(new DecelerateInterpolator());
		}
		imgArrows.startAnimation(AnimationUtils.loadAnimation(mContext, R.animator.rotate_inverse));
		flLightBox.setAnimation(fadeOut);
		flLightBox.startAnimation(fadeOut);
		// The views are hidden right away; the fade and slide animations play over the hiding, and
		// the light box stops taking clicks.
		flLightBox.setVisibility(View.GONE);
		flLightBox.setClickable(false);
		flgvlayout.setAnimation(closeAnimset);
		flgvlayout.startAnimation(closeAnimset);

	}

	/**
	 * This method is used to configure the UI when it is necessary
	 */
	private void configUI() {

		// Both the header image and the top bar are sized to the configured top-bar height.
		ImageView imgInnerHeader = (ImageView) findViewById(R.id.ivHeaderInnerView);
		FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				PapyrusConst.layoutHeights.getTopBarHeight());
		ivHeaderBG.setLayoutParams(flParams);
		fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();

		if (BookShelfTheme.SHELF_BACKGROUND != null) {
			// A background starting with "#" is parsed as a colour. Any other value is a file name
			// under the bookshelf base directory, loaded with Glide at screen width; its callbacks
			// do nothing.
			if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {
				ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
			} else {
				String shelfBG = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator
						+ BookShelfTheme.SHELF_BACKGROUND;
				File file = new File(shelfBG);
				GlideLib glideLib = new GlideLib(mContext, file, PapyrusConst.SCREEN_WIDTH, null);

				glideLib.loadImageInto(ivBackground, new GlideListener() {

					@Override public void onLoadingStarted() {
					}

					@Override
					public void onLoadingFailed(GlideException e, Object model, Target target,
							boolean isFirstResource, final ImageView view) {

					}

					@Override
					public void onLoadingComplete(Bitmap loadedImage, final int width,
							final int height) {

					}
				});
			}
		}

		rlMainContentParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		// All-titles mode passes the inner header view to SetHeader. Library mode passes null and
		// hides that view.
		if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
			BookShelfTheme.SetHeader(ivHeaderBG, imgInnerHeader);
		}

		if (activityType == ACTIVITY_TYPE_LIBRARY) {
			BookShelfTheme.SetHeader(ivHeaderBG, null);
			imgInnerHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads one page of titles for the current mode. Its ifInternet and doOnline fields shadow the
	 * activity's, keeping the values from construction time even if the activity's flags change
	 * later.
	 */
	private class GetBookListAsync extends AsyncTask<Void, String, Void> {
		/**
		 * The current parsing book index
		 */
		private int currParsingBookIndex = 0;
		boolean ifInternet, doOnline;

		public GetBookListAsync(Boolean doOnline, Boolean ifInternet) {
			PapyrusConst.IS_ALL_TITLES_LOADING = false;
			this.doOnline = doOnline;
			this.ifInternet = ifInternet;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Redeemed titles are shown at once from the titles already held. Offline library mode
			// reads the db instead, because doInBackground does no work without internet.
			if (titlesList != null && titlesList.size() > 0) {
				showBooks();
			} else if (activityType == ACTIVITY_TYPE_LIBRARY) {
				if (!ifInternet) {
					if (Utils.doExecuteOnExecutor()) {
						new GetBooksFromDBAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new GetBooksFromDBAsync().execute();
					}
				}
			}

		}

		@Override
		protected Void doInBackground(Void... voidparams) {
			// All-titles mode needs no network; it copies the titles BookStoreActivity already
			// holds.
			if (activityType == ACTIVITY_TYPE_ALL_TITLES) {

				Utils.Logv("MORVANE", " storeXMLPATH ----> " + activityType);
				createAllTitleBooks();
			} else if (activityType == ACTIVITY_TYPE_LIBRARY && ifInternet) {
				// Neither the downloads tab nor the samples tab
				if (selectedTabPosition != 0 && selectedTabPosition != 2) {
					InputStream inputStream = null;
					if (Utils.checkNetworkStatus(mContext)) {
						inputStream = getBookList();
					}
					// Parsing is skipped when the fetch failed or the task was cancelled by a tab
					// switch. Once a stream arrives, gettingBooksFromResponse stays true for the
					// rest of the activity's life.
					if (inputStream != null && !isCancelled()) {
						gettingBooksFromResponse = true;
						StoreXMLParser storeXMLParser = new StoreXMLParser(inputStream);

						HashMap<String, String> status = CustomBookShelfUtils.getDownloadedBooksStatus(LibraryActivity.this);
						LinkedHashMap<String, TitleObject> arrTitlesInserts = storeXMLParser.getTitles(status);
						// The tag list is replaced by the parsed page's tags, dropping any tags
						// added before.
						arrTagItems = storeXMLParser.getFilterTags();
						// An empty or missing page ends paging both here and in the global flag
						// the adapter shares.
						if (arrTitlesInserts == null || arrTitlesInserts.size() == 0) {
							loadMoreData = false;
							PapyrusConst.IS_LOAD_MORE = false;
						}
						if (arrTitlesInserts != null) {
							for (TitleObject tittle : arrTitlesInserts.values()) {
								// A task cancelled by a tab switch keeps running: it adds no more
								if (isCancelled()) {
									break;
								}
								// The sample flag is kept by id so later db reads can restore it,
								// and each title is written to the db with the next running order
								// before it is appended to the in-memory list.
								arrTitlesisSampleKey.put(tittle.getTitleID(), tittle.getIsSampleTitleExist());

								InsertOrUpdate(tittle, insertOrderNo++);

								arrAllTitles.add(tittle);
								arrLibraryTitlesCount++;
							}
						}
					}
				} else if (doOnline) {
					// Not in online mode, onPostExecute loads these tabs from the db
					if (Utils.doExecuteOnExecutor()) {
						new GetBooksFromDBAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new GetBooksFromDBAsync().execute();
					}
				}
				// With a redeemed list, only the redeemed titles among those held are kept.
				if (titlesList != null && titlesList.size() > 0) {
					arrAllTitles = getReedemedBooks(titlesList);
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void voidparam) {
			super.onPostExecute(voidparam);

			// Library mode with a redeemed list just redisplays. With network but not online, the
			// db is read now. Online results from the All tab are shown directly. Offline loads
			// were already started in onPreExecute, so nothing runs for them here.
			stopLoading();
			if (activityType == ACTIVITY_TYPE_LIBRARY) {
				if (titlesList != null && titlesList.size() > 0) {
					showBooks();
				} else {
					if (activityType == ACTIVITY_TYPE_LIBRARY) {
						if (ifInternet && !doOnline) {
							if (Utils.doExecuteOnExecutor()) {
								new GetBooksFromDBAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								new GetBooksFromDBAsync().execute();
							}
						} else if (ifInternet && doOnline) {
							showBooks();
						}
					}
				}
			} else if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
				// All-titles mode shows its titles and then fills the tag grid, which needs
				// arrTagItems to be complete.
				showBooks();
				setFilterTags();
			}

			llFooter.setVisibility(View.GONE);
			pddialog.setVisibility(View.GONE);
		}

		private boolean pKeyExists(String key) {
			// Without a response every key is accepted
			if (!gettingBooksFromResponse) {
				return true;
			}

			// A key brought by the response is marked as processed
			if (arrHashResponseBooks.containsKey(key)) {
				// The key is removed and added again with the value true.
				arrHashResponseBooks.remove(key);
				arrHashResponseBooks.put(key, true);
				return true;
			}
			return false;
		}

		/**
		 * Insert the book info in to the sql lite db This method is used to add
		 * each and every book fetched in library activity to the database Some
		 * of the requred attributes are not sent
		 * 
		 * @param book
		 *            The book object which may be an existing one or a new book
		 * @param order
		 *            - The order of the book assigned by the xml parser order
		 */
		private void InsertOrUpdate(TitleObject book, int order) {
			try {
				// The stored status array is read by index. When index 2 is non-empty, the stored
				// checksum at index 1 is kept; otherwise the checksum from the response is
				// written.
				String[] bookObj = CustomBookShelfUtils
						.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, book.getTitleID());
				String zipCheckSum = bookObj[1];
				if (!bookObj[2].equalsIgnoreCase("")) {
					zipCheckSum = bookObj[1];
				} else {
					zipCheckSum = book.getBookChecksum();
				}
				PurchaseStates InappProduct = book.getTitlePurchaseState();

				String imgUrl = book.getTitleImage();
				String cdnUrl = "";

				// A null or empty CDN image becomes "".
				if (book.getCdnTitleImage() != null && !book.getCdnTitleImage().equalsIgnoreCase("")) {
					cdnUrl = book.getCdnTitleImage();
				}

				Books books = new Books();
				books.setBookID(book.getTitleID());
				// The name is stored after Encoder.utf8Encode; getTitleObjects applies URLDecoder
				// to names read back from the db.
				books.setBookName(Encoder.utf8Encode(book.getTitleName()));
				books.setImgUrl(imgUrl);
				books.setCdnUrl(cdnUrl);
				books.setZipUrl("");
				books.setBookVersion("1.0");
				books.setTitlePurchaseStatus(InappProduct.getValue());
				books.setDownloadedChecksum(zipCheckSum);
				books.setBookImageCheckSum(book.getImageChecksum());
				books.setBookOrder(order);
				books.setTitleType(book.getTitleType());
				int downloadStatus = book.getDownloadStatus();
				// a downloaded book whose zip changed is marked as modified
				if (IsZipModified(book.getTitleID(), book.getBookChecksum()) && downloadStatus == 2) {
					downloadStatus = 4;
				}
				books.setDownloadStatus(downloadStatus);
				// The fixed "NoUpdate" strings and -2 values are passed for fields the response
				// does not carry; insertBook receives them together with true.
				books.setDownloadedDateTime("NoUpdate");
				books.setTitlePrice("NoUpdate");
				books.setSplashImage("NoUpdate");
				books.setZipStatus(-2);
				books.setIsStatsAccessToken(-2);
				booksViewModel.insertBook(books, true);

			} catch (Exception e) {
				// Any failure is logged and swallowed, so one bad title does not stop the parse
				// loop that calls this.
				e.printStackTrace();
			}
		}
		/**
		 * Checks whether the stored zip of the title has changed.
		 * 
		 * @param titleID
		 *            the title to look up in the db
		 * @param inChecksum
		 *            the checksum received for the title
		 * @return true if the stored checksum differs or the book is already marked as modified
		 */
		private boolean IsZipModified(String titleID, String inChecksum) {
			// A title with no db row is never modified. A row with zip status 1 is never modified
			// either. Otherwise a checksum differing from the incoming one (ignoring case), or a
			// download status already at 4, counts as modified. For example, zip status 0 with
			// stored "a" and incoming "b" gives true.
			boolean modified = false;
			Books book = booksViewModel.getBookById(titleID);
			if (book != null) {
				int currentZipStatus = book.getZipStatus();
				String checksum = book.getDownloadedChecksum();
				int downloadStatus = book.getDownloadStatus();
				if (currentZipStatus != 1
						&& (!inChecksum.equalsIgnoreCase(checksum)
						|| downloadStatus == 4)) {
					modified = true;
				}
			}

			return modified;
		}

		private InputStream getBookList() {
			InputStream is = null;
			// The server is asked for the page in pageNo; any exception is logged and null is
			// returned, which doInBackground treats as no page.
			try {
				is = SocialLayer.getLibraryData(PapyrusConst.BOOK_SHELF_ID, MBConst.ACCESS_TOKEN,
						pageNo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return is;
		}

		private void getBooksFromDBLazyLoading() throws UnsupportedEncodingException {

			List<Books> currBookObtained = booksViewModel.getBooksByOrder("BookOrder", 20, 20);
			if (currBookObtained != null && !currBookObtained.isEmpty()) {
				arrAllTitles.addAll(getTitleObjects(currBookObtained, null));
			}
		}

		/**
		 * Reads the current tab's page from the db off the main thread, then shows it and hides
		 * every loading indicator on the main thread.
		 */
		private class GetBooksFromDBAsync extends AsyncTask<Void, String, Void> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// The shared sample-key map is passed so titles read from the db keep the
					// sample flags from the last server page.
					getBooksFromDB(arrTitlesisSampleKey);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				showBooks();
				llFooter.setVisibility(View.GONE);
				pddialog.setVisibility(View.GONE);
				stopLoading();

			}
		}
	}

	private void getSampleBooksFromDB(HashMap<String, String> arrSampleTitlesKey)
			throws UnsupportedEncodingException {
		arrAllSampleTitles.clear();
		List<Books> allBooks1 = null;
		allBooks1 = booksViewModel.getBooksSampleZipStatus(
				1, "DownloadedDateTime", numColumns, 0);
		if (allBooks1 != null) {
			arrAllTitlesDB = new ArrayList<>();
			arrAllTitlesDB.addAll(getTitleObjects(allBooks1, arrSampleTitlesKey));
			arrAllSampleTitles.addAll(arrAllTitlesDB);

		}
	}

	private void getBooksFromDB(HashMap<String, String> arrSampleTitlesKey)
			throws UnsupportedEncodingException {
		// Each tab reads booksLimit rows from booksoffset, ordered by BookOrder. Downloads use
		// status 2, and samples use zip status 1. With selectedTabPosition at -1 no case matches,
		// and the previous listBooks1 is reused.
		switch (selectedTabPosition) {
			case 0 : {
				try {
					listBooks1 = booksViewModel.getBooksByStatus(2, 0, "BookOrder", booksLimit, booksoffset);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			}
			case 1 : {
				listBooks1 = booksViewModel.getBooksByOrder("BookOrder", booksLimit, booksoffset);
				break;
			}
			case 2 : {
				listBooks1 = booksViewModel.getBooksSampleZipStatus(1, "BookOrder", booksLimit, booksoffset);
				break;
			}
		}

		if (listBooks1 != null) {
			arrAllTitlesDB = new ArrayList<>();
			arrAllTitlesDB.addAll(getTitleObjects(listBooks1, arrSampleTitlesKey));
			// The page size gates the next load-more. Page 1 replaces arrAllTitles with a new
			// list, while later pages append; on page 3 this adds rows 40 to 59.
			arrLibraryTitlesCount = arrAllTitlesDB.size();
			if (pageNo == 1) {
				arrAllTitles = new ArrayList<>(arrAllTitlesDB);
			} else {
				arrAllTitles.addAll(arrAllTitlesDB);
			}
		}
	}

	private ArrayList<TitleObject> getTitleObjects(List<Books> listBooks,
			HashMap<String, String> arrSampleTitlesKey) {
		ArrayList<TitleObject> alltitlesdb = new ArrayList<>();
		// Rebuilds display titles from db rows, decoding each stored name with URLDecoder and
		// keeping the stored order, zip status and title type.
		for (Books book : listBooks) {
			TitleObject object1 = null;

			int pk = book.getPk();
			String titleID = "";
			String titleName = "";

			String imgUrl, zipUrl, downLoadedCheckSum, bookImageCheckSum, titlePrice, cdnUrl,
					isSampleTitleExists;
			int downloadStatus, purchaseStatus, titleType, zipstatus;
			titleID = book.getBookID();
			titleName = book.getBookName();
			try {
				titleName = URLDecoder.decode(titleName, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			imgUrl = book.getImgUrl();
			cdnUrl = book.getCdnUrl();
			zipUrl = book.getZipUrl();
			downLoadedCheckSum = book.getDownloadedChecksum();
			bookImageCheckSum = book.getBookImageCheckSum();
			downloadStatus = book.getDownloadStatus();
			titlePrice = book.getTitlePrice();
			zipstatus = book.getZipStatus();
			purchaseStatus = book.getTitlePurchaseStatus();
			titleType = book.getTitleType();

			// The sample flag comes from the server-response map. When absent, a fully downloaded
			// book (status 2) with zip status 1 is marked "true".
			isSampleTitleExists = arrSampleTitlesKey.get(book.getBookID());

			if ((isSampleTitleExists == null && zipstatus == 1)
					&& downloadStatus == 2) {
				isSampleTitleExists = "true";
			}

			object1 = new TitleObject(pk, titleID, titleName, imgUrl, null, downLoadedCheckSum,
					bookImageCheckSum, null, zipUrl, downloadStatus, titlePrice, purchaseStatus,
					isSampleTitleExists, cdnUrl);
			object1.setTitleType(titleType);
			object1.setZipStatus(zipstatus);
			object1.setOrder(book.getBookOrder());

			// The global checksum is overwritten for every row, so it ends up holding the last
			// row's value.
			PapyrusConst.CURRENT_BOOK_CHECKSUM = downLoadedCheckSum;
			alltitlesdb.add(object1);
		}
		return alltitlesdb;
	}

	@Override
	public void onBackPressed() {
		// Back has a priority order. With the pane and tag grid both closed, the screen is left.
		// An open pane is closed first, even when the tag grid is also open. Otherwise the tag
		// grid is closed.
		if (!mSlidingLayout.isOpen() && !isTitleBarShowing) {
			// The home flag is cleared before use, so only one back press returns to the store
			// with CLEAR_TOP; later ones just finish.
			if (PapyrusConst.GO_TO_HOME_ACTIVITY) {
				PapyrusConst.GO_TO_HOME_ACTIVITY = false;
				Intent intent = new Intent(this, BookStoreActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				LogoutActivity.RESTART_ACTIVITY = false;
				startActivity(intent);
				finish();
			} else {
				finish();
			}
			overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
		} else if (mSlidingLayout.isOpen() && isTitleBarShowing) {
			mSlidingLayout.closePane();
		} else if (mSlidingLayout.isOpen()) {
			mSlidingLayout.closePane();
		} else if (isTitleBarShowing) {
			closeTagsGrid();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (myLibraryAdapter != null) {
			myLibraryAdapter.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BookShelfTheme.CURRENT_CATEGORY = "LibraryActivity";

		if (slideMenu != null) {
			slideMenu.invalidate();
		}
		slideMenu.onResume();
		if (myLibraryAdapter != null) {
			// After the adapter resumes with the current tab, an empty grid shows the
			// download-empty message.
			myLibraryAdapter.onResume(selectedTabPosition);
			if (myLibraryAdapter.getItemCount() == 0) {
				tvemptyview.setText(mContext.getString(R.string.bs_library_download_empty_text));
				rlemptyviewlayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * This function is to add the tag items to the arraylist which you want to display in the grid view
	 */
	private void addTagItems() {
		// "All Items" is always index 0, followed by the store's tags. startFilterPos becomes the
		// first index matching startFilterTag ignoring case, so a start tag of "All Items" gives
		// 0. A null tag matches nothing.
		if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
			arrTagItems.add(ALL_TAGS_NAME);
			if (BookStoreActivity.arrFilterTags != null) {
				arrTagItems.addAll(BookStoreActivity.arrFilterTags);
				for (int currTagItem = 0; currTagItem < arrTagItems.size(); currTagItem++) {
					if (arrTagItems.get(currTagItem).equalsIgnoreCase(startFilterTag)) {
						startFilterPos = currTagItem;
						break;
					}
				}
			}

		}
	}

	public void startLoading() {
		if (_loader != null) {
			_loader.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the loader if it was found; startLoading above shows it the same way.
	 */
	public void stopLoading() {
		if (_loader != null) {
			_loader.setVisibility(View.GONE);
		}
	}

	private void setFilterTags() {
		// Library mode has no tag grid, so only the caption is cleared.
		if (activityType == ACTIVITY_TYPE_LIBRARY) {
			tvTagCaption.setText("");
			return;
		}
		tagsAdapter = new LibraryTagsAdapter(mContext,
				R.layout.library_tags_griditems, arrTagItems);

		gvTags.setAdapter(tagsAdapter);
		// The caption shows the start tag if one was given, otherwise "All Items".
		if (startFilterTag != null) {
			tvTagCaption.setText(startFilterTag);
		} else {
			tvTagCaption.setText(ALL_TAGS_NAME);
		}

		// The listener is never removed, so gvTagHeight is refreshed on every layout pass of the
		// tag list.
		gvTags.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				gvTagHeight = gvTags.getMeasuredHeight();
			}
		});
	}

	private void createAllTitleBooks() {
		// When the store has titles, arrAllTitles becomes a new list in the map's insertion order;
		// when it has none, the current list is kept.
		if (BookStoreActivity.mapTitles != null) {
			LinkedHashMap<String, TitleObject> mapTitles = BookStoreActivity.mapTitles;
			Utils.Logv("MORVANE", " arrAllTitles ----> " + arrAllTitles);
			arrAllTitles = new ArrayList<>(mapTitles.values());
		}

	}

}
