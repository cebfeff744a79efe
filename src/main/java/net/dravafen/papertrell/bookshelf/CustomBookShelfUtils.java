/*
 * Static helpers for the custom bookshelf: reading and clearing the logged-in session, choosing
 * and launching the login, register or book detail screen, reporting download state from the books
 * view model, and sending shelf events to Tag Manager and, when enabled, Google Analytics. No
 * instance is needed. State lives in static fields here and in the MBConst, PapyrusConst and
 * LogoutActivity statics that the methods write. The download status map and the detail intent are
 * shared static objects reused on every call, so their contents hold only until the next call.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.FrameLayout;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dravafen.papertrell.analytics.GoogleAnalyticsTracking;
import net.dravafen.papertrell.analytics.GoogleTagManager;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.PendingPurchases;
import net.dravafen.papertrell.sociallayer.BookShelfRegister;
import net.dravafen.papertrell.sociallayer.LoginLandingPage;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;

public class CustomBookShelfUtils {


    // Map which keeps download status against bookid along with checksum ,zipstatus
    private static HashMap<String, String> mapDownloadStatusFromDB = new HashMap<>();

    /**
     * Method used for getting the current logged in user details of a customized bookshelf
     *
     * @param context
     * @return- Email - on success
     */
    public static String getLoggedInUser(Context context) {
        // Reads the saved user details from the private SharedPreference file, returning an empty
        // string when nothing has been saved under customShelfUserData.
        return context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE).getString("customShelfUserData", "");
    }

    /**
     * Method used for clearing the saved logged in user details of a customized bookshelf
     *
     * @param context
     */
    public static void logoutUser(Context context) {
        // Login type 3 is Twitter
        if (MBConst.CURRENT_LOGIN_TYPE == 3) {
            MBlurbUtils.clearTwitterValues(context);
        }
        // Pending purchases and the download queue are dropped first, so nothing queued for the
        // old user carries over to the next login.
        PendingPurchases.deleteAllPendingDatas(context);
        DownloadService.clearDownloadQueue(context);
        // Resetting the extracted flag to false and the subscription status to 0 makes the next
        // session start unsubscribed and with no extracted book recorded.
        SharedPref.setValueBookShelf(context, SharedPref.BookShelfSharedPrefKeys.BOOK_EXTRACTED_STATE, false);
        MBlurbUtils.clearLoginDetails(context);
        SharedPref.saveSubscriptionStatusPref(context, 0);
        // The static session globals are reset in memory as well, because they outlive the
        // preferences cleared above; ACCESS_TOKEN goes back to "-1".
        PapyrusConst.CURRENT_BOOK_ID = "";
        MBConst.IS_LOGGED_IN = false;
        MBConst.IS_STATS_ACCESS_TOKEN = true;
        MBConst.ACCESS_TOKEN = "-1";
        // The credential string is saved under Previous_user_details before the next line blanks
        // it; swapping the two lines would save an empty string instead.
        Utils.saveDetails(context, "Previous_user_details", MBConst.MB_USERNAME_PASSWORD);
        MBConst.MB_USERNAME_PASSWORD = "";

        // Leaves a static flag set on LogoutActivity for it to act on after logout.
        LogoutActivity.RESTART_ACTIVITY = true;

    }


    /**
     * Joins the bookshelf base directory and the file name with the platform separator, so on
     * Android a fileName of cover.png gives the base directory, then "/", then "cover.png".
     */
    public static String getBookShelfFileUrl(final String fileName) {
        return PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + fileName;
    }


    /**
     * One intent shared by every detail launch; each call overwrites its extras, so it always
     * carries the last call's BundleExtra and transition values.
     */
    static Intent detailIntent;

    public static void startDetailViewActivity(Context context, String titleID, TitleObject title, FrameLayout parent) {

        // The detail screen gets the book id and a one-entry map from that id to its TitleObject,
        // which goes into the bundle as a Serializable.
        HashMap<String, TitleObject> titleObjectMap = new HashMap<>();
        titleObjectMap.put(titleID, title);
        Bundle extras = new Bundle();
        extras.putString("bookToDisplay", titleID);
        extras.putSerializable("hashMapExtra", titleObjectMap);

        if (detailIntent == null) {
            detailIntent = new Intent(context, BookDetailActivity.class);
        }

        detailIntent.putExtra("BundleExtra", extras);
        try {
            // A shared-element transition is used only when a parent view with a transition name
            // is given; the cast needs the context to be an Activity.
            if (parent != null && parent.getTransitionName() != null) {
                final Pair thumbnainPairs = Pair.create(parent, parent.getTransitionName());
                ActivityOptions option;
                option = ActivityOptions.makeSceneTransitionAnimation((Activity) context, thumbnainPairs);
                detailIntent.putExtra("transition", true);
                ((Activity) context).startActivity(detailIntent, option.toBundle());
            } else {
                detailIntent.putExtra("transition", false);
                context.startActivity(detailIntent);
            }

        } catch (Exception e) {
            // Any failure on the animated path, such as a context that is not an Activity, falls
            // back to a plain start with transition set to false.
            detailIntent.putExtra("transition", false);
            context.startActivity(detailIntent);
        }
    }

    /**
     * Returns true only for a user who is not logged in and whose login type value is at or above
     * FORCE_LOGIN_TYPE. For example, with a threshold of 2, a type value of 3 gives true and 1
     * gives false. Any logged-in user gets false, whether or not they signed in with email.
     */
    public static boolean doShowFoceLogin(Context context, EnumForceLogin loginType) {
        if (MBlurbUtils.mbIsUserLoggedIn(context)) {
            if (MBlurbUtils.isLoggedInWithEmail(context)) {
                return false;
            } else {
                return false;
            }
        } else {
            if (loginType.getLoginType() >= PapyrusConst.FORCE_LOGIN_TYPE) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Picks the entry screen. With signup shown and social logins disabled, it goes straight to
     * BookShelfRegister with extras assembled here. With signup shown and social logins enabled,
     * it opens LoginLandingPage and passes loginExtra through unchanged. With signup hidden, it
     * delegates to showSignInPage.
     */
    public static void showLoginScreen(Context mContext, Bundle loginExtra) {

        if (BookShelfTheme.SHOW_SIGNUP) {
            if (mContext.getResources().getBoolean(R.bool.disableSocialLogins)) {
                boolean isFromSignIn = false;
                String redeemCode = null;
                // Selected keys of loginExtra are copied, not the whole bundle: RedeemCode and
                // startActivityOnSuccess go into the new BundleExtra, and FromActivity becomes the
                // From extra.
                if (loginExtra != null && loginExtra.containsKey("RedeemCode")) {
                    redeemCode = loginExtra.getString("RedeemCode");
                }
                Intent loginIntent = new Intent(mContext, BookShelfRegister.class);
                Bundle intentExtras = new Bundle();
                Bundle mBundle = new Bundle();

                intentExtras.putBoolean("showScreen", isFromSignIn);
                intentExtras.putInt("loginType", -1);

                if (!TextUtils.isEmpty(redeemCode)) {
                    mBundle.putString("RedeemCode", redeemCode);
                }

                if (!TextUtils.isEmpty("")) {
                    intentExtras.putString("", "");
                }

                intentExtras.putString("signInUserName", "");

                if (loginExtra != null && loginExtra.containsKey("startActivityOnSuccess")) {
                    mBundle.putString("startActivityOnSuccess", loginExtra.getString("startActivityOnSuccess"));
                }
                loginIntent.putExtra("bundleExtras", intentExtras);


                if (loginExtra != null && loginExtra.containsKey("")) {
                    mBundle.putBoolean("", loginExtra.getBoolean(""));
                }

                loginIntent.putExtra("BundleExtra", mBundle);
                if (loginExtra != null && loginExtra.containsKey("FromActivity")) {
                    loginIntent.putExtra("From", loginExtra.getString("FromActivity"));
                }
                // The redeem code is also sent as a top-level Redeem extra, which is null when
                // loginExtra had none.
                loginIntent.putExtra("Redeem", redeemCode);
                mContext.startActivity(loginIntent);
            } else {
                Intent intent = new Intent(mContext, LoginLandingPage.class);
                if (loginExtra != null) {
                    intent.putExtra("BundleExtra", loginExtra);
                }
                mContext.startActivity(intent);
            }
        } else {
            showSignInPage(mContext, false, "", -1, loginExtra);
        }
    }

    /**
     * Opens BookShelfRegister. loginType goes into the bundle only when isFromSignIn is true, so a
     * call with false and -1 sends just showScreen and the user name. isFromSignIn is unboxed, so
     * it must not be null.
     */
    public static void showSignInPage(Context mContext, Boolean isFromSignIn, String userName, int loginType, Bundle loginExtra) {

        Utils.Logv("SkipUser", "SkipUser_inside_Login Landing Page_switch_showRegisterPage_function : " + "startActivityOnSuccess");
        Intent intent = new Intent(mContext, BookShelfRegister.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The register screen starts in a new task with the existing task cleared, so back does
        // not return to the screens opened before it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle bundle = new Bundle();
        bundle.putBoolean("showScreen", isFromSignIn);
        if (isFromSignIn) {
            bundle.putInt("loginType", loginType);
        }
        bundle.putString("signInUserName", userName);
        // loginExtra is forwarded as BundleExtra exactly as given, possibly null, while the screen
        // settings travel separately in bundleExtras.
        intent.putExtra("BundleExtra", loginExtra);
        intent.putExtra("bundleExtras", bundle);
        mContext.startActivity(intent);
    }

    /**
     * Rebuilds the shared static map from the books view model with three entries per book, keyed
     * by the book id, id + _checksum and id + _zipstatus. For book B1 with download status 2,
     * checksum abc and zip status 1, the map gets B1→2, B1_checksum→abc and B1_zipstatus→1. The
     * same map object is returned every time and is cleared on the next call; an empty or null
     * list leaves it empty.
     */
    public static HashMap<String, String> getDownloadedBooksStatus(PapyrusBaseLibraryActivity mActivity) {

        mapDownloadStatusFromDB.clear();

        List<Books> lstDownloaded = mActivity.booksViewModel.getBooksListByOrder("BookOrder", Integer.MAX_VALUE, 0);

        if ((lstDownloaded != null) && (!lstDownloaded.isEmpty())) {
            for (Books shelfBook : lstDownloaded) {
                String titleId = shelfBook.getBookID();
                mapDownloadStatusFromDB.put(titleId, String.valueOf(shelfBook.getDownloadStatus()));
                mapDownloadStatusFromDB.put(titleId + "_checksum", shelfBook.getDownloadedChecksum());
                mapDownloadStatusFromDB.put(titleId + "_zipstatus", String.valueOf(shelfBook.getZipStatus()));
            }
        }
        return mapDownloadStatusFromDB;
    }

    /**
     * Returns {downloadStatus, checksum, zipStatus} for one book as strings. Element 0 starts as
     * "0", so a book missing from the database reads as status 0 and the other two elements stay
     * empty. An exception is printed, and whatever was filled before it is returned.
     */
    public static String[] getDownloadedBooksStatus(PapyrusBaseLibraryActivity mActivity, String bookId) {

        String[] downloadStatus = new String[3];
        downloadStatus[0] = String.valueOf(0);
        downloadStatus[1] = "";
        downloadStatus[2] = "";
        Books shelfBook;
        try {
            shelfBook = mActivity.booksViewModel.getBookById(bookId);
            if (shelfBook != null) {
                Utils.Logd("CustomBookShelfUtils", "rows for " + shelfBook.getBookName() + " downloadstatus: " + shelfBook.getDownloadStatus() + " zipstatus: " + shelfBook.getZipStatus());
                downloadStatus[0] = String.valueOf(shelfBook.getDownloadStatus());
                downloadStatus[1] = shelfBook.getDownloadedChecksum();
                downloadStatus[2] = String.valueOf(shelfBook.getZipStatus());
                Utils.Logv("Test", "DownloadStatus -- >" + downloadStatus[0]);
                Utils.Logv("Test", "Zipstatus -- >" + downloadStatus[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return downloadStatus;
    }

    /**
     * Returns {titleImage, imageChecksum} of a title chosen by a random index into the store's
     * static title map, or null when that map is null or empty.
     */
    public static String[] getRandomBookImage() {
        if (BookStoreActivity.mapTitles != null && BookStoreActivity.mapTitles.size() >= 1) {
            int randomNo = 0;
            String[] bookArry = new String[2];
            randomNo = (int) (Math.random() * BookStoreActivity.mapTitles.size() - 1);
            TitleObject tobj = (TitleObject) BookStoreActivity.mapTitles.values().toArray()[randomNo];
            bookArry[0] = tobj.getTitleImage();
            bookArry[1] = tobj.getImageChecksum();
            return bookArry;
        } else {
            return null;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Sends one shelf event; a null titleObject leaves the id and name empty. A text event always
     * goes to Tag Manager. The Analytics call runs only when ENABLE_GOOGLE_ANALYTICS is set, with
     * the combined "id - name" string, lValue and the current access token.
     */
    public static void trackBookShelfEvent(TitleObject titleObject, String event, String eventName, long lValue, Context context) {
        String titleId = "";
        String titleName = "";
        Map<String, String> eventParameters = new HashMap<>();

        // Get all parameters related to event
        if (titleObject != null) {
            titleId = titleObject.getTitleID();
            titleName = titleObject.getTitleName();
        }
        eventParameters.put("Category", event);
        eventParameters.put("Action", eventName);
        eventParameters.put("TitleID", titleName);
        eventParameters.put("TitleName", titleId);

        GoogleTagManager googleTagManager = new GoogleTagManager(context);
        googleTagManager.pushEvent("BookShelf Event  Title Name :-" + titleId + " ,Event :- " + event + " ,Action :- " + eventName);

        Bundle parameters = new Bundle();
        for (Map.Entry<String, String> eventParameter : eventParameters.entrySet()) {
            parameters.putString(eventParameter.getKey(), eventParameter.getValue());
        }

        if (PapyrusConst.ENABLE_GOOGLE_ANALYTICS) {
            GoogleAnalyticsTracking tracking = new GoogleAnalyticsTracking(context);
            tracking.setAnalyticsParameters(titleName, event, eventName
                    , titleId + " - " + titleName, lValue, MBConst.ACCESS_TOKEN);
        }
    }


}
