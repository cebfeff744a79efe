/*
 * Shows one book title as a cover card, with title, author, price and badges, and drives its
 * download, install and purchase actions. A static block picks a cover size from display density,
 * and the URL helpers add that size to cover image addresses. setBookDetails binds a TitleObject:
 * it fills text and price, picks badges, wires click listeners and starts the image load, whose
 * callbacks resize the cover containers. updateUI turns a download status code into overlay,
 * button, info-text and loader visibility through setVisibilities. downloadOrBuyBook either
 * downloads through AppClickListener or verifies the purchase in a background task that may open a
 * buy alert. BOOK_IMG_WIDTH, isSamplebadge, img_height, img_width and groupTransition are static,
 * so every BookView instance shares them.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.BookShelf;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.CustomDialog;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.InAppProductIds;
import net.dravafen.papertrell.purchase.ProductPriceHandler;
import net.dravafen.papertrell.purchase.PurchaseHandler;
import net.dravafen.papertrell.purchase.PurchaseStates;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.util.NotificationHelper;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.LoaderView;
import net.dravafen.papertrell.utils.OnTouchScaleAnimator;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

/**
 * Each constructor runs init, then setCoverInfoBtnUI, then initAnimation, in that order. The
 * isFromAdapterView and isFromSearch flags are assigned before init because init picks the layout
 * to inflate from isFromSearch. The view's context is cast to PapyrusBaseLibraryActivity in
 * several places and to Activity in others, so it must be an instance of both.
 */
public class BookView extends RelativeLayout {

    /**
     * Bound only when the search row layout is inflated; it stays null for regular cover views.
     */
    RelativeLayout rlparentlayout_search;
    /**
     * Filled once from the density table in the static block. BOOK_IMG_WIDTH is later overwritten
     * with the loaded cover width by every non-search image load, and because it is static the new
     * value is seen by all other instances.
     */
    public static int BOOK_IMG_HEIGHT;
    public static int BOOK_IMG_WIDTH;
    /**
     * These two hold the density-table size for the life of the class and feed the size suffix of
     * every image URL, including the two-thirds search size.
     */
    private static int LIB_BOOK_IMG_HEIGHT;
    private static int LIB_BOOK_IMG_WIDTH;
    /**
     * Maps a density bucket key to a "heightXwidth" string, for example "hdpi" to "300X200".
     */
    private static HashMap<String, String> mapImageSizes;
    private static String deviceResolutionKey;
    private static final float multiplyFactor = PapyrusConst.IS_TABLET ? 1.2f : 1.0f;
    /**
     * Pixel sizes derived from dp at class load; at density 2.0 these give 48 px and 20 px.
     */
    private static final int RIGHT_SHADOW_SIZE = (int)(24f * PapyrusConst.DISPLAY_DENSITY);
    private static final int BOTTOM_SHADOW_SIZE = (int)(10f * PapyrusConst.DISPLAY_DENSITY);
    private static final String TAG = "book view";
    /**
     * Static, so the last value written by setZipstatus, setBookBadge or downloadOrBuyBook
     * decides, in every BookView, whether setVisibilities shows the sample badge instead of the
     * regular badge.
     */
    public static boolean isSamplebadge = false;
    /**
     * Only this class's detail click handler writes it here, setting it to false for taps from
     * search or library views.
     */
    static boolean groupTransition = true;
    /**
     * One-element array holding the density-table width as it was at class load.
     */
    private static int[] BITMAP_TARGET_WIDTH = null;
    /**
     * The class-load height, kept so setImagePadding can tell whether an image is shorter than the
     * default cover.
     */
    private static int bookViewOrigHeight;
    /**
     * Search cover size, two thirds of the library size and rounded down. The search URL helpers
     * write these two fields and the search image callback reads them. On an hdpi phone they come
     * out as 300 - 100 = 200 high and 200 - 66 = 134 wide.
     */
    static int img_height;
    static int img_width;

    static {
        initBookViewDimentions();
    }

    /**
     * Present only in the non-search layout; code that uses it outside the non-search branches
     * checks it for null.
     */
    LinearLayout llContainer;
    private CardView cvContainer;
    /**
     * Clickable cover area; its tag carries the title id that the detail listener reads back as a
     * String.
     */
    public RelativeLayout infoView = null;
    /**
     * Created by setBookDetails when the view is clickable, or by setAppClickListener; the
     * download and buy paths call it without a null check.
     */
    private AppClickListener appClickListener = null;
    /**
     * Created lazily by addLoaderView and discarded by removeLoaderView, so a null value means no
     * progress circle is attached.
     */
    private LoaderView loaderView = null;
    private Context mContext;
    private PTextView tvBookInfo, tvPrice, tvListPrice, ptDownloadButton;
    /**
     * Status row read from CustomBookShelfUtils; index 0 is used as the download status and index
     * 2 as the zip status, both as integer strings.
     */
    public String[] arrBookStatus;

    private ProgressBar progressBookLoader;
    private Drawable bookDefaultImage;
    public ImageView ivbookicon;
    private ImageView ivOverLay;
    private ImageView ivBadge;
    private ImageView ivBadge_ebook;
    private ImageView ivBadge_audio;
    private ImageView ivBadge_sample;
    private ImageView ivInfo;
    private PTextView tvbooktitle, tvAuthorName, tvhidauthor, tvhidtitle;
    private ImageView ivBGShadow;
    private Button btnCoverInfo;

    private static final int BOOK_IMAGE_GRID_TYPE_RECTANGLE = 0;
    private static final int BOOK_IMAGE_GRID_TYPE_SQUARE = 1;

    private BookViewListener bookViewListener;
    private AlphaAnimation alphaFadeIn = null;
    /**
     * When true, status 2 shows the OPEN button and the "ADDED TO LIBRARY" text instead of the
     * plain badge; setOnUnzipComplete clears it.
     */
    private transient boolean isBookDonwloadedFirstTime = false;

    /**
     * The info animations scale the cover button, while the overlay fades toggle ivOverLay; all
     * are built once in initAnimation and reused on every state change.
     */
    private ScaleAnimation animShowInfo = null, animHideInfo = null;
    private AlphaAnimation animFadeIn = null, animFadeOut = null;
    private AlphaAnimation animFadeInOverlay = null, animFadeOutOverlay = null;
    public FrameLayout flCover;
    private LinearLayout llhideBook;
    private ImageView ivpurchased_title;
    private boolean isFromAdapterView = false;
    private boolean isFromSearch = false;
    /**
     * Mirrors the audio badge decision made in setBookDetails: true for any title type other than
     * audio.
     */
    private boolean hideAudioBadge;
    private boolean isFromLibrary = false;
    /**
     * Set when a cover finishes loading and cleared on failure. Outside search, setBookDetails
     * skips a new load while it is true, so rebinding the same view keeps the current image.
     */
    private boolean titleImageLoaded = false;
    private LinearLayout loaderContent;

