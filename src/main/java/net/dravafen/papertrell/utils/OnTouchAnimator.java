/*
 * Dims a view to 70% alpha when a touch goes down and animates back to full alpha on up, cancel,
 * outside or any other action, each over 100 ms. Down, move, up and cancel return false so the
 * view still handles them, for example as clicks.
 */
package net.dravafen.papertrell.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Animate a button so it looks pressed
 */
public class OnTouchAnimator implements View.OnTouchListener {

    /**
     * Alpha while pressed; maxAlpha is the resting value.
     */
    private float minAlpha = 0.7f;
    private float maxAlpha = 1.0f;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                setViewAnimation(view, maxAlpha, minAlpha);
                return false;
            }
            // MOVE is passed on, so the view still receives move events.
            case MotionEvent.ACTION_MOVE: {
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                setViewAnimation(view, minAlpha, maxAlpha);
                return false;
            }
            case MotionEvent.ACTION_UP: {
                setViewAnimation(view, minAlpha, maxAlpha);
                return false;

            }
            case MotionEvent.ACTION_OUTSIDE: {
                setViewAnimation(view, minAlpha, maxAlpha);
                return true;
            }
        }

        // Any action not listed, such as a second pointer, restores full alpha and is consumed.
        setViewAnimation(view, minAlpha, maxAlpha);

        return true;
    }

    private void setViewAnimation(View view, float fromAlpha, float toAlpha) {
        AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
        // fillAfter is not set, so the view returns to its own alpha once the 100 ms end.
        anim.setDuration(100);

        // Set the Animation state
        view.setAnimation(anim);
        view.startAnimation(anim);
    }
}
