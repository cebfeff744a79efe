package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Gallery whose children are rotated about the Y axis and pushed nearer or farther through a
 * Camera.
 */
public class CoverFlow extends Gallery {

	/**
	 * Graphics Camera used for transforming the matrix of ImageViews
	 */
	private Camera mCamera = new Camera();

	/**
	 * The maximum angle the Child ImageView will be rotated by
	 */
	private int mMaxRotationAngle = 60;

	/**
	 * The maximum zoom on the centre Child
	 */
	private int mMaxZoom = -120;

	/**
	 * The Centre of the Coverflow
	 */
	private int mCoveflowCenter;

	public CoverFlow(Context context) {
		super(context);
		
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		
	}

	public int getMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}

	public int getMaxZoom() {
		return mMaxZoom;
	}

	public void setMaxZoom(int maxZoom) {
		mMaxZoom = maxZoom;
	}

	/**
	 * Get the Center of the Coverflow
	 * 
	 * @return The centre of this Coverflow.
	 */
	private int getCenterOfCoverflow() {
		// Horizontal centre of the content area, e.g. width 1000 with padding 20 and 40 gives 470
		// + 20 = 490.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
	}

	/**
	 * Get the Center of the View
	 * 
	 * @param view
	 * @return The centre of the given view.
	 */
	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	/**
	 * 
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Cached on each size change because the centre depends on the width and padding.
		mCoveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Turns each child by its distance from the centre, up to the maximum angle.
	 * 
	 * @see android.widget.Gallery#getChildStaticTransformation(android.view.View, android.view.animation.Transformation)
	 */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		final int childCenter = getCenterOfView(child);
		int rotationAngle = 0;

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		if (childCenter != mCoveflowCenter) {
			rotationAngle = (int) (((float) (mCoveflowCenter - childCenter) / child.getWidth()) * mMaxRotationAngle);
			if (Math.abs(rotationAngle) > mMaxRotationAngle) {
				rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle : mMaxRotationAngle;
			}
		}
		transformImageBitmap((ImageView) child, t, rotationAngle);
		return true;
	}

	/**
	 * Transform the Image Bitmap by the Angle passed
	 * 
	 * @param child
	 *            ImageView the ImageView whose bitmap we want to rotate
	 * @param t
	 * @param rotationAngle
	 *            the Angle by which to rotate the Bitmap
	 */
	private void transformImageBitmap(ImageView child, Transformation t,
			int rotationAngle) {
		mCamera.save();
		final Matrix imageMatrix = t.getMatrix();;
		final int imageHeight = child.getLayoutParams().height;;
		final int imageWidth = child.getLayoutParams().width;;
		final int rotation = Math.abs(rotationAngle);

		// Every child is first pushed 100 units away; only children turned less than the maximum
		// angle get the extra zoom.
		mCamera.translate(0.0f, 0.0f, 100.0f);

		if (rotation < mMaxRotationAngle) {
			// Zoom grows with the angle, e.g. mMaxZoom -120 at 0 degrees and -75 at 30 degrees, so
			// the flattest child is nearest.
			float zoomAmount = (float) (mMaxZoom + (rotation * 1.5));
			mCamera.translate(0.0f, 0.0f, zoomAmount);
		}

		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(imageMatrix);
		// Moves the pivot to the image centre, using layout params sizes, which must be explicit
		// pixels rather than MATCH_PARENT or WRAP_CONTENT.
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
		// Balances save() so the shared Camera starts clean for the next child.
		mCamera.restore();
	}

}
