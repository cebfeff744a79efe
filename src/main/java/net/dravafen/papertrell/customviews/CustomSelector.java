package net.dravafen.papertrell.customviews;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

/**
 * Gives a view a two-state background: the pressed colour while it is pressed (or focused), the
 * normal colour otherwise.
 */
public class CustomSelector {

    private CustomSelector() {
    }

    /**
     * @param view         the view whose background is replaced
     * @param normalColor  colour of the resting state
     * @param pressedColor colour while pressed
     * @param cornerRadius corner radius in pixels; 0 gives square corners
     */
    public static void setSelector(View view, int normalColor, int pressedColor, int cornerRadius) {
        if (view == null) {
            return;
        }

        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, colorDrawable(pressedColor, cornerRadius));
        selector.addState(new int[]{android.R.attr.state_focused}, colorDrawable(pressedColor, cornerRadius));
        selector.addState(new int[]{}, colorDrawable(normalColor, cornerRadius));

        view.setBackground(selector);
    }

    private static GradientDrawable colorDrawable(int color, int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }
}
