/*
 * Loads locally stored images into ImageViews through GlideLib, swapping in GlideLib's default
 * bitmap when a load fails, and keeps a PNG disk cache whose file names are the URL-encoded URL
 * followed by a checksum. The instance methods that load images into views share the field
 * maxWidth. A Bundle's maxWidth entry overwrites it, and the new value stays for later calls on
 * the same instance. A value starting with "#" is parsed as a colour and set as the view's
 * background instead of being loaded as a file. Static helpers decode bitmaps at once, resolve or
 * check cache paths, write cache files through a temp file and a rename, and load a bitmap through
 * Glide on the main thread.
 */
package net.dravafen.papertrell.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.dravafen.papertrell.baselibrary.GlobalProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

public class GlideUtils {

    /**
     * Bundle key for the width limit; only a value above zero replaces the maxWidth field.
     */
    public static final String IMG_MAXWIDTH = "maxWidth";

    public static final String IMG_CHECKSUM = "checkSum";

    /**
     * Static, so every caller shares it; getBitmap sets it to Runtime.totalMemory() each time it
     * runs.
     */
    public static long TOTAL_MEMORY;

    /**
     * Starts at -1 and is passed to GlideLib as the width argument; once a Bundle sets it, it is
     * not reset, so a later call with no Bundle reuses the earlier width.
     */
    int maxWidth = -1;

    /**
     * When the global flag turns the header shadow off, the view is hidden and nothing loads;
     * otherwise the configured shadow image is loaded with width 0 and no extras.
     */
    public void setheadershadowImg(final Context mcontext, final ImageView ivHeaderShadow) {
        if (!GlobalProperties.getInstane().doShowHeaderShadow()) {
            ivHeaderShadow.setVisibility(View.GONE);
        } else {
            File file = new File(FileUtils.getSDCardPathOf(GlobalProperties.getInstane().getShadowImagePath()));

            final GlideLib glideLib = new GlideLib(mcontext, file, 0, null);

            // Made visible on every enabled call, so a view hidden by an earlier disabled call
            // shows again.
            ivHeaderShadow.setVisibility(View.VISIBLE);

            glideLib.loadImageInto(ivHeaderShadow, new GlideListener() {
                @Override
                public void onLoadingStarted() {

                }

                @Override
                public void onLoadingFailed(GlideException failReason, Object model, Target target, boolean isFirstResource, ImageView iv) {
                    // A failed load falls back to GlideLib's default bitmap in the same view.
                    glideLib.getDefaultBitmap(ivHeaderShadow);
                }

                @Override
                public void onLoadingComplete(Bitmap loadedImage, int imageWidth, int imageHeight) {

                }
            });
        }
    }

    /**
     * Unlike the methods below, this one has no null checks, so a null imgUrl throws on
     * startsWith.
     */
    public void setHomeScreenHeader(final Context mContext, final String imgUrl, final ImageView ivBG, Bundle extra) {

        if (extra != null && extra.getInt(IMG_MAXWIDTH) > 0) {
            maxWidth = extra.getInt(IMG_MAXWIDTH);
        }

        // For example "#FF0000" sets a red background; Color.parseColor throws
        // IllegalArgumentException for a colour string it cannot parse.
        if (imgUrl.startsWith("#")) {
            ivBG.setBackgroundColor(Color.parseColor(imgUrl));
        } else {
            File file = new File(FileUtils.getSDCardPathOf(imgUrl));
            final GlideLib glideLib = new GlideLib(mContext, file, maxWidth, extra);
            glideLib.loadImageInto(ivBG, new GlideListener() {
                @Override
                public void onLoadingStarted() {

                }

                @Override
                public void onLoadingFailed(GlideException failureReason, Object model, Target target, boolean isFirstResource, ImageView iv) {
                    glideLib.getDefaultBitmap(ivBG);
                }

                @Override
                public void onLoadingComplete(Bitmap loadedImage, int imageWidth, int imageHeight) {

                }
            });
        }
    }

