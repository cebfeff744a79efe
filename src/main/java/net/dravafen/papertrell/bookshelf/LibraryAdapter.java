/*
 * Binds TitleObject records to BookView cells and keeps three things in step with the screen:
 * paging from the scroll listener, the shared title-to-view map, and a repeating timer that copies
 * download progress onto cells. Attaching to a grid adds the scroll listener and starts the timer;
 * detaching removes the listener and stops the timer. onPause and onResume do the same for the
 * download service flag and the timer. onResume also reloads each title's download and zip state
 * before redrawing, and may drop titles for the downloads or samples tab. onDestroy stops the
 * timer and releases the cells this adapter registered.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.util.NotificationHelper;
import net.dravafen.papertrell.utils.Utils;

/**
 * RecyclerView adapter for the title grid of the library and all-titles screens: one BookView per
 * title. When the user scrolls near the end of the list it asks its OnLoadMoreListener for the
 * next page, once, until setLoaded is called. The static title-to-view map lets the download
 * service and click listeners update the view that shows a title.
 */
public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.LibraryViewHolder> {

    private final static String TAG = "library adapter";
    // Titles left below the last visible one when the next page is asked for
    private static final int VISIBLE_THRESHOLD = 4;
    // Library tabs whose titles are checked against their download state on resume (not All, 1)
    private static final int TAB_DOWNLOADS = 0;
    private static final int TAB_SAMPLES = 2;

    /**
     * Static and public, so every instance shares it. Each title id maps to the BookView bound to
     * it last. Every new adapter clears the map in its constructor.
     */
    public static Map<String, BookView> mapBookViews = new HashMap<String, BookView>();

    private final Context mContext;
    private ArrayList<TitleObject> arrTitles;
    private final boolean isLibrary;
    private final boolean categoriesBook;
    private RecyclerView recyclerView;
    private int padding;

    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Set when a page is asked for and cleared only by setLoaded. While it is true, scrolling asks
     * for nothing, so the listener is called once per page.
     */
    private boolean isLoading = false;

    // Views of this adapter and the title each one shows
    private final WeakHashMap<BookView, String> boundViews = new WeakHashMap<BookView, String>();
    /**
     * A Timer runs its task on its own background thread. The task therefore only posts work to
     * uiHandler, because views may be touched only on the main thread.
     */
    private Timer timerProgress;
    /**
     * Tied to the main looper, so showProgress runs on the UI thread whichever thread posts it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept as a field so the same instance can be removed when the grid changes or the adapter is
     * detached.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            checkLoadMore(view);
        }
    };

    /**
     * @param isLibrary      titles of the user's library: prices are hidden
     * @param categoriesBook the titles of one category, shown in full, so no further page is
     *                       asked for
     * @param padding        space in pixels between two columns, also kept between rows
     */
    public LibraryAdapter(Context context, ArrayList<TitleObject> arrTitles, boolean isLibrary,
                          boolean categoriesBook, RecyclerView recyclerView, int padding) {
        this.mContext = context;
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never see null.
        // The list given is kept, not copied.
        this.arrTitles = arrTitles != null ? arrTitles : new ArrayList<TitleObject>();
        this.isLibrary = isLibrary;
        this.categoriesBook = categoriesBook;
        this.recyclerView = recyclerView;
        this.padding = padding;
        // Clears the registrations of any earlier adapter. This adapter adds its own views later,
        // in onBindViewHolder.
        mapBookViews.clear();
    }

    public LibraryAdapter(Context context, ArrayList<TitleObject> arrTitles, boolean isLibrary,
                          RecyclerView recyclerView, int padding) {
        this(context, arrTitles, isLibrary, false, recyclerView, padding);
    }

    /**
     * Replaces the list shown. The grid is redrawn from it.
     */
    public void setArrTitles(ArrayList<TitleObject> arrTitles) {
        this.arrTitles = arrTitles != null ? arrTitles : new ArrayList<TitleObject>();
        notifyDataSetChanged();
    }

    /**
     * The page asked for has arrived (or will not come): the next scroll to the end may ask again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * After a rotation the screen gives the grid a new layout manager and padding; the column
     * spacing follows the grid's new left padding.
     */
    public void updateView(RecyclerView recyclerView) {
        // The scroll listener moves only when the grid is a different one, so calling this again
        // with the same grid never adds it twice.
        if (this.recyclerView != recyclerView) {
            if (this.recyclerView != null) {
                this.recyclerView.removeOnScrollListener(scrollListener);
            }
            this.recyclerView = recyclerView;
            recyclerView.addOnScrollListener(scrollListener);
        }
        // The grid's left padding becomes the cell spacing. onBindViewHolder gives each cell half
        // of it above and half below.
        padding = recyclerView.getPaddingLeft();
        notifyDataSetChanged();
    }

    private void checkLoadMore(RecyclerView view) {
        // Nothing is asked for while a page is pending, when there is no listener, for a single
        // category, or when PapyrusConst.IS_LOAD_MORE is false.
        if (isLoading || onLoadMoreListener == null || categoriesBook || !PapyrusConst.IS_LOAD_MORE) {
            return;
        }
        // GridLayoutManager extends LinearLayoutManager, so grids pass this check. Any other
        // layout manager gets no paging.
        if (!(view.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int totalItems = getItemCount();
        int lastVisible = ((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition();
        // Example: with 20 titles (positions 0 to 19) and a threshold of 4, a page is asked for
        // once the last visible position reaches 15, because 15 + 4 >= 19.
        if (totalItems > 0 && lastVisible != RecyclerView.NO_POSITION
                && lastVisible + VISIBLE_THRESHOLD >= totalItems - 1) {
            // Set before posting, so scroll events that arrive before the post runs ask for
            // nothing.
            isLoading = true;
            // Called after the current scroll or layout pass, since the listener changes the data.
            final OnLoadMoreListener listener = onLoadMoreListener;
            view.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadMore();
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Takes the grid it is attached to, replacing any grid given to the constructor.
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
        // Attaching counts as the screen being active for downloads, just as refreshTitles does.
        DownloadService.setIsActivityActive(true);
        startProgressTimer();
    }

    /**
     * The grid shows another adapter now (a new tab or filter): this one stops working.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnScrollListener(scrollListener);
        // Without this, the timer would keep posting progress for a grid that no longer shows this
        // adapter.
        stopProgressTimer();
    }

    @Override
    public LibraryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every cell is a BookView. LibraryViewHolder relies on this when it casts its item view
        // back.
        BookView bookView = new BookView(mContext, true);
        bookView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new LibraryViewHolder(bookView);
    }

    @Override
    public void onBindViewHolder(LibraryViewHolder holder, int position) {
        TitleObject titleObject = arrTitles.get(position);
        BookView bookView = holder.getBookView();
        // A null entry leaves a blank cell at its place in the grid.
        if (titleObject == null) {
            bookView.setVisibility(View.INVISIBLE);
            return;
        }
        bookView.setVisibility(View.VISIBLE);

        // A recycled view leaves the entry of the title it showed before.
        String previousTitleId = boundViews.get(bookView);
        // The entry is removed only if it still points at this view, because another view may have
        // been bound to that title since.
        if (previousTitleId != null && mapBookViews.get(previousTitleId) == bookView) {
            mapBookViews.remove(previousTitleId);
        }
        // boundViews holds each view of this adapter once, with its current title. It is a
        // WeakHashMap, so views the grid has let go of drop out without onDestroy.
        boundViews.put(bookView, titleObject.getTitleID());
        mapBookViews.put(titleObject.getTitleID(), bookView);

        bookView.setTitleObject(titleObject);
        bookView.setBookDetails(titleObject, isLibrary);
        bookView.updateUI(titleObject.getDownloadStatus(), isLibrary, true);
        // With padding 16, each cell gets 8 pixels above and 8 below, so rows end up 16 pixels
        // apart, the same as the column spacing.
        bookView.setPadding(0, padding / 2, 0, padding / 2);
    }

    @Override
    public int getItemCount() {
        return arrTitles != null ? arrTitles.size() : 0;
    }

    /**
     * Leaving the screen: downloads no longer report to this screen, progress stops.
     */
    public void onPause() {
        Utils.Logd(TAG, TAG + " on pause");
        // The download service treats the screen as inactive until refreshTitles or
        // onAttachedToRecyclerView sets the flag again.
        DownloadService.setIsActivityActive(false);
        stopProgressTimer();
    }

    /**
     * Back on the screen: every title takes its download state from the database again, since
     * downloads may have finished or titles been removed meanwhile.
     */
    public void onResume() {
        // -1 matches neither tab, so no title is removed; only the states are refreshed.
        refreshTitles(-1);
    }

    /**
     * As onResume, for the library tab shown: on the downloads tab a title that is no longer
     * downloaded leaves the list, on the samples tab a title that no longer holds a sample.
     */
    public void onResume(int tab) {
        refreshTitles(tab);
    }

    private void refreshTitles(int tab) {
        Utils.Logd(TAG, TAG + " on resume titles:" + getItemCount());
        DownloadService.setIsActivityActive(true);
        // The database lookup needs the library activity. From any other context, only the map
        // re-registration and the redraw happen.
        if (mContext instanceof PapyrusBaseLibraryActivity && arrTitles != null) {
            Iterator<TitleObject> iterator = arrTitles.iterator();
            while (iterator.hasNext()) {
                TitleObject titleObject = iterator.next();
                if (titleObject == null) {
                    continue;
                }
                String[] status = CustomBookShelfUtils.getDownloadedBooksStatus(
                        (PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
                // The result holds the download status at index 0 and the zip status at index 2,
                // both as text. A download status that cannot be read counts as 0. A zip status
                // that cannot be read becomes -1, which leaves the title's zip status unchanged.
                int downloadStatus = parseStatus(status[0], 0);
                int zipStatus = parseStatus(status[2], -1);
                // Example: on the samples tab (2), a title stays only if its download status is
                // not 0 and its zip status is exactly 1. On the downloads tab (0), only the
                // download status matters.
                if ((tab == TAB_DOWNLOADS || tab == TAB_SAMPLES) && downloadStatus == 0) {
                    // Removing through the iterator allows changing the list while walking it. The
                    // list is the one the caller passed in, so the caller's list shrinks too.
                    iterator.remove();
                    continue;
                }
                if (tab == TAB_SAMPLES && zipStatus != 1) {
                    iterator.remove();
                    continue;
                }
                titleObject.setDownloadStatus(downloadStatus);
                if (zipStatus != -1) {
                    titleObject.setZipStatus(zipStatus);
                }
            }
        }
        // Views stay registered for this screen even when another grid registered since.
        for (Map.Entry<BookView, String> entry : boundViews.entrySet()) {
            mapBookViews.put(entry.getValue(), entry.getKey());
        }
        // Redraws every cell from the refreshed states, which also drops the rows of removed
        // titles.
        notifyDataSetChanged();
        startProgressTimer();
    }

    private static int parseStatus(String value, int defaultValue) {
        try {
            // Any failure, including a null value, returns the default.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Each view leaves the shared map only if it is still the one registered for its title, so
     * another grid's view for the same title stays. Each BookView is then told to clean up.
     */
    public void onDestroy() {
        stopProgressTimer();
        for (Map.Entry<BookView, String> entry : boundViews.entrySet()) {
            if (mapBookViews.get(entry.getValue()) == entry.getKey()) {
                mapBookViews.remove(entry.getValue());
            }
            entry.getKey().onDestroy();
        }
        boundViews.clear();
        // This is the grid attached last, or the one last given to updateView.
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
    }

    /**
     * Every 500 ms the download progress kept by NotificationHelper is shown on this grid's views.
     */
    private void startProgressTimer() {
        // Cancels any running timer first, so an attach followed by a resume leaves one timer, not
        // two.
        stopProgressTimer();
        timerProgress = new Timer();
        timerProgress.schedule(new TimerTask() {
            @Override
            public void run() {
                // When no download reports progress, nothing is posted, so an idle screen adds
                // nothing to the main thread's queue.
                if (NotificationHelper.mapProgress.isEmpty()) {
                    return;
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress();
                    }
                });
            }
        }, 0, 500);
    }

    private void showProgress() {
        // Runnables posted earlier can still arrive after the activity starts finishing; they are
        // ignored here.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        // Loops over a copy, so changes to the shared map during the loop do not disturb the
        // iteration.
        for (Map.Entry<String, Integer> progress : new HashMap<String, Integer>(NotificationHelper.mapProgress).entrySet()) {
            BookView bookView = mapBookViews.get(progress.getKey());
            // Only views this adapter still holds are updated. A title registered by another grid
            // is left to that grid's own timer.
            if (bookView != null && boundViews.containsKey(bookView)) {
                bookView.setProgress(progress.getValue());
            }
        }
    }

    private void stopProgressTimer() {
        if (timerProgress != null) {
            timerProgress.cancel();
            // purge drops the cancelled task from the queue. The field is set to null so the next
            // start creates a new Timer, because a cancelled Timer cannot schedule again.
            timerProgress.purge();
            timerProgress = null;
        }
    }

    /**
     * Called on the main thread through view.post. setLoaded must follow before another page can
     * be asked for.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    class LibraryViewHolder extends RecyclerView.ViewHolder {

        private final BookView bookView;

        LibraryViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder only creates BookViews.
            bookView = (BookView) itemView;
        }

        BookView getBookView() {
            return bookView;
        }
    }
}
