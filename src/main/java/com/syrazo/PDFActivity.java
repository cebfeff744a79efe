/*
 * Shows a PDF that arrives through an ACTION_VIEW intent as a swipeable page view, with a hidden
 * list of pages beside it and a bookmark button for the current page. onCreate runs init and then
 * setListener. init reads the launch bundle and lays out the buttons by its flags, then names a
 * per-file preferences store, loads bookmarks and builds the PDFManager. When encryption is on,
 * the PDF is decrypted into a cache file first. Bookmarks live in DBBookmark and are mirrored in
 * mapBookmark, which is keyed by zero-based page index. The last page read goes to the
 * preferences, and two analytics events are tracked: one on reaching the last page and one for
 * time spent when the activity is destroyed.
 */
package com.syrazo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.papertrell.pdfutils.BookmarkData;
import com.papertrell.pdfutils.DBBookmark;
import com.syrazo.pdf.CircleProgressBar;
import com.syrazo.pdf.PDFManager;
import com.syrazo.pdf.adapter.PdfGuideAdapter;
import com.syrazo.pdf.adapter.PdfImageAdapter;
import com.syrazo.pdf.utils.FileUtils;

import java.io.File;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.EncryptDecryptUtils;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.freeflowcontent.R;
import net.dravafen.papertrell.utils.Utils;

public class PDFActivity extends PapyrusBaseLibraryActivity {
    /**
     * True while the top bar is shown; it starts false, matching the INVISIBLE state
     * initButtonsView gives the bars, and the ToggleListener set in initViewPager flips it.
     */
    private boolean mButtonsVisible;
    private boolean[][] mSepEnabled;
    private String mProofFile;
    private FrameLayout mfltoplayout;
    private ImageButton mSearchBack;
    private ImageButton mBookMarkButton;
    private SeekBar mPageSlider;
    private TextView mPageNumberView;
    private TextView mInfoView;
    private ImageView mOutlineAction;
    private RelativeLayout msearchControlsBar;
    private RelativeLayout mtopBar;
    private RelativeLayout mlowerBar;

    private EditText mSearchText;
    private ImageButton mSearchFwd;
    private ImageButton mSearchButton;
    private ImageButton mCancelButton;
    private ImageButton mOpenWithButton;
    private ImageButton mThumbNailButton;
    private ImageButton mSaveButton;
    private ImageButton mShareButton;
    private ImageButton mPageMode;
    private ImageButton mPrintButton;
    private ViewAnimator mTopBarSwitcher;
    private ImageButton mSearchTextButton;
    private CircleProgressBar cpbLoad;
    private String titleId;
    private boolean enableDualMode;
    private boolean enablePrintMode;
    private boolean enableShareMode;
    private SharedPreferences sharedPref;
    private File downLoadPdfFile;
    private Uri uri;
    private ViewPager mViewpager;
    private PDFManager mPDFManager;
    private View vGuide;
    private RecyclerView mListView;
    private final int PRINT_REQUEST = 1;
    private final int FILEPICK_REQUEST = 2;
    private final int PAGE_CHOICE_REQUEST = 3;
    private final int PROOF_REQUEST = 4;
    /**
     * The same map object is handed to PdfGuideAdapter, so adding or removing an entry here
     * changes what the list shows after notifyDataSetChanged.
     */
    private HashMap<Integer, BookmarkData> mapBookmark = new HashMap<Integer, BookmarkData>();;
    /**
     * These values are stored as view tags in setListener and read back by onClickListener's
     * switch, so each must be distinct.
     */
    private static final int BTN_SEARCH_TEXT_ID = 0;
    private static final int BTN_SHARE_ID = 3;
    private static final int BTN_SAVE_ID = 2;
    private static final int BTN_OPEN_WITH_ID = 1;
    private static final int BTN_CANCEL_ID = 4;
    private static final int BTN_SEARCH_PREVIOUS_ID = 6;
    private static final int BTN_SEARCH_NEXT_ID = 5;
    private static final int BTN_OUTLINE_ID = 7;
    private static final int BTN_BOOKMARK_ID = 8;
    private static final int BTN_THUMNAIL_ID = 9;
    private static final int BTN_PAGEMOOD_ID = 10;
    /**
     * Zero-based index of the page shown, updated in onPageSelected and used as the bookmark key
     * and the saved last page.
     */
    private int currentIndex;

