/*
 * Displays a bitmap that can be zoomed and panned by composing a fit matrix (mBaseMatrix) with a
 * user matrix (mSuppMatrix). Before the view is laid out, initialize() supplies the expected view
 * size. setImageRotateBitmapReset also queues itself in mOnLayoutRunnable, so onLayout repeats the
 * work once the real size is known. The zoom and scroll methods change only mSuppMatrix, then call
 * center() to pull the image back so no empty border shows, and every change is pushed through
 * setImageMatrix. The animated variants repost a runnable on the main-thread handler until the
 * elapsed fraction reaches 1.
 */
package net.dravafen.papertrell.components.microapp.infographic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.dravafen.papertrell.components.microapp.MA05;

/**
 * ImageView that shows a bitmap fitted into the view and lets it be zoomed and panned.
 *
 * The shown transform is the product of two matrices: the base matrix fits the (rotated) bitmap
 * into the view, centred, and the supplementary matrix holds the user's zoom and pan on top of
 * it. getScale() is the zoom of the supplementary matrix, so 1 means "fitted".
 */
public class ImageViewTouchBase extends ImageView
{
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	/**
	 * Scratch array reused by getScale so that reading the zoom allocates nothing.
	 */
	private final float[] mMatrixValues = new float[9];

	private RotateBitmap mBitmapDisplayed = new RotateBitmap(null, 0);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Starts at 1 and becomes at least 4 once showBitmap or a layout runs maxZoom; zoomTo never
	 * goes above it.
	 */
	private float mMaxZoom = 1f;
	/**
	 * -1 means no layout has happened yet, so the first onLayout always counts as a size change.
	 */
	private int mThisWidth = -1;
	private int mThisHeight = -1;
	/** View size given by initialize(), used until the view has been laid out. */
	private int mInitialWidth = -1;
	private int mInitialHeight = -1;
	/** A bitmap set before the first layout is applied once the view has a size. */
	private Runnable mOnLayoutRunnable = null;

	public ImageViewTouchBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	protected void init()
	{
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * Tells the view the decoded bitmap size and the size of the area it is shown in, before the
	 * view has been measured. The area size is also published as MA05.ivViewPoint, which the
	 * hotspot drawing waits for.
	 */
	public void initialize(int bmpWidth, int bmpHeight, int viewWidth, int viewHeight)
	{
		mInitialWidth = viewWidth;
		mInitialHeight = viewHeight;
		MA05.ivViewPoint = new Point(viewWidth, viewHeight);

		// Once the view has a width, onLayout handles refitting, so this early fit only applies to
		// a bitmap that was set before layout.
		if (getWidth() <= 0 && mBitmapDisplayed.getBitmap() != null)
		{
			getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix, viewWidth, viewHeight);
			mMaxZoom = maxZoom(viewWidth, viewHeight);
			setImageMatrix(getImageViewMatrix());
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left;
		int height = bottom - top;
		// Compared against the last laid-out size, so a relayout at the same size keeps the
		// current matrices untouched.
		boolean sizeChanged = (width != mThisWidth) || (height != mThisHeight);
		mThisWidth = width;
		mThisHeight = height;

		// The field is cleared before run() because run calls setImageRotateBitmapReset, which
		// stores a new runnable if the width is still 0; clearing afterwards would drop that new
		// one.
		Runnable pending = mOnLayoutRunnable;
		if (pending != null)
		{
			mOnLayoutRunnable = null;
			pending.run();
		}
		else if (sizeChanged && mBitmapDisplayed.getBitmap() != null)
		{
			// A new view size refits the image; the user's zoom and pan stay on top of it.
			getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix, width, height);
			mMaxZoom = maxZoom(width, height);
			setImageMatrix(getImageViewMatrix());
		}
	}

