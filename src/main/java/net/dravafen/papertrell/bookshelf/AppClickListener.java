/*
 * Turns taps on a bookshelf title's cover or action button into an action. Depending on the theme
 * setting and the title's stored download status, a tap opens a detail screen, starts a purchase
 * or download, opens the unpacked title, or downloads an update. The no-argument-view onClick may
 * first ask for confirmation, then the three-argument onClick records the tab state and current
 * checksum in shared statics and dispatches. Downloads go through storePreDownloadData, which
 * saves the prior status, marks the title in progress and writes its database row, then either
 * fetch a URL on a background task or call startDownload, which hands the title to
 * DownloadService. Per-title flags live in the activity's preferences under keys ending in the
 * title ID.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.purchase.PendingPurchases;
import net.dravafen.papertrell.purchase.PurchaseHandler;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.util.DownloadResultReceiver;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

public class AppClickListener implements View.OnClickListener {
    /**
     * Values for btnType. They only change behaviour when the status is ACTION_FILE_UPDATE: the
     * container opens the current copy and the button downloads the update.
     */
    public static final int BTN_TYPE_CONTAINER = 0x00FF0000;
    public static final int BTN_TYPE_BUTTON = 0x00FF0001;

    private static int MAX_DOWNLOAD_PROCESS = 1;

    private static final int COLOR_DOWNLOAD_BTN_BG = Color.parseColor("#BBC3CD");
    private static final int COLOR_OPEN_BTN_ = Color.parseColor("#000000");
    private static final int COLOR_UPDATE_BTN_ = Color.parseColor("#FF6633");
    private static final String TAG = AppClickListener.class.getName();

    /**
     * Static, so it is shared by every listener. renameTitleIdDirectory sets it first to the
     * title's folder and then to that folder's first entry.
     */
    public static String dirpath = "";

    private Context mContext;

    private PapyrusBaseLibraryActivity papyrusBaseLibrary;
    private BookView.BookViewListener bookViewListener;
    /**
     * Keyed by title ID. startDownload puts a new receiver for each started download, replacing
     * any earlier one for the same title, so the map holds at most one receiver per title.
     */
    public static HashMap<String, DownloadResultReceiver> receiverMap = new HashMap<>();

    private BookView bookView;
    private ProgressDialog pdLoader;
    private int btnType;
    private TitleObject titleObject;
    private boolean isFromLibrary;

    private boolean isUpdate = false;

    /**
     * Status to restore if fetching the URL fails. It is -1 until storePreDownloadData or
     * updateBook sets it: 0 for a fresh download, 4 for an update.
     */
    private int fileStatusBeforeAction = -1;

    /**
     * Set from the tap in the non-details branch of dispatch. installBook passes it on to
     * startDownload.
     */
    private Boolean isSample = false;
    /**
     * Recomputed on every tap from the stored zip status. It is true only when that status is 1,
     * which insertOrUpdate writes for a sample download.
     */
    boolean isSampleclickExist = false;
    private String progressMsgPrefix = "";

    /**
     * Each title unpacks to this root plus <titleID>/<checksum>/. RunApplicationAsynch reads
     * app.xml or sampleapp.xml from there.
     */
    private String UNZIP_LOCATION = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator;

    private FrameLayout flCover;
    private boolean isActivityActive;

    public AppClickListener(Context context, TitleObject titleObject, int btnType, boolean isFromLibrary,
                            FrameLayout flCover, BookView.BookViewListener bookViewListener) {

        this.titleObject = titleObject;
        // Logs the sample checksum. Because of that, a null titleObject fails here before anything
        // is stored.
        Utils.Logv("APPCLICKCHECKSUM", "checksum" + titleObject.getSampleTitleChecksum());

        this.isFromLibrary = isFromLibrary;
        mContext = context;
        // Throws ClassCastException unless the context is a PapyrusBaseLibraryActivity.
        // Preferences, the view model and purchase handling all depend on this cast.
        papyrusBaseLibrary = (PapyrusBaseLibraryActivity) context;

        this.btnType = btnType;
        this.flCover = flCover;
        this.bookViewListener = bookViewListener;
    }

    /**
     * Swaps the title this listener acts on. Code that reads the field later sees the new object,
     * for example OpenBookDetailAsync and RunApplicationAsynch.
     */
    public void updateTitleObject(TitleObject titleObject) {
        this.titleObject = titleObject;
    }

    /**
     * Must run before any tap, since most paths dereference bookView. The actionButton argument is
     * not used. The button is drawn with initFirstTime set to true.
     */
    public void initViews(View bookView, View actionButton) {
        this.bookView = (BookView) bookView;

        DownloadService.isPending(titleObject.getTitleID());
        setButtonStatusUI(titleObject.getDownloadStatus(), true);
    }

    @Override
    public void onClick(View v) {

        if (bookView != null) {
            bookView.invalidate();
            bookView.requestLayout();
        }
        if (v != null) {
            // A stored zip status of 1 means the sample is on disk, so the tap counts as a sample
            // tap. Status 0, or -1 when no record exists, means the full title.
            if (getZipstatus() == 1) {
                isSampleclickExist = true;
            } else {
                isSampleclickExist = false;
            }
            Utils.Logv("Check", "isSampleclickExist called -- " + v.getId());
            // Example: the flag is on, the status is 2, CURRENT_BOOK_ID is "A" and this title is
            // "B", so the dialog shows. If CURRENT_BOOK_ID is empty or equals this title's ID (in
            // any case), dispatch happens at once.
            if (PapyrusConst.IS_FOR_ALL_TITLES && 2 == titleObject.getDownloadStatus() && !PapyrusConst.CURRENT_BOOK_ID.equalsIgnoreCase("") && !PapyrusConst.CURRENT_BOOK_ID.equalsIgnoreCase(titleObject.getTitleID())) {

                new ShowAlert(mContext, "You will be leaving the " +
                        PapyrusConst.APP_NAME +
                        " App. Do you wish to continue?", "OK", "Cancel", "Open Book", new ShowAlert.ShowAlertListener() {
                    @Override
                    public void onPositiveBtnClicked() {
                        PapyrusConst.GO_TO_HOME_ACTIVITY = true;
                        PapyrusConst.IS_FOR_ALL_TITLES = false;
                        onClick(v, btnType, isSampleclickExist);
                    }

                    @Override
                    public void onNegativeBtnClicked() {
                    }
                });


            } else {

                onClick(v, btnType, isSampleclickExist);
            }
        }

    }

    private int getZipstatus() {
        // Parses the third field of the stored status record for this title. It returns -1 when
        // the record is empty or that field is empty. A non-numeric field throws
        // NumberFormatException.
        String[] downloadedBooksStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
        if (downloadedBooksStatus.length > 0)
            if (!downloadedBooksStatus[2].equals("")) {
                return Integer.parseInt(downloadedBooksStatus[2]);
            }
        return -1;
    }

    /**
     * Dispatches a tap after any confirmation. First it writes the library tab state (2 for
     * sample, 0 for full) and picks CURRENT_BOOK_CHECKSUM. Then it either opens the detail screen,
     * or acts on the download status. That second path only runs if no download is pending and no
     * purchase is waiting to be pushed.
     */
    public void onClick(final View v, int btnType, boolean isSampleClicked) {

        Utils.Logv("Check", "sample called -- " + isSampleClicked);

        String[] downloadedBooksStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
        if (bookView != null) {
            bookView.invalidate();
            bookView.requestLayout();

        }
        if (isSampleClicked) {
            SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.LIBRARY_TAB_STATE, String.valueOf(2));

            // RunApplicationAsynch builds the XML path from CURRENT_BOOK_CHECKSUM. The stored
            // checksum, when present, therefore decides which folder opens; the sample checksum
            // from the title metadata is only the fallback.
            String checkSum = downloadedBooksStatus[1];
            if (checkSum != null && !checkSum.isEmpty()) {
                PapyrusConst.CURRENT_BOOK_CHECKSUM = checkSum;
            } else {
                PapyrusConst.CURRENT_BOOK_CHECKSUM = titleObject.getSampleTitleChecksum();
            }

        } else {

            SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.LIBRARY_TAB_STATE, String.valueOf(0));

            // Same choice as the sample branch, but the fallback is the full book checksum.
            String checkSum = downloadedBooksStatus[1];
            if (checkSum != null && !checkSum.isEmpty()) {
                PapyrusConst.CURRENT_BOOK_CHECKSUM = checkSum;
            } else {
                PapyrusConst.CURRENT_BOOK_CHECKSUM = titleObject.getBookChecksum();
            }


        }

        Utils.Logd(TAG, TAG + " clicked book status is:" + titleObject.getDownloadStatus() + " & name :" + titleObject.getTitleName());
        // Details mode does not apply on BookDetailActivity itself. Taps there fall through to the
        // download, read or update logic.
        if (BookShelfTheme.TITLE_CLICK_ACTION == BookShelfTheme.EnumClickAction.OPEN_DETAILS &&
                !mContext.getClass().getName().equals(BookDetailActivity.class.getName())) {
            // Utils.doExecuteOnExecutor chooses between the shared thread pool and AsyncTask's
            // default executor.
            if (Utils.doExecuteOnExecutor()) {
                new OpenBookDetailAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new OpenBookDetailAsync().execute();
            }
        } else {
            this.isSample = isSampleClicked;

            // A tap is ignored while this title's download is pending.
            if (DownloadService.isPending(titleObject.getTitleID())) {
                return;
            }

            // A stored but unpushed purchase wins over the status switch. The view is set to
            // status 0, the push is started if needed, and dispatch stops.
            if (pushPeningPurchaseInfo()) {
                return;
            }

            switch (titleObject.getDownloadStatus()) {
                case PapyrusConst.ACTION_FILE_DOWNLOAD:
                    // Without a network the helper shows a toast and the tap ends here.
                    if (!Utils.checkNetworkAndShowToast(mContext, true)) return;
                    // Bundled titles skip the forced login. For others, the login screen gets a
                    // NAVIGATION_URL bundle built from this title's ID.
                    if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.DOWNLOAD) && !BookView.isBundledBook(titleObject, mContext)) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("NAVIGATION_URL",
                                Uri.parse("papertrell://navigatetotitle/" +
                                        titleObject.getTitleID()));
                        CustomBookShelfUtils.showLoginScreen(mContext, bundle);
                    } else {
                        // Any exception from the buy or download flow is logged twice and not
                        // rethrown.
                        try {
                            buyBook(isSampleClicked);
                        } catch (Exception ex) {
                            Utils.Loge("DOWNLOAD FAILED", "DOWNLOAD FAILED BECAUSE " + ex.getMessage());
                            Utils.Loge("DOWNLOAD FAILED", "DOWNLOAD FAILED BECAUSE " + ex);
                        }
                    }

                    break;

                case PapyrusConst.ACTION_FILE_READ:
                    // Opening also needs login unless the title is bundled. Here the login screen
                    // gets no bundle.
                    if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.OPENTITLE) && !BookView.isBundledBook(titleObject, mContext)) {
                        CustomBookShelfUtils.showLoginScreen(mContext, null);

                    } else {
                        readBook(isSampleClicked);
                    }
                    break;

                case PapyrusConst.ACTION_FILE_UPDATE:
                    // Any other btnType leaves an update-available title untouched.
                    if (btnType == AppClickListener.BTN_TYPE_CONTAINER) {
                        readBook(isSampleClicked);
                    } else if (btnType == AppClickListener.BTN_TYPE_BUTTON) {
                        updateBook(isSampleClicked);
                    }
                    break;


            }
        }


    }

    public boolean pushPeningPurchaseInfo() {
        // An empty stored value means nothing is pending and the method returns false. Otherwise
        // it returns true, so the caller stops. The push to the server starts only when one is not
        // already running for this title, so repeated taps do not send it twice.
        String storeData = PendingPurchases.getStoreData(mContext, titleObject.getTitleID());
        if (!storeData.equals("")) {
            String purchaseToken = PendingPurchases.getPurchaseToken(mContext, titleObject.getTitleID());
            // Requires initViews to have set bookView.
            bookView.updateUI(0, isFromLibrary, true);

            if (!PendingPurchases.isPushingData(mContext, titleObject.getTitleID())) {
                PurchaseHandler purchaseHandler = new PurchaseHandler((PapyrusBaseLibraryActivity) papyrusBaseLibrary, bookView, null);
                purchaseHandler.pushDataToServer(storeData, "", titleObject.getTitleID(), "", false, purchaseToken);
            }
            return true;
        }
        return false;
    }

    private void updateBook(boolean isSampleclicked) {

        // Update flow: it needs the network and, unless the title is bundled, login. It sets
        // isUpdate and a pre-action status of 4, then clears the WebView cache. It then starts a
        // download with no URL, so a fresh one is fetched, and calls renameTitleIdDirectory. The
        // download runs asynchronously, so the rename happens before it finishes.
        if (!Utils.checkNetworkAndShowToast(mContext, true)) return;
        if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.DOWNLOAD) && !BookView.isBundledBook(titleObject, mContext)) {
            CustomBookShelfUtils.showLoginScreen(mContext, null);
        } else {
            this.isUpdate = true;
            this.fileStatusBeforeAction = 4;
            WebView clearCacheAdBlocker = new WebView(mContext);

            // WebView caches are shared by the whole app, so this clears cached resources for
            // every WebView, not only this new one.
            clearCacheAdBlocker.clearCache(true);
            downloadBook(null, isSampleclicked);
            this.renameTitleIdDirectory(isSampleclicked);
        }

    }


    public void renameTitleIdDirectory(boolean isSampleClicked) {

        // Sets the static dirpath to <base>/<titleID> and lists it. If there is no entry,
        // bookappdir stays empty, the File check below fails and nothing is renamed.
        dirpath = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "" + File.separator + "" + titleObject.getTitleID();
        String bookappdir = "";

        File[] files = Utils.getDirectoryList(dirpath);
        if (files != null && files.length > 0) {
            Utils.Logv("CACHE", "file name --> " + files[0]);
            bookappdir = files[0].toString();
        } else {
            Utils.Logv("CACHE", "file name --> " + "length is zero ");
        }

        // Calls isSampleChecksumfolder for this title and ignores the result.
        Utils.isSampleChecksumfolder((PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
        Utils.Logv("CACHE", "bookappdir --> " + bookappdir);
        dirpath = bookappdir;


        File file = new File(bookappdir);
        if (file.exists()) {

            Utils.Logv("CACHE", "path --> " + dirpath);
            file.renameTo(new File(dirpath));

        }
    }

    /**
     * only update with new url which is available only for update case. all
     * other call should not pass the url.
     *
     * @param preExistingUrl This will be passed when the downloading url
     *                       must be preserved(For eg: in case of updating the file).
     */

    public void downloadBook(String preExistingUrl, boolean isSample) {
        // Returns before touching any status if this title's download is already pending.
        Utils.Logv("MEMORY", "downloadUrl --> " + preExistingUrl);
        if (DownloadService.isPending(titleObject.getTitleID())) {
            return;
        }
        // A given URL is stored on the title and the download starts at once with action 100. A
        // null URL makes GetDownloadUrlAsynch fetch one first.
        if (preExistingUrl != null) titleObject.setBookDownloadUrl(preExistingUrl);
        // Runs before either branch, so the title already shows as downloading while the URL is
        // fetched. A failed fetch later undoes this through rollBackDownloadFailure.
        this.storePreDownloadData(isSample);

        if (preExistingUrl == null) {
            try {
                AsyncTaskExecutor.executeConcurrently(new GetDownloadUrlAsynch(isSample), titleObject);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                startDownload(titleObject, 100, isSample);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public void installBook() {
        // Does the same bookkeeping as a fresh full download. With action 101, startDownload only
        // shows the waiting screen when other files are downloading, and then returns without
        // starting the service.
        if (DownloadService.isPending(titleObject.getTitleID())) {
            return;
        }
        this.storePreDownloadData(false);
        try {
            startDownload(titleObject, 101, isSample);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The order matters: rollback needs the pre-action status saved first. Then the per-title
     * cancel flag is cleared and the title moves to status 1 (fresh) or 5 (update). Finally the
     * database row is written and the status goes to preferences and the database. Example: a
     * fresh download stores 0 and sets 1, while after updateBook it stores 4 and sets 5.
     */
    public void storePreDownloadData(boolean isSample) {

        // Without the update flag, the status to restore on failure is 0.
        if (!this.isUpdate) this.fileStatusBeforeAction = 0;
        this.setStatusBeforeDownload(this.fileStatusBeforeAction);

        this.setCancelDownload(false, titleObject.getTitleID());

        this.setCurrProgressType(0);

        if (!this.isUpdate) {
            titleObject.setDownloadStatus(1);
            setButtonStatusUI(1, false);
        } else {
            titleObject.setDownloadStatus(5);
            setButtonStatusUI(5, false);
        }
        insertOrUpdate(titleObject, isSample);
        this.updateFileData(titleObject.getTitleID(), titleObject.getDownloadStatus());
    }

    /********************
     * the methods which fires when the user click on button
     *********************/

    private void readBook(boolean isSampleclicked) {
        // Clearing these per-title keys makes later reads of cancel and status fall back to their
        // defaults, false and 0.
        deletePreference(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_CANCELDOWNLOAD
                + "." + titleObject.getTitleID());
        deletePreference(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS
                + "." + titleObject.getTitleID());

        // Publishes this title as the current book in shared statics. RunApplicationAsynch and
        // Utils.storeCurrBookDetails read these values.
        PapyrusConst.CURRENT_BOOK_ID = titleObject.getTitleID();
        PapyrusConst.CURRENT_TITLE_TYPE = titleObject.getTitleType();
        // APP_NAME becomes the title name. The confirmation dialog in onClick uses it in its
        // message.
        PapyrusConst.APP_NAME = titleObject.getTitleName();
        PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;

        System.gc();


        // The loader stays up until RunApplicationAsynch finishes and calls dismissLoader.
        this.showLoader("", "Opening app...");
        CustomBookShelfUtils.trackBookShelfEvent(titleObject, "USER_EVENTS",
                "Opened Title", 0L, mContext);
        // Copies the checksum chosen during dispatch.
        PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = PapyrusConst.CURRENT_BOOK_CHECKSUM;
        if (Utils.doExecuteOnExecutor()) {
            new RunApplicationAsynch(isSampleclicked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new RunApplicationAsynch(isSampleclicked).execute();
        }
    }

    /**
     * Creates the dialog once and reuses it. After dismissLoader clears it, the next call creates
     * a new one.
     */
    public void showLoader(String title, String msg) {

        if (pdLoader == null) {
            pdLoader = Utils.getNewProgressDialog(mContext, "", false, true);

        }
        if (pdLoader != null) {
            pdLoader.setTitle(title);
            pdLoader.setMessage(msg);
            pdLoader.show();
        }

    }

    private void hideLoader() {
        // Skips dismissing when the activity is destroyed. Unlike dismissLoader, it keeps the
        // dialog instance for reuse.
        if (mContext != null && !((Activity) mContext).isDestroyed()) {

            if (pdLoader != null) {
                pdLoader.dismiss();
            }
        }
    }

    private void dismissLoader() {

        // Dismisses the dialog and drops it, so showLoader builds a fresh one next time.
        if (pdLoader != null) {
            pdLoader.dismiss();
            pdLoader = null;
        }
    }

    /**
     * Update button status
     *
     * @param status
     * @param initFirstTime only true when setting ui at initial stage
     */
    private void setButtonStatusUI(int status, boolean initFirstTime) {
        // Every status change goes to the view through the custom-shelf method.
        setCustomShelfDownloadBtnStatusUI(status, initFirstTime);
    }

    private void buyBook(boolean isSample) {
        // The BookView decides between buying and downloading; this listener only passes the
        // sample flag.
        bookView.downloadOrBuyBook(isSample);
    }

    /**
     * ui and other function change in case we have custom bookshelf view
     *
     * @param status
     * @param initFirstTime only true when setting ui at initial stage
     */
    private void setCustomShelfDownloadBtnStatusUI(final int status, final boolean initFirstTime) {


        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread through runOnUiThread, so callers may call it from any
                // thread. bookView must already be set by initViews.
                Utils.Logd(TAG, " setting button status " + status + " for book :" + titleObject.getTitleName());
                bookView.updateUI(status, isFromLibrary, initFirstTime);
            }

        });
    }

    /**
     * Action 100 needs a non-empty download URL and returns quietly without one. If
     * DownloadService already has files queued, the view shows its waiting screen. Action 101
     * stops at that point. Otherwise the title, action, sample flag and a new receiver are sent to
     * DownloadService.
     */
    public void startDownload(TitleObject titleObject, int action, boolean isSampleclicked)
            throws Exception {
        Utils.Logd("download url", "download url:" + titleObject.getBookDownloadUrl());
        if ((titleObject.getBookDownloadUrl() == null || titleObject.getBookDownloadUrl().equals("")) &&
                action == 100) {
            return;
        }

        if (!DownloadService.getDownloadingFiles().isEmpty()) {
            bookView.showWaitingScreen();
        }

        if (action == 101) {
            return;
        }


        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra("titleObject", titleObject);
        intent.putExtra("actionType", action);

        // The receiver is built with the application context and the title ID. It gets the
        // BookView listener only when the constructor was given one.
        DownloadResultReceiver mReceiver = new DownloadResultReceiver(
                null, mContext.getApplicationContext(), titleObject.getTitleID());
        if (bookViewListener != null)
            mReceiver.setBookViewListener(bookViewListener);
        // Registering under the title ID replaces the receiver of any earlier download of this
        // title.
        receiverMap.put(titleObject.getTitleID(), mReceiver);
        intent.putExtra("resultReceiver", mReceiver);
        intent.putExtra("sampleExist", isSampleclicked);
        mContext.startService(intent);
    }

    private String[] getDownloadUrl(String bookID, boolean isSampleClicked) {
        // Reads four nodes from the XML response in this order: StatusCode, Status, Message,
        // TitleZipfile. Index 2 is therefore the server message and index 3 the zip URL. It
        // returns null when no response arrives. The stream is closed after parsing.
        InputStream response = SocialLayer.getDownloadUrl(bookID, MBConst.ACCESS_TOKEN, isSampleClicked);
        String[] resp = null;
        if (response != null) {
            resp = XMLUtils.getDocNodeValue(response, new String[]{"StatusCode",
                    "Status", "Message", "TitleZipfile"}, false);

            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Utils.Logd("download url", "download url : null");
        return resp;
    }


    public void deleteTitleIdDirectory() {
        Utils.Logv("XYZ", "deleteTitleIdDirectory --> " + "");
        // The path is <base>/<titleID>old, with no separator before "old". File.delete only
        // removes files and empty directories, so a non-empty directory stays.
        String path = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "" + File.separator + "" + titleObject.getTitleID() + "" + "old";
        File file = new File(path);
        Utils.Logv("XYZ", "deleteTitleIdDirectory --> " + file.exists());
        if (file.exists())
            file.delete();

    }


    private void updateBooksInOtherViews(final int status) {
        // Sends a status to every BookView for this title: each one in the store map and the one
        // in the library map. Each gets isFromLibrary false and initFirstTime true.
        if (StoreListView.mapBookViews != null) {
            List<BookView> list = StoreListView.mapBookViews.get(titleObject.getTitleID());
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    BookView view = list.get(i);
                    view.updateUI(status, false, true);
                }
            }
        }

        if (LibraryAdapter.mapBookViews != null) {
            BookView view = LibraryAdapter.mapBookViews.get(titleObject.getTitleID());
            if (view != null) view.updateUI(status, false, true);
        }
    }

    private void insertOrUpdate(TitleObject titleObject, boolean isSample) {

        // Builds a Books row and stores it through the view model with true as its second
        // argument. A sample tap with a sample checksum gives zip status 1 and that checksum. Any
        // other case gives 0 and the book checksum. Null fields become "NoUpdate", and the date,
        // price and splash image are always "NoUpdate". Example: a sample tap with no sample
        // checksum stores zip status 0 and the book checksum.
        int zipStatus = 0;
        String Checksum;
        if (isSample && titleObject.getSampleTitleChecksum() != null) {
            Checksum = titleObject.getSampleTitleChecksum();
            // getZipstatus later reads this 1 to treat taps on the title as sample taps.
            zipStatus = 1;
            Utils.Logv("APPCLICKLIS", "ZIP_STATUS" + 1);
            Utils.Logv("APPCLICKLIS", "isSample" + isSample);
            Utils.Logv("APPCLICKLIS", "Checksum" + titleObject.getSampleTitleChecksum());

        } else {
            Checksum = titleObject.getBookChecksum();
            zipStatus = 0;
            Utils.Logv("APPCLICKLIS", "ZIP_STATUS" + 0);
            Utils.Logv("APPCLICKLIS", "isSample" + isSample);
            // Both branches log the sample checksum, even when the book checksum was chosen.
            Utils.Logv("APPCLICKLIS", "Checksum" + titleObject.getSampleTitleChecksum());

        }

        Books book = new Books();
        if (titleObject.getTitleID() != null) {
            book.setBookID(titleObject.getTitleID());
        }
        if (titleObject.getTitleName() != null) {
            book.setBookName(Encoder.utf8Encode(titleObject.getTitleName()));
        } else {
            book.setBookName("NoUpdate");
        }
        if (titleObject.getTitleImage() != null) {
            book.setImgUrl(titleObject.getTitleImage());
        } else {
            book.setImgUrl("NoUpdate");
        }

        if (titleObject.getCdnTitleImage() != null && !titleObject.getCdnTitleImage().equals("")) {
            book.setCdnUrl(titleObject.getCdnTitleImage());
        } else {
            book.setCdnUrl("NoUpdate");

        }
        if (titleObject.getBookDownloadUrl() != null) {
            book.setZipUrl(titleObject.getBookDownloadUrl());
        } else {
            book.setZipUrl("NoUpdate");
        }
        // The database row takes the status that storePreDownloadData has just set (1 or 5).
        book.setZipStatus(zipStatus);

        book.setDownloadStatus(titleObject.getDownloadStatus());
        if (Checksum != null) {
            book.setDownloadedChecksum(Checksum);
        } else {
            book.setDownloadedChecksum("NoUpdate");
        }
        book.setBookImageCheckSum(titleObject.getImageChecksum());

        book.setBookVersion("1.");
        book.setTitleType(titleObject.getTitleType());

        book.setDownloadedDateTime("NoUpdate");
        book.setTitlePrice("NoUpdate");
        book.setSplashImage("NoUpdate");

        // Purchase status -2 is also used by the other updateFileData.
        book.setTitlePurchaseStatus(-2);

        papyrusBaseLibrary.booksViewModel.insertBook(book, true);
    }

    /**
     * Fetches the zip URL off the main thread and stores it on the given title. Then, on the main
     * thread, it either shows an error and rolls back, or starts the download with action 100.
     */
    private class GetDownloadUrlAsynch extends AsyncTask<TitleObject, String, TitleObject> {

        private String errorMessage = null;
        private boolean isSampleExists;

        private GetDownloadUrlAsynch(boolean isSampleExisis) {
            isSampleExists = isSampleExisis;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Shows the first published string as a toast.
            Utils.showToast(mContext, values[0]);
        }

        @Override
        protected TitleObject doInBackground(TitleObject... params) {
            String[] downloadUrl = getDownloadUrl(params[0].getTitleID(), isSampleExists);
            // No response gives the generic error text.
            if (downloadUrl == null) {
                this.errorMessage = "Some Error occured!";
                return params[0];
            }
            // An empty TitleZipfile is an error: the server message is shown when present, and the
            // generic text otherwise. The empty URL is still stored on the title.
            String buyUrl = downloadUrl[3];
            if (buyUrl.equals("")) {
                if (downloadUrl[2].equals(""))
                    errorMessage = "Some Error occured!";
                else
                    errorMessage = downloadUrl[2];

            }
            params[0].setBookDownloadUrl(buyUrl);
            return params[0];
        }

        @Override
        protected void onPostExecute(TitleObject result) {
            super.onPostExecute(result);
            if (errorMessage != null) {
                Utils.showToast(mContext, errorMessage);
                // Restores the status saved by storePreDownloadData, so the button returns to its
                // state before the tap.
                rollBackDownloadFailure(result);
            } else {
                try {

                    // Any exception is printed and not rethrown, so the title keeps its
                    // in-progress status.
                    startDownload(result, 100, isSampleExists);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Restore the status from before the download in the book model, db and UI
     *
     * @param titleObject
     */
    private void rollBackDownloadFailure(TitleObject titleObject) {
        // The field's status is restored from the pre-download preference. Then the passed title's
        // ID and status go to preferences and the database. When the task was started with this
        // listener's current title, both are the same object.
        this.titleObject.setDownloadStatus(getStatusBeforeDownload());
        updateFileData(titleObject.getTitleID(), titleObject.getDownloadStatus());
        papyrusBaseLibrary.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // This runs on the UI thread, so setButtonStatusUI posts one more runnable.
                setButtonStatusUI(titleObject.getDownloadStatus(), false);
            }
        });
    }

    public void updateFileData(String titleId, int downloadStatus) {
        Utils.Logd(TAG, " updaging book : id:" + titleId + " with status:" + downloadStatus);
        // Writes the status to both preferences and the database, so the two copies stay in step.
        setFileDownloadStatus(titleId, downloadStatus);
        papyrusBaseLibrary.booksViewModel.updateDownloadStatus(downloadStatus, titleId);
    }

    public void updateFileData(TitleObject titleObject) {
        // Writes a row with the full checksum and price. The zip URL is always "NoUpdate" and the
        // zip status -2, unlike insertOrUpdate.
        Books book = new Books();
        book.setBookID(titleObject.getTitleID());
        book.setBookName(Encoder.utf8Encode(titleObject.getTitleName()));
        if (!TextUtils.isEmpty(titleObject.getCdnTitleImage()))
            book.setCdnUrl(titleObject.getCdnTitleImage());
        else
            book.setCdnUrl("NoUpdate");
        book.setImgUrl(titleObject.getTitleImage());
        book.setDownloadedChecksum(titleObject.getBookChecksum());
        book.setBookImageCheckSum(titleObject.getImageChecksum());
        book.setTitlePrice(titleObject.getPrice());
        book.setDownloadStatus(titleObject.getDownloadStatus());
        book.setDownloadedDateTime("NoUpdate");
        book.setZipUrl("NoUpdate");
        book.setSplashImage("NoUpdate");
        book.setZipStatus(-2);
        book.setTitlePurchaseStatus(-2);

        papyrusBaseLibrary.booksViewModel.insertBook(book, true);
    }

    /**
     * Records the analytics event off the main thread. It then opens the detail screen for this
     * title on the main thread, passing the cover view.
     */
    private class OpenBookDetailAsync extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            CustomBookShelfUtils.trackBookShelfEvent(titleObject, "USER_EVENTS",
                    "Opened Title Detail Screen", 0L, mContext);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CustomBookShelfUtils.startDetailViewActivity(mContext,
                    titleObject.getTitleID(), titleObject, flCover);
        }
    }

    /**
     * Passes download progress on to the view; initViews must have run first.
     */
    public void setProgress(int progress) {
        bookView.setProgress(progress);
    }

    public void setIsFileDownloading(boolean isFileDownloading) {
        SharedPreferences preferences = papyrusBaseLibrary.papyrusPrefs;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(
                PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOADING,
                isFileDownloading);
        // commit writes synchronously, so the getter sees the value at once.
        editor.commit();
    }

    public boolean getIsFileDownloading() {
        SharedPreferences preferences = papyrusBaseLibrary.papyrusPrefs;
        return preferences.getBoolean(
                PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOADING,
                false);
    }

    /**
     * Key is the status prefix, a dot and the book ID. getFileDownloadStatus returns 0 when the
     * key is absent.
     */
    public void setFileDownloadStatus(String bookId, int downloadStatus) {
        SharedPreferences preferences = papyrusBaseLibrary.papyrusPrefs;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS
                + "." + bookId, downloadStatus);
        editor.commit();
    }

    public int getFileDownloadStatus(String bookId) {
        SharedPreferences preferences = papyrusBaseLibrary.papyrusPrefs;
        return preferences.getInt(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS
                + "." + bookId, 0);
    }

    /**
     * Per-title cancel flag with the same key layout. It reads false when the key is absent, for
     * example after readBook deletes it.
     */
    public void setCancelDownload(boolean cancelDownload, String bookId) {
        SharedPreferences preferences = papyrusBaseLibrary.papyrusPrefs;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_CANCELDOWNLOAD
                + "." + bookId, cancelDownload);
        editor.commit();
    }

    public boolean getCancelDownload(String bookId) {
        SharedPreferences preferences = papyrusBaseLibrary.papyrusPrefs;
        return preferences.getBoolean(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_CANCELDOWNLOAD
                + "." + bookId, false);
    }

    /**
     * Any exception is swallowed, so a failed removal goes unreported.
     */
    public void deletePreference(String key) {
        try {
            SharedPreferences preferences = papyrusBaseLibrary.papyrusPrefs;
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.commit();
        } catch (Exception ex) {

        }
    }

    public void setIsDownloadActivityActive(boolean isDownloadActivityActive) {
        SharedPreferences preferences = papyrusBaseLibrary.papyrusPrefs;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(
                PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOADACTIVITY_ACTIVE,
                isDownloadActivityActive);
        editor.commit();
    }

    public boolean getIsDownloadActiviyActive() {
        SharedPreferences preferences = papyrusBaseLibrary.papyrusPrefs;
        return preferences.getBoolean(
                PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOADACTIVITY_ACTIVE,
                false);
    }

    /**
     * The key is built from the title this listener holds, not from a parameter.
     * getStatusBeforeDownload returns 0 if it was never written.
     */
    public void setStatusBeforeDownload(int downloadStatus) {
        SharedPreferences preferences = papyrusBaseLibrary.papyrusPrefs;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("papyrus.preferences.file.predownloadstatus_" + titleObject.getTitleID(),
                downloadStatus);
        editor.commit();
    }

    public int getStatusBeforeDownload() {
        SharedPreferences preferences = papyrusBaseLibrary.papyrusPrefs;
        return preferences.getInt(
                "papyrus.preferences.file.predownloadstatus_" + titleObject.getTitleID(), 0);
    }

    private void setCurrProgressType(int zero) {
    }

    /**
     * Prepares and launches the opened title off the main thread. It clears the openedBooks
     * preferences, loads the sample or full app XML and sets IS_EPUB_BOOK from the starting
     * component. It then stores the current book details and reads the home-component properties.
     * On the main thread it starts the home component and dismisses the loader.
     */
    public class RunApplicationAsynch extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

        boolean isSampleclicked = false;

        public RunApplicationAsynch(boolean isSampleclicked) {
            this.isSampleclicked = isSampleclicked;
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(
                Void... params) {
            ArrayList<HashMap<String, String>> propMap = null;

            SharedPreferences openedBookPreferences = mContext
                    .getSharedPreferences("openedBooks", Context.MODE_PRIVATE);
            SharedPreferences.Editor openeBookditor = openedBookPreferences
                    .edit();
            // Wipes every entry in openedBooks before each open.
            openeBookditor.clear();
            openeBookditor.commit();

            // Example path: root + "T1/" + checksum "c9" + "/sampleapp.xml" for a sample, or
            // "/app.xml" for a full title. The checksum is the one chosen during dispatch.
            if (isSampleclicked) {
                PapyrusBaseLibraryActivity.CreateXMLDoc(UNZIP_LOCATION
                        + titleObject.getTitleID() + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/sampleapp.xml");
            } else {
                PapyrusBaseLibraryActivity.CreateXMLDoc(UNZIP_LOCATION
                        + titleObject.getTitleID() + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/app.xml");
            }

            try {
                String nodeName = PapyrusBaseLibraryActivity
                        .getStartingComponent(mContext);
                // The book is EPUB only when the starting component is "FF05", in any case. An
                // XPath error also leaves it false.
                if (nodeName != null && !nodeName.equals("")
                        && nodeName.equalsIgnoreCase("FF05"))
                    PapyrusConst.IS_EPUB_BOOK = true;
                else
                    PapyrusConst.IS_EPUB_BOOK = false;
            } catch (XPathExpressionException e1) {
                e1.printStackTrace();
                PapyrusConst.IS_EPUB_BOOK = false;
            }

            Utils.storeCurrBookDetails(mContext,
                    PapyrusConst.CURRENT_BOOK_ID,
                    PapyrusConst.APP_NAME, PapyrusConst.CURR_BOOK_XML_LOC,
                    false);
            try {
                // If this throws, propMap stays null. onPostExecute then only dismisses the loader
                // and nothing is launched.
                propMap = PapyrusBaseLibraryActivity
                        .getHomeComponentProperties(mContext);
            } catch (XPathExpressionException e) {

                e.printStackTrace();
            }

            return propMap;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> propMap) {
            super.onPostExecute(propMap);
            if (propMap != null)

                PapyrusBaseLibraryActivity.startHomeComponent(mContext, propMap);
            // Dismisses the loader whether or not launch happened, and drops it, so the next
            // readBook creates a new dialog.
            dismissLoader();
        }
    }
}
