/*
 * Resolves which PDF to show and hands it to PDFActivity, then closes itself, so this screen shows
 * only a header and a loading dialog in between. onCreate binds the views in init, then starts
 * LoadPropertiesAsynch, which runs setExtraParams and then either reads header settings from
 * HomeComponentProperties or runs parseProperties on a worker thread. onPostExecute, on the UI
 * thread, applies the header and calls loadContent, which resolves fileToLoad from the extras or
 * the component XML and launches the viewer. The fields are the shared state: they are written in
 * the background and read afterwards on the UI thread.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrazo.PDFActivity;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.EnumForcedOrientations;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.LayoutHeights;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.AndroidBug5497Workaround;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.MapUtils;
import net.dravafen.papertrell.utils.StructureContentData;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Node;
import org.dom4j.tree.DefaultAttribute;

/**
 * FF06 class is for PDF Viewer.
 */
@SuppressWarnings("Convert2Diamond")
public class FF06 extends PapyrusBaseLibraryActivity {
	private FreeFlowHeader ffHeader = null;

	private ComponentData componentData = null;

	private String headerimage = null;
	private String headerText = null;
	/**
	 * Default white; parseProperties replaces it with the parsed HeaderTextColor, which also falls
	 * back to white.
	 */
	private int headerTextColor = Color.parseColor("#ffffff");
	private String forcedOrientations = null;
	private boolean showHeaderText;
	private EnumForcedOrientations fOrientations;
	/**
	 * Holds View.VISIBLE or View.INVISIBLE; until assigned it is 0, which equals View.VISIBLE.
	 */
	private int headerTextVisibility;
	private ImageView ivheaderShadow;

	/**
	 * Path expression into the component XML, taken from the ActionParameters ContentFile or,
	 * failing that, from the content properties.
	 */
	private String contentpath = null;
	private boolean enablePrintMode;
	private boolean enableShareMode;
	private boolean enableDualMode;
	/**
	 * Once this is non-null, loadContent skips the XML lookup and goes straight to the viewer.
	 */
	private String fileToLoad;

	private ProgressDialog pdDialog;
	private String xpath;
	private String instanceId;

	private final int HEADER_HEIGHT_RATIO = 44;
	private final int CONTENT_HEIGHT_RATIO = 320;
	private final int FOOTER_HEIGHT_RATIO = 0;
	private final int RATIO_CALCULATED_FOR = 480;

	private String structuredContentPath = null;
	private HashMap<String, Object> mapExtras = null;
	private boolean isStructuredContent = false;
	private String contextName = "";