    private boolean encryptionEnabled;
    private AlertDialog.Builder mAlertBuilder;
    private AlertDialog mAlertDialog;

    private boolean mAlertsActive = false;
    private Animation animActionSlideIn = null;
    private Animation animActionSlideOut = null;

    /**
     * Decrypted copy of an encrypted PDF in the cache dir; onDestroy deletes it.
     */
    private File tempFile = null;

    /**
     * Lets the page adapter ask the activity to show or hide the top bar when a page is tapped.
     */
    public interface ToggleListener {
        void onToggle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent-apps
        // list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_pdf);
        init();
        setListener();
        // Start of the reading session; onDestroy turns the elapsed milliseconds into the "Time
        // spent on title" value.
        startTime = System.currentTimeMillis();
    }

    /**
     * Order matters: the bundle flags must be read before initButtonsView uses them, and the
     * preferences must exist before loadFinish, whose callbacks and the page listener read them.
     */
    protected void init() {
        cpbLoad = findViewById(R.id.cpbLoad);
        vGuide =findViewById(R.id.vGuide);
        vGuide.setVisibility(View.GONE);
        initcpbConfig();

        String action = getIntent().getAction();
        // With no bundle, the flags stay false: page mode and share stay hidden and the file is
        // opened without decryption.
        Bundle b = getIntent().getBundleExtra("BundleExtra");
        if(b != null){
            titleId = b.getString("bookToDisplay", null);
            enableDualMode = b.getBoolean("EnableDualMode");
            encryptionEnabled = b.getBoolean("EncryptionEnabled");
            enableShareMode = b.getBoolean("EnableShare");
            enablePrintMode = b.getBoolean("EnablePrint");
        }
        initButtonsView();
        // Only ACTION_VIEW loads a document; with any other action or none, nothing is loaded and
        // the progress ring stays on screen.
        if(!TextUtils.isEmpty(action)){
            switch (action) {
                case Intent.ACTION_VIEW:
                    Uri uri = getIntent().getData();
                    // The path part of the data URI is treated as a local file path.
                    downLoadPdfFile = new File(uri.getPath());
                    // The preferences file is named per title and per file: "PDFActivity" +
                    // titleId + the file name between the last '/' and the last '.'. For example,
                    // titleId "T1" and path "/data/books/guide.pdf" give "PDFActivityT1guide". If
                    // no bundle was passed, titleId is null and the text "null" is used in its
                    // place. If the file name has no dot after the last slash, the whole file name
                    // is used.
                    String pdfPath = downLoadPdfFile.toString();
                    int nameStart = pdfPath.lastIndexOf("/") + 1;
                    int nameEnd = pdfPath.lastIndexOf(".") >= nameStart ? pdfPath.lastIndexOf(".") : pdfPath.length();
                    sharedPref = this.getSharedPreferences("PDFActivity" + titleId + pdfPath.substring(nameStart, nameEnd), Context.MODE_PRIVATE);
                    // A missing or empty file is not opened, so the progress ring stays up and
                    // vGuide stays hidden.
                    if (downLoadPdfFile.exists() && FileUtils.getFileSize(downLoadPdfFile) > 0) {
                        // Bookmarks are read before loadFinish so the list adapter built there
                        // starts with the stored set.
                        ReadBookmark();
                        loadFinish();
                    }
                    break;
            }
        }
    }

