/*
 * Draws a circular progress indicator: a filled background disc, a full ring and a progress arc
 * that sweeps clockwise from the top, with text centered inside. Every constructor ends in init,
 * which fixes stroke width, diameter, three colors and the text paint. Callers then push state
 * with setProgress or invalidate(int), setDownloadWaiting and setCurrProgressType; all but the
 * last also trigger a redraw. The text shows the percentage for progress types 0 and 3, and the
 * waiting label replaces it whenever the waiting flag is set.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import net.dravafen.papertrell.baselibrary.R;

public class LoaderView extends View {

    private int STROKE_WIDTH;
    private int OVAL_DIAMETER;
    private RectF bgOval;
    private Paint greenPaint;
    private Paint whitePaint;
    private RectF whiteOval;
    private RectF greenOval;
    private Paint bgPaint;
    private Context mContext;

    private int newProgress = 0;

    private int currProgressType;
    private Paint textPaint;

    private Rect textBounds;
    private String textToDraw;
    /**
     * When true, onDraw shows the waiting label instead of the percentage.
     */
    boolean isDownloadWaiting = false;

    public LoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        currProgressType = 0;
        textBounds = new Rect();
        // Defaults are stroke 3 and diameter 67, with the same three colors as the other default
        // constructors.
        init(context, 3, 67, 0xff64ad43, 0xffffffff, 0xdd000000);
    }

    public LoaderView(Context context) {
        super(context);
        currProgressType = 0;
        textBounds = new Rect();
        init(context, 3, 67, 0xff64ad43, 0xffffffff, 0xdd000000);
    }

    public LoaderView(Context context, int STROKE_WIDTH, int OVAL_DIAMETER) {
        super(context);
        currProgressType = 0;
        textBounds = new Rect();
        init(context, STROKE_WIDTH, OVAL_DIAMETER, 0xff64ad43, 0xffffffff, 0xdd000000);
    }

    public LoaderView(Context mContext, int STROKE_WIDTH, int OVAL_DIAMETER, int newProgressColor, int newProgressBarColor, int defaultProgressBarColor) {
        super(mContext);
        currProgressType = 0;
        textBounds = new Rect();
        init(mContext, STROKE_WIDTH, OVAL_DIAMETER, newProgressColor, newProgressBarColor, defaultProgressBarColor);
    }

    private void init(Context mContext, int STROKE_WIDTH, int OVAL_DIAMETER, int newProgressPaintColor, int newProgressCircleColor, int bgCircleColor) {
        this.mContext = mContext;
        this.STROKE_WIDTH = STROKE_WIDTH;
        this.OVAL_DIAMETER = OVAL_DIAMETER;
        // The background oval spans diameter plus stroke, 0..70 with the defaults, while the ring
        // and arc ovals run 3..67, so their strokes sit inside the background disc.
        bgOval = new RectF(0, 0, this.OVAL_DIAMETER + this.STROKE_WIDTH, this.OVAL_DIAMETER + this.STROKE_WIDTH);
        whiteOval = new RectF(this.STROKE_WIDTH, this.STROKE_WIDTH, this.OVAL_DIAMETER, this.OVAL_DIAMETER);
        greenOval = new RectF(this.STROKE_WIDTH, this.STROKE_WIDTH, this.OVAL_DIAMETER, this.OVAL_DIAMETER);
        bgPaint = initPaint(true, Paint.Style.FILL, bgCircleColor);
        whitePaint = initPaint(true, Paint.Style.STROKE, newProgressCircleColor);
        whitePaint.setStrokeWidth(this.STROKE_WIDTH);
        greenPaint = initPaint(true, Paint.Style.STROKE, newProgressPaintColor);
        greenPaint.setStrokeWidth(this.STROKE_WIDTH);
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#a38aaf"));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimension(R.dimen.loader_view_on_progress_text_size));
        textPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Regular.otf"));

    }

     /*
     * common function to create PaintProperties
      */
    private Paint initPaint(boolean isAntiAlias, Paint.Style paintStyle, int paintColor) {
        Paint paint = new Paint();
        paint.setAntiAlias(isAntiAlias);
        paint.setStyle(paintStyle);
        paint.setColor(paintColor);
        return paint;
    }

    private void drawArcs(Canvas canvas, RectF oval, Paint arcPaint) {
        final float startAngle = -90f;
        // Progress is read as a percentage: 25 gives a 90-degree sweep starting at -90 degrees,
        // which is the top, drawn clockwise.
        final float sweepAngle = 360f * ((float) newProgress / (float) 100);
        final boolean includeCenter = false;
        canvas.drawArc(oval, startAngle, sweepAngle, includeCenter, arcPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        // A 360-degree sweep draws the whole oval, so the start angle does not matter for these
        // two.
        canvas.drawArc(bgOval, 360, 360, false, bgPaint);
        canvas.drawArc(whiteOval, 360, 360, false, whitePaint);


        drawArcs(canvas, greenOval, greenPaint);

        // For other types textToDraw keeps its last value; it is null until first set, and then
        // nothing is drawn.
        if (currProgressType == 0 || currProgressType == 3) {
            textToDraw = String.valueOf(newProgress) + '%';
        }

        if(isDownloadWaiting){
            textToDraw = "Waiting..";
            // This fixed size remains in effect until setCurrProgressType sets the size again.
            textPaint.setTextSize(20);
        }

        if (textToDraw == null) {
            return;
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.getTextBounds(textToDraw, 0, textToDraw.length() - 1, textBounds);
        // Text is centered horizontally on the circle's middle, (67 + 3) / 2 = 35 with the
        // defaults, with the baseline 8 below it so the digits sit roughly in the vertical middle.
        canvas.drawText(textToDraw, (OVAL_DIAMETER + STROKE_WIDTH) / 2, (OVAL_DIAMETER + STROKE_WIDTH) / 2 + 8, textPaint);

    }

    /**
     * Same effect as setProgress.
     */
    public void invalidate(int newProgress) {
        this.newProgress = newProgress;
        this.invalidate();
    }

    public void setDownloadWaiting(boolean isDownloading) {
        this.isDownloadWaiting = isDownloading;
        this.invalidate();
    }

    public void setProgress(int newProgress) {
        this.newProgress = newProgress;
        this.invalidate();
    }

    /**
     * Only changes the text size; the change shows at the next redraw, which this method does not
     * request.
     */
    public void setCurrProgressType(int currProgType) {
        this.currProgressType = currProgType;
        if (currProgType == 0 || currProgType == 3) {
            textPaint.setTextSize(getResources().getDimension(R.dimen.loader_view_on_progress_text_size));
        } else {
            textPaint.setTextSize(getResources().getDimension(R.dimen.loader_view_text_size));
        }
    }
}
