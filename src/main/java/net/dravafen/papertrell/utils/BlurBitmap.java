/*
 * fastblur copies the bitmap into a mutable one and pulls its pixels into an int array. It then
 * runs three rounds of a horizontal box blur followed by a vertical one, passing data between the
 * pixel array and a scratch buffer so that each round ends back in pixels. Each box blur keeps
 * running per-channel sums, so its cost does not grow with the radius.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Software blur: repeated horizontal and vertical box blurs, which together come close to a
 * gaussian. Works on any device, without RenderScript.
 */
public class BlurBitmap {

    private static final int PASSES = 3;

    /**
     * Returns a blurred copy of the bitmap, or null when there is no bitmap. A radius below 1
     * gives an unblurred copy.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, int radius, Context context) {
        if (sentBitmap == null || sentBitmap.isRecycled()) {
            return null;
        }
        // getConfig() can be null for some formats; ARGB_8888 is used then, so copy() always gets
        // a config.
        Bitmap.Config config = sentBitmap.getConfig() != null ? sentBitmap.getConfig() : Bitmap.Config.ARGB_8888;
        // setPixels needs a mutable bitmap. Blurring this copy leaves the caller's bitmap
        // untouched.
        Bitmap bitmap = sentBitmap.copy(config, true);
        if (bitmap == null) {
            return null;
        }
        if (radius < 1) {
            return bitmap;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int pass = 0; pass < PASSES; pass++) {
            boxBlurHorizontal(pixels, buffer, w, h, radius);
            boxBlurVertical(buffer, pixels, w, h, radius);
        }

        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Each output pixel is the mean of the 2*radius+1 pixels around it in its row; edges repeat
     * the border pixel.
     */
    private static void boxBlurHorizontal(int[] in, int[] out, int w, int h, int radius) {
        int window = radius * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            // Alpha is read with >>> so the top byte comes out as 0-255 rather than sign-extended;
            // the other channels are masked.
            int a = 0, r = 0, g = 0, b = 0;
            // Seeds the sum for x = 0 with the pixels from -radius to radius, clamped to the row.
            // For radius 2 on a row a b c d, that is a+a+a+b+c.
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + clamp(i, 0, w - 1)];
                a += (p >>> 24);
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // Each sum divided by window is a mean of at most 255, so every shifted channel
                // fits its own byte without spilling into the next.
                out[row + x] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // Slides the window one step right: the pixel leaving on the left is subtracted
                // and the one entering at x+radius+1 is added. Each step therefore costs the same
                // for any radius.
                int pOut = in[row + clamp(x - radius, 0, w - 1)];
                int pIn = in[row + clamp(x + radius + 1, 0, w - 1)];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    /**
     * The same as boxBlurHorizontal along each column.
     */
    private static void boxBlurVertical(int[] in, int[] out, int w, int h, int radius) {
        int window = radius * 2 + 1;
        for (int x = 0; x < w; x++) {
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                // Rows are w apart, so row*w+x walks down the column.
                int p = in[clamp(i, 0, h - 1) * w + x];
                a += (p >>> 24);
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int y = 0; y < h; y++) {
                out[y * w + x] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int pOut = in[clamp(y - radius, 0, h - 1) * w + x];
                int pIn = in[clamp(y + radius + 1, 0, h - 1) * w + x];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }
}