    /**
     * Binds the bar views and sets their first visibility. The share and page-mode buttons show
     * only when their bundle flags are true, and the thumbnail, open-with and save buttons are
     * always hidden.
     */
    void initButtonsView() {
        mBookMarkButton = findViewById(R.id.bookMarkButton);
        mPageSlider = findViewById(R.id.pageSlider);
        mPageNumberView = findViewById(R.id.tvPosition);
        mOutlineAction = findViewById(R.id.showOutlineAction);
        msearchControlsBar = findViewById(R.id.searchControlsBar);
        mtopBar = findViewById(R.id.topBar);
        mlowerBar = findViewById(R.id.lowerButtons);
        mfltoplayout = findViewById(R.id.fltoplayout);
        mSearchTextButton = findViewById(R.id.searchTextButton);
        mOpenWithButton = findViewById(R.id.openWithButton);
        mThumbNailButton = findViewById(R.id.thumbNailButton);
        mPageMode = findViewById(R.id.pageMode);
        mShareButton = findViewById(R.id.shareButton);
        mPrintButton = findViewById(R.id.printButton);
        mSaveButton = findViewById(R.id.saveButton);
        mCancelButton = findViewById(R.id.cancel);
        mTopBarSwitcher = findViewById(R.id.switcher);
        mSearchBack = findViewById(R.id.searchBack);
        mSearchFwd = findViewById(R.id.searchForward);
        mSearchText = findViewById(R.id.searchText);
        mThumbNailButton.setVisibility(View.GONE);
        mPageNumberView.setVisibility(View.INVISIBLE);
        mOutlineAction.setVisibility(View.INVISIBLE);
        mPageSlider.setVisibility(View.INVISIBLE);
        mfltoplayout.setVisibility(View.INVISIBLE);
        msearchControlsBar.setVisibility(View.GONE);
        mOpenWithButton.setVisibility(View.GONE);
        mSaveButton.setVisibility(View.GONE);
        if (!enableDualMode) {
            mPageMode.setVisibility(View.GONE);
        } else {
            mPageMode.setVisibility(View.VISIBLE);
        }
        // The print button stays hidden whatever the print setting is
        if (!enablePrintMode) {
            mPrintButton.setVisibility(View.GONE);
        } else {
            mPrintButton.setVisibility(View.GONE);
        }
        if (!enableShareMode) {
            mShareButton.setVisibility(View.GONE);
        } else {
            mShareButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the loading ring to 0 and sets its stroke width (8 dp) and colours before any
     * document is opened.
     */
    private void initcpbConfig() {
        cpbLoad.setValue(0);
        cpbLoad.setTextColor(getResources().getColor(R.color.transparent_black));
        cpbLoad.setProdressWidth(cpbLoad.dp2px(8));
        cpbLoad.setProgress(getResources().getColor(R.color.apptheme_color));
        cpbLoad.setCircleBackgroud(Color.WHITE);
        cpbLoad.setPreProgress(Color.WHITE);
    }

    /**
     * Builds the PDFManager from either the decrypted copy or the file itself, then builds the
     * list and the pager. When it opens, the ring is hidden and vGuide shown; when it fails, the
     * ring is reset to 0.
     */
    private void loadFinish(){
        if(encryptionEnabled) {
            EncryptDecryptUtils encryptDecryptUtils = new EncryptDecryptUtils(this);
            // A single fixed cache name is used, so any copy left from an earlier open is deleted
            // first and only one decrypted file exists at a time.
            tempFile = new File(getCacheDir(), "temp.pdf");
            if (tempFile.exists()) {
                tempFile.delete();
            }
            encryptDecryptUtils.concealDecryptFile(downLoadPdfFile, tempFile);


            // If decryption wrote no file, mPDFManager stays null and the toast below is shown
            // instead of a document.
            if (tempFile != null && tempFile.exists()) {
                this.mPDFManager = new PDFManager.Builder(this)
                        .pdfFromFile(tempFile)
                        .setOnOpenErrorListener(new PDFManager.OnOpenErrorListener() {
                            @Override
                            public void onError(Throwable t) {
                                cpbLoad.setValue(0);
                            }
                        })
                        .setOnOpenSuccessListener(new PDFManager.OnOpenSuccessListener() {
                            @Override
                            public void onSuccess() {
                                cpbLoad.setVisibility(View.GONE);
                                vGuide.setVisibility(View.VISIBLE);
                            }
                        })
                        .build();
            }
        }
        else {
            this.mPDFManager = new PDFManager.Builder(this)
                    .pdfFromFile(downLoadPdfFile)
                    .setOnOpenErrorListener(new PDFManager.OnOpenErrorListener() {
                        @Override
                        public void onError(Throwable t) {
                            cpbLoad.setValue(0);
                        }
                    })
                    .setOnOpenSuccessListener(new PDFManager.OnOpenSuccessListener() {
                        @Override
                        public void onSuccess() {
                            // -1 is the default for a file never read before, and then the pager
                            // stays on its first page.
                            int selectedPage = sharedPref.getInt("LastReadPage", -1);
                            if (selectedPage != -1) {
                                mViewpager.setCurrentItem(selectedPage, true);
                            }
                            cpbLoad.setVisibility(View.GONE);
                            vGuide.setVisibility(View.VISIBLE);
                        }
                    })
                    .build();
        }
        if(mPDFManager==null){
            Utils.showToast(this,"Some error occurred.");
            return;
        }
        // vGuide is made visible here as well as in the success callbacks, so the list toggle is
        // there as soon as a manager exists.
        vGuide.setVisibility(View.VISIBLE);
        // The list must exist before the pager, because onPageSelected casts mListView's adapter
        // and scrolls the list.
        initListView();
        initViewPager();
    }

    /**
     * The adapter gets the manager and a ToggleListener, so a tap on a page shows or hides the top
     * bar according to mButtonsVisible.
     */
    private void initViewPager(){
        mViewpager = findViewById(R.id.viewpager);
        mViewpager.setAdapter(new PdfImageAdapter(this,mPDFManager,new ToggleListener(){
            @Override
            public void onToggle(){
                if (mButtonsVisible) {
                    hideButtons();
                } else {
                    showButtons();
                }
            }
        }));

        mPageNumberView.setVisibility(View.VISIBLE);
        // Page numbers are shown one-based, so the counter starts at "1/" plus the page count.
        mPageNumberView.setText("1/"+mPDFManager.pageCount());
        mViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                int currentPage = position + 1;
                mPageNumberView.setText(currentPage + "/" + mPDFManager.pageCount());
                ((PdfGuideAdapter) mListView.getAdapter()).setStatePosition(position);
                mListView.smoothScrollToPosition(position);
                setCurrentPageBookMarkStatus();
                // This is true each time the last page is selected, so the "Finished Reading The
                // Title" event can be sent more than once in one session.
                if (currentPage == mPDFManager.pageCount()){
                    HashMap<String, String> eventLabels = new HashMap<>();
                    eventLabels.put("screenname", "PDFActivity");
                    eventLabels.put("eventkey", "USER_EVENTS");
                    eventLabels.put("eventAction", "Finished Reading The Title");
                    eventLabels.put("eventLabel", PapyrusConst.CURRENT_BOOK_NAME + " - " + PapyrusConst.CURRENT_BOOK_ID);
                    PapyrusBaseLibraryActivity.TrackEvent(eventLabels, mContext);
                }
                sharedPref.edit().putInt("LastReadPage", currentIndex).apply();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        openLastReadPage();
    }

    /**
     * The jump is posted to the pager's message queue so it runs after the adapter set above is
     * attached and the pager has been laid out.
     */
    private void openLastReadPage() {
        mViewpager.post(new Runnable() {
            @Override
            public void run() {
                int selectedPage = sharedPref.getInt("LastReadPage", -1);
                if (selectedPage != -1) {
                    mViewpager.setCurrentItem(selectedPage, true);
                }
            }
        });

    }

    /**
     * The page list starts hidden and is shown through vGuide. Each row's tag holds its Integer
     * page position, which a click passes to the pager, and that in turn fires onPageSelected.
     */
    private void initListView(){
        mListView = findViewById(R.id.lvGuide);
        mListView.setVisibility(View.GONE);
        final PdfGuideAdapter adapter = new PdfGuideAdapter(this,mPDFManager,mapBookmark);
        adapter.setOnItemClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mViewpager.setCurrentItem((Integer) v.getTag());
            }
        });
        mListView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mListView.setAdapter(adapter);
    }

    /**
     * Every bar button shares one click listener and is told apart by its integer tag. vGuide gets
     * its own listener that uses its selected state as the toggle: the first click shows the list
     * and the next hides it.
     */
    protected void setListener(){
        mSearchTextButton.setOnClickListener(onClickListener);
        mShareButton.setOnClickListener(onClickListener);
        mSaveButton.setOnClickListener(onClickListener);
        mOpenWithButton.setOnClickListener(onClickListener);
        mCancelButton.setOnClickListener(onClickListener);
        mSearchBack.setOnClickListener(onClickListener);
        mSearchFwd.setOnClickListener(onClickListener);
        mOutlineAction.setOnClickListener(onClickListener);
        mThumbNailButton.setOnClickListener(onClickListener);
        mBookMarkButton.setOnClickListener(onClickListener);
        mPageMode.setOnClickListener(onClickListener);
        mSearchTextButton.setTag(BTN_SEARCH_TEXT_ID);
        mShareButton.setTag(BTN_SHARE_ID);
        mSaveButton.setTag(BTN_SAVE_ID);
        mOpenWithButton.setTag(BTN_OPEN_WITH_ID);
        mCancelButton.setTag(BTN_CANCEL_ID);
        mSearchBack.setTag(BTN_SEARCH_PREVIOUS_ID);
        mSearchFwd.setTag(BTN_SEARCH_NEXT_ID);
        mOutlineAction.setTag(BTN_OUTLINE_ID);
        mThumbNailButton.setTag(BTN_THUMNAIL_ID);
        mBookMarkButton.setTag(BTN_BOOKMARK_ID);
        mPageMode.setTag(BTN_PAGEMOOD_ID);
        vGuide.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!vGuide.isSelected()){
                    mListView.setVisibility(View.VISIBLE);
                    vGuide.setSelected(true);
                }else{
                    mListView.setVisibility(View.GONE);
                    vGuide.setSelected(false);
                }
            }
        });


    }

    /**
     * Reads the tag set in setListener; only BTN_BOOKMARK_ID leads to an action, and every other
     * tag reaches default after the view is made focusable.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            int tag = (Integer) v.getTag();
            v.setFocusable(true);
            switch (tag) {
                case BTN_BOOKMARK_ID:
                    bookmarkAction();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Slides the top layout down from one layout height above its place over 200 ms. The views are
     * made visible when the animation starts so the sliding layout is drawn, and the page counter
     * only reappears when the animation ends. It does nothing before a document is loaded or while
     * the bar is already shown.
     */
    private void showButtons() {
        if (mPDFManager == null) {
            return;
        }

        if (!mButtonsVisible) {
            mButtonsVisible = true;
            Animation anim = new TranslateAnimation(0,0,-mfltoplayout.getHeight(),0);   //アクションバーの位置調整
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mTopBarSwitcher.setVisibility(View.VISIBLE);
                    mfltoplayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPageNumberView.setVisibility(View.VISIBLE);
                }
            });
            mfltoplayout.setAnimation(anim);
            mfltoplayout.startAnimation(anim);

        }
    }
    /**
     * Slides the top layout up by the switcher's height over 200 ms, then hides the bars, counter,
     * slider and outline action once the animation ends. mButtonsVisible is cleared at the start,
     * so a second toggle during the animation runs showButtons.
     */
    private void hideButtons() {
        if (mButtonsVisible) {
            mButtonsVisible = false;
            Animation anim = new TranslateAnimation(0, 0, 0, -mTopBarSwitcher.getHeight());
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPageNumberView.setVisibility(View.INVISIBLE);
                    mTopBarSwitcher.setVisibility(View.INVISIBLE);
                    mPageSlider.setVisibility(View.INVISIBLE);
                    mfltoplayout.setVisibility(View.INVISIBLE);
                    mOutlineAction.setVisibility(View.INVISIBLE);
                }
            });
            mfltoplayout.setAnimation(anim);
            mfltoplayout.startAnimation(anim);

        }
    }
    /**
     * Toggles the bookmark for currentIndex under the file's absolute path. When none exists, it
     * writes a DB row with mark name "-" and the current time, adds the same data to mapBookmark
     * and shows a toast. When one exists, it deletes the row and the map entry. Either way the DB
     * is closed before the map changes, so the two stay in step. The toast counts from one:
     * currentIndex 2 shows "Page 3 bookmark added".
     */
    private void bookmarkAction() {
        DBBookmark dbBookmark = new DBBookmark(this);
        dbBookmark = dbBookmark.open();
        if (!dbBookmark.isMarkFormPath(downLoadPdfFile.getAbsolutePath(), currentIndex)) {
            String curTime = "" + Utils.getCurrentTiem();
            dbBookmark.addBookmark(downLoadPdfFile.getAbsolutePath(), downLoadPdfFile.getName(), currentIndex, "-", curTime);
            dbBookmark.close();
            BookmarkData b = new BookmarkData();
            b.filePath = downLoadPdfFile.getAbsolutePath();
            b.bookName = downLoadPdfFile.getName();
            b.page = currentIndex;
            b.markName = "-";
            b.addTime = curTime;
            mapBookmark.put(currentIndex, b);
            Toast.makeText(this, "Page" + " " + (currentIndex + 1) + " " + "bookmark added", Toast.LENGTH_LONG).show();
        } else {

            dbBookmark.deleteBookmarkFromPath(downLoadPdfFile.getAbsolutePath(), currentIndex);
            dbBookmark.close();
            mapBookmark.remove(currentIndex);
        }
        // The icon and the list are refreshed after either branch so both reflect the new state at
        // once.
        setCurrentPageBookMarkStatus();

        mListView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The filled icon shows only when mapBookmark holds currentIndex; a null or empty map gives
     * the outline icon.
     */
    private void setCurrentPageBookMarkStatus(){
        if ((mapBookmark != null) && (mapBookmark.size() > 0)) {
            if (mapBookmark.containsKey(currentIndex))
                mBookMarkButton.setImageResource(R.drawable.ic_action_bookmark_after);
            else
                mBookMarkButton.setImageResource(R.drawable.ic_action_bookmark_before);
        } else {
            mBookMarkButton.setImageResource(R.drawable.ic_action_bookmark_before);
        }
    }

    /**
     * Replaces the map's contents with every bookmark stored for the file's absolute path, keyed
     * by page. If two rows share a page, the later one in the list wins. The map is recreated if
     * onDestroy had set it to null.
     */
    public void ReadBookmark() {
        DBBookmark dbBookmark = new DBBookmark(this);
        dbBookmark = dbBookmark.open();
        java.util.ArrayList<BookmarkData> list = dbBookmark.getAllFormPath(downLoadPdfFile.getAbsolutePath());
        dbBookmark.close();
        if (mapBookmark == null)
            mapBookmark = new HashMap<Integer, BookmarkData>();
        mapBookmark.clear();
        for (BookmarkData b : list) {
            mapBookmark.put(b.page, b);
        }
    }
    long startTime =0;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPDFManager != null)
            mPDFManager.recycle();
        if(tempFile != null)
            tempFile.delete();
        if (mapBookmark != null) {
            mapBookmark.clear();
            mapBookmark = null;
        }
        long timeTaken = (System.currentTimeMillis() - startTime)/1000;

        HashMap<String, String> eventLabels = new HashMap<>();
        eventLabels.put("screenname", "PDFActivity");
        eventLabels.put("eventkey", "USER_EVENTS");
        eventLabels.put("eventAction", "Time spent on title");
        eventLabels.put("eventLabel", PapyrusConst.CURRENT_BOOK_NAME + " - " + PapyrusConst.CURRENT_BOOK_ID);
        eventLabels.put("eventValue", timeTaken + "");
        PapyrusBaseLibraryActivity.TrackEvent(eventLabels, mContext);
    }
}
