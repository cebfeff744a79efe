/*
 * Resets the scroll when the animation starts. When it ends, runs a two-step hint: a smooth scroll
 * to the right, then a scroll back posted after a delay. The hint is skipped when the whole row
 * fits.
 */
package net.dravafen.papertrell.components.homescreen;

import android.view.View;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;

/**
 * Listens to the app bar's slide-up. When the bar has more buttons than fit on screen, it nudges
 * the row once to the left and back after the bar has arrived, a hint that it scrolls.
 */
public class FooterSlideUpListener implements Animation.AnimationListener {

    /**
     * Milliseconds before the row scrolls back, counted from the start of the first smooth scroll.
     */
    private static final int HINT_BACK_DELAY = 500;

    private HorizontalScrollView scrollView;

    public FooterSlideUpListener(HorizontalScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The bar starts from its first button.
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (scrollView == null || scrollView.getChildCount() == 0) {
            return;
        }
        View row = scrollView.getChildAt(0);
        // Width of the row past the visible area. Example: a 900 px row in a 600 px view hides
        // 300, and the hint scrolls min(300, 600 / 2) = 300.
        int hidden = row.getWidth() - scrollView.getWidth();
        if (hidden <= 0) {
            return;
        }
        // Half a screen at most, so the first buttons stay in view during the hint.
        scrollView.smoothScrollTo(Math.min(hidden, scrollView.getWidth() / 2), 0);
        scrollView.postDelayed(new Runnable() {

            @Override
            public void run() {
                scrollView.smoothScrollTo(0, 0);
            }
        }, HINT_BACK_DELAY);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
