/*
 * Shows a themed screen with a top bar and a WebView, and the "nodeValue" intent extra picks its
 * content: about, terms, privacy policy, subscription text, or a URL passed in for the signup
 * case. onCreate reads the extras and then calls init, configUI and setUI in that order. init
 * picks pageType and the title, configUI sizes the top bar and writes that title, and setUI themes
 * the header. Unless the activity was started with "fromSignupScreen", a background task shows the
 * cached copy from the bookshelf base directory, then fetches the server copy, shows it and
 * rewrites the cache.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.LayoutHeights;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends Activity {
	private Context mContext;

	/**
	 * Values matched against the "nodeValue" extra in init; a value matching none of them leaves
	 * pageType unset and the title empty.
	 */
	public static final int PAGE_TYPE_ABOUT = 1;
	public static final int PAGE_TYPE_TERMS_AND_CONDITIONS = 2;
	public static final int PAGE_TYPE_PRIVACY_POLICY = 3;
	public static final int PAGE_TYPE_SIGNUP = 4;
	public static final int PAGE_TYPE_ABOUT_SUBS = 5;

	private ImageView ivHeaderBG,ivBG,ivHeadearInnerView;
	private ProgressBar pddialog;
	private PTextView tvHeader;
	/**
	 * Defaults to 1, the about page, when the extra is absent.
	 */
	private int nodevalue;
	/**
	 * Serves as the XML element name the parser looks up, and "aboutSubscriptions" switches every
	 * step of the task to JSON handling.
	 */
	private String pageType;
	private WebView wvContent;
	private FrameLayout flTopBar;
	private String pagetypeDisplayText = "";
	private boolean isFromSignupScreen=false;
	/**
	 * Holds the link most recently intercepted by the WebView client, after any PDF rewrite.
	 */
	private String internalUrlLink = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.animator.next_activity_in_1,R.animator.current_activity_out_1);
		mContext=this;
		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(AboutActivity.this);
		setContentView(R.layout.about_activity);
		DisplayUtils.setCurrentScreenDimension(mContext);
		nodevalue = getIntent().getIntExtra("nodeValue", 1);
		isFromSignupScreen = getIntent().getBooleanExtra("fromSignupScreen", false);

		// With the status bar kept visible, fullscreen is cleared and the bar takes the theme
		// colour; init paints the root layout the same colour so the two match.
		if(PapyrusConst.IS_STATUSBAR_VISIBLE){
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			Window window = getWindow();
			window.setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		init();
		configUI();
		setUI();

		// The signup flow already loaded its own URL in init, so the cached/server fetch is
		// skipped.
		if(!isFromSignupScreen){
			// The thread-pool executor lets this task run alongside other AsyncTasks instead of
			// queueing behind them on the default serial executor.
			new GetAboutAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void init() {
		if(PapyrusConst.IS_STATUSBAR_VISIBLE){
			findViewById(R.id.llMain).setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		}
		
		ivHeaderBG = (ImageView) findViewById(R.id.ivheaderbg);
		ivBG = (ImageView) findViewById(R.id.ivbg);
		wvContent =	(WebView) findViewById(R.id.wvcontent);
		flTopBar = (FrameLayout) findViewById(R.id.fltopbar);
		tvHeader = (PTextView) findViewById(R.id.tvheadertext);
		tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
		pddialog = (ProgressBar) findViewById(R.id.pddialog);
		ivHeadearInnerView = (ImageView) findViewById(R.id.ivheaderinnerview);

		// Each known page type sets a localized title and the element name to parse; the
		// subscriptions page shows no title text.
		if (nodevalue == PAGE_TYPE_ABOUT) {
			pagetypeDisplayText = getResources().getString(R.string.bs_about);
			pageType = "About";
		}
		else if (nodevalue == PAGE_TYPE_TERMS_AND_CONDITIONS) {
			pagetypeDisplayText = getResources().getString(R.string.bs_terms_conditions);
			pageType = "TermsOfService";
		}
		else if (nodevalue == PAGE_TYPE_PRIVACY_POLICY) {
			pagetypeDisplayText = getResources().getString(R.string.bs_privacy_policy);
			pageType = "PrivacyPolicy";
		}
		else if(nodevalue == PAGE_TYPE_SIGNUP){
			// URL and header come from extras; a null or empty URL loads nothing, and pageType
			// stays unset for this type.
			String link = getIntent().getStringExtra("URL");
			String titleText = getIntent().getStringExtra("HeaderText");
			pagetypeDisplayText = titleText;
			if(titleText!=null){
				tvHeader.setText(pagetypeDisplayText);
			}
			if(link != null && !link.isEmpty()){
				loadCustomLink(link);
			}
		}
		else if (nodevalue == PAGE_TYPE_ABOUT_SUBS) {
			pagetypeDisplayText = "";
			pageType = "aboutSubscriptions";
		}
	}

	private void configUI() {

		// Creates the shared height holder on first use so the sizing below can read it.
		if (PapyrusConst.layoutHeights == null)
			PapyrusConst.layoutHeights = new LayoutHeights();
		// The bar is the configured top-bar height minus 3 density-scaled pixels, for example 150
		// px at density 2 gives 144 px; both header images share these params.
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (PapyrusConst.layoutHeights.getTopBarHeight() - (3 * PapyrusConst.DISPLAY_DENSITY)));
		ivHeaderBG.setLayoutParams(frameLayoutParams);
		ivHeadearInnerView.setLayoutParams(frameLayoutParams);

		flTopBar.getLayoutParams().height = (int) (PapyrusConst.layoutHeights.getTopBarHeight() - (3 * PapyrusConst.DISPLAY_DENSITY));

		tvHeader.setText(pagetypeDisplayText);
	}

	private void setUI(){
		BookShelfTheme.SetHeader(ivHeaderBG, null);
	}

	/**
	 * The View parameter gives this the signature a layout onClick attribute needs.
	 */
	public void onBackPressed(View view){
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Back steps through WebView history first; only with no history left does it finish with
		// the exit animation.
		if (wvContent != null && wvContent.isFocusable() && wvContent.canGoBack()) {
			wvContent.goBack();
		} else {
			AboutActivity.this.finish();
			AboutActivity.this.overridePendingTransition(R.animator.next_activity_in_2,R.animator.current_activity_out_2);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each publishProgress hands a one-element array to onProgressUpdate on the UI thread, so a
	 * cached copy appears first and a later server copy replaces it.
	 */
	private class GetAboutAsynch extends AsyncTask<Void, String, String>{
		private boolean isLoadingfirst = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Subscription content is cached in AboutSubs.xml even though it is parsed as JSON;
			// every other page shares About.xml.
			String aboutPath = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator;
			if(pageType.equals("aboutSubscriptions")){
				aboutPath =  aboutPath + "AboutSubs.xml";
			}
			else {
				aboutPath =  aboutPath + "About.xml";
			}

			FileInputStream fis = null;
			// The cache is opened only if the file exists; an open failure leaves fis null, so the
			// cached copy is skipped.
			if(FileUtils.fileExists(aboutPath)){
				try {
					fis = new FileInputStream(new File(aboutPath));
					isLoadingfirst = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Online, the cached copy is shown and the server copy follows; offline, only the
			// cache is shown, and with no cache nothing is published and onPostExecute just hides
			// the spinner.
			if(Utils.checkNetworkStatus(mContext)){
				if (fis != null && !pageType.equals("aboutSubscriptions")) {
					publishProgress(parseXML(fis));
				}
				else if(fis != null && pageType.equals("aboutSubscriptions") ){

					try {
						publishProgress(parseAboutSubscriptions(fis));
					} catch (JSONException e) {
						FirebaseCrashlytics.getInstance().recordException(e);
						// The parse failure is recorded to Crashlytics, and the server copy is
						// still fetched below.
					}

				}
				InputStream aboutStream = null;
				if(pageType.equals("aboutSubscriptions")){
					// The subscription text is requested with the access token, other pages with
					// the bookshelf id.
					aboutStream = SocialLayer.getAboutSubscriptions(MBConst.ACCESS_TOKEN);
				}
				else {
					aboutStream = SocialLayer.getAboutContent(PapyrusConst.BOOK_SHELF_ID);
				}

				if (aboutStream != null) {
					// The response is read into a string once because it is used twice, for
					// parsing and for the cache, each through a fresh byte stream.
					String xml = Utils.convertStreamToString(aboutStream);
					if(pageType.equals("aboutSubscriptions")){

						try {
							publishProgress(parseAboutSubscriptions(new ByteArrayInputStream(xml.getBytes())));
						} catch (JSONException e) {
							FirebaseCrashlytics.getInstance().recordException(e);
							return null;
						}

					}
					else {
						publishProgress(parseXML(new ByteArrayInputStream(xml.getBytes())));
					}
					// The cache is written only after a successful parse; a JSON failure above
					// returns before this point.
					FileUtils.writeToSDCard(new ByteArrayInputStream(xml.getBytes()), aboutPath);
				}
			}
			else {
				if (fis != null) {
					if(pageType.equals("aboutSubscriptions")){

						try {
							publishProgress(parseAboutSubscriptions(fis));
						} catch (JSONException e) {
							FirebaseCrashlytics.getInstance().recordException(e);
							return null;
						}
					}
					else {
						publishProgress(parseXML(fis));
					}
				}
			}
			return null;
		}

		/**
		 * Returns the values of the element named by pageType; only the first is rendered.
		 */
		private String[] parseXML(InputStream xmlstream) {
			return XMLUtils.getDocNodeValue(xmlstream, new String[] { pageType }, false);
		}
		/**
		 * Reads the whole stream as JSON and keeps the "Message" string; for
		 * {"Message":"<p>Hi</p>"} the result is ["<p>Hi</p>"], and a missing key or malformed JSON
		 * throws JSONException to the caller.
		 */
		private String[] parseAboutSubscriptions(InputStream jsonStream) throws JSONException {
			String[] subscription = new String[1];
			String json = Utils.convertStreamToString(jsonStream);
			JSONObject jObj = new JSONObject(json);
			subscription[0] = jObj.getString("Message");
			return subscription;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs after all updates, so the spinner is hidden even when nothing was published.
			pddialog.setVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			// Wraps the fragment in a page using a bundled asset font; the subscription page also
			// gets 20px side padding and the theme background.
			StringBuilder sb = new StringBuilder();
			sb.append("<html><head>");
			sb.append("<style>@font-face{font-family:typeRaleway; src : url(\"file:///android_asset/fonts/Raleway-Regular.otf\");} p {font-family: 'typeRaleway'; font-size: 15px; line-height:1.6em; word-spacing: 3px; color: #333;");
			if(pageType.equals("aboutSubscriptions")){
				sb.append(" padding-left: 20px; padding-right: 20px;");
			}
			sb.append("}body{font-family:'typeRaleway'; line-height:1.4em;}</style>");
			sb.append("</head><body>");
			sb.append(progress[0]);
			sb.append(" </body></html>");
			// The whole document is percent-encoded because loadData treats its data as
			// URL-encoded, so characters such as # and % would otherwise be misread.
			String urlEncoded = Uri.encode(sb.toString());
			if(pageType.equals("aboutSubscriptions")){
				wvContent.setBackgroundColor(mContext.getResources().getColor(R.color.app_theme_color));
			}
			wvContent.loadData(urlEncoded, "text/html", "UTF-8");
			pddialog.setVisibility(View.GONE);
		}
	}

	private void loadCustomLink(final String link) {
		// Enables JavaScript, zoom and a wide viewport with overview mode, so external pages are
		// scaled to fit the screen.
		wvContent.getSettings().setJavaScriptEnabled(true);
		wvContent.getSettings().setSupportZoom(true);
		wvContent.getSettings().setBuiltInZoomControls(true);
		wvContent.getSettings().setDisplayZoomControls(true);
		wvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		wvContent.getSettings().setLoadWithOverviewMode(true);
		wvContent.getSettings().setUseWideViewPort(true);
		wvContent.loadUrl(link);



		wvContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				try{
					internalUrlLink = "";
					internalUrlLink = request.getUrl().toString();

					if(internalUrlLink.contains(".pdf")){
						// A link already wrapped still contains ".pdf" in its url parameter, so
						// this check keeps it from being wrapped twice.
						if(!internalUrlLink.contains("docs.google.com/gview?embedded")){
							internalUrlLink = "https://docs.google.com/gview?embedded=true&url="+internalUrlLink;
						}
						view.loadUrl(internalUrlLink);
						pddialog.setVisibility(View.VISIBLE);
					}
					else if(internalUrlLink.contains("mailto")) {
						// Splitting on ':' or '?' takes the address between them, so
						// "mailto:A?subject=B" yields "A".
						String emailID = internalUrlLink.split("[:?]")[1];
						final  String emailErrMsg;
						emailErrMsg = Utils.loginValidation(emailID);
						// An empty validation message means the address is valid; an invalid one
						// opens nothing but still returns true.
						if(emailErrMsg.equalsIgnoreCase("")){
							Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailID));
							startActivity(intent);
						}
					}
					else{
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(internalUrlLink));
						startActivity(i);
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String loadedUrl) {
				pddialog.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
				super.onReceivedError(view, req, rerr);
				// Errors on sub-resources such as images are ignored; only a failed main page
				// reaches the code below.
				if (!req.isForMainFrame()) {
					return;
				}
				String desc = rerr.getDescription().toString();
				Utils.showToast(mContext,desc);
				int errorCode = rerr.getErrorCode();

				pddialog.setVisibility(View.GONE);
				// A main page load error shows its description as a toast, then leaves the page,
				// or goes back in history.
				onBackPressed();
			}
		});

	}
}
