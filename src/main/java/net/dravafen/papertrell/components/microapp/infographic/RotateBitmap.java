/*
 * Pairs a bitmap with its display rotation and reports its size as shown. getRotateMatrix produces
 * the transform that ImageViewTouchBase places first in its fit matrix. With a null bitmap, the
 * sizes are 0 and the matrix is the identity.
 */
package net.dravafen.papertrell.components.microapp.infographic;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap together with the rotation (a multiple of 90 degrees) it is shown at.
 */
public class RotateBitmap
{
	private Bitmap mBitmap;
	private int mRotation;

	public RotateBitmap(Bitmap bitmap, int rotation)
	{
		mBitmap = bitmap;
		// Example: 450 becomes 90. A negative rotation stays negative, e.g. -90, and
		// isOrientationChanged still counts it as swapped because -1 % 2 is -1.
		mRotation = rotation % 360;
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	public int getRotation()
	{
		return mRotation;
	}

	/** True when the rotation swaps width and height. */
	private boolean isOrientationChanged()
	{
		return (mRotation / 90) % 2 != 0;
	}

	/** Width as shown, after rotation. */
	public int getWidth()
	{
		if (mBitmap == null)
			return 0;
		return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
	}

	/** Height as shown, after rotation. */
	public int getHeight()
	{
		if (mBitmap == null)
			return 0;
		return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
	}

	/**
	 * Rotates the bitmap about its centre and moves it back so that the rotated image starts at
	 * (0, 0).
	 */
	public Matrix getRotateMatrix()
	{
		Matrix matrix = new Matrix();
		if (mBitmap != null && mRotation != 0)
		{
			// Example: for a 400x200 bitmap at 90 degrees, the centre is moved to the origin,
			// rotated, then moved by (100, 200), so the rotated 200x400 image spans (0,0) to
			// (200,400).
			matrix.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
			matrix.postRotate(mRotation);
			matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		}
		return matrix;
	}
}
