/*
 * Shows a clock-based compass. The hour hand, and for the north hemisphere a sun icon, rotate to
 * an angle derived from the current time. A direction needle rotates to half that angle, offset by
 * 180 degrees unless the hemisphere is south. onCreate sets the layout, then init binds views and
 * reads the SelectedHemisphere extra, then listeners, images and bar sizes are set up. It then
 * starts the animations, each of which reads getAngle separately. Images, title and bar heights
 * come from MA08 constants and PapyrusConst display flags.
 */
package net.dravafen.papertrell.components.microapp.compass;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Date;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.microapp.MA08;
import net.dravafen.papertrell.components.microapp.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class Compass extends Activity
{
	/** Button ID for Buttons in Titlebar */
	private static final int BTN_HOME_ID = 1;

	private LinearLayout llTopBar;

	private ImageView img;

	private ImageView ivhour;

	private ImageView sun;

	float previousDegree = 0f;

	float currentDegree = 0f;

	Animation anim;

	private FrameLayout flHeader;

	private ImageView ivHeader;

	private String selectedHemisphere;

	private Context mContext;

	private ImageView ivBG;

	private GlideUtils glideUtils;

	private LinearLayout llBottomBar;
	private PTextView tvHeaderTitle;
	private ImageView ivHemisphere;
	private PTextView tvHemisphere;
	float systemTime = 0.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		// A recreated instance closes itself instead of restoring state, so the screen only
		// appears on a fresh launch.
		if(savedInstanceState != null)
		{
			finish();
			return;
		}
		setContentView(R.layout.ma08_compass);
		
		DisplayUtils.setScreenConfiguration(this);
		Utils.setHardWareFlags(getWindow());
		mContext = this;
		overridePendingTransition(0, 0);
		init();
		initListener();
		setUI();
		configUI();

		// The comparison is case-sensitive, so only exactly North or South starts animations,
		// while init labels the view for any case; a null extra throws here.
		if (selectedHemisphere.equals("North"))
		{
			int sun_width = getResources().getDrawable(R.drawable.sun_icon).getIntrinsicWidth();
			int sun_height = getResources().getDrawable(R.drawable.sun_icon).getIntrinsicHeight();

			int iv_width = getResources().getDrawable(R.drawable.hour_hand).getIntrinsicWidth();
			int iv_height = getResources().getDrawable(R.drawable.hour_hand).getIntrinsicHeight();

			// The pivot is half the drawable's intrinsic size, by integer division, so the icon
			// turns about its centre; fill-after holds the final angle once the one-second turn
			// ends.
			RotateAnimation rotateSun = new RotateAnimation(0f, getAngle(), sun_width / 2, sun_height / 2);

			rotateSun.setInterpolator(new LinearInterpolator());
			rotateSun.setRepeatCount(0);
			rotateSun.setDuration(1000);
			rotateSun.setFillAfter(true);

			// Start animating the image
			sun.startAnimation(rotateSun);

			RotateAnimation rotateNow = new RotateAnimation(0f, getAngle(), iv_width / 2, iv_height / 2);

			rotateNow.setInterpolator(new LinearInterpolator());
			rotateNow.setRepeatCount(0);
			rotateNow.setDuration(1000);
			rotateNow.setFillAfter(true);

			// Start animating the image
			ivhour.startAnimation(rotateNow);

			rotate("north");
		}
		else if (selectedHemisphere.equals("South"))
		{
			// The sun icon is not animated for the south hemisphere.
			int iv_width = getResources().getDrawable(R.drawable.hour_hand).getIntrinsicWidth();
			int iv_height = getResources().getDrawable(R.drawable.hour_hand).getIntrinsicHeight();

			RotateAnimation rotate = new RotateAnimation(0f, getAngle(), iv_width / 2, iv_height / 2);

			rotate.setInterpolator(new LinearInterpolator());
			rotate.setRepeatCount(0);
			rotate.setDuration(1000);
			rotate.setFillAfter(true);

			// Start animating the image
			ivhour.startAnimation(rotate);

			rotate("south");
		}
	}

	private void init()
	{
		ivHemisphere = (ImageView) findViewById(R.id.ivhemisphere);
		img = (ImageView) findViewById(R.id.ivNeedle);
		ivhour = (ImageView) findViewById(R.id.hourhand);
		sun = (ImageView) findViewById(R.id.sun);
		flHeader = (FrameLayout) findViewById(R.id.layoutheader);
		ivHeader = (ImageView) findViewById(R.id.ivheader);
		ivBG = (ImageView) findViewById(R.id.ivBG);
		tvHeaderTitle = (PTextView) findViewById(R.id.txtheader);
		tvHemisphere = (PTextView)findViewById(R.id.tvhemisphere);
		llTopBar = (LinearLayout) findViewById(R.id.llTopBar);
		llBottomBar = (LinearLayout) findViewById(R.id.llBottomBar);
		selectedHemisphere = getIntent().getStringExtra("SelectedHemisphere");		
		// The hemisphere label and icon are set only on high-density or tablet screens.
		if(PapyrusConst.DISPLAY_DENSITY > 1 || PapyrusConst .IS_TABLET){
			if(selectedHemisphere.equalsIgnoreCase("North"))
			{
				tvHemisphere.setText("Northern hemisphere");
				ivHemisphere.setImageDrawable(getResources().getDrawable(R.drawable.icon_northern_hemishere));
			}
			else if(selectedHemisphere.equalsIgnoreCase("South"))
			{
				tvHemisphere.setText("Southern hemisphere");
				ivHemisphere.setImageDrawable(getResources().getDrawable(R.drawable.icon_southern_hemishere));
			}
		}
		
	}

	private void initListener()
	{

		llTopBar.setTag(BTN_HOME_ID);
		llTopBar.setOnClickListener(onClick);

	}

	private void setUI()
	{
		Bundle bndl = new Bundle();
		// The background is capped at 50 pixels wider than the display; the title width is the
		// display width less 150.
		bndl.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH+50);
		glideUtils = new GlideUtils();
		glideUtils.setBackgroundImage(mContext, MA08.MA08_BACKGROUND_IMAGE, ivBG,bndl);
		glideUtils.setHeaderImage(mContext, MA08.MA08_HEADER_IMAGE, ivHeader,null);
		TextUtils.setHeaderTextProperties(tvHeaderTitle, MA08.MA08_HEADER_TEXT_COLOR, MA08.MA08_HEADER_TITLE, DisplayUtils.CURRENT_DISPLAY_WIDTH-150, MA08.MA08_SHOW_HEADER_TITLE);
		
	}
	/**
	 * Each layout-params cast must match the view's parent layout type, or it throws
	 * ClassCastException.
	 */
	private void configUI() {
		
		LinearLayout.LayoutParams flTopBtn = (LinearLayout.LayoutParams) flHeader.getLayoutParams();
		flTopBtn.height=PapyrusConst.layoutHeights.getTopBarHeight();
		flHeader.setLayoutParams(flTopBtn);
		
		FrameLayout.LayoutParams ivTopBtn = (FrameLayout.LayoutParams) ivHeader.getLayoutParams();
		ivTopBtn.height=PapyrusConst.layoutHeights.getTopBarHeight();
		ivHeader.setLayoutParams(ivTopBtn);
		
		if(PapyrusConst.DISPLAY_DENSITY > 1 || PapyrusConst .IS_TABLET){
			RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) llTopBar.getLayoutParams();
			layoutParams2.height=MA08.MA08_TOPBAR_HEIGHT;
			llTopBar.setLayoutParams(layoutParams2);
			
			RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) llBottomBar.getLayoutParams();
			rlParams.height=MA08.MA08_BOTTOMBAR_HEIGHT;
			llBottomBar.setLayoutParams(rlParams);
		}else{
			RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) llBottomBar.getLayoutParams();
			rlParams.height=MA08.MA08_BOTTOMBAR_HEIGHT-20;
			llBottomBar.setLayoutParams(rlParams);
		}
		if(PapyrusConst.IS_KINDLE)
			((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	private View.OnClickListener onClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			// Reads the tag back as an integer; a non-numeric tag would throw
			// NumberFormatException.
			Integer.parseInt(view.getTag().toString());
		}
	};

	
	/**
	 * Decodes the direction bitmap only to find its centre for the pivot. South uses half the hour
	 * angle; any other value, including north, subtracts 180. For example, at 15:30 the angle 105
	 * gives 52.5 for south and -127.5 otherwise.
	 */
	private void rotate(String String_direction)
	{

		Bitmap myImg = BitmapFactory.decodeResource(getResources(), R.drawable.direction);

		if (String_direction.equals("south"))
		{

			currentDegree = getAngle() / 2;
			RotateAnimation rotate = new RotateAnimation(0f, currentDegree, myImg.getWidth() / 2, myImg.getHeight() / 2);

			rotate.setInterpolator(new LinearInterpolator());
			rotate.setDuration(3000);
			rotate.setRepeatCount(0);
			rotate.setFillAfter(true);

			// Start animating the image
			img.startAnimation(rotate);

			previousDegree = currentDegree;
		}
		else
		{
			currentDegree = getAngle() / 2 - 180;

			RotateAnimation rotate = new RotateAnimation(0f, currentDegree, myImg.getWidth() / 2, myImg.getHeight() / 2);

			rotate.setInterpolator(new LinearInterpolator());
			rotate.setDuration(3000);
			rotate.setRepeatCount(0);
			rotate.setFillAfter(true);

			// Start animating the image
			img.startAnimation(rotate);

			previousDegree = currentDegree;
			if (previousDegree > 90)
			{
				rotate.setDuration(2000);
			}
		}
	}

	/**
	 * Returns the hour-hand angle in degrees on a 12-hour dial at half a degree per minute, from
	 * ((hours - 12) * 60 + minutes) / 2 with local hours 0 to 23. At 15:30 this is 105, at 09:00
	 * it is -90, and at 00:00 it is -360. The value is also stored in systemTime.
	 */
	private float getAngle()
	{

		Date date = new Date();
		long time = date.getTime();
		double minutes = date.getMinutes();
		systemTime = (float) (((date.getHours() - 12) * 60 + minutes) / 2);
		return systemTime;
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
