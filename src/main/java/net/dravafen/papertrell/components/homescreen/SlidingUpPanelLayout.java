/*
 * Lays out a two-child container in which the second child moves vertically between an expanded
 * top and a collapsed top, with its position stored as slideOffset. onMeasure computes
 * expandedTop, slideRange and peekHeight, and onLayout places the panel from slideOffset.
 * ViewDragHelper moves the panel during drags and settles, feeding positions back through
 * onPanelDragged. Taps are detected in dispatchTouchEvent, and settling runs through a Runnable
 * posted every animation frame.
 */
package net.dravafen.papertrell.components.homescreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Holds two children: the main content (first) and a panel (second) that slides up over it from
 * the bottom edge. Collapsed, only the drag view at the top of the panel shows, below the main
 * content; expanded, the whole panel shows. The panel is dragged by its drag view, and a tap on
 * the drag view opens or closes it.
 * <p>
 * The slide offset handed to {@link PanelSlideListener#onPanelSlide} is the distance from the
 * expanded position: 0 when fully expanded, 1 when collapsed.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /** Minimum fling speed in dp per second that decides the direction on release. */
    private static final int MIN_FLING_VELOCITY = 400;

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelExpanded(View panel);

        void onPanelCollapsed(View panel);
    }

    private final ViewDragHelper dragHelper;
    /**
     * System touch slop in pixels; a press that moves less than this counts as a tap on the drag
     * view.
     */
    private final int touchSlop;

    private View dragView;
    private View slideableView;
    private PanelSlideListener panelSlideListener;

    /** 0 = expanded, 1 = collapsed. */
    private float slideOffset = 1f;
    /**
     * Distance in pixels between the expanded and collapsed tops: panel height minus peek height.
     */
    private int slideRange;
    private int expandedTop;
    /**
     * Height of the drag view that stays visible when collapsed, capped at the panel height; 0
     * without a visible drag view.
     */
    private int peekHeight;

    /**
     * Set on each down event when the press misses the drag view. It then blocks interception,
     * touch handling and view capture until the next down.
     */
    private boolean isUnableToDrag;
    private boolean tapOnDragView;
    private float downX, downY;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A sensitivity of 0.5 makes the helper slower than normal (1.0) to treat movement as the
        // start of a drag.
        dragHelper = ViewDragHelper.create(this, 0.5f, new DragHelperCallback());
        // The dp value becomes pixels through the screen density; at density 2 the minimum is 800
        // px/s.
        dragHelper.setMinVelocity(MIN_FLING_VELOCITY * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The view inside the panel that the user drags; its height is what shows while collapsed.
     */
    public void setDragView(View dragView) {
        this.dragView = dragView;
        requestLayout();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.panelSlideListener = listener;
    }

    public void expandPane() {
        smoothSlideTo(0f);
    }

    public void collapsePane() {
        smoothSlideTo(1f);
    }

    private void smoothSlideTo(float targetOffset) {
        // slideableView is assigned only in onMeasure, so before the first measure pass this
        // returns without changing the offset.
        if (slideableView == null || slideableView.getVisibility() == GONE) {
            return;
        }
        if (!ViewCompat.isLaidOut(this)) {
            // Not measured yet: the next layout places the panel at the target.
            slideOffset = targetOffset;
            dispatchOnPanelSlide();
            dispatchStateReached();
            requestLayout();
            return;
        }
        // Example: with expandedTop 400 and slideRange 520, a collapse target (offset 1) gives top
        // 920, and an expand target gives 400.
        int finalTop = expandedTop + (int) (targetOffset * slideRange);
        // smoothSlideViewTo returns true when motion is needed. Settling then runs frame by frame,
        // and the final state is reported when the helper goes idle.
        if (dragHelper.smoothSlideViewTo(slideableView, slideableView.getLeft(), finalTop)) {
            startSettling();
        } else {
            // Already there: no settling will report the state, so report it here.
            dispatchStateReached();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        View main = getChildCount() > 0 ? getChildAt(0) : null;
        // The child order fixes the roles: index 0 is the main content and index 1 the panel.
        // Further children are neither measured nor laid out.
        slideableView = getChildCount() > 1 ? getChildAt(1) : null;

        peekHeight = 0;
        int panelHeight = 0;
        if (slideableView != null && slideableView.getVisibility() != GONE) {
            LayoutParams lp = slideableView.getLayoutParams();
            int panelHeightSpec;
            if (lp.height == LayoutParams.MATCH_PARENT) {
                panelHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else if (lp.height == LayoutParams.WRAP_CONTENT) {
                panelHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            } else {
                panelHeightSpec = MeasureSpec.makeMeasureSpec(Math.min(lp.height, height), MeasureSpec.EXACTLY);
            }
            slideableView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), panelHeightSpec);
            panelHeight = slideableView.getMeasuredHeight();
            if (dragView != null && dragView.getVisibility() != GONE) {
                // The drag view gets its measured height from the panel's measure pass, so it must
                // sit inside the panel.
                peekHeight = Math.min(dragView.getMeasuredHeight(), panelHeight);
            }
        }

        expandedTop = height - panelHeight;
        // Example: a 1000 px layout with a 600 px panel and an 80 px drag view gives expandedTop
        // 400, slideRange 520 and a collapsed top of 920.
        slideRange = panelHeight - peekHeight;

        if (main != null && main.getVisibility() != GONE) {
            // The main content ends where the collapsed panel begins.
            main.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - peekHeight), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View main = getChildCount() > 0 ? getChildAt(0) : null;
        if (main != null && main.getVisibility() != GONE) {
            main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
        }
        if (slideableView != null && slideableView.getVisibility() != GONE) {
            // The panel's top is rebuilt from slideOffset, so a relayout keeps its relative
            // position. Offset 0.5 with the numbers above gives 400 + 260 = 660.
            int top = expandedTop + (int) (slideOffset * slideRange);
            slideableView.layout(0, top, slideableView.getMeasuredWidth(),
                    top + slideableView.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // The tap check runs here, before interception, so it sees every down event even
                // if a child later consumes the touch.
                tapOnDragView = isDragViewUnder((int) downX, (int) downY);
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A tap is a press and release on the drag view, within touch slop of the down
                // point, while no drag is active. It toggles toward the farther end; for example,
                // offset 0.3 collapses.
                if (tapOnDragView && dx * dx + dy * dy < touchSlop * touchSlop
                        && dragHelper.getViewDragState() != ViewDragHelper.STATE_DRAGGING
                        && isDragViewUnder((int) ev.getX(), (int) ev.getY())) {
                    if (slideOffset < 0.5f) {
                        collapsePane();
                    } else {
                        expandPane();
                    }
                }
                tapOnDragView = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tapOnDragView = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            dragHelper.cancel();
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            isUnableToDrag = !isDragViewUnder((int) ev.getX(), (int) ev.getY());
        }
        if (isUnableToDrag) {
            dragHelper.cancel();
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            isUnableToDrag = !isDragViewUnder((int) ev.getX(), (int) ev.getY());
        }
        if (isUnableToDrag) {
            return false;
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    /**
     * Moves a settling panel one step per animation frame until it arrives.
     */
    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            // continueSettling moves the view one step and returns true while motion remains; the
            // runnable reposts itself until it returns false.
            if (dragHelper.continueSettling(false)) {
                ViewCompat.postOnAnimation(SlidingUpPanelLayout.this, this);
            }
        }
    };

    private void startSettling() {
        removeCallbacks(settleStep);
        ViewCompat.postOnAnimation(this, settleStep);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the frame loop. abort ends any settling at its final position, so the offset and
        // the reported state match where the panel was headed.
        removeCallbacks(settleStep);
        dragHelper.abort();
        super.onDetachedFromWindow();
    }

    /**
     * True when (x, y), in this layout's coordinates, falls on the drag view (or on the panel when
     * no drag view is set).
     */
    private boolean isDragViewUnder(int x, int y) {
        View target = dragView != null ? dragView : slideableView;
        if (target == null || target.getVisibility() != VISIBLE || slideableView == null
                || slideableView.getVisibility() != VISIBLE) {
            return false;
        }
        int[] own = new int[2];
        int[] view = new int[2];
        getLocationOnScreen(own);
        target.getLocationOnScreen(view);
        // Both points are converted to screen coordinates because the drag view may be nested
        // inside the panel, where its own left and top are not in this layout's coordinates.
        int screenX = own[0] + x;
        int screenY = own[1] + y;
        return screenX >= view[0] && screenX < view[0] + target.getWidth()
                && screenY >= view[1] && screenY < view[1] + target.getHeight();
    }

    private void onPanelDragged(int newTop) {
        // Example with expandedTop 400 and slideRange 520: a top of 660 gives (660 - 400) / 520 =
        // 0.5. A zero range counts as collapsed, and clamping keeps the offset within 0..1.
        slideOffset = slideRange > 0 ? (float) (newTop - expandedTop) / slideRange : 1f;
        slideOffset = Math.max(0f, Math.min(1f, slideOffset));
        dispatchOnPanelSlide();
    }

    private void dispatchOnPanelSlide() {
        if (panelSlideListener != null && slideableView != null) {
            panelSlideListener.onPanelSlide(slideableView, slideOffset);
        }
    }

    private void dispatchStateReached() {
        if (panelSlideListener == null || slideableView == null) {
            return;
        }
        // Offsets between the ends report nothing; only exactly 0 or 1 counts as a reached state.
        if (slideOffset <= 0f) {
            panelSlideListener.onPanelExpanded(slideableView);
        } else if (slideOffset >= 1f) {
            panelSlideListener.onPanelCollapsed(slideableView);
        }
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return !isUnableToDrag && child == slideableView;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                dispatchStateReached();
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onPanelDragged(top);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A downward fling, or a stop below halfway, closes the panel.
            int top = expandedTop;
            // Velocity decides first, and position only when there is no velocity. An upward fling
            // from offset 0.9 still expands, and a release at 0.6 with no speed collapses.
            if (yvel > 0 || (yvel == 0 && slideOffset > 0.5f)) {
                top = expandedTop + slideRange;
            }
            // When the panel is already at the target, the helper goes idle at once, and that
            // still reports the state.
            if (dragHelper.settleCapturedViewAt(releasedChild.getLeft(), top)) {
                startSettling();
            }
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // With a range of 0 the helper never starts a drag, so a panel no taller than its drag
            // view cannot be dragged.
            return slideRange;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.min(Math.max(top, expandedTop), expandedTop + slideRange);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return child.getLeft();
        }
    }
}
