/*
 * Holds the app-wide values shared by the library. It has compile-time keys for intents, bundles,
 * preferences, XML paths and navigation actions, plus request, tab and action codes. It also has
 * many mutable static fields that other code assigns at runtime, such as screen size, density
 * flags, the current book, base directories, service URLs and the audio player, and reads from
 * anywhere. Static initialization builds the density-to-suffix table through getMapSuffixes and
 * fills the playback speed list. Fields with no initializer stay 0, false or null until assigned.
 * Nothing here synchronizes access to the mutable fields.
 */
package net.dravafen.papertrell.baselibrary;

import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.WindowManager;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PapyrusConst {

    /**
     * Key under which the user-tracking preference is stored, not the preference value itself.
     */
    public static final String GOOGLE_ANALYTICS_ENABLE_USER_TRACKING="google_enable_user_tracking";
    /**
     * Permission request codes; each distinct value lets a result callback tell which request it
     * is answering.
     */
    public static final int REQUEST_PERMISSION_CAMERA = 100;
    public static final int REQUEST_PERMISSION_STORAGE = 200;
    public static final int PERMISSION_REQUEST_CODE_STORAGE = 101;

    /**
     * Density range codes 0 to 4 are the keys of ARR_IMAGE_SUFFIXES; they are not ordered by
     * density, because MDPI is 0 and LDPI is 1.
     */
    public static final int IMAGE_DEVICE_RANGE_MDPI = 0;
    public static final int IMAGE_DEVICE_RANGE_LDPI = 1;
    public static final int IMAGE_DEVICE_RANGE_HDPI = 2;
    public static final int IMAGE_DEVICE_RANGE_XHDPI = 3;
    public static final int IMAGE_DEVICE_RANGE_XXHDPI = 4;
    /**
     * Copies the window flag so callers can pass it without referring to WindowManager themselves.
     */
    public static final int HARDWARE_ACCELERATED_FLAGS = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
    /**
     * DEVICE_API_LEVEL starts at 0, DEVICE_DISPLAY_TYPE at null and DISPLAY_DENSITY at 0.0f until
     * startup code assigns them.
     */
    public static int DEVICE_API_LEVEL = 0;
    public static String DEVICE_DISPLAY_TYPE;
    public static float DISPLAY_DENSITY;
    /**
     * Built once during class initialization; the range codes it uses are compile-time constants,
     * so their place in the file does not affect the result.
     */
    public static final SparseArray<String> ARR_IMAGE_SUFFIXES = getMapSuffixes();

    private static SparseArray<String> getMapSuffixes() {
        SparseArray<String> arr = new SparseArray<>();
        arr.put(IMAGE_DEVICE_RANGE_MDPI, "");
        arr.put(IMAGE_DEVICE_RANGE_LDPI, "@ldpi");
        arr.put(IMAGE_DEVICE_RANGE_HDPI, "@hdpi");
        arr.put(IMAGE_DEVICE_RANGE_XHDPI, "@xhdpi");
        arr.put(IMAGE_DEVICE_RANGE_XXHDPI, "@xxhdpi");
        return arr;
    }

    public static final String IS_SHELF_SWITCH = "IS_SHELF_SWITCH";
    public static boolean IS_BLACKBERRY = false;
    public static boolean IS_DEBUG_MODE = true;

    /**
     * Resolution flags all start false; nothing in this class keeps them mutually exclusive.
     */
    public static boolean IS_HIGH_RESOLUTION = false;
    public static boolean IS_MEDIUM_RESOLUTION = false;
    public static boolean IS_LOW_RESOLUTION = false;
    public static boolean IS_DEFAULT_RESOLUTION = false;
    public static boolean IS_EXTRA_HIGH_RESOLUTION = false;

    public static final String TITLE_FOLDER_NAME = "titledetail";
    public static final String EXTERNAL_BROWSER_URL_KEY = "browserUrl";
    public static final String IMAGE_ZOOM = "zoom";
    /**
     * Fully qualified class names are kept as strings rather than class literals, so this class
     * needs no compile-time reference to those classes.
     */
    public static final String IMAGE_ZOOM_CLASS = "net.dravafen.papertrell.components.commoncomponents.webbrowser.ImageZoom";
    public static final String XML_FILE_KEY = "XmlFile";
    public static final String BOOK_TO_DISPLAY = "bookToDisplay";
    public static final String CONTENT_FOLDER_NAME = "content";
    public static final String EXTERNAL_BROWSER_CLASS = "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser";
    public static final String BUILD_VERSION = "2.1";
    public static int WELCOME_LANDSCAPE_IMG;
    public static int WELCOME_PORTRAIT_IMG;
    public static boolean IS_TABLET = false;
    public static boolean IS_KINDLE = false;
    public static boolean IS_NOOK = false;

    public static String DEVICE_UNITQUE_ID = "";
    public static int BOOK_IMG_HEIGHT;
    public static int BOOK_IMG_WIDTH;
    public static final String IP_LOCATION = "http://ip-api.com/json";
    /**
     * Defaults to 0, which matches none of the TitleType values 1 to 3 until it is assigned.
     */
    public static int CURRENT_TITLE_TYPE = 0;
    public static String CACHE_IMAGE_DIR;

    public static final String SCHEME_PAPER_TRELL = "papertrell";

    public static final String BOOKSHELF_PACKAGE_NAME = "net.dravafen.papertrell.bookshelf";
    public static final String COMPONENT_PACKAGE_NAME = "net.dravafen.papertrell.components";
    public static final String SCHEME_PAPER_TRELL_EXTERNAL = "papertrell";
    public static final String BASE_SOCIAL_PACKAGE_NAME = "net.dravafen.papertrell.sociallayer";
    /**
     * Format pattern with two %s slots filled in order: the first becomes text and the second
     * shareurl, while imageurl is left empty.
     */
    public static final String PAPERTRELL_SHARE_INTERNAL_LINK = "papertrell://mblurb/create?type=share&text=%s&shareurl=%s&imageurl=";

    public static Uri URL_TO_REDIRECT = null;

    public static int SCREEN_HEIGHT;
    public static int SCREEN_WIDTH;

    public static String SUPPORT_EMAILS = "";
    public static int KINDLE_INAPP_MAX_SKU_COUNT = 100;

    /**
     * Fixed server base paths; the mutable BOOK_SHELF_WEBSERVICE_URL and WEBSERVICE_URL below
     * start with the same text as BOOK_SHELF_DEV_URL and DEV_URL.
     */
    public static final String LIVE_URL = "http://api.publisher.example/Applications/";
    public static final String STAGING_URL = "http://stagingapi.publisher.example/Applications/";
    public static final String DEV_URL = "http://192.168.2.35/Applications/";
    public static final String BOOK_SHELF_LIVE_URL = "";
    public static final String BOOK_SHELF_DEV_URL = "http://192.168.2.35:83/";
    public static String APP_BASE_PATH;
    /**
     * Shared AssetManager reference, null until set; anything reading assets through it must run
     * after assignment.
     */
    public static AssetManager assetManager = null;
    public static String PAPYRUS_BASE_DIRECTORY;
    public static String PAPYRUS_BOOKSHELF_BASE_DIRECTORY;
    public static String BOOK_SHELF_ID;

    /**
     * Zip status codes: 0 marks a full-version archive, 1 a sample.
     */
    public static final int FULL_VERSION_ZIP_STATUS = 0;
    public static final int SAMPLE_VERSION_ZIP_STATUS = 1;

    public static final String BUNDLE_EXTRAS = "BundleExtra";
    public static final String NAVIGATION_URL = "NAVIGATION_URL";

    public static final String BOOK_VERSION = "1.0";
    public static String BOOK_SHELF_NAME;
    public static String FLURRY_KEY;

    public static final String STRUCTURE_HTML_FILE_DIR = "generated";
    public static final String INTERNALLINK = "InternalLink";
    public static final String ABOUT = "about";
    public static final String SC_ITEM = "SCItem";

    public static final String HOME = "home";
    public static final String SAMPLE_MORE_OPTIONS = "samplemoreoptions";
    public static final String BUNDLE_HASHMAP_EXTRA = "hashMapExtra";
    public static final String SAMPLE_MORE_OPTION_DETAIL = "details";
    public static final String OPEN_FULL = "openfull";
    public static final String LIBRARY = "library";
    public static final String SUBSCRIBE = "subscribe";
    public static final String PROCESS_GLOBAL_VARIABLES = "GlobalVariables";
    public static final String CAPTION_KEY = "Caption";
    public static final String INCLUDE_IN_SAMPLE = "IncludeInSample";
    public static final String INCLUDE_IN_FULL = "IncludeInFull";

    /**
     * Action names for navigation requests; each is a distinct lower-case string, so they can be
     * compared against an incoming action.
     */
    public static final String NAVIGATE_TO_BOOK = "navigatetobook";
    public static final String NAVIGATE_TO_COMPONENT = "navigatetocomponent";
    public static final String NAVIGATE_TO_SHELF = "navigatetoshelf";
    public static final String NAVIGATE_TO_TITLES = "navigatetotitles";
    public static final String NAVIGATE_TO_TITLE = "navigatetotitle";
    public static final String SWITCH_TO_COMPONENT = "switchtocomponent";
    public static final String TRACK_EVENT = "trackevent";
    public static final String TITLE_DESCRIPTION = "titledescription";
    public static final String ALL_TITLES = "alltitles";
    public static final String SUPPORT = "support";
    public static final String ON_CLICK_LINK = "onClick";
    public static final String PROCESS_GLOBAL_FILES = "globalfiles";
    public static final String FILE_SAVE_KEY = "filesavekey";
    /**
     * Store link prefix that ends in "id=", so a package name is appended directly to form a full
     * details link.
     */
    public static final String APP_STORE_URL = "https://play.google.com/store/apps/details?id=";
    public static final String ACTIVITY_TYPE = "activityType";
    public static final String ACTIONPARAMETERS = "ActionParameters";
    public static final String STRUCTURE_CONTENT_EXTRA_SER = "structureContentExtra";

    public static final String HIDDEN = "hidden";
    public static final String VISIBLE = "visible";
    public static final String SEARCH = "search";

    public static final String SHARED_ENCRYPTED_STATUS_KEY = "encryptionStatus";
    public static final String SHARED_PREF_KEY = "SharedPreference";
    /**
     * Prefix used to build keys for structure context entries.
     */
    public static final String STRUCTURE_CONTEXT_KEY_PREFIX = "_sc_";

    public static final String IS_BOOKMARKED_KEY = "IsBookmarked";
    public static final String FC_ITEM = "FCItem";

    public static final String HIGHLIGHT_KEY = "Highlight";
    /**
     * Fully qualified name used as a key string, not loaded as a class.
     */
    public static final String COMPONENT_DATA_KEY = "net.dravafen.papertrell.baselibrary.ComponentData";

    /**
     * EXECUTE_IN_COMPONENT_METHOD_NAME and EXECUTE_IN_COMPONENT hold the same text, so either
     * matches the same method name.
     */
    public static final String IS_BOOKMARKED_METHOD_NAME = "isBookmarked";
    public static final String EXECUTE_IN_COMPONENT_METHOD_NAME = "executeInComponent";
    public static final String EXECUTE_IN_COMPONENT = "executeInComponent";
    public static final String PARAMS = "params";

    /**
     * The component data currently in use, shared globally and null until set.
     */
    public static ComponentData CURRENT_COMPONENT_DATA = null;

    /**
     * Element and attribute names read from the application XML.
     */
    public static final String X_PATH = "xpath";
    public static final String X_VERSION = "version";
    public static final String X_CHECKSUM = "Checksum";
    public static final String X_APPLICATIONID = "ApplicationId";
    public static final String X_APPLICATIONIMAGE = "ApplicationImage";
    public static final String X_BOOK_IMG_CHECKSUM = "ApplicationImageChecksum";
    public static final String X_APPLICATIONNAME = "ApplicationName";
    public static final String X_APPLICATIONZIPFILE = "ApplicationZipfile";

    public static final String READ_ONLY = "readonly";
    public static final String READ_WRITE = "readwrite";

    public static final String ZIP_PASSWORD = "<zip-password>";
    /**
     * final fixes only the array reference; its four elements can still be reassigned.
     */
    public static final String[] HOME_COMPONENT_NAMES = {"HS01", "HS02", "HS03", "HS05"};
    /**
     * Tab indices 0, 1 and 2 for downloaded, all and sample books.
     */
    public static final int DOWNLOADED_BOOKS_TAB = 0;
    public static final int ALL_BOOKS_TAB = 1;
    public static final int SAMPLE_BOOKS_TAB = 2;

    public static int BOOKSHELF_HOMESCREEN;
    public static final String SHELF_ID = "SHELF_ID";
    public static boolean IS_SMALL_SCREEN = false;

    public static final String SHELF_NAME = "SHELF_NAME";
    /**
     * Mutable service base URLs, so they can be switched at runtime away from their starting
     * values.
     */
    public static String BOOK_SHELF_WEBSERVICE_URL = "http://192.168.2.35:83/";
    public static String WEBSERVICE_URL = "http://192.168.2.35/Applications/";

    public static final String ISBN_COUNTRYCODE = "81";

    public static final String TEMPLATE_ID = "templateId";
    public static String GETBOOKLIST_METHODNAME = "GetByDeviceId/";
    public static boolean IS_LOGIN_SKIPPED = false;
    /**
     * XPath selecting every application entry in a book list response.
     */
    public static String X_BOOKLIST = "/PapertrellApplicationCollection/Items/PapertrellApplication";
    public static boolean GO_TO_HOME_ACTIVITY = false;
    public static boolean IS_STATUSBAR_VISIBLE = false;
    /**
     * Starts with the same text as SKIP_TO_SHELF, so the default navigation type equals that
     * constant.
     */
    public static String NAVIGATION_TYPE = "skiptoshelf";
    public static final String START_DOWNLOAD = "START_DOWNLOAD";
    public static final String SKIP_TO_SHELF = "skiptoshelf";
    public static final String REDEEM = "redeem";
    public static int FORCE_LOGIN_TYPE;

    public static final String REDIRECTURL = "REDIRECTURL";

    public static String APP_NAME = "";
    public static String APP_VERSION = "";
    public static String USERNAMEPASSWORD = "";
    public static boolean IS_STANDALONE_APP = false;
    public static String BOOKSHELF_RCS_VERSION;
    public static boolean IS_INTERNAL_LINK = false;
    public static int USER_SHELF_COUNT = 0;
    public static boolean IS_EPUB_BOOK = false;
    public static boolean IS_FOR_ALL_TITLES = false;
    public static String GLOBAL_VARIABLE_KEY_NAME = null;
    public static String ALL_CATEGORY_TITLE = "Select Category";
    /**
     * A single shared map created at class load; entries put here stay until someone removes them.
     */
    public static HashMap<String, String> HASH_MAP_EXTRA_EXECUTE = new HashMap<>();
    public static String currentPageInstanceId;
    public static final String INSTANCE_ID = "instnaceId";
    public static final String INSTANCE_PARENT_ID = "instanceParentId";
    public static final String INSTANCE_ID_SPLIT_CHAR_PIPE = "|";
    /**
     * Html.fromHtml turns the numeric character reference into its single character and returns a
     * Spanned, not a String, so splitting or comparing needs toString().
     */
    public static final Spanned INSTANCE_ID_SPLIT_CHAR = Html.fromHtml("&#187;");
    public static final String APP_NAVIGATION_EXTRA_DATA_KEY = "appNavigationExtraDataKey";
    public static String appNavExtradata;

    public static final String SAMPLE_MORE_OPTION_SHARE = "share";
    /**
     * Arrays.asList returns a fixed-size list: elements can be set, but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> SHARE_CONTENT_TO = Arrays.asList("com.facebook.katana",
            "com.facebook.lite", "com.facebook.orca", "com.twitter.android", "com.instagram.android", "com.whatsapp");
    public static final String FLURRY_LOAD_ACTION = "Load";
    public static final String FLURRY_GLOSSARY_ACTION = "glossary";
    public static final String FLURRY_INFO_ACTION = "info";

    /**
     * File action codes 0 to 5 for download, cancel, read, unzip, update and cancel update.
     */
    public static final int ACTION_FILE_DOWNLOAD = 0;
    public static final int ACTION_FILE_CANCELDOWNLOAD = 1;
    public static final int ACTION_FILE_READ = 2;
    public static final int ACTION_FILE_UNZIPPING = 3;
    public static final int ACTION_FILE_UPDATE = 4;
    public static final int ACTION_FILE_CANCELUPDATE = 5;
    public static final int ACTIVITY_RESULT_USERACTIVITY_SKIP = 850;
    public static final String SHOW_SPLASH_SCREEN = "showSplashScreen";
    public static final String FF_QUERY_STRING_KEY = "queryString";
    public static final String FF_SELECTOR_ID = "selector";

    /**
     * Direction of a fetch relative to the current position.
     */
    public enum FetchType {
        NEXT,
        PREVIOUS
    }

    /**
     * Title kinds with fixed numeric codes 1, 2 and 3, read through getValue.
     */
    public enum TitleType {
        EBOOK(1),
        AUDIO(2),
        APP(3);

        private final int value;

        private TitleType(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Upper bound of 14 characters on a title id.
     */
    public static final int TITLE_ID_MAX_LENGTH = 14;
    public static String CURR_BOOK_XML_LOC = "";
    public static String STANDALONE_APP_ID;
    public static String CURRENT_BOOK_ID = "";
    public static String ANDROID_BOOK_ID_INDICATOR = "040";
    public static String ANDROID_SAMPLE_BOOK_ID_INDICATOR = "042";
    public static String ANDROID_DEVELOPMENT_BOOK_ID_INDICATOR = "049";
    public static String CURRENT_BOOK_NAME = "";
    public static String CURRENT_BOOK_CHECKSUM = "";
    /**
     * Analytics tracker, null until created; ENABLE_GOOGLE_ANALYTICS starts true and
     * GOOGLE_SET_USER_TRACKING false.
     */
    public static Tracker GOOGLE_TRACKER = null;
    public static boolean ENABLE_GOOGLE_ANALYTICS = true;
    public static boolean GOOGLE_SET_USER_TRACKING = false;
    public static boolean IS_SEARCH_ACTIVITY = false;
    public static long CHECK_INTERNET_TOAST_LAST_SEEN_TIME = 0;
    public static LayoutHeights layoutHeights;
    public static int SCREEN_DENSITY_RATIO;

    public static final String AMAZON_DEVICE = "Amazon";
    public static final String TAG_KEY = "tagKey";
    public static String CURRENT_OPEN_BOOK_CHECKSUM = "";

    public static XMLParser APP_XML_PARSER;
    public static boolean IS_ALL_TITLES_LOADING;

    public static boolean ALLOW_SCREEN_ROTATION = false;
    public static String CURR_IMAGE_SUFFIX = "";

    public static final String COMMENT_ID = "commentId";

    public static String CUSTOM_SUBS_ID = "";

    public static int SCREEN_DENSITY;

    /**
     * Fourteen "#rrggbb" colour strings; the array is not final, so both the reference and its
     * entries can be replaced.
     */
    public static String[] MBLURB_DEFAULT_COLORS = {"#ec3838", "#de327f", "#ab32de", "#5f32de", "#3267de", "#32abde", "#1bc2b8","#1bc24e","#81c21b","#c4b219","#a45f4a","#db762b","#5c769a","#e67777"};
    
    public static String APP_PACKAGE_NAME = null;

    public static boolean IS_LOAD_MORE = true;
    public static boolean CANCEL_TRACK_DOWNLOAD = false;

    public static boolean HTML_SONG_SERVICE_RUNNING=false;
    public static boolean HTML_SONG_PAUSED=false;
    /**
     * One shared MediaPlayer for HTML audio, null until assigned.
     */
    public static MediaPlayer HTML_AUDIO_PLAYER;
    public static final String HTML_AUDIO_ID="currentAudioId";
    /**
     * Double-brace initialization makes an anonymous ArrayList subclass. The list is not sorted:
     * index 0 is 1.0, index 4 is 2.0, and the slower 0.5 and 0.75 sit at indices 5 and 6.
     */
    public static final ArrayList<Float> arrPlayBackSpeed = new ArrayList<Float>() {{
        add(1.0f);
        add(1.25f);
        add(1.5f);
        add(1.75f);
        add(2.0f);
        add(0.5f);
        add(0.75f);
    }};

    /**
     * Boxed Boolean fields; they start false, but if one is set to null, unboxing it in a
     * condition throws NullPointerException.
     */
    public static Boolean AUTO_START_DOWNLOAD = false;
    public static Boolean USER_ACTIVITY_SHOWN = false;

    public static Boolean SET_NEWSLETTER = false;

    /**
     * Default, maximum and minimum triples: width 100 in 0 to 1000, weight 400 in 0 to 1000,
     * italic 0.0 in 0.0 to 1.0.
     */
    public static int WIDTH_DEFAULT = 100;
    public static int WIDTH_MAX = 1000;
    public static int WIDTH_MIN = 0;

    public static int WEIGHT_DEFAULT = 400;
    public static int WEIGHT_MAX = 1000;
    public static int WEIGHT_MIN = 0;

    public static float ITALIC_DEFAULT = 0.0f;
    public static float ITALIC_MAX = 1.0f;
    public static float ITALIC_MIN = 0.0f;

    /**
     * Notification channel ids; each string must stay the same, so notifications keep matching the
     * channels created under them.
     */
    public static String PUSH_NOTIF_CHANNEL_ID = "PushNotification";
    public static String MEDIA_GALLERY_CHANNEL_ID = "MediaGallery";
    public static String MISCELLANEOUS_CHANNEL_ID = "Miscellaneous";
}
