package com.syrazo.pdf.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measurements of the PDF reader.
 */
public class ScreenUtil {

    /** The screen size in pixels for the current orientation: {width, height}. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
