/*
 * A ring-shaped progress display that doubles as a dial. The constructor reads style attributes
 * and sets up three paints; onSizeChanged fits a square ring into the padded area; onDraw paints
 * the track, the arc for curProcess and, only when a listener is set, the knob; onTouchEvent turns
 * drag positions into values through updateFromTouch. curProcess is kept within 0..maxProcess by
 * clamp in every setter and in the touch path, and maxProcess is kept above zero, so the sweep in
 * onDraw never divides by zero.
 */
package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import net.dravafen.papertrell.baselibrary.R;

/**
 * A round seek bar: a ring filled clockwise from the top in proportion to curProcess/maxProcess,
 * with a knob at the end of the filled arc.
 *
 * Dragging round the ring sets the value (0 at the top, maxProcess after a full turn) and reports
 * it to the OnSeekBarChangeListener. A bar with no listener is a display only (e.g. a countdown
 * ring) and ignores touches.
 *
 * XML attributes (styleable CircleSeekBar): csb_maxProcess, csb_curProcess, csb_reachedColor,
 * csb_unreachedColor, csb_ringWidth.
 */
public class CircleSeekBar extends View {

    private static final int DEFAULT_MAX_PROCESS = 100;
    private static final int DEFAULT_REACHED_COLOR = Color.parseColor("#01AEF0");
    private static final int DEFAULT_UNREACHED_COLOR = Color.parseColor("#33FFFFFF");

    private int maxProcess = DEFAULT_MAX_PROCESS;
    /**
     * A float, so drags produce fractional values between whole steps.
     */
    private float curProcess = 0;

    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled in onSizeChanged; until then it is empty and onDraw draws nothing.
     */
    private final RectF ringBounds = new RectF();
    private float ringWidth;

    private OnSeekBarChangeListener listener;

    public CircleSeekBar(Context context) {
        this(context, null);
    }

