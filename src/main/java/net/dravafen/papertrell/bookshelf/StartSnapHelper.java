/*
 * LinearSnapHelper asks findSnapView which view to align and calculateDistanceToFinalSnap how far
 * to scroll to it. Both are overridden here to measure from the list's start padding on the
 * scrolling axis. A null from findSnapView means no snap is done.
 */
package net.dravafen.papertrell.bookshelf;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps a scrolled row so that an item lines up with the start edge of the list instead of its
 * centre. The first visible item is kept when at least half of it shows, otherwise the next one;
 * once the last item is fully visible the row is left where it stopped.
 */
public class StartSnapHelper extends LinearSnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            // A positive distance scrolls forward: a view starting 30 px after the start padding
            // yields 30, and one starting 20 px before it yields -20.
            out[0] = distanceToStart(targetView, OrientationHelper.createHorizontalHelper(layoutManager));
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(targetView, OrientationHelper.createVerticalHelper(layoutManager));
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            if (layoutManager.canScrollHorizontally()) {
                return getStartView(layoutManager, OrientationHelper.createHorizontalHelper(layoutManager));
            } else {
                return getStartView(layoutManager, OrientationHelper.createVerticalHelper(layoutManager));
            }
        }
        // Other layout managers keep the centre snapping of LinearSnapHelper.
        return super.findSnapView(layoutManager);
    }

    private int distanceToStart(View targetView, OrientationHelper helper) {
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    private View getStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstChild = linearLayoutManager.findFirstVisibleItemPosition();
        if (firstChild == RecyclerView.NO_POSITION) {
            return null;
        }
        // At the end of the row there is nothing left to line up.
        boolean isLastItemVisible = linearLayoutManager.findLastCompletelyVisibleItemPosition()
                == layoutManager.getItemCount() - 1;
        if (isLastItemVisible) {
            return null;
        }
        View child = layoutManager.findViewByPosition(firstChild);
        if (child == null) {
            return null;
        }
        // Example: a 200 px item whose decorated end sits at 120 px is kept, since 120 >= 100;
        // with its end at 80 px the next item is chosen. The end is compared with 0, not with the
        // start padding.
        if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2
                && helper.getDecoratedEnd(child) > 0) {
            return child;
        }
        // This may be null when the next item is not laid out, and then no snap happens.
        return layoutManager.findViewByPosition(firstChild + 1);
    }
}
