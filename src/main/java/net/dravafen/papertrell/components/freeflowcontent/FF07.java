/*
 * Shows free-flow HTML content in a Cordova web view under a header. onCreate sets up Cordova and
 * the views, starts LoadPropertiesAsynch, and replaces the web view client so that every
 * navigation goes through CustomWebClient.processUrl. The task reads the intent extras, takes
 * header settings from HomeComponentProperties or parseProperties, and runs setPageDetails to
 * resolve fileToload. onPostExecute, on the UI thread, loads that file into the web view and then
 * sets the header. The fields are written on the worker thread and read afterwards on the UI
 * thread.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.EnumForcedOrientations;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.LayoutHeightRatio;
import net.dravafen.papertrell.baselibrary.LayoutHeights;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.MapUtils;
import net.dravafen.papertrell.utils.StructureContentData;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.dom4j.Node;
import org.dom4j.tree.DefaultAttribute;

/**
 * The FF07 class.
 */
public class FF07 extends CordovaActivity {

	/** The mContext. */
	Context			mContext						= null;

	/** The componentInstanceID. */
	private String	componentInstanceID				= null;

	/** The ffHeader. */
	private FreeFlowHeader ffHeader								= null;

	/** The componentData. */
	private ComponentData componentData							= null;

	/** The contentpath. */
	private String	contentpath;

	/** The headerImage. */
	private String	headerImage						= null;

	/** The headerText. */
	private String	headerText						= null;

	/** The headerTextColor. */
	private int					headerTextColor = Color.parseColor("#ffffff");

	/** The forcedOrientations. */
	private String				forcedOrientations						= null;

	/** The showHeaderText. */
	private boolean				showHeaderText;

	/** The fOrientations. */
	private EnumForcedOrientations fOrientations;

	/** The headerTextVisibility. */
	private int headerTextVisibility;

	/** The instanceId. */
	private String instanceId;

	/** The Constant HEADER_HEIGHT_RATIO. */
	private final int HEADER_HEIGHT_RATIO = 44;

	/** The Constant CONTENT_HEIGHT_RATIO. */
	private final int CONTENT_HEIGHT_RATIO = 320;

	/** The Constant FOOTER_HEIGHT_RATIO. */
	private final int FOOTER_HEIGHT_RATIO = 0;

	/** The Constant RATIO_CALCULATED_FOR. */
	private final int RATIO_CALCULATED_FOR = 480;
	
	/**
	 * Made visible only when ShowSettingPanel is true.
	 */
	private FrameLayout	flSettings;

	private String structuredContentPath = null;
	/**
	 * Used together with structuredContentPath and structureTemplatePath to build the file to
	 * load.
	 */
	private String structuredDataId = null;
	private String structureTemplatePath = null;
	private HashMap<String, Object> mapExtras = null;
	private boolean isStructuredContent = false;
	private String contextName = "";
	private boolean showSettingPanel = false;
	private String fileToload = null;
	/**
	 * The node found for contentpath; it stays null when there is no component data or the lookup
	 * fails.
	 */
	private Node		contentNode = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Sets FLAG_FULLSCREEN and clears FLAG_FORCE_NOT_FULLSCREEN, since both bits are in the
		// mask.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		setContentView(R.layout.ff07);
		// Cordova's init builds appView through makeWebView and createViews, which need the ff07
		// layout to be set already.
		super.init();

		initFF07();

		launchUrl = "file:///android_asset/www/index.html";

