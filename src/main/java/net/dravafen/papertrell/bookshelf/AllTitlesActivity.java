/*
 * Shows a grid of store or library titles that can be filtered by a drop-down list of tags or
 * categories, and switched between ebook, audio and app titles by tabs. onCreate finds the views,
 * sets up animations, grid columns and listeners, then starts two background tasks. One loads
 * categories and the other loads the first page of titles, and each ends by rebuilding the filter
 * list on the UI thread; the title task then binds the grid through showBooks. Tab, filter and
 * search events reset the paging fields and start a new load. The worker threads replace
 * arrAllTitles and the static category maps, which UI-thread code reads afterwards. Reaching the
 * end of the grid asks for the next page only when the last page came back full.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;

import java.io.File;
import java.io.IOException;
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
import net.dravafen.papertrell.bookshelfparser.CategoryData;
import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.interfaces.FetchNextCategory;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.Utils;

/**
 * booksViewModel, used by getBooksFromDB, is not declared here and so comes from the base
 * activity.
 */
public class AllTitlesActivity extends PapyrusBaseLibraryActivity {

	private Context mContext;
	/**
	 * Width of the equal gap left between grid columns. setColumnNum computes it and showBooks
	 * passes it to each new LibraryAdapter; being static, every instance shares it.
	 */
	private static int padding;
	Animation animSlideLeft, animSlideRight;

	ImageButton igEbookTab, igAudioTab, igAppTab;

	/**
	 * Integer view tags that onClick switches on. initListener gives each clickable view one
	 * through setTag.
	 */
	private static final int BTN_CHANGE_TITLE = 5;
	private static final int BTN_TYPE_AUDIO_TITLE = 6;
	private static final int BTN_TYPE_APP_TITLE = 7;
	private static final int BTN_TYPE_EBOOK_TITLE = 5;
	private static final int BTN_TYPE_LIGHT_BOX = 0;
	private static final int BTN_TYPE_BROWSE_TITLES = 3;
	private static final int BTN_TYPE_PREVIOUS_CATEGORY = 4;


	/**
	 * Tag of the sub-header bar, which toggles the tag list open and closed.
	 */
	private static final int BTN_TYPE_SUB_HEADER = 1;

	/**
	 * Keys of intent and bundle extras that init reads to pick the screen type and the starting
	 * filter.
	 */
	public static final String TAG_KEY = "tagKey";
	public static final String GROUP_INDEX_KEY = "groupIndexKey";
	public static final String ACTIVITY_TYPE = "activityType";

	/**
	 * Values of activityType. LIBRARY is the default when the intent carries no type.
	 */
	public static final int ACTIVITY_TYPE_ALL_TITLES = 0xFF0000;
	public static final int ACTIVITY_TYPE_LIBRARY = 0xFF0001;

	private EditText searchEditText = null;
	private ImageButton searchBtnCancel = null;
	private ImageButton btsearch;
	private String searchString = "";
	private ProgressDialog pdLoader;
	private LinearLayout llTagCaption,llFooter,llSperator;
	private ImageView imgArrows, imgshadowtop, imgshadowbottom, ivHeaderBG,ivBackground;


	private PTextView tvnobooks, tvHeader, tvEmpty, tvSelectedTagCaption, ptEbookTab, ptAudioTab, ptAppTab;

	private PTextView tvTagCaption;

	private RelativeLayout llChangeTag, rlContainer;

	/**
	 * True while the tag/category list is open. openTagsGrid and openTagSelector set it,
	 * closeTagsGrid clears it, and onBackPressed and onClick branch on it.
	 */
	private boolean isTitleBarShowing = false;

	/**
	 * Caption of the chosen category, shown in tvTagCaption and sent to SearchTitleActivity. It
	 * starts from the intent's tag.
	 */
	private String selectedFilterTag = null;
	private String startFilterTag = "";

	private LibraryTagsAdapter tagsListAdapter = null;
	private CategoriesAdapter tagsAdapter = null;

	private TranslateAnimation taShowSearchBar = null;
	private TranslateAnimation taHideSearchBar = null;
	private TranslateAnimation taShowAlltitlesBar = null;
	private TranslateAnimation taHideAlltitlesBar = null;
	private TranslateAnimation taPushListview = null;
	private TranslateAnimation taPullListview = null;
	private boolean isSearchBarVisible = false;
	private boolean isTitleAvailable = false;

	private boolean doGetTitles = true;
	private boolean doScroll = false;
	/**
	 * Picks the list that setFilterTags shows: children of the drilled-into category when true,
	 * top-level categories when false.
	 */
	private boolean haschildren = false;

	private ProgressBar pddialog, _loader;
	/**
	 * Flat tag names copied from BookStoreActivity.arrFilterTags, used when categories are
	 * disabled. The list adapter holds this same list.
	 */
	public ArrayList<String> arrTagItems=new ArrayList<>();
	/**
	 * Number of titles in the last page fetched. onLoadMore asks for another page only when this
	 * is at least 20, the page size.
	 */
	private int arrAllTitlesCount = 0;
	
	/**
	 * Static maps that the background parsers replace wholesale: the last parsed page of titles,
	 * the top-level categories, and the children of the last requested category. They are written
	 * on a worker thread and read in onPostExecute on the UI thread.
	 */
	public static LinkedHashMap<String, TitleObject> allTitlesSet = new LinkedHashMap<String, TitleObject>();
	public static LinkedHashMap<String, CategoryData> arrCategoryList = new LinkedHashMap<String, CategoryData>();
	public static LinkedHashMap<String, CategoryData> arrChildCategoryList = new LinkedHashMap<String, CategoryData>();

	private static final String ALL_TAGS_NAME = PapyrusConst.ALL_CATEGORY_TITLE;

	private RelativeLayout.LayoutParams rlMainContentParam;

	private LinearLayout llSelectedCat,lseperator, llBackParent, llAppTab, llAudioTab,
	llEbookTab,rlsubheaderlayout;

	private PTextView tvemptyview,btnemptyview;

	private Button btnArrow;
	RecyclerView rvLibraryView;
	private ListView gvTags;

	/**
	 * Static breadcrumb stack of {categoryId, categoryName, childCount} rows. addTagsToList pushes
	 * a row on drill-down, setBackClickEvent pops one, and selectTitleType clears it.
	 */
	private static List<String[]> categoryList = new ArrayList<String[]>();

	private FrameLayout flgvlayout,flLightBox,fltopbar;

	private LinearLayout llsearchlayout,rlemptyviewlayout,rlnobooklayout,searchseperator;

	/**
	 * Category ID sent to the server in getallTitles; empty means all categories. It changes only
	 * when a category row is tapped, on back at the root, or on a tab change.
	 */
	private String selectedCategory = "";
	/**
	 * ID of the category whose children the list shows now. setBackClickEvent compares it with the
	 * top breadcrumb.
	 */
	private String selectedCategoryInFilter = "";
	/**
	 * URI-encoded tag name sent to the server when categories are disabled; empty means all tags.
	 */
	private String selectedTag = "";
	FetchNextCategory fetchNextCategory = null;

	/**
	 * Direction of the list slide animations: NEXT slides left and anything else slides right.
	 * setBackClickEvent sets PREVIOUS.
	 */
	PapyrusConst.FetchType fetchType = PapyrusConst.FetchType.NEXT;

	/**
	 * Categories behind the list adapter, position-aligned with it, so onTagsItemClick indexes it
	 * by the clicked position.
	 */
	public ArrayList<CategoryData> parentCategoryList = new ArrayList<CategoryData>();

	private AnimationSet slideBookshelfUpAnim;

	private AnimationSet slideBookshelfDownAnim;
	private AnimationSet openAnimset;
	private AnimationSet closeAnimset;
	private AlphaAnimation fadeIn;
	private AlphaAnimation fadeOut;

	/**
	 * Every title fetched so far across pages, newest page last. With the "All" filter,
	 * getFilteredBooks hands this very list to the adapter.
	 */
	public ArrayList<TitleObject> arrAllTitles = new ArrayList<TitleObject>();
	public ArrayList<TitleObject> newArrTitles = new ArrayList<TitleObject>();
	public ArrayList<TitleObject> mergedAllTitleList = new ArrayList<TitleObject>();

	private HashMap<String, String> mapComponentProperties = null;

	/**
	 * Map from book ID to image status, passed to getBooksFromDB and read in getTitleObjects.
	 */
	private HashMap<String, String> arrTitlesisSampleKey = new HashMap<String, String>();
	private HashMap<String, String> arrTitlesKey = new HashMap<String, String>();

