/*
 * On touch down, pulses a view out to 105% and back. Every event returns false, so the view still
 * handles all touches itself.
 */
package net.dravafen.papertrell.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class OnTouchScaleAnimator implements View.OnTouchListener {


    private float toX = 1.05f;
    private float toY = 1.05f;
    private float fromX = 1.0f;
    private float fromY = 1.0f;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                setViewzoomAnimation(view, fromX, fromY, toX, toY);
                    return false;
            }

            default: {
                return false;
            }
        }
    }


    private void setViewzoomAnimation(View view, float fromX,
                                      float fromY, float toX, float toY) {
        // In this constructor the two 50f values are pivot coordinates in pixels, so scaling is
        // centred 50 px right and 50 px down from the view's top-left, not at its centre.
        ScaleAnimation sanim = new ScaleAnimation(fromX, toX, fromY, toY, 50f, 50f);

        sanim.setDuration(100);
        // One repeat in REVERSE mode plays 100 ms growing, then 100 ms shrinking back, 200 ms in
        // total.
        sanim.setRepeatCount(1);
        sanim.setRepeatMode(Animation.REVERSE);
        sanim.setInterpolator(new AccelerateDecelerateInterpolator());
        // Set the Animation state
        view.setAnimation(sanim);
        view.startAnimation(sanim);
    }
}
