/*
 * Feeds a vertical RecyclerView with one row per GroupData, picking the row layout from the
 * group's type string. Banner-like groups get a swipeable ViewPager with a page indicator, list
 * groups get a horizontal snapping RecyclerView of titles, and every other type gets an empty row.
 * Banner pagers are collected as they bind and advanced together by one repeating Runnable on a
 * Handler every mInterval milliseconds, while isViewActive and shouldBannerScoll are true.
 * Touching a pager, onPause and onResume start and stop that chain through isViewActive. When the
 * long constructor supplies them, a trigger view slides a full-length content scroller in and out
 * and disables pull-to-refresh while that scroller is shown.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.GroupData;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.CirclePageIndicator;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.MathUtils;

public class BookShelf extends RecyclerView.Adapter<BookShelf.BookShelfViewHolder> {

    /**
     * Group type strings are matched case-insensitively in getItemViewType; "divider" maps to the
     * small-banner row.
     */
    public static final String GROUP_TYPE_BANNER = "banner";
    public static final String GROUP_TYPE_LIST = "list";
    public static final String GROUP_TYPE_EMBEDDED_VIDEO = "embeddedvideo";
    public static final String GROUP_TYPE_EMBEDDED_BANNER = "embeddedbanner";
    public static final String GROUP_TYPE_SMALL_BANNER = "divider";

    public static final String GROUP_TYPE_FULL_LENGTH_CONTENT = "fulllengthcontent";
    public static final String GROUP_TYPE_FULL_LENGTH_BANNER = "fulllengthbanner";

    /**
     * View-type ids returned by getItemViewType; onCreateViewHolder builds a banner row for 0, 4
     * and 6, a title list for 1, and an empty row for 2, 3, 5 and the fallback 7.
     */
    private static final int VIEW_TYPE_BANNER = 0;
    private static final int VIEW_TYPE_LIST = 1;
    private static final int VIEW_TYPE_EMBEDDED_VIDEO = 2;
    private static final int VIEW_TYPE_EMBEDDED_BANNER = 3;
    private static final int VIEW_TYPE_SMALL_BANNER = 4;
    private static final int VIEW_TYPE_FULL_LENGTH_CONTENT = 5;
    private static final int VIEW_TYPE_FULL_LENGTH_BANNER = 6;

    private ImageLoader imageLoader;
    private StoreListView storeListView = null;
    private LayoutInflater inflator;
    private Context mContext;
    /**
     * Both flags gate mStatusChecker: if either is false when it runs, it neither advances pagers
     * nor reposts itself, so the auto-advance chain stops until something posts it again.
     */
    private boolean shouldBannerScoll = true;
    private boolean isViewActive = false;
    private ArrayList<GroupData> arrGroups = null;
    private HashMap<String, TitleObject> mapTitles = null;
    private CustomSlidingPanel mSlidingLayout;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout llTriggerScroll;
    private Handler mHandler;
    private int mInterval = 6 * 1000; // 6 seconds between banner pages
    PullToRefreshScrollView svBookScrollerFullLength;
    View secondItem = null;

    /**
     * Pagers registered by BannerItemViewHolder.bind, which mStatusChecker walks on each tick;
     * adapters created by TitleListViewHolder.bind are kept in arrStoreListViews.
     */
    private ArrayList<ViewPager> arrviewpager = new ArrayList<>();
    private ArrayList<StoreListView> arrStoreListViews = new ArrayList<>();

    /**
     * Direction of the last toggle of the full-length scroller; the animation listener reads it to
     * decide which end of the animation changes visibility and refresh state.
     */
    private boolean webContentHidden = false;
    private String prevItem = "";

    /**
     * Short form: without the full-length views, init returns before wiring the toggle, so only
     * the shelf rows work.
     */
    public BookShelf(Context mContext, ArrayList<GroupData> arrGroups, HashMap<String, TitleObject> mapTitles) {

        this.mContext = mContext;
        this.arrGroups = arrGroups;
        this.mapTitles = mapTitles;
        init();
        isViewActive = true;
    }

    public BookShelf(Context mContext, ArrayList<GroupData> arrGroups, HashMap<String, TitleObject> mapTitles, SwipeRefreshLayout swipeRefreshLayout, LinearLayout llTriggerScroll, PullToRefreshScrollView svBookScrollerFullLength, CustomSlidingPanel mSlidingLayout) {

        this.mContext = mContext;
        this.arrGroups = arrGroups;
        this.mapTitles = mapTitles;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.llTriggerScroll = llTriggerScroll;
        this.svBookScrollerFullLength = svBookScrollerFullLength;
        this.mSlidingLayout = mSlidingLayout;
        init();
        isViewActive = true;

    }

    /**
     * Must run after the fields are set, because it reads mContext and the optional views. The
     * shared ImageLoader singleton is initialised with default settings from this context, and the
     * Handler binds to the calling thread's Looper, so mStatusChecker later runs on that thread.
     */
    public void init() {

        this.inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
        mHandler = new Handler();

        // the short constructor supplies no full-length content views
        if (llTriggerScroll == null || svBookScrollerFullLength == null)
            return;

        // The full-length scroller and its trigger both start hidden.
        llTriggerScroll.setVisibility(View.GONE);
        svBookScrollerFullLength.setVisibility(View.GONE);

        llTriggerScroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: a visible scroller slides down and is hidden, a hidden one is shown and
                // slides up.
                if (svBookScrollerFullLength.getVisibility() == View.VISIBLE) {
                    webContentHidden = true;
                    svBookScrollerFullLength.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_down_out));
                    svBookScrollerFullLength.setVisibility(View.GONE);
                } else {
                    webContentHidden = false;
                    svBookScrollerFullLength.setVisibility(View.VISIBLE);
                    svBookScrollerFullLength.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_up_in));
                }
                // The listener is attached to the animation just started, fetched back from the
                // view. Showing disables swipe-to-refresh at the start, and hiding re-enables it
                // only at the end, so a pull cannot refresh while the full-length content covers
                // the shelf.
                svBookScrollerFullLength.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (!webContentHidden) {
                            swipeRefreshLayout.setEnabled(false);
                            svBookScrollerFullLength.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (webContentHidden) {
                            swipeRefreshLayout.setEnabled(true);
                            svBookScrollerFullLength.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
    }

    /**
     * Only the references are swapped; nothing here notifies the RecyclerView, and
     * onBindViewHolder rebinds a row only when its tag is not the same GroupData object.
     */
    public void refreshBookShelf(ArrayList<GroupData> arrGroups, HashMap<String, TitleObject> mapTitles) {
        this.arrGroups = arrGroups;
        this.mapTitles = mapTitles;
    }

    /**
     * Calls StoreListView's static onPause, then clears isViewActive so the next pending run of
     * mStatusChecker ends without reposting.
     */
    public void onPause() {
        StoreListView.onPause();
        this.isViewActive = false;

    }

    /**
     * Removes any pending run before posting so only one chain is pending; nothing is posted if
     * the Handler has not been created.
     */
    public void onResume() {
        StoreListView.onResume();
        if (mHandler != null && mStatusChecker != null) {
            mHandler.removeCallbacks(mStatusChecker);
            isViewActive = true;
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    }

    /**
     * Cancels the banner chain and empties both registries, so no pager is left for a later tick
     * to advance.
     */
    public void onDestroy() {

        if (storeListView != null)
            storeListView.onDestroy();

        if (mHandler != null && mStatusChecker != null)
            mHandler.removeCallbacks(mStatusChecker);

        if (arrviewpager != null)
            arrviewpager.clear();
        if (arrStoreListViews != null)
            arrStoreListViews.clear();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Detaching from the RecyclerView is treated as the end of the adapter's life.
        onDestroy();
    }

    @Override
    public BookShelf.BookShelfViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;

        // Banner, small-banner and full-length-banner types share the same banner layout and
        // holder.
        if (viewType == VIEW_TYPE_BANNER) {

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_bookshelf_type_banner, parent, false);
            return new BannerItemViewHolder(view);

        } else if (viewType == VIEW_TYPE_LIST) {

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_bookshelf_type_list, parent, false);
            return new TitleListViewHolder(view);

        } else if (viewType == VIEW_TYPE_FULL_LENGTH_BANNER) {

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_bookshelf_type_banner, parent, false);
            return new BannerItemViewHolder(view);

        } else if (viewType == VIEW_TYPE_SMALL_BANNER) {

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_bookshelf_type_banner, parent, false);
            return new BannerItemViewHolder(view);
        } else {
            // other group types get an empty row
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_empty, parent, false);
            return new EmptyViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(BookShelf.BookShelfViewHolder holder, int position) {

        if (arrGroups != null) {
            // Reference comparison: a holder already showing this exact GroupData object is left
            // as is, which keeps a banner pager from being rebuilt and reset on a repeat bind.
            if (holder.itemView.getTag() != arrGroups.get(position)) {
                holder.itemView.setTag(arrGroups.get(position));
                holder.bind(arrGroups.get(position));
                StoreListView.onResume();
                // Every fresh bind clears any pending banner run and posts one delayed run, so
                // only a single chain is ever pending on mHandler.
                mHandler.removeCallbacks(mStatusChecker);
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    }

    /**
     * Runs on mHandler's thread. Each tick moves every registered pager with more than one page
     * forward one page with smooth scrolling, wrapping from the last page to the first, then
     * reposts itself. Example: with 3 pages, current item 0 goes to 1, 1 goes to 2, and 2 wraps to
     * 0.
     */
    Runnable mStatusChecker = new Runnable() {

        @Override
        public void run() {
            if (shouldBannerScoll && isViewActive) {
                for (int i = 0; i < arrviewpager.size(); i++) {
                    ViewPager vpBanner = arrviewpager.get(i);
                    if (vpBanner.getAdapter().getCount() > 1) {
                        if (vpBanner.getCurrentItem() == vpBanner.getAdapter().getCount() - 1) {

                            vpBanner.setCurrentItem(0, true);

                        } else {
                            // The tag is set to 1 and read back as the step, so the pager moves to
                            // the current item plus 1.
                            vpBanner.setTag(1);
                            vpBanner.setCurrentItem(vpBanner.getCurrentItem() + (int) vpBanner.getTag(), true);

                        }
                    }
                }
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    @Override
    public int getItemCount() {

        // A null group list yields an empty shelf.
        if (arrGroups != null)
            return arrGroups.size();
        else
            return 0;
    }

    @Override
    public int getItemViewType(int position) {

        // The group type must be non-null, as equalsIgnoreCase is called on it.
        GroupData objGroupData = arrGroups.get(position);
        String strGroupType = objGroupData.getGroupType();
        if (strGroupType.equalsIgnoreCase(GROUP_TYPE_BANNER))
            return VIEW_TYPE_BANNER;
        else if (strGroupType.equalsIgnoreCase(GROUP_TYPE_LIST))
            return VIEW_TYPE_LIST;
        else if (strGroupType.equalsIgnoreCase(GROUP_TYPE_EMBEDDED_VIDEO))
            return VIEW_TYPE_EMBEDDED_VIDEO;
        else if (strGroupType.equalsIgnoreCase(GROUP_TYPE_EMBEDDED_BANNER))
            return VIEW_TYPE_EMBEDDED_BANNER;
        else if (strGroupType.equalsIgnoreCase(GROUP_TYPE_SMALL_BANNER))
            return VIEW_TYPE_SMALL_BANNER;
        else if (strGroupType.equalsIgnoreCase(GROUP_TYPE_FULL_LENGTH_CONTENT))
            return VIEW_TYPE_FULL_LENGTH_CONTENT;
        else if (strGroupType.equalsIgnoreCase(GROUP_TYPE_FULL_LENGTH_BANNER))
            return VIEW_TYPE_FULL_LENGTH_BANNER;
        else
            return 7; // unknown group type
    }

    @Override
    public long getItemId(int position) {
        // The id is just the adapter position, so it changes when groups shift.
        return position;
    }


    /**
     * Row for banner-style groups: a ViewPager of the group's items with a circle indicator shown
     * only when there is more than one page.
     */
    public class BannerItemViewHolder extends BookShelfViewHolder {
        ViewPager vpBanner;
        CirclePageIndicator indicator;

        BannerItemViewHolder(View itemView) {
            super(itemView);
            vpBanner = (ViewPager) itemView.findViewById(R.id.viewPager);
            indicator = (CirclePageIndicator) itemView.findViewById(R.id.indicator);
        }

        public void bind(GroupData groupData) {
            if (groupData != null) {
                //create dynamic width and height
                vpBanner.getLayoutParams().height = MathUtils.getRatioOf(PapyrusConst.SCREEN_HEIGHT, 300, 900);
                vpBanner.setOnTouchListener(pagerTouchListener);
                prevItem = groupData.getGroupType();
                ArrayList<HashMap<String, String>> arrGroupItems = groupData.getArrGroupItems();
                // A new adapter is built on every bind from the group's item maps, with mapTitles
                // passed along.
                BannerPagerAdapter bannerPagerAdapter = new BannerPagerAdapter(itemView.getContext(), arrGroupItems, mapTitles);
                vpBanner.setAdapter(bannerPagerAdapter);

                // A single-page banner hides its indicator; it stays registered, but
                // mStatusChecker skips pagers with one page or fewer.
                if (bannerPagerAdapter.getCount() > 1) {
                    shouldBannerScoll = true;
                    indicator.setVisibility(View.VISIBLE);

                    indicator.setViewPager(vpBanner);
                } else {
                    indicator.setVisibility(View.GONE);
                }
                // A recycled holder's pager is registered only once, so it advances once per tick.
                if (!arrviewpager.contains(vpBanner))
                    arrviewpager.add(vpBanner);
            }
        }
    }

    /**
     * Row for list groups: a title above a horizontal, start-snapping RecyclerView of the group's
     * items.
     */
    public class TitleListViewHolder extends BookShelfViewHolder {
        RecyclerView rvHorizontal;
        PTextView tvTitle;

        TitleListViewHolder(View itemView) {
            super(itemView);
            rvHorizontal = (RecyclerView) itemView.findViewById(R.id.booksScroller);
            tvTitle = (PTextView) itemView.findViewById(R.id.tvTitle);
            // The snap helper is attached once per holder here, not in bind, since a recycled
            // holder keeps its RecyclerView.
            SnapHelper startSnapHelper = new StartSnapHelper();
            startSnapHelper.attachToRecyclerView(rvHorizontal);
        }

        public void bind(GroupData groupData) {
            if (groupData != null) {

                tvTitle.setTypeFace(6);
                tvTitle.setText(groupData.getDisplayText());
                // A fresh horizontal layout manager and StoreListView adapter replace any from an
                // earlier bind of this recycled holder.
                LinearLayoutManager horizontalLayoutManager
                        = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
                rvHorizontal.setLayoutManager(horizontalLayoutManager);
                rvHorizontal.setNestedScrollingEnabled(true);
                rvHorizontal.setHasFixedSize(true);
                prevItem = groupData.getGroupType();

                ArrayList<HashMap<String, String>> arrGroupItems = groupData.getArrGroupItems();
                StoreListView listViewAdaptor = new StoreListView(itemView.getContext(), arrGroupItems, groupData.getGroupName());

                // Each bind appends its adapter to the registry; onDestroy clears it.
                arrStoreListViews.add(listViewAdaptor);
                rvHorizontal.setAdapter(listViewAdaptor);

                // The row fades in from transparent to opaque over 800, slowing toward the end.
                AlphaAnimation aa = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 800);
                aa.setInterpolator(new DecelerateInterpolator());
                rvHorizontal.setAnimation(aa);
                rvHorizontal.startAnimation(aa);
            }
        }
    }

    /**
     * Placeholder row for group types with no dedicated layout; bind does nothing.
     */
    public class EmptyViewHolder extends BookShelfViewHolder {
        View emptyView;

        EmptyViewHolder(View itemView) {
            super(itemView);
            emptyView = itemView;
        }

        public void bind(GroupData groupData) {
        }
    }

    /**
     * Common base that lets onBindViewHolder call bind without knowing the row kind.
     */
    abstract class BookShelfViewHolder extends RecyclerView.ViewHolder {

        BookShelfViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(GroupData groupData);
    }

    /**
     * Shared by every banner pager. Asking the parent not to intercept keeps horizontal swipes on
     * the pager instead of the vertical list. Down and move clear isViewActive so the next tick
     * ends the chain; up clears any pending run and posts a fresh one, giving a full interval
     * before the next automatic page. Returning false leaves the pager to handle the gesture
     * itself.
     */
    private View.OnTouchListener pagerTouchListener = new View.OnTouchListener() {
        private int dragthreshold = 30;
        private int downX;
        private int downY;

        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    isViewActive = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    isViewActive = false;
                    break;
                case MotionEvent.ACTION_UP:
                    mHandler.removeCallbacks(mStatusChecker);
                    isViewActive = true;
                    mHandler.postDelayed(mStatusChecker, mInterval);
                    break;
            }
            return false;
        }
    };

    /**
     * Has no body, so calling it leaves the shelf's rows, pagers and timer untouched.
     */
    public void onConfigurationChanged() {

    }
}