	public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset)
	{
		setImageRotateBitmapReset(new RotateBitmap(bitmap, rotation), reset);
	}

	/**
	 * Shows the bitmap fitted into the view. With reset the earlier zoom and pan are dropped.
	 * Before the first layout the work waits for the view to get its size.
	 */
	public void setImageRotateBitmapReset(final RotateBitmap bitmap, final boolean reset)
	{
		if (getWidth() <= 0)
		{
			// Each call before layout overwrites the previous runnable, so only the last bitmap
			// set is replayed by onLayout.
			mOnLayoutRunnable = new Runnable()
			{
				public void run()
				{
					setImageRotateBitmapReset(bitmap, reset);
				}
			};
			// The bitmap is shown at once with the size known from initialize(), if any.
			showBitmap(bitmap, reset, mInitialWidth, mInitialHeight);
			return;
		}

		showBitmap(bitmap, reset, getWidth(), getHeight());
	}

	private void showBitmap(RotateBitmap bitmap, boolean reset, int viewWidth, int viewHeight)
	{
		if (bitmap.getBitmap() != null)
		{
			// When no size is known (initialize not called, sizes still -1), the base matrix is
			// left as it was.
			if (viewWidth > 0 && viewHeight > 0)
			{
				getProperBaseMatrix(bitmap, mBaseMatrix, viewWidth, viewHeight);
			}
			setImageDrawable(new BitmapDrawable(getResources(), bitmap.getBitmap()));
		}
		else
		{
			mBaseMatrix.reset();
			setImageDrawable(null);
		}
		// Must be assigned before maxZoom below, which reads mBitmapDisplayed.
		mBitmapDisplayed = bitmap;

		if (reset)
		{
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		mMaxZoom = maxZoom(viewWidth, viewHeight);
	}

	/**
	 * Fits the rotated bitmap into the view keeping its aspect ratio, and centres it.
	 */
	private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix, int viewWidth, int viewHeight)
	{
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		matrix.reset();
		if (w <= 0 || h <= 0 || viewWidth <= 0 || viewHeight <= 0)
		{
			return;
		}

		// Example: a 2000x1000 bitmap in a 1000x800 view gives min(0.5, 0.8) = 0.5, so it is drawn
		// at 1000x500 and shifted by (0, 150) to centre it.
		float scale = Math.min(viewWidth / w, viewHeight / h);
		// Rotation comes first, so the scale and offsets use the rotated size, which is what w and
		// h already hold.
		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
	}

	/**
	 * The largest zoom: four times the factor at which the bitmap is shown pixel for pixel, and
	 * never less than 4.
	 */
	private float maxZoom(int viewWidth, int viewHeight)
	{
		if (mBitmapDisplayed.getBitmap() == null || viewWidth <= 0 || viewHeight <= 0)
		{
			return 4f;
		}
		// Example: a 2000x1000 bitmap in a 1000x800 view gives fw = 2 and fh = 1.25, so the max
		// zoom is 8. A 500x400 bitmap gives 0.5 * 4 = 2, which is raised to 4.
		float fw = (float) mBitmapDisplayed.getWidth() / viewWidth;
		float fh = (float) mBitmapDisplayed.getHeight() / viewHeight;
		return Math.max(4f, Math.max(fw, fh) * 4f);
	}

	/** The matrix the image is drawn with: the fit, then the user's zoom and pan. */
	public Matrix getImageViewMatrix()
	{
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/** The user zoom; 1 means the bitmap is just fitted into the view. */
	public float getScale()
	{
		mSuppMatrix.getValues(mMatrixValues);
		// MSCALE_X equals the zoom only because mSuppMatrix only ever receives postScale and
		// postTranslate, never rotation or skew.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	public float getMaxZoom()
	{
		return mMaxZoom;
	}

	/** Called after every zoom change with the new zoom. */
	protected void onZoom(float scale)
	{
		invalidate();
	}

	/**
	 * Before layout this falls back to the initialize() size, or to 0 if none was given.
	 */
	private int viewWidth()
	{
		return getWidth() > 0 ? getWidth() : Math.max(mInitialWidth, 0);
	}

	private int viewHeight()
	{
		return getHeight() > 0 ? getHeight() : Math.max(mInitialHeight, 0);
	}

	/** Zooms about the centre of the view. */
	public void zoomTo(float scale)
	{
		zoomTo(scale, viewWidth() / 2f, viewHeight() / 2f);
	}

	/**
	 * Zooms to the given scale (no more than the maximum zoom) keeping the view point
	 * (centerX, centerY) in place, then keeps the image inside the view.
	 */
	public void zoomTo(float scale, float centerX, float centerY)
	{
		if (scale > mMaxZoom)
		{
			scale = mMaxZoom;
		}

		float oldScale = getScale();
		// Guards the division below, since a zero scale could never be scaled back up.
		if (oldScale == 0)
		{
			return;
		}
		// Example: from zoom 2 to a target of 3, the matrix is scaled by 1.5 about (centerX,
		// centerY).
		float deltaScale = scale / oldScale;
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		// Zooming out about an off-centre point can expose a border, so the image is re-clamped
		// after each step.
		center(true, true);
		onZoom(getScale());
	}

	/**
	 * Like zoomTo(scale, centerX, centerY), but reaches the scale gradually over durationMs.
	 */
	public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs)
	{
		// The start scale is captured when posting. Each frame passes an absolute scale to the
		// instant zoomTo, so the max-zoom cap and centring apply on every step. Example: from 1 to
		// 3 over 300 ms, at 150 ms the scale is 2.
		final float startScale = getScale();
		final long startTime = System.currentTimeMillis();

		mHandler.post(new Runnable()
		{
			public void run()
			{
				float elapsed = Math.min(durationMs, System.currentTimeMillis() - startTime);
				// A duration of 0 or less finishes in a single step.
				float fraction = (durationMs > 0) ? elapsed / durationMs : 1f;
				zoomTo(startScale + (scale - startScale) * fraction, centerX, centerY);
				if (fraction < 1f)
				{
					mHandler.post(this);
				}
			}
		});
	}

	/**
	 * Keeps the image in view: along each asked axis an image smaller than the view is centred,
	 * and a larger one is moved so that no empty border shows at its edges.
	 */
	public void center(boolean horizontal, boolean vertical)
	{
		if (mBitmapDisplayed.getBitmap() == null)
		{
			return;
		}

		// The rotation is part of the base matrix, so the unrotated bitmap bounds are mapped.
		Bitmap bitmap = mBitmapDisplayed.getBitmap();
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getImageViewMatrix().mapRect(rect);

		float height = rect.height();
		float width = rect.width();
		float deltaX = 0, deltaY = 0;

		if (vertical)
		{
			int viewHeight = viewHeight();
			if (height < viewHeight)
			{
				// Example: a 500-high image with top 100 in an 800-high view gets deltaY = 150 -
				// 100 = 50, which centres it.
				deltaY = (viewHeight - height) / 2 - rect.top;
			}
			else if (rect.top > 0)
			{
				// A larger image with a gap above its top edge is moved up; the bottom check below
				// applies only when the top is already flush.
				deltaY = -rect.top;
			}
			else if (rect.bottom < viewHeight)
			{
				deltaY = viewHeight - rect.bottom;
			}
		}

		if (horizontal)
		{
			int viewWidth = viewWidth();
			if (width < viewWidth)
			{
				deltaX = (viewWidth - width) / 2 - rect.left;
			}
			else if (rect.left > 0)
			{
				deltaX = -rect.left;
			}
			else if (rect.right < viewWidth)
			{
				deltaX = viewWidth - rect.right;
			}
		}

		// Both corrections go into one translate of the user matrix, so the fit matrix is never
		// touched.
		mSuppMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	/** Moves the image by (dx, dy) view pixels, with no bounds check. */
	public void panBy(float dx, float dy)
	{
		// Can leave borders showing; scrollBy follows this with center().
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/** Moves the image by (x, y) and keeps it inside the view. */
	public void scrollBy(float x, float y)
	{
		panBy(x, y);
		center(true, true);
	}

	/** Like scrollBy(x, y), spread evenly over durationMs. */
	public void scrollBy(final float x, final float y, final int durationMs)
	{
		final long startTime = System.currentTimeMillis();

		mHandler.post(new Runnable()
		{
			// These track how far the image has already moved, so each frame pans only the
			// difference and the total comes to exactly (x, y). Example: for x = 100, the halfway
			// frame pans 50 and the last frame pans the remaining 50.
			float movedX = 0;
			float movedY = 0;

			public void run()
			{
				float elapsed = Math.min(durationMs, System.currentTimeMillis() - startTime);
				float fraction = (durationMs > 0) ? elapsed / durationMs : 1f;
				float targetX = x * fraction;
				float targetY = y * fraction;
				panBy(targetX - movedX, targetY - movedY);
				movedX = targetX;
				movedY = targetY;
				if (fraction < 1f)
				{
					mHandler.post(this);
				}
				else
				{
					// Clamping only at the end keeps the scroll from being cut short part-way.
					center(true, true);
				}
			}
		});
	}
}
