/*
 * Displays free-flow HTML content in a swipe-aware WebView, under a header and above a bookmark
 * settings bar. onCreate binds the views and configures the WebView, then starts
 * LoadPropertiesAsynch. In the background that task reads the intent extras and the header
 * properties, taken from HomeComponentProperties for structured content or from the component XML
 * otherwise, and resolves the file to show. Its onPostExecute attaches FreeFlowClients, loads the
 * file and fills the header. FreeFlowClients reports back through the FreeFlowListener methods at
 * the end of the class: opening external links, finished pages, the context name and internal
 * links.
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
import android.widget.RelativeLayout;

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
import net.dravafen.papertrell.utils.CustomLog;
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

public class FF02 extends  PapyrusBaseLibraryActivity implements FreeFlowClients.FreeFlowListener{

	private SwipeWebView wvFreeFlowContentView;
	private ImageView ivheaderShadow;
	/**
	 * contextName starts empty and is later set to the header text. fileToload stays null until
	 * setPageDetails resolves a file, and loadContent does nothing while it is null.
	 */
	private String xpath,headerImage, forcedOrientations,headerText, contentpath, componentInstanceID,instanceId,contextName = "",fileToload = null;
	/**
	 * headerTextVisibility starts at 0, which equals View.VISIBLE, until the UI-thread runnable in
	 * dissectList assigns it. headerTextColor stays white unless a HeaderTextColor property is
	 * parsed.
	 */
	private int headerTextVisibility,headerTextColor = Color.parseColor("#ffffff");
	/**
	 * These are header 44, content 320 and footer 0, all relative to the 480 reference height
	 * below; they are passed to LayoutHeightRatio in init.
	 */
	private final int HEADER_HEIGHT_RATIO = 44,CONTENT_HEIGHT_RATIO = 320 ,FOOTER_HEIGHT_RATIO = 0;
	private final int RATIO_CALCULATED_FOR = 480;
	private  ComponentData componentData;
	private ProgressDialog pdDialog;
	private FrameLayout flSettings;
	private ImageButton ibBookmark;
	private FreeFlowHeader ffHeader;
	private boolean isSkip=false,showHeaderText;
	/**
	 * init's listener setup overwrites the bookmark button's id with this value, so the shared
	 * onClick can recognise it.
	 */
	private static final int BTN_BOOKMARK_ID =1;
	private EnumForcedOrientations fOrientations;
	private Node contentNode = null;
	@SuppressWarnings("unused")
	private View.OnClickListener onClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			 // Only the view carrying BTN_BOOKMARK_ID reacts; clicks from any other view are
			 // ignored.
			 if(v.getId() == BTN_BOOKMARK_ID )
				{
						addBookmark();
				}
		}
	};
	
	/**
	 * Holds the settings bar state. hideBar and showBar each set it themselves, so it matches
	 * whichever one ran last.
	 */
	private boolean isBottomBarVisible = true;
	private TranslateAnimation  taShowBar = null, taHideBar = null ;
	
	private SwipeWebView.WebViewScrollListener wvScrollListener = new SwipeWebView.WebViewScrollListener() {
		
		@Override
		public void onSingleTap() {
			// Each single tap flips the state and then runs the matching animation, so taps
			// alternate between showing and hiding the bar.
			isBottomBarVisible = !isBottomBarVisible;
			if (isBottomBarVisible) 
			{
				showBar();
			}
			else 
			{
				hideBar();
			}
		}
		
		@Override
		public void onScrollup() {
			// Hiding only while visible stops repeated scroll events from restarting the hide
			// animation.
			if(isBottomBarVisible)
				hideBar();
		}
	};
	
	/**
	 * These are filled from the "structureContentExtra" serializable. A non-null
	 * structuredContentPath switches header properties and file lookup to the structured-content
	 * path.
	 */
	private String structuredContentPath = null,structuredDataId = null,structureTemplatePath = null;
	private HashMap<String, Object> mapExtras = null;
	private boolean isStructuredContent = false;
	private Boolean isBookmarked =null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.Logd("time onCreate", "time onCreate : "+System.currentTimeMillis());
		Utils.Logd("nook", "nook ff01 oncreate");
		// A recreated instance closes at once instead of rebuilding; the return skips all view
		// setup.
		if(savedInstanceState != null){
			Utils.Logd("nook", "nook ff01 oncreate finish");
			finish();
			return;
		}
		setContentView(R.layout.ff02);
		DisplayUtils.setScreenConfiguration(this);
		Utils.setHardWareFlags(getWindow());
		init();
		// init returns before assigning componentData when PapyrusConst.CURRENT_COMPONENT_DATA is
		// null, so this check ends the activity before initListener touches the unbound views.
		if(componentData == null){
			finish();
			return;
		}
		initListener();
		setWebSettings();
		setWebViewHeight();
		// The thread-pool executor lets this task run alongside other AsyncTasks instead of
		// waiting in the default serial queue.
		new LoadPropertiesAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void setWebSettings(){
		Utils.fixJellyBeanWebviewIssues(wvFreeFlowContentView);
		WebSettings wvFreeFlowSettings = wvFreeFlowContentView.getSettings();
		// JavaScript is needed for the Pptrl_addBookMark and storeLastRead calls. File access lets
		// local content files load.
		wvFreeFlowSettings.setJavaScriptEnabled(true);
		wvFreeFlowSettings.setPluginState(WebSettings.PluginState.ON);
		wvFreeFlowSettings.setAllowFileAccess(true);
		wvFreeFlowSettings.setDomStorageEnabled(true);
	}
	
	private void setWebViewHeight(){
		String currAppStore = getResources().getString(R.string.curr_app_store_type);
		String nookAppStore = getResources().getString(R.string.app_store_type_kindle);
		
		// The bottom margin is added only when the configured store type string equals the kindle
		// one. getStatusBarHeight may still return 0, giving no margin.
		if(currAppStore.equals(nookAppStore)){
			int Height = getStatusBarHeight();
			RelativeLayout.LayoutParams llP = (RelativeLayout.LayoutParams)wvFreeFlowContentView.getLayoutParams();
			llP.bottomMargin =  Height;
			wvFreeFlowContentView.setLayoutParams(llP);
		}
	}
	
	
	public int getStatusBarHeight() {
	      int result = 0;
	      // Returns 0 when an on-screen system bar is detected or when the platform has no
	      // status_bar_height dimension; otherwise it returns that dimension in pixels.
	      if (!hasOnScreenSystemBar()) {
		      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		      if (resourceId > 0) {
		         result = getResources().getDimensionPixelSize(resourceId);
		      }
	      }
	      return result;
	}
	
	
	private boolean hasOnScreenSystemBar() {	
		Display display = getWindowManager().getDefaultDisplay(); 
		   int rawDisplayHeight = 0;
		   try
		   {
		    // getRawHeight is looked up by reflection; if the lookup or invoke fails, the method
		    // reports no system bar.
		    Method getRawH = Display.class.getMethod("getRawHeight");
		    rawDisplayHeight = (Integer) getRawH.invoke(display); 
		   }
		   catch (Exception ex) 
		   {
			   return false;
		   }	   
		   int UI_Height = display.getHeight(); 
		   // A difference of raw height over usable height means a bar takes space, e.g. raw 1280
		   // with usable 1184 leaves 96 > 0, giving true.
		   if( rawDisplayHeight - UI_Height > 0 ){
			   return true;	
		   }
		   else 
			   return false;	
	}
	
	private void setHeader(){
		ffHeader.setHeaderImage(headerImage);
		// A hidden header gets empty text, so the stored headerText is never shown while
		// invisible.
		ffHeader.setHeaderText(headerTextVisibility == View.VISIBLE? headerText:"", headerTextColor, headerTextVisibility);
	}
	
	private void init(){
		if(PapyrusConst.CURRENT_COMPONENT_DATA == null)
			return;
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		mContext = this;
		componentInstanceID=componentData.getInstanceID();
		// This is only a starting value; setExtraParams and setPageDetails may replace it before
		// the page loads.
		instanceId=getIntent().getStringExtra("instnaceId");
		new LayoutHeightRatio(HEADER_HEIGHT_RATIO, CONTENT_HEIGHT_RATIO, FOOTER_HEIGHT_RATIO, PapyrusConst.SCREEN_HEIGHT, RATIO_CALCULATED_FOR).setTopBarHeight(PapyrusConst.layoutHeights.getTopBarHeight());
		
		wvFreeFlowContentView = (SwipeWebView)findViewById(R.id.wvFreeFlowContentView);
		ivheaderShadow=(ImageView)findViewById(R.id.ivheaderShadow);
		wvFreeFlowContentView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		wvFreeFlowContentView.setListener(wvScrollListener);
		xpath =  getIntent().getStringExtra("xpath");
		ffHeader = (FreeFlowHeader)findViewById(R.id.llHeader);
		flSettings = (FrameLayout)findViewById(R.id.flSettings);
		ibBookmark = (ImageButton)findViewById(R.id.ibbookmark);
		AndroidBug5497Workaround.assistActivity(this);
		LinearLayout llContent = (LinearLayout)findViewById(R.id.llContent);
		// Top padding equal to the top bar height pushes the content down by that amount.
		llContent.setPadding(0,PapyrusConst.layoutHeights.getTopBarHeight(),0,0);
		
		new GlideUtils().setheadershadowImg(mContext,ivheaderShadow);
	}
	
	private void initListener(){
		// Must run before setOnClickListener is relied on, because onClick matches on this id.
		ibBookmark.setId(BTN_BOOKMARK_ID);
		ibBookmark.setOnClickListener(onClick);
		// Gives FreeFlowHeader access to the web view and a way to close this activity.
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
	 * 	Shows pop-up dialogue to add new bookmark. See {@link AddNewView addNew} for view and behavior detail.
	 *  calls on done button click, callJavascript(Pptrl_addBookMark('bookmarkname'))
	 */
	private void addBookmark(){
		// The dialog shows the title only when the header text is visible.
		boolean showTitle = headerTextVisibility == View.VISIBLE;
		AddNewView addNew = new  AddNewView(mContext, showTitle, headerText,
				mContext.getResources().getString(R.string.add_bookmark), "", headerImage, new  AddNewView.AddNewListener(){
					
					/**
					 * Passes javascript to call for bookmarkname. if done button is clicked when title text view is
					 * empty, it will display toast
					 */
					@Override
					public boolean onBtnDoneClick(String title) {
						// The non-empty title is URL-encoded as UTF-8 before being put inside the
						// quoted JavaScript literal, e.g. "My note's" becomes "My+note%27s", so
						// apostrophes cannot end the string early. An empty title shows a toast
						// and returns false instead of calling the script.
						if(!title.equals("")){
							try {
								Utils.callJavascript(wvFreeFlowContentView, "javascript:Pptrl_addBookMark('"+ URLEncoder.encode(title, "utf-8") +"')");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
 
							return true;
						}
						else{
							Utils.showToast(mContext, "Title Cann't be empty.");
							return false;
						}
					}
					
					@Override
					public void onBtnCancelClick() {
						
					}
				});
		addNew.show();
		return;
	}
	
	/** 
	 * 	Hides the settings bar with an animation and disables the bookmark button.
	 */
	private void hideBar(){
		Utils.Logd("barHide", "barHide");
		isBottomBarVisible = false;
		// The animation is built once and reused; fillAfter keeps the bar at its end position
		// after the animation finishes.
		if( taHideBar == null ){
			taHideBar = GetAnimation.getTranslateAnim(0, 0,
					0, 1.0f, 300, 1);
			taHideBar.setFillAfter(true);
		}
		// A new AnimListener is attached on every hide; it makes the bar invisible as soon as the
		// animation starts.
		taHideBar.setAnimationListener(new AnimListener());
		flSettings.setAnimation(taHideBar);
		flSettings.startAnimation(taHideBar);
		// Disabling both the bar and the bookmark button stops the hidden bar from taking taps.
		flSettings.setEnabled(false);
		flSettings.setClickable(false);
		ibBookmark.setEnabled(false);
		ibBookmark.setClickable(false);
	}
	
	/**
	 * Only onAnimationStart acts; the other two callbacks are empty.
	 */
	private class AnimListener implements Animation.AnimationListener{

		@Override
		public void onAnimationStart(Animation animation) {
				flSettings.setVisibility(View.INVISIBLE);
				flSettings.setEnabled(false);
		}
		@Override
		public void onAnimationEnd(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}
	
	private void showBar(){
		Utils.Logd("barShow", "barShow");
		isBottomBarVisible = true;
		// Visibility is restored first because the hide listener left the bar INVISIBLE. taShowBar
		// has no listener, so nothing hides it again.
		flSettings.setVisibility(View.VISIBLE);
		if( taShowBar == null ){
			taShowBar = GetAnimation.getTranslateAnim(0, 0,
					1.0f, 0, 300, 1);
			taShowBar.setFillAfter(true);
		}
		flSettings.setAnimation(taShowBar);
		flSettings.startAnimation(taShowBar);
		flSettings.setEnabled(true);
		flSettings.setClickable(true);
		
		ibBookmark.setEnabled(true);
		ibBookmark.setClickable(true);
	}
	
	/**
	 * Runs on the background thread from doInBackground. The showSkip value is read through
	 * toString and Boolean.parseBoolean, so only a case-insensitive "true" enables skip.
	 */
	private void setExtraParams(){
		Bundle bundleExtra = getIntent().getBundleExtra("BundleExtra");
		if(bundleExtra != null){
			mapExtras = (HashMap<String, Object>)bundleExtra.getSerializable("hashMapExtra");
			if( mapExtras != null && mapExtras.containsKey("showSkip")){
				isSkip =  Boolean.parseBoolean(mapExtras.get("showSkip").toString());
			}
			if(bundleExtra.getSerializable("structureContentExtra") != null){//if structured content bundle is other than null
				StructureContentData scd = (StructureContentData)bundleExtra.getSerializable("structureContentExtra");
				structuredContentPath = scd.dataSrc;
				structuredDataId = scd.dataID;
				structureTemplatePath = scd.templatePath;
				instanceId=	scd.guId;
				headerText = scd.caption;
				// A null guId or caption becomes an empty string, so later string use never sees
				// null.
				instanceId = instanceId == null ? "" : instanceId;
				headerText = headerText == null ? "" : headerText;
				contextName =headerText;
			}
			
			// Look for parameters passed with the action.
			String actionParameters = bundleExtra.getString("ActionParameters");
			if(actionParameters != null){
				HashMap<String, String> params = (HashMap<String, String>) MapUtils.convertToMap(actionParameters);
				isStructuredContent = TextUtils.parseStringToBoolean(Utils.getKeyValue(params, "IsStructured", "false"));
				// A ContentFile here is set before parseProperties, which fills contentpath only
				// while it is still null, so the action parameter takes priority.
				contentpath = params.get("ContentFile");
				if(params.containsKey("selector")){
					// The map is created on demand so that onPageFinishLoading can find the
					// selector even when no hashMapExtra was passed.
					if(mapExtras == null)
						mapExtras = new HashMap<String, Object>();
					mapExtras.put("selector", params.get("selector"));
				}
			}
			
		}
	}
	
	private void setInstanceId(){
		// Reads the instanceId attribute of the node at contentpath in the component XML.
		instanceId= (String) DataProcessor.parseXMLString(contentpath+ "/@instanceId", componentData.getXmlParser());
	}
	

	
	void loadStructureContent(){
		String content = Utils.getStructureContentFile(structuredDataId, structuredContentPath, structureTemplatePath);
	
		if(content != null){
			FFUtils.loadFileInWebView(wvFreeFlowContentView, content, mapExtras);
			}
	}
	
	
	private void loadContent(){
		if(fileToload != null){
				FFUtils.loadFileInWebView(wvFreeFlowContentView, fileToload, mapExtras);
		
			Utils.Logv("GloballastRead", "GloballastRead_book Id : "+PapyrusConst.CURRENT_BOOK_ID+" instanceId : "+instanceId+" structuredDataId : "+structuredDataId);
			// The last-read details are stored only when skip is off, and only after a file was
			// actually loaded.
			if(!isSkip){
				Utils.storelastFFReadDetails(mContext, PapyrusConst.CURRENT_BOOK_ID, PapyrusConst.CURRENT_BOOK_NAME, instanceId,false, "", "");
			}
		}
	}
	
	private void setPageDetails(){
		// Structured content resolves its file from the template and returns, leaving contentNode
		// null and skipping the XML lookup.
		if(structuredContentPath != null){
			fileToload =Utils.getStructureContentFile(structuredDataId,structuredContentPath, structureTemplatePath);
			return;
		}
		if(componentData !=null)
			contentNode = DataProcessor.parseXMLNode(contentpath, componentData.getXmlParser());
		
		// With no node at contentpath, fileToload stays null and nothing loads.
		if(contentNode == null)
			return;
		if(contentNode.getName().equalsIgnoreCase("chapter")){
			// contentpath now addresses the chapter's page url attribute instead of the chapter
			// node itself.
			contentpath = contentpath +"/pages/page/@url";
			DefaultAttribute instanceIdAttr = (DefaultAttribute) contentNode.selectSingleNode("@instanceId");
			if(instanceIdAttr != null)
				instanceId=instanceIdAttr.getStringValue();
			
			Node objInstanceNode = contentNode.selectSingleNode("pages/page/@ObjInstanceId");
			
			// A page-level ObjInstanceId overrides the chapter's own instanceId when both are
			// present.
			if(objInstanceNode!=null){
				instanceId = objInstanceNode.getStringValue();
			}
			
			contextName=headerText;
			
			// Set file url to load it in webview.
			try {
				String urlToLoad = contentNode.selectSingleNode("pages/page/@url").getStringValue();
				// Only the first character is lowercased, e.g. "Pages/a.html" becomes
				// "pages/a.html". A missing url node (null from selectSingleNode) or an empty url
				// throws; the catch leaves fileToload null.
				urlToLoad = urlToLoad.substring(0, 1).toLowerCase() + urlToLoad.substring(1);
				CustomLog.writeCustomLog("setPageDetails, urlToLoad --> "+urlToLoad);
				fileToload = FileUtils.getContentPath(mContext, urlToLoad);
				CustomLog.writeCustomLog("setPageDetails, fileToload --> "+fileToload);
			} catch (Exception e) {
				e.printStackTrace(); 
			}
		}else{
			ArrayList<HashMap<String,String>> list=  DataProcessor.parsePropertiesFromNode(contentNode, "object");
			// Non-chapter nodes use only the first "object" property map for caption, instance id
			// and HTML path.
			if(list != null && list.size() >0){
				headerText = list.get(0).get("Caption");
				instanceId = list.get(0).get("ObjInstanceId");
				contextName=headerText;
				fileToload  = FileUtils.getFFHtmlFilePath(mContext, list.get(0));
			}
		}
	}
	
	private void parseProperties(){
		if(componentData == null)
			return;
		String XPATH ="/sections/section[@name='content']/properties";
		String subxpath;
		subxpath = XPATH;
		ArrayList<HashMap<String,String>>  PropertiesList = DataProcessor.parseProperties(subxpath,componentData);
		
		dissectList(PropertiesList);
	}
	
	private void dissectList(ArrayList<HashMap<String, String>> propertiesList){
		if(propertiesList == null || propertiesList.size() == 0 ){
			return;
		}
		// Only the first properties map is used; missing keys fall back to the given defaults.
		HashMap<String, String> map = propertiesList.get(0);
		headerImage = Utils.getKeyValue(map, "HeaderBackground", "");
		headerText = Utils.getKeyValue(map, "HeaderText", "");
	
		headerTextColor = TextUtils.parseStringToColor(Utils.getKeyValue(map, "HeaderTextColor", "#ffffff"),"#ffffff");
		forcedOrientations = Utils.getKeyValue(map, "ForcedOrientations", "");
		// With the "False" default, the header text stays hidden unless ShowHeaderText is a
		// case-insensitive "true".
		showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(map, "ShowHeaderText", "False"));
		// Orientation changes must happen on the UI thread, so they are posted from this
		// background call together with the visibility assignment.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(forcedOrientations.equals(null) || forcedOrientations.equals(""))
				{		
					// An empty ForcedOrientations keeps the default screen configuration; any
					// other value is mapped through EnumForcedOrientations.
					DisplayUtils.setScreenConfiguration((Activity)mContext);
				}
				else
				{
					fOrientations = EnumForcedOrientations.getEnum(forcedOrientations);
					DisplayUtils.setScreenForcedOrientations(fOrientations,(Activity)mContext);
				}
				headerTextVisibility = showHeaderText ? View.VISIBLE: View.INVISIBLE;
			}
		});
		if(headerImage.equals("")){
		}
		if(contentpath == null && (map).get("ContentFile") !=null){
			contentpath = map.get("ContentFile");
		}
	}
	
	private class LoadPropertiesAsynch extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is cancelled both in onPostExecute and in onPageFinishLoading, whichever
			// comes first.
			pdDialog = new ProgressDialog(mContext);
			if(pdDialog != null){
				pdDialog.setMessage(mContext.getResources().getString(R.string.loader_message_loading));
				pdDialog.setCanceledOnTouchOutside(false);
				pdDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			setExtraParams();
			if(structuredContentPath != null){
				// Structured content takes its header settings from the shared home component
				// properties, not from this component's XML.
				headerTextVisibility = HomeComponentProperties.getInstance().getHeadertextVisibility();
				headerImage = HomeComponentProperties.getInstance().getHeaderImagePath();
			}else{
				parseProperties();	
			}
			setPageDetails();	
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			// Created with the instanceId resolved in the background, with this activity as its
			// FreeFlowListener, before the file is loaded.
			new FreeFlowClients(wvFreeFlowContentView, null, true,true, FF02.this,mContext,getWindow(),instanceId);
			loadContent();
			
			setHeader();
			// Uses the instanceId and contextName settled by setExtraParams and setPageDetails.
			ffHeader.initMblurb(instanceId,contextName);
			ffHeader.setSkipButton(isSkip);
			Utils.Logd("time afterload", "time afterload : "+System.currentTimeMillis());
			if(pdDialog!=null)
			pdDialog.cancel();
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			setHeader();
		}
	}

	// Ensures the scroll to the selector happens only once.
	private boolean isPageScrolled = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.Logd("nook", "nook ff01 ondestroy");
		
		// Releases audio played through CustomWebClient before the views and references below are
		// dropped.
		CustomWebClient.releaseAudio();
		
		if (ffHeader != null) {
			ffHeader.onDestroy();
		}

		if (pdDialog != null) {
			pdDialog.dismiss();
		}

		if (wvFreeFlowContentView != null) {
			wvFreeFlowContentView.loadUrl("");
		}

		pdDialog = null;
		componentData = null;
		// Nulling the web view makes a late onPageFinishLoading return early.
		wvFreeFlowContentView = null;
		xpath = null;

		System.gc();
		Runtime.getRuntime().gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The shared CustomWebClient is given the application context on every resume.
		CustomWebClient.getInstance().setContext(getApplicationContext());
		if(ffHeader!= null)
		{
			Handler mHandler=new Handler();
			// Defers the header's resume by 50 ms instead of running it inline.
			mHandler.postDelayed(new Runnable() {
				public void run()
				{
					ffHeader.onResume();	
				}
			}, 50);
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		CustomWebClient.releaseAudio();
		// Asks the page script to save the reading position as the activity closes.
		Utils.callJavascript(wvFreeFlowContentView,"javascript:storeLastRead()");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The header is told about configuration changes only when screen rotation is allowed.
		if(PapyrusConst.ALLOW_SCREEN_ROTATION)
		{
			ffHeader.onConfigurationChanged();
		}
	}
	@Override
	public void onOverrideUrl(String url) {
		Bundle bundle = new Bundle();
		bundle.putString("browserUrl", url);
		// Links the web client passes here open in the external browser activity, with the URL
		// under "browserUrl".
		startActivityWithClassName(mContext, "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser",
				bundle);		
	}
	@Override
	public void onPageFinishLoading(WebView view, String url) {
		if(wvFreeFlowContentView == null)
			return;
		if(mapExtras != null  && mapExtras.containsKey("selector")){
			// isPageScrolled limits the scroll to the first finished load, so later page loads
			// keep their own position.
			if(!isPageScrolled){
				isPageScrolled = true;
			Utils.Logd("selector", "selector : "+mapExtras.get("selector").toString());
			FFUtils.scrollInWebView(wvFreeFlowContentView, mapExtras.get("selector").toString());
			}
		}
		pdDialog.cancel();
	}

	@Override
	public String getContextName() {
		return contextName;
	}
	@Override
	public String getInternalLink(FreeFlowClients.FreeFlowListener freeFlowListener) {
		String internalLink="";
		// Structured content builds the link from contentpath; otherwise it uses the url attribute
		// under contentNode, which setPageDetails resolved.
		if(isStructuredContent || structuredContentPath != null){
			internalLink = FFUtils.getInternalLink(isStructuredContent,componentInstanceID,instanceId, contentpath);
		}else{
			String xpath = "pages/page/@url";
			internalLink=FFUtils.getInternalLink(isStructuredContent, componentInstanceID,instanceId, contentNode.selectSingleNode(xpath).getStringValue());
		}
		return internalLink;
	}
}
