/*
 * Shows free-flow HTML content in a SwipeWebView under a header, with a settings and bookmark bar
 * that can slide in and out. onCreate finds the views and sets up the web view, then an AsyncTask
 * reads the intent extras and component properties on a background thread. It picks the file to
 * show: a structured content file, a chapter's first page URL, or the first object's HTML file.
 * onPostExecute then creates a FreeFlowClients for the web view, loads the file, fills the header
 * and closes the progress dialog. Fields such as instanceId, headerText, contextName and
 * contentNode are written during the background parsing and read later on the UI thread by
 * loading, the header and the FreeFlowListener callbacks.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.EnumForcedOrientations;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.LayoutHeightRatio;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.AddNewView;
import net.dravafen.papertrell.customviews.SwipeWebView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.AndroidBug5497Workaround;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.MapUtils;
import net.dravafen.papertrell.utils.StructureContentData;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Node;
import org.dom4j.tree.DefaultAttribute;

public class FF01 extends PapyrusBaseLibraryActivity implements FreeFlowClients.FreeFlowListener{

	/**
	 * Header, content and footer heights of 44, 320 and 0, relative to a 480 reference height, are
	 * passed to LayoutHeightRatio together with the real screen height.
	 */
	private final int HEADER_HEIGHT_RATIO 	= 44;
	private final int CONTENT_HEIGHT_RATIO 	= 320;
	private final int FOOTER_HEIGHT_RATIO 	= 0;
	private final int RATIO_CALCULATED_FOR 	= 480;
	
	private String instanceId;
	
	private String headerText;
	private String headerImage;
	/**
	 * White until parseProperties reads HeaderTextColor, which itself falls back to white.
	 */
	private int headerTextColor = Color.parseColor("#ffffff");
	/**
	 * Left at 0, which equals View.VISIBLE, until parseProperties or HomeComponentProperties
	 * assigns it.
	 */
	private int headerTextVisibility;
	
	private boolean showHeaderText;
	/**
	 * Taps and upward scrolls on the web view affect the bar only when the ShowSettingPanel
	 * property is true.
	 */
	private boolean showSettingPanel = false;

	private String xpath;
	/**
	 * Set from the "showSkip" extra; when true, the last-read record is not stored and the header
	 * shows its skip button.
	 */
	private boolean isSkip = false;
	private ImageButton ibBookmark;
	private ComponentData componentData;
	private String componentInstanceID;
	
	private ProgressDialog pdDialog;

	private FreeFlowHeader ffHeader;
	
	private SwipeWebView wvFreeFlowContentView;	
	private ImageView ivheaderShadow;
	
	private FrameLayout flSettings;
	
	private EnumForcedOrientations fOrientations;
	private String forcedOrientations;
	
	/**
	 * Assigned as the bookmark button's view id in initListener, so the click switch below can
	 * match it.
	 */
	private static final int BTN_BOOKMARK_ID 		= 1;
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case BTN_BOOKMARK_ID:
				addBookmark();
				break;
				default :
					break;
			} 
		}
	};
	
	/**
	 * JavaScript must be on, because bookmarks and last-read saving are done through javascript:
	 * calls into the page; file access allows local content files to load.
	 */
	private void setWebSettings(){
		Utils.fixJellyBeanWebviewIssues(wvFreeFlowContentView);
		WebSettings webSettings = wvFreeFlowContentView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
	}
	
	/**
	 * Applies only when the store-type string matches the Kindle one; it adds a bottom margin
	 * equal to the status bar height, which is 0 when an on-screen system bar is detected.
	 */
	private void setWebViewHeight() {
		if (getResources().getString(R.string.curr_app_store_type).equals(
				getResources().getString(R.string.app_store_type_kindle))) {
			int statusBarHeight = getStatusBarHeight();
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wvFreeFlowContentView.getLayoutParams();
			params.bottomMargin = statusBarHeight;
			wvFreeFlowContentView.setLayoutParams(params);
		}
	}
	
	/**
	 * Returns the platform's status_bar_height dimension in pixels, or 0 when that resource is not
	 * found or an on-screen system bar is detected.
	 */
	public int getStatusBarHeight() {
		if (!hasOnScreenSystemBar()) {
			int result = 0;
			int resourceId = getResources().getIdentifier("status_bar_height",
					"dimen", "android");
			// getIdentifier returns 0 when no such resource exists, so result stays 0.
			if (resourceId > 0) {
				result = getResources().getDimensionPixelSize(resourceId);
			}
			return result;
		} else {
			return 0;
		}
	}
	
	/**
	 * A positive gap between the raw display height and the usable height means system bars take
	 * screen space, for example raw 1280 minus usable 1184 gives 96, so true. If reflection fails,
	 * the raw height stays 0, the gap is negative and the result is false.
	 */
	private boolean hasOnScreenSystemBar() {
		Display display = getWindowManager().getDefaultDisplay();
		int rawDisplayHeight = 0;
		// the raw height includes on-screen system bars; it is read via reflection
		try {
			Method mGetRawH = Display.class.getMethod("getRawHeight");
			rawDisplayHeight = (Integer) mGetRawH.invoke(display);
		} catch (Exception e) {

		}
		int UIRequestedHeight = display.getHeight();
		if (rawDisplayHeight - UIRequestedHeight > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstancesState) {
		super.onCreate(savedInstancesState);
		
		Utils.Logd("time onCreate", "time onCreate : "+ System.currentTimeMillis());
		
		Utils.Logd("nook", "nook ff01 oncreate");
		
		// A restored instance finishes at once instead of rebuilding, so content is never reloaded
		// from saved state.
		if (savedInstancesState != null) {
			Utils.Logd("nook", "nook ff01 oncreate finish");
			finish();
			return;
		}
		setContentView(R.layout.ff01);
		
		Utils.setHardWareFlags(getWindow());
		
		// init must run first, because initListener, setWebSettings and setWebViewHeight all use
		// the views it looks up.
		init();
		initListener();
		setWebSettings();		
		setWebViewHeight();
		
		LoadPropertiesAsynch loadProperties = new LoadPropertiesAsynch();
		// Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
		// default serial executor.
		loadProperties.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void setHeader() {
		ffHeader.setHeaderImage(headerImage);
		// When header text is hidden, an empty string is passed instead of headerText.
		ffHeader.setHeaderText(headerTextVisibility == View.VISIBLE ? headerText : "", headerTextColor, headerTextVisibility);
	}
	
	private void init(){
		// Taken from a shared static that may be null; componentInstanceID then stays null.
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		mContext = this;
		if (componentData != null) {
			componentInstanceID = componentData.getInstanceID();
		}
		// The extra key is spelled "instnaceId"; the value may later be replaced by structured
		// content data or by page parsing.
		instanceId = getIntent().getStringExtra("instnaceId");
		
		LayoutHeightRatio heightRatio = new LayoutHeightRatio(HEADER_HEIGHT_RATIO, CONTENT_HEIGHT_RATIO, FOOTER_HEIGHT_RATIO, PapyrusConst.SCREEN_HEIGHT, RATIO_CALCULATED_FOR);
		heightRatio.setTopBarHeight(PapyrusConst.layoutHeights.getTopBarHeight());
		
		wvFreeFlowContentView = (SwipeWebView) findViewById(R.id.wvFreeFlowContentView);	
		ivheaderShadow=(ImageView)findViewById(R.id.ivheaderShadow);
		wvFreeFlowContentView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		wvFreeFlowContentView.setListener(wvScrollListener);
		
		xpath = getIntent().getStringExtra("xpath");
		ffHeader = (FreeFlowHeader)findViewById(R.id.llHeader);
		flSettings = (FrameLayout)findViewById(R.id.flSettings);
		ibBookmark = (ImageButton)findViewById(R.id.ibbookmark);
		
		((LinearLayout)findViewById(R.id.llContent)).setPadding(0, PapyrusConst.layoutHeights.getTopBarHeight(), 0, 0);
		
		new GlideUtils().setheadershadowImg(mContext , ivheaderShadow);
		AndroidBug5497Workaround.assistActivity(this);
	}

	private void initListener(){
		// The button gets id 1 so the shared click listener's switch routes it to addBookmark.
		ibBookmark.setId(BTN_BOOKMARK_ID);
		ibBookmark.setOnClickListener(onClick);
		// Gives the header access to the content web view and a way to close this activity.
		ffHeader.setHeaderListener(new FreeFlowHeader.FreeFlowHeaderListener() {			
			@Override
			public WebView getWebView() {
				return wvFreeFlowContentView;
			}
			
			@Override
			public void finishActivity() {
				((Activity)mContext).finish();
			}
		});
	}
	
	/**
	 * The dialog is prefilled with the header text only when that text is visible. On Done, a
	 * non-empty title is URL-encoded and passed to the page's Pptrl_addBookMark function, so "My
	 * Note" is sent as 'My+Note'. An empty title shows a toast and returns false.
	 */
	private void addBookmark(){
		AddNewView bookmark = new AddNewView(mContext, headerTextVisibility == View.VISIBLE, headerText, 
				mContext.getResources().getString(R.string.add_bookmark), "", headerImage,
				new AddNewView.AddNewListener() {

					@Override
					public boolean onBtnDoneClick(String title) {
						if (!title.equals("")) {
							try {
								Utils.callJavascript(wvFreeFlowContentView,
										"javascript:Pptrl_addBookMark('"
												+ URLEncoder.encode(title, "utf-8") + "')");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							return true;
						} else {
							Utils.showToast(
									mContext,
									mContext.getResources().getString(
											R.string.title_cannot_be_empty));
							return false;
						}
					}

					@Override
					public void onBtnCancelClick() {
						
					}
				});
		bookmark.show();		
	}
	
	 /**
	  * The bar counts as visible at start, so the first tap hides it.
	  */
	 private boolean isBottomBarVisible = true;
	 /**
	  * Both slide animations are created on first use and reused afterwards.
	  */
	 private TranslateAnimation taShowBar = null;
	 private TranslateAnimation taHideBar = null;
	
	/**
	 * The bar and the bookmark button are disabled and made unclickable along with the slide, so a
	 * hidden bar cannot take taps.
	 */
	private void hideBar() {
		Utils.Logd("barHide", "barHide");
		isBottomBarVisible = false;
		if (taHideBar == null) {
			taHideBar = GetAnimation.getTranslateAnim(0,
					0, 0, 1, 300, Animation.RELATIVE_TO_SELF);
			// fillAfter keeps the bar at its end position after the animation ends.
			taHideBar.setFillAfter(true);
		}
		// A new listener is attached on each hide; its onAnimationStart makes the bar invisible
		// and disabled.
		taHideBar.setAnimationListener(new AnimListener());
		flSettings.setAnimation(taHideBar);
		flSettings.startAnimation(taHideBar);
		flSettings.setEnabled(false);
		flSettings.setClickable(false);
		ibBookmark.setEnabled(false);
		ibBookmark.setClickable(false);
	}

	private void showBar() {
		Utils.Logd("barShow", "barShow");
		isBottomBarVisible = true;
		// Visibility is restored before the slide, because hiding left the bar invisible through
		// AnimListener.
		flSettings.setVisibility(View.VISIBLE);
		if (taShowBar == null) {
			taShowBar = GetAnimation.getTranslateAnim(0,
					0, 1, 0, 300, Animation.RELATIVE_TO_SELF);
			taShowBar.setFillAfter(true);
		}
		flSettings.setAnimation(taShowBar);
		flSettings.startAnimation(taShowBar);
		flSettings.setEnabled(true);
		flSettings.setClickable(true);
		ibBookmark.setEnabled(true);
		ibBookmark.setClickable(true);
	}
	
	private SwipeWebView.WebViewScrollListener wvScrollListener = new SwipeWebView.WebViewScrollListener() {
        @Override
        public void onSingleTap() {
        	if (showSettingPanel)
        	{
	            // A single tap flips the flag, then shows or hides the bar to match it.
	            isBottomBarVisible = !isBottomBarVisible;
	            if (isBottomBarVisible) {
	                    showBar();
	            } else {
	                    hideBar();
	            }
        	}
        }

        @Override
        public void onScrollup() {
        	if (showSettingPanel)
        	{
                // Scrolling up only hides the bar, never shows it, and does nothing if it is
                // already hidden.
                if (isBottomBarVisible) {
                	hideBar();
                }
        	}
            
        }
	};
	
	private String structuredContentPath = null;
	private String structuredDataId = null;
	private String structureTemplatePath = null;
	
	private HashMap<String, Object> mapExtras = null;
	
	/**
	 * Runs on the background thread and reads the "BundleExtra" bundle; nothing changes when that
	 * bundle is absent. Structured content data supplies the file source, template and header
	 * text. ActionParameters supplies IsStructured, which defaults to false, ContentFile and an
	 * optional selector.
	 */
	private void setExtraParams(){
		Bundle bDle = getIntent().getBundleExtra("BundleExtra");
		
		if (bDle != null) {
			HashMap<String, String> hmContentData = null;
			mapExtras = (HashMap<String, Object>) bDle
					.getSerializable("hashMapExtra");

			if (mapExtras != null && mapExtras.containsKey("showSkip")) {
				// The value's toString is parsed, so only a case-insensitive "true" turns skip on.
				isSkip = Boolean.parseBoolean(mapExtras.get("showSkip")
						.toString());
			}

			if (bDle.getSerializable("structureContentExtra") != null) {
				StructureContentData mapExtra = (StructureContentData) bDle
						.getSerializable("structureContentExtra");

				structuredContentPath = mapExtra.dataSrc;
				structuredDataId = mapExtra.dataID;
				structureTemplatePath = mapExtra.templatePath;

				instanceId = mapExtra.guId;
				headerText = mapExtra.caption;
				// Null guid and caption become empty strings, so later string use and logging get
				// a value.
				instanceId = instanceId == null ? "" : instanceId;
				headerText = headerText == null ? "" : headerText;
				contextName = headerText;
			}

			String params = bDle.getString("ActionParameters");
			if (params != null) {
				hmContentData = (HashMap<String, String>) MapUtils
						.convertToMap(params);
				isStructuredContent = TextUtils
						.parseStringToBoolean(Utils.getKeyValue(hmContentData,
								"IsStructured", "false"));
				contentpath = hmContentData.get("ContentFile");
				
				if(hmContentData.containsKey("selector"))
				{
					// mapExtras is created if needed so the selector reaches onPageFinishLoading,
					// which scrolls to it once.
					if(mapExtras==null)
						mapExtras = new HashMap<String, Object>();
					mapExtras.put("selector", hmContentData.get("selector"));
				}

			}
		}
	}

	private void setInstanceId() {
		// Evaluates the XPath of the instanceId attribute under contentpath against the
		// component's XML.
		instanceId = (String) DataProcessor.parseXMLString(
				contentpath + "/@instanceId", componentData.getXmlParser());
	}

	void loadStructureContent() {
		String fileToLoad = Utils.getStructureContentFile(structuredDataId,
				structuredContentPath, structureTemplatePath);

		// Nothing is loaded when no structured content file can be resolved.
		if (fileToLoad != null) {
			
			FFUtils.loadFileInWebView(wvFreeFlowContentView, fileToLoad,
					mapExtras);

		}

	}
	
	
	
	private boolean isStructuredContent = false;
	private String contentpath;
	private String contextName = "";
	private Boolean isBookmarked = null;
	private String fileToload = null;
	
	private void loadContent(){

		// Nothing happens when no file was resolved, for example when the content node was
		// missing.
		if (fileToload != null) {
			FFUtils.loadFileInWebView(wvFreeFlowContentView, fileToload,
					mapExtras);

			Utils.Logv("GloballastRead", "GloballastRead_book Id : "
					+ PapyrusConst.CURRENT_BOOK_ID + " instanceId : "
					+ instanceId + " structuredDataId : " + structuredDataId);
			// The last-read record is stored with the current book and instance unless skip mode
			// is on.
			if (!isSkip) {
				Utils.storelastFFReadDetails(mContext,
						PapyrusConst.CURRENT_BOOK_ID,
						PapyrusConst.CURRENT_BOOK_NAME, instanceId, true, "",
						"");
			}
		}
	}
	
	/**
	 * Chooses fileToload in one of three ways. Structured content returns early and leaves
	 * contentNode null. A "chapter" node uses its first page URL. Any other node uses the first
	 * "object" entry's HTML file path.
	 */
	private void setPageDetails() {
		if (structuredContentPath != null) {
			fileToload = Utils.getStructureContentFile(structuredDataId,
					structuredContentPath, structureTemplatePath);
			return;
		}

		if (componentData != null) {
			contentNode = DataProcessor.parseXMLNode(contentpath,
					componentData.getXmlParser());
		}

		// Without a content node, fileToload stays null and loadContent does nothing.
		if (contentNode == null) {
			return;
		}

		if (contentNode.getName().equalsIgnoreCase("chapter")) {
			// The page URL attribute path is appended to contentpath for later use in internal
			// links.
			contentpath += "/pages/page/@url";
			DefaultAttribute instanceIdAttr = (DefaultAttribute) contentNode
					.selectSingleNode("@instanceId");
			if (instanceIdAttr != null)
				instanceId = instanceIdAttr.getStringValue();
			// A page-level ObjInstanceId, when present, replaces the chapter's own instanceId.
			Node n = contentNode.selectSingleNode("pages/page/@ObjInstanceId");
			if (n != null) {
				instanceId = n.getStringValue();
			}
			contextName = headerText;

			try {
				String url = contentNode.selectSingleNode("pages/page/@url")
						.getStringValue();
				// Only the first character is lowercased, so "Pages/p1.html" becomes
				// "pages/p1.html"; a missing or empty URL throws, and the catch leaves fileToload
				// null.
				url = url.substring(0, 1).toLowerCase() + url.substring(1);
				fileToload = FileUtils.getContentPath(mContext, url);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			ArrayList<HashMap<String, String>> imgMap = DataProcessor
					.parsePropertiesFromNode(contentNode, "object");
			if (imgMap != null && imgMap.size() > 0) {
				// Caption and ObjInstanceId come from the first object only; any further objects
				// are not read.
				contextName = imgMap.get(0).get("Caption");
				headerText = contextName;
				instanceId = imgMap.get(0).get("ObjInstanceId");
				fileToload = FileUtils.getFFHtmlFilePath(mContext,
						imgMap.get(0));
			}
		}

	}
	
	private Node contentNode = null;
	
	/**
	 * Reads only the first properties map of the section named 'content', with a default for each
	 * key. It is called from doInBackground, so orientation and view changes are posted to the UI
	 * thread.
	 */
	private void parseProperties(){
		if (componentData == null) {
			return;
		}
		
		ArrayList<HashMap<String, String>> freeFlowContentProperties = 
				DataProcessor.parseProperties("/sections/section[@name='content']/properties", componentData);							
		if(freeFlowContentProperties!=null && freeFlowContentProperties.size()>0){
			
			HashMap<String, String> hmProperty = freeFlowContentProperties.get(0);
			headerImage = Utils.getKeyValue(hmProperty,
					"HeaderBackground", "");
			headerText = Utils.getKeyValue(hmProperty, "HeaderText", "");
			headerTextColor = TextUtils.parseStringToColor(
					Utils.getKeyValue(hmProperty, "HeaderTextColor", "#ffffff"),
					"#ffffff");
			forcedOrientations = Utils.getKeyValue(hmProperty,
					"ForcedOrientations", "");

   			showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(hmProperty, 
   					"ShowHeaderText", "False"));
   			
   			showSettingPanel = Boolean.parseBoolean(Utils.getKeyValue(hmProperty, 
   					"ShowSettingPanel", "False"));
   			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// A non-empty ForcedOrientations value is mapped to an enum and applied; an
					// empty value falls back to the general screen configuration.
					if(!(forcedOrientations.equals(null))&&!(forcedOrientations.equals(""))){					
					fOrientations = EnumForcedOrientations.getEnum(forcedOrientations);			
					DisplayUtils.setScreenForcedOrientations(fOrientations, (Activity)mContext);
				} else { 
					DisplayUtils.setScreenConfiguration((Activity) mContext);
				}
				// Header text visibility is set inside the UI runnable, from ShowHeaderText.
				headerTextVisibility = (showHeaderText) ? View.VISIBLE : View.INVISIBLE;
				
				if (showSettingPanel)
				{
					flSettings.setVisibility(View.VISIBLE);
				}
					
				}
			});
			
			if (!headerImage.equals("")) {
			} else {
				
			}
			
   			// A ContentFile from ActionParameters takes priority; the property value is used only
   			// when none came through the intent, which is why setExtraParams runs first.
   			if(contentpath==null && hmProperty.get("ContentFile")!=null){
   				contentpath = hmProperty.get("ContentFile");
   			}
   			
		}
	}
		
	
	private class LoadPropertiesAsynch extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The loading dialog is shown on the UI thread before the background parsing starts,
			// and touches outside it do not close it.
			pdDialog=new ProgressDialog(mContext);
		 	if(pdDialog!=null){
		 		pdDialog.setMessage(mContext.getResources().getString(R.string.loader_message_loading));
		 		pdDialog.setCanceledOnTouchOutside(false);
		 		pdDialog.show();
		 	}
		}

		@Override
		protected Void doInBackground(Void... params) {
			setExtraParams();
			// Structured content takes header visibility and image from HomeComponentProperties
			// instead of the component's own properties.
			if (structuredContentPath != null) {
				headerTextVisibility = HomeComponentProperties.getInstance()
						.getHeadertextVisibility();
				headerImage = HomeComponentProperties.getInstance().getHeaderImagePath();
			} else {
				parseProperties();
			}
			
			setPageDetails();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The clients object is built with this activity as its listener before the file is
			// loaded, so page events from that load can reach the callbacks below.
			new FreeFlowClients(wvFreeFlowContentView, null, true, true,
					FF01.this, mContext, getWindow(), 
					instanceId);
			
			loadContent();
			
			setHeader();
			
			// Header data uses the instanceId and contextName worked out during background
			// parsing.
			ffHeader.initMblurb(instanceId,contextName);
			ffHeader.setSkipButton(isSkip);
			Utils.Logd("time afterload", "time afterload : "	+ System.currentTimeMillis());
			
			if(pdDialog != null){
				pdDialog.cancel();
			}
    }
    
    @Override
    protected void onProgressUpdate(Void... values) {
    	super.onProgressUpdate(values);
    	
    	setHeader();
    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Utils.Logd("nook", "nook ff01 ondestroy");
		
		// Audio is released, the header is torn down, the page is blanked and references are
		// dropped; onPageFinishLoading checks for the null web view left here.
		CustomWebClient.releaseAudio();
		if(ffHeader != null){
			ffHeader.onDestroy();
		}
		
		if(pdDialog != null){
			pdDialog.dismiss();
		}
		if(wvFreeFlowContentView != null){
		    wvFreeFlowContentView.loadUrl("");
		}
		
		pdDialog = null;
		componentData = null;
		wvFreeFlowContentView = null;		
		xpath = null;
		
		System.gc(); 
		Runtime.getRuntime().gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The shared web client is given the application context rather than this activity.
		CustomWebClient.getInstance().setContext(getApplicationContext());
		 if (ffHeader != null) {
			 // The header's own resume runs 50 ms after this activity resumes.
			 Handler handler=new Handler();
			 handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					ffHeader.onResume();
					 
				}
			}, 50);
		 }	
	}
	 
	 @Override
	 public void onBackPressed() {
		 super.onBackPressed();
		 
		 CustomWebClient.releaseAudio();
		 
		// The page's storeLastRead script is called after the back press is handled and audio is
		// released.
		Utils.callJavascript(wvFreeFlowContentView, "javascript:storeLastRead()");
	 }
	 
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
		 // The header is told about the configuration change only when screen rotation is allowed.
		 if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
				ffHeader.onConfigurationChanged();
			}
	 }
	
	@Override
	public void onOverrideUrl(String url) {
		// The intercepted URL is handed to the external browser activity, which is started by
		// class name, under the key "browserUrl".
		Bundle bDle = new Bundle();
		bDle.putString("browserUrl", url);
		startActivityWithClassName(mContext,
				"net.dravafen.papertrell.components.commoncomponents" +
				".webbrowser.ExternalBrowser", bDle);
	}

	@Override
	public void onPageFinishLoading(WebView view, String url) {
		
		// Guards against page callbacks that arrive after onDestroy has cleared the web view.
		if (wvFreeFlowContentView == null)
			return;

		// The selector scroll happens only on the first finished load; isPageScrolled stops it
		// from repeating on later loads.
		if (mapExtras != null && mapExtras.containsKey("selector")
				&& !isPageScrolled) {
			isPageScrolled = true;
			Utils.Logd("selector",
					"selector : " + mapExtras.get("selector").toString());
			FFUtils.scrollInWebView(wvFreeFlowContentView, mapExtras.get("selector").toString());
		}
		
		if(pdDialog != null)
		pdDialog.cancel();
	}

	private boolean isPageScrolled = false;

	
	/**
	 * Attached only to the hide animation, so the bar becomes invisible and disabled as soon as
	 * the slide starts.
	 */
	private class AnimListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation arg0) {
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {

		}

		@Override
		public void onAnimationStart(Animation arg0) {
			flSettings.setVisibility(View.INVISIBLE);
			flSettings.setEnabled(false);
		}

	}

	@Override
	public String getContextName() {
		return contextName;
	}

	@Override
	public String getInternalLink(FreeFlowClients.FreeFlowListener freeFlowListener) {
		// Structured content, or a missing content node, passes contentpath; otherwise the node's
		// first page URL is passed.
		if(isStructuredContent || contentNode == null){
			return FFUtils.getInternalLink(isStructuredContent,componentInstanceID,instanceId, contentpath);
		}else{
			return FFUtils.getInternalLink(isStructuredContent,componentInstanceID,instanceId, contentNode.selectSingleNode("pages/page/@url").getStringValue());
		}
	}		
}
