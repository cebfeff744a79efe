/*
 * Stops all dragging of the pane unless canScroll is set. It does this by refusing to take touches
 * from its children and by refusing to handle touches itself. When canScroll is set, the normal
 * SlidingPaneLayout behaviour runs unchanged.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

/**
 * Sliding pane that holds the slide menu (first child) and the screen content (second child).
 * Dragging is switched on and off with setCanScroll: the slide menu turns it on while the pane is
 * open and off when it closes, so swipes on banners and shelves never pull the menu out; the menu
 * button opens the pane with openPane.
 */
public class CustomSlidingPanel extends SlidingPaneLayout {

    /**
     * Starts false, so the pane cannot be dragged until setCanScroll(true) is called.
     */
    private boolean canScroll = false;

    public CustomSlidingPanel(Context context) {
        super(context);
    }

    public CustomSlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSlidingPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves every touch with the child views, which then receive the whole
        // gesture.
        if (!canScroll) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canScroll) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
