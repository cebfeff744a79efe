/*
 * Wraps a GestureDetector whose onFling passes the start and end events to onSwipe. onSwipe tests
 * the horizontal case first, then the vertical one, and reports at most one direction per fling.
 * The thresholds are fixed at construction from the screen density.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touch events an activity passes in into swipe directions: 1 up, 2 down, 3 left and
 * 4 right. A swipe must travel at least SWIPE_MIN_DISTANCE pixels along its main axis, drift less
 * than SWIPE_MAX_OFF_PATH across it, and be flung faster than SWIPE_MIN_VELOCITY.
 */
public class SimpleSwipeDetector {

    private static final int SWIPE_UP = 1;
    private static final int SWIPE_DOWN = 2;
    private static final int SWIPE_LEFT = 3;
    private static final int SWIPE_RIGHT = 4;

    private final int swipeMinDistance;
    private final int swipeMaxOffPath;
    private final int swipeMinVelocity;

    private final GestureDetector gestureDetector;
    private final SimpleGestureListener listener;

    public SimpleSwipeDetector(Activity activity, SimpleGestureListener listener) {
        this.listener = listener;
        float density = activity.getResources().getDisplayMetrics().density;
        // The thresholds are given in dp and converted to pixels: on a density-2 screen a swipe
        // needs more than 200 px of travel, under 160 px of drift and a speed over 400 px/s.
        swipeMinDistance = (int) (100 * density);
        swipeMaxOffPath = (int) (80 * density);
        swipeMinVelocity = (int) (200 * density);
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return onSwipe(e1, e2, velocityX, velocityY);
            }
        });
    }

    /**
     * Feeds one event to the detector. The event is not consumed, so the caller still dispatches
     * it as usual.
     */
    public void onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
    }

    private boolean onSwipe(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null || listener == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();

        // Example at density 1: dx 150, dy 30 and velocityX 300 pass the horizontal test and
        // report 4 (right), while dx -150 would report 3 (left).
        if (Math.abs(dy) < swipeMaxOffPath && Math.abs(dx) > swipeMinDistance
                && Math.abs(velocityX) > swipeMinVelocity) {
            listener.onSwipe(dx > 0 ? SWIPE_RIGHT : SWIPE_LEFT);
            return true;
        }
        // Reached only when the fling is not horizontal. Since the drift limit is smaller than the
        // travel minimum, no fling can satisfy both tests.
        if (Math.abs(dx) < swipeMaxOffPath && Math.abs(dy) > swipeMinDistance
                && Math.abs(velocityY) > swipeMinVelocity) {
            listener.onSwipe(dy > 0 ? SWIPE_DOWN : SWIPE_UP);
            return true;
        }
        return false;
    }

    public interface SimpleGestureListener {
        void onSwipe(int direction);
    }
}