    /**
     * animHideInfo does not keep its end state, and setVisibilities makes the button VISIBLE
     * before starting it, so the button is hidden here once the shrink ends; without this the
     * button would pop back at full size.
     */
    private Animation.AnimationListener animListenerHideInfo = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            btnCoverInfo.setVisibility(INVISIBLE);
        }
    };

    /**
     * When true, setImagePadding returns early for images shorter than the default height and
     * leaves the cover's padding as it was.
     */
    private boolean alignImageTop = false;
    /**
     * Built on the first addLoaderView call and kept for later ones.
     */
    private ScaleAnimation animShowLoader = null, animHideLoader = null;
    /**
     * Shared by showLoader, dismissLoader, the install handler and downloadOrInstallInBuiltBook;
     * each of these either reuses the existing dialog or sets the field to null after dismissing
     * it.
     */
    private ProgressDialog pdDialog = null;

    private TitleObject titleObject = null;


    /**
     * Plain code construction: non-search layout, not from an adapter view.
     */
    public BookView(Context context) {
        super(context);
        mContext = context;
        init();
        setCoverInfoBtnUI();
        initAnimation();
    }

    /**
     * Used for XML inflation; isFromSearch stays false, so the regular cover layout is inflated.
     */
    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
        setCoverInfoBtnUI();
        initAnimation();
    }

    /**
     * Same as the plain constructor, but records that the view comes from an adapter view before
     * init runs.
     */
    public BookView(Context context, boolean isFromAdapterView) {
        super(context);
        mContext = context;
        this.isFromAdapterView = isFromAdapterView;
        init();
        setCoverInfoBtnUI();
        initAnimation();
    }

    /**
     * Setting isFromSearch before init makes init inflate the search row layout and skip the
     * non-search sizing.
     */
    public BookView(Context context, boolean isFromAdapterView, boolean isFromSearch) {
        super(context);
        mContext = context;
        this.isFromAdapterView = isFromAdapterView;
        this.isFromSearch = isFromSearch;
        init();
        setCoverInfoBtnUI();
        initAnimation();
    }

    public static String getTitleImageUrl(String url) {
        String urlSuffix = "";
        if (url != null) {
            String linkParentfix = "";
            // A "?" at index 0 gives indexOf 0, which fails this test, so such a URL gets a second
            // "?".
            if (url.indexOf("?") > 0) {
                linkParentfix = "&";
            } else {
                linkParentfix = "?";
            }
            // Uses the size computed at init, which holds the fallback when the key has no map entry.
            urlSuffix = linkParentfix + "newdimension=" + LIB_BOOK_IMG_HEIGHT + "X" + LIB_BOOK_IMG_WIDTH;
            return url + urlSuffix;
        }
        return "";
    }

    /**
     * Works like getTitleImageUrl but asks for two thirds of the size. As a side effect it writes
     * the static img_height and img_width that the search image callback later uses to clamp the
     * cover, so it must run before that callback.
     */
    private static String getSearchTitleImageUrl(String url) {
        String urlSuffix = "";
        if (url != null) {
            String linkParentfix = "";
            if (url.indexOf("?") > 0) {
                linkParentfix = "&";
            } else {
                linkParentfix = "?";
            }
            // Integer division rounds the removed third down; a height of 480 gives 480 - 160 =
            // 320.
            img_height = LIB_BOOK_IMG_HEIGHT - (LIB_BOOK_IMG_HEIGHT / 3);
            img_width = LIB_BOOK_IMG_WIDTH - (LIB_BOOK_IMG_WIDTH / 3);
            urlSuffix = linkParentfix + "newdimension=" + img_height + "X" + img_width;

            return url + urlSuffix;
        }
        return "";
    }

    /**
     * Rewrites a CDN image name to carry the size. With an underscore, the URL is split on every
     * "_"; only the first piece survives, followed by "_HxWFW" and the text after the first dot of
     * the second piece. For example "p/a_b.jpg" on hdpi becomes "p/a_300X200FWjpg". Without an
     * underscore, a URL containing "//cdn." gets "_HxWFW" inserted before its last dot. Any other
     * URL is returned unchanged, and null gives "".
     */
    public static String getCdnTitleImageUrl(String url) {
        String urlSuffix = "";
        if (url != null) {
            if (url.contains("_")) {
                String[] arrUrls = url.split("_");
                // If the second piece has no dot, the suffix stays empty and the URL is cut down
                // to its first piece.
                if (arrUrls[1] != null && !arrUrls[1].equalsIgnoreCase("") && arrUrls[1].contains(".")) {
                    String[] arrExtensionUrls = arrUrls[1].split("\\.");
                    urlSuffix = "_" + LIB_BOOK_IMG_HEIGHT + "X" + LIB_BOOK_IMG_WIDTH + "FW" + arrExtensionUrls[1];
                }
                url = arrUrls[0] + urlSuffix;
            } else if (url.contains("//cdn.")) {
                if (url.lastIndexOf(".") != -1) {
                    String imgurl_modify = url.substring(0, url.lastIndexOf("."));
                    String imgextension = url.substring(url.lastIndexOf("."), url.length());
                    String modifyurl = "_" + LIB_BOOK_IMG_HEIGHT + "X" + LIB_BOOK_IMG_WIDTH + "FW";
                    return imgurl_modify + modifyurl + imgextension;
                }
            }
            return url;
        }
        return "";
    }

    /**
     * Same rewrite as getCdnTitleImageUrl but with the two-thirds search size. It also sets the
     * static img_height and img_width for any non-null URL, even one that matches neither pattern.
     */
    private static String getCdnSearchTitleImageUrl(String url) {
        String urlSuffix = "";
        if (url != null) {
            img_height = LIB_BOOK_IMG_HEIGHT - (LIB_BOOK_IMG_HEIGHT / 3);
            img_width = LIB_BOOK_IMG_WIDTH - (LIB_BOOK_IMG_WIDTH / 3);
            if (url.contains("_")) {
                String[] arrUrls = url.split("_");
                // Like the non-search version, this one requires a '.' in the segment after '_'.
                if (arrUrls[1] != null && !arrUrls[1].equalsIgnoreCase("") && arrUrls[1].contains(".")) {
                    String[] arrExtensionUrls = arrUrls[1].split("\\.");
                    urlSuffix = "_" + img_height + "X" + img_width + "FW" + arrExtensionUrls[1];
                }
                url = arrUrls[0] + urlSuffix;
            }
            else if (url.contains("//cdn.")) {
                if (url.lastIndexOf(".") != -1) {
                    String imgurl_modify = url.substring(0, url.lastIndexOf("."));
                    String imgextension = url.substring(url.lastIndexOf("."), url.length());
                    String modifyurl = "_" + img_height + "X" + img_width + "FW";
                    return imgurl_modify + modifyurl + imgextension;
                }
            }
            return url;
        }
        return "";
    }

    /**
     * Picks a density bucket, stores it in deviceResolutionKey, and reads the cover size from the
     * table. Density below 1 maps to ldpi, exactly 1 to mdpi, up to 1.5 to hdpi, up to 2 to xhdpi,
     * up to 3 to xxhdpi, and anything higher to xxxhdpi; tablets get the "-large" variant. A phone
     * at density 2.625 lands in xxhdpi and gets 480X320.
     */
    private static void initBookViewDimentions() {
        mapImageSizes = new HashMap<String, String>();
        mapImageSizes.put("ldpi", "150X100");
        mapImageSizes.put("mdpi", "210X140");
        mapImageSizes.put("hdpi", "300X200");
        mapImageSizes.put("xhdpi", "390X260");
        mapImageSizes.put("xxhdpi", "480X320");
        mapImageSizes.put("ldpi-large", "195X130");
        mapImageSizes.put("mdpi-large", "240X160");
        mapImageSizes.put("hdpi-large", "390X260");
        mapImageSizes.put("xhdpi-large", "480X320");
        mapImageSizes.put("xxhdpi-large", "540X360");

        // Default used when the bucket has no table entry; the xxxhdpi keys have none, so very
        // dense screens get 540X360.
        String[] arrDimensions = {"540", "360"};

        if (PapyrusConst.IS_TABLET) {
            // Density values between the named buckets fall into the next bucket up, so 1.3
            // becomes hdpi and 0.9 becomes ldpi.
            if (PapyrusConst.DISPLAY_DENSITY < 1) {
                deviceResolutionKey = "ldpi-large";
            } else if (PapyrusConst.DISPLAY_DENSITY == 1) {
                deviceResolutionKey = "mdpi-large";
            } else if (PapyrusConst.DISPLAY_DENSITY <= 1.5) {
                deviceResolutionKey = "hdpi-large";
            } else if (PapyrusConst.DISPLAY_DENSITY <= 2) {
                deviceResolutionKey = "xhdpi-large";
            } else if (PapyrusConst.DISPLAY_DENSITY <= 3) {
                deviceResolutionKey = "xxhdpi-large";
            } else {
                deviceResolutionKey = "xxxhdpi-large";
            }
        } else {
            if (PapyrusConst.DISPLAY_DENSITY < 1) {
                deviceResolutionKey = "ldpi";
            } else if (PapyrusConst.DISPLAY_DENSITY == 1) {
                deviceResolutionKey = "mdpi";
            } else if (PapyrusConst.DISPLAY_DENSITY <= 1.5) {
                deviceResolutionKey = "hdpi";
            } else if (PapyrusConst.DISPLAY_DENSITY <= 2) {
                deviceResolutionKey = "xhdpi";
            } else if (PapyrusConst.DISPLAY_DENSITY <= 3) {
                deviceResolutionKey = "xxhdpi";
            } else {
                deviceResolutionKey = "xxxhdpi";
            }
        }

        // Publishes the bucket without the tablet marker, so "xhdpi-large" is stored as "xhdpi".
        PapyrusConst.DEVICE_DISPLAY_TYPE = deviceResolutionKey.replace("-large", "");

        if (mapImageSizes != null && mapImageSizes.size() > 0) {
            String dimension = mapImageSizes.get(deviceResolutionKey);
            if (!TextUtils.isEmpty(dimension)) {
                arrDimensions = dimension.split("X");
            }
        }
        // Entries are "height X width", so index 0 is the height and index 1 the width; the
        // library pair starts equal to the display pair.
        BOOK_IMG_HEIGHT = Integer.parseInt(arrDimensions[0]);
        BOOK_IMG_WIDTH = Integer.parseInt(arrDimensions[1]);
        LIB_BOOK_IMG_HEIGHT = Integer.parseInt(arrDimensions[0]);
        LIB_BOOK_IMG_WIDTH = Integer.parseInt(arrDimensions[1]);
        BITMAP_TARGET_WIDTH = new int[]{BOOK_IMG_WIDTH};
        /** Keep original height, compared against in setImagePadding **/
        bookViewOrigHeight = BOOK_IMG_HEIGHT;
    }

    /**
     * Returns the current static value; this class never reassigns the height after class load.
     */
    public static int getIconHeight() {
        return BOOK_IMG_HEIGHT;
    }

    /**
     * Returns the current static width, which may already be the width of the last non-search
     * cover that loaded rather than the table width.
     */
    public static int getIconWidth() {
        return BOOK_IMG_WIDTH;
    }



    /**
     * Gives llContainer (non-search only) and flCover the static cover width with wrap-content
     * height. Nothing is changed when the width is zero or negative.
     */
    protected void setViewSize() {

        if (BOOK_IMG_WIDTH > 0) {
            RelativeLayout.LayoutParams shadowLayoutParams = new RelativeLayout.LayoutParams((BOOK_IMG_WIDTH), RelativeLayout.LayoutParams.WRAP_CONTENT );
            RelativeLayout.LayoutParams layourParamsCover = new RelativeLayout.LayoutParams((BOOK_IMG_WIDTH), RelativeLayout.LayoutParams.WRAP_CONTENT );
            if (!isFromSearch) {
                shadowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The second addRule call for the same verb overwrites the rule value stored by
                // the first.
                shadowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, llContainer.getId());
                llContainer.setLayoutParams(shadowLayoutParams);
            }
            flCover.setLayoutParams(layourParamsCover);
        }
    }

    /**
     * Inflates the layout and binds the child views.
     */
    private void init() {
        // The layout inflated depends on isFromSearch, so search views have no cvContainer or
        // llContainer and regular views have no rlparentlayout_search. Each binding below assumes
        // its id exists in the inflated layout.
        Utils.Logd(TAG, "book view BOOK_IMG_HEIGHT:" + BOOK_IMG_HEIGHT);

        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        if (isFromSearch) {
            li.inflate(R.layout.search_list_row_item, this);
        } else {
            li.inflate(R.layout.book_item_view, this);
        }

        if (!isFromSearch) {
            cvContainer = findViewById(R.id.cvContainer);

            llContainer = findViewById(R.id.llContainer);

            if (PapyrusConst.IS_TABLET) {
                // Only tablets get card elevation; hideShadows can set it back to zero later.
                cvContainer.setElevation(2.0f);
            }
        } else {
            rlparentlayout_search = (RelativeLayout) findViewById(R.id.rlparentlayout_search);
            rlparentlayout_search.setOnClickListener(onSearchClickListener);
        }

        flCover = findViewById(R.id.flCover);
        ivpurchased_title = findViewById(R.id.ivpurchased_title);
        progressBookLoader = findViewById(R.id.bookImgLoader);
        bookDefaultImage = getResources().getDrawable(R.drawable.no_image);
        ivbookicon = findViewById(R.id.ivbookicon);
        loaderContent = findViewById(R.id.loaderContent);
        ivOverLay = (ImageView) findViewById(R.id.ivOverLay);
        ivBadge = (ImageView) findViewById(R.id.ivBadge);
        ivBadge_sample = (ImageView) findViewById(R.id.ivBadge_sample);
        ivInfo = (ImageView) findViewById(R.id.ivInfo);
        ivBadge_audio = (ImageView) findViewById(R.id.ivBadge_audio);
        ivBadge_ebook = (ImageView) findViewById(R.id.ivBadge_ebook);
        ivBGShadow = (ImageView) findViewById(R.id.ivBGShadow);

        tvbooktitle = (PTextView) findViewById(R.id.tvbooktitle);
        tvhidtitle=(PTextView) findViewById(R.id.tvhidtitle);
        tvhidauthor=(PTextView)findViewById(R.id.tvhidauthor);
        tvAuthorName = (PTextView) findViewById(R.id.tvAuthorName);
        tvPrice = (PTextView) findViewById(R.id.tvPrice);
        tvListPrice = (PTextView) findViewById(R.id.tvListPrice);
        tvBookInfo = (PTextView) findViewById(R.id.tvBookInfo);
        ptDownloadButton = (PTextView) findViewById(R.id.ptDownloadButton);
        btnCoverInfo = (Button) findViewById(R.id.btnCoverInfo);
        llhideBook=(LinearLayout)findViewById(R.id.llhideBook);

        tvbooktitle.setTypeFace(7);
        tvAuthorName.setTypeFace(7);
        tvPrice.setTypeFace(5);
        tvListPrice.setTypeFace(5);
        tvBookInfo.setTypeFace(6);

        infoView = (RelativeLayout) findViewById(R.id.infoView);
        // A tap on the info text resets the card to status 0 through onCancelBuyClickListener.
        tvBookInfo.setOnClickListener(onCancelBuyClickListener);
        // A tap on the overlay reads the stored status again and either downloads the sample or
        // starts the buy path.
        ivOverLay.setOnClickListener(onDownloadOrBuyClickListener);
        // Price views start hidden; setBookDetails decides whether to show them.
        tvPrice.setVisibility(GONE);
        tvListPrice.setVisibility(GONE);
        ptDownloadButton.setVisibility(GONE);
        // Runs last, because setViewSize needs llContainer and flCover already bound.
        setLayoutSize();
    }

    /**
     * Paints the cover button as an oval in the shelf theme colour; it needs btnCoverInfo, so it
     * must follow init.
     */
    private void setCoverInfoBtnUI() {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        btnCoverInfo.setBackground(oval);
    }

    /**
     * Search rows skip the fixed-width sizing; their size is set later by the image callbacks.
     */
    private void setLayoutSize() {



        if (!isFromSearch) {
            setViewSize();
        }
    }

    /**
     * Places the format badges and clears cover padding. Regular covers pin the audio and ebook
     * badges to the top-right corner. Search rows push them down by BOOK_IMG_HEIGHT minus nHeight,
     * which is 0 when nHeight equals the default height. The layout params are changed in place,
     * so the new placement shows on the next layout pass.
     */
    private void setImagePadding(int nHeight) {
        if (!isFromSearch) {

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivBadge_audio.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params = (FrameLayout.LayoutParams) ivBadge_ebook.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.RIGHT;
        } else {

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivBadge_audio.getLayoutParams();
            params.topMargin = BOOK_IMG_HEIGHT - nHeight;
            params = (FrameLayout.LayoutParams) ivBadge_ebook.getLayoutParams();
            params.topMargin = BOOK_IMG_HEIGHT - nHeight;
        }

        // An image at least as tall as the class-load height gets no padding on the cover or the
        // badge.
        if (nHeight >= bookViewOrigHeight) {
            ivbookicon.setPadding(0, 0, 0, 0);
            ivBadge.setPadding(0, 0, 0, 0);
        } else {
            if (nHeight < bookViewOrigHeight) {
                // For shorter images the cover padding is cleared unless alignImageTop asks to
                // leave it as it is.
                if (alignImageTop) {

                    return;
                }
                ivbookicon.setPadding(0, 0, 0, 0);

            }
        }

    }

    private void resetBookIcon() {

        // Passes the current static height, which matches bookViewOrigHeight because this class
        // never reassigns it, so padding is cleared.
        setImagePadding(BOOK_IMG_HEIGHT);
    }

    /**
     * Sets no image for book.
     */
    private void setNoImage() {
        // Stretches the placeholder drawable to fill the cover, then clears padding as for a
        // full-height image.
        ivbookicon.setScaleType(ImageView.ScaleType.FIT_XY);
        ivbookicon.setImageDrawable(bookDefaultImage);
        setImagePadding(BOOK_IMG_HEIGHT);
    }

    /**
     * The show animation grows the button from nothing in X and from 7% in Y to full size around
     * its centre over 500 ms; the hide animation shrinks it to nothing. The overlay fade listeners
     * set ivOverLay's final visibility when each fade ends, so its visible state matches the last
     * fade run.
     */
    private void initAnimation() {
        alphaFadeIn = GetAnimation.getAlphaAnimation(0, 1, 200);

        animShowInfo = new ScaleAnimation(0, 1, 0.07f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animShowInfo.setFillAfter(false);
        animShowInfo.setDuration(500);

        animHideInfo = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animHideInfo.setFillAfter(false);
        animHideInfo.setDuration(500);
        animHideInfo.setAnimationListener(animListenerHideInfo);

        animFadeIn = GetAnimation.getAlphaAnimation(0, 1, 500);
        animFadeOut = GetAnimation.getAlphaAnimation(1, 0, 500);
        animFadeInOverlay = GetAnimation.getAlphaAnimation(0, 1, 500);
        animFadeOutOverlay = GetAnimation.getAlphaAnimation(1, 0, 500);

        animFadeInOverlay.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ivOverLay.setVisibility(VISIBLE);
            }
        });

        animFadeOutOverlay.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ivOverLay.setVisibility(INVISIBLE);
            }
        });

        animFadeIn.setFillAfter(true);
        animFadeOut.setFillAfter(true);
    }

    /**
     * Drops the click listener, the cover tap handler, the view listener and the bound title so
     * the view stops calling back into its owner once released.
     */
    public void onDestroy() {
        appClickListener = null;
        ivbookicon.setOnClickListener(null);
        setBookViewListener(null);
        this.titleObject = null;
        destroyDrawingCache();
    }

    /**
     * Sets book title.
     *
     * @param bookName
     */
    public void setBookTitle(String bookName) {
        // The hidden title view always gets the same text as the visible one.
        tvbooktitle.setText(bookName);
        tvhidtitle.setText(bookName);
    }

    /**
     * Sets author name.
     *
     * @param setAuthorName
     */

    public void setAuthorName(String setAuthorName) {
        // Null or empty names hide both author views. This method never makes them visible again,
        // so a view that once got an empty name keeps its author views hidden even after a later
        // non-empty name.
        if(setAuthorName==null ||setAuthorName.equals("") || setAuthorName.length()<1){
            tvAuthorName.setVisibility(GONE);
            tvhidauthor.setVisibility(GONE);
        }
        tvAuthorName.setText(setAuthorName);
        tvhidauthor.setText(setAuthorName);
    }

    /******
     * To display book details on book cover***
     ****/
    public void setBookDetails(TitleObject titleObj, boolean isFromLib,
                               boolean isClickable) {

        // titleObject must be stored (setTitleObject) before setPrice runs, because setPrice reads
        // its free flag, list price and tier from the field rather than from the argument.
        isFromLibrary = isFromLib;
        // Clears padding left from a previous binding when the view is reused.
        resetBookIcon();
        setTitleObject(titleObj);
        setBookTitle(titleObj.getTitleName());

        // Prices show only when the theme enables them and the card is not in the library.
        if (BookShelfTheme.PRICE_SECTION_VISIBILITY && !isFromLibrary) {
            tvPrice.setVisibility(VISIBLE);
            tvListPrice.setVisibility(VISIBLE);
            setPrice(titleObj.getPrice());
        } else {
            tvPrice.setVisibility(GONE);
            tvListPrice.setVisibility(GONE);
        }

        // Maps the numeric title type to the enum; a value matching none of audio, app or ebook
        // gives null, which hides both format badges below.
        PapyrusConst.TitleType type =
                PapyrusConst.TitleType.AUDIO.getValue() == titleObj.getTitleType() ? PapyrusConst.TitleType.AUDIO
                        : PapyrusConst.TitleType.APP.getValue() == titleObj.getTitleType() ? PapyrusConst.TitleType.APP
                        : PapyrusConst.TitleType.EBOOK.getValue() == titleObj.getTitleType() ? PapyrusConst.TitleType.EBOOK
                        : null;

        if (type == PapyrusConst.TitleType.AUDIO) {
            ivBadge_audio.setVisibility(VISIBLE);
            hideAudioBadge = false;
        } else {
            ivBadge_audio.setVisibility(GONE);
            hideAudioBadge = true;
        }

        // The ebook badge is only ever hidden here; showing it is left to the layout default.
        if (type != PapyrusConst.TitleType.EBOOK) {
            ivBadge_ebook.setVisibility(GONE);
        }

        if (isFromSearch) {

            // The purchased marker appears only in search rows, and only for paid titles already
            // bought.
            if (titleObj.getTitlePurchaseState() == PurchaseStates.PURCHASED && !titleObj.isFreeTitle()) {
                ivpurchased_title.setVisibility(VISIBLE);
            } else {
                ivpurchased_title.setVisibility(GONE);
            }
        }

        // A null author leaves whatever author text the view showed before.
        if (titleObj.getTitleAuthorName() != null)
            setAuthorName(titleObj.getTitleAuthorName());
        // Tags are the title id, which onDetailClickListener and onSearchClickListener cast back
        // to String.
        infoView.setTag(titleObj.getTitleID());
        if (isFromSearch) {
            rlparentlayout_search.setTag(titleObj.getTitleID());
        }

        // Clickable cards get the scale-on-touch effect and open the detail page; a new
        // AppClickListener is built on every bind, replacing any earlier one.
        if (isClickable) {
            infoView.setOnTouchListener(new OnTouchScaleAnimator());
            infoView.setOnClickListener(onDetailClickListener);
            // BTN_TYPE_CONTAINER is passed through unchanged as the action code for the cover click.
            appClickListener = new AppClickListener(mContext, titleObj, AppClickListener.BTN_TYPE_CONTAINER, isFromLibrary, flCover, bookViewListener);
            appClickListener.initViews(this, null);

            // Zip status 1 with download status 2 gives the cover icon view the id 1; the length
            // and empty checks guard only the zip field, and the download field is then parsed as
            // an integer.
            arrBookStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, titleObj.getTitleID());
            if (arrBookStatus.length > 0 && !arrBookStatus[2].equals("")) {
                int zipstatus = Integer.parseInt(arrBookStatus[2]);
                int downloadstatus = Integer.parseInt(arrBookStatus[0]);
                if (zipstatus == 1 && (downloadstatus == 2)) {
                    ivbookicon.setId(1);
                }

            }
            ivbookicon.setOnClickListener(appClickListener);


        }

        // Search rows ask for the two-thirds size and regular cards the table size; an empty or
        // null CDN URL is passed through as it is.
        String imageUrl = titleObj.getTitleImage();
        String cdnImageUrl = titleObj.getCdnTitleImage();

        String strUrl = null;
        String imgurl = null;
        if (isFromSearch) {
            imgurl = getSearchTitleImageUrl(imageUrl);
            if (cdnImageUrl != null && !cdnImageUrl.equalsIgnoreCase("")) {

                cdnImageUrl = getCdnSearchTitleImageUrl(cdnImageUrl);
            }
        } else {
            imgurl = getTitleImageUrl(imageUrl);
            if (cdnImageUrl != null && !cdnImageUrl.equalsIgnoreCase("")) {
                cdnImageUrl = getCdnTitleImageUrl(cdnImageUrl);
            }

        }
        strUrl = imgurl;
        Utils.Logd(TAG, "book view img url:" + imgurl);
        Utils.Logv("BookView", "url:" + imgurl);


        // Search rows reload on every bind; regular cards load only until one load succeeds.
        if (isFromSearch || !titleImageLoaded) {
            setTitleImage(strUrl, cdnImageUrl, mContext);
        }


    }

    /**
     * Loads the cover into ivbookicon through GlideLib from the main URL, with the CDN URL as a
     * second source. The three callbacks size the cover area: the start callback sets a
     * placeholder size and colour, and the complete callback resizes to the real image and informs
     * the listener.
     */
    public void setTitleImage(String url, String cdnUrl, Context context) {
        Utils.Logv("BookView", url);
        GlideLib glideLib=new GlideLib(context,url,cdnUrl);
        glideLib.loadImageInto(ivbookicon, new GlideListener() {
            @Override
            public void onLoadingComplete(Bitmap book_image, int imageWidth, int imageHeight) {
                // Clears the random placeholder colour set in onLoadingStarted.
                flCover.setBackgroundColor(Color.TRANSPARENT);

                if (!isFromSearch) {
                    // Overwrites the static width for every BookView, so later setViewSize and
                    // onLoadingStarted calls in any instance use the last loaded cover width.
                    BOOK_IMG_WIDTH = imageWidth;
                }
                titleImageLoaded = true;
                // Makes the overlay exactly cover the loaded image.
                ivOverLay.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
                Utils.Logv("BookViewLoad", "width==" + imageWidth);
                Utils.Logv("BookViewLoad", "height==" + imageHeight);

                RelativeLayout.LayoutParams shadowLayoutParams = new RelativeLayout.LayoutParams(imageWidth, RelativeLayout.LayoutParams.WRAP_CONTENT );
                RelativeLayout.LayoutParams layourParamsCover = new RelativeLayout.LayoutParams(imageWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (!isFromSearch) {
                    shadowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    shadowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, llContainer.getId());
                    llContainer.setLayoutParams(shadowLayoutParams);
                    flCover.setLayoutParams(layourParamsCover);

                    flCover.measure(imageWidth, imageHeight);
                    flCover.forceLayout();
                    flCover.requestLayout();
                    flCover.invalidate();

                } else if (isFromSearch) {

                    Utils.Logv("BookViewLoad", "height11==" + img_height);
                    Utils.Logv("BookViewLoad", "width11==" + imageWidth);
                    // Search covers are capped at the two-thirds width: with img_width 134 on
                    // hdpi, a 150-pixel-wide image is laid out at 134. The height is always
                    // img_height.
                    if (imageWidth > img_width) {
                        imageWidth = img_width;
                    }

                    RelativeLayout.LayoutParams shadowLayoutParams_square = new RelativeLayout.LayoutParams(
                            imageWidth, img_height);


                    findViewById(R.id.rlContainer).setLayoutParams(shadowLayoutParams_square);
                    RelativeLayout.LayoutParams layourParamsCover_square = new RelativeLayout.LayoutParams(imageWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    layourParamsCover_square.addRule(CENTER_VERTICAL);
                    flCover.setLayoutParams(layourParamsCover_square);
                    ivbookicon.setMaxWidth(imageWidth);
                    ivbookicon.setMinimumWidth(imageWidth);
                }

                // Hides both the spinner and the placeholder panel once the real image is in.
                progressBookLoader.setVisibility(GONE);
                llhideBook.setVisibility(GONE);


                // The listener is called only when the bitmap has not been recycled.
                if (bookViewListener != null && !book_image.isRecycled()) {
                    bookViewListener.onTitleImageLoaded(book_image, isFromSearch);
                }
            }




            @Override
            public void onLoadingStarted() {
                // These locals hide the static fields of the same name, so the start callback
                // never changes the shared search size.
                int img_width = 0;
                int img_height = 0;
                if (isFromSearch) {
                    img_width = LIB_BOOK_IMG_WIDTH - (LIB_BOOK_IMG_WIDTH / 3);
                    img_height = LIB_BOOK_IMG_HEIGHT - (LIB_BOOK_IMG_HEIGHT / 3);
                } else {
                    img_width = BOOK_IMG_WIDTH;
                    // The regular placeholder is shorter than the table height: a height of 300
                    // gives 300 - 120 = 180 pixels.
                    img_height = (int) (BOOK_IMG_HEIGHT - (BOOK_IMG_HEIGHT / 2.5));

                }

                RelativeLayout.LayoutParams shadowLayoutParams = new RelativeLayout.LayoutParams(
                        img_width, RelativeLayout.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams layourParamsCover = new RelativeLayout.LayoutParams(
                        img_width, img_height);

                flCover.setLayoutParams(layourParamsCover);

                if (!isFromSearch) {
                    shadowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    shadowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, llContainer.getId());
                    llContainer.setLayoutParams(shadowLayoutParams);

                } else {
                    findViewById(R.id.rlContainer).setLayoutParams(shadowLayoutParams);
                }
                // A random colour from MBLURB_DEFAULT_COLORS is chosen only when the placeholder
                // panel is not already visible, so repeated starts keep the same colour.
                if (llhideBook.getVisibility() != View.VISIBLE) {
                    llhideBook.setVisibility(View.VISIBLE);
                    String colorstring = PapyrusConst.MBLURB_DEFAULT_COLORS[new Random()
                            .nextInt(PapyrusConst.MBLURB_DEFAULT_COLORS.length)];
                    int mycolor = Color.parseColor(colorstring);
                    flCover.setBackgroundColor(mycolor);

                }
                progressBookLoader.setVisibility(GONE);
            }



            @Override
            public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView fragment) {
                // Clearing the flag lets the next setBookDetails try the load again; the
                // placeholder panel stays visible.
                titleImageLoaded = false;
                Utils.Logd("BookView", "GlideException: "+e.getMessage());
                progressBookLoader.setVisibility(GONE);
                llhideBook.setVisibility(View.VISIBLE);

            }
        });

    }





    /**
     * Sets the sample badge flag from the zip status.
     */


    public void setZipstatus(int setSamplebadge) {

        // A value of 1 sets the shared static flag and any other value clears it; because the
        // field is static, this changes the badge shown by every BookView on its next
        // setVisibilities.
        if(setSamplebadge==1){
            isSamplebadge=true;
        }else{
            isSamplebadge=false;
        }
    }

    /**
     * Tags both containers with the numeric id as an Integer, then binds as a clickable card.
     */
    public void setBookDetails(TitleObject titleObj, boolean isFromLib) {
        if (cvContainer != null) {
            cvContainer.setTag((Integer) titleObj.getId());
        }
        if (llContainer != null) {
            llContainer.setTag((Integer) titleObj.getId());
        }
        setBookDetails(titleObj, isFromLib, true);
    }

    /**
     * Only raises visibility: true shows the sample badge and false shows the regular badge;
     * neither is hidden here.
     */
    public void setBadgeVisibility(boolean show) {
        if (show) {
            ivBadge_sample.setVisibility(VISIBLE);

        } else {
            ivBadge.setVisibility(VISIBLE);

        }
    }

    /**
     * Hides audio badge
     */
    public void hideAudioBadge(boolean hide) {
        // Passing false leaves the badge as it is.
        if (hide)
            ivBadge_audio.setVisibility(INVISIBLE);
    }

    public ImageView getIvbookicon() {
        return ivbookicon;
    }

    /**
     * Sets price
     *
     * @param price
     */
    public void setPrice(String price) {

        // Free titles show "FREE" with the struck-through list price. That list price is resolved
        // to a store price through its SKU when possible and otherwise shown raw. Search rows hide
        // both labels. The price argument is not used on this path.
        if(titleObject.isFreeTitle() && BookShelfTheme.PRICE_SECTION_VISIBILITY ){


            if (!isFromSearch) {

                tvPrice.setText("FREE");


                if (!TextUtils.isEmpty(titleObject.getListPrice())) {

                    // The SKU comes from the list price and alternate tier, and the display price
                    // is looked up for that SKU and title.
                    String strPriceIndex = InAppProductIds.getSkuByPrice(mContext, titleObject.getListPrice(),
                            titleObject.getAltTier());
                    String strProductPrice = ProductPriceHandler.getInAppproductPrice(mContext, strPriceIndex,
                            titleObject.getTitleID());

                    if (!TextUtils.isEmpty(strProductPrice))
                        tvListPrice.setText(strProductPrice);

                    else
                        tvListPrice.setText(titleObject.getListPrice());

                    tvListPrice.setVisibility(VISIBLE);
                    tvListPrice.setPaintFlags(tvListPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);


                }


            }else{
                tvListPrice.setVisibility(GONE);
               tvPrice.setVisibility(GONE);
            }



        }else {

            if (!isFromSearch) {

                // Paid titles first try a price stored for this title id. The list-price lookup
                // repeats the same call with the same title id, so both start with the same value.
                String strProductPrice = ProductPriceHandler.getBookIDFromPlaystoreResponse(mContext, titleObject.getTitleID());
                String strListProductPrice = null;
                if (!TextUtils.isEmpty(titleObject.getListPrice())) {
                    strListProductPrice = ProductPriceHandler.getBookIDFromPlaystoreResponse(mContext, titleObject.getTitleID());
                }
                Utils.Logd("PRICE", "Book productPrice  --> " + strProductPrice);

                // If there is no stored price, both prices are resolved from SKUs built from the
                // title's price and list price with its alternate tier.
                if (strProductPrice == null || strProductPrice == "null") {
                    String strPriceIndex = InAppProductIds.getSkuByPrice(mContext, titleObject.getPrice(),
                            titleObject.getAltTier());
                    strProductPrice = ProductPriceHandler.getInAppproductPrice(mContext, strPriceIndex,
                            titleObject.getTitleID());

                    if (!TextUtils.isEmpty(titleObject.getListPrice())) {


                        String strListPriceIndex = InAppProductIds.getSkuByPrice(mContext, titleObject.getListPrice(),
                                titleObject.getAltTier());
                        strListProductPrice = ProductPriceHandler.getInAppproductPrice(mContext, strListPriceIndex,
                                titleObject.getTitleID());
                    }
                }

                // A resolved price wins, and the list price is struck through only when it was
                // also resolved. Otherwise the raw price argument and the raw list price are
                // shown.
                if (strProductPrice != null && !strProductPrice.equals("")) {
                    Utils.Logd("PRICE", "text view set with --" + strProductPrice);
                    tvPrice.setText(strProductPrice);
                    if (!TextUtils.isEmpty(strListProductPrice)) {
                        tvPrice.setText(strProductPrice);
                        tvListPrice.setText(strListProductPrice);
                        tvListPrice.setVisibility(VISIBLE);
                        tvListPrice.setPaintFlags(tvListPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                } else {

                    tvPrice.setText(price);

                    if (!TextUtils.isEmpty(titleObject.getListPrice())) {
                        tvListPrice.setText(titleObject.getListPrice());
                        tvListPrice.setVisibility(VISIBLE);
                        tvListPrice.setPaintFlags(tvListPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }


                }

            }else{
                tvListPrice.setVisibility(GONE);
                tvPrice.setVisibility(GONE);
            }




        }

        // An active shelf subscription with an email login replaces the price text with "Free"
        // after all the branches above, including in search rows where the label is hidden.
        if (isSubscriptionActive((PapyrusBaseLibraryActivity) mContext)) {
            if(MBlurbUtils.isLoggedInWithEmail(mContext)) {
                tvPrice.setText("Free");
            }
        }





    }





    public void hidePriceLabel() {
        tvPrice.setVisibility(View.GONE);
    }

    public TitleObject getTitleObject() {
        return titleObject;
    }

    /**
     * The title must be non-null; its numeric id is also stored as llContainer's tag when that
     * container exists.
     */
    public void setTitleObject(TitleObject titleObject) {
        this.titleObject = titleObject;
        if (llContainer != null) {
            llContainer.setTag((Integer) titleObject.getId());
        }
    }

    public boolean isTitleImageLoaded() {
        return titleImageLoaded;
    }

    /**
     * Updates the sample badge flag from the stored download status of the book.
     *
     * @param bookId
     */

    private void setBookBadge(String bookId) {
        // Zip status "1" with download status 2 or 4 sets the shared sample flag. Zip status "1"
        // with any other download status leaves the flag unchanged. Any other zip status clears
        // it.
        arrBookStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bookId);

        if (!arrBookStatus[2].equalsIgnoreCase("") && arrBookStatus[2].equalsIgnoreCase("1")) {
            //check if downloaded
            int downloadStatus = Integer.parseInt(arrBookStatus[0]);
            if (downloadStatus == 2 || downloadStatus == 4) {
                isSamplebadge=true;
            }
        } else {
            isSamplebadge=false;

        }

    }

    /**
     * Reads the stored status again on each tap. Zip status 1 with download status 2 downloads the
     * sample; every other case goes to AppClickListener with the action code BTN_TYPE_BUTTON. Both
     * status fields must hold parseable integers here.
     */
    private View.OnClickListener onDownloadOrBuyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both status fields are parsed as integers on every tap.
            arrBookStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
            int zipstatus = Integer.parseInt(arrBookStatus[2]);
            int downloadstatus = Integer.parseInt(arrBookStatus[0]);
            if (zipstatus == 1 && (downloadstatus == 2)) {
                downloadOrBuyBook(true);
            } else {
                // Passes a null view with the button action code and false as the third argument.
                getAppClickListener().onClick(null, AppClickListener.BTN_TYPE_BUTTON, false);
            }

        }
    };

    /**
     * Opens the detail page for the title id stored in the tapped view's tag; taps from search or
     * library first clear the static groupTransition flag.
     */
    private View.OnClickListener onDetailClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isFromSearch || isFromLibrary) {
                groupTransition = false;
            }
            String titleId = (String) v.getTag();
            CustomBookShelfUtils.startDetailViewActivity(mContext, titleId, titleObject, flCover);
        }
    };

    /**
     * Search rows open the same detail page, using the tag set on the row in setBookDetails.
     */
    private View.OnClickListener onSearchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String titleId = (String) v.getTag();
            CustomBookShelfUtils.startDetailViewActivity(mContext, titleId, titleObject, flCover);
        }
    };

    /**
     * Delivers messages on the looper of the thread that constructed this view. It dismisses
     * pdDialog first, so the dialog must exist before a message is posted, which
     * downloadOrInstallInBuiltBook ensures. arg1 of 1 installs from a bundled zip when one exists,
     * or else downloads from the link in msg.obj. Any other arg1 only dismisses the dialog.
     */
    private Handler handlerDownloadOrInstall = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            pdDialog.dismiss();
            pdDialog = null;

            if (msg != null) {
                if (msg.arg1 == 1) {
                    /**
                     * Check whether book contents file exists in assets
                     * directory. 1. If content present unzip it from assets
                     * and update status. 2. Else, initiate online download.
                     */
                    boolean isBookContentInAssets = false;

                    isBookContentInAssets = FileUtils.fileExistsInAsset(mContext, "Books",
                            getInbuiltBookID(titleObject) + ".zip");

                    if (isBookContentInAssets) {
                        showWaitingScreen();

                        appClickListener.installBook();
                    } else {
                        String bookDownloadLink = msg.obj.toString();
                        Utils.Logd("MEMORY", "downloadUrl --> " + bookDownloadLink);
                        appClickListener.downloadBook(
                                bookDownloadLink,
                                false);
                    }
                }
            }
        }

        ;
    };

    /**
     * Passing false does nothing. Status 2 or 4 labels the button "Open", and an "Open" tap skips
     * the network check.
     */
    public void showDownloadButton(boolean value) {
        if (value) {
            ptDownloadButton.setVisibility(View.VISIBLE);
            if (titleObject.getDownloadStatus() == 2 || titleObject.getDownloadStatus() == 4) {
                ptDownloadButton.setText("Open");
            }
            ptDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ptDownloadButton.getText().toString().equalsIgnoreCase("Open")
                            || Utils.checkNetworkAndShowToast(mContext, true)) {
                        // Clears the stored last-read type, book id and context key before leaving
                        // for the title.
                        Utils.clearlastFFReadeType(mContext, "titleType");
                        Utils.clearlastFFReadDetails(mContext, "bookId");
                        Utils.clearlastFFReadDetails(mContext, "contextkey");
                        String targetUrl = "papertrell://navigatetotitle/" + titleObject.getTitleID();
                        if (!TextUtils.isEmpty(titleObject.getShelfId())) {
                            targetUrl = targetUrl + "?shelfId=" + titleObject.getShelfId();
                        }
                        if (!TextUtils.isEmpty(titleObject.getShelfName())) {
                            targetUrl = targetUrl + "&shelfname=" + Uri.encode(titleObject.getShelfName());
                        }
                        if (targetUrl.contains("?")) {
                            targetUrl = targetUrl + "&startdownload=true";
                        } else {
                            targetUrl = targetUrl + "?startdownload=true";
                        }

                        // After handing the link to the web client, the current activity is
                        // finished, so the context must be an Activity.
                        CustomWebClient.getInstance().processUrl(mContext, targetUrl, null, null);
                        ((Activity) mContext).finish();
                    }

                }
            });
        }
    }



    /**
     * Refreshes the bound title from the server and runs on a background thread started by the
     * purchase task. The six node values are read in the order requested: name, image, book
     * checksum, image checksum, purchase status and price. An empty purchase status keeps the old
     * state. The updated object is then passed to AppClickListener.updateFileData.
     */
    private void updateTitleObject() {
        Utils.Logd("Check_tile_purchase_State", "Check_tile_purchase_State_updateTitleObject");
        // The title details are fetched once for this null check and again for parsing.
        if (SocialLayer.getTitleDetails(titleObject.getTitleID(), MBConst.ACCESS_TOKEN) != null) {
            String[] bookResult = XMLUtils
                    .getDocNodeValue(
                            SocialLayer
                                    .getTitleDetails(
                                            titleObject.getTitleID(),
                                            MBConst.ACCESS_TOKEN),
                            new String[]{"TitleName", "TitleImage",
                                    "Checksum", "TitleImageChecksum",
                                    "TitlePurchaseStatus", "TitlePrice"},
                            false);


            for (int i = 0; i < bookResult.length; i++) {
                Utils.Logd("PRICE", "Title Obj properties--> " + bookResult[i]);
            }
            titleObject.setTitleName(bookResult[0]);
            titleObject.setTitleImage(bookResult[1]);
            titleObject.setBookChecksum(bookResult[2]);
            titleObject.setImageChecksum(bookResult[3]);

            if (!bookResult[4].equals("")) {

                PurchaseStates purchaseStatus = PurchaseStates
                        .getValue(Integer
                                .parseInt(bookResult[4]));
                titleObject.setTitlePurchaseState(purchaseStatus);
            }

            titleObject.setPrice(bookResult[5]);

            getAppClickListener().updateFileData(titleObject);


        }

    }

    /**
     * Resets the card to status 0, hiding the price and animating the change.
     */
    private View.OnClickListener onCancelBuyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            updateUI(0, true, false);
        }
    };

    public void setTitleImageCenter() {
        ivbookicon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }


    /**
     * Update the book view UI based on the book status.
     *
     * @param bookStatus
     * @param doHidePrice
     * @param skipAnimation (applies the visibilities without animating them)
     */
    public void updateUI(int bookStatus, boolean doHidePrice,
                         boolean skipAnimation) {
        // The listener hears the status before any checks, even when no title is bound. Both
        // controls start non-clickable, and only showWaitingScreen makes the overlay clickable
        // again.
        Utils.Logd(TAG, "book view updating ui with status:" + bookStatus);

        if (bookViewListener != null) {
            bookViewListener.updateButtons(bookStatus);
        }
        tvBookInfo.setClickable(false);
        ivOverLay.setClickable(false);
        tvBookInfo.setBackgroundResource(R.drawable.transparent);

        if (titleObject != null) {
            // A title with a pending download shows the waiting screen and skips the status
            // handling.
            if (DownloadService.isPending(titleObject.getTitleID())) {
                showWaitingScreen();
                return;
            }
            switch (bookStatus) {
                case 0: {
                    // Not downloaded: offer buy or download
                    if (!titleObject.isFreeTitle()
                            && titleObject.getTitlePurchaseState() != PurchaseStates.PURCHASED) {
                        btnCoverInfo.setText("BUY");
                    } else {
                        btnCoverInfo.setText("DOWNLOAD");
                    }
                    // Both branches hide all four elements; they differ only in the doHidePrice
                    // flag, which routes setVisibilities to set the button's visibility directly.
                    if (doHidePrice) {
                        setVisibilities(INVISIBLE, INVISIBLE, INVISIBLE,
                                INVISIBLE, skipAnimation, doHidePrice);
                    } else {
                        setVisibilities(INVISIBLE, INVISIBLE, INVISIBLE,
                                INVISIBLE, skipAnimation, false);
                    }
                    if (loaderView != null && loaderView.getVisibility() == VISIBLE) {
                        removeLoaderView();
                    }
                    break;
                }

                case 1: {
                    // Downloading
                    setVisibilities(INVISIBLE, VISIBLE, INVISIBLE, VISIBLE,
                            skipAnimation, false);
                    Utils.Logd(TAG, "book view showing cancel download status for book :" + titleObject.getTitleName());
                    tvBookInfo.setText("DOWNLOADING..");
                    addLoaderView(!skipAnimation);
                    break;
                }

                case 2: {
                    // Ready to read
                    setBookBadge(titleObject.getTitleID());

                    Utils.Logd(TAG, "book view showing read status for book :" + titleObject.getTitleName());

                    if (loaderView != null && loaderView.getVisibility() == VISIBLE) {
                        removeLoaderView();
                    }

                    if (doHidePrice) {
                        ivInfo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.book_info_bottom));
                    }
                    if (isBookDonwloadedFirstTime) {
                        btnCoverInfo.setText("OPEN");
                        tvBookInfo.setText("ADDED TO LIBRARY");
                        setVisibilities(VISIBLE, VISIBLE, VISIBLE, VISIBLE, skipAnimation,
                                false);
                    } else {
                        setVisibilities(VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE,
                                skipAnimation, false);
                    }

                    removeLoaderView();

                    break;
                }

                case 3: {
                    // Installing
                    tvBookInfo.setText("INSTALLING..");
                    btnCoverInfo.setText("OPEN");
                    setVisibilities(INVISIBLE, VISIBLE, VISIBLE, VISIBLE,
                            skipAnimation, false);

                    setOnDownloadComplete();
                    addLoaderView(!skipAnimation);

                    break;
                }

                case 4: {
                    //To update book UI with book read status along with new updates.
                    setBookBadge(titleObject.getTitleID());
                    if (doHidePrice) {
                        ivInfo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.library_update_book));
                    }
                    setVisibilities(VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE,
                            skipAnimation, false);

                    removeLoaderView();
                    break;
                }

                case 5: {
                    // Downloading, with the sample badge refreshed
                    setBookBadge(titleObject.getTitleID());
                    // Status 5 matches status 1 but refreshes the sample flag first.
                    setVisibilities(INVISIBLE, VISIBLE, INVISIBLE, VISIBLE,
                            skipAnimation, false);

                    Utils.Logd(TAG, "book view showing cancel download status for book :" + titleObject.getTitleName());
                    tvBookInfo.setText("DOWNLOADING..");
                    addLoaderView(!skipAnimation);
                    break;
                }

                // Any other code leaves the card with only the resets made at the top of the
                // method.
                default:
                    break;
            }
        }
    }

    /**
     * Uses the bound title's stored download status; does nothing when no title is bound.
     */
    public void updateUI(boolean doHidePrice, boolean skipAnimation) {

        if (titleObject != null) {
            int status = titleObject.getDownloadStatus();
            updateUI(status, doHidePrice, skipAnimation);
        }
    }

    /**
     * Free titles always read "DOWNLOAD"; paid titles show the given label.
     */
    private void setDownloadOrBuyButtonState(String status) {
        if (titleObject.isFreeTitle()) {
            btnCoverInfo.setText("DOWNLOAD");
        } else {

            btnCoverInfo.setText(status);
        }
    }

    public void setOnUnzipComplete() {

        isBookDonwloadedFirstTime = false;
    }

    public void setOnDownloadComplete() {
        if (loaderView != null) {
            loaderView.setCurrProgressType(3);
        }
    }

    /**
     * When the title is listed in NotificationHelper.mapProgress and no loader exists, one is
     * added without animation before the progress is applied. Without a loader and without that
     * listing, the progress is dropped.
     */
    public void setProgress(int progress) {

        if (titleObject != null && NotificationHelper.mapProgress.containsKey(titleObject.getTitleID())) {
            if (loaderView == null) {
                addLoaderView(false);
            }
        }

        if (loaderView != null) {
            loaderView.setProgress(progress);
        }

    }

    public AppClickListener getAppClickListener() {
        return appClickListener;
    }

    public BookViewListener getBookViewListener() {
        return bookViewListener;
    }

    public void setBookViewListener(BookViewListener bookViewListener) {
        this.bookViewListener = bookViewListener;
    }

    public void hideInfo() {
        if (infoView != null) {
            infoView.setVisibility(GONE);
            infoView.clearAnimation();
        }
    }

    public void hideShadows() {
        if (cvContainer != null) {
            cvContainer.setElevation(0f);
        }
    }

    public void setAlignImageToTop(boolean alignImageTop) {
        this.alignImageTop = alignImageTop;
    }

    /**
     * Builds a listener only when none exists. A title already bound is kept, and titleObj is used
     * only when none is bound.
     */
    public void setAppClickListener(boolean isFromLibrary, TitleObject titleObj) {
        if (appClickListener == null) {
            if (titleObject == null) {
                titleObject = titleObj;
            }
            appClickListener = new AppClickListener(mContext, titleObject, AppClickListener.BTN_TYPE_CONTAINER, isFromLibrary, flCover, bookViewListener);
        }
    }

    private void addLoaderView(boolean animateLoader) {
        if (!isFromSearch) {
            // The circle is 80 dp with a 10 dp image inset, and the loader is laid out at their
            // sum: at density 2.0 that is 160 + 20 = 180 pixels square. Search rows never get a
            // loader.
            int widthCircle = (int) (80f * PapyrusConst.DISPLAY_DENSITY);
            int imageWidth = (int) (10f * PapyrusConst.DISPLAY_DENSITY);

            if (loaderView == null) {
                loaderView = new LoaderView(mContext, imageWidth, widthCircle,
                        BookShelfTheme.BOOKSHELF_THEME_COLOUR, Color.parseColor("#ffffff"), Color.parseColor("#ffffff"));
                loaderContent.addView(loaderView);
            }
            // Reusing an existing loader restarts it from 0, and any running animation on its
            // container is cleared before a new one starts.
            loaderView.setProgress(0);
            loaderContent.clearAnimation();

            if (animShowLoader == null) {
                animShowLoader = new ScaleAnimation(0, 1, 0.07f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animShowLoader.setFillAfter(true);
                animShowLoader.setDuration(500);
            }
            loaderView.getLayoutParams().width = (widthCircle + imageWidth);
            loaderView.getLayoutParams().height = (widthCircle + imageWidth);
            if (animateLoader) {
                loaderContent.setAnimation(animShowLoader);
                loaderContent.startAnimation(animShowLoader);
            }
        }
    }

    private void removeLoaderView() {

        // Clears animations before removing the loader and drops the reference, so the next
        // addLoaderView builds a new one.
        if (loaderView != null) {
            loaderContent.clearAnimation();
            loaderView.clearAnimation();
            loaderContent.removeView(loaderView);
            loaderView = null;
        }
    }

    public void setEbookBadgeVisibility(int status) {

    }

    /**
     * Sets the visibilities of various badges
     *
     * @param ivBadge
     * @param ivOverLayVisibility
     * @param btnCoverInfoVisibility
     * @param tvBookInfoVisibility
     * @param skipAnimation          (applies the overlay visibility directly instead of fading it)
     * @param doHidePrice
     */
    private void setVisibilities(int ivBadge, int ivOverLayVisibility,
                                 int btnCoverInfoVisibility, int tvBookInfoVisibility,
                                 boolean skipAnimation, boolean doHidePrice) {
        // Applies the badge visibility, then swaps the regular badge for the sample badge when the
        // badge is VISIBLE and the shared sample flag is set.
        this.ivBadge.setVisibility(ivBadge);
        ivBadge_sample.setVisibility(GONE);

        if (ivBadge == VISIBLE && isSamplebadge) {
            this.ivBadge.setVisibility(GONE);
            ivBadge_sample.setVisibility(VISIBLE);
        }

        // A zero-length alpha animation from 1 to 1 with fill-after puts the cover back at full
        // opacity, undoing the 40% dim applied below.
        AlphaAnimation alphaFadeIn = new AlphaAnimation(1, 1);
        alphaFadeIn.setDuration(0);
        alphaFadeIn.setFillAfter(true);

        // With doHidePrice, a card that shows the overlay without a badge dims its cover to 40%,
        // and the button visibility is set directly with no animation.
        if (doHidePrice) {
            if (ivOverLayVisibility == VISIBLE) {
                if (ivBadge == INVISIBLE) {
                    AlphaAnimation alphaFadeIn1 = new AlphaAnimation(0.4f, 0.4f);
                    alphaFadeIn1.setDuration(0);
                    alphaFadeIn1.setFillAfter(true);
                    ivbookicon.setAnimation(alphaFadeIn1);
                    ivbookicon.startAnimation(alphaFadeIn1);
                }
            }
            btnCoverInfo.setVisibility(btnCoverInfoVisibility);
        }

        // Skipping animation applies the overlay and button states directly. Otherwise the overlay
        // fades according to the requested state; its fade listeners set the final visibility. For
        // status 1 without skip, the badge is invisible, so the overlay fades in, the cover stays
        // opaque, the button is hidden and the info text is shown.
        if (skipAnimation && !doHidePrice) {
            ivOverLay.setVisibility(ivOverLayVisibility);
            btnCoverInfo.setVisibility(btnCoverInfoVisibility);
            ivbookicon.setAnimation(alphaFadeIn);
            ivbookicon.startAnimation(alphaFadeIn);
        } else if (ivBadge == VISIBLE && doHidePrice) {
            ivbookicon.setAnimation(alphaFadeIn);
            ivbookicon.startAnimation(alphaFadeIn);
            btnCoverInfo.setVisibility(btnCoverInfoVisibility);
        } else if (ivBadge == VISIBLE && !doHidePrice) {
            ivOverLay.setAnimation(animFadeOutOverlay);
            ivOverLay.startAnimation(animFadeOutOverlay);
            ivbookicon.setAnimation(alphaFadeIn);
            ivbookicon.startAnimation(alphaFadeIn);
            btnCoverInfo.setVisibility(btnCoverInfoVisibility);
        } else if (ivBadge != VISIBLE && !doHidePrice) {
            if (ivOverLayVisibility == VISIBLE) {
                ivOverLay.setAnimation(animFadeInOverlay);
                ivOverLay.startAnimation(animFadeInOverlay);
            } else {
                ivOverLay.setAnimation(animFadeOutOverlay);
                ivOverLay.startAnimation(animFadeOutOverlay);
            }
            ivbookicon.setAnimation(alphaFadeIn);
            ivbookicon.startAnimation(alphaFadeIn);
            btnCoverInfo.setVisibility(btnCoverInfoVisibility);
        } else if (!doHidePrice) {
            btnCoverInfo.setVisibility(VISIBLE);
            if (btnCoverInfoVisibility == VISIBLE) {
                btnCoverInfo.setAnimation(animShowInfo);
                btnCoverInfo.startAnimation(animShowInfo);
            } else {
                btnCoverInfo.setAnimation(animHideInfo);
                btnCoverInfo.startAnimation(animHideInfo);
            }
            if (ivOverLayVisibility == VISIBLE) {
                ivOverLay.setAnimation(animFadeInOverlay);
                ivOverLay.startAnimation(animFadeInOverlay);
            } else {
                ivOverLay.setAnimation(animFadeOutOverlay);
                ivOverLay.startAnimation(animFadeOutOverlay);
                ivbookicon.setAnimation(alphaFadeIn);
                ivbookicon.startAnimation(alphaFadeIn);
            }
        }
        // The info text visibility is applied on every path, with no animation.
        tvBookInfo.setVisibility(tvBookInfoVisibility);
    }

    /**
     * Stores isSample in the shared static flag, then routes the action. Free and purchased titles
     * download directly. Unpurchased titles download the sample when asked. Otherwise they show a
     * disabled-purchase dialog, or verify and buy online. Any other purchase state does nothing.
     */
    public void downloadOrBuyBook(boolean isSample) {
        isSamplebadge = isSample;

        if (titleObject.isFreeTitle()) {
            //Free title: download directly
            appClickListener.downloadBook(null, isSample);

        } else if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
            //Purchased title: download directly
            Utils.Logd("inappdetails", "inappdetails titleObject.getTitlePurchaseState() :" + titleObject.getTitlePurchaseState());
            appClickListener.downloadBook(null, isSample);

        } else if (titleObject.getTitlePurchaseState() == PurchaseStates.NOT_PURCHASED) {
            //Not purchased: download the sample, or verify and start a purchase
            if (isSample) {
                appClickListener.downloadBook(null, isSample);
            } else if (!BookShelfTheme.ENABLE_INAPPPURCHASE) {
                String shelfName = PapyrusConst.BOOK_SHELF_NAME;

                // Two shelf keys are mapped to one display name before it replaces the
                // "#SHELF_NAME#" placeholder in the message.
                if (shelfName.equalsIgnoreCase("hummingbird") || shelfName.equalsIgnoreCase("mymustreads")) {
                    shelfName = "My Must Reads";
                }
                String titleName = getResources()
                        .getString(R.string.bs_purchase_disabled_msg);
                // A boolean resource adds a sentence pointing to other places to buy.
                if (getResources().getBoolean(R.bool.kindle_side_load)) {
                    titleName = titleName + " Titles can be purchased from our website or the mobile app.";
                }
                CustomDialog customDialog = new CustomDialog(mContext,
                        new String[]{getResources().getString(R.string.bs_myshelves_ok)}, "",
                        titleName.replace("#SHELF_NAME#", shelfName), null);

                customDialog.show();
            } else if (!getAppClickListener().pushPeningPurchaseInfo()) {
                if (Utils.checkNetworkAndShowToast(mContext, true)) {
                    showLoader();
                    AsyncTaskExecutor.executeConcurrently(new VerifyAndPurchaseAsynch(), new Void[0]);
                }
            }
        }
    }

    /**
     * Fetches purchase verification off the UI thread and returns the node values TitleId,
     * TitlePrice, TitlePurchaseStatus, Value and Message, in that order, or null when no stream
     * came back.
     */
    private class VerifyAndPurchaseAsynch extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {

            InputStream is = SocialLayer.getPurchaseVerfication(titleObject.getTitleID(),
                    MBConst.ACCESS_TOKEN, !MBlurbUtils.isLoggedInWithEmail(mContext));

            if (is != null) {
                String[] result = XMLUtils
                        .getDocNodeValue(
                                is,
                                new String[]{"TitleId", "TitlePrice",
                                        "TitlePurchaseStatus", "Value", "Message"},
                                false);

                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();

                }
                return result;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            // The dialog is dismissed only if the activity is still alive; a null result or an
            // unbound title then ends the task.
            if (mContext != null && !((Activity) mContext).isDestroyed()) {
                dismissLoader();
            }

            if (result == null || titleObject == null) {
                return;
            }

            // A non-empty Value node is treated as an error, and its Message node is shown as a
            // toast.
            if (!result[3].equals("")) {
                Utils.showToast(mContext, result[4]);
                return;
            }

            if (result != null) {
                String titleid = result[0];
                String priceFromVerification = result[1];
                Utils.Logd("inappdetails", "inappdetails price:"
                        + priceFromVerification);
                Utils.Logd("inappdetails", "inappdetails result:" + result);
                // -1 marks a missing price, which skips the purchase decision entirely.
                float price = -1;
                if (priceFromVerification != null
                        && !priceFromVerification.equals("")) {
                    price = Float.parseFloat(priceFromVerification);
                }
                if (!result[2].equals("") && price != -1) {
                    PurchaseStates purchaseState = PurchaseStates
                            .getValue(Integer.parseInt(result[2]));
                    Float prevPrice = titleObject.getPriceFloat();
                    Utils.Logd("jdoe_check_inapp", "jdoe_check_inapp_prevPrice" + prevPrice);
                    Utils.Logd("jdoe_check_inapp", "jdoe_check_inapp_priceFromVerification" + price);
                    // The verified price is stored on the title, and the listener hears about it
                    // when it differs from the previous one.
                    titleObject.setPrice(String.valueOf(price));
                    if (bookViewListener != null && prevPrice != price) {
                        bookViewListener.onPriceUpdated();
                    }

                    Utils.Logd("inappdetails", "inappdetails purchaseState:"
                            + purchaseState);
                    // The stored price is read back and compared with the verified price. If they
                    // match and the title is not purchased, a buy alert opens. If they match and
                    // the title is already owned, the full book downloads. A mismatch refreshes
                    // the title details on a new thread instead.
                    if ((titleObject.getPriceFloat() == price)
                            && (purchaseState == PurchaseStates.NOT_PURCHASED)) {

                        Utils.Logd("inappdetails", "inappdetails purchaseState inside if condition:"
                                + purchaseState);

                        BuyBookAlert buyAlert = new BuyBookAlert(mContext,
                                titleObject, new BuyBookAlert.OnBuyClickListner() {

                            @Override
                            public void onDismissbtnClicked() {

                                // Cancelling tells the listener and redraws the card without
                                // animation, but only when a listener is set.
                                if (bookViewListener != null) {
                                    bookViewListener.onCancelPurchase();
                                    updateUI(titleObject.getDownloadStatus(), false, true);
                                }

                            }

                            @Override
                            public void OnBtnBuyClicked() {
                                // Buying hands this view and the listener to PurchaseHandler,
                                // passing false to purchaseItem.
                                new PurchaseHandler((PapyrusBaseLibraryActivity) mContext,
                                        BookView.this, bookViewListener).purchaseItem(false);
                            }
                        });
                        buyAlert.show();
                    } else if (titleObject.getPriceFloat() == price) {

                        appClickListener.downloadBook(null, false);
                    } else {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                updateTitleObject();

                            }
                        }).start();
                        return;

                    }

                }
            }
        }
    }



    /**
     * Reuses the existing dialog when there is one.
     */
    private void showLoader() {
        if (pdDialog == null) {
            pdDialog = Utils.getNewProgressDialog(mContext, "Loading...",
                    false, false);
        }
        pdDialog.show();
    }

    private void hideLoader() {
        if (pdDialog != null) {
            pdDialog.dismiss();
            pdDialog = null;
        }
    }


    /**
     * True only when the bound shelf's status string equals the active constant; a missing shelf
     * or a lookup exception gives an empty string and so false.
     */
    public boolean isSubscriptionActive(
            PapyrusBaseLibraryActivity mPapyrusBaseLibraryActivity) {
        String status = getSubscriptionStatus(mPapyrusBaseLibraryActivity,PapyrusConst.BOOK_SHELF_ID);
        if (status.equalsIgnoreCase(SubscriptionActivity.SUBSCRIPTION_STATUS_ACTIVE + "")) {
            return true;
        } else if (status.equalsIgnoreCase(SubscriptionActivity.SUBSCRIPTION_STATUS_INACTIVE + "")) {
            return false;
        }
        return false;
    }
    /**
     * The shelf id argument is not used; the lookup always uses PapyrusConst.BOOK_SHELF_ID. Any
     * exception is printed and the empty status is returned.
     */
    private String getSubscriptionStatus(
            PapyrusBaseLibraryActivity mPapyrusBaseLibraryActivity, String bookShelfID) {
        String isSubscriptionActive = "";

        try {
            BookShelf bookShelf = mPapyrusBaseLibraryActivity.bookShelfViewModel
                    .getBookShelfByID(PapyrusConst.BOOK_SHELF_ID);
            if (bookShelf != null) {
                isSubscriptionActive = bookShelf.getSubscriptionStatus() + "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSubscriptionActive;
    }

    /**
     * When the activity is already destroyed the dialog is left alone and the field keeps its
     * reference.
     */
    private void dismissLoader() {
        if (mContext != null && !((Activity) mContext).isDestroyed()) {
            if (pdDialog != null) {
                pdDialog.dismiss();
                pdDialog = null;
            }
        }
    }

    /**
     * Titles that are not bundled do nothing. For bundled ones, the asset XML is read on a new
     * thread: its fourth node is the zip link and its fifth the checksum, which is stored on the
     * title. A missing asset sends arg1 0, so the handler only dismisses the dialog.
     */
    private void downloadOrInstallInBuiltBook() {

        final String inBuiltBookID = getInbuiltBookID(titleObject);

        if (inBuiltBookID != null) {
            if (pdDialog == null) {
                pdDialog = Utils.getNewProgressDialog(mContext, "", false, true);
            }
            new Thread(new Runnable() {
                public void run() {
                    // A message is always sent, so the handler runs on success and on a missing
                    // asset alike.
                    Message msg = new Message();
                    InputStream xmlSteam = null;

                    try {
                        xmlSteam = mContext.getAssets().open(
                                "Books/" + inBuiltBookID + ".xml");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    if (xmlSteam != null) {
                        String[] nodeValues = XMLUtils.getDocNodeValue(xmlSteam, new String[]{
                                        "ApplicationId", "ApplicationName", "ApplicationImage", "ApplicationZipfile", "Checksum", "ApplicationImageChecksum", "FlurryAPIKey",},
                                false);


                        String checksum = nodeValues[4];
                        titleObject.setBookChecksum(checksum);

                        String downloadLink = nodeValues[3];
                        msg.arg1 = 1;
                        msg.obj = downloadLink;
                        try {
                            xmlSteam.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        msg.arg1 = 0;

                    }

                    handlerDownloadOrInstall.sendMessage(msg);
                }
            }).start();
        }
    }

    public void showWaitingScreen() {

        // The waiting screen shows the overlay and info text at once with no animation, and makes
        // the overlay clickable so a tap reaches onDownloadOrBuyClickListener.
        setVisibilities(INVISIBLE, VISIBLE, INVISIBLE, VISIBLE,
                true, false);

        tvBookInfo.setClickable(false);
        tvBookInfo.setBackgroundResource(R.drawable.cancel_buy);
        tvBookInfo.setText("WAITING");
        ivOverLay.setClickable(true);

        // Remove any visible loader while the book waits in the queue.
        if (loaderView != null && loaderView.getVisibility() == VISIBLE)
            removeLoaderView();

    }

    /**
     * Listener interface for book view events.
     */
    public interface BookViewListener {

        /**
         * Called at the start of each status-based updateUI with the status code.
         */
        public void updateButtons(int bookStatus);

        /**
         * Called after a cover loads, with a bitmap that has not been recycled.
         */
        public void onTitleImageLoaded(Bitmap bitmap, boolean isFromSearch);

        public void onUpdateUI(int status);

        public void onUpdateProgress(int progress);

        /**
         * Called when purchase verification returns a price different from the stored one.
         */
        public void onPriceUpdated();

        /**
         * Called when the buy alert is dismissed, just before the card redraws.
         */
        public void onCancelPurchase();
    }

    /**
     * Null or recycled bitmaps are ignored, so the current cover stays.
     */
    public void setImageBitmap(Bitmap lightenBitmap) {
        if (lightenBitmap != null && !lightenBitmap.isRecycled()) {
            ivbookicon.setImageBitmap(lightenBitmap);
        }
    }

    /**
     * True only when the theme lists bundled apps and an asset "Books/<id>.xml" exists for the
     * title's bundled id; an id starting with "81" has those two characters dropped to form the
     * file name.
     */
    public static boolean isBundledBook(TitleObject titleObject, Context ctx) {

        boolean isBundledBook = false;

        if (BookShelfTheme.arrShelfBundleApps != null
                && BookShelfTheme.arrShelfBundleApps.length > 0) {

            String inbuiltBookID = BookView.getInbuiltBookID(titleObject);

            if (inbuiltBookID != null
                    && FileUtils.fileExistsInAsset(ctx, "Books",
                    (inbuiltBookID.startsWith("81") ? inbuiltBookID
                            .substring(2) : inbuiltBookID) + ".xml")) {
                isBundledBook = true;
            }
        }

        return isBundledBook;
    }

    /**
     * Returns the bundled app entry matching the title's book id, or null if the title is not bundled.
     */
    public static String getInbuiltBookID(TitleObject titleObject) {
        // A 14-character id ending with the book or sample indicator has that indicator removed.
        // The method then compares the id, ignoring case, with the ISBN-derived id of each bundled
        // entry and returns the first matching entry unchanged. The title id must be non-null.
        String titleId = titleObject.getTitleID();
        if (titleId.length() == 14 && titleId.endsWith(PapyrusConst.ANDROID_BOOK_ID_INDICATOR)) {
            titleId = titleId.replace(PapyrusConst.ANDROID_BOOK_ID_INDICATOR, "");
        } else if (titleId.length() == 14 && titleId.endsWith(PapyrusConst.ANDROID_SAMPLE_BOOK_ID_INDICATOR)) {
            titleId = titleId.replace(PapyrusConst.ANDROID_SAMPLE_BOOK_ID_INDICATOR, "");
        }

        if (BookShelfTheme.arrShelfBundleApps != null
                && BookShelfTheme.arrShelfBundleApps.length > 0) {
            for (int i = 0; i < BookShelfTheme.arrShelfBundleApps.length; i++) {
                if (Utils.getBookIDWithISBN(BookShelfTheme.arrShelfBundleApps[i]).equalsIgnoreCase(titleId)) {
                    return BookShelfTheme.arrShelfBundleApps[i];
                }
            }
        }
        return null;
    }

    private void setIconParam() {
    }

    private void showSubscriptionAlert() {
    }


}
