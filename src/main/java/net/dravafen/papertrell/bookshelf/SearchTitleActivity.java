/*
 * Runs a title search screen over the store, the user's library or the local book database. The
 * user types in an autocomplete field whose suggestions come from per-category history stored in
 * SharedPreferences. Pressing Enter or picking a suggestion updates that history and posts a
 * delayed Handler message. When the message fires, the handler chooses a path from the network
 * state and BookShelfTheme.IS_ONLINE: server count plus a server page, a filter over the in-memory
 * store titles, or a database count plus a database page. The async tasks fill the shared fields
 * searchTitlesCount and arrAllTitles in the background, then bind them to a SearchAdapter in
 * onPostExecute. Starting a new query resets paging by setting first back to true and pageNo back
 * to 1.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.CustomAutoCompleteTextView;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.helpers.FabricHandler;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Screen for searching titles in the store or the library.
 */
public class SearchTitleActivity extends PapyrusBaseLibraryActivity
        implements CustomAutoCompleteTextView.BackPressListener, GlideListener {

    /**
     * Static, so it outlives any one instance; onCreate resets it to "". The handler, both async
     * tasks and the database query all read this field rather than the text box, and onPostExecute
     * uses its length to choose between clearing and binding the list.
     */
    public static String searchString = "";

    /**
     * Replaced by each parsed server page; a LinkedHashMap keeps the parser's insertion order when
     * its values are copied into newArrTitles.
     */
    public static LinkedHashMap<String, TitleObject> allTitlesSet = new LinkedHashMap<>();
    /**
     * Set to false when the parser returns no map; nothing in this class sets it back to true.
     */
    public static boolean titles_exisits = true;
    /**
     * The only message code the handler checks; removeMessages with it drops a still-pending
     * search before a new one is queued.
     */
    private final int TRIGGER_SERACH = 1;
    /**
     * Online searches wait this long before running, so a second query entered within two seconds
     * replaces the first, because removeMessages runs before each send.
     */
    private final long SEARCH_TRIGGER_DELAY_IN_MS = 2000L;
    SharedPreferences pref;
    /**
     * Full search history for the current category, newest first, shared by reference with
     * historyAdapter and persisted by storeHistory as one comma-joined string.
     */
    ArrayList<String> arrayList = new ArrayList<>();
    /**
     * Filled in onCreate with at most the first five restored history entries.
     */
    ArrayList<String> lastFiveHistory = new ArrayList<>();
    SearchAdapter adapter;
    HistoryAdapter historyAdapter;
    LinearLayout llLoad;
    Button btnRetry;
    /**
     * Set in onDestroy and cleared in onResume; the 500 ms delayed dropdown in init checks it so
     * no popup is shown after destruction.
     */
    boolean isActivityFinishing = false;
    SharedPreferences.Editor editor;
    private RelativeLayout rlContainer;
    private CustomAutoCompleteTextView searchAutoCompleteTextView = null;
    private PTextView txtHeaderTitle;
    private PTextView tvSearchCategory;
    private ImageView ivHeaderBG;
    private String selectedCategoryId = "";
    private String selectedCategoryName = "";
    private String selectedFilterCategory = "";
    private ProgressBar pddialog;
    private Context mContext;
    private RecyclerView recyclerView;
    private FrameLayout fltopbar, fl_tv_layout;
    private ImageView ivBackground;
    private View viewShadow;
    private PTextView tvEmpty;
    private ImageButton action_btn_clear;
    private ImageButton action_btn_back;
    private RelativeLayout rlSearchLayout;
    /**
     * Size of the last server page; load-more requests another page only while this is at least
     * 20.
     */
    private int arrSearchTitlesCount = 0;
    private String pagetypeDisplayText = "Search";
    private boolean isTitleAvailable = false;
    private boolean doScroll = false;
    /**
     * The list the adapter shows. Background code assigns a new list to this field rather than
     * appending in place, and the adapter only sees the change when setArrTitles runs in
     * bindBooksToList or clearList.
     */
    public ArrayList<TitleObject> arrAllTitles = new ArrayList<>();
    public ArrayList<TitleObject> newArrTitles = new ArrayList<>();
    /**
     * Set from the FROM_LIBRARY extra; it switches getCount and getSearchTitles to the library
     * endpoints and sets the header label to "Library".
     */
    public boolean library_Search = false;
    private String searchTitlesCount;
    private View footerView;
    /**
     * Built with the no-argument constructor, so it handles messages on the thread that created
     * the activity, which is the main thread. Every delivered message logs a "Searched For" event
     * before any branching. The network check and the IS_ONLINE flag then choose the server,
     * in-memory or database path.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            HashMap<String, String> eventParam = new HashMap<>();
            eventParam.put("screenname", "SearchTitleActivity");
            eventParam.put("eventkey", "USER_EVENTS");
            eventParam.put("eventAction", "Searched For");
            eventParam.put("eventLabel", searchString);
            TrackEvent(eventParam, mContext);
            if (Utils.checkNetworkAndShowToast(mContext, false)) {
                if (BookShelfTheme.IS_ONLINE) {
                    if (msg.what == TRIGGER_SERACH) {
                        if (Utils.doExecuteOnExecutor()) {
                            // The count task and the page-1 download run independently, so either
                            // can finish first; bindBooksToList builds a new adapter from whatever
                            // searchTitlesCount holds at that moment.
                            new GetSearchCategoryTitlesCount().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchString, selectedCategoryId);
                        } else {
                            new GetSearchCategoryTitlesCount().execute(searchString, selectedCategoryId);
                        }
                        if (Utils.doExecuteOnExecutor()) {
                            // The arguments mean page 1; doInBackground reads only params[0], so
                            // the second value has no effect.
                            new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, 0);
                        } else {
                            new DownloadDataAsyncTask().execute(1, 0);
                        }
                    }
                } else {
                    // searchBooks overwrites arrAllTitles with its filtered result, so the full
                    // store map is copied back in before each offline search; without this, a new
                    // query would filter only the previous matches.
                    arrAllTitles = new ArrayList<>(BookStoreActivity.mapTitles.values());
                    if (Utils.doExecuteOnExecutor()) {
                        new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, 0);
                    } else {
                        new DownloadDataAsyncTask().execute(1, 0);
                    }
                }
            } else {
                // With no network, the count and page 1 both come from the local database.
                getBookListfromDB(1);
            }
        }
    };
    private int pageNo = 1;
    public GlideLib glideLib;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is restored from saved state it finishes at once, so init and configUI
        // never run for a restored instance.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        // The field is static, so a value left over from an earlier instance would otherwise leak
        // into this search.
        searchString = "";

        // CURRENT_CATEGORY is the SharedPreferences key for history and is compared in init, so it
        // must be non-null and non-empty before either step.
        if (BookShelfTheme.CURRENT_CATEGORY == null || BookShelfTheme.CURRENT_CATEGORY.equalsIgnoreCase("")) {
            BookShelfTheme.CURRENT_CATEGORY = "All Category";
        }

        overridePendingTransition(R.animator.next_activity_in_1, R.animator.current_activity_out_1);
        mContext = this;
        Utils.checkNetworkAndShowToast(this, true);
        parseIntent();
        Utils.setHardWareFlags(getWindow());
        DisplayUtils.setScreenConfiguration(this);
        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.search_title_activity);

        // The "Search_History" file holds one history string per category key, plus the layout
        // values that configUI caches.
        pref = getSharedPreferences("Search_History", MODE_PRIVATE);
        editor = pref.edit();
        if (pref.contains(BookShelfTheme.CURRENT_CATEGORY)) {
            String restoredText = pref.getString(BookShelfTheme.CURRENT_CATEGORY, "");
            Utils.Logv("HistoryList", restoredText);
            // storeHistory writes a trailing comma, and String.split drops trailing empty strings.
            // For example "dune,emma," gives ["dune", "emma"] with no blank entry.
            String[] splited = restoredText.split(",");
            if (arrayList.size() > 0) {
                arrayList.clear();
            }
            for (int i = 0; i < splited.length; i++) {
                arrayList.add(splited[i]);
                if (lastFiveHistory.size() < 5) {
                    lastFiveHistory.add(splited[i]);
                }
            }
        }

        // init must run before configUI, because configUI uses views that init looks up
        // (txtHeaderTitle, ivHeaderBG, ivBackground), and it uses the editor opened above.
        init();
        configUI();
        // In offline mode this seeds arrAllTitles from the store map, so results exist even before
        // the first handler message replaces it.
        if (!BookShelfTheme.IS_ONLINE) {
            arrAllTitles = new ArrayList<>(BookStoreActivity.mapTitles.values());
        }
    }

    /**
     * Reads optional extras from the launching intent; onNewIntent does not call this again.
     */
    private void parseIntent() {
        Intent intent = getIntent();

        // The category name is only read when the ID extra is present; otherwise it falls back to
        // "All Category" below.
        if (intent.hasExtra("SELECTED_CATEGORY_ID")) {
            selectedCategoryId = intent.getStringExtra("SELECTED_CATEGORY_ID");
            selectedCategoryName = intent.getStringExtra("SELECTED_CATEGORY");
        }

        // Once this default is applied, the name is non-empty for the check further down.
        if (selectedCategoryName == null || selectedCategoryName.equalsIgnoreCase(""))
            selectedCategoryName = "All Category";

        if (intent.hasExtra("selectedFilterCategory"))
            selectedFilterCategory = intent.getStringExtra("selectedFilterCategory");

        if (selectedCategoryName == null || selectedCategoryName.equalsIgnoreCase(""))
            selectedCategoryName = "All Items";

        // When the extra is absent, library_Search keeps its false default and the store endpoints
        // are used.
        if (intent.hasExtra("FROM_LIBRARY")) {
            library_Search = intent.getBooleanExtra("FROM_LIBRARY", false);
        }
    }

    /**
     * Initializes UI Components
     */
    public void init() {
        // Set here and again in onResume, onNewIntent and every search trigger; cleared in
        // onBackPressed and onDestroy.
        PapyrusConst.IS_SEARCH_ACTIVITY = true;

        if (PapyrusConst.IS_STATUSBAR_VISIBLE)
            findViewById(R.id.llMainParent).setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

        llLoad = (LinearLayout) findViewById(R.id.llLoad);
        llLoad.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        btnRetry = (Button) findViewById(R.id.btnRetry);
        tvEmpty = (PTextView) findViewById(R.id.tvEmpty);
        tvEmpty.setTypeFace(7);
        viewShadow = findViewById(R.id.viewShadow);
        action_btn_clear = (ImageButton) findViewById(R.id.action_btn_clear);
        action_btn_back = (ImageButton) findViewById(R.id.action_btn_back);
        rlSearchLayout = (RelativeLayout) findViewById(R.id.rlSearchLayout);
        searchAutoCompleteTextView = (CustomAutoCompleteTextView) findViewById(R.id.etSearchText);

        // Only the hint changes for the library category; the endpoint switch comes from the
        // FROM_LIBRARY extra instead.
        if (BookShelfTheme.CURRENT_CATEGORY.equalsIgnoreCase("LibraryActivity"))
            searchAutoCompleteTextView.setHint("Search in Library");

        searchAutoCompleteTextView.setDropDownVerticalOffset(1);
        searchAutoCompleteTextView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        searchAutoCompleteTextView.setVerticalScrollBarEnabled(false);
        searchAutoCompleteTextView.setScroller(null);
        // With a threshold of 1, history suggestions filter from the first typed character.
        searchAutoCompleteTextView.setThreshold(1);
        searchAutoCompleteTextView.setListener(this);
        searchAutoCompleteTextView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchAutoCompleteTextView, InputMethodManager.SHOW_IMPLICIT);
        searchAutoCompleteTextView.requestFocus();

        // The adapter is given arrayList itself, so updateHistory edits are shown after
        // historyAdapter.update is called.
        historyAdapter = new HistoryAdapter(mContext, arrayList, true);
        searchAutoCompleteTextView.setAdapter(historyAdapter);

        txtHeaderTitle = (PTextView) findViewById(R.id.txtHeaderTitle);
        tvSearchCategory = (PTextView) findViewById(R.id.tvSearchCategory);
        tvSearchCategory.setVisibility(View.INVISIBLE);

        rlContainer = (RelativeLayout) findViewById(R.id.rlcontainerview);
        fltopbar = (FrameLayout) findViewById(R.id.flTopBar);

        ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
        pddialog = (ProgressBar) findViewById(R.id.pddialog);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Shows the history popup half a second after setup, once the field is attached and
        // focused; the flag check and try/catch cover an activity torn down in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isActivityFinishing) {
                        searchAutoCompleteTextView.showDropDown();
                        searchAutoCompleteTextView.requestFocus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);

        // Waits for the first layout pass that gives the back button a width, then removes itself
        // so the padding is set once. The field is padded left by the button's width and right by
        // that width plus 5 px; for a 48 px button that is 48 and 53.
        action_btn_back.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (action_btn_back.getMeasuredWidth() > 0) {

                    action_btn_back.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int width = action_btn_back.getWidth();

                    searchAutoCompleteTextView.setPadding(width, 0, (width + 5), 0);
                }
            }
        });

        action_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                onBackPressed();
            }
        });

        // Shows the full history again, then clears the text. setText("") fires the TextWatcher,
        // which refilters the suggestions and hides this button. hideSoftKeyboard hides the
        // cursor, so a hidden cursor is taken here to mean the keyboard is closed and must be
        // shown.
        action_btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                historyAdapter.update(true);
                searchAutoCompleteTextView.showDropDown();
                if (!searchAutoCompleteTextView.isCursorVisible()) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    searchAutoCompleteTextView.setCursorVisible(true);
                }
                viewShadow.animate().alpha(1.0f);
                viewShadow.setVisibility(View.VISIBLE);
                searchAutoCompleteTextView.setText("");
            }
        });

        // Returning false lets the field still handle the touch itself, such as focus and cursor
        // placement.
        searchAutoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchAutoCompleteTextView.showDropDown();
                searchAutoCompleteTextView.requestFocus();
                viewShadow.animate().alpha(1.0f);
                searchAutoCompleteTextView.setCursorVisible(true);
                viewShadow.setVisibility(View.VISIBLE);
                return false;
            }
        });

        // hideSoftKeyboard sets the shadow back to GONE, so touching the results ends with both
        // the shadow and the keyboard hidden.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                viewShadow.animate().alpha(1.0f);
                viewShadow.setVisibility(View.VISIBLE);
                hideSoftKeyboard();
                return false;
            }
        });

        // The clicked row view is cast to TextView, so history rows must be TextViews; the chosen
        // text runs through the same path as a typed search.
        searchAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedItemViaOnClick = ((TextView) view).getText().toString();
                searchAutoCompleteTextView.setText(selectedItemViaOnClick);
                searchAutoCompleteTextView.setSelection(selectedItemViaOnClick.length());
                onSuggestionSelected(searchAutoCompleteTextView.getText().toString());
                hideSoftKeyboard();
            }
        });

        // Does nothing while offline; when connected it hides the error and re-runs the current
        // text as a search.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Utils.checkNetworkStatus(mContext)) {
                    tvEmpty.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.GONE);
                    onSuggestionSelected(searchAutoCompleteTextView.getText().toString());
                    hideSoftKeyboard();
                }
            }
        });

        // The suggestions are refiltered on every edit; the clear button's visibility follows
        // whether the field is empty.
        searchAutoCompleteTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (historyAdapter != null) {
                    historyAdapter.getFilter().filter(searchAutoCompleteTextView.getText().toString());
                    historyAdapter.update(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchAutoCompleteTextView.getText().toString().length() > 0) {
                    action_btn_clear.setVisibility(View.VISIBLE);
                } else {
                    action_btn_clear.setVisibility(View.GONE);
                }
            }
        });

        searchAutoCompleteTextView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // onKey fires for both key down and key up, so one Enter press runs this block
                // twice. removeMessages keeps only one trigger pending, and the second
                // updateHistory just finds the query already in the list and moves it to the
                // front.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchString = searchAutoCompleteTextView.getText().toString();
                    PapyrusConst.IS_SEARCH_ACTIVITY = true;
                    if (searchString.length() != 0) {
                        hideSoftKeyboard();
                        rlSearchLayout.setVisibility(View.VISIBLE);
                        tvEmpty.setVisibility(View.GONE);
                        btnRetry.setVisibility(View.GONE);
                        updateHistory(searchString);
                        handler.removeMessages(TRIGGER_SERACH);
                        // Results are reset only when rows are on screen. first = true makes the
                        // next bind build a new adapter with the new total count, and pageNo
                        // returns to 1.
                        if (recyclerView.getChildCount() > 0) {
                            arrAllTitles.clear();
                            tvSearchCategory.setText("");
                            if (adapter != null) {
                                adapter.setArrTitles(arrAllTitles);
                                adapter.notifyDataSetChanged();
                                adapter.setLoaded();
                            }
                            first = true;
                            pageNo = 1;
                        }
                        // Online searches are debounced by two seconds; without a connection the
                        // message is sent with no delay, and the handler takes the database path.
                        if (Utils.checkNetworkStatus(mContext))
                            handler.sendEmptyMessageDelayed(TRIGGER_SERACH, SEARCH_TRIGGER_DELAY_IN_MS);
                        else
                            handler.sendEmptyMessageDelayed(TRIGGER_SERACH, 0);
                    } else {
                        // An empty Enter clears the results and hides the progress layout rather
                        // than searching.
                        rlSearchLayout.setVisibility(View.GONE);
                        arrAllTitles.clear();
                        tvSearchCategory.setText("");
                        notifyDataSetChanged();
                    }
                    return false;
                }

                // Returning false lets every key, Enter included, reach the view.
                return false;
            }
        });
    }

    /**
     * Same steps as the Enter handler, used for picked suggestions and Retry; here the results are
     * reset before the progress layout is shown.
     */
    private void onSuggestionSelected(String s2) {
        searchString = s2;
        PapyrusConst.IS_SEARCH_ACTIVITY = true;
        if (searchString.length() != 0) {
            updateHistory(searchString);
            if (recyclerView.getChildCount() > 0) {
                arrAllTitles.clear();
                tvSearchCategory.setText("");
                if (adapter != null) {
                    adapter.setArrTitles(arrAllTitles);
                    adapter.notifyDataSetChanged();
                    adapter.setLoaded();
                }
                first = true;
                pageNo = 1;
            }
            rlSearchLayout.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
            btnRetry.setVisibility(View.GONE);
            handler.removeMessages(TRIGGER_SERACH);
            if (Utils.checkNetworkStatus(mContext))
                handler.sendEmptyMessageDelayed(TRIGGER_SERACH, SEARCH_TRIGGER_DELAY_IN_MS);
            else
                handler.sendEmptyMessageDelayed(TRIGGER_SERACH, 0);

        } else {

            rlSearchLayout.setVisibility(View.GONE);
            arrAllTitles.clear();
            tvSearchCategory.setText("");
            notifyDataSetChanged();
        }

    }

    /**
     * Keeps the history newest-first with at most two entries per starting letter. A new query
     * goes to the front. Entries sharing its first letter (ignoring case) are gathered scanning
     * from the end, so tempList runs oldest to newest, and all but the last two are removed. For
     * example, [apple, banana, avocado] plus "ant" gives tempList [avocado, apple, ant], and
     * avocado is removed, leaving [ant, apple, banana]. A query already present is only moved to
     * the front.
     */
    private void updateHistory(String query) {
        if (searchAutoCompleteTextView.isPopupShowing()) {
            searchAutoCompleteTextView.dismissDropDown();
        }
        ArrayList<String> tempList = new ArrayList<>();
        if (arrayList.size() > 0) {
            if (!arrayList.contains(query)) {
                arrayList.add(0, query);
                // Needs a non-empty query; both callers check the length first.
                String str = query.substring(0, 1);
                for (int i = arrayList.size() - 1; i >= 0; i--) {
                    // Empty entries cannot be cut to a first letter, so they are skipped.
                    if (arrayList.get(i).length() > 0) {
                        String historyItem = arrayList.get(i).substring(0, 1);
                        if (str.equalsIgnoreCase(historyItem)) {
                            tempList.add(arrayList.get(i));
                        }
                    }
                }
                // With exactly two matches, length is 0 and nothing is removed.
                if (tempList.size() >= 2) {
                    int length = tempList.size() - 2;
                    for (int k = 0; k < length; k++) {
                        // indexOf finds the entry to remove by value; the new query is the newest
                        // match, so it is never among the removed ones.
                        arrayList.remove(arrayList.indexOf(tempList.get(k)));
                    }
                }
            } else {
                int index = arrayList.indexOf(query);
                arrayList.remove(index);
                arrayList.add(0, query);
            }
            historyAdapter.update(false);
        } else {
            arrayList.add(query);
            historyAdapter.update(false);
        }
        storeHistory();
    }

    /**
     * Gets search category titles count from Store server
     *
     * @param searchString
     * @param categoryId
     */
    private void getCount(String searchString, String categoryId) {
        // Fetches the total match count from the store or the library endpoint and parses it into
        // searchTitlesCount. Any exception is swallowed, leaving the field as it was, which may be
        // a previous search's count or null.
        try {
            InputStream xmlStream = null;

            if (!library_Search){
                // Only the filter category is Uri-encoded here; the search string is passed as it
                // is, while getSearchTitles URL-encodes it.
                xmlStream = SocialLayer.getSearchTitleCount(MBConst.ACCESS_TOKEN, categoryId,
                    Uri.encode(selectedFilterCategory), searchString);
            } else {
                xmlStream = SocialLayer.getLibraryTitleCount(MBConst.ACCESS_TOKEN, searchString);
            }

            if (xmlStream != null) {
                StoreXMLParser parser = new StoreXMLParser(xmlStream);
                if (library_Search) {
                    searchTitlesCount = parser.getLibraryTotalCount();
                } else {
                    searchTitlesCount = parser.getTotalCount();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The parameter is URL-encoded before the query, the same way getBooksFromDB encodes
     * searchString. For example "war peace" becomes "war+peace" and is sent as "%war+peace%".
     */
    private void getCountFromDb(String searchString) {

        try {
            searchString = URLEncoder.encode(searchString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // If the database call throws, the count stays 0 and the header shows zero results.
        int count = 0;
        try {
            count = booksViewModel.getCountFromDB("%" + searchString + "%");
        } catch (Exception e) {
        }
        searchTitlesCount = String.valueOf(count);
    }

    /**
     * True means the next bind creates a fresh SearchAdapter; it is set again whenever a new query
     * or clearList resets paging.
     */
    boolean first = true;
    /**
     * Binds Titles to Adapter
     */
    private void bindBooksToList() {
        // The first bind after a reset builds the adapter with the total count, which must parse
        // as an int; later binds only swap in the grown list and notify the adapter.
        tvSearchCategory.setVisibility(View.VISIBLE);
        if (first) {
            if (searchTitlesCount == null)
                searchTitlesCount = "0";
            adapter = new SearchAdapter(mContext, arrAllTitles, Integer.parseInt(searchTitlesCount), recyclerView);
            recyclerView.setAdapter(adapter);
            adapter.setLoaded();
            first = false;
        } else {
            adapter.setArrTitles(arrAllTitles);
            adapter.notifyDataSetChanged();
            adapter.setLoaded();
        }

        notifyDataSetChanged();
        rlSearchLayout.setVisibility(View.GONE);

        // In offline mode the header count and empty message come from the filtered list size,
        // replacing what the count task wrote.
        if (!BookShelfTheme.IS_ONLINE) {
            tvSearchCategory.setText("All Items ( " + arrAllTitles.size() + " )");

            if (arrAllTitles.size() <= 0) {
                tvEmpty.setVisibility(View.VISIBLE);
                if (Utils.checkNetworkStatus(mContext)) {
                    btnRetry.setVisibility(View.GONE);
                    tvEmpty.setText("No result found for\n\"" + searchAutoCompleteTextView.getText().toString() + "\"");
                } else {
                    tvEmpty.setText("No active internet connection");
                    btnRetry.setVisibility(View.VISIBLE);
                }
            } else {
                tvEmpty.setVisibility(View.GONE);
                btnRetry.setVisibility(View.GONE);
            }
        }
        // The load-more listener is registered again on each bind so it is attached to the current
        // adapter.
        if(adapter!=null){
            onLoadMore();
        }
    }

    /**
     * Load-more only acts in online mode. With a connection it fetches the next server page;
     * without one it reloads pageNo from the database without incrementing it.
     */
    protected void onLoadMore(){
        adapter.setOnLoadMoreListener(new SearchAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if(BookShelfTheme.IS_ONLINE) {
                    if (Utils.checkNetworkAndShowToast(mContext, false)) {
                        // Only fetch the next page when the last page was full
                        if (arrSearchTitlesCount >= 20) {
                            // pageNo goes up before the task runs; the count passed as the second
                            // argument is not read by doInBackground.
                            pageNo++;
                            llLoad.setVisibility(View.VISIBLE);
                            if (Utils.doExecuteOnExecutor()) {
                                new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageNo,
                                        Integer.parseInt(searchTitlesCount));
                            } else {
                                new DownloadDataAsyncTask().execute(pageNo, Integer.parseInt(searchTitlesCount));
                            }
                            notifyDataSetChanged();
                        }
                    } else {
                        getBookListfromDB(pageNo);
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * No-op; the adapter is notified directly.
     */
    private void notifyDataSetChanged() {
    }
    /**
     * clear the list
     */
    private void clearList() {
        // Rebinds the adapter to the current arrAllTitles and resets paging; when no adapter
        // exists yet, nothing happens.
        if (adapter != null) {
            adapter.setArrTitles(arrAllTitles);
            adapter.notifyItemInserted(arrAllTitles.size());
            adapter.setLoaded();
            first = true;
            pageNo = 1;
        }
    }
    /**
     * Downloads Titles from server and process to display
     */
    public class DownloadDataAsyncTask extends AsyncTask<Integer, String, Void> {
        /**
         * Fetches or filters one page in the background and binds it on the main thread; the page
         * number is params[0].
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String searchCategoryName;

            if (selectedCategoryName == null
                    || selectedCategoryName.equalsIgnoreCase(""))
                searchCategoryName = PapyrusConst.ALL_CATEGORY_TITLE;
            else
                searchCategoryName = selectedCategoryName;

            // The analytics call is skipped when the isDebugMode resource is true.
            if(!getResources().getBoolean(R.bool.isDebugMode)) {
                FabricHandler.setSearchAnswers(searchString, searchCategoryName, mContext);
            }
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Online searches ask the server for 50 titles per page; offline searches filter
            // arrAllTitles in memory and ignore the page number.
            if(BookShelfTheme.IS_ONLINE) {
                getSearchTitles(searchString, params[0], 50);
            } else {
                searchBooks(searchString);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // searchString is read again after the work is done, so a query cleared in the
            // meantime empties the list instead of binding it.
            if (searchString.length() == 0) {
                clearList();
            } else {
                bindBooksToList();
            }
            // Hides the load-more footer that onLoadMore showed.
            llLoad.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the current intent with the new one
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the new intent, but the category fields parsed in
        // onCreate keep their values.
        super.onNewIntent(intent);
        setIntent(intent);
        PapyrusConst.IS_SEARCH_ACTIVITY = true;

    }

    /**
     * On Back Press
     */
    @Override
    public void onBackPressed() {
        // The first back press only closes an open history popup; the next one finishes the
        // activity with the exit animation.
        PapyrusConst.IS_SEARCH_ACTIVITY = false;
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
        if (searchAutoCompleteTextView.isPopupShowing()) {
            searchAutoCompleteTextView.dismissDropDown();
            hideSoftKeyboard();
        } else {
            finish();
            overridePendingTransition(
                    R.animator.next_activity_in_2,
                    R.animator.current_activity_out_2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the delayed dropdown guard and passes onResume on to an existing adapter.
        isActivityFinishing = false;
        if (adapter != null)
            adapter.onResume();
        PapyrusConst.IS_SEARCH_ACTIVITY = true;
    }

    /**
     * Saves search history keywords
     *
     */
    private void storeHistory() {
        // Joins the history with a comma after every entry, e.g. [ant, apple] becomes
        // "ant,apple,", stored under the current category. An empty list writes nothing, so the
        // stored value stays as it was.
        if (arrayList.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < arrayList.size(); i++) {
                stringBuilder.append(arrayList.get(i));
                stringBuilder.append(",");
            }
            editor.putString(BookShelfTheme.CURRENT_CATEGORY, stringBuilder.toString());
            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the flag first stops a pending delayed dropdown; the history is saved again
        // before the search flag is cleared.
        isActivityFinishing = true;
        storeHistory();
        PapyrusConst.IS_SEARCH_ACTIVITY = false;
        finish();
    }
    /**
     * gets search titles from server
     *
     * @param searchString
     * @param page
     */
    private void getSearchTitles(String searchString, int page, int pageSize) {
        // Runs on a background thread. Page 1 replaces arrAllTitles, later pages are appended into
        // a new merged list, and arrSearchTitlesCount records this page's size for the load-more
        // check.
        InputStream xmlStream = null;

        try {
            if (!library_Search)
                xmlStream = SocialLayer.getAllTitlesByPagination(MBConst.ACCESS_TOKEN,
                        URLEncoder.encode(searchString, "UTF-8"), 0, selectedCategoryId,
                        Uri.encode(selectedFilterCategory), page, pageSize, -1);
            else {
                xmlStream = SocialLayer.getLibraryDataByPagination(MBConst.ACCESS_TOKEN, URLEncoder.encode(searchString, "UTF-8"), 0, "",
                        page,
                        pageSize);
            }

            if (xmlStream != null) {
                StoreXMLParser parser = new StoreXMLParser(xmlStream);
                // The downloaded-books status from CustomBookShelfUtils is passed into the parser
                // with the response stream.
                allTitlesSet = parser.getTitles(CustomBookShelfUtils.getDownloadedBooksStatus(this));

                if (allTitlesSet != null) {
                    newArrTitles = new ArrayList<>(allTitlesSet.values());
                    arrSearchTitlesCount = newArrTitles.size();
                    if (page == 1) {
                        arrAllTitles = new ArrayList<>(newArrTitles);
                    } else {
                        ArrayList<TitleObject> merged = new ArrayList<>(arrAllTitles);
                        merged.addAll(newArrTitles);
                        arrAllTitles = merged;
                    }
                } else {
                    // A null map marks the search as having no titles and resets the list and
                    // paging through clearList.
                    isTitleAvailable = true;
                    titles_exisits = false;
                    clearList();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The response stream is closed in finally, so it is released whether parsing succeeds
            // or throws.
            if (xmlStream != null) {
                try {
                    xmlStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * AsyncTask to get the search category title/book count from Store server
     */
    public class GetSearchCategoryTitlesCount extends AsyncTask<String, String, Void> {
        /**
         * With a connection and online mode, the count comes from the server using the passed
         * query and category; in every other case it comes from the database, using the static
         * searchString.
         */
        @Override
        protected Void doInBackground(String... params) {
            if (Utils.checkNetworkAndShowToast(mContext, false)) {
                if (BookShelfTheme.IS_ONLINE)
                    getCount(params[0], params[1]);
                else
                    getCountFromDb(searchString);
            } else {
                getCountFromDb(searchString);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A failed or empty fetch leaves the field null, and it is shown as "0".
            if (searchTitlesCount == null)
                searchTitlesCount = "0";

            // Header label priority: the library label first, then the selected category when
            // categories are enabled, then the filter category, or "All Items" when no filter is
            // set.
            if (library_Search) {
                tvSearchCategory.setText("Library ( " + searchTitlesCount + " )");
            } else if (BookShelfTheme.IS_CATEGORY_ENABLED) {
                tvSearchCategory.setText(selectedCategoryName + " ( " + searchTitlesCount + " )");
            } else {
                if (selectedFilterCategory.equals("")) {
                    tvSearchCategory.setText("All Items ( " + searchTitlesCount + " )");
                } else {
                    tvSearchCategory.setText(selectedFilterCategory + " ( " + searchTitlesCount + " )");
                }
            }

            // The count is compared as a string, so only the exact text "0" shows the empty or
            // offline message.
            if (searchTitlesCount.equalsIgnoreCase("0")) {
                tvEmpty.setVisibility(View.VISIBLE);
                if (Utils.checkNetworkStatus(mContext)) {
                    btnRetry.setVisibility(View.GONE);
                    tvEmpty.setText("No result found for\n\"" + searchAutoCompleteTextView.getText().toString() + "\"");
                } else {
                    tvEmpty.setText("No active itentnet connection");
                    btnRetry.setVisibility(View.VISIBLE);
                }
            } else {
                btnRetry.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Configures Header images and Background Images
     */
    private void configUI() {
        // Takes the top bar height from PapyrusConst.layoutHeights and caches it, with density and
        // header color, in preferences. When layoutHeights is null, the cached values are
        // restored; with no cache, the height stays 0.
        int topbarHeight = 0;
        ImageView ivHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);

        if (PapyrusConst.layoutHeights != null) {
            topbarHeight = PapyrusConst.layoutHeights.getTopBarHeight();
            editor.putInt("layout_height", topbarHeight);
            editor.putFloat("density", PapyrusConst.DISPLAY_DENSITY);
            editor.putString("color", BookShelfTheme.HEADER_BACKGROUND_IMAGE);
            editor.commit();
        } else if (pref.contains("layout_height")) {
            topbarHeight = pref.getInt("layout_height", 0);
            PapyrusConst.DISPLAY_DENSITY = pref.getFloat("density", 0);
            BookShelfTheme.HEADER_BACKGROUND_IMAGE = pref.getString("color", "");
        }

        FrameLayout.LayoutParams flLP = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (topbarHeight - (3 * PapyrusConst.DISPLAY_DENSITY)));

        // The top bar is 5 dp taller than the stored height; for example 168 px at density 3.0
        // gives 168 + 15 = 183 px.
        fltopbar.getLayoutParams().height = topbarHeight + (int) (5 * PapyrusConst.DISPLAY_DENSITY);

        if (BookShelfTheme.SHELF_BACKGROUND != null) {
            // A value starting with "#" is parsed as a color, with white if parsing fails;
            // otherwise it is a file name under the bookshelf base directory loaded with GlideLib,
            // which reports back to this activity's listener methods.
            if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {
                try {
                    ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
                } catch (Exception ex) {
                    ivBackground.setBackgroundColor(Color.WHITE);
                }
            } else {
                File file = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + BookShelfTheme.SHELF_BACKGROUND);
                new GlideLib(mContext, file, PapyrusConst.SCREEN_WIDTH, null).loadImageInto(ivBackground, this);
            }
        }
        // This runs after the branch above, so the background color always ends as white; an image
        // loaded into ivBackground is not affected by it.
        ivBackground.setBackgroundColor(Color.WHITE);

        BookShelfTheme.SetHeader(ivHeaderBG, null);

        txtHeaderTitle.setText(pagetypeDisplayText);
        txtHeaderTitle.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);

        // A plain-color header at or below 130 on ColorUtils' brightness scale is replaced with
        // the app theme color.
        Drawable background = ivHeaderBG.getBackground();
        if(background instanceof ColorDrawable) {
            int color = ((ColorDrawable) background).getColor();
            int brightness = ColorUtils.getBrightness(color);
            if (brightness <= 130) {
                try {
                    ivHeaderBG.setBackgroundColor(ContextCompat.getColor(mContext, R.color.app_theme_color));
                } catch (Exception ex) {
                    ivHeaderBG.setBackgroundColor(Color.WHITE);
                }
            }
        }

        // Without a header bitmap, a header color whose brightness reaches 255 is swapped for the
        // theme color. A color string that Color.parseColor rejects falls back to the fixed
        // "#629649".
        if (BookShelfTheme.HEADER_BG_BITMAP == null) {
            try {
                if(ColorUtils.getBrightness((Color.parseColor(BookShelfTheme.HEADER_BACKGROUND_IMAGE))) == 255) {
                    ivHeaderBG.setBackgroundColor(ContextCompat.getColor(mContext, R.color.app_theme_color));
                }
            } catch (Exception ex) {
                ivHeaderBG.setBackgroundColor(Color.parseColor("#629649"));
            }
        } else {
            // The shared static bitmap is replaced by a mutable ARGB_8888 copy. All pixels are
            // read, but only the top-left one is tested: -1 is opaque white as an ARGB int, and in
            // that case the image is removed and the theme color is used.
            BookShelfTheme.HEADER_BG_BITMAP = BookShelfTheme.HEADER_BG_BITMAP.copy(Bitmap.Config.ARGB_8888, true);
            int w = BookShelfTheme.HEADER_BG_BITMAP.getWidth();
            int h = BookShelfTheme.HEADER_BG_BITMAP.getHeight();
            int[] pix = new int[w * h];
            BookShelfTheme.HEADER_BG_BITMAP.getPixels(pix, 0, w, 0, 0, w, h);
            if (pix[0] == -1) {
                ivHeaderBG.setImageBitmap(null);
                ivHeaderBG.setBackgroundColor(ContextCompat.getColor(mContext, R.color.app_theme_color));
            }
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the dimming shadow while the screen is not in front.
        viewShadow.animate().alpha(0.0f);
        viewShadow.setVisibility(View.GONE);
    }

    @Override
    public void backButtonClickEvent() {
        hideSoftKeyboard();
        onBackPressed();
    }

    @Override
    public void showHistory() {
        historyAdapter.update(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchAutoCompleteTextView.showDropDown();
                searchAutoCompleteTextView.requestFocus();
            }
        }, 100);
    }

    /**
     * Also hides the cursor, which the clear button reads as a sign that the keyboard is closed.
     */
    private void hideSoftKeyboard() {
        viewShadow.setVisibility(View.GONE);
        searchAutoCompleteTextView.setCursorVisible(false);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchAutoCompleteTextView.getWindowToken(), 0);
    }

    /**
     * Filters arrAllTitles in place of a server search. Titles starting with the query (ignoring
     * case) are inserted at the front, so among them the later ones come first; titles or authors
     * that only contain it are appended. For example [Dune Messiah, Dune, Children of Dune] with
     * "dune" gives [Dune, Dune Messiah, Children of Dune]. An empty query keeps every non-null
     * title. The caller ignores the return value; the result reaches the adapter through
     * arrAllTitles.
     */
    private ArrayList<TitleObject> searchBooks(String s) {

        ArrayList<TitleObject> newTitles = new ArrayList<>();
        for (int i = 0; i < arrAllTitles.size(); i++) {
            TitleObject titleObject = arrAllTitles.get(i);
            if (titleObject != null) {
                String titleName = titleObject.getTitleName();
                String authorName = titleObject.getTitleAuthorName();
                if (titleName == null)
                    titleName = "";

                if (authorName == null)
                    authorName = "";

                if (s.length() > 0) {
                    if (titleName.toUpperCase().startsWith(s.toUpperCase())) {
                        newTitles.add(0, titleObject);
                    } else {
                        if (titleName.toUpperCase().contains(s.toUpperCase())
                                || authorName.toUpperCase().contains(s.toUpperCase())) {
                            newTitles.add(titleObject);
                        }
                    }
                } else {
                    newTitles.add(titleObject);
                }
            }
        }
        arrAllTitles = newTitles;
        return newTitles;
    }

    /**
     * Starts the database count and the database page load as separate tasks, like the server path
     * in the handler.
     */
    private void getBookListfromDB(int page) {
        if (Utils.doExecuteOnExecutor()) {
            new GetSearchCategoryTitlesCount().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchString, selectedCategoryId);
        } else {
            new GetSearchCategoryTitlesCount().execute(searchString, selectedCategoryId);
        }
        if (Utils.doExecuteOnExecutor()) {
            new GetBooksFromDBAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page, 0);
        } else {
            new GetBooksFromDBAsync().execute(page, 0);
        }
    }

    /**
     * Loads 50 books ordered by "BookOrder" at offset (page - 1) * 50, so page 3 starts at 100.
     * The URL-encoded query is wrapped in % on both sides. Page 1 replaces arrAllTitles and later
     * pages are appended into a new merged list; if the query throws, bookList stays null and the
     * list is left unchanged.
     */
    private void getBooksFromDB(HashMap<String, String> downloadStatus, int page) throws UnsupportedEncodingException {
        List<Books> bookList = null;
        try {
            bookList = booksViewModel.getSearchedBooks("%" + URLEncoder.encode(searchString, "UTF-8") + "%", "BookOrder", 50, ((page - 1) * 50));
            Utils.Logv("SEARCH_DB", "c.getCount()--->" + bookList.size());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bookList != null) {
            if (page == 1) {
                arrAllTitles = new ArrayList<>(getTitleObjects(bookList, downloadStatus));
            } else {
                ArrayList<TitleObject> merged = new ArrayList<>(arrAllTitles);
                merged.addAll(getTitleObjects(bookList, downloadStatus));
                arrAllTitles = merged;
            }

        }
    }

    /**
     * Converts database rows into TitleObjects, URL-decoding each book name. An exception part way
     * through stops the loop and returns the titles built so far.
     */
    private ArrayList<TitleObject> getTitleObjects(List<Books> books, HashMap<String, String> downloadStatus) {
        ArrayList<TitleObject> titleObjects = new ArrayList<>();
        TitleObject titleObject;
        if (books != null) {
            try {
                for (Books book : books) {
                    int rowID = book.getPk();
                    String bookId = book.getBookID();
                    String bookName = book.getBookName();
                    try {
                        bookName = URLDecoder.decode(bookName, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String imgUrl = book.getImgUrl();
                    String zipURL = book.getCdnUrl();
                    String zipUrl = book.getZipUrl();
                    String dChecksum = book.getDownloadedChecksum();
                    String downloadImgChecksum = book.getBookImageCheckSum();
                    int downloadZip = book.getDownloadStatus();
                    String bookPrice = book.getTitlePrice();
                    int bookFileStatus = book.getZipStatus();
                    int paidFreeBook = book.getTitlePurchaseStatus();
                    int titleType = book.getTitleType();

                    // A download-status map entry for the book wins. Without one, the flag becomes
                    // "true" only when the zip status is 1 and the download status is 2.
                    // GetBooksFromDBAsync passes a null map, so only that rule applies there.
                    String isBookAXdownloadAvaiable = null;
                    if (downloadStatus != null)
                        isBookAXdownloadAvaiable = downloadStatus.get(book.getBookID());

                    if (isBookAXdownloadAvaiable == null && bookFileStatus == 1 && downloadZip == 2)
                        isBookAXdownloadAvaiable = "true";

                    titleObject = new TitleObject(rowID, bookId, bookName, imgUrl, null, dChecksum, downloadImgChecksum,
                            null, zipUrl, downloadZip, bookPrice, paidFreeBook, isBookAXdownloadAvaiable, zipURL);

                    titleObject.setTitleType(titleType);
                    titleObject.setZipStatus(bookFileStatus);
                    titleObject.setOrder(book.getBookOrder());
                    // This is overwritten for every book, so after the loop it holds the last
                    // book's checksum.
                    PapyrusConst.CURRENT_BOOK_CHECKSUM = dChecksum;
                    titleObjects.add(titleObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return titleObjects;
    }

    /**
     * The GlideListener callbacks are empty; the background image load needs no follow-up in this
     * activity.
     */
    @Override
    public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView one) {

    }

    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingComplete(Bitmap loadedImage, int downloadStaus, int zipStatus) {

    }

    /**
     * Database counterpart of DownloadDataAsyncTask: it loads the page given as the first integer
     * with no status map, then clears or binds the list depending on searchString.
     */
    private class GetBooksFromDBAsync extends AsyncTask<Integer, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            try {
                getBooksFromDB(null, integers[0]);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Same choice as the server task: an empty query clears the list, anything else binds
            // the loaded page.
            if (searchString.length() == 0) {
                clearList();
            } else {
                bindBooksToList();
            }
        }
    }
}
