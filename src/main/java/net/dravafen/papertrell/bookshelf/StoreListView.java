/*
 * Feeds BookView cells to a RecyclerView from a list of per-book string maps, looking up each
 * entry's "TitleId" in BookStoreActivity.mapTitles and binding the matching TitleObject. Every
 * bound view is registered in the static mapBookViews under its title ID, and onResume, the
 * progress timer and loadRecentItemsView all work from that shared registry. onResume refreshes
 * each registered view's download status and starts a Timer that fires every 500 ms. Each tick
 * posts to updateHandler, which pushes the values in NotificationHelper.mapProgress to the views
 * of matching titles on the UI thread; onPause stops the timer. The static state is shared by all
 * instances, so the context from the newest constructor call is the one the handler and onResume
 * use.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.util.NotificationHelper;
import net.dravafen.papertrell.utils.Utils;

public class StoreListView extends RecyclerView.Adapter<StoreListView.StoreViewHolder> {
    private final static String TAG = "book shelf adapter";
    private Context mContext;
    private String groupName;
    private ArrayList<HashMap<String, String>> arrBooks;
    /**
     * Static flag, shared by all instances. The list constructor and onResume set it true, and
     * onPause sets it false.
     */
    public static boolean isActive = false;
    /*MultiMap contains list of BookView for particular titleId*/
    public static MultiMap<String, BookView> mapBookViews = new MultiMap<String, BookView>();
    /**
     * At most one progress timer runs, because startProgressTimer cancels any existing timer
     * before it creates a new one.
     */
    private static Timer timerProgress;
    LinkedHashMap<String, TitleObject> mapTitles =
            new LinkedHashMap<String, TitleObject>();
    /**
     * Converts 5 density-independent pixels to whole pixels; at density 2.0 this gives 10. The
     * value is read once when the class loads, so DISPLAY_DENSITY must be set before then.
     */
    private static final int BOOKVIEW_LEFT_SPACE = (int) (5 * PapyrusConst.DISPLAY_DENSITY);
    private String newGroupName;
    private boolean isRecentView = false;
    /**
     * Each constructor call replaces this reference. The handler and onResume use whichever
     * context was stored last, and they skip or fail once it has been collected.
     */
    private static WeakReference<Context> staticContext;

    /**
     * Constructor for the recent-items case. It rebinds already registered views at once and
     * leaves arrBooks null, so getItemCount returns 0 and this adapter creates no cells.
     */
    public StoreListView(Context context, final Boolean isRecent, LinkedHashMap<String, TitleObject> mapTitles) {
        staticContext = new WeakReference<Context>(context);
        this.mContext = context;
        this.mapTitles = mapTitles;
        this.isRecentView = isRecent;
        loadRecentItemsView();
    }

    /**
     * The list must really be an ArrayList because of the cast; any other List type throws
     * ClassCastException. The list is kept by reference, so clearing arrBooks in onDestroy also
     * empties the caller's list.
     */
    public StoreListView(final Context context, final List<HashMap<String, String>> arrBooks,
                         final String groupName) {
        staticContext = new WeakReference<Context>(context);
        this.mContext = context;
        this.groupName = groupName;
        this.arrBooks = (ArrayList<HashMap<String, String>>) arrBooks;
        isActive = true;
    }

    /**
     * Swaps the backing list by reference, using the same ArrayList cast as the constructor. The
     * name goes into newGroupName, and groupName keeps the value set at construction.
     */
    public void refreshStoreList(final List<HashMap<String, String>> arrBooks, String groupName) {
        this.arrBooks = (ArrayList<HashMap<String, String>>) arrBooks;
        this.newGroupName = groupName;
    }

    /**
     * Binds the already registered BookView of each title in mapTitles to that title
     * and refreshes its details and download state.
     */
    private void loadRecentItemsView() {
        for (Map.Entry<String, TitleObject> entry : mapTitles.entrySet()) {
            TitleObject titleObject = entry.getValue();
            if (titleObject != null) {
                BookView bookView = null;
                List<BookView> list = mapBookViews.get(titleObject.getTitleID());
                // A registered view for this title is reused. Titles with no registered view
                // are skipped.
                if (list != null) {
                    for (int index = 0; index < list.size(); index++) {
                        if (list.get(index).getTitleObject().getTitleID().equals(titleObject.getTitleID())) {
                            bookView = list.get(index);
                            break;
                        }
                    }
                }
                if (bookView == null) {
                    continue;
                }
                if (titleObject != null) {
                    // Registers the found view under the title ID again, then refreshes it from
                    // the TitleObject currently held in mapTitles.
                    mapBookViews.put(titleObject.getTitleID(), bookView);
                    bookView.setTitleObject(titleObject);
                    bookView.setBookDetails(titleObject, false);
                    bookView.updateUI(titleObject.getDownloadStatus(), false, true);
                    bookView.setPadding(BOOKVIEW_LEFT_SPACE, 0, 0, 0);
                }
                bookView.requestLayout();
                bookView.invalidate();
            }
        }
    }

    /**
     * If BookStoreActivity.mapTitles is null or has no entry for this "TitleId", the holder's view
     * is left as it was. Otherwise the view is registered in mapBookViews first, so that later
     * progress and status updates reach it, and then it is filled from the title.
     */
    private void loadItems(StoreViewHolder holder, final int position) {
        StoreViewHolder storeViewHolder = holder;
        HashMap<String, String> entry = arrBooks.get(position);
        TitleObject titleObject = BookStoreActivity.mapTitles == null ? null : (BookStoreActivity.mapTitles.get(entry.get("TitleId")));
        if (titleObject != null) {
            BookView bookView = storeViewHolder.getBookView();
            if (titleObject != null) {
                mapBookViews.put(titleObject.getTitleID(), bookView);
                bookView.setTitleObject(titleObject);
                bookView.setBookDetails(titleObject, false);
                bookView.updateUI(titleObject.getDownloadStatus(), false, true);
                bookView.setPadding(BOOKVIEW_LEFT_SPACE, 0, 0, 0);
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is tied to the Looper of the thread
     * that loads this class; the timer thread only sends messages to it. It relays work through
     * runOnUiThread, which requires the stored context to be an Activity.
     */
    private static Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (staticContext != null && staticContext.get() != null) {
                ((Activity) staticContext.get()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For each title ID that has a progress value, every registered view for
                        // that title receives the value. Titles with no registered view are
                        // skipped.
                        for (Map.Entry<String, Integer> pairs : NotificationHelper.mapProgress.entrySet()) {
                            List<BookView> list = mapBookViews.get(pairs.getKey());
                            if (list != null) {
                                for (BookView bookView : list) {
                                    if (bookView != null) {
                                        bookView.setProgress(pairs.getValue());
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Does nothing when no timer is running. After cancel and purge the reference is cleared, so
     * the next startProgressTimer call creates a fresh Timer.
     */
    public static void stopProgressTimer() {
        if (timerProgress != null) {
            timerProgress.cancel();
            timerProgress.purge();
            timerProgress = null;
        }
    }

    private static void startProgressTimer() {
        stopProgressTimer();
        timerProgress = new Timer();
        // The first tick runs immediately (delay 0), and later ticks run every 500 ms on the
        // Timer's own background thread.
        timerProgress.schedule(new TimerTask() {

            @Override
            public void run() {
                updateHandler.sendEmptyMessage(0);
            }
        }, 0, 500);
    }

    /**
     * The context argument is not used. The whole shared registry is emptied, which affects every
     * adapter instance.
     */
    public static void clearPreviousBooks(Context context) {
        if (mapBookViews != null) {
            mapBookViews.clear();
        }
    }

    /**
     * Stops progress polling and tells DownloadService the screen is inactive. Registered views
     * are kept so that onResume can refresh them.
     */
    public static void onPause() {
        isActive = false;
        Utils.Logd(TAG, TAG + "on pause");
        DownloadService.setIsActivityActive(false);
        stopProgressTimer();
    }

    /**
     * Whenever mapBookViews is not empty, staticContext must hold a live
     * PapyrusBaseLibraryActivity, because it is cast once for each view.
     */
    public static void onResume() {
        isActive = true;
        Utils.Logd(TAG, TAG + "on resume books length :" + mapBookViews.size());
        DownloadService.setIsActivityActive(true);
        for (BookView bookView : mapBookViews.values()) {
            String downloadStatus[] = CustomBookShelfUtils.getDownloadedBooksStatus
                    ((PapyrusBaseLibraryActivity) staticContext.get(), bookView.getTitleObject().getTitleID());
            // The first status element must be a decimal integer. Otherwise parseInt throws
            // NumberFormatException, the remaining views are not refreshed and the timer is not
            // started.
            int status = Integer.parseInt(downloadStatus[0]);
            bookView.getTitleObject().setDownloadStatus(status);
            bookView.updateUI(false, true);
        }
        startProgressTimer();
    }

    /**
     * Empties the static registry shared by all instances and, through the shared reference, the
     * list the caller passed in.
     */
    public void onDestroy() {

        if (mapBookViews != null) {
            mapBookViews.clear();
        }
        if (arrBooks != null) {
            arrBooks.clear();

        }
    }

    @Override
    public StoreViewHolder
    onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Each cell is a bare BookView that wraps its width and fills the parent's height.
        // StoreViewHolder relies on the item view being a BookView.
        BookView bookView = new BookView(mContext);
        bookView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new StoreViewHolder(bookView);
    }

    @Override
    public void onBindViewHolder(StoreViewHolder viewHolder, int position) {
        // The tag holds the entry map that was last bound to this view. The reference comparison
        // skips rebinding when the same map object comes back.
        if (viewHolder.itemView.getTag() != arrBooks.get(position)) {
            loadItems(viewHolder, position);
            viewHolder.itemView.setTag(arrBooks.get(position));
        }
    }

    @Override
    public int getItemCount() {
        if (arrBooks != null) {
            return arrBooks.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Each item's ID is its position, so item 3 has ID 3.
        return (long) position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView only reuses a holder at the position
        // it was created for. The tag check in onBindViewHolder therefore compares entries for the
        // same position.
        return position;
    }

    /**
     * The item view passed in must be a BookView, because the constructor casts it.
     */
    class StoreViewHolder extends RecyclerView.ViewHolder {

        private BookView bookView;
        private LinearLayout storeLayout;
        private RelativeLayout rlParent;

        public StoreViewHolder(View itemView) {
            super(itemView);
            bookView = (BookView) itemView;
        }

        public BookView getBookView() {
            return bookView;
        }
    }
}
