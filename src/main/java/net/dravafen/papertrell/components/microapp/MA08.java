/*
 * Reads the component's header properties, works out the bar heights, draws the header and
 * background, and opens the directions screen for the hemisphere the user taps. onCreate runs
 * these steps in a fixed order: parseProperties must fill the statics before setUI draws from
 * them. setBarHeights publishes the two bar heights for the compass screens. The statics outlive
 * this activity, so a later screen whose properties are missing keeps the values set by an earlier
 * one.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.microapp.compass.Directions;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Watch compass (template MA08): the user picks the hemisphere, then compass.Directions shows how
 * to find north or south with the sun and a watch. The header values and the bar heights are kept
 * in statics that the compass screens read.
 */
public class MA08 extends Activity {

	/**
	 * Public and static so the compass screens can read it; it keeps the last value set until
	 * parseProperties writes it again.
	 */
	public static String MA08_BACKGROUND_IMAGE = "#ffffff";
	public static String MA08_HEADER_IMAGE = "#ffffff";
	public static String MA08_HEADER_TITLE = "";
	public static String MA08_SHOW_HEADER_TITLE = "false";
	/**
	 * Opaque white.
	 */
	public static int MA08_HEADER_TEXT_COLOR = 0xffffffff;
	/**
	 * Set by setBarHeights and read by the compass screens, like MA08_BOTTOMBAR_HEIGHT.
	 */
	public static int MA08_TOPBAR_HEIGHT;
	public static int MA08_BOTTOMBAR_HEIGHT;

	/**
	 * Sent to Directions in the "SelectedHemisphere" extra.
	 */
	private static final String HEMISPHERE_NORTH = "North";
	private static final String HEMISPHERE_SOUTH = "South";

	private Context mContext;
	private ComponentData componentData;
	private ImageView ivHeader, ivBG;
	private PTextView tvHeaderTitle;
	private FrameLayout flHeader;
	private Button btnNorth, btnSouth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance is closed instead of rebuilt, like the other micro apps.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		setContentView(R.layout.ma08);
		DisplayUtils.setScreenConfiguration(this);
		Utils.setHardWareFlags(getWindow());
		mContext = this;

		init();
		parseProperties();
		setBarHeights();
		setUI();
		configUI();
		initListener();
	}

	private void init() {
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;

		ivHeader = (ImageView) findViewById(R.id.ivheader);
		ivBG = (ImageView) findViewById(R.id.ivBG);
		tvHeaderTitle = (PTextView) findViewById(R.id.txtheader);
		flHeader = (FrameLayout) findViewById(R.id.layoutheader);
		btnNorth = (Button) findViewById(R.id.btnNorthHemisphere);
		btnSouth = (Button) findViewById(R.id.btnSouthHemisphere);
	}

	/**
	 * Reads the header properties into the shared statics. Missing values keep the defaults: a
	 * white header and background and no title.
	 */
	private void parseProperties() {
		// With no component, the statics keep whatever they held, possibly values from an earlier
		// screen.
		if (componentData == null)
			return;

		ArrayList<HashMap<String, String>> list = DataProcessor.parseProperties(
				"/sections/section[@name='ComponentProperties']/properties", componentData);

		if (list != null && list.size() > 0) {
			HashMap<String, String> properties = list.get(0);
			MA08_HEADER_TITLE = Utils.getKeyValue(properties, "HeaderText", "");
			// Kept as text and passed unchanged to TextUtils.setHeaderTextProperties.
			MA08_SHOW_HEADER_TITLE = Utils.getKeyValue(properties, "ShowHeaderText", "false");
			MA08_HEADER_TEXT_COLOR = TextUtils.parseStringToColor(
					Utils.getKeyValue(properties, "HeaderTextColor", "#ffffff"), "#ffffff");
			MA08_HEADER_IMAGE = Utils.getKeyValue(properties, "HeaderBackground", "#ffffff");
			MA08_BACKGROUND_IMAGE = Utils.getKeyValue(properties, "BgImage", "#ffffff");
		}
	}

	/**
	 * The compass screens give a tenth of the screen height to the hemisphere bar and three
	 * twentieths to the bottom bar, never less than 80 px (the bottom bar loses 20 px on
	 * low-density phones).
	 */
	private void setBarHeights() {
		DisplayUtils.setCurrentScreenDimension(mContext);
		// Takes the larger of the measured display height and PapyrusConst.SCREEN_HEIGHT. For a
		// height of 1920 the bars are 192 and 288 px; for 600, the top bar is raised from 60 to 80
		// and the bottom bar is 90.
		int screenHeight = Math.max(DisplayUtils.CURRENT_DISPLAY_HEIGHT, PapyrusConst.SCREEN_HEIGHT);
		MA08_TOPBAR_HEIGHT = Math.max(80, screenHeight / 10);
		// Multiplies before dividing, because integer 3 / 20 alone would be 0.
		MA08_BOTTOMBAR_HEIGHT = Math.max(80, screenHeight * 3 / 20);
	}

	private void setUI() {
		Bundle bundle = new Bundle();
		bundle.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH + 50);

		GlideUtils glideUtils = new GlideUtils();
		glideUtils.setBackgroundImage(mContext, MA08_BACKGROUND_IMAGE, ivBG, bundle);
		glideUtils.setHeaderImage(mContext, MA08_HEADER_IMAGE, ivHeader, null);

		TextUtils.setHeaderTextProperties(tvHeaderTitle, MA08_HEADER_TEXT_COLOR, MA08_HEADER_TITLE,
				DisplayUtils.CURRENT_DISPLAY_WIDTH - 150, MA08_SHOW_HEADER_TITLE);
	}

	private void configUI() {
		LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) flHeader.getLayoutParams();
		// The header frame and its image both use the shared top bar height from
		// PapyrusConst.layoutHeights, not MA08_TOPBAR_HEIGHT.
		headerParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
		flHeader.setLayoutParams(headerParams);

		FrameLayout.LayoutParams headerImgParams = (FrameLayout.LayoutParams) ivHeader.getLayoutParams();
		headerImgParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
		ivHeader.setLayoutParams(headerImgParams);

		// On Kindle devices the fullscreen flag is cleared, so the system bar stays visible.
		if (PapyrusConst.IS_KINDLE)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void initListener() {
		btnNorth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDirections(HEMISPHERE_NORTH);
			}
		});
		btnSouth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDirections(HEMISPHERE_SOUTH);
			}
		});
	}

	private void showDirections(String hemisphere) {
		Intent intent = new Intent(mContext, Directions.class);
		intent.putExtra("SelectedHemisphere", hemisphere);
		// This activity is not finished, so Back from Directions returns here.
		startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When rotation is not allowed nothing is redone. Otherwise the display width is measured
		// again and a visible title is fitted to the new width minus 150.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			DisplayUtils.setCurrentScreenDimension(mContext);
			if (tvHeaderTitle.getVisibility() == View.VISIBLE) {
				TextUtils.setTVValue(tvHeaderTitle, MA08_HEADER_TITLE,
						DisplayUtils.CURRENT_DISPLAY_WIDTH - 150);
			}
		}
	}
}
