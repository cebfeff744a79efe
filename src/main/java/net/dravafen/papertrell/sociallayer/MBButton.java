/*
 * A button that loads Raleway SemiBold from assets when it is built (skipped in the layout
 * editor), halves text sizes on phones and draws a white one-pixel shadow under its text on every
 * draw.
 */
package net.dravafen.papertrell.sociallayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

public class MBButton extends AppCompatButton {
	
	private Context mContext;

	public MBButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		if(!isInEditMode())
			init();
	}

	private void init() {
		Typeface fontStyle = Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-SemiBold.otf");
		this.setTypeface(fontStyle);
	}

	// Phones get half the requested text size
	@Override
	public void setTextSize(float size) {
		// For example, a size of 20 becomes 10 on a phone and stays 20 on a tablet.
		size = PapyrusConst.IS_TABLET ? size : size / 2;
		super.setTextSize(size);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		setShadowLayer(1,0,1,Color.WHITE);
		super.onDraw(canvas);
	}
}