    /**
     * Returns null on every path; the image arrives later through the Glide listener, so callers
     * cannot use the result.
     */
    public Bitmap setBackgroundImage(final Context mContext, String imgUrl, final ImageView ivBG, Bundle extra) {

        // Read before the null checks, so maxWidth can change even when the method returns early.
        if (extra != null && extra.getInt(IMG_MAXWIDTH) > 0) {
            maxWidth = extra.getInt(IMG_MAXWIDTH);
        }

        if (mContext == null || imgUrl == null || ivBG == null) {
            return null;
        }

        if (imgUrl.startsWith("#")) {
            ivBG.setBackgroundColor(Color.parseColor(imgUrl));
        } else {
            File file = new File(FileUtils.getSDCardPathOf(imgUrl));
            final GlideLib glideLib = new GlideLib(mContext, file, maxWidth, extra);

            glideLib.loadImageInto(ivBG, new GlideListener() {
                @Override
                public void onLoadingStarted() {

                }

                @Override
                public void onLoadingFailed(GlideException failReason, Object model, Target target, boolean isFirstResource, ImageView iv) {
                    glideLib.getDefaultBitmap(ivBG);
                }

                @Override
                public void onLoadingComplete(Bitmap loadedImage, int imageWidth, int imageHeight) {

                }
            });
        }
        return null;
    }

    /**
     * Same flow as setBackgroundImage, without a return value.
     */
    public void setHeaderImage(final Context mContext, String imgUrl, final ImageView ivBG, Bundle extra) {
        if (extra != null && extra.getInt(IMG_MAXWIDTH) > 0) {
            maxWidth = extra.getInt(IMG_MAXWIDTH);
        }

        if (mContext == null || imgUrl == null || ivBG == null || mContext == null) {
            return;
        }

        if (imgUrl.startsWith("#")) {
            ivBG.setBackgroundColor(Color.parseColor(imgUrl));
        } else {
            File file = new File(FileUtils.getSDCardPathOf(imgUrl));
            final GlideLib glideLib = new GlideLib(mContext, file, maxWidth, extra);
            glideLib.loadImageInto(ivBG, new GlideListener() {
                @Override
                public void onLoadingStarted() {

                }

                @Override
                public void onLoadingFailed(GlideException failureReason, Object model, Target target, boolean isFirstResource, ImageView iv) {
                    glideLib.getDefaultBitmap(ivBG);
                }

                @Override
                public void onLoadingComplete(Bitmap loadedImage, int imageWidth, int imageHeight) {
                }
            });
        }
    }

    /**
     * Always uses the screen width constant as the width and neither reads nor changes the
     * maxWidth field.
     */
    public void setHomeScreenBG(Context mContext, final String imgUrl, final ImageView ivBG) {
        if (imgUrl.startsWith("#")) {
            ivBG.setBackgroundColor(Color.parseColor(imgUrl));
        } else {
            File file = new File(FileUtils.getSDCardPathOf(imgUrl));
            final GlideLib glideLib = new GlideLib(mContext, file, PapyrusConst.SCREEN_WIDTH, null);
            glideLib.loadImageInto(ivBG, new GlideListener() {
                @Override
                public void onLoadingStarted() {

                }

                @Override
                public void onLoadingFailed(GlideException failureReason, Object model, Target target, boolean isFirstResource, ImageView iv) {
                    glideLib.getDefaultBitmap(ivBG);
                }

                @Override
                public void onLoadingComplete(Bitmap loadedImage, int imageWidth, int imageHeight) {
                }
            });
        }
    }

