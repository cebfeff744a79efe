/*
 * Shows one web page inside the app: onCreate reads the address from the "BundleExtra" bundle
 * under "browserUrl", sizes the top bar, themes the header, applies the WebView settings, and then
 * loads the address. It shows a progress bar while the page loads. Links that start with http are
 * loaded back into the same WebView through openURL. A field-level WebChromeClient drives the
 * progress bar. The lifecycle methods pass pause and resume on to the WebView, stop loading on
 * stop, and blank and then destroy it on destroy. init must run right after setContentView,
 * because every later step uses the views it binds.
 */
package net.dravafen.papertrell.components.commoncomponents.webbrowser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.LayoutHeights;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

public class ExternalBrowser extends Activity {

	private final int Btn_back = 0;

	private final int Btn_forward = 1;

	private final int Btn_go = 2;

	private final int Btn_close = 3;

	private final int Btn_reload = 4;

	private WebView webView;
	private ProgressBar progressBar;

	private String instanceId;

	private Context mContext;

	private TextView tvHeader;

	private ImageView ivHeader;

	static private Bundle imageExtra;

	private String browseUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The layout must be set before init and setLayoutParams call findViewById, or those
		// lookups return null.
		setContentView(R.layout.webview);

		DisplayUtils.setScreenConfiguration(this);

		Utils.setHardWareFlags(getWindow());

		Bundle extras;
		extras = new Bundle();

		extras = getIntent().getExtras();
		
		
		// Assigned before init because init passes mContext to CustomWebClient.
		mContext = this;

		init();

		setBrowserUrl();

		setLayoutParams();

		configUI();
		setWebSettings();

		Utils.Logd("logbrowser " + browseUrl, "logbrowser url");
		
		// An empty string means no address was supplied, so nothing loads and the progress bar
		// keeps its layout visibility.
		if (!browseUrl.equals("")) {
			progressBar.setVisibility(View.VISIBLE);
			webView.loadUrl(browseUrl);
		}
	}

	/**
	 * 
	 * This method is called to initialize the views
	 */
	private void init() {

		instanceId = getIntent().getStringExtra("instnaceId");

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		webView = (WebView) findViewById(R.id.webviewcompontent);
		// The listener routes link clicks back into this activity, and getWebView hands
		// CustomWebClient the same WebView it is attached to.
		webView.setWebViewClient(new CustomWebClient(mContext,!Utils.canEnableHardwareFlag(),null,new CustomWebClient.WebClientListener(){

			@Override
			public boolean onCustomOverrideUrl(WebView view, String url) {
				
				
				// Any string starting with "https" also starts with "http", so the first test
				// covers both. Such links are loaded in place and reported as handled, and every
				// other scheme returns false so it is not handled here.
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
				return webView;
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
		// chromeClient is a field initializer, so it already exists when init runs inside
		// onCreate.
		webView.setWebChromeClient(chromeClient);

		ivHeader = (ImageView) findViewById(R.id.img_header_bg);
		tvHeader = (TextView) findViewById(R.id.txtHeader);

	}
	
	private void setBrowserUrl(){
		
		
		Bundle bundle = getIntent().getBundleExtra("BundleExtra");
		if(bundle != null){
			browseUrl = bundle.getString("browserUrl");
		}
		
		// Turns a missing bundle or a missing key into "", so the equals check in onCreate cannot
		// hit a null.
		browseUrl = (null == browseUrl) ? "" : browseUrl;
	}


	/**
	 * Common UI configuration
	 */
	private void configUI() {
		ImageView ivHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);

		// imageExtra is static, so one Bundle is created on first use and then shared by every
		// instance that passes it to GlideLib.
		if (imageExtra == null) {
			imageExtra = new Bundle();
		}

		// The header depends on the app-type string resource. Book-shelf apps delegate to
		// BookShelfTheme. Stand-alone apps use either a colour or an image file, and only they set
		// the title. Any other type leaves the header as the layout defines it.
		if (getResources().getString(R.string.curr_app_type).equals(getResources().getString(R.string.app_type_book_shelf))) {
			BookShelfTheme.SetHeader(ivHeader, ivHeaderInnerView);
		} else if (getResources().getString(R.string.curr_app_type).equals(getResources().getString(R.string.app_type_stand_alone))) {
			// A path beginning with "#" is treated as a colour string for Color.parseColor, for
			// example "#FF0000" for red, instead of a file name.
			if (HomeComponentProperties.getInstance().getHeaderImagePath().startsWith("#")) {
				ivHeader.setBackgroundColor(Color.parseColor(HomeComponentProperties.getInstance().getHeaderImagePath()));
			} else {
				String headerImagePath = FileUtils.getSDCardPathOf(HomeComponentProperties.getInstance().getHeaderImagePath());
				File headerFile = new File(headerImagePath);

				final GlideLib gLib = new GlideLib(mContext, headerFile, 0, imageExtra);

				gLib.loadImageInto(ivHeader, new GlideListener() {

					@Override
					public void onLoadingStarted() {

					}

					@Override
					public void onLoadingComplete(Bitmap bitmap, int width, int height) {

					}

					@Override
					public void onLoadingFailed(GlideException exception, Object model, Target target, boolean isFirstResource, ImageView imageView) {

					}
				});
			}
			tvHeader.setText(HomeComponentProperties.getInstance().getHeaderTitle());
			tvHeader.setVisibility(HomeComponentProperties.getInstance().getHeadertextVisibility());
		}

	}

	/**
	 * This method is called to set the layout params based on the respective height
	 */
	private void setLayoutParams() {
		View flTopBar = findViewById(R.id.flTopBar);
		// Creates the shared height holder on first use so getTopBarHeight can be called.
		if (PapyrusConst.layoutHeights == null) {
			PapyrusConst.layoutHeights = new LayoutHeights();
		}
		ViewGroup.LayoutParams flTopBarLayoutParams = flTopBar.getLayoutParams();
		// This edits the view's own LayoutParams object in place, and it runs in onCreate before
		// the first layout pass.
		flTopBarLayoutParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
	}

	/**
	 * This method is called to set the web settings for the web view
	 */

	private void setWebSettings() {
		WebSettings webSettings = webView.getSettings();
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

	
	/**
	 * newProgress runs from 0 to 100. At 100 the bar is hidden, and it is shown again only in
	 * onCreate before the first load.
	 */
	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			progressBar.setProgress(newProgress);
			if (newProgress >= 100) {
				progressBar.setVisibility(View.GONE);
			}
		}
	};

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
			view.loadUrl(urlNewString);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

		}
	}

	
	private View.OnClickListener onNavButtonClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case Btn_back:
				webView.goBack();
				break;
			case Btn_forward:
				webView.goForward();
				break;
			case Btn_go:
				openURL(browseUrl);
				break;
			case Btn_close:
				finish();
				break;
			case Btn_reload:
				webView.reload();
				break;
			}
		}
	};

	private void openURL(String url) {
		webView.loadUrl(url);
	}


	@Override
	protected void onDestroy() {
		// Loading a blank page first halts the current page's scripts and media. The WebView
		// itself is destroyed only after the activity's own teardown.
		webView.loadUrl("about:blank");
		super.onDestroy();
		webView.destroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView's processing together with the activity, and onResume undoes it.
		webView.onPause();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		webView.onResume();
	}

	

	@Override
	protected void onStop() {
		
		super.onStop();
		// Halts any page still loading once the activity is no longer visible.
		webView.stopLoading();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