	PapyrusConst.TitleType titleType = PapyrusConst.TitleType.EBOOK;
	private CustomSlidingPanel mSlidingLayout;

	private SlideMenuButton btnOpenSlideMenu;
	private BookStoreSlideMenu slideMenu;

	private Map<String, String> updatedChecksum = new HashMap<String, String>();
	private HashMap<String, Boolean> arrHashResponseBooks = new HashMap<String, Boolean>();

	private LibraryAdapter myLibraryAdapter;
	public static int activityType;
	private LayoutInflater inflator;

	private int gvTagHeight;

	boolean first = true;
	boolean loadMoreData = true;
	
	/**
	 * One-based page index for getallTitles. Tab and filter changes reset it to 1 and onLoadMore
	 * increments it.
	 */
	private int pageNo = 1;

	private int startFilterPos = -1;
	private Animation fadeInAnimation = null;
	private int prevtag_selectedpos = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the system recreates the activity from a saved state, it closes instead of
		// rebuilding, because nothing here saves or restores the loaded lists.
		if(savedInstanceState != null)
		{
			this.finish();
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
		setContentView(R.layout.all_titles);
		


		// init must run first because it finds the views that the later steps animate, size and
		// attach listeners to.
		init();
		initAnimations();
		setColumnNum();
		initListener();
		configUI();

		// The ebook check runs second, so ebook wins when both are enabled. Example: audio and
		// ebook both on gives EBOOK; only audio on gives AUDIO; neither on keeps the EBOOK
		// default.
		if (BookShelfTheme.ENABLE_AUDIO_TITLE) {
			titleType = PapyrusConst.TitleType.AUDIO;
		}

		if (BookShelfTheme.ENABLE_EBOOK) {
			titleType = PapyrusConst.TitleType.EBOOK;
		}


		// Without a network no load starts and only the spinner is hidden, so the grid stays
		// empty.
		if (Utils.checkNetworkAndShowToast(mContext, true)) {
			tvEmpty.setVisibility(View.GONE);
			pddialog.setVisibility(View.VISIBLE);
			// On the thread pool the category and title tasks run side by side; otherwise they go
			// through execute(). Both finish by calling setFilterTags.
			if (Utils.doExecuteOnExecutor()) {
				new GetCategoriesAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				new GetBookListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GetCategoriesAsyncTask(false).execute("");
				new GetBookListAsync().execute();
			}

		} else {
			pddialog.setVisibility(View.GONE);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(myLibraryAdapter != null)
		{
			myLibraryAdapter.onDestroy();
		}
		// Resets the shared load-more flag so the next screen starts with loading allowed.
		PapyrusConst.IS_LOAD_MORE = true;
	}

	private void init() {

		// Defaults to LIBRARY when the intent has no type extra. The bundle below can override it.
		activityType = getIntent().getIntExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_LIBRARY);

		Bundle bundleExtra =  getIntent().getExtras().getBundle("BundleExtra");
		if (bundleExtra != null) {
			String type = bundleExtra.getString(ACTIVITY_TYPE);
			// A non-empty type string in "BundleExtra" wins over the int extra. "alltitles" also
			// takes the starting tag from the bundle, "library" only sets the type, and any other
			// string keeps the int extra. Without a type string, both type and tag come from the
			// top-level extras.
			if (type != null && !type.equalsIgnoreCase("")) {
				if (type.equals("alltitles")) {
					activityType = ACTIVITY_TYPE_ALL_TITLES;
					startFilterTag = bundleExtra.getString(TAG_KEY);
				} else if (type.equals("library")) {
					activityType = ACTIVITY_TYPE_LIBRARY;
				}
			} else {
				activityType = getIntent().getIntExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_LIBRARY);
				startFilterTag = getIntent().getStringExtra(TAG_KEY);
			}
		} else {
			activityType = getIntent().getIntExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_LIBRARY);
		}

		// The caption and the server tag start from the same intent tag, so the first fetch is
		// already filtered by it.
		selectedFilterTag = startFilterTag;
		selectedTag = startFilterTag;

		if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
			findViewById(R.id.llMainParent).setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		}

		tvEmpty = (PTextView) findViewById(R.id.tvEmpty);
		searchEditText = (EditText) findViewById(R.id.searchInput);
		searchBtnCancel = (ImageButton) findViewById(R.id.searchBtnCancel);

		igAppTab = (ImageButton) findViewById(R.id.igAppTab);
		igAudioTab = (ImageButton) findViewById(R.id.igAudioTab);
		igEbookTab = (ImageButton) findViewById(R.id.igEbookTab);

		btnArrow = (Button)findViewById(R.id.btnArrow);
		btsearch = (ImageButton) findViewById(R.id.btsearch);

		llFooter = (LinearLayout)findViewById(R.id.llFooter);
		_loader = (ProgressBar) findViewById(R.id.loader_view);
		gvTags = (ListView) findViewById(R.id.gvTags);
		rvLibraryView = (RecyclerView) findViewById(R.id.rvLibraryView);
		imgArrows = (ImageView) findViewById(R.id.img_arrows);
		imgArrows.setColorFilter(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		rlsubheaderlayout = (LinearLayout) findViewById(R.id.rlsubheaderlayout);
		searchseperator = (LinearLayout) findViewById(R.id.searchseperator);
		tvemptyview = (PTextView) findViewById(R.id.tvemptyview);
		tvemptyview.setTypeFace(5);
		tvnobooks = (PTextView) findViewById(R.id.tvnobooks);
		tvnobooks.setTypeFace(5);
		tvSelectedTagCaption = (PTextView) findViewById(R.id.tvSelectedTagCaption);
		btnemptyview = (PTextView) findViewById(R.id.btnemptyview);
		btnemptyview.setTypeFace(6);
		flgvlayout = (FrameLayout) findViewById(R.id.flgvlayout);
		rlContainer = (RelativeLayout) findViewById(R.id.rlcontainerview);
		rlemptyviewlayout = (LinearLayout) findViewById(R.id.rlemptyviewlayout);
		rlnobooklayout = (LinearLayout) findViewById(R.id.rlnobooklayout);
		llsearchlayout = (LinearLayout) findViewById(R.id.llsearchlayout);
		flLightBox = (FrameLayout) findViewById(R.id.flLightBox);
		fltopbar = (FrameLayout) findViewById(R.id.flTopBar);

		ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);

		ivBackground = (ImageView) findViewById(R.id.ivBackground);

		btnOpenSlideMenu = (SlideMenuButton) findViewById(R.id.btnopenslidemenu);
		slideMenu = (BookStoreSlideMenu) findViewById(R.id.slideMenu);
		mSlidingLayout = (CustomSlidingPanel) findViewById(R.id.sliding_pane_layout);
		// Alpha 0 in this ARGB value makes the fade fully transparent, so content is not dimmed
		// while the menu slides open.
		mSlidingLayout.setSliderFadeColor(0x00000000);

		pddialog = (ProgressBar) findViewById(R.id.pddialog);
		tvHeader = (PTextView) findViewById(R.id.tvLibrary);

		ptEbookTab = (PTextView) findViewById(R.id.ptEbookTab);
		ptAudioTab = (PTextView) findViewById(R.id.ptAudioTab);
		ptAppTab = (PTextView) findViewById(R.id.ptAppTab);

		llSperator = (LinearLayout)findViewById(R.id.seperator);
		llSelectedCat = (LinearLayout)findViewById(R.id.llSelectedCat);
		lseperator = (LinearLayout) findViewById(R.id.lseperator);
		llBackParent = (LinearLayout) findViewById(R.id.llBackParent);
		llAppTab = (LinearLayout) findViewById(R.id.llAppTab);
		llAudioTab = (LinearLayout) findViewById(R.id.llAudioTab);
		llEbookTab = (LinearLayout) findViewById(R.id.llEbookTab);
		llTagCaption  = (LinearLayout)findViewById(R.id.llTagCaption);


		lseperator.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		llSelectedCat.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

		// Runs after the tab views are found above, because it colours and hides them.
		setTitleTypeFilter();

		if (BookShelfTheme.ENABLE_SEARCH) {
			btsearch.setVisibility(View.VISIBLE);
		} else {
			btsearch.setVisibility(View.GONE);
		}

		// Header text brightness above 130 selects one drawable pair for the menu and search
		// buttons, anything else the other. The choice is stored in static BookShelfTheme fields
		// and then applied just below.
		if (ColorUtils.getBrightness(BookShelfTheme.HEADER_TEXT_COLOR) > 130) {
			BookShelfTheme.NAV_MENU_BTN = R.drawable.navbutton_menu_selected;
			BookShelfTheme.SEARCH_BTN = R.drawable.search_btn_selected;
		} else {
			BookShelfTheme.SEARCH_BTN = R.drawable.search_btn_normal;
			BookShelfTheme.NAV_MENU_BTN = R.drawable.navbutton_menu;
		}

		btsearch.setImageDrawable(getResources().getDrawable(BookShelfTheme.SEARCH_BTN));
		btnOpenSlideMenu.setImageDrawable(getResources().getDrawable(BookShelfTheme.NAV_MENU_BTN));

		slideMenu.initBookStoreSlideMenu(mContext, null, null);
		// The menu gets a random book image both when it asks for one and when it closes.
		btnOpenSlideMenu.initMenu(mSlidingLayout, slideMenu, rlContainer, MBlurbUtils.mbIsUserLoggedIn(mContext), new BookStoreSlideMenu.SlideViewListener() {

			@Override
			public void onPanelOpened() {

			}

			@Override
			public String[] onPanelClosed() {
				return CustomBookShelfUtils.getRandomBookImage();
			}

			@Override
			public String[] getImage() {
				return CustomBookShelfUtils.getRandomBookImage();
			}
		});
		tvTagCaption = (PTextView) findViewById(R.id.tvTagCaption);
		llChangeTag = (RelativeLayout) findViewById(R.id.rlsubheader);
		rvLibraryView.setBackgroundColor(Color.TRANSPARENT);

		// The library screen has no tag bar. The all-titles screen shows it only when the store
		// supplied filter tags.
		if (activityType == ACTIVITY_TYPE_LIBRARY) {
			rlsubheaderlayout.setVisibility(View.GONE);
			tvHeader.setText(getResources().getText(R.string.bs_library_header_text));
			tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
			btnOpenSlideMenu.setVisibility(View.VISIBLE);
			btnOpenSlideMenu.setClickable(true);
		}

		if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
			if (BookStoreActivity.arrFilterTags != null && BookStoreActivity.arrFilterTags.size() > 0) {
				rlsubheaderlayout.setVisibility(View.VISIBLE);
			} else {
				rlsubheaderlayout.setVisibility(View.GONE);
			}
			btnOpenSlideMenu.setVisibility(View.VISIBLE);
			btnOpenSlideMenu.setClickable(true);
		}
	}

	private void initAnimations() {
		animSlideLeft = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
		animSlideRight = AnimationUtils.loadAnimation(mContext, R.anim.push_right_in);
		// The list starts with the slide-left animation attached, the same one setTagsAnimation
		// plays for forward navigation.
		gvTags.setAnimation(animSlideLeft);
	}

	/**
	 * Resets all three tabs to grey, then colours only the tab for titleType with the theme
	 * colour.
	 */
	private void setTitleTypeFilter() {
		igEbookTab.setColorFilter(null);
		igAudioTab.setColorFilter(null);
		igAppTab.setColorFilter(null);

		ptEbookTab.setTextColor(Color.parseColor("#8f8f8f"));
		ptAudioTab.setTextColor(Color.parseColor("#8f8f8f"));
		ptAppTab.setTextColor(Color.parseColor("#8f8f8f"));

		if (titleType == PapyrusConst.TitleType.EBOOK) {
			igEbookTab.setColorFilter(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
			ptEbookTab.setTextColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		} else if (titleType == PapyrusConst.TitleType.AUDIO) {
			igAudioTab.setColorFilter(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
			ptAudioTab.setTextColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		} else if (titleType == PapyrusConst.TitleType.APP) {
			igAppTab.setColorFilter(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
			ptAppTab.setTextColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		}


		if (!BookShelfTheme.ENABLE_AUDIO_TITLE) {
			llAudioTab.setVisibility(View.GONE);
		}

		if (!BookShelfTheme.ENABLE_INTERACTIVE_TITLE) {
			llAppTab.setVisibility(View.GONE);
		}


		// True when exactly one of ebook, app or audio is enabled. Then there is nothing to switch
		// between, so setTabs collapses the tabs and centres the caption.
		if ((BookShelfTheme.ENABLE_EBOOK && !BookShelfTheme.ENABLE_INTERACTIVE_TITLE && !BookShelfTheme.ENABLE_AUDIO_TITLE)
				|| (!BookShelfTheme.ENABLE_EBOOK && BookShelfTheme.ENABLE_INTERACTIVE_TITLE && !BookShelfTheme.ENABLE_AUDIO_TITLE)
				|| (!BookShelfTheme.ENABLE_EBOOK && !BookShelfTheme.ENABLE_INTERACTIVE_TITLE && BookShelfTheme.ENABLE_AUDIO_TITLE)) {
			setTabs();
		}

	}

	/**
	 * Hides the tab layouts it touches and gives the caption full width with centred gravity.
	 */
	private void setTabs() {
		llAudioTab.setVisibility(View.GONE);
		llAudioTab.setVisibility(View.GONE);
		llEbookTab.setVisibility(View.GONE);
		LinearLayout.LayoutParams param =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		llTagCaption.setLayoutParams(param);
	}

	private void setColumnNum() {
		DisplayUtils.setCurrentScreenDimension(getApplicationContext());
		// Example: width 1080 and icon width 300 give floor(3.6) = 3 columns and padding (1080 −
		// 900) / 4 = 45, applied on the left. Icon width must not exceed the display width,
		// because GridLayoutManager rejects a span count of 0.
		int columnNum = (int) Math.floor((float) DisplayUtils.CURRENT_DISPLAY_WIDTH / BookView.getIconWidth());
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columnNum);
		rvLibraryView.setLayoutManager(gridLayoutManager);
		padding = (DisplayUtils.CURRENT_DISPLAY_WIDTH - (BookView.getIconWidth() * columnNum)) / (columnNum + 1);
		rvLibraryView.setPadding(padding, 0, 0, 0);
		rvLibraryView.setItemAnimator(new DefaultItemAnimator());
		// Re-binds the grid after a column change on rotation; it does nothing while no adapter
		// exists.
		notifyDataSetChanged();
	}

	private void initListener() {
		flLightBox.setTag(BTN_TYPE_LIGHT_BOX);
		rlsubheaderlayout.setTag(BTN_TYPE_SUB_HEADER);
		// The light box ignores taps until openTagsGrid opens the list over it.
		flLightBox.setClickable(false);

		flLightBox.setOnClickListener(onClick);
		rlsubheaderlayout.setOnClickListener(onClick);

		gvTags.setOnItemClickListener(onTagsItemClick);

		btnemptyview.setOnClickListener(onClick);
		// Both the back layout and the arrow carry the previous-category tag, so either one walks
		// up the breadcrumbs.
		btnemptyview.setTag(BTN_TYPE_BROWSE_TITLES);


		llBackParent.setOnClickListener(onClick);
		llBackParent.setTag(BTN_TYPE_PREVIOUS_CATEGORY);

		btnArrow.setOnClickListener(onClick);
		btnArrow.setTag(BTN_TYPE_PREVIOUS_CATEGORY);



		llEbookTab.setOnClickListener(onClick);
		llEbookTab.setTag(BTN_TYPE_EBOOK_TITLE);
		igEbookTab.setOnClickListener(onClick);
		igEbookTab.setTag(BTN_TYPE_EBOOK_TITLE);

		llAudioTab.setOnClickListener(onClick);
		llAudioTab.setTag(BTN_TYPE_AUDIO_TITLE);
		igAudioTab.setOnClickListener(onClick);
		igAudioTab.setTag(BTN_TYPE_AUDIO_TITLE);

		llAppTab.setOnClickListener(onClick);
		llAppTab.setTag(BTN_TYPE_APP_TITLE);
		igAppTab.setOnClickListener(onClick);
		igAppTab.setTag(BTN_TYPE_APP_TITLE);



		// Given to every CategoriesAdapter in setFilterTags and called with the tapped category.
		// It pushes a breadcrumb, shows the name, switches the list to child mode and fetches the
		// children. selectedCategory is left alone, so the grid is not refetched.
		fetchNextCategory = new FetchNextCategory() {
			@Override
			public void onCategorySelected(String categoryID, String categoryName, PapyrusConst.FetchType type) {

				addTagsToList(categoryID, categoryName);
				tvSelectedTagCaption.setText(categoryName);
				setTagSelectedAnimation(categoryName);
				selectedCategoryInFilter = categoryID;
				haschildren = true;

				if (Utils.doExecuteOnExecutor()) {
					new GetCategoriesAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, categoryID);
				} else {
					new GetCategoriesAsyncTask(true).execute(categoryID);
				}
			}
		};

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Every edit reloads. Online it fetches page 1 with the new text, since getallTitles
			// reads searchString; offline showBooks filters the titles already loaded.
			// DownloadDataAsyncTask reads only its first argument, so the 0 is ignored.
			@Override
			public void afterTextChanged(Editable s) {
				Utils.Logv("SEARCH_DEBUG", "IM IN TEXT CHANGED");
				searchString = s.toString();
				int tempSrc = searchString.length();
				if (tempSrc == 0) {
					doGetTitles = true;
				} else {
					doGetTitles = false;
				}


				if(!BookShelfTheme.IS_ONLINE)
				{
					showBooks();
				}
				else
				{

					if (Utils.doExecuteOnExecutor()) {
						new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, 0);
					} else {
						new DownloadDataAsyncTask().execute(1, 0);
					}
				}

			}
		});

		// The keyboard's search action runs the same reload, then hides the keyboard. Returning
		// true consumes the action.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchString = searchEditText.getText().toString();
					int tempSrc = searchString.length();
					if (tempSrc == 0) {
						doGetTitles = true;
					} else {
						doGetTitles = false;
					}
					if(!BookShelfTheme.IS_ONLINE)
					{
						showBooks();
					}
					else
					{
						if (Utils.doExecuteOnExecutor()) {
							new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, 0);
						} else {
							new DownloadDataAsyncTask().execute(1, 0);
						}
					}

					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});

		// Opens a separate search screen with the current category ID and caption, after closing
		// the menu pane.
		btsearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSlidingLayout.closePane();
				Intent searchBookIntent = new Intent(mContext, SearchTitleActivity.class);
				searchBookIntent.putExtra("SELECTED_CATEGORY_ID", selectedCategory);
				if(selectedFilterTag != null)
					searchBookIntent.putExtra("SELECTED_CATEGORY", selectedFilterTag);
				startActivity(searchBookIntent);
			}
		});
		// With text present it clears it, which fires afterTextChanged and reloads the unsearched
		// titles; with no text it hides the search bar. Either way the caption goes back to the
		// first listed category.
		searchBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!searchEditText.getText().equals("") && searchEditText.getText().length() > 0) {
					searchEditText.setText("");
				} else {
					hideSearchBar();
				}
				if (parentCategoryList != null && parentCategoryList.size() > 0) {
					String categoryName = parentCategoryList.get(0).getCategoryName();

					tvTagCaption.setText(categoryName);
				}
			}
		});
		
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	/**
	 * Closes the tag list first, then slides the search bar down from one own-height above (−1.0
	 * relative) over 500 ms while the sub-header slides up out of view. setFillAfter keeps each
	 * view at its end position.
	 */
	@SuppressWarnings("deprecation")
	private void showSearchBar() {
		isSearchBarVisible = true;
		// Nulled so the hide animation is rebuilt on every call, while the show animation is built
		// once and reused.
		taHideAlltitlesBar = null;
		if (isTitleBarShowing) {
			closeTagsGrid();
		}
		llsearchlayout.setVisibility(View.VISIBLE);
		searchseperator.setVisibility(View.VISIBLE);
		btsearch.setImageDrawable(getResources().getDrawable(R.drawable.search_btn_selected));
		if (taShowSearchBar == null) {
			taShowSearchBar = GetAnimation.getTranslateAnim(0f, 0f, -1.0f, 0f, 500, Animation.RELATIVE_TO_SELF);
			taShowSearchBar.setFillAfter(true);
		}
		if (taHideAlltitlesBar == null) {
			taHideAlltitlesBar = GetAnimation.getTranslateAnim(0f, 0f, 0f, -1.0f, 500, Animation.RELATIVE_TO_SELF);
			taHideAlltitlesBar.setFillAfter(true);
		}
		rlsubheaderlayout.setAnimation(taHideAlltitlesBar);
		llSperator.setAnimation(taHideAlltitlesBar);
		searchseperator.setAnimation(taShowSearchBar);
		searchseperator.startAnimation(taShowSearchBar);
		llsearchlayout.setAnimation(taShowSearchBar);
		llsearchlayout.startAnimation(taShowSearchBar);
		rlsubheaderlayout.setVisibility(View.GONE);
		llsearchlayout.bringToFront();
		searchseperator.bringToFront();
	}

	/**
	 * Reverse of showSearchBar. On the library screen the sub-header is hidden again, because that
	 * screen has none.
	 */
	@SuppressWarnings("deprecation")
	private void hideSearchBar() {
		isSearchBarVisible = false;
		taShowAlltitlesBar = null;
		rlsubheaderlayout.setVisibility(View.VISIBLE);
		llsearchlayout.setVisibility(View.GONE);
		searchseperator.setVisibility(View.GONE);
		btsearch.setImageDrawable(getResources().getDrawable(R.drawable.search_btn_normal));
		if (taHideSearchBar == null) {
			taHideSearchBar = GetAnimation.getTranslateAnim(0f, 0f, 0f, -1.0f, 500, Animation.RELATIVE_TO_SELF);
			taHideSearchBar.setFillAfter(true);
		}
		if (taShowAlltitlesBar == null) {
			taShowAlltitlesBar = GetAnimation.getTranslateAnim(0f, 0f, -1.0f, 0f, 500, Animation.RELATIVE_TO_SELF);
			taShowAlltitlesBar.setFillAfter(true);
		}
		hideSoftKeyboard();
		if (activityType == ACTIVITY_TYPE_LIBRARY) {
			Utils.Logv("LIBRARY_DEBUG", "activity type library-->" + activityType);
			rlsubheaderlayout.setVisibility(View.GONE);
			llsearchlayout.setVisibility(View.GONE);
			searchseperator.setVisibility(View.GONE);
		}
		rlsubheaderlayout.setAnimation(taShowAlltitlesBar);
		llSperator.setAnimation(taShowAlltitlesBar);
		searchseperator.setAnimation(taHideSearchBar);
		searchseperator.startAnimation(taHideSearchBar);
		llsearchlayout.setAnimation(taHideSearchBar);
		llsearchlayout.startAnimation(taHideSearchBar);
		rlsubheaderlayout.bringToFront();
		llSperator.bringToFront();
	}

	/**
	 * childCount is always "1", so setBackClickEvent treats every breadcrumb as having children
	 * and fetches them again when it returns to it.
	 */
	private void addTagsToList(String categoryId, String categoryName) {
		String childCount = "1";

		String[] tags = {categoryId, categoryName, childCount};
		categoryList.add(tags);
	}

	private void setTagsAnimation() {
		if (fetchType == PapyrusConst.FetchType.NEXT) {
			gvTags.startAnimation(animSlideLeft);
		} else {
			gvTags.startAnimation(animSlideRight);
		}
	}

	/**
	 * An empty name means the root, where the back arrow is hidden. The back row slides in the
	 * direction that fetchType gives.
	 */
	private void setTagSelectedAnimation(String categoryName) {
		if (categoryName.equalsIgnoreCase("")) {
			btnArrow.setVisibility(View.GONE);
		} else {
			btnArrow.setVisibility(View.VISIBLE);
		}
		if (fetchType == PapyrusConst.FetchType.NEXT) {
			llBackParent.startAnimation(animSlideLeft);
		} else {
			llBackParent.startAnimation(animSlideRight);
		}
	}

	/**
	 * Resets paging so the new selection starts from page 1 and showBooks builds on the existing
	 * adapter.
	 */
	private AdapterView.OnItemClickListener onTagsItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (Utils.checkNetworkAndShowToast(mContext, true)) {

				pageNo = 1;
				first = true;
				loadMoreData = true;
				if(rvLibraryView != null)
					rvLibraryView.removeAllViews();
				
				PapyrusConst.IS_LOAD_MORE = true;
				doGetTitles = false;

				if (fadeInAnimation == null) {
					fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
				}
				tvEmpty.setVisibility(View.GONE);
				pddialog.setVisibility(View.VISIBLE);
				
				closeTagsGrid();
				
				if(BookShelfTheme.IS_ONLINE || BookShelfTheme.IS_CATEGORY_ENABLED)
				{
					String displayName = "";
					// Tag mode compares the tapped name with the decoded current tag and ignores a
					// repeat. "All" maps to an empty tag; other names are stored URI-encoded.
					// Example: tapping "Sci Fi" stores "Sci%20Fi", and tapping it again returns
					// early.
					if (!BookShelfTheme.IS_CATEGORY_ENABLED) {

						displayName = arrTagItems.get(position);

						if (displayName.equalsIgnoreCase(Uri.decode(selectedTag))) {
							// same filter as before, no new request
							pddialog.setVisibility(View.INVISIBLE);
							return;
						} else {
							if (displayName.equalsIgnoreCase(ALL_TAGS_NAME)) {
								selectedTag = "";
							} else {
								selectedTag = Uri.encode(displayName);
							}
						}
					} else {
						// Category mode: a tap on the category already loaded returns early;
						// otherwise its ID becomes the server filter.
						displayName = parentCategoryList.get(position).getCategoryName();
						selectedFilterTag = parentCategoryList.get(position).getCategoryName();
						int count = 0;

						if (parentCategoryList.get(position).getChildCount() != null
								&& parentCategoryList.get(position).getChildCount().matches("[0-9]+"))
							count = Integer.parseInt(parentCategoryList.get(position).getChildCount());

						String categoryId = parentCategoryList.get(position).getCategoryId();

						
						if (selectedCategory.equals(categoryId)) {
							pddialog.setVisibility(View.INVISIBLE);
							return;
						} else {
							selectedCategory = categoryId;
						}

					}

					
					// Page 1 for the new selection loads in the background. Meanwhile the lines
					// below filter the titles already held by tag name, so the grid changes at
					// once and is replaced when the request ends.
					if (Utils.doExecuteOnExecutor()) {
						new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, 0);
					} else {
						new DownloadDataAsyncTask().execute(1, 0);
					}

					tvTagCaption.setText(displayName);
					tvTagCaption.startAnimation(fadeInAnimation);

					ArrayList<TitleObject> arrCategoryBooks = getFilteredBooks(displayName);

					if (myLibraryAdapter != null) {
						myLibraryAdapter.setArrTitles(arrCategoryBooks);
						myLibraryAdapter.notifyItemInserted(arrCategoryBooks.size());
						myLibraryAdapter.setLoaded();
						notifyDataSetChanged();
						rvLibraryView.startAnimation(fadeInAnimation);
						
					}
					
				}
				else
				{
					String displayName = arrTagItems.get(position);
					Utils.Logv("CAPTION", "caption --> " + displayName);
					tvTagCaption.setText(displayName);
					tvTagCaption.startAnimation(fadeInAnimation);

					ArrayList<TitleObject> arrCategoryBooks = getFilteredBooks(displayName);

					if (myLibraryAdapter != null) {
						myLibraryAdapter.notifyItemInserted(arrCategoryBooks.size());
						myLibraryAdapter.setLoaded();

						notifyDataSetChanged();
						rvLibraryView.startAnimation(fadeInAnimation);
						pddialog.setVisibility(View.GONE);
					}
				}
				
				
			}
		}
	};

	/**
	 * Rebuilds the list adapter on the UI thread after a category or title load.
	 */
	private void setFilterTags() {
		if (BookShelfTheme.IS_CATEGORY_ENABLED) {
			if (haschildren) {

				// A child fetch that came back empty clears the list rather than keeping the old
				// rows.
				if ( arrChildCategoryList != null && arrChildCategoryList.size() > 0 ) {
					parentCategoryList = new ArrayList<CategoryData>(arrChildCategoryList.values());
				} else {
					parentCategoryList.clear();
				}
			} else {
				if (arrCategoryList != null) {
					parentCategoryList = new ArrayList<CategoryData>(arrCategoryList.values());
					rlsubheaderlayout.setVisibility(View.VISIBLE);
				}
			}
			// Keeps categories whose total count is a non-negative integer string other than "0".
			// Example: "12" stays; "0", "", null, "-3" and "n/a" go. The filtered list replaces
			// the full one only when the full one is not empty.
			ArrayList<CategoryData> emptytagList = new ArrayList<>();
			for(int i=0;i<parentCategoryList.size();i++)
			{
				if(parentCategoryList.get(i).getTotalTitleCount() != null
						&& parentCategoryList.get(i).getTotalTitleCount().matches("[0-9]+") && Integer.parseInt(parentCategoryList.get(i).getTotalTitleCount())!=0)
				{
					emptytagList.add(parentCategoryList.get(i));
				}
			}

			if (parentCategoryList != null && parentCategoryList.size() > 0) {
				parentCategoryList = emptytagList;
				tagsAdapter = new CategoriesAdapter(mContext, R.layout.library_category_items, parentCategoryList);
				tagsAdapter.setFetchNextCategoryListener(fetchNextCategory);
				gvTags.setAdapter(tagsAdapter);
				setTagsAnimation();
			} else {
				gvTags.setAdapter(null);
			}

		} else {

			// Tag mode copies the store's tags into the list the adapter holds, so
			// BookStoreActivity.arrFilterTags must be non-null here.
			arrTagItems.clear();
			arrTagItems.addAll(BookStoreActivity.arrFilterTags);
			tagsListAdapter = new LibraryTagsAdapter(mContext, R.layout.library_tags_griditems, arrTagItems);
			gvTags.setAdapter(tagsListAdapter);
		}

		if (selectedFilterTag != null && !selectedFilterTag.equalsIgnoreCase("")) {
			tvTagCaption.setText(selectedFilterTag);

		} else {
			tvTagCaption.setText(ALL_TAGS_NAME);

		}
		// Records the list's measured height after each layout pass.
		gvTags.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// height is ready
				gvTagHeight = gvTags.getMeasuredHeight();
			}
		});
	}

	/**
	 * Acts only when the tab really changes. It resets every filter to "All", clears the
	 * breadcrumbs, detaches the grid adapter, and reloads categories and page 1 for the new type.
	 * Callers set first to true beforehand, so showBooks builds a fresh adapter. Re-tapping the
	 * current tab only hides the spinner.
	 */
	private void selectTitleType(PapyrusConst.TitleType type) {
		if (titleType != type) {
			titleType = type;
			setTitleTypeFilter();

			if (isTitleBarShowing) {
				closeTagsGrid();
			}

			haschildren = false;
			selectedCategory = "";
			selectedTag = "";
			selectedFilterTag = "";
			tvSelectedTagCaption.setText("All Titles");
			btnArrow.setVisibility(View.GONE);
			tvTagCaption.setText(PapyrusConst.ALL_CATEGORY_TITLE);
			categoryList.clear(); // To set arrow UI

			rvLibraryView.setAdapter(null);


			if (Utils.doExecuteOnExecutor()) {
				new GetCategoriesAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			} else {
				new GetCategoriesAsyncTask(false).execute("");
			}

			if (Utils.doExecuteOnExecutor()) {
				new GetBookListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GetBookListAsync().execute();
			}


		} else {
			pddialog.setVisibility(View.GONE);
		}



	}


	/**
	 * Shows every top-level category, without the zero-count filter or the drill-down listener
	 * that setFilterTags adds.
	 */
	public void setCategoryTag()
	{
		parentCategoryList = new ArrayList<CategoryData>(arrCategoryList.values());
		tagsAdapter = new CategoriesAdapter(mContext, R.layout.library_category_items, parentCategoryList);
		gvTags.setAdapter(tagsAdapter);
		tagsAdapter.notifyDataSetChanged();
	}
	
	
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every view registered with this listener must carry an Integer tag, or the cast
			// fails.
			int tag = (Integer) v.getTag();

			switch (tag) {
				case BTN_TYPE_LIGHT_BOX:
					closeTagsGrid();
					break;
				case BTN_TYPE_SUB_HEADER:
					if (!isTitleBarShowing) {
						openTagsGrid();
					} else {
						closeTagsGrid();
					}
					break;
				// The empty view's button closes the screen with the custom slide transition.
				case BTN_TYPE_BROWSE_TITLES:
					finish();
					overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
					break;
				case BTN_TYPE_PREVIOUS_CATEGORY:
					setBackClickEvent();
					break;

					// Tab clicks reset paging and loading flags, then selectTitleType decides
					// whether anything reloads.
					case BTN_TYPE_EBOOK_TITLE:
						tvEmpty.setVisibility(View.GONE);
						pddialog.setVisibility(View.VISIBLE);
						first = true;

						pageNo = 1;
						PapyrusConst.IS_LOAD_MORE = true;
						loadMoreData = true;

						selectTitleType(PapyrusConst.TitleType.EBOOK);

					break;
					case BTN_TYPE_AUDIO_TITLE:
						first = true;
						tvEmpty.setVisibility(View.GONE);
						pddialog.setVisibility(View.VISIBLE);
						pageNo = 1;
						PapyrusConst.IS_LOAD_MORE = true;
						loadMoreData = true;
						selectTitleType(PapyrusConst.TitleType.AUDIO);

					break;

					case BTN_TYPE_APP_TITLE:
						first = true;
						pageNo = 1;
						PapyrusConst.IS_LOAD_MORE = true;
						loadMoreData = true;
						selectTitleType(PapyrusConst.TitleType.APP);

						break;
			}
		}
	};

	/**
	 * Walks one level up. Example: stack [A, B] with B current pops B, makes A current and fetches
	 * A's children. If the pop empties the stack, a root row {"", All, "1"} is pushed and children
	 * of the empty ID are fetched. If the top row is not the current category, that row is popped
	 * but still used.
	 */
	private void setBackClickEvent() {
		if (categoryList.size() > 0 && !selectedCategoryInFilter.equals("")) {
			fetchType = PapyrusConst.FetchType.PREVIOUS;

			String[] catRow = categoryList.get(categoryList.size() - 1);
			if (catRow[0].equals(selectedCategoryInFilter)) {
				categoryList.remove(categoryList.size() - 1);

				if (categoryList.size() == 0) {
					String[] catFirstRow = {"", PapyrusConst.ALL_CATEGORY_TITLE, "1"};
					categoryList.add(catFirstRow);
				}

				catRow = categoryList.get(categoryList.size() - 1);
			} else {
				categoryList.remove(categoryList.size() - 1);
			}

			if (categoryList.size() == 0) {
				String[] catFirstRow = {"", PapyrusConst.ALL_CATEGORY_TITLE, "1"};
				categoryList.add(catFirstRow);
			}
            // Breadcrumbs always hold "1", so childCount is 1 and a child fetch always follows. A
            // non-numeric value would give 0 and skip it.
            String selectedChildCount = catRow[2];
            int childCount = 0;
			if(selectedChildCount != null && selectedChildCount.matches("[0-9]+"))
				childCount = Integer.parseInt(catRow[2]);
			selectedCategoryInFilter = catRow[0];


			// The root row shows "All Titles" and hides the back arrow through
			// setTagSelectedAnimation.
			if (catRow[1].equalsIgnoreCase(PapyrusConst.ALL_CATEGORY_TITLE)) {
				tvSelectedTagCaption.setText("All Titles");
				setTagSelectedAnimation("");
			} else {
				tvSelectedTagCaption.setText(catRow[1]);
				setTagSelectedAnimation(catRow[1]);
			}

			if (childCount > 0) {

				haschildren = true;
				if (Utils.doExecuteOnExecutor()) {
					new GetCategoriesAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, catRow[0]);
				} else {
					new GetCategoriesAsyncTask(true).execute(catRow[0]);
				}

			}

		} else {

			// Already at the root. In category mode a non-empty caption means the grid is
			// filtered, so category and caption are reset to "" and page 1 reloads unfiltered. In
			// tag mode a set tag is cleared and reloaded.
			if (BookShelfTheme.IS_CATEGORY_ENABLED) {
				// same filter as before, no new request
				if (selectedFilterTag != null && !selectedFilterTag.equals(selectedCategoryInFilter)) {
					if (selectedCategoryInFilter.equals("")) {
						selectedCategory = selectedFilterTag = selectedCategoryInFilter;
						if (Utils.doExecuteOnExecutor()) {
							new GetBookListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							new GetBookListAsync().execute();
						}
					}
				}
			}
			else {
				if (!selectedTag.equals("")) {
					selectedTag = "";

					if (Utils.doExecuteOnExecutor()) {
						new GetBookListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new GetBookListAsync().execute();
					}
				}
			}

			if (isTitleBarShowing) {
				closeTagsGrid();
			}
		}
	}

	private void configUI() {
		ImageView pageHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);
		// The header image and the top bar both take the shared top bar height.
		FrameLayout.LayoutParams hvp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				PapyrusConst.layoutHeights.getTopBarHeight()
		);
		ivHeaderBG.setLayoutParams(hvp);
		fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();


		if(BookShelfTheme.SHELF_BACKGROUND!=null) {
			// A value starting with "#" is parsed as a colour, and Color.parseColor throws on a
			// malformed one. Any other value names a file under the bookshelf base directory,
			// loaded by Glide at screen width.
			if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {
				ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
			} else {
				File file = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + BookShelfTheme.SHELF_BACKGROUND);
				GlideLib glideLib = new GlideLib(mContext, file, PapyrusConst.SCREEN_WIDTH, null);
				glideLib.loadImageInto(ivBackground, new GlideListener() {
					@Override
					public void onLoadingStarted() {

					}

					@Override
					public void onLoadingFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource, ImageView imageView) {

					}

					@Override
					public void onLoadingComplete(Bitmap bitmap, int width, int height) {

					}
				});
			}
		}


		rlMainContentParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// The all-titles header uses the inner header view; the library header hides it.
		if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
			BookShelfTheme.SetHeader(ivHeaderBG, pageHeaderInnerView);
		}
		if (activityType == ACTIVITY_TYPE_LIBRARY) {
			BookShelfTheme.SetHeader(ivHeaderBG, null);
			pageHeaderInnerView.setVisibility(View.GONE);
		}

	}

	@Override
	public void onBackPressed() {

		// Back closes the sliding menu first, then the tag list, and finishes only when neither is
		// open. Example: with both open, the first press closes the menu and the second the list.
		if (!mSlidingLayout.isOpen() && !isTitleBarShowing) {
			finish();
			overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
		} else if (mSlidingLayout.isOpen() && isTitleBarShowing) {
			mSlidingLayout.closePane();
		} else if (mSlidingLayout.isOpen()) {
			mSlidingLayout.closePane();
		} else if (isTitleBarShowing) {
			closeTagsGrid();
		}

	}

	/**
	 * "All" (any letter case) returns arrAllTitles itself, not a copy, so the adapter and this
	 * activity share one list. Other filters keep titles whose tag map has the exact key; null
	 * titles and null maps are skipped.
	 */
	private ArrayList<TitleObject> getFilteredBooks(String filter) {
		ArrayList<TitleObject> arrCategoryBooks = new ArrayList<TitleObject>();

		if (filter.equalsIgnoreCase(ALL_TAGS_NAME)) {
			arrCategoryBooks = arrAllTitles;
		} else {
			for (int b = 0; b < arrAllTitles.size(); b++) {
				TitleObject data = arrAllTitles.get(b);
				if (data != null) {
					HashMap<String, Boolean> tags = data.getMapTags();
					if (tags != null) {
						if (tags.containsKey(filter)) {
							arrCategoryBooks.add(data);
						}
					}
				}
			}
		}
		return arrCategoryBooks;
	}

	/**
	 * Case-insensitive search. Title prefix matches go to the front, other title or author
	 * substring matches go to the end. Example: "an" over [Anna, Dance, Andes] gives [Andes, Anna,
	 * Dance], because each prefix match is inserted at index 0. An empty string returns every
	 * title, and the "All" name returns the shared list.
	 */
	private ArrayList<TitleObject> searchBooks(String searchString) {
		ArrayList<TitleObject> arrCategoryBooks = new ArrayList<TitleObject>();

		if (searchString.equalsIgnoreCase(ALL_TAGS_NAME)) {
			arrCategoryBooks = arrAllTitles;
		} else {
			arrCategoryBooks.clear();
			for (int b = 0; b < arrAllTitles.size(); b++) {
				TitleObject data = arrAllTitles.get(b);
				if (data != null) {

					HashMap<String, Boolean> tags = data.getMapTags();


					String bookTitle = data.getTitleName();
					String bookAuthor = data.getTitleAuthorName();

					if (bookTitle == null) {
						bookTitle = "";
					}

					if (bookAuthor == null) {
						bookAuthor = "";
					}

					if (searchString.length() > 0) {

						// titles starting with the search text go first
						if (bookTitle.toUpperCase().startsWith(searchString.toUpperCase())) {
							arrCategoryBooks.add(0, data);

						} else if (bookTitle.toUpperCase().contains(searchString.toUpperCase())
								|| bookAuthor.toUpperCase().contains(searchString.toUpperCase())) {
							arrCategoryBooks.add(data);
						}

						if (bookTitle.toUpperCase().contains(searchString.toUpperCase())) {

						} else if (bookAuthor.toUpperCase().contains(searchString.toUpperCase())) {

						} else {

						}
					} else {
						arrCategoryBooks.add(data);
					}
				}
			}
		}
		return arrCategoryBooks;
	}

	/**
	 * Loads top-level or child categories into the static maps. When categories are disabled it
	 * loads nothing and only lets setFilterTags rebuild the tag list.
	 */
	public class GetCategoriesAsyncTask extends AsyncTask<String, Void, String> {

		private boolean getChildCategory = false;

		private ProgressDialog pdLoader = null;

		public GetCategoriesAsyncTask(boolean getChildCategory) {
			this.getChildCategory = getChildCategory;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... args) {

			// Child mode reads the category ID from the first argument; top-level mode ignores it.
			if (BookShelfTheme.IS_CATEGORY_ENABLED) {
				if (getChildCategory) {
					getChildCategories(args[0]);
				} else {
					getCategories();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String results) {
			super.onPostExecute(results);
			setFilterTags();
		}

	}

	/**
	 * Shows or hides the small loader, used while a further page is loading.
	 */
	public void startLoading() {
		if (_loader != null)
			_loader.setVisibility(View.VISIBLE);
	}

	public void stopLoading() {
		if (_loader != null)
			_loader.setVisibility(View.GONE);
	}

	/**
	 * Loads one page of titles for the all-titles screen. The first argument is the page number
	 * and any others are ignored. The library screen fetches nothing here, so isTitleAvailable
	 * keeps its last value.
	 */
	public class DownloadDataAsyncTask extends AsyncTask<Integer, String, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// doScroll chooses the small loader instead of the full spinner.
			if(doScroll) {
				startLoading();
			}
		}

		@Override
		protected Void doInBackground(Integer... position) {

			if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
				getallTitles(position[0],20);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			stopLoading();
			// isTitleAvailable reflects the last getallTitles call. A null stream or an exception
			// leaves the value from the run before.
			if (isTitleAvailable) {
				tvEmpty.setVisibility(View.GONE);
				showBooks();
			} else {
				stopLoading();
				if (doScroll) {
					doScroll = false;
					Toast.makeText(mContext, "No more Titles available", Toast.LENGTH_LONG).show();
				}

			}

			// Whatever the outcome, the spinner and the load-more footer are hidden.
			doGetTitles = true;

			pddialog.setVisibility(View.GONE);
			llFooter.setVisibility(View.GONE);

			// first is still true only if showBooks has not yet built the adapter, so the empty
			// text appears only before any grid exists.
			if(first && !isTitleAvailable)
			{
				tvEmpty.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Loads page 1 online, or the stored titles offline, then rebuilds the filter list and binds
	 * the grid.
	 */
	private class GetBookListAsync extends AsyncTask<Void, String, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The sub-header, light box, audio tabs and ebook tabs ignore taps until onPostExecute
			// turns them back on.
			rlsubheaderlayout.setClickable(false);
			flLightBox.setClickable(false);
			llAudioTab.setClickable(false);
			igAudioTab.setClickable(false);
			llEbookTab.setClickable(false);
			igEbookTab.setClickable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {

			if(BookShelfTheme.IS_ONLINE) {
				getallTitles(1,   20);
			}
			else
			{
				createAllTitleBooks();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setFilterTags();
			
			showBooks();
			rlsubheaderlayout.setClickable(true);
			flLightBox.setClickable(true);
			llAudioTab.setClickable(true);
			igAudioTab.setClickable(true);
			llEbookTab.setClickable(true);
			igEbookTab.setClickable(true);
			if (first) {

				if (!isTitleAvailable) {
					tvEmpty.setVisibility(View.VISIBLE);
				}
			}



			pddialog.setVisibility(View.GONE);
			llFooter.setVisibility(View.GONE);


		}
	}

	/**
	 * Starts from every loaded title and narrows it by the current search text. The first call
	 * builds the adapter; later calls give the existing adapter the new list.
	 */
	private void showBooks() {
		ArrayList<TitleObject> arrCategoryBooks = getFilteredBooks(ALL_TAGS_NAME);

		searchString = searchEditText.getText().toString();
		if (searchString != null && !searchString.equals("")) {
			arrCategoryBooks = searchBooks(searchString);
		}

		// The library screen swaps the grid for its empty layout when no titles match.
		if (activityType == ACTIVITY_TYPE_LIBRARY) {
			if (arrCategoryBooks != null && !arrCategoryBooks.isEmpty() ) {
				if(arrCategoryBooks.size()>0) {
					rvLibraryView.setVisibility(View.VISIBLE);
					rlemptyviewlayout.setVisibility(View.GONE);
				}
			} else {

				rvLibraryView.setVisibility(View.GONE);
				rlemptyviewlayout.setVisibility(View.VISIBLE);
			}
		}

		if (arrCategoryBooks != null) {

			if (first) {
				// The grid stays invisible until the fade-in ends, then the listener shows it.
				rvLibraryView.setVisibility(View.INVISIBLE);
				myLibraryAdapter = new LibraryAdapter(mContext, arrCategoryBooks, false, rvLibraryView, padding);
				rvLibraryView.setAdapter(myLibraryAdapter);



				Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
				rvLibraryView.startAnimation(fadeInAnimation);
				fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Empty

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						rvLibraryView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// Empty
					}
				});

				if (arrCategoryBooks.size() <= 0) {
					tvEmpty.setVisibility(View.GONE);
				}

				first = false;

				// This second check decides the empty text, since it runs after the earlier hide.
				if (arrCategoryBooks.size() <= 0) {
					tvEmpty.setVisibility(View.VISIBLE);
				} else {
					tvEmpty.setVisibility(View.GONE);
				}
			} else {
				// Assumes an adapter from an earlier first call. It is given the new list,
				// refreshed, and marked loaded so it can ask for more.
				myLibraryAdapter.setArrTitles(arrCategoryBooks);
				myLibraryAdapter.notifyItemInserted(arrCategoryBooks.size());
				myLibraryAdapter.setLoaded();


				if (arrCategoryBooks.size() <= 0) {
					tvEmpty.setVisibility(View.GONE);
				}
			}
			if (fadeInAnimation == null) {
				fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
			}
			notifyDataSetChanged();
		}

		// myLibraryAdapter must exist here. The list is never null, so a first call always creates
		// the adapter above.
		myLibraryAdapter.setOnLoadMoreListener(new LibraryAdapter.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// only a full page means more titles may follow
				if (loadMoreData) {

					// Example: a page of 20 titles requests page 2 and shows the footer until
					// DownloadDataAsyncTask finishes; a page of 13 requests nothing.
					if (arrAllTitlesCount >= 20) {
						pageNo = pageNo + 1;
						llFooter.setVisibility(View.VISIBLE);

						if (Utils.doExecuteOnExecutor())
							new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageNo);
						else
							new DownloadDataAsyncTask().execute(pageNo);

						notifyDataSetChanged();
					}
				}
			}
		});

	}

	/**
	 * Opens only when there is something to list. The list slides down from one own-height above
	 * over 500 ms while fading from 0.6 to full over 700 ms. The light box fades in and becomes
	 * clickable, so a tap outside closes the list.
	 */
	private void openTagsGrid() {
		if (parentCategoryList.size() > 0 || arrTagItems.size() > 0) {
			isTitleBarShowing = true;
			flgvlayout.setVisibility(View.VISIBLE);
			flLightBox.setVisibility(View.VISIBLE);
			if(openAnimset == null) {
				TranslateAnimation translateAnimation = GetAnimation.getTranslateAnim(0f, 0f, -1.0f, 0f, 500, Animation.RELATIVE_TO_SELF);
				AlphaAnimation alphaAnimation2 = GetAnimation.getAlphaAnimation(0.6f, 1.0f, 700);

				openAnimset = new AnimationSet(true);
				openAnimset.addAnimation(translateAnimation);
				openAnimset.addAnimation(alphaAnimation2);
				translateAnimation.setFillAfter(false);
				alphaAnimation2.setFillAfter(false);
			}
			if(fadeIn == null) {
				fadeIn = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 400);
				fadeIn.setInterpolator(new DecelerateInterpolator());
			}
			imgArrows.startAnimation(AnimationUtils.loadAnimation(mContext, R.animator.rotate));
			flLightBox.setAnimation(fadeIn);
			flLightBox.startAnimation(fadeIn);
			flLightBox.setClickable(true);

			flgvlayout.setAnimation(openAnimset);
			flgvlayout.startAnimation(openAnimset);
		}
	}

	/**
	 * Marks the list as open only when it has rows, without changing any view.
	 */
	private void openTagSelector() {
		if (parentCategoryList.size() > 0 || arrTagItems.size() > 0) {
			isTitleBarShowing = true;
		}
	}

	/**
	 * Runs whether or not the list is open. It hides the list and light box at once and builds the
	 * closing slide and fade sets once, reusing them later.
	 */
	private void closeTagsGrid() {
		isTitleBarShowing = false;
		flgvlayout.setVisibility(View.INVISIBLE);
		rlMainContentParam.topMargin = 0;
		if(closeAnimset == null) {
			AlphaAnimation alphaAnimation2 = GetAnimation.getAlphaAnimation(1.0f, 0.8f, 400);
			TranslateAnimation translateAnimation = GetAnimation.getTranslateAnim(0f, 0f, 0f, -1.0f, 700, Animation.RELATIVE_TO_SELF);

			closeAnimset = new AnimationSet(true);
			translateAnimation.setFillAfter(false);
			alphaAnimation2.setFillAfter(false);
			closeAnimset.addAnimation(translateAnimation);
			closeAnimset.addAnimation(alphaAnimation2);
		}
		if(fadeOut == null) {
			fadeOut = GetAnimation.getAlphaAnimation(1.0f, 0.0f, 400);
			fadeOut.setInterpolator(new DecelerateInterpolator());
		}

		imgArrows.startAnimation(AnimationUtils.loadAnimation(mContext, R.animator.rotate_inverse));
		flLightBox.setAnimation(fadeOut);
		flLightBox.startAnimation(fadeOut);
		flLightBox.setVisibility(View.INVISIBLE);
		flLightBox.setClickable(false);


		flgvlayout.setAnimation(closeAnimset);
		flgvlayout.startAnimation(closeAnimset);
	}

	/**
	 * Passes pause and resume on to the grid adapter once it exists.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(myLibraryAdapter != null)
		{
			myLibraryAdapter.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (slideMenu != null) {
			slideMenu.invalidate();
		}
		slideMenu.onResume();
		if(myLibraryAdapter != null)
		{
			myLibraryAdapter.onResume();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation recomputes columns and padding only when rotation is allowed.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			setColumnNum();
		}
	}

	/**
	 * Full refresh, then setLoaded so the adapter can report the next load-more.
	 */
	private void notifyDataSetChanged() {
		if (myLibraryAdapter != null) {
			myLibraryAdapter.notifyDataSetChanged();
			myLibraryAdapter.setLoaded();
		}
	}

	/**
	 * Offline source. It copies the store's title map when present; otherwise it clears the list
	 * and reads the local database in a further task, whose onPostExecute calls showBooks again.
	 */
	private void createAllTitleBooks() {
		if (BookStoreActivity.mapTitles != null) {
			Utils.Logv("LIBRARY_DEBUG", " arrAllTitles ----> " + arrAllTitles);
			arrAllTitles = new ArrayList<TitleObject>(BookStoreActivity.mapTitles.values());
			
		} else {
			arrAllTitles.clear();

			if (Utils.doExecuteOnExecutor()) {
				new GetBooksFromDBAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GetBooksFromDBAsync().execute();
			}
		}
	}

	private class GetBooksFromDBAsync extends AsyncTask<Void, String, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * An encoding error is only printed; showBooks still runs with whatever list exists.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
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
		}
	}

	/**
	 * Parses the category XML for the current title type into the static map. On a null stream or
	 * a parse error the old map stays. The stream is closed in every case.
	 */
	private void getCategories() {
		InputStream is = null;
		try {
			is = SocialLayer.getAllCategories(MBConst.ACCESS_TOKEN, titleType.getValue());
			if (is != null) {
				StoreXMLParser parser = new StoreXMLParser(is);
				arrCategoryList = parser.getCategories();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same as getCategories, for the children of categoryID, written to arrChildCategoryList.
	 */
	private void getChildCategories(String categoryID) {
		InputStream is = null;
		try {
			is = SocialLayer.getChildCategoriesAPI(MBConst.ACCESS_TOKEN, categoryID, titleType.getValue());
			if (is != null) {
				StoreXMLParser parser = new StoreXMLParser(is);
				arrChildCategoryList = parser.getCategories();
				Utils.Logv("LIBRARY_DEBUG", "Parsed  arrCategoryList--->" + arrChildCategoryList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads books ordered by "BookOrder". arrAllTitles is replaced only when that list is not
	 * empty, so an empty database leaves it as createAllTitleBooks cleared it.
	 */
	private void getBooksFromDB(HashMap<String, String> updatedBooklist) throws UnsupportedEncodingException {
		List<Books> allBooks = booksViewModel.getBooksByOrder("BookOrder", null,null);

		if(allBooks != null && !allBooks.isEmpty()) {
			arrAllTitles = new ArrayList<TitleObject>();
			arrAllTitles.addAll(getTitleObjects(allBooks, updatedBooklist));
		}
	}

	private ArrayList<TitleObject> getTitleObjects(List<Books> allBooks, HashMap<String, String> updatedBookList) {
		ArrayList<TitleObject> arrBooks = new ArrayList<TitleObject>();
		for (Books book : allBooks) {
			int pk = book.getPk();
			String bookID = book.getBookID();
			String bookName = book.getBookName();

			try {
				// The stored name is URL-decoded; if decoding fails the raw name is kept.
				bookName = URLDecoder.decode(bookName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String bookCoverImgURL = book.getImgUrl();
			String bookCDNUrl = book.getCdnUrl();
			String bookZipUrl = book.getZipUrl();
			String downloadedChecksum = book.getDownloadedChecksum();
			String bookImageCheckSum = book.getBookImageCheckSum();
			int downloadStatus = book.getDownloadStatus();
			String bookPrice = book.getTitlePrice();
			int zipStatus = book.getZipStatus();
			int purchaseStatus = book.getTitlePurchaseStatus();
			int titleType = book.getTitleType();
			// Image status comes from the map by book ID. With no entry and stored zip and
			// download statuses of 1 and 2, it defaults to "true".
			String imgStatus = updatedBookList.get(book.getBookID());

			if (imgStatus == null && zipStatus == 1 && downloadStatus == 2) {
				imgStatus = "true";
			}

			TitleObject book_object = new TitleObject(pk, bookID, bookName, bookCoverImgURL, null, downloadedChecksum, bookImageCheckSum, null, bookZipUrl, downloadStatus, bookPrice, purchaseStatus, imgStatus, bookCDNUrl);
			book_object.setTitleType(titleType);
			book_object.setZipStatus(zipStatus);
			book_object.setOrder(book.getBookOrder());
			// Written on every pass, so the shared checksum ends up holding the last book's value.
			PapyrusConst.CURRENT_BOOK_CHECKSUM = downloadedChecksum;
			arrBooks.add(book_object);
		}

		return arrBooks;
	}

	/**
	 * Sends the URI-encoded search text, category ID, tag, page, page size and title type. All are
	 * read from fields, so they must be set before the task starts.
	 */
	private void getallTitles(int pageNo, int itemCount) {
		InputStream is = null;
		try {
			is = SocialLayer.getAllTitlesByPagination(MBConst.ACCESS_TOKEN, Uri.encode(searchString), 0,
					selectedCategory, selectedTag,pageNo, itemCount, titleType.getValue());
			if (is != null)

			{
				StoreXMLParser parser = new StoreXMLParser(is);


				allTitlesSet = parser.getTitles(CustomBookShelfUtils.getDownloadedBooksStatus(this));
				if (allTitlesSet != null) {
					newArrTitles = new ArrayList<TitleObject>(allTitlesSet.values());
					// Kept for onLoadMore: a page shorter than 20 means the server has nothing
					// more.
					arrAllTitlesCount = newArrTitles.size();
					// Page 1 starts a new list, because a new filter, tag or search resets pageNo
					// to 1. Later pages are appended to a copy, so the list grows as the user
					// scrolls.
					if (pageNo == 1) {
						arrAllTitles = new ArrayList<>(newArrTitles);
					} else {
						// A new list is built instead of appending in place, so the list the
						// adapter holds stays unchanged until showBooks passes it the new one.
						ArrayList<TitleObject> mergedTitles = new ArrayList<>(arrAllTitles);
						mergedTitles.addAll(newArrTitles);
						arrAllTitles = mergedTitles;
					}

					isTitleAvailable = true;

				} else {
					// An empty parse marks no titles, which makes DownloadDataAsyncTask and
					// GetBookListAsync show the empty text on first load.
					isTitleAvailable = false;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.Logv("AllTitles",e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


}
