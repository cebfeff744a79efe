/*
 * Static helpers that turn colours, as ints or as strings Color.parseColor can read, into a
 * brightness value, a hex string with a replaced alpha, or a state drawable for list items.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.Locale;

/**
 * Colour helpers: perceived brightness, colours with an alpha, and list selectors.
 */
public class ColorUtils {

    /**
     * Perceived brightness of a colour, 0 (black) to 255 (white). Callers treat values above
     * 130 as a light colour.
     */
    public static int getBrightness(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Square root of the weighted sum of squared channels. The weights add up to 1, so white
        // gives 255, and pure red gives round(sqrt(255*255*.241)) = 125.
        return (int) Math.round(Math.sqrt(red * red * .241 + green * green * .691 + blue * blue * .068));
    }

    /**
     * Returns the colour as "#AARRGGBB" with the given alpha (0-255) in place of its own. A
     * colour that cannot be parsed is returned unchanged.
     */
    public static String getColorWithOpacity(int alpha, String color) {
        if (color == null) {
            return null;
        }
        try {
            // Parse failures, such as a name Color.parseColor does not know, are caught, so
            // callers get back the string they passed.
            return getintColorWithOpacity(alpha, Color.parseColor(color.trim()));
        } catch (Exception e) {
            return color;
        }
    }

    /**
     * Returns the colour as "#AARRGGBB" with the given alpha (0-255) in place of its own.
     */
    public static String getintColorWithOpacity(int alpha, int color) {
        int a = Math.max(0, Math.min(255, alpha));
        // The alpha is clamped and the colour's own alpha is masked off. For example, alpha 128
        // with 0xFF336699 gives "#80336699".
        return String.format(Locale.US, "#%02x%06x", a, color & 0x00ffffff);
    }

    /**
     * A list selector that shows the colour while an item is pressed, selected or focused, and
     * nothing otherwise. An unreadable colour gives a light grey.
     */
    public static Drawable getLVSelector(Context context, String color) {
        int selectedColor;
        try {
            selectedColor = Color.parseColor(color.trim());
        } catch (Exception e) {
            selectedColor = Color.parseColor("#44bbbbbb");
        }
        StateListDrawable selector = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so the empty set must come last
        // or it would hide the others.
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
        selector.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selectedColor));
        selector.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(selectedColor));
        selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return selector;
    }
}