    /**
     * Decodes the file synchronously on the calling thread, then resizes it to the screen width
     * through GlideLib. Returns null when decoding fails. If resizing throws IOException, the
     * full-size decoded bitmap is returned.
     */
    public static Bitmap getBitmap(Context mContext, String url, boolean useFromPermanent, Bundle extras) {
        String sdCardPath = FileUtils.getSDCardPathOf(url);
        Bitmap bmp;
        // Decodes the SD card path when the url is relative; otherwise the raw
        // url is decoded as a file path.
        if (sdCardPath != null && !new File(url).isAbsolute()) {
            bmp = BitmapFactory.decodeFile(sdCardPath);
        } else {
            bmp = BitmapFactory.decodeFile(url);
        }
        if (bmp != null) {
            try {
                GlideLib glideLib = new GlideLib(mContext);
                bmp = glideLib.getResizedBitmap(bmp, PapyrusConst.SCREEN_WIDTH, url);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Memory details and TOTAL_MEMORY are refreshed even when decoding returned null.
        Utils.setMemoryDetails();
        TOTAL_MEMORY = Runtime.getRuntime().totalMemory();
        return bmp;
    }

    /**
     * Checks for the cached file at CACHE_IMAGE_DIR/encode(url) + checksum + ".png". For example
     * url "img/a b.png" and checksum "c1" give "img%2Fa+b.pngc1.png". A null checksum is joined as
     * the text "null".
     */
    public static boolean isImageCached(String url, String imageCheckSum) {
        File cacheImageFile = null;
        boolean doesFileExists = false;
        String cacheFileUrl = null;
        if (url == null) {
            return false;
        }
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below does not run
            // in practice.
            cacheFileUrl = PapyrusConst.CACHE_IMAGE_DIR + File.separator + URLEncoder.encode(url, "UTF-8") + imageCheckSum + ".png";
            cacheImageFile = new File(cacheFileUrl);
            doesFileExists = cacheImageFile.exists();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return doesFileExists;
    }

    /**
     * Same path rule and result as isImageCached, but under APP_BASE_PATH.
     */
    public static boolean isImageCachedInBaseFolder(String url, String imageCheckSum) {
        File cacheImageFile = null;
        boolean doesFileExists = false;
        String cacheFileUrl = null;
        if (url == null) {
            return false;
        }
        try {
            cacheFileUrl = PapyrusConst.APP_BASE_PATH + File.separator + URLEncoder.encode(url, "UTF-8") + imageCheckSum + ".png";
            cacheImageFile = new File(cacheFileUrl);
            doesFileExists = cacheImageFile.exists();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return doesFileExists;
    }

    /**
     * Returns the cache path when that file exists and the original url otherwise. There is no
     * null check for url here, unlike isImageCached.
     */
    public static String getCachedUrlIfExists(String url, String imageCheckSum) {
        File cacheImageFile = null;
        String cacheFileUrl = null;
        try {
            cacheFileUrl = PapyrusConst.CACHE_IMAGE_DIR + File.separator + URLEncoder.encode(url, "UTF-8") + imageCheckSum + ".png";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        cacheImageFile = new File(cacheFileUrl);
        String resultantPath = url;
        if (cacheImageFile.exists()) {
            resultantPath = cacheFileUrl;
        }
        return resultantPath;
    }

    /**
     * Same lookup as getCachedUrlIfExists, but in APP_BASE_PATH, so a file written by cacheImage
     * into CACHE_IMAGE_DIR is not found here.
     */
    public static String getCachedUrlIfExistsFromBase(String url, String imageCheckSum) {
        File cacheImageFile = null;
        String cacheFileUrl = null;
        try {
            cacheFileUrl = PapyrusConst.APP_BASE_PATH + File.separator + URLEncoder.encode(url, "UTF-8") + imageCheckSum + ".png";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        cacheImageFile = new File(cacheFileUrl);
        String resultantPath = url;
        if (cacheImageFile.exists()) {
            resultantPath = cacheFileUrl;
        }
        return resultantPath;
    }

    /**
     * Writes the bitmap as PNG to the same path isImageCached and getCachedUrlIfExists look for in
     * CACHE_IMAGE_DIR. The data goes to "<dest>_temp" first and is then renamed, so readers only
     * see the final name after the rename. Any exception is printed and swallowed.
     */
    public static void cacheImage(Bitmap imageBitmap, String url, String imageCheckSum) {
        File destFile = null;
        FileOutputStream fos = null;
        ByteArrayOutputStream bos = null;
        try {
            destFile = new File(PapyrusConst.CACHE_IMAGE_DIR + File.separator + URLEncoder.encode(url, "UTF-8") + imageCheckSum + ".png");
            String tempPath = destFile.getAbsolutePath() + "_temp";
            File tempFile = new File(tempPath);
            // A leftover or in-progress temp file, or a null bitmap, makes the method do nothing.
            if (!tempFile.exists() && imageBitmap != null) {
                bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect.
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                tempFile.createNewFile();
                fos = new FileOutputStream(tempFile);
                fos.write(bos.toByteArray());
                tempFile.renameTo(destFile);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes fos, then bos; a close failure is only printed.
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                    fos = null;
                }

                if (bos != null) {
                    bos.flush();
                    bos.close();
                    bos = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Posts the request to the main looper because Glide's into() must be called on the main
     * thread. The application context keeps the request from being tied to the lifecycle of the
     * calling activity.
     */
    public static void loadBitmap(final Context mContext, final String url, final GlideListener listener) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(mContext.getApplicationContext())
                        .asBitmap()
                        .load(url)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // The listener gets the loaded bitmap with its width and height.
                                listener.onLoadingComplete(resource, resource.getWidth(), resource.getHeight());
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                // Failure reports all nulls and false, so the listener learns
                                // nothing about the cause or the target.
                                listener.onLoadingFailed(null, null, null, false, null);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                // A cleared target is reported to the listener in the same way as
                                // a failed load.
                                listener.onLoadingFailed(null, null, null, false, null);
                            }
                        });
            }
        });

    }

}
