/*
 * Text view that applies Raleway fonts from the app assets, halves every requested text size on
 * phones and draws a white shadow. Only the attribute constructor sets the default size and font,
 * and it skips both in the layout editor.
 */
package net.dravafen.papertrell.sociallayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

public class MBTextView extends AppCompatTextView {

	private Context context;

	public MBTextView(Context context, AttributeSet attrs) {

		super(context, attrs);
		this.context = context;
		if(!isInEditMode()){
			// On a phone, 28 is halved by setTextSize to 14; tablets get 28, or 15 at extra-high
			// resolution.
			if (PapyrusConst.IS_TABLET) {
				if(PapyrusConst.IS_EXTRA_HIGH_RESOLUTION){
					setTextSize(15);
				}else{
					setTextSize(28);
				}

			}else {
				setTextSize(28);
			}
			init();
		}
	
	}

	public MBTextView(Context context) {
		super(context);
		this.context = context;
	}

	private void init() {
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular.otf");
		setTypeface(tf);

	}

	private void setFont(String path) {
		Typeface tf = Typeface.createFromAsset(context.getAssets(), path);
		setTypeface(tf);

	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
	}

	/**
	 * Codes 10, 5, 6 and 7 pick Bold, Regular, Medium and SemiBold; any other code gets Regular.
	 */
	public void setTypeFace(int position) {
		switch (position) {
		case 10:
			setFont("fonts/Raleway-Bold.otf");
			break;
		case 5:
			setFont("fonts/Raleway-Regular.otf");
			break;
		case 6:
			setFont("fonts/Raleway-Medium.otf");
			break;
		case 7:
			setFont("fonts/Raleway-SemiBold.otf");
			break;

		default:
			setFont("fonts/Raleway-Regular.otf");
			break;
		}

	}
	
	@Override
	public void setTextSize(float size) {
		
		// Applies to every caller, so setTextSize(20) on a phone gives 10.
		if(!PapyrusConst.IS_TABLET){
			size = size / 2;
		}
		super.setTextSize(size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The shadow (radius 1, one pixel down, white) is reapplied before every draw.
		setShadowLayer(1, 0, 1, Color.WHITE);
		super.onDraw(canvas);
	}
}
