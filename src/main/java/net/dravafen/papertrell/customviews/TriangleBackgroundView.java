/*
 * Draws a selection marker: a colored block filling the right half of the view, a triangle
 * pointing left from it, and a white check mark on top. The view ignores its parent's measure
 * specs and sizes itself from the default display, a sixth of its width by a ninth of its height.
 * onDraw then scales every shape from that measured size. The fill color comes from the
 * selectColor XML attribute or from setColor, and is applied to the paint at each draw.
 */
package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import net.dravafen.papertrell.baselibrary.R;

public class TriangleBackgroundView extends View {

    Paint bgPaintSelected,bgPaintSelectedCheckMark;
    private int selectColor = R.color.header_blue;
    private String selectHeight;
    private Context mContext;

    private int deviceWidth;

    private int deviceHeight;

    public TriangleBackgroundView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public TriangleBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
        // Attributes are read after init. Only the fill color is used later, and it reaches the
        // paint in onDraw, so this order does not matter. A missing selectColor yields 0.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.selecedtView,
                0, 0);
        try {
        	selectColor = a.getInteger(R.styleable.selecedtView_selectColor, 0);
        	selectHeight = a.getString(R.styleable.selecedtView_selectHeight);
        } finally {
            a.recycle();
        }
	}

	public TriangleBackgroundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
        // Allow View to Draw
        setWillNotDraw(false);
        bgPaintSelected = new Paint();
        bgPaintSelected.setStyle(Paint.Style.FILL);
        bgPaintSelectedCheckMark = new Paint();
        bgPaintSelectedCheckMark.setStyle(Paint.Style.FILL);
        bgPaintSelectedCheckMark.setColor(getResources().getColor(R.color.primaryColorwhite));
    }

    /**
     * Catch onMeasure event to set explicit View size
     */
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        /// Set the width and height in pixels
        deviceWidth = display.getWidth();
        deviceHeight = display.getHeight();
        // Replaces whatever super.onMeasure set, so a 1080 by 1920 display gives 180 by 213
        // pixels; deviceWidth stored here is also read by onDraw.
        setMeasuredDimension(deviceWidth/6, deviceHeight/9);
    }

    /**
     * Paint the background with its triangle tip and the check mark
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int measuredHeight = getMeasuredHeight();
        int measuredWidth = getMeasuredWidth();

        bgPaintSelected.setColor(selectColor);

        canvas.drawRect((measuredWidth*2)/4, 0, measuredWidth, measuredHeight, bgPaintSelected);

        Path path = new Path();
        // The triangle tip sits at a quarter of the width and half the height, with its base on
        // the rectangle's left edge; at 180 by 213 the tip is (45, 106).
        path.moveTo((measuredWidth*2)/4, 0);
        path.lineTo(measuredWidth/4, measuredHeight/2);
        path.lineTo((measuredWidth*2)/4, measuredHeight);
        path.close();

        Path path1 = new Path();
        int width = 10;
        int start = 6;
        // Thicker check mark on wide screens
        if(deviceWidth > 1000){
            start = 10;
        }

        // Six points trace the check mark around two thirds of the width; at 180 by 213 with start
        // 6 they run (110,100), (104,94), (98,100), (110,112), (134,88), (128,82) and are filled
        // as one shape.
        path1.moveTo((((measuredWidth*2)/3))-width, (measuredHeight/2)-start);
        path1.lineTo(((((measuredWidth*2)/3))-width)-start, ((measuredHeight/2)-start)-start);
        path1.lineTo(((((measuredWidth*2)/3)-width)-start)-start, (((measuredHeight/2)-start)-start)+start);
        path1.lineTo(((((measuredWidth*2)/3))-width), (measuredHeight/2)+start);
        path1.lineTo(((((measuredWidth*2)/3))+( start*4))-width, (measuredHeight/2)-(start*3));
        path1.lineTo(((((measuredWidth*2)/3))+( start*4))-start-width, ((measuredHeight/2)-(start*3))-start);


        canvas.drawPath(path, bgPaintSelected);
        canvas.drawPath(path1, bgPaintSelectedCheckMark);
    }


	public void setColor(int color)
	{
		selectColor = color;
	}
}
