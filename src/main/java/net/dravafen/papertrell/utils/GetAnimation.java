/*
 * Factory helpers that wrap the platform view-animation constructors and set the duration in
 * milliseconds, so each caller gets a ready animation in one call.
 */
package net.dravafen.papertrell.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Builds the simple animations the screens use, each with its duration already set.
 */
public class GetAnimation {

    /**
     * All four values are read in the given type, e.g. Animation.RELATIVE_TO_SELF (1) where 1
     * means the view's own width or height.
     */
    public static TranslateAnimation getTranslateAnim(float fromX, float toX, float fromY, float toY,
                                                      int duration, int type) {
        // With RELATIVE_TO_SELF, fromX 0 and toX -1 slide the view left by its own width.
        TranslateAnimation animation = new TranslateAnimation(type, fromX, type, toX, type, fromY, type, toY);
        animation.setDuration(duration);
        return animation;
    }

    public static AlphaAnimation getAlphaAnimation(float fromAlpha, float toAlpha, int duration) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        return animation;
    }

    public static ScaleAnimation getScaleAnim(float fromX, float toX, float fromY, float toY,
                                              int pivotXType, float pivotX, int pivotYType, float pivotY,
                                              int duration) {
        // fromX and toX are scale factors where 1 is full size, and each pivot is read in its own
        // type, e.g. RELATIVE_TO_SELF with 0.5 scales about the centre.
        ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY, pivotXType, pivotX, pivotYType, pivotY);
        animation.setDuration(duration);
        return animation;
    }
}
