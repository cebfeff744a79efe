/*
 * Base activity for the media gallery screens: it reads the component's property map on a worker
 * thread, then hands control to the subclass through setComponentUI on the UI thread. onCreate
 * sets up the context, fragment manager, component data and instance id, then starts the parsing
 * thread. The parsing thread fills the shared styling fields (colors, header text, swipe flag,
 * album art) that subclasses read when they build their UI. The class also provides helpers for a
 * list selector drawable, an empty-list overlay and a menu text width.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Base class for common methods used by child activity
 *
 */
public abstract class MGBaseActivity extends PapyrusBaseLibraryActivity {
	protected String buttonBackground = "";
	protected HashMap<String, String> mapPropertyList;
	protected Context mContext;
	protected String exp = "";
	protected Drawable drSelectedItemColor;
	protected String strAlbumBg, galleryBackground, headerBG;
	protected ComponentData componentData;
	protected int captionBackGround = 0;
	protected int captionForeColor = Color.WHITE;
	protected String strCaptionBg;
	protected String strCaptionForeColor;
	protected Boolean showImageGallery = false;
	protected String headerTextColor, headerText, instanceId;
	protected boolean showHeaderText;
	protected int menuTextWidth;
	protected boolean enableSwipe;
	/**
	 * Static, so every gallery activity sees the value from the last parse: the parsed
	 * ButtonBackground color when it starts with "#", otherwise 0.
	 */
	public static int menuItembgColor;
	private FragmentManager fragManager = null;

	/**
	 * On Android O and later, every receiver registered through this activity gets the
	 * RECEIVER_EXPORTED flag; older versions use the plain two-argument overload.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return super.registerReceiver(receiver, filter,
					Context.RECEIVER_EXPORTED);
		} else {
			return super.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayUtils.setScreenConfiguration(MGBaseActivity.this);
		initialize();
		// Parsing runs off the UI thread, so the property fields are not filled yet when onCreate
		// returns; subclasses should read them from setComponentUI.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				parseComponentProperties();
			}
		});
		th.start();
		// Notification permission is requested only on API 33 (TIRAMISU) and later, with request
		// code 101.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
		}
	}

	/**
	 * method to initialize the page objects like context, views
	 */
	private void initialize() {
		mContext = MGBaseActivity.this;
		fragManager = getSupportFragmentManager();
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		// The extra key is read exactly as "instnaceId"; a sender using any other spelling leaves
		// instanceId null.
		instanceId = getIntent().getStringExtra("instnaceId");
	}

	/**
	 * parsing xml file to get property values used for current page from
	 * xml(parse xml)
	 */
	private void parseComponentProperties() {
		// Properties come from the ComponentProperties section of the current component data set
		// in PapyrusConst.
		ArrayList<HashMap<String, String>> componentProps = DataProcessor
				.parseProperties(
						"/sections/section[@name='ComponentProperties']/properties",
						componentData);
		if (componentProps != null) {
			// Only the first property map is used; any further entries in the list are ignored.
			mapPropertyList = componentProps.get(0);
			exp = Utils.getKeyValue(mapPropertyList,
					"Content", "");
			galleryBackground = Utils.getKeyValue(mapPropertyList,
					"GalleryBackground", "");
			headerBG = Utils.getKeyValue(mapPropertyList,
					"HeaderBackground", "");
			headerText = Utils.getKeyValue(mapPropertyList,
					"HeaderText", "");
			buttonBackground = Utils.getKeyValue(mapPropertyList,
					"ButtonBackground", "#ffffff");
			strCaptionBg = Utils.getKeyValue(mapPropertyList,
					"CaptionBackground", "");
			strCaptionForeColor = Utils.getKeyValue(mapPropertyList,
					"CaptionForeColor", "");
			// Caption colors change only when the value contains "#"; otherwise they keep their
			// defaults of 0 (transparent) and white. Color.parseColor throws
			// IllegalArgumentException on a malformed string.
			if (strCaptionBg != null && strCaptionBg.contains("#")) {
				captionBackGround = Color.parseColor(strCaptionBg);
			}
			if (strCaptionForeColor != null && strCaptionForeColor.contains("#")) {
				captionForeColor = Color.parseColor(strCaptionForeColor);
			}

			if (buttonBackground.startsWith("#"))
				menuItembgColor = Color.parseColor(buttonBackground);
			else
				menuItembgColor = 0;
			headerTextColor = Utils.getKeyValue(mapPropertyList,
					"HeaderTextColor", "#ffffff");

			strAlbumBg = Utils.getKeyValue(mapPropertyList,
					"AlbumArt", null);

			// Writes a global player flag, so this property affects playback beyond this screen; a
			// missing key means true.
			PlayerConstants.CONTINUOUS_PLAY = Boolean.parseBoolean(Utils.getKeyValue(mapPropertyList,
					"ContinuousPlay", "true"));
			showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(
					mapPropertyList, "ShowHeaderText",
					"True"));
			// The swipe flag comes from the EnableDelete key. Boolean.parseBoolean ignores case,
			// so "True" and "true" both enable it, and any other text disables it.
			enableSwipe = Boolean.parseBoolean(Utils.getKeyValue(
					mapPropertyList, "EnableDelete",
					"False"));
		}

		// This is posted even when no properties were found, so the subclass always gets exactly
		// one setComponentUI call, with the fields still at their initial values in that case.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setComponentUI();
			}
		});
	}

	/**
	 * Called once, on the UI thread, after property parsing has finished.
	 */
	protected abstract void setComponentUI();

	/**
	 * Returns the color for list item selection for the BackGround and the
	 * color.default color- #44bbbbbb
	 */
	protected Drawable getSelectedItemDrawable() {
		// With no SelectedItemColor property, the selector uses "#44bbbbbb", a translucent grey.
		// mapPropertyList must already be parsed before this is called.
		drSelectedItemColor = ColorUtils.getLVSelector(
				mContext,
				Utils.getKeyValue(mapPropertyList, "SelectedItemColor",
						"#44bbbbbb"));
		return drSelectedItemColor;
	}

	/**
	 * Listener for Media's interface
	 */
	public interface MGInterface {
		void onItemClicked(View view, ContentData data, boolean isiChecked);
	}

	/**
	 * AsynTask for updating quick controls in background
	 *
	 */
	public class initQuickControls extends AsyncTask<String, Void, String> {

		String fromPage;

		public initQuickControls(String fromPage) {
			this.fromPage = fromPage;
		}

		@Override
		protected String doInBackground(String... params) {
			fragManager.beginTransaction();
			return "EXECUTED";
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Adds a full-size centered message over a translucent black background as a sibling of the
	 * list, and returns it so the caller can show or hide it. Each call adds another view.
	 */
	protected PTextView setEmptyView(ListView lv, String txtEmpty) {
		PTextView tv = new PTextView(this, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		tv.setLayoutParams(params);
		tv.setText(txtEmpty);
		tv.setTextSize(PapyrusConst.IS_TABLET ? 24 : 18);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundColor(Color.parseColor("#77000000"));

		// The list must already be attached to a ViewGroup parent.
		ViewGroup vg = (ViewGroup) lv.getParent();
		vg.addView(tv);
		return tv;
	}

	public void updateQuickControl() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void setMenuTVWidth() {
		DisplayUtils.setCurrentScreenDimension(MGBaseActivity.this);
		// For example, on a display 1080 pixels wide, the menu text width becomes 980.
		menuTextWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH - 100;
	}

}
