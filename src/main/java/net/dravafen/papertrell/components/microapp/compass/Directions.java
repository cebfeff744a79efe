/*
 * Shows a clock-style direction screen: the hour hand, and in the northern hemisphere a sun marker
 * too, rotate once from upright to an angle taken from the current time. The hemisphere arrives as
 * the "SelectedHemisphere" intent extra. onCreate wires the views, listeners, images and bar sizes
 * in that order and then starts the animations. Any tap on the top bar, the clock image or the
 * show-direction button opens Compass and passes the same hemisphere value back.
 */
package net.dravafen.papertrell.components.microapp.compass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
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

public class Directions extends Activity 
{
	private ImageView ivhour;
	private ImageView ivClock;
	private ImageView sun;
    private ImageView ivHemisphere;
    private ImageView ivHeader;
    private ImageView ivBG;
    private Button btnShowDirection; 
    private PTextView tvHemisphere;
    private PTextView tvHeaderTitle;
    private String selectedHemisphere;
    /**
     * Holds the last angle getAngle computed, in degrees; it stays 0 until onCreate has run the
     * animations.
     */
    private float systemTime = 0f;
    private FrameLayout flHeader;
    private LinearLayout llTopBar;
    private LinearLayout llBottomBar;
    /**
     * These three values are stored as view tags in initListener and read back in the shared click
     * listener to tell the sources apart; they must stay distinct.
     */
    private final static int BTN_HOME_ID = 1;
    private final static int BTN_CLOCK_ID = 2;
	private final static int BTN_SHOW_DIRECTION_ID = 3;
    private GlideUtils glideUtils;
    private Context mContext;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// A restored instance closes at once instead of rebuilding, so the screen is only ever
		// shown from a fresh launch with its intent extra.
		if (savedInstanceState != null)
		{
			this.finish();
			return;
		}
		setContentView(R.layout.ma08_directions);
		DisplayUtils.setScreenConfiguration(Directions.this);
		Utils.setHardWareFlags(Directions.this.getWindow());
		mContext=Directions.this;
		overridePendingTransition(0, 0);
		// init must run first: it fills the view fields and selectedHemisphere, which
		// initListener, setUI, configUI and the branch below all read.
		init();
		initListener();
		setUI();
		configUI();
		