		LoadPropertiesAsynch loadPropertiesAsynch = new LoadPropertiesAsynch();
		loadPropertiesAsynch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// This runs on the UI thread before onPostExecute can, so the custom client is in place
		// before loadContent calls loadUrl.
		SystemWebViewClient webViewClient = new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A true result stops the web view from loading the URL itself; false lets it
				// load.
				return CustomWebClient.getInstance().processUrl(FF07.this.mContext, url.toString(), null, null);
			}
		};
		((WebView)appView.getEngine().getView()).setWebViewClient(webViewClient);
	}

	@Override
	protected CordovaWebView makeWebView() {
		// Wraps the SystemWebView declared in the layout instead of creating a new one.
		SystemWebView webView = (SystemWebView)findViewById(R.id.cordovaWebView);
		return new CordovaWebViewImpl(new SystemWebViewEngine(webView));
	}

	@Override
	protected void createViews() {
		if (this.preferences.contains("BackgroundColor")) {
			preferences.getInteger("BackgroundColor", Color.BLACK);
		}

		// Gives the web view focus in touch mode.
		appView.getView().requestFocusFromTouch();
	}

	/**
	 * Inits the ff07.
	 */
	private void initFF07() {

		// Always replaces the shared LayoutHeights with a fresh instance.
		PapyrusConst.layoutHeights = new LayoutHeights();

		this.componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		this.mContext = this;

		if (this.componentData != null)
			this.componentInstanceID = this.componentData.getInstanceID();

		this.ffHeader = (FreeFlowHeader) findViewById(R.id.llHeader);
		this.flSettings = (FrameLayout) findViewById(R.id.flSettings);
		this.instanceId = getIntent().getStringExtra("instnaceId");

		// Header, content and footer take 44, 320 and 0 parts of a 480-unit screen, scaled to
		// SCREEN_HEIGHT.
		LayoutHeightRatio layoutHeightRatio = new LayoutHeightRatio(HEADER_HEIGHT_RATIO, CONTENT_HEIGHT_RATIO, FOOTER_HEIGHT_RATIO, PapyrusConst.SCREEN_HEIGHT, RATIO_CALCULATED_FOR);

		layoutHeightRatio.setTopBarHeight(PapyrusConst.layoutHeights.getTopBarHeight());
	}

	/**
	 * Sets the extra params.
	 */
	private void setExtraParams() {
		Bundle extra = this.getIntent().getBundleExtra("BundleExtra");
		if (extra != null) {
			// May be null; a selector found below creates the map when needed.
			this.mapExtras = (HashMap<String, Object>) extra.getSerializable("hashMapExtra");
			if ((StructureContentData) extra.getSerializable("structureContentExtra") != null) {
				StructureContentData structContData = (StructureContentData) extra.getSerializable("structureContentExtra");
				this.structuredContentPath = structContData.dataSrc;
				this.structuredDataId = structContData.dataID;
				this.structureTemplatePath = structContData.templatePath;
				this.instanceId = structContData.guId;
				this.headerText = structContData.caption;
				this.instanceId = this.instanceId == null ? "" : this.instanceId;
				this.headerText = this.headerText == null ? "" : this.headerText;
				this.contextName = this.headerText;
			}

			String ActionParameters = extra.getString("ActionParameters");
			if (ActionParameters != null) {
				HashMap<String, String> xmlMap = (HashMap<String, String>) MapUtils.convertToMap(ActionParameters);
				this.isStructuredContent = TextUtils.parseStringToBoolean(Utils.getKeyValue(xmlMap, "IsStructured", "false"));
				this.contentpath = xmlMap.get("ContentFile");
				
				// Copies the selector from ActionParameters into mapExtras.
				if (xmlMap.containsKey("selector")) {
					if (this.mapExtras == null)
						this.mapExtras = new HashMap<String, Object>();
					this.mapExtras.put("selector", xmlMap.get("selector"));
				}
			}

		}

	}

	/**
	 * Load content in WebView.
	 */
	private void loadContent() {
		if (this.fileToload != null) {
			if (!this.fileToload.startsWith("file://"))
				this.fileToload = "file://" + this.fileToload;
			loadUrl(this.fileToload);
		}
	}

	/**
	 * Parses the properties.
	 */
	private void parseProperties() {
		if (this.componentData == null)
			return;

		ArrayList<HashMap<String, String>> mProperties = DataProcessor
				.parseProperties("/sections/section[@name='content']/properties", this.componentData);
		if (mProperties != null && mProperties.size() > 0) {
			HashMap<String, String> propertyMap = mProperties.get(0);
			this.headerImage = Utils.getKeyValue(propertyMap, "HeaderBackground", "");
			this.headerText = Utils.getKeyValue(propertyMap, "HeaderText", "");
			this.headerTextColor = TextUtils.parseStringToColor(
							Utils.getKeyValue(propertyMap, "HeaderTextColor", "#ffffff"), "#ffffff");
			this.forcedOrientations = Utils.getKeyValue(propertyMap, "ForcedOrientations", "");
			this.showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(propertyMap, "ShowHeaderText", "False"));
			// Defaults to false when the key is absent.
			this.showSettingPanel = Boolean.parseBoolean(Utils.getKeyValue(propertyMap, "ShowSettingPanel", "False"));

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!FF07.this.forcedOrientations.equals(null)
							&& !FF07.this.forcedOrientations.equals("")) {
						FF07.this.fOrientations = EnumForcedOrientations
								.getEnum(FF07.this.forcedOrientations);
						DisplayUtils.setScreenForcedOrientations(FF07.this.fOrientations, (Activity) FF07.this.mContext);
					} else {
						// Set screen configuration
						DisplayUtils.setScreenConfiguration((Activity) FF07.this.mContext);
					}
					FF07.this.headerTextVisibility = FF07.this.showHeaderText ? View.VISIBLE : View.INVISIBLE;

					// Only ever shows the panel here; it is not hidden again.
					if (showSettingPanel)
						flSettings.setVisibility(View.VISIBLE);
				}
			});

			// A ContentFile from ActionParameters takes precedence over the property.
			if (this.contentpath == null && propertyMap.get("ContentFile") != null) {
				this.contentpath = propertyMap.get("ContentFile");
			}
		}
	}

	/**
	 * The Class LoadPropertiesAsynch.
	 */
	private class LoadPropertiesAsynch extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The extras are read first, because structuredContentPath selects both the header
			// source and the branch taken in setPageDetails.
			setExtraParams();
			if (FF07.this.structuredContentPath != null) {
				HomeComponentProperties homeComponentProperties = HomeComponentProperties.getInstance();
				FF07.this.headerTextVisibility = homeComponentProperties.getHeadertextVisibility();
				FF07.this.headerImage = HomeComponentProperties.getInstance().getHeaderImagePath();
			} else
				parseProperties();
			// Runs for both branches on the worker thread, including the XML parsing.
			setPageDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);


			// Loads the page, then applies the header, then passes the resolved instanceId and
			// contextName to initMblurb.
			loadContent();
			setHeader();
			ffHeader.initMblurb(FF07.this.instanceId, FF07.this.contextName);
			Utils.Logd("time afterload", "time afterload : "+System.currentTimeMillis());
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			setHeader();
		}
	}

	private void setPageDetails() {
		// Structured content takes its file from Utils.getStructureContentFile and does not touch
		// the component XML.
		if (this.structuredContentPath != null)
			this.fileToload = Utils.getStructureContentFile(this.structuredDataId, this.structuredContentPath, this.structureTemplatePath);
		else {
			if (this.componentData != null)
				this.contentNode = DataProcessor.parseXMLNode(this.contentpath, this.componentData.getXmlParser());

			// With no node, fileToload stays null and loadContent loads nothing.
			if (this.contentNode == null)
				return;
			if (this.contentNode.getName().equalsIgnoreCase("chapter")) {
				this.contentpath += "/pages/page/@url";
				DefaultAttribute instanceIdAttr = (DefaultAttribute)this.contentNode.selectSingleNode("@instanceId");
				if (instanceIdAttr != null)
					this.instanceId = instanceIdAttr.getStringValue();
					// Runs whether or not the chapter had an instanceId. A page ObjInstanceId,
					// when present, overrides the chapter's value.
					Node selectSingleNode = this.contentNode.selectSingleNode("pages/page/@ObjInstanceId");
					if(selectSingleNode!=null){
						this.instanceId = selectSingleNode.getStringValue();
					}

				this.contextName = this.headerText;
				try {
					String tempstr = this.contentNode.selectSingleNode("pages/page/@url").getStringValue();
					// Lowercases the first character only. A missing or empty url throws, is
					// caught, and leaves fileToload null.
					String pageUrl = tempstr.substring(0, 1).toLowerCase() + tempstr.substring(1);
					this.fileToload = FileUtils.getContentPath(this.mContext, pageUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Only the first "object" property map supplies the caption, the instance id and
				// the HTML path.
				ArrayList<HashMap<String, String>> properties = DataProcessor.parsePropertiesFromNode(this.contentNode, "object");
				if (properties != null && properties.size() > 0) {
					HashMap<String, String> propertyMap = properties.get(0);
					this.contextName = propertyMap.get("Caption");
					this.headerText = propertyMap.get("Caption");
					this.instanceId = propertyMap.get("ObjInstanceId");
					this.fileToload = FileUtils.getFFHtmlFilePath(this.mContext, properties.get(0));
				}
			}
		}
	}

	/**
	 * Sets the header.
	 */
	private void setHeader() {
		this.ffHeader.setHeaderImage(this.headerImage);
		// Hidden text is sent as "", so a non-empty headerText is not shown.
		this.ffHeader.setHeaderText(this.headerTextVisibility == View.VISIBLE ? this.headerText : "", this.headerTextColor, this.headerTextVisibility);
	}
}
