/*
 * Draws labelled circular markers over a zoomable image and reports which marker the user taps.
 * Pinch zooms through ScaleListener, a double tap steps the zoom, and scroll or fling pans once
 * zoomed in. The base class holds the image matrix. initialize must be called before addPoint or
 * any drawing, because both rely on the bitmap and view sizes and on the text paint it creates.
 * Every onDraw moves each marker's rectCircle to its current on-screen square, and getHitPointData
 * tests taps against those squares, so hit areas follow the zoom and pan. Tap handling keeps three
 * separate states: pressed colour, the selected set and the listener callback.
 */
package net.dravafen.papertrell.components.microapp.infographic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import java.util.ArrayList;

import net.dravafen.papertrell.components.microapp.MA05;
import net.dravafen.papertrell.utils.MathUtils;
import net.dravafen.papertrell.utils.Utils;

public class ImageViewTouch extends ImageViewTouchBase
{	
	
	protected GestureDetector mGestureDetector;
	protected ScaleGestureDetector mScaleDetector;
	
	/**
	 * Zoom step used by double tap; set to one third of the max zoom whenever a bitmap is set
	 * through setImageRotateBitmapReset.
	 */
	protected float mScaleFactor;
	/**
	 * Set to 1 when double tap should zoom in further and -1 when the next double tap should reset
	 * to 1.
	 */
	protected int mDoubleTapDirection;
	protected int mTouchSlop;
	protected GestureListener mGestureListener;
	protected ScaleListener mScaleListener;
	/**
	 * Last zoom level applied. Pinch scaling multiplies from this value, so it must track every
	 * zoom change.
	 */
	protected float mCurrentScaleFactor;
	static final float MIN_ZOOM = 0.3f;
	/**
	 * Markers in insertion order; this order also decides which marker wins when hit areas
	 * overlap.
	 */
	private ArrayList<PointData> arrPointsData = new ArrayList<PointData>();
	private static int NORMAL_POINT_SIZE= 30;
	private static int HIGHLIGHTED_POINT_SIZE= 40; 
	private final static int POINT_NORMAL_COLOR =Color.WHITE; 
	private ImageViewTouchListener touchListener;
	int bmpwidth;
	int bmpheight;
	int ivwidth;
	int ivheight;
	private Paint paintLayer;
	private int pointSize;
	private Rect bounds = new Rect();
	/**
	 * Marker shown in the pressed colour since the last down event; cleared on finger up.
	 */
	private PointData prevTouchPoint;
	/**
	 * Markers currently marked selected. A tap with isPrevClickedExist true empties this first, so
	 * the list then holds at most one.
	 */
	private ArrayList<PointData> arrPrevClickedPoints= new ArrayList<PointData>();
	private Context mContext;
	 public static Point ivViewPoint;
	 private float displayDensity;
	 /** 
	 * This is the interface for listening of the touch event from this view 
	 */
	public static interface ImageViewTouchListener
	{
		void onClick(PointData pointData);
	}
	
	/** 
	 * This is the constructor of this class 
	 * @param context context
	 * @param attrs attribute set
	 */
	public ImageViewTouch(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.mContext=context;
		end=new PointF();
		arrPointsData.clear();
		displayDensity=mContext.getResources().getDisplayMetrics().density;
	}

	/** 
	 * This method is used to set the listener for the particular view 
	 * @param touchListener TouchListener
	 */
	public void setListener(ImageViewTouchListener touchListener)
	{
		this.touchListener=touchListener;
	}
	
