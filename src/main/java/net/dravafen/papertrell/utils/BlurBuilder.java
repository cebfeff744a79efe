/*
 * blur(Context, String) decodes a file and hands the bitmap to blur(Context, Bitmap). That method
 * scales it to 40% and runs BlurBitmap.fastblur at radius 8, recycling each intermediate bitmap it
 * made.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Makes the soft background behind covers and splash images: the image is scaled down, blurred
 * and handed back at that smaller size (views stretch it to fill).
 */
public class BlurBuilder {

    private static final float BITMAP_SCALE = 0.4f;
    private static final int BLUR_RADIUS = 8;

    /**
     * Returns a new blurred bitmap; the one passed in is left as it is. Null in, null out.
     */
    public static Bitmap blur(Context context, Bitmap image) {
        if (image == null || image.isRecycled()) {
            return null;
        }
        // Rounded and kept at least 1 px. A 1000x600 image becomes 400x240, while a 1-px-wide
        // image stays 1 px instead of 0.
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
        Bitmap small = Bitmap.createScaledBitmap(image, width, height, true);
        Bitmap blurred = BlurBitmap.fastblur(small, BLUR_RADIUS, context);
        // createScaledBitmap can return the source itself when the size is unchanged. The small
        // copy is therefore recycled only when it is neither the caller's image nor the result.
        if (small != image && small != blurred) {
            small.recycle();
        }
        return blurred;
    }

    /**
     * Decodes the image file and returns its blurred copy, or null when the file cannot be read.
     */
    public static Bitmap blur(Context context, String imagePath) {
        if (imagePath == null) {
            return null;
        }
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        if (image == null) {
            return null;
        }
        Bitmap blurred = blur(context, image);
        // The decoded bitmap belongs to this method, so it is freed unless it is the one returned.
        if (blurred != image) {
            image.recycle();
        }
        return blurred;
    }
}
