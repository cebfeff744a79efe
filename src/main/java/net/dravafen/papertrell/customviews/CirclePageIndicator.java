/*
 * Draws a centred row of dots for the pages of a bound ViewPager and keeps it in step. As a page
 * change listener it moves the filled dot in onPageSelected, and a data set observer on the
 * pager's adapter re-measures and redraws when the page count changes. setViewPager swaps both
 * registrations, so the view listens to at most one pager and one adapter at a time. The page
 * count is read live from the pager's adapter on every measure and draw.
 */
package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots under a ViewPager, one per page, centred in the view; the dot of the page on
 * screen is filled, the others are drawn faint. It follows the pager once setViewPager is called.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private float gap;

    private ViewPager viewPager;
    /**
     * The adapter the observer was registered on, kept so it can be unregistered even after the
     * pager's adapter has been replaced.
     */
    private PagerAdapter observedAdapter;
    private int currentPage;

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A change in page count changes the wanted width, hence requestLayout as well as
            // invalidate.
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                context.getResources().getDisplayMetrics());
        // The gap between dots equals one diameter, e.g. 8dp for the 4dp radius.
        gap = radius * 2;

        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(Color.parseColor("#80FFFFFF"));
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager pager) {
        // Rebinding the same pager is allowed: its adapter may have been replaced.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        // Unregisters from the remembered adapter rather than getAdapter(), so the observer is
        // removed from the one it was actually added to.
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(adapterObserver);
            observedAdapter = null;
        }

        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            observedAdapter = viewPager.getAdapter();
            if (observedAdapter != null) {
                observedAdapter.registerDataSetObserver(adapterObserver);
            }
            // Takes the pager's current page now, since onPageSelected fires only for later
            // changes.
            currentPage = viewPager.getCurrentItem();
        }
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        // A pager without an adapter counts as zero pages.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Width is padding plus count diameters plus count-1 gaps, plus 1 so truncation to int
        // does not cut the last dot; e.g. 3 pages at radius 4px and gap 8px give 24 + 16 + 1 =
        // 41px plus padding. Math.max keeps zero pages from giving a negative gap term.
        int wantedWidth = (int) (getPaddingLeft() + getPaddingRight()
                + count * radius * 2 + Math.max(0, count - 1) * gap + 1);
        int wantedHeight = (int) (getPaddingTop() + getPaddingBottom() + radius * 2 + 1);
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }

        float rowWidth = count * radius * 2 + (count - 1) * gap;
        float innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // startX is the centre of the first dot, hence the added radius. If the row is wider than
        // the padded area, startX moves left of the padding and the outer dots are clipped.
        float startX = getPaddingLeft() + (innerWidth - rowWidth) / 2f + radius;
        float cy = getPaddingTop() + innerHeight / 2f;

        for (int page = 0; page < count; page++) {
            float cx = startX + page * (radius * 2 + gap);
            // A currentPage outside 0..count-1 leaves every dot faint.
            canvas.drawCircle(cx, cy, radius, page == currentPage ? selectedPaint : pagePaint);
        }
    }

    /**
     * Scroll offsets are ignored; the filled dot jumps only when a page is selected.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
