// Stand-in for PhotoView 1.x (uk.co.senab.photoview.PhotoViewAttacher), which no registry serves.
// Only the tap callback interface that the PDF reader uses; the zoom itself lives in PhotoView.
package uk.co.senab.photoview;

import android.view.View;

public class PhotoViewAttacher {

    /** Told of a single tap on the shown picture. */
    public interface OnPhotoTapListener {
        /**
         * @param view the tapped view
         * @param x    where the tap fell, as a fraction (0..1) of the picture's width from its left
         * @param y    where the tap fell, as a fraction (0..1) of the picture's height from its top
         */
        void onPhotoTap(View view, float x, float y);
    }
}
