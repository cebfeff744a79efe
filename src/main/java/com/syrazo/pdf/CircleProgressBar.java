package com.syrazo.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator: a filled disc, a track ring and a progress arc from the top,
 * clockwise, with the percentage in the middle. While the value is 0 nothing is known about the
 * progress, so a short arc turns around the ring instead and no text is shown.
 */
public class CircleProgressBar extends View {

    private static final int SPIN_STEP_DEGREES = 8;
    private static final int SPIN_ARC_DEGREES = 90;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private int value = 0;
    private int progressWidth;
    private int spinAngle = 0;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressWidth = dp2px(4);

        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.TRANSPARENT);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.LTGRAY);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.BLUE);

        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Progress in percent, 0 to 100; 0 shows the turning arc. */
    public void setValue(int value) {
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /** Width of the ring and the arc, in pixels. */
    public void setProdressWidth(int width) {
        progressWidth = width;
        invalidate();
    }

    public int dp2px(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** Colour of the progress arc. */
    public void setProgress(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /** Colour of the disc inside the ring. */
    public void setCircleBackgroud(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    /** Colour of the ring not yet covered by progress. */
    public void setPreProgress(int color) {
        trackPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - progressWidth) / 2f;

        trackPaint.setStrokeWidth(progressWidth);
        progressPaint.setStrokeWidth(progressWidth);
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawCircle(cx, cy, radius, circlePaint);
        canvas.drawCircle(cx, cy, radius, trackPaint);

        if (value > 0) {
            canvas.drawArc(arcBounds, -90, 360f * value / 100f, false, progressPaint);
            textPaint.setTextSize(radius * 0.5f);
            float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(value + "%", cx, textY, textPaint);
        } else {
            canvas.drawArc(arcBounds, spinAngle - 90, SPIN_ARC_DEGREES, false, progressPaint);
            if (getVisibility() == VISIBLE) {
                spinAngle = (spinAngle + SPIN_STEP_DEGREES) % 360;
                postInvalidateOnAnimation();
            }
        }
    }
}
