/*
 * Binds each position to a search-row BookView and keeps two indexes of which view shows which
 * title: a weak view-to-id map per adapter and the shared static id-to-view map. Binding moves a
 * recycled view from its old title to its new one in both. Paging runs through the scroll listener
 * added on attach: checkLoadMore sets isLoading and posts onLoadMore, and nothing more is
 * requested until the owner calls setLoaded.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.bookshelfparser.TitleObject;

/**
 * RecyclerView adapter for the search results: one search-row BookView (cover, title, author) per
 * title. When the user scrolls near the end it asks its OnLoadMoreListener for the next page,
 * once, until setLoaded is called, and not once all totalCount results are shown. The static
 * title-to-view map lets the download service update the row that shows a title.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {

    // Rows left below the last visible one when the next page is asked for
    private static final int VISIBLE_THRESHOLD = 5;

    /**
     * Static, so every instance shares it, and each constructor clears it. A title maps to at most
     * one view, the one bound last.
     */
    public static Map<String, BookView> mapBookViews = new HashMap<String, BookView>();

    private final Context mContext;
    private ArrayList<TitleObject> arrTitles;
    // Number of results the server reported; 0 when not known
    private final int totalCount;
    private RecyclerView recyclerView;

    private OnLoadMoreListener onLoadMoreListener;
    private boolean isLoading = false;

    /**
     * Weak keys let views that the RecyclerView drops be garbage-collected without explicit
     * removal. Each value is the title id that its view was last bound to.
     */
    private final WeakHashMap<BookView, String> boundViews = new WeakHashMap<BookView, String>();

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            checkLoadMore(view);
        }
    };

    public SearchAdapter(Context context, ArrayList<TitleObject> arrTitles, int totalCount, RecyclerView recyclerView) {
        this.mContext = context;
        this.arrTitles = arrTitles != null ? arrTitles : new ArrayList<TitleObject>();
        this.totalCount = totalCount;
        this.recyclerView = recyclerView;
        // Drops entries bound by any earlier adapter, since the map is shared.
        mapBookViews.clear();
    }

    /**
     * Replaces the list shown. The rows are redrawn from it.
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

    private void checkLoadMore(RecyclerView view) {
        if (isLoading || onLoadMoreListener == null) {
            return;
        }
        int totalItems = getItemCount();
        // Stops when the list is empty or, with a known total, when every result is loaded:
        // totalCount 40 with 40 items asks no more. With totalCount 0 the count never stops
        // paging.
        if (totalItems == 0 || (totalCount > 0 && totalItems >= totalCount)) {
            return;
        }
        // Only a LinearLayoutManager offers findLastVisibleItemPosition, so other layouts never
        // page.
        if (!(view.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int lastVisible = ((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition();
        // Example: with 20 items the last index is 19, so the request fires once the last visible
        // position reaches 14 (14 + 5 >= 19).
        if (lastVisible != RecyclerView.NO_POSITION && lastVisible + VISIBLE_THRESHOLD >= totalItems - 1) {
            // The flag is set before posting, so scroll events during the wait return at the first
            // check.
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
        // Keeps the RecyclerView the adapter is actually attached to, which may differ from the
        // one passed to the constructor.
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Removing the listener keeps a detached adapter from paging for a list it no longer
        // feeds.
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        BookView bookView = new BookView(mContext, true, true);
        bookView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SearchViewHolder(bookView);
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        TitleObject titleObject = arrTitles.get(position);
        BookView bookView = holder.getBookView();
        // A null entry is bound as a hidden row instead of failing, and the next non-null bind
        // makes the row visible again.
        if (titleObject == null) {
            bookView.setVisibility(View.GONE);
            return;
        }
        bookView.setVisibility(View.VISIBLE);

        // A recycled row leaves the entry of the title it showed before.
        String previousTitleId = boundViews.get(bookView);
        // The entry is removed only if it still points at this view, because another row may have
        // been bound to that title since and its entry must stay.
        if (previousTitleId != null && mapBookViews.get(previousTitleId) == bookView) {
            mapBookViews.remove(previousTitleId);
        }
        boundViews.put(bookView, titleObject.getTitleID());
        mapBookViews.put(titleObject.getTitleID(), bookView);

        bookView.setTitleObject(titleObject);
        bookView.setBookDetails(titleObject, false);
        bookView.updateUI(titleObject.getDownloadStatus(), false, true);
    }

    @Override
    public int getItemCount() {
        return arrTitles != null ? arrTitles.size() : 0;
    }

    /**
     * Back on the screen: each result takes its download state from the database again, since a
     * title may have been downloaded or removed from its detail screen meanwhile.
     */
    public void onResume() {
        if (mContext instanceof PapyrusBaseLibraryActivity && arrTitles != null) {
            for (TitleObject titleObject : arrTitles) {
                if (titleObject == null) {
                    continue;
                }
                // Index 0 holds the download status and index 2 the zip status, and an empty zip
                // status keeps the old one. An unparsable value is logged and stops the update of
                // that title at that point.
                String[] status = CustomBookShelfUtils.getDownloadedBooksStatus(
                        (PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
                try {
                    titleObject.setDownloadStatus(Integer.parseInt(status[0]));
                    if (!status[2].equals("")) {
                        titleObject.setZipStatus(Integer.parseInt(status[2]));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // Rebuilds the static map from this adapter's bound views, since another adapter's
        // constructor may have cleared it while this screen was hidden.
        for (Map.Entry<BookView, String> entry : boundViews.entrySet()) {
            mapBookViews.put(entry.getValue(), entry.getKey());
        }
        notifyDataSetChanged();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    class SearchViewHolder extends RecyclerView.ViewHolder {

        private final BookView bookView;

        SearchViewHolder(View itemView) {
            super(itemView);
            // The item view is always the BookView made in onCreateViewHolder, so this cast holds.
            bookView = (BookView) itemView;
        }

        BookView getBookView() {
            return bookView;
        }
    }
}
