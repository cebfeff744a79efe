/*
 * Splits the menu list into ViewPager pages, each a GridView backed by its own MenuGridAdapter
 * that holds one slice of the list. The constructor takes the column count and items per page from
 * the page type, counts the pages, and builds every page adapter up front. instantiateItem creates
 * a GridView when the pager asks for a page and animates its cells the first time. Taps are mapped
 * back to an index in the full list and reported to the GridItemClickListener, and
 * onConfigurationChanged pushes new screen sizes down to every page adapter.
 */
package net.dravafen.papertrell.components.homescreen.utils;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.MenuList;
import net.dravafen.papertrell.components.homescreen.R;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.Utils;

public class MenuPagerAdapter extends PagerAdapter {

    public static final int PAGE_TYPE_HS01 = 0;
    public static final int PAGE_TYPE_HS03 = 1;
    /**
     * Subtracted from the content height before it reaches the grid adapters, both in the
     * constructor and in onConfigurationChanged.
     */
    private static final int HS01_VERTICAL_EXTRA_SPACE = 12 + 12;
    private final int MAX_HS03_LANDSCAPE_ICONS = 4;
    private int NUM_OF_VIEWS;
    private int COLUMN_COUNT = 3;
    private int FirstIndex;
    private int LastIndex;
    /**
     * The default of 12 applies only when the page type is neither HS01 nor HS03, because init
     * overrides it for both.
     */
    private int noImagesPerPage = 12;
    public GridView grid[];
    private Context mContext;
    private ArrayList<MenuList> menuItemList = new ArrayList<MenuList>();
    private int screenHeight;
    private boolean isLandscape;
    private int contentHeight;
    /**
     * Grows by one entry the first time each new page is built, so its length is the number of
     * pages already animated.
     */
    private ArrayList<Boolean> arrViewedGridList = new ArrayList<Boolean>();
    private GridItemClickListener gridItemListener;
    private int size;
    private int currPageType;
    private int currcaptionVisiblity;
    private MenuGridAdapter[] mImageGridAdapter;

    public MenuPagerAdapter(Context context, ArrayList<MenuList> menuList,
                            GridItemClickListener listener, int ht, boolean land, int ptype,
                            int caption, int contentheight) {
        this.mContext = context;
        this.menuItemList = menuList;
        this.gridItemListener = listener;
        this.screenHeight = ht;
        this.isLandscape = land;
        this.currPageType = ptype;
        this.currcaptionVisiblity = caption;
        // For example, a content height of 924 reaches each grid adapter as 900.
        contentheight -= HS01_VERTICAL_EXTRA_SPACE;
        this.contentHeight = contentheight;
        size = menuList.size();

        DisplayUtils.setCurrentScreenDimension(context);
        init();
        // The page count is the ceiling of size over items per page: 10 items at 9 per page give 2
        // pages, 9 items give 1, and an empty list gives 0.
        if (size % noImagesPerPage == 0) {
            NUM_OF_VIEWS = size / noImagesPerPage;
        } else {
            NUM_OF_VIEWS = (size / noImagesPerPage) + 1;
        }

        grid = new GridView[NUM_OF_VIEWS];
        mImageGridAdapter = new MenuGridAdapter[NUM_OF_VIEWS];
        createGrids();
    }

    private void init() {
        switch (currPageType) {
            case PAGE_TYPE_HS01:
                COLUMN_COUNT = 3; // Default
                // HS01 shows 6 icons per page when SCREEN_HEIGHT is 300 or less and 9 otherwise,
                // in 3 columns; HS03 shows 4 per page in 2 columns.
                if (PapyrusConst.SCREEN_HEIGHT <= 300) {
                    noImagesPerPage = 6;
                } else {
                    noImagesPerPage = 9;
                }
                break;
            case PAGE_TYPE_HS03:
                COLUMN_COUNT = 2;
                noImagesPerPage = 4;
                break;
        }
    }

    private void createGrids() {
        for (int i = 0; i < NUM_OF_VIEWS; i++) {
            // Page i takes indices from i*n up to, but not including, (i+1)*n, cut off at the list
            // size; with 10 items at 9 per page, page 1 holds only item 9.
            FirstIndex = i * noImagesPerPage;
            LastIndex = noImagesPerPage * (i + 1);
            ArrayList<MenuList> menulist = new ArrayList<MenuList>();
            for (int count = FirstIndex; count < LastIndex && count < size; count++) {
                menulist.add(menuItemList.get(count));
            }
            mImageGridAdapter[i] = new MenuGridAdapter(mContext, R.layout.homescreen01_menu_item,
                    menulist, screenHeight, isLandscape,
                    currPageType, currcaptionVisiblity, contentHeight);
        }

    }

    @Override
    public int getCount() {
        return NUM_OF_VIEWS;
    }

    @Override
    public void startUpdate(View arg0) {
    }

