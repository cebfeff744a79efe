/*
 * assistActivity hooks a global-layout listener onto the activity's first content child. On each
 * layout pass, the bottom of the visible window frame is compared with the last one seen. When it
 * has moved, the child's layout height is set to the visible height or restored to its earlier
 * value. The listener stays for the view's life, so one call per activity is enough.
 */
package net.dravafen.papertrell.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a full-screen activity adjustResize does not shrink the content when the soft keyboard
 * opens (Android issue 5497). This watches the visible part of the window and sets the content
 * view's height to it, so the focused field stays above the keyboard.
 */
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        new AndroidBug5497Workaround(activity);
    }

    private final View childOfContent;
    private int usableHeightPrevious;
    private ViewGroup.LayoutParams contentLayoutParams;
    private int originalHeight;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // With no content view set there is nothing to resize, and no listener is added.
        childOfContent = (content != null) ? content.getChildAt(0) : null;
        if (childOfContent == null) {
            return;
        }
        contentLayoutParams = childOfContent.getLayoutParams();
        // The height from the layout is kept so it can be restored when the keyboard closes.
        originalHeight = (contentLayoutParams != null) ? contentLayoutParams.height : ViewGroup.LayoutParams.MATCH_PARENT;
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // Layout passes run often. Only a change in visible height leads to a new height, which
        // also stops the requestLayout below from looping.
        if (usableHeightNow == usableHeightPrevious || contentLayoutParams == null) {
            return;
        }
        int usableHeightSansKeyboard = childOfContent.getRootView().getHeight();
        int heightDifference = usableHeightSansKeyboard - usableHeightNow;
        // A drop of more than a quarter of the root height counts as the keyboard. With a 2000 px
        // root and a visible bottom of 1200, the difference is 800, which exceeds 500, so the
        // height becomes 1200.
        if (heightDifference > (usableHeightSansKeyboard / 4)) {
            // keyboard probably just became visible
            contentLayoutParams.height = usableHeightSansKeyboard - heightDifference;
        } else {
            // keyboard probably just became hidden
            contentLayoutParams.height = originalHeight;
        }
        childOfContent.requestLayout();
        usableHeightPrevious = usableHeightNow;
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        // Uses the bottom edge rather than height(), so a status bar at the top does not reduce
        // the result.
        return r.bottom;
    }
}