	/**
	 * Instantiates a new ff06.
	 */
	public FF06() {
		// Do Nothing
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance finishes at once, so no layout is set and no loading task runs.
		if (savedInstanceState != null) {
			this.finish();
		} else {
			setContentView(R.layout.ff06);
			DisplayUtils.setScreenConfiguration(this);
			Utils.setHardWareFlags(getWindow());
			
			// Must run before the task, because onPreExecute builds its dialog from mContext and
			// onPostExecute uses ffHeader, both of which are set here.
			init();
			
			LoadPropertiesAsynch loadPropertiesAsynch = new LoadPropertiesAsynch();
			// Uses the thread pool so the task does not wait behind other AsyncTasks on the
			// default serial executor.
			loadPropertiesAsynch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Sets the header.
	 */
	private void setHeader() {
		this.ffHeader.setHeaderImage(this.headerimage);
		// When the text is hidden, an empty string is passed, so a non-empty headerText is still
		// not drawn.
		this.ffHeader.setHeaderText(this.headerTextVisibility == View.VISIBLE ? this.headerText : "", this.headerTextColor, this.headerTextVisibility);
	}

	/**
	 * Initializes the views.
	 *
	 */
	private void init() {
		// Creates the shared heights object only if none exists, so the top bar height read below
		// never comes from a null object.
		if (PapyrusConst.layoutHeights == null)
			PapyrusConst.layoutHeights = new LayoutHeights();

		this.componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		mContext = this;

		this.instanceId = getIntent().getStringExtra("instnaceId");
		this.ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);

		this.xpath = getIntent().getStringExtra("xpath");
		this.ffHeader = (FreeFlowHeader) findViewById(R.id.llHeader);

		// Top padding equal to the top bar height pushes the content below the header.
		LinearLayout llcontent = (LinearLayout) findViewById(R.id.llContent);
		llcontent.setPadding(0, PapyrusConst.layoutHeights.getTopBarHeight(), 0, 0);

		GlideUtils glideUtils = new GlideUtils();
		glideUtils.setheadershadowImg(mContext, this.ivheaderShadow);

		AndroidBug5497Workaround.assistActivity(this);
	}

	/**
	 * Sets the extra params.
	 *
	 */
	private void setExtraParams() {
		Bundle extra = getIntent().getBundleExtra("BundleExtra");
		if (extra != null) {
			this.mapExtras = (HashMap<String, Object>) extra.getSerializable("hashMapExtra");

			if (this.mapExtras != null) {
				// filePath is checked before filefullPath. Either one returns early, which skips
				// the structured content and ActionParameters handling.
				if (this.mapExtras.containsKey("filePath")) {
					this.fileToLoad = this.mapExtras.get("filePath").toString();
					return;
				} else if (this.mapExtras.containsKey("filefullPath")) {
					this.fileToLoad = this.mapExtras.get("filefullPath").toString();
					return;
				}
			}

			// Copies the structured source, id and caption, and turns a null id or caption into
			// "".
			if ((StructureContentData) extra.getSerializable("structureContentExtra") != null) {
				StructureContentData structContData = (StructureContentData) extra.getSerializable("structureContentExtra");
				this.structuredContentPath = structContData.dataSrc;
				this.instanceId = structContData.guId;
				this.headerText = structContData.caption;
				this.instanceId = this.instanceId == null ? "" : this.instanceId;
				this.headerText = this.headerText == null ? "" : this.headerText;
				this.contextName = this.headerText;
			}

			// Parses IsStructured with a default of false. ContentFile may be absent, which leaves
			// contentpath null.
			String ActionParameters = extra.getString("ActionParameters");
			if (ActionParameters != null) {
				HashMap<String, String> xmlMap = (HashMap<String, String>) MapUtils
						.convertToMap(ActionParameters);
				this.isStructuredContent = TextUtils.parseStringToBoolean(Utils.getKeyValue(xmlMap,
						"IsStructured", "false"));
				this.contentpath = xmlMap.get("ContentFile");
			}
		}
	}

	/**
	 * Load content .
	 *
	 */
	private void loadContent() {
		Node pageNode = null;
		if (this.fileToLoad == null) {
			HashMap<String, String> propertyMap;
			ArrayList<HashMap<String, String>> properties = null;

			if (this.componentData != null)
				pageNode = DataProcessor.parseXMLNode(this.contentpath, this.componentData.getXmlParser());

			// With no node, fileToLoad stays null, so no viewer starts and this activity stays
			// open with only the header.
			if (pageNode == null)
				return;
			// A chapter node takes its file from the first page's url attribute.
			if (pageNode.getName().equalsIgnoreCase("chapter")) {
				this.contentpath += "/pages/page/@url";
				DefaultAttribute instanceIdAttr = (DefaultAttribute) pageNode.selectSingleNode("@instanceId");
				if (instanceIdAttr != null)
					this.instanceId = instanceIdAttr.getStringValue();

				this.contextName = this.headerText;
				try {
					String tempstr = pageNode.selectSingleNode("pages/page/@url").getStringValue();
					// Lowercases only the first character, e.g. "Docs/a.pdf" gives "docs/a.pdf". A
					// missing attribute or an empty value throws here, is caught, and leaves
					// fileToLoad null.
					this.fileToLoad = tempstr.substring(0, 1).toLowerCase() + tempstr.substring(1);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// For other nodes, the first "object" property map supplies the caption, the
				// instance id and the url.
				properties = DataProcessor.parsePropertiesFromNode(pageNode, "object");

				if (properties != null && properties.size() > 0) {
					propertyMap = properties.get(0);
					this.contextName = propertyMap.get("Caption");
					this.headerText = propertyMap.get("Caption");
					this.instanceId = propertyMap.get("ObjInstanceId");
					this.fileToLoad = propertyMap.get("url");
				}
			}
		}

		if (this.fileToLoad != null)
			startPDFViewer();
	}

	private void startPDFViewer() {
		// Records the last-read details before the hand-off.
		Utils.storelastFFReadDetails(this.mContext, PapyrusConst.CURRENT_BOOK_ID, PapyrusConst.CURRENT_BOOK_NAME, this.instanceId, false, "", "");
		Uri uri = null;
		// A filefullPath value is parsed as it is; any other path is first resolved through
		// FileUtils.getSDCardPathOf.
		if (this.mapExtras != null && this.mapExtras.containsKey("filefullPath"))
			uri = Uri.parse(this.fileToLoad);
		else
			uri = Uri.parse(FileUtils.getSDCardPathOf(this.fileToLoad));
		Intent intent = new Intent(FF06.this, PDFActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		Bundle extras = new Bundle();
		// Print, share and dual flags come from parseProperties. When it does not run, they keep
		// the default false.
		extras.putBoolean("EncryptionEnabled", getResources().getBoolean(R.bool.enableEncryption));
		extras.putBoolean("EnablePrint", this.enablePrintMode);
		extras.putBoolean("EnableShare", this.enableShareMode);
		extras.putBoolean("EnableDualMode", this.enableDualMode);
		extras.putString("bookToDisplay", PapyrusConst.CURRENT_BOOK_ID);
		intent.putExtra("BundleExtra", extras);
		startActivity(intent);
		// Finishes this activity, so going back from the viewer does not return to this screen.
		this.finish();
	}

	/**
	 * Parses the properties.
	 */
	private void parseProperties() {
		if (this.componentData == null)
			return;

		// Only the first properties entry is used.
		ArrayList<HashMap<String, String>> mProperties = DataProcessor
				.parseProperties("/sections/section[@name='content']/properties", this.componentData);
		if (mProperties != null && mProperties.size() > 0) {
			HashMap<String, String> propertyMap = mProperties.get(0);
			this.headerimage = Utils.getKeyValue(propertyMap, "HeaderBackground", "");
			this.headerText = Utils.getKeyValue(propertyMap, "HeaderText", "");
			this.headerTextColor = TextUtils.parseStringToColor(
							Utils.getKeyValue(propertyMap, "HeaderTextColor", "#ffffff"), "#ffffff");
			this.forcedOrientations = Utils.getKeyValue(propertyMap, "ForcedOrientations", "");
			this.showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(propertyMap, "ShowHeaderText",
					"False"));

			// Print and share default to true when the key is absent; dual mode defaults to false.
			this.enablePrintMode = Boolean.parseBoolean(Utils.getKeyValue(propertyMap, "EnablePrint",
					"True"));
			this.enableShareMode = Boolean.parseBoolean(Utils.getKeyValue(propertyMap, "EnableShare",
					"True"));
			this.enableDualMode = Boolean.parseBoolean(Utils.getKeyValue(propertyMap, "EnableDualMode",
					"False"));

			// The Runnable is posted to the UI thread before the task posts its result, so
			// headerTextVisibility is set before setHeader reads it in onPostExecute.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An empty ForcedOrientations, which is also the default, falls back to the
					// normal screen configuration.
					if (!FF06.this.forcedOrientations.equals(null)
							&& !FF06.this.forcedOrientations.equals("")) {
						FF06.this.fOrientations = EnumForcedOrientations
								.getEnum(FF06.this.forcedOrientations);
						DisplayUtils.setScreenForcedOrientations(FF06.this.fOrientations, (Activity) FF06.this.mContext);
					} else {
						// Set screen configuration
						DisplayUtils.setScreenConfiguration((Activity) FF06.this.mContext);
					}
					FF06.this.headerTextVisibility = FF06.this.showHeaderText ? View.VISIBLE : View.INVISIBLE;
				}
			});

			this.headerimage.equals("");

			// A ContentFile from ActionParameters takes precedence over the one in the properties.
			if (this.contentpath == null && propertyMap.get("ContentFile") != null) {
				this.contentpath = propertyMap.get("ContentFile");
			}
		}
	}

	/**
	 * The Class LoadPropertiesAsynch.
	 */
	private class LoadPropertiesAsynch extends AsyncTask<Void, Void, Void> {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shown before the background work starts. It is cancelled in onPostExecute and
			// dismissed in onDestroy if it is still set.
			pdDialog = new ProgressDialog(mContext);
			pdDialog.setMessage(mContext.getResources().getString(R.string.loader_message_loading));
			pdDialog.show();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... params) {

			// The extras must be read first, because structuredContentPath decides where the
			// header settings come from.
			setExtraParams();
			// Structured content takes its header settings from HomeComponentProperties and skips
			// parseProperties, so the print, share and dual flags stay false.
			if (structuredContentPath != null) {
				HomeComponentProperties homeComponentProperties = HomeComponentProperties.getInstance();
				headerTextVisibility = homeComponentProperties.getHeadertextVisibility();
				headerimage = HomeComponentProperties.getInstance().getHeaderImagePath();
			} else {
				parseProperties();
			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The header is set before loadContent, because loadContent may start the viewer and
			// finish this activity.
			setHeader();
			loadContent();
			
			if (pdDialog != null)
				pdDialog.cancel();
		}
	}

	/*
	 * Called when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.Logd("nook", "nook ff01 ondestroy");
		// Releases any audio held by CustomWebClient before the references below are cleared.
		CustomWebClient.releaseAudio();
		if (this.ffHeader != null)
			this.ffHeader.onDestroy();
		// Dismiss loader if showing
		if (this.pdDialog != null)
			this.pdDialog.dismiss();

		this.pdDialog = null;
		this.componentData = null;
		this.xpath = null;
		// Only requests garbage collection; the runtime may ignore the request.
		System.gc();
		Runtime.getRuntime().gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Also releases audio when the user leaves with the back key.
		CustomWebClient.releaseAudio();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