    public CircleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int reachedColor = DEFAULT_REACHED_COLOR;
        int unreachedColor = DEFAULT_UNREACHED_COLOR;
        ringWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleSeekBar, defStyleAttr, 0);
            try {
                maxProcess = a.getInt(R.styleable.CircleSeekBar_csb_maxProcess, DEFAULT_MAX_PROCESS);
                curProcess = a.getFloat(R.styleable.CircleSeekBar_csb_curProcess, 0);
                reachedColor = a.getColor(R.styleable.CircleSeekBar_csb_reachedColor, reachedColor);
                unreachedColor = a.getColor(R.styleable.CircleSeekBar_csb_unreachedColor, unreachedColor);
                ringWidth = a.getDimension(R.styleable.CircleSeekBar_csb_ringWidth, ringWidth);
            } finally {
                a.recycle();
            }
        }
        // A zero or negative max from XML falls back to 100, keeping onDraw from dividing by zero.
        if (maxProcess <= 0) {
            maxProcess = DEFAULT_MAX_PROCESS;
        }
        // Clamped only after maxProcess is final, so an XML value above the max is cut down to it.
        curProcess = clamp(curProcess);

        unreachedPaint.setStyle(Paint.Style.STROKE);
        unreachedPaint.setStrokeWidth(ringWidth);
        unreachedPaint.setColor(unreachedColor);

        reachedPaint.setStyle(Paint.Style.STROKE);
        reachedPaint.setStrokeWidth(ringWidth);
        // Round caps give the arc rounded ends; the unreached track is a full oval and needs none.
        reachedPaint.setStrokeCap(Paint.Cap.ROUND);
        reachedPaint.setColor(reachedColor);

        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setColor(reachedColor);
    }

    public void setCurProcess(float curProcess) {
        this.curProcess = clamp(curProcess);
        invalidate();
    }

    public float getCurProcess() {
        return curProcess;
    }

    /**
     * Sets the value of a full turn; the current value is kept within it.
     */
    public void setMaxProcess(int maxProcess) {
        this.maxProcess = maxProcess > 0 ? maxProcess : DEFAULT_MAX_PROCESS;
        // Shrinking the max pulls the current value down with it, e.g. 80 with a new max of 50
        // becomes 50.
        this.curProcess = clamp(this.curProcess);
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private float clamp(float value) {
        if (value < 0) {
            return 0;
        }
        return Math.min(value, maxProcess);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = w - getPaddingLeft() - getPaddingRight();
        float height = h - getPaddingTop() - getPaddingBottom();
        // The diameter leaves ringWidth on each side, which covers half the stroke plus the knob,
        // whose radius is ringWidth; e.g. a 200px square with an 8px ring gives a 184px path
        // circle. Math.max keeps a too-small view from producing a negative size.
        float diameter = Math.max(0, Math.min(width, height) - ringWidth * 2);
        float cx = left + width / 2f;
        float cy = top + height / 2f;
        ringBounds.set(cx - diameter / 2f, cy - diameter / 2f, cx + diameter / 2f, cy + diameter / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ringBounds.width() <= 0) {
            return;
        }

        canvas.drawOval(ringBounds, unreachedPaint);

        // E.g. curProcess 25 of 100 gives a 90 degree sweep; the start angle of -90 puts the arc's
        // beginning at the top, and drawArc sweeps clockwise.
        float sweep = 360f * curProcess / maxProcess;
        if (sweep > 0) {
            canvas.drawArc(ringBounds, -90, sweep, false, reachedPaint);
        }

        if (listener != null) {
            // The knob sits on the ring's path at the arc's end. Angles are measured like
            // drawArc's, from the positive x axis, hence the -90 shift; the radius is that of the
            // path, not of the outer edge.
            double angle = Math.toRadians(sweep - 90);
            float radius = ringBounds.width() / 2f;
            float knobX = (float) (ringBounds.centerX() + radius * Math.cos(angle));
            float knobY = (float) (ringBounds.centerY() + radius * Math.sin(angle));
            canvas.drawCircle(knobX, knobY, ringWidth, knobPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, or when disabled, touches go to View's default handling, so the bar
        // acts as a display only.
        if (listener == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN must return true for the following MOVE events to arrive here.
                disallowParentIntercept(true);
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            // Releasing hands interception back to the parent; CANCEL does the same, so a lost
            // gesture does not leave the parent locked out.
            case MotionEvent.ACTION_CANCEL:
                disallowParentIntercept(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Turns the touch point into a value from its angle round the centre, measured clockwise from
     * the top. A move that would jump across the top (from near the end to near the start, or
     * back) is held at the end it came from, so the dial does not wrap round.
     */
    private void updateFromTouch(float x, float y) {
        // atan2 gives -180..180 with 0 along +x and y growing downward, so adding 90 puts 0 at the
        // top and makes the angle grow clockwise; e.g. a touch straight left of centre gives 180 +
        // 90 = 270 and, with max 100, a value of 75.
        double degrees = Math.toDegrees(Math.atan2(y - ringBounds.centerY(), x - ringBounds.centerX())) + 90;
        if (degrees < 0) {
            degrees += 360;
        }
        float value = (float) (degrees / 360d * maxProcess);

        float quarter = maxProcess / 4f;
        // With max 100 the quarter is 25: at 90, a touch reading 5 becomes 100; at 10, a touch
        // reading 95 becomes 0.
        if (curProcess > maxProcess - quarter && value < quarter) {
            value = maxProcess;
        } else if (curProcess < quarter && value > maxProcess - quarter) {
            value = 0;
        }

        value = clamp(value);
        // The listener is told only when the value actually changes, so repeated MOVE events at
        // one spot stay silent.
        if (value != curProcess) {
            curProcess = value;
            invalidate();
            listener.onChanged(this, curProcess);
        }
    }

    /**
     * Keeps a scrolling parent from taking over the drag.
     */
    private void disallowParentIntercept(boolean disallow) {
        // getParent() is null while the view is not attached.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    public interface OnSeekBarChangeListener {
        void onChanged(CircleSeekBar seekBar, float curValue);
    }
}