	    // With no extra nothing rotates. Only the exact, case-sensitive string "North" also turns
	    // the sun; any other value rotates the hour hand alone.
	    if (selectedHemisphere != null)
	    {
			if (selectedHemisphere.equals("North"))
			{
				int intNorthcompassWidth = getResources().getDrawable(R.drawable.sun_icon).getIntrinsicWidth();
				int intNorthcompassHeight = getResources().getDrawable(R.drawable.sun_icon).getIntrinsicHeight();
				int intHourHandWidth = getResources().getDrawable(R.drawable.hour_hand).getIntrinsicWidth();
				int intHourHandHeight = getResources().getDrawable(R.drawable.hour_hand).getIntrinsicHeight();
		    	// The pivot is given in absolute pixels: half the drawable's intrinsic width and
		    	// height, so the hand turns about the centre of its image, not about the view's
		    	// top-left corner.
		    	RotateAnimation orientation = new RotateAnimation(0, getAngle(), (intHourHandWidth/2), (intHourHandHeight/2));
		    	orientation.setInterpolator(new LinearInterpolator());
		    	orientation.setRepeatCount(0);
				orientation.setDuration(1000);
				// Fill-after keeps the view at the final angle once the one-second turn ends;
				// without it the hand would snap back to 0.
				orientation.setFillAfter(true);
				ivhour.startAnimation(orientation);
				
		    	RotateAnimation compassOrientation = new RotateAnimation(0, getAngle(), (intNorthcompassWidth/2), (intNorthcompassHeight/2));
		    	compassOrientation.setInterpolator(new LinearInterpolator());
		    	compassOrientation.setRepeatCount(0);
		    	compassOrientation.setDuration(1000);
		    	compassOrientation.setFillAfter(true);
		    	sun.startAnimation(compassOrientation);
			}
			else
			{
				// Same one-second hour-hand turn as the northern case, with no sun marker.
				int intHourHandWidth = getResources().getDrawable(R.drawable.hour_hand).getIntrinsicWidth();
				int intHourHandHeight = getResources().getDrawable(R.drawable.hour_hand).getIntrinsicHeight();
				RotateAnimation orientation = new RotateAnimation(0,getAngle(),(intHourHandWidth/2),(intHourHandHeight/2));
				orientation.setInterpolator(new LinearInterpolator());
				orientation.setRepeatCount(0);
				orientation.setDuration(1000);
				orientation.setFillAfter(true);
				ivhour.startAnimation(orientation);
			}
	    }
	}

	/**
	 * initialize view 
	 */
	private void init()
	{
		ivhour = (ImageView) findViewById(R.id.hourhand);
		sun = (ImageView) findViewById(R.id.sun);
		btnShowDirection = (Button) findViewById(R.id.btnshowdirection);
		ivHemisphere = (ImageView) findViewById(R.id.ivhemisphere);
		ivClock = (ImageView) findViewById(R.id.Imgclock);
		flHeader = (FrameLayout)findViewById(R.id.layoutheader);
		ivHeader=(ImageView)findViewById(R.id.ivheader);
		ivBG=(ImageView)findViewById(R.id.ivBG);
		tvHeaderTitle=(PTextView)findViewById(R.id.txtheader);
		tvHemisphere = (PTextView) findViewById(R.id.tvhemisphere);    
		llTopBar=(LinearLayout)findViewById(R.id.llTopBar);
		llBottomBar=(LinearLayout)findViewById(R.id.llBottomBar);
		// Read here, before the label logic below and before onCreate's branch; it is null when
		// the launching intent carries no extra.
		selectedHemisphere = getIntent().getStringExtra("SelectedHemisphere");
		
		// The hemisphere label and icon are set only on high-density screens or tablets; other
		// devices keep whatever the layout defines. Values other than North or South, including
		// null, also leave them unchanged.
		if(PapyrusConst.DISPLAY_DENSITY>1 || PapyrusConst.IS_TABLET)
		{
			if ("North".equalsIgnoreCase(selectedHemisphere))
			{
				tvHemisphere.setText("Northern hemisphere");		    
				ivHemisphere.setImageDrawable(getResources().getDrawable(R.drawable.icon_northern_hemishere));
			}
			else if("South".equalsIgnoreCase(selectedHemisphere))
			{
				tvHemisphere.setText("Southern hemisphere");
				ivHemisphere.setImageDrawable(getResources().getDrawable(R.drawable.icon_southern_hemishere));
			}
		}
	}
	
	 /**
	 * This method is used to setListener
	 */
	 private void initListener(){
		 // Tags are boxed Integers; the click listener turns them back into ints through toString
		 // and parseInt.
		 llTopBar.setTag(BTN_HOME_ID);
		 ivClock.setTag(BTN_CLOCK_ID); 
		 btnShowDirection.setTag(BTN_SHOW_DIRECTION_ID);
		 llTopBar.setOnClickListener(onClick);
		 ivClock.setOnClickListener(onClick);
		 btnShowDirection.setOnClickListener(onClick);
	 }
	 
	 /**
	 * This method is used to set UI before the screen display
	 */
	private void setUI()
	{
		// The maximum width handed to GlideUtils is the current display width plus 50 pixels; the
		// header title gets the display width minus 150.
		Bundle bundle=new Bundle();
		bundle.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH+50);
		glideUtils=new GlideUtils();
		glideUtils.setBackgroundImage(mContext, MA08.MA08_BACKGROUND_IMAGE, ivBG, bundle);
		glideUtils.setHeaderImage(mContext,MA08.MA08_HEADER_IMAGE,ivHeader,bundle);
		TextUtils.setHeaderTextProperties(tvHeaderTitle, MA08.MA08_HEADER_TEXT_COLOR, MA08.MA08_HEADER_TITLE, DisplayUtils.CURRENT_DISPLAY_WIDTH - 150, MA08.MA08_SHOW_HEADER_TITLE);	
	}
	
	 /**
	 * This method is used to Configure UI before the screen display
	 */
	private void configUI()
	{
	     // Each cast assumes the parent layout type in ma08_directions: LinearLayout for the
	     // header frame, FrameLayout for the header image, RelativeLayout for both bars. Changing
	     // a parent throws ClassCastException here.
	     LinearLayout.LayoutParams llparams=(LinearLayout.LayoutParams) flHeader.getLayoutParams();
	     llparams.height=PapyrusConst.layoutHeights.getTopBarHeight();
	     flHeader.setLayoutParams(llparams);
	     
	     FrameLayout.LayoutParams flparams=(FrameLayout.LayoutParams) ivHeader.getLayoutParams();
	     flparams.height=PapyrusConst.layoutHeights.getTopBarHeight();
	     ivHeader.setLayoutParams(flparams); 
	     
	     // High-density or tablet screens take both bar heights from MA08. Other screens keep the
	     // layout's top-bar height and use a bottom bar 20 pixels shorter.
	     if(PapyrusConst.DISPLAY_DENSITY>1 || PapyrusConst.IS_TABLET)
	     {
	         RelativeLayout.LayoutParams llTopBarparams=(RelativeLayout.LayoutParams) llTopBar.getLayoutParams();
	         llTopBarparams.height=MA08.MA08_TOPBAR_HEIGHT;
	         llTopBar.setLayoutParams(llTopBarparams); 
	         
	         RelativeLayout.LayoutParams llBottomBarparams=(RelativeLayout.LayoutParams) llBottomBar.getLayoutParams();
	         llBottomBarparams.height=MA08.MA08_BOTTOMBAR_HEIGHT;
	         llBottomBar.setLayoutParams(llBottomBarparams);
	     }
	     else
	     {
	         RelativeLayout.LayoutParams llBottomBarparams=(RelativeLayout.LayoutParams) llBottomBar.getLayoutParams();
	         llBottomBarparams.height=MA08.MA08_BOTTOMBAR_HEIGHT-20;
	         llBottomBar.setLayoutParams(llBottomBarparams);
	     }
		
		// On Kindle devices the fullscreen window flag is cleared after layout sizing.
		if(PapyrusConst.IS_KINDLE)
		{
		    ((Activity)mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}      
	}

	 /**
	 * This method is used to calculate the angle to rotate the clck and sun hand
	 * @return angle
	 */
	private float getAngle() 
	{
		Date now = new Date();
		now.getTime();
		int Minutes=now.getMinutes();
		int Hours=now.getHours();			
		// The hand turns half a degree per minute, measured from 12 o'clock. At 15:30 this gives
		// ((15-12)*60+30)/2 = 105 degrees; at 09:00 it gives (-3*60)/2 = -90, which points to the
		// same place as 270.
		float angle = (float) (((Hours-12)*60 + (double) Minutes)/2.0);
		systemTime=angle;
		return angle;
	}
	
	 /**
	 * This is the click listener for views for this activity
	 */
	private View.OnClickListener onClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{			
			 // Assumes every view using this listener has a numeric tag. A tag outside the three
			 // ids matches no case and does nothing.
			 int intTag=Integer.parseInt(v.getTag().toString());
			 switch (intTag) 
			 {
			 	// All three cases start the same Compass intent carrying the current hemisphere;
			 	// this activity itself is not finished.
			 	case BTN_HOME_ID:
			 	{
			 		Intent in = new Intent(getApplicationContext(),Compass.class);
			 		in.putExtra("SelectedHemisphere",selectedHemisphere);
			 		startActivity(in);
			 	}
			 	break;
			 	
			 	case BTN_CLOCK_ID:
			 	{
					Intent in = new Intent(getApplicationContext(),Compass.class);
					in.putExtra("SelectedHemisphere",selectedHemisphere);
					startActivity(in);
			 	}
			 	break;
			 	
			 	case BTN_SHOW_DIRECTION_ID:
			 	{
			 		Intent in = new Intent(getApplicationContext(),Compass.class);
			 		in.putExtra("SelectedHemisphere",selectedHemisphere);
			 		startActivity(in);
			 	}
			 	break;
			 }
		}
	};
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
