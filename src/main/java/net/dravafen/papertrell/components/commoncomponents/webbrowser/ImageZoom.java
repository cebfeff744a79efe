/*
 * Shows HTML content, such as a zoomable image, in a SwipeWebView with optional caption text. init
 * reads a serialized HashMap from the "BundleExtra" bundle under "hashMapExtra". From it, init
 * takes the "Caption" value and sets up the caption, the web settings and the link handling.
 * loadContent then loads the HTML held under "zoomContent". Single taps reported by the
 * SwipeWebView toggle the caption with slide animations, and taps do nothing when there is no
 * caption. init must run before loadContent, because loadContent needs both mapExtras and wvView.
 */
package net.dravafen.papertrell.components.commoncomponents.webbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;

import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.SwipeWebView;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.Utils;

@SuppressWarnings("deprecation")
public class ImageZoom extends Activity {

	private Context mContext;

	private PTextView tvCaption;

	private static final String ZOOM_CONTENT_KEY = "zoomContent";

	/**
	 * Stays null when no bundle is passed, which leaves the caption hidden and no content loaded.
	 */
	private HashMap<String, Object> mapExtras = null;

	/**
	 * True only when a non-empty caption was supplied, and it gates the tap toggle.
	 */
	private boolean showCaption = false;

	/**
	 * Tracks whether the caption is currently shown, and the tap listener and showBar/hideBar keep
	 * it in sync.
	 */
	private boolean isCaptionVisible = true;

	private TranslateAnimation taShowBar = null, taHideBar = null;

	/**
	 * WebView Object
	 */
	private SwipeWebView wvView;

	@SuppressWarnings("static-access")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_zoom);
		DisplayUtils.setScreenConfiguration(this);
		Utils.setHardWareFlags(getWindow());

		mContext = this;
		init();
		loadContent();
	}

	private void init() {

		Bundle bundle = getIntent().getBundleExtra("BundleExtra");
		if (bundle != null) {
			mapExtras = (HashMap<String, Object>) bundle
					.getSerializable("hashMapExtra");
		}

		wvView = (SwipeWebView) findViewById(R.id.wv);
		wvView.setListener(wvScrollListener);
		tvCaption = (PTextView) findViewById(R.id.tvCaption);
		tvCaption.setTypeFace(5);

		String caption = "";
		if (mapExtras != null && mapExtras.containsKey("Caption")) {
			if (!"".equals(mapExtras.get("Caption").toString())) {
				caption = mapExtras.get("Caption").toString();
			}
		}
		// A missing or empty caption removes the caption view from layout, so taps never toggle
		// it.
		if ("".equals(caption)) {
			tvCaption.setVisibility(View.GONE);
			showCaption = false;
		} else {
			tvCaption.setText(caption);
			showCaption = true;
		}

		setWebSettings();
		
		wvView.setWebViewClient(new CustomWebClient(mContext,
				!Utils.canEnableHardwareFlag(), null, new CustomWebClient.WebClientListener() {

					@Override
					public boolean onCustomOverrideUrl(WebView view, String url) {
						// Links starting with http (which includes https) are loaded into this
						// same view and reported as handled, and other schemes return false.
						if (url.startsWith("http") || url.startsWith("https")) {

							openURL(url);

							return true;
						} else
							return false;
					}

					@Override
					public void onCustomPageFinished(WebView view, String url) {

					}

					@Override
					public WebView getWebView() {
						return wvView;
					}

					@Override
					public String getContextName() {
						return null;
					}

					@Override
					public String getInternalLink() {
						return null;
					}
				}));

	}

	private void hideBar() {

		Utils.Logd("barHide", "barHide");

		isCaptionVisible = false;

		// The hide animation is built once on first use and then reused. setFillAfter keeps the
		// caption at the animation's end position.
		if (taHideBar == null) {

			taHideBar = GetAnimation.getTranslateAnim(0, 0, 0, 1,
					300,
					1);
			taHideBar.setFillAfter(true);
		}
		// The listener makes the caption invisible and disabled as soon as the hide animation
		// starts.
		taHideBar.setAnimationListener(new AnimListener());

		tvCaption.setAnimation(taHideBar);

		tvCaption.startAnimation(taHideBar);

		tvCaption.setEnabled(false);
		tvCaption.setClickable(false);

	}

	private void showBar() {

		Utils.Logd("barShow", "barShow");

		isCaptionVisible = true;

		// This restores visibility, because the hide listener left the caption INVISIBLE.
		tvCaption.setVisibility(View.VISIBLE);

		// Like the hide animation, this one is built once and reused.
		if (taShowBar == null) {

			taShowBar = GetAnimation.getTranslateAnim(0, 0, 1, 0,
					300,
					1);
			taShowBar.setFillAfter(true);
		}

		tvCaption.setAnimation(taShowBar);

		tvCaption.startAnimation(taShowBar);

		tvCaption.setEnabled(true);
		tvCaption.setClickable(true);

	}

	private class AnimListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

			tvCaption.setVisibility(View.INVISIBLE);
			tvCaption.setEnabled(false);

		}

	}

	/**
	 * For example, the caption starts visible, so the first tap flips the flag to false and calls
	 * hideBar. The second tap flips it back and calls showBar.
	 */
	private SwipeWebView.WebViewScrollListener wvScrollListener = new SwipeWebView.WebViewScrollListener() {

		@Override
		public void onSingleTap() {

			if (showCaption) {

				isCaptionVisible = !isCaptionVisible;

				if (isCaptionVisible) {
					showBar();
				} else {
					hideBar();
				}
			}
		}

		@Override
		public void onScrollup() {

		}

	};

	/**
	 * This method is called to set the web settings for the web view
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebSettings() {
		WebSettings webSettings = wvView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setGeolocationEnabled(true);
	}

	

	private void openURL(String url) {
		wvView.loadUrl(url);
	}

	private void loadContent() {
		// Nothing loads unless the map holds the "zoomContent" key. Its value is cast to String
		// and loaded as UTF-8 HTML.
		if (mapExtras != null && mapExtras.containsKey(ZOOM_CONTENT_KEY)) {
			Utils.Logd("imageZoomLoadUrl",
					"imageZoomLoadUrl : " + mapExtras.get(ZOOM_CONTENT_KEY));
			wvView.loadDataWithBaseURL("",
					(String) mapExtras.get(ZOOM_CONTENT_KEY), "text/html",
					"utf-8", "");
		}
	}

}