    @Override
    public Object instantiateItem(View view, final int pos) {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh GridView and stores it in grid, replacing any earlier
            // view for that page.
            grid[pos] = (GridView) inflater.inflate(R.layout.grid, null);
            grid[pos].setSelector(mContext.getResources().getDrawable(
                    R.drawable.full_transparent));
            // Only the first build of a page gets a layout animation; a page rebuilt after the
            // pager destroyed it appears without one.
            if (pos > arrViewedGridList.size() - 1) {
                arrViewedGridList.add(true);
                LayoutAnimationController controller = null;
                if (currPageType == PAGE_TYPE_HS01) {
                    // HS01 cells fade in while sliding down from half their height over 300 ms,
                    // and each cell starts half an animation length after the one before; other
                    // types use the scalefade resource.
                    controller = new LayoutAnimationController(
                            getGridLayoutAnimation(), 0.5f);
                } else {
                    controller = new LayoutAnimationController(
                            AnimationUtils.loadAnimation(mContext,
                                    R.anim.scalefade));
                }
                grid[pos].setLayoutAnimation(controller);
            }

            if (currPageType == PAGE_TYPE_HS03) {
                setHS03Columns(grid[pos], mImageGridAdapter[pos].getCount());
            } else {
                grid[pos].setNumColumns(COLUMN_COUNT);
            }

            grid[pos].setAdapter(mImageGridAdapter[pos]);
            grid[pos].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    // The full-list index is the page size times the page number plus the tapped
                    // position. Page 0 is full whenever a later page exists, so grid[0].getCount()
                    // equals the page size; for example, the third cell of page 1 at 9 per page
                    // gives 9 * 1 + 2 = 11.
                    onClickChapter(grid[0].getCount() * (pos) + position);
                }
            });
            ((ViewPager) view).addView(grid[pos], 0);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            Utils.Logi("Image Pager Adapter:Out Of Memory Error",
                    e.getMessage());
        }
        return grid[pos];
    }

    /**
     * In landscape an HS03 page uses one column per item, up to 4; in portrait it always uses 2
     * columns.
     */
    private void setHS03Columns(GridView gridView, int itemCount) {
        if (isLandscape) {
            if (itemCount >= MAX_HS03_LANDSCAPE_ICONS) {
                itemCount = MAX_HS03_LANDSCAPE_ICONS;
            }
        } else {
            itemCount = 2;
        }
        gridView.setNumColumns(itemCount);
    }

    private AnimationSet getGridLayoutAnimation() {
        AnimationSet aset = new AnimationSet(true);
        aset.addAnimation(GetAnimation.getAlphaAnimation(0, 1, 300));
        aset.addAnimation(GetAnimation.getTranslateAnim(0, 0, -0.5f, 0, 300,
                Animation.RELATIVE_TO_SELF));
        return aset;
    }

    private void onClickChapter(int position) {
        if (gridItemListener != null) {
            Utils.Logv("MenuPagerAdapter", "gridItemListener ");
            // Reads the tapped entry from the full list, so position must be the full-list index
            // computed in instantiateItem.
            gridItemListener.onGridItemClicked(
                    menuItemList.get(position).action,
                    menuItemList.get(position).caption,
                    menuItemList.get(position).actionParams,
                    menuItemList.get(position).internalLink,
                    menuItemList.get(position).xmlFile);
        } else {
            Utils.Logv("MenuPagerAdapter", "gridItemListener null");
        }

    }

    @Override
    public void destroyItem(View arg0, int arg1, Object arg2) {
        try {
            ((ViewPager) arg0).removeView((GridView) arg2);
            // Requests a garbage collection after each page is removed.
            System.gc();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finishUpdate(View arg0) {
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
    }

    /**
     * Returns null, and restoreState does nothing, so no pager state is kept when the pager is
     * recreated.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // The object returned by instantiateItem is the GridView itself, so an identity check is
        // enough.
        return (arg0 == (GridView) arg1);
    }

    /**
     * Used to update the given details to adapter.
     */
    public void onConfigurationChanged(int height, boolean landscape,
                                       int contentHt) {
        screenHeight = height;
        isLandscape = landscape;
        // The fields are updated before the loop because setHS03Columns reads isLandscape.
        contentHeight = (contentHt - HS01_VERTICAL_EXTRA_SPACE);

        for (int i = 0; i < mImageGridAdapter.length; i++) {
            // Pages that have never been built have no GridView whose columns need changing.
            if (currPageType == PAGE_TYPE_HS03 && grid[i] != null) {
                setHS03Columns(grid[i], mImageGridAdapter[i].getCount());
            }
            mImageGridAdapter[i].onConfigurationChanged(height, landscape,
                    contentHeight);
        }
    }

    public interface GridItemClickListener {
        /**
         * Receives the tapped item's action, caption, action parameters, internal link (as href)
         * and XML file, taken directly from its MenuList entry.
         */
        void onGridItemClicked(String action, String itemTitle, String actionParams, String href, String xmlFile);
    }

    /**
     * Pages are split in the constructor, so calling this afterwards changes neither the existing
     * pages nor the page count.
     */
    public void setNumOfImageForPage(int i) {
        noImagesPerPage = i;
    }

}
