/*
 * Loads a bitmap into an ImageView with Glide and reports start, success and failure to a
 * GlideListener while toggling an optional ProgressBar. It tries a CDN url first, then a title
 * image url, then a local file. Configure the instance through a constructor and setters before
 * calling loadImageInto, which stores the view and listener in fields that the shared
 * requestListener reads later. The isFromCDN flag links the two: on a CDN failure the listener
 * clears it and retries the title url, so only the second failure reaches the caller. Local files
 * may be halved in size and written back over themselves, or replaced by a bookshelf icon, a
 * generic image or a solid-colour tile.
 */
package net.dravafen.papertrell.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.utils.Utils;

public class GlideLib {

    Context mContext;
    Bundle bundle;
    private String bgColor;
    public static final String IMG_COLOR_KEY = "Color";
    public static final String IMG_MAXWIDTH = "maxWidth";

    /**
     * Bundle key read by the file constructor; when true, the placeholder is the bookshelf icon
     * instead of the colour tile or generic image.
     */
    public static final String IMG_DEFAULT_IS_BOOK_ICON = "defaulsBookIcon";



    File filepathImage;
    int targetSize;
    private ImageView imageView;

    ProgressBar progressBar;
    String titleImgUrl;
    String cdnUrl;
    /**
     * Set by loadImageInto and cleared by requestListener; because this state is shared, one
     * instance should drive one load at a time.
     */
    boolean isFromCDN = false;
    boolean defaultIsBookIcon=false;

    boolean disableCache = false;

    GlideListener glideListener;

    public GlideLib(Context c, String url, String cdnUrl) {
        mContext = c;
        titleImgUrl = url;
        this.cdnUrl = cdnUrl;
    }


    /**
     * Options come from bundle. For example, targetSize 200 with IMG_MAXWIDTH 120 gives 120, while
     * a missing or zero maxWidth (getInt yields 0) keeps 200. A missing IMG_COLOR_KEY leaves
     * bgColor null, which selects the drawable placeholder over the colour tile.
     */
    public GlideLib(Context c, File filepathImage, int targetSize, Bundle bundle) {
        mContext = c;
        this.filepathImage = filepathImage;
        this.targetSize = targetSize;
        this.bundle=bundle;

        if(bundle!=null){
            bgColor=bundle.getString(IMG_COLOR_KEY);
            defaultIsBookIcon=bundle.getBoolean(IMG_DEFAULT_IS_BOOK_ICON);

            if(bundle.getInt(IMG_MAXWIDTH)>0)
                this.targetSize=bundle.getInt(IMG_MAXWIDTH);
        }

    }

    public GlideLib(Context c) {
        mContext = c;
    }

    public void disableCache(boolean disableCache) {
        this.disableCache = disableCache;
    }

    public void setTitleImgUrl(String url) {
        this.titleImgUrl = url;
    }

    public void setTitleImageFromFile(File filepathImage) {
        this.filepathImage = filepathImage;
    }

