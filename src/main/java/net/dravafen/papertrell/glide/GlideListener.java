/*
 * Callback interface with one method per stage of an image load: start, failure with Glide's error
 * details and target, and completion with the bitmap and its width and height passed separately.
 */
package net.dravafen.papertrell.glide;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

/**
 * Callbacks of an image load through GlideLib or GlideUtils. Images are always loaded as
 * bitmaps.
 */
public interface GlideListener {

    void onLoadingStarted();

    /**
     * Every argument may be null (a cleared load reports all nulls and false).
     */
    void onLoadingFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource,
                         ImageView imageView);

    void onLoadingComplete(Bitmap loadedImage, int imageWidth, int imageHeight);
}