	@Override
	protected void init() 
	{
		super.init();
		mTouchSlop = ViewConfiguration.getTouchSlop();
		mGestureListener = new GestureListener();
		mScaleListener = new ScaleListener();
		mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);
		mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);
		mCurrentScaleFactor = 1f;
		mDoubleTapDirection = 1;
	}
	
	@Override
	public void setImageRotateBitmapReset(RotateBitmap bitmap, final boolean reset)
	{
		super.setImageRotateBitmapReset(bitmap, reset);
		mScaleFactor = getMaxZoom() / 3f;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {	   
    	mScaleDetector.onTouchEvent(event);
		if(!mScaleDetector.isInProgress())
		{
			mGestureDetector.onTouchEvent(event);
		}
		// Masking strips the pointer index, so an up from any gesture matches ACTION_UP.
		int action = (event.getAction()& MotionEvent.ACTION_MASK);
		switch (action)	
		{
			case MotionEvent.ACTION_UP:
	    	{
				// The hit result is not used here. This step only clears the pressed colour set in
				// onDown; selection is handled by onSingleTapConfirmed.
				end.set(event.getX(), event.getY());
				getHitPointData(end);
				resetPointcolour();
	    	}
	    	break;
		}
        // Always consuming the event keeps the down, move and up of every gesture flowing to this
        // view.
        return true;
    }

	private Matrix mtxPoint = new Matrix();				
	/**
	 * This method is used to zoom the points at the user need
	 * @param src
	 * @param dstX
	 * @param dstY
	 * @param dstMaxSize
	 * @return matrix
	 */
	public Matrix translate(Bitmap src, float dstX, float dstY, float dstMaxSize) 
	{
		// The one shared matrix is reset and returned, so each call overwrites the matrix an
		// earlier call returned.
		mtxPoint.reset();
		int intSrcWidth=src.getWidth();
		int intSrcHeight=src.getHeight();
		float pointRatioW = dstMaxSize / intSrcWidth;
		float pointRatioH = dstMaxSize / intSrcHeight;
		// Width and height are scaled separately, so the result is a dstMaxSize square whatever
		// the source's aspect ratio. With a 20x10 source and dstMaxSize 40, the ratios are 2 and
		// 4, the new size is 40x40 and the x shift is dstX - 2 + 10 - 20 = dstX - 12.
		mtxPoint.postScale(pointRatioW, pointRatioH);
		
		float pointNewValues[] = new float[9];
		mtxPoint.getValues(pointNewValues);
		int pointNewWidth = (int) (intSrcWidth * pointNewValues[Matrix.MSCALE_X]);
		int pointNewHeight = (int) (intSrcHeight * pointNewValues[Matrix.MSCALE_Y]);
		mtxPoint.postTranslate(dstX-pointRatioW +intSrcWidth/2 - pointNewWidth /2, dstY-pointRatioH + intSrcHeight/2 - pointNewHeight/2);
		return mtxPoint;
	}
    
    PointF end;
    float[] values = new float[9];
    
	public void resetPointcolour()
	{
		if(prevTouchPoint==null)
			return;
		// Only the remembered pressed marker is recoloured. onDraw sets every fill colour again
		// from the marker's normal or highlighted colour.
		prevTouchPoint.paintCircle.setColor(Color.BLACK);
		prevTouchPoint=null;
		invalidate();
	}
    
	/** 
	 * This method is used to set the zoom ratio 
	 * @param scale scale
	 */
	@Override
	protected void onZoom(float scale)
	{
		super.onZoom(scale);
		// During a pinch ScaleListener updates mCurrentScaleFactor itself, so this only records
		// zooms from other sources.
		if (!mScaleDetector.isInProgress())
		{
			mCurrentScaleFactor = scale;
		}
	}
	
	/** 
	 * This method is used to set  double tap post
	 * @param scale scale
	 * @param maxZoom maximum zoom
	 * @return the next zoom level for a double tap
	 */
	protected float onDoubleTapPost(float scale, float maxZoom) 
	{
		if (mDoubleTapDirection == 1) 
		{
			// With max zoom 3 the step is 1, so repeated double taps go 1 to 2, then to 3 (since 2
			// + 2 > 3, which flips the direction), then back to 1.
			if ((scale + (mScaleFactor * 2)) <= maxZoom) 
			{
				return scale + mScaleFactor;
			}
			else
			{
				mDoubleTapDirection = -1;
				return maxZoom;
			}
		} 
		else 
		{
			mDoubleTapDirection = 1;
			return 1f;
		}
	}

	@Override
	public void initialize(int bmpwidth, int bmpheight, int ivwidth, int ivheight) 
	{
		super.initialize(bmpwidth, bmpheight, ivwidth, ivheight);
		this.bmpwidth=bmpwidth;
		this.bmpheight=bmpheight;
		this.ivwidth=ivwidth;
		this.ivheight=ivheight;
		// The paint built here draws the marker labels; onDraw uses it, so drawing before
		// initialize would fail.
		paintLayer=initPaint(true, Paint.Style.FILL, Color.BLACK);
		paintLayer.setAntiAlias(true);
		paintLayer.setFilterBitmap(true);
		paintLayer.setDither(true);
		paintLayer.setTextAlign(Paint.Align.CENTER);
	}

	private Paint initPaint(boolean isAntialiased, Paint.Style style, int colour) 
	{
		Paint paint = new Paint();
		paint.setAntiAlias(isAntialiased);
		paint.setStyle(style);
		paint.setColor(colour);
		return paint;
	}

	/**  
	 * This method is used to add points in the view. 
	 * @param pointData point data.
	 */
	public void addPoint(PointData pointData) 
	{
		// Maps bitmap coordinates to view coordinates. A 1000-pixel-wide bitmap in a 500-pixel
		// view places xPos 200 at x 100. bmpwidth and bmpheight must be non-zero, so initialize
		// comes first.
		float xPosviewRatio = (ivwidth*pointData.xPos)/bmpwidth;
		float yPosviewRatio = (ivheight*pointData.yPos)/bmpheight;
		
		pointData.paintStroke = initPaint(true, Paint.Style.STROKE,POINT_NORMAL_COLOR);
		pointData.paintStroke.setStrokeWidth(2);
		
		Paint paintCircle = initPaint(true, Paint.Style.FILL,pointData.normalCirclecolour);
		// This first square has its top-left corner at the point and uses pointRadius as its side;
		// onDraw replaces it with a square centred on the zoomed position.
		RectF rectCircle = new RectF(xPosviewRatio, yPosviewRatio,xPosviewRatio + pointData.pointRadius, yPosviewRatio + pointData.pointRadius);

		pointData.paintCircle = paintCircle;
		pointData.rectCircle = rectCircle;

		arrPointsData.add(pointData);
		invalidate();
	}

	public void setTouchPointcolour(PointData pointData)
	{
		if (pointData == null)
		{	
			Utils.Logd("click on touch", "click on touch null");
		}
		else
		{
			Utils.Logd("click on touch", "click on touch :"+pointData.link);
			// Pressed markers turn yellow and are remembered so that resetPointcolour can undo the
			// colour on finger up.
			pointData.paintCircle.setColor(Color.YELLOW);
			prevTouchPoint=pointData;
			invalidate(); 
		}
		}
	
	/**  
	 * This method is used to highlight the point in the view. 
	 * @param pointData clicked point data.
	 * @param isPrevClickedExist click highlight true ,randome highlight false.
	 */
	public void highlightpoint(PointData pointData, boolean isPrevClickedExist) 
	{
		if(pointData == null) {
			return;
		}
		// True gives single selection by clearing every earlier pick. False adds to the current
		// selection.
		if (isPrevClickedExist)
		{
			for (int i = 0; i < arrPrevClickedPoints.size(); i++)
			{
				arrPrevClickedPoints.get(i).paintCircle.setColor(POINT_NORMAL_COLOR);
				arrPrevClickedPoints.get(i).isSelected = false;
			}
			arrPrevClickedPoints.clear();
		}
		pointData.isSelected = true;
		arrPrevClickedPoints.add(pointData);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int numPoints = arrPointsData.size();
		for(int i=0;i<numPoints;i++)
		{
			PointData pointData =  arrPointsData.get(i);		
			float xPos = pointData.xPos;
			float yPos = pointData.yPos;
			float scaleX = 0;
			float scaleY = 0;

			// Markers are drawn only when MA05.ivViewPoint has been set; otherwise none appear and
			// their hit squares keep their previous values.
			if(MA05.ivViewPoint!=null)
			{
				// Indexes 2 and 5 of the matrix values are the x and y translation, despite the
				// local names; 0 and 4 are the x and y scale.
				getImageViewMatrix().getValues(values);
				scaleX = values[2];
				scaleY = values[5];
				int zoomedBmpWidth= (int) (values[0]*bmpwidth);
				int zoomedBmpHeight= (int) (values[4]*bmpheight);

				float zoomPointX= (zoomedBmpWidth* pointData.xPos)/bmpwidth;
				float zoomPointY= (zoomedBmpHeight* pointData.yPos)/bmpheight;
				
				// on-screen centre of the point for the current zoom and translation
				float pointX = zoomPointX + scaleX;
				float pointY = zoomPointY + scaleY;
							
				final boolean isSelected = pointData.isSelected;
				int pointSizeIncrementer = 0;
				int maxDimen = Math.max(zoomedBmpWidth, zoomedBmpHeight);
				
				if (pointData.isSelected) {
					pointSizeIncrementer += 5;
				}
				
				// The marker size is derived from the larger zoomed bitmap side using 20 over
				// 1000, or 25 over 1000 when the marker is selected. It grows with zoom and has a
				// 10-pixel floor.
				this.pointSize=MathUtils.getRatioOf(maxDimen,(20 + pointSizeIncrementer), 1000);
				 
				// The stroke width is derived before the floor is applied, so it follows the
				// unclamped size.
				pointData.paintStroke.setStrokeWidth(MathUtils.getRatioOf(pointSize, 5, 84));
				
				if(pointSize<10)
				{
					pointSize=10;
				}
				
				// This on-screen square is what getHitPointData tests. Integer halving of
				// pointSize can make it a pixel smaller than the drawn circle.
				pointData.rectCircle.set(pointX- (pointSize/2), pointY- (pointSize/2), 
						 				pointX +(pointSize/2), pointY + (pointSize/2));
				paintLayer.setTextSize(pointSize/2);

				
				// Colours are set again from the marker's own values on every frame. Selection
				// state, not the pressed colour, decides what is drawn.
				pointData.paintCircle.setColor(pointData.normalCirclecolour);
				paintLayer.setColor(pointData.normalTextcolor);
				if (pointData.isSelected)
				{
					pointData.paintCircle.setColor(pointData.highlightedCirclecolour);
					paintLayer.setColor(pointData.highlightedTextcolor);
				}
				else
				{
					paintLayer.setColor(pointData.normalTextcolor);
				}
				
				canvas.drawCircle(pointX, pointY, pointSize/2, pointData.paintCircle);
				canvas.drawCircle(pointX, pointY, pointSize/2, pointData.paintStroke);	
				paintLayer.getTextBounds(pointData.key, 0,pointData.key.length(), bounds);
				// The baseline is moved down by half the text height so the centre-aligned label
				// sits vertically centred in the circle.
				canvas.drawText(pointData.key, pointX, pointY+bounds.height()/2, paintLayer);
			}
			
		}
	}
	
    class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
    	private PointF downPoint = new PointF();
        @Override
        public boolean onDoubleTap(MotionEvent e) 
        {
            float scale = getScale();
            float targetScale = onDoubleTapPost(scale, getMaxZoom());
            // The target zoom is kept between MIN_ZOOM and max zoom, then animated over 200 ms
            // around the tap position.
            targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
            mCurrentScaleFactor = targetScale;
            zoomTo(targetScale, e.getX(), e.getY(), 200f);
            invalidate();
            return super.onDoubleTap(e);
        }

    	@Override
    	public boolean onSingleTapConfirmed(MotionEvent e) 
    	{
    		end.set(e.getX(), e.getY());
			PointData pointData = getHitPointData(end);
			// A single tap clears any earlier selection, even when it hits no marker. The listener
			// is notified only when a marker was hit.
			highlightpoint(pointData, true);
			if (touchListener !=null && pointData != null)
			{
				touchListener.onClick(pointData);
			}	
    		return super.onSingleTapConfirmed(e);	
    	}

        @Override
        public boolean onDown(MotionEvent event)
        {
        	downPoint.set(event.getX(), event.getY());
            PointData hitPoint=getHitPointData(downPoint); 
        	setTouchPointcolour(hitPoint);	
        	return super.onDown(event);
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
        {
        	if (e1 == null || e2 == null) return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
            if (mScaleDetector.isInProgress()) return false;
            // Panning is ignored at exactly scale 1, while more than one finger is down or during
            // a pinch.
            if (getScale() == 1f) return false;

            scrollBy(-distanceX, -distanceY);
            invalidate();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
        {
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
            if (mScaleDetector.isInProgress()) return false;
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            // Only a fling faster than 800 pixels per second on either axis pans, and it moves
            // half the drag distance over 300 ms. For example, a 200-pixel drag to the right pans
            // the image 100 pixels.
            if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800)
            {
            	scrollBy(diffX / 2, diffY / 2, 300);
            	invalidate();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener 
    {
    	@Override
        public boolean onScale(ScaleGestureDetector detector) 
        {
    		float span = detector.getCurrentSpan() - detector.getPreviousSpan();
        	float targetScale = mCurrentScaleFactor * detector.getScaleFactor();
        	// Span changes of 2 pixels or less return false. ScaleGestureDetector then keeps
        	// accumulating from the earlier span, so slow pinches still add up.
        	if (Math.abs(span)>2)
        	{
        		targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
        		zoomTo(targetScale, detector.getFocusX(), detector.getFocusY());
        		mCurrentScaleFactor = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
        		// A pinch resets the double-tap cycle so the next double tap zooms in.
        		mDoubleTapDirection = 1;
        		invalidate();
        		return true;
        	}
        	else
        	{
        		return false;
        	}
        }
    }
    
    /**
	 * This method is used to get the point data on the particular point.
	 * All point data's rectcircle value is checked with the point is lies inside any one rectcircle.
	 * @param point point which user clicked on the View.
	 * @return hit point data.
	 */
	public PointData getHitPointData(PointF point)
	{
		int numPoints = arrPointsData.size();
		for(int i=0;i<numPoints;i++)
		{
			PointData pointData =  arrPointsData.get(i);
			// The bounds are strict, so a touch exactly on an edge misses. The first marker added
			// wins where squares overlap, and null means no marker was hit.
			if(point.x>pointData.rectCircle.left && point.x < pointData.rectCircle.right)
			{
				if (point.y> pointData.rectCircle.top && point.y < pointData.rectCircle.bottom)
				{
					return pointData;	
				}
				
			}
		}
		return null;
	}

    
}
