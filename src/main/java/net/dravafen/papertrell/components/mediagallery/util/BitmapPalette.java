/*
 * Turns a bitmap into the notification art and two colours. All three are kept in public static
 * fields that generate overwrites together on each call, so readers see whatever the last call
 * left there. dominantColor and textColorFor are pure functions and can be called on their own.
 * calculatePixels needs a Context for the screen density.
 */
package net.dravafen.papertrell.components.mediagallery.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Colours of the playback notification, worked out from the album art: the art itself (scaled
 * for the notification), its dominant colour (the background and fade) and a title colour that
 * reads on it (white or near black).
 */
public class BitmapPalette
{
    private static final int DEFAULT_BACKGROUND = Color.parseColor("#78909C");
    private static final int DARK_TEXT = Color.parseColor("#212121");

    /**
     * The art shown in the notification, or null for the default art.
     */
    public static Bitmap bitmapIcon;
    /**
     * These are the same defaults that generate restores for a null or recycled bitmap.
     */
    public static int dominantRGBColor = DEFAULT_BACKGROUND;
    public static int dominantTitleTextColor = Color.WHITE;

    /**
     * Sets the notification art and colours from the bitmap; null restores the defaults.
     */
    public static void generate(Bitmap bitmap, Context context)
    {
        if (bitmap == null || bitmap.isRecycled())
        {
            bitmapIcon = null;
            dominantRGBColor = DEFAULT_BACKGROUND;
            dominantTitleTextColor = Color.WHITE;
            return;
        }
        // Converts 64 dp to pixels, e.g. 128 px at density 2.
        int iconSize = calculatePixels(64, context);
        bitmapIcon = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
        // The colour is taken from the full bitmap, not from the scaled icon.
        dominantRGBColor = dominantColor(bitmap);
        dominantTitleTextColor = textColorFor(dominantRGBColor);
    }

    /**
     * The average colour of the most common colour group: the bitmap is scaled down to at most
     * 64x64, each opaque pixel is put in one of 4096 groups (4 bits a channel), and the pixels of
     * the fullest group are averaged.
     */
    static int dominantColor(Bitmap bitmap)
    {
        // Each side is clamped to 1..64 and the aspect ratio is not kept: a 300x150 image becomes
        // 64x64, while a 20x10 image stays 20x10.
        int w = Math.max(1, Math.min(64, bitmap.getWidth()));
        int h = Math.max(1, Math.min(64, bitmap.getHeight()));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);

        int[] count = new int[4096];
        long[] red = new long[4096], green = new long[4096], blue = new long[4096];
        int best = -1;
        for (int pixel : pixels)
        {
            // Pixels under half opacity do not count. If none remain, the default background is
            // returned.
            if (Color.alpha(pixel) < 128)
                continue;
            int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
            // Example: r 200, g 100, b 50 give 12, 6 and 3, so the bin is (12<<8)|(6<<4)|3 = 3171.
            int bin = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
            count[bin]++;
            red[bin] += r;
            green[bin] += g;
            blue[bin] += b;
            // Because the test is a strict >, a tie goes to the bin that reached the top count
            // first.
            if (best < 0 || count[bin] > count[best])
                best = bin;
        }
        if (best < 0)
            return DEFAULT_BACKGROUND;
        int n = count[best];
        // Integer division truncates the averages. The sums are longs, so 4096 pixels of 255 fit
        // with room to spare.
        return Color.rgb((int) (red[best] / n), (int) (green[best] / n), (int) (blue[best] / n));
    }

    /**
     * White on dark colours, near black on light ones (by perceived brightness).
     */
    static int textColorFor(int background)
    {
        double brightness = 0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background);
        // Example: pure white weighs 255 and gets dark text, while pure red weighs about 76 and
        // gets white.
        return brightness > 150 ? DARK_TEXT : Color.WHITE;
    }

    /**
     * dp to pixels on this screen.
     */
    public static int calculatePixels(int dp, Context context)
    {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 5 dp at density 1.5 is 7.5,
        // which gives 8.
        return (int) (dp * density + 0.5f);
    }
}
