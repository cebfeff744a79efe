package net.dravafen.papertrell.customviews.horizontalwheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A wheel seen edge-on: tick marks spread round its rim slide left and right as the user drags
 * across it, and a fixed marker in the middle shows the current position. The rotation runs from
 * one full turn back to one full turn forward (-360 to +360 degrees); dragging to the left turns
 * it forward.
 *
 * The listener hears every turn made by the user; setting the angle from code does not call it.
 */
public class HorizontalWheelView extends View {

	private static final double MAX_RADIANS = 2 * Math.PI;
	private static final double MIN_RADIANS = -2 * Math.PI;
	private static final int TICKS_PER_TURN = 40;

	private double radiansAngle = 0;
	private Listener listener;

	private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint zeroTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastTouchX;

	public HorizontalWheelView(Context context) {
		this(context, null);
	}

	public HorizontalWheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HorizontalWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		tickPaint.setColor(Color.parseColor("#888888"));
		tickPaint.setStrokeWidth(Utils.convertToPx(1, getResources()));
		zeroTickPaint.setColor(Color.parseColor("#444444"));
		zeroTickPaint.setStrokeWidth(Utils.convertToPx(2, getResources()));
		markerPaint.setColor(Color.parseColor("#F85959"));
		markerPaint.setStrokeWidth(Utils.convertToPx(3, getResources()));
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setDegreesAngle(double degrees) {
		radiansAngle = clamp(Math.toRadians(degrees));
		invalidate();
	}

	public double getDegreesAngle() {
		return Math.toDegrees(radiansAngle);
	}

	private double clamp(double radians) {
		return Math.max(MIN_RADIANS, Math.min(MAX_RADIANS, radians));
	}

	private float getWheelRadius() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wantedHeight = Utils.convertToPx(32, getResources()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(wantedHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float radius = getWheelRadius();
		if (radius <= 0) {
			return;
		}
		float centerX = getPaddingLeft() + radius;
		float top = getPaddingTop();
		float bottom = getHeight() - getPaddingBottom();
		float height = bottom - top;

		double step = 2 * Math.PI / TICKS_PER_TURN;
		for (int i = 0; i < TICKS_PER_TURN; i++) {
			// Tick i sits at angle i*step on the rim; the wheel has turned by radiansAngle.
			double tickAngle = normalize(i * step - radiansAngle);
			// Only the half of the rim facing the viewer is drawn.
			if (tickAngle <= -Math.PI / 2 || tickAngle >= Math.PI / 2) {
				continue;
			}
			float x = (float) (centerX + radius * Math.sin(tickAngle));
			// Ticks near the edges are seen at a slant and drawn shorter.
			float length = (float) (height * (0.4 + 0.4 * Math.cos(tickAngle)));
			float y0 = top + (height - length) / 2f;
			canvas.drawLine(x, y0, x, y0 + length, i == 0 ? zeroTickPaint : tickPaint);
		}

		canvas.drawLine(centerX, top, centerX, bottom, markerPaint);
	}

	private static double normalize(double radians) {
		double value = radians % (2 * Math.PI);
		if (value > Math.PI) {
			value -= 2 * Math.PI;
		} else if (value < -Math.PI) {
			value += 2 * Math.PI;
		}
		return value;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = event.getX();
			disallowParentIntercept(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			float radius = getWheelRadius();
			if (radius > 0) {
				float dx = event.getX() - lastTouchX;
				lastTouchX = event.getX();
				// An arc of dx pixels on the rim turns the wheel by dx/radius radians.
				double newAngle = clamp(radiansAngle - dx / radius);
				if (newAngle != radiansAngle) {
					radiansAngle = newAngle;
					invalidate();
					if (listener != null) {
						listener.onRotationChanged(radiansAngle);
					}
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			disallowParentIntercept(false);
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Keeps a scrolling parent from taking over the drag.
	 */
	private void disallowParentIntercept(boolean disallow) {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(disallow);
		}
	}

	public interface Listener {
		void onRotationChanged(double radians);
	}
}