    public void setCdnUrl(String cdnUrl) {
        this.cdnUrl = cdnUrl;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Used by every request this instance starts, including the CDN fallback, so it reads the
     * fields cdnUrl, titleImgUrl, imageView and glideListener as they are at callback time.
     */
    private RequestListener requestListener = new RequestListener<Bitmap>() {

        @Override
        public boolean onLoadFailed(GlideException e,
                                    final Object model,
                                    final Target<Bitmap> target,
                                    boolean isFirstResource) {

            try {

                if (isFromCDN) {
                    Utils.Loge("GLIDE", "FAILED: " + cdnUrl);
                    // Cleared before the retry so that a failure of the title url request takes
                    // the else branch and reaches glideListener instead of retrying again.
                    isFromCDN = false;

                    // CDN failed: fall back to the title image url
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (mContext != null && !isActivityDestroyed(mContext)) {
                                Glide.with(mContext)
                                        .asBitmap()
                                        .load(titleImgUrl)
                                        .apply(requestOptions)
                                        .listener(requestListener)
                                        .into(target);

                            }
                        }
                    });

                } else {
                    if (glideListener != null) {
                        glideListener.onLoadingFailed(e,
                                model,
                                target,
                                isFirstResource,
                                imageView);
                    }
                }

                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Returning false lets Glide carry on with its normal failure handling for the target.
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource,
                                       Object model,
                                       Target<Bitmap> target,
                                       DataSource dataSource,
                                       boolean isFirstResource) {

            // isFromCDN is still true here only when the CDN load itself succeeded, so the log
            // names the url that actually served the image.
            if (isFromCDN) {
                Utils.Logi("GLIDE", "SUCCESS: " + cdnUrl);

            } else {
                Utils.Logi("GLIDE", "SUCCESS: " + titleImgUrl);
            }

            if (glideListener != null) {
                int bmpWidth = resource.getWidth();
                int bmpHeight = resource.getHeight();
                glideListener.onLoadingComplete(resource, bmpWidth, bmpHeight);

            }
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            // false lets Glide put the bitmap on the target as usual; the listener only observes
            // it.
            return false;
        }
    };

    private RequestOptions requestOptions = new RequestOptions();

    public void loadImageInto(final ImageView imageView, GlideListener listener) {
        glideListener = listener;
        this.imageView = imageView;


        // Chosen on each call: NONE keeps the result out of Glide's disk cache, while ALL stores
        // both the source and the transformed data.
        if (disableCache) {
            requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        } else {
            requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
        }

        if (glideListener != null)
            glideListener.onLoadingStarted();

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        // Glide refuses to start loads for a destroyed Activity, so the whole load is skipped
        // then. onLoadingStarted and the progress bar have already fired by this point, and no
        // completion or failure callback follows.
        if (mContext != null && !isActivityDestroyed(mContext)) {
            // Sources are tried in a fixed order: a non-empty cdnUrl wins, then titleImgUrl, then
            // an existing local file; if none applies, nothing is loaded.
            if (!TextUtils.isEmpty(cdnUrl)) {
                isFromCDN = true;
                Glide.with(mContext)
                        .asBitmap()
                        .load(cdnUrl)
                        .apply(requestOptions)
                        .listener(requestListener)
                        .into(imageView);

            } else if (!TextUtils.isEmpty(titleImgUrl)) {

                isFromCDN = false;

                Glide.with(mContext)
                        .asBitmap()
                        .load(titleImgUrl)
                        .apply(requestOptions)
                        .listener(requestListener)
                        .into(imageView);

            } else if (filepathImage != null && filepathImage.exists()) {
                isFromCDN = false;

                // Only the local-file path gets the resizing transform.
                Glide.with(mContext)
                        .asBitmap()
                        .load(filepathImage)
                        .apply(requestOptions.transform(new BitmapTransformation() {
                            @Override
                            public void updateDiskCacheKey(MessageDigest messageDigest) {

                            }

                            @Override
                            protected Bitmap transform(BitmapPool pool,
                                                       Bitmap toTransform,
                                                       int outWidth,
                                                       int outHeight) {
                                // When targetSize is positive, the decoded bitmap is halved toward
                                // targetSize and the smaller image is written over filepathImage;
                                // a null result falls back to getDefaultBitmap.
                                try {
                                    if (toTransform != null) {

                                        if (targetSize > 0) {
                                            Utils.Loge("devtag","resized");
                                            toTransform = getResizedBitmap(toTransform, targetSize, filepathImage.getAbsolutePath());
                                        }
                                    }


                                    if(toTransform==null){
                                        toTransform=getDefaultBitmap(imageView);

                                    }


                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return toTransform;
                            }
                        }))
                        .listener(requestListener)
                        .into(imageView);
            }
        }
    }




    /**
     * Halves width and height repeatedly while the next half would still be wider than newWidth.
     * For example, 1600x1200 with newWidth 300 becomes 800x600, then 400x300, then stops because
     * 200 is not above 300. A bitmap no wider than twice newWidth comes back unchanged, as the
     * same object.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth)
            throws IOException {
        if (bm == null || bm.isRecycled())
            return bm;

        int bmpWidth = bm.getWidth() / 2;
        int bmpHeight = bm.getHeight() / 2;
        Bitmap retBmp = bm;

        while (bmpWidth > newWidth) {
            Utils.Logd("img resize", "img resize bmpWidth:" + bmpWidth);
            // inRect and outRect are equal, so the CENTER mapping has scale 1 and values[0] and
            // values[4] are 1; each pass scales to exactly bmpWidth by bmpHeight.
            Matrix matrix = new Matrix();
            RectF inRect = new RectF(0, 0, bmpWidth, bmpHeight);
            RectF outRect = new RectF(0, 0, bmpWidth, bmpHeight);
            matrix.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
            float[] values = new float[9];
            matrix.getValues(values);
            try {
                retBmp = Bitmap.createScaledBitmap(retBmp,
                        (int) (bmpWidth * values[0]),
                        (int) (bmpHeight * values[4]),
                        true);
                bmpWidth = retBmp.getWidth() / 2;
                bmpHeight = retBmp.getHeight() / 2;

            } catch (OutOfMemoryError e) {
                bmpWidth = retBmp.getWidth() / 4;
                bmpHeight = retBmp.getHeight() / 4;
            }
        }
        return retBmp;
    }

    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, String writeBitmapTo)
            throws IOException {

        if (bm == null)
            return null;

        int srcWidth = bm.getWidth();
        Bitmap resizedBitmap = getResizedBitmap(bm, newWidth);

        if (resizedBitmap == null || resizedBitmap.isRecycled())
            return resizedBitmap;

        // An unchanged width means no halving happened, so the file is left as it is.
        if (resizedBitmap.getWidth() == srcWidth)
            return resizedBitmap;

        Utils.Logd("img resize writing", "img resize writing:" + writeBitmapTo);

        FileOutputStream fos = null;
        try {
            // Overwrites writeBitmapTo with a PNG of the smaller bitmap. In loadImageInto this is
            // the source file's own path, so later loads decode the reduced file. PNG is lossless,
            // so the quality value 100 has no effect.
            fos = new FileOutputStream(writeBitmapTo);
            resizedBitmap.compress(Bitmap.CompressFormat.PNG,
                    100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            if (fos != null) {
                fos.close();
            }
            e.printStackTrace();
        }

        return resizedBitmap;
    }


    /**
     * Picks a placeholder: the bookshelf icon when defaultIsBookIcon is set, otherwise the generic
     * default drawable when bgColor is null, otherwise a 50x60 tile filled with bgColor. It sets
     * the result on imageView directly and also returns it, so it serves as the transformed
     * bitmap.
     */
    public Bitmap getDefaultBitmap(ImageView imageView){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = new byte[16 * 1024];
        Bitmap bmpToCache=null;

        //default icon for bookshelf
        if(defaultIsBookIcon){
            Drawable drawable = mContext.getDrawable(R.drawable.bookshelf_defaultbook);
            // getBitmap hands back the bitmap held by the drawable rather than a new one.
            bmpToCache = ((BitmapDrawable) drawable).getBitmap();



        }else {

            if (bgColor == null) {
                Drawable defaulImg = mContext.getResources().getDrawable(
                        R.drawable.defaultimg);

                bmpToCache = ((BitmapDrawable) defaulImg).getBitmap();

                if (bmpToCache != null) {
                    Utils.Logv("MEMORY", "getDefaultBitmap() --> "
                            + bmpToCache.getWidth() + "x"
                            + bmpToCache.getHeight());
                }
            } else {
                Utils.Logv("RECYCLE", "RECYCLE 1 end");
                bmpToCache = Bitmap.createBitmap(50, 60, Bitmap.Config.ARGB_8888);

                if (bmpToCache != null && !bmpToCache.isRecycled()) {
                    Canvas canvas = new Canvas(bmpToCache);
                    Rect rect = new Rect(0, 0, bmpToCache.getWidth(), bmpToCache.getHeight());
                    RectF rectF = new RectF(rect);
                    Paint paint = new Paint();
                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException for anything else.
                    paint.setColor(Color.parseColor(bgColor));
                    canvas.drawRect(rect, paint);
                }
            }
        }

        if (bmpToCache != null && !bmpToCache.isRecycled())
            imageView.setImageBitmap(bmpToCache);

        return bmpToCache;
    }


    /**
     * Only an Activity context can count as gone, and a finishing Activity counts the same as a
     * destroyed one; application and other contexts always count as alive.
     */
    private boolean isActivityDestroyed(Context mContext){

        if(mContext instanceof Activity){
            Activity activity =(Activity) mContext;

            Utils.Logi("GlideLib","Activity: "+activity.getLocalClassName());
            if(activity !=null && (activity.isDestroyed() || activity.isFinishing())){
                return true;
            }
        }
        return false;
    }

}
