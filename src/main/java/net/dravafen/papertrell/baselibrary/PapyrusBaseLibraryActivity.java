/*
 * Base activity and static toolkit that turns component entries in the loaded app XML into running
 * screens. A component is found by XPath or instance ID, its templateId picks a class in the
 * components package by naming rule, and that class is started by Intent or called by reflection.
 * Shared state lives in static PapyrusConst fields, a static XPath-to-Node cache, the
 * ComponentData singleton and an "openedBooks" preference that holds a stack of opened books as
 * JSON. CreateXMLDoc must set PapyrusConst.APP_XML_PARSER before any lookup without an explicit
 * XmlFile. Instance methods do per-activity setup: screen metrics, analytics, web service URLs,
 * image picking and back navigation between books.
 */
package net.dravafen.papertrell.baselibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.content.CursorLoader;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.dravafen.papertrell.analytics.ContainerHolderSingleton;
import net.dravafen.papertrell.analytics.GoogleAnalyticsTracking;
import net.dravafen.papertrell.analytics.GoogleTagManager;
import net.dravafen.papertrell.baselibrary.librarydb.BookShelfViewModel;
import net.dravafen.papertrell.baselibrary.librarydb.BooksViewModel;
import net.dravafen.papertrell.customviews.ImageCropView;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GPSTracker;
import net.dravafen.papertrell.utils.MyShelfUtils;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Element;
import org.dom4j.Node;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit analytics setup, receiver registration, image-picker result handling and
 * book-stack-aware back navigation.
 */
public class PapyrusBaseLibraryActivity extends FragmentActivity {

	/**
	 * Set to this activity in onCreate before any setup helper reads it.
	 */
	protected Context mContext;
	/**
	 * Static, so one value is shared by every activity instance in the process.
	 */
	public static String selectedBookLocation = null;
	private HashMap<String, String> mapProperties = new HashMap<String, String>();
	TagManager mTagManager;
	/**
	 * Opened on PAPYRUS_PREFERENCES at the end of onCreate; null before that.
	 */
	public SharedPreferences papyrusPrefs;
	/* file shared prefs */
	public static String PAPYRUS_PREFERENCES = "papyrus.preferences";
	/**
	 * The four constants below are preference keys or file names for download-related state.
	 */
	public static String PAPYRUS_PREFERENCES_FILE_DOWNLOADACTIVITY_ACTIVE = "papyrus.preferences.file.downloadactivity";
	public static String PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS = "papyrus.preferences.file.downloadstatus";
	public static String PAPYRUS_PREFERENCES_FILE_CANCELDOWNLOAD = "papyrus.preferences.file.canceldownload";
	public static String PAPYRUS_PREFERENCES_FILE_DOWNLOADING = "papyrus.preferences.file.downloading";
	
	/* View model */
	public BooksViewModel booksViewModel;
	public BookShelfViewModel bookShelfViewModel;

	/**
	 * Holds the WebView from the most recent executeInComponent call.
	 */
	private static WebView webView = null;
	public static GPSTracker gpsTracker;

	/**
	 * Reads the store type from a string resource; setScreenDimensions compares it to set the
	 * store flags.
	 */
	public static String getAppStoreName(final Context mContext) {
		return mContext.getResources().getString(R.string.curr_app_store_type);
	}

	/**
	 * Returns the name that setConfigProperties saved under "loginActivityName", or an empty
	 * string if none was saved.
	 */
	public static String getLoginClassName(Context mContext) {
		SharedPreferences appConfig = mContext.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
		return appConfig.getString("loginActivityName", "");
	}

	/**
	 * Resolves the component class for instanceID, builds a new instance with its no-arg
	 * constructor, and calls that instance's own executeInComponent(Context, String, Bundle,
	 * WebView) by reflection. Any failure, such as an unknown instance, a missing method or a null
	 * bundle, is caught and only printed, so the caller gets no signal.
	 */
	public static void executeInComponent(final Context contextToExecute, String instanceID, Bundle bundle,
            WebView webviews) {
		try {
			Class currClass = getClassWithInstanceID(instanceID, getXMLFilePath(bundle));

			Utils.Logd("openingclass ", "openingclass :" + currClass.getName());
			// newInstance needs a public no-arg constructor on the resolved class.
			final Object curr = currClass.newInstance();
			if (bundle.containsKey("hashMapExtra"))
				PapyrusConst.HASH_MAP_EXTRA_EXECUTE = (HashMap) bundle.get("hashMapExtra");
			Method method = currClass.getMethod(
					"executeInComponent",
					new Class[] { Context.class, String.class, Bundle.class,
							WebView.class });
			Object args[] = new Object[] { contextToExecute, instanceID, bundle, webviews };
			webView = webviews;
			method.invoke(curr, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like executeInComponent but calls the target's isBookmarked(Context, String, Bundle,
	 * Object) and returns its value. On any failure the fresh plain Object made below is returned,
	 * so callers must check the type of the result.
	 */
	public static Object isBookmarked(final Context contextToExecute, String instanceId, Bundle bundle,
									  Object paramObject) {
		Object result = new Object();
		try {
			Class currClass = getClassWithInstanceID(instanceId, getXMLFilePath(bundle));

			Utils.Logd("openingclass ", "openingclass :" + currClass.getName());
			final Object curr = currClass.newInstance();
			Method method = currClass.getMethod(
					"isBookmarked",
					new Class[] { Context.class, String.class, Bundle.class,
							Object.class });
			Object args[] = new Object[] { contextToExecute, instanceId,
					bundle, paramObject };
			result = method.invoke(curr, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * Finds the component node for sXPath and loads it into the shared ComponentData singleton,
	 * which is also the return value. When sXmlPath is given, a new XMLParser is built for that
	 * file through FileUtils.getSDCardPathOf; otherwise the app-wide parser is used.
	 */
	private  static ComponentData getComponentData(String sXPath,String sXmlPath) {
		Node nCurrComp = null;
		XMLParser xmlParser = null;
		xmlParser = PapyrusConst.APP_XML_PARSER;
		
		if(sXmlPath != null){
			String sExcFilePath = FileUtils.getSDCardPathOf(sXmlPath);
			xmlParser = new XMLParser(sExcFilePath);
		}
		
		
		
		// A cached node is used only if the XPath key and an entry keyed by the current book ID
		// are both present. On a miss, the node is parsed and stored, and a book-ID marker is
		// added with a null value.
		if(mapComponentData.containsKey(sXPath) && mapComponentData.containsKey(PapyrusConst.CURRENT_BOOK_ID)){
			nCurrComp = mapComponentData.get(sXPath);
		}else{
		
			// The parse result may be null when nothing matches; null is cached as well.
			nCurrComp = (Node) xmlParser.parse(sXPath,XPathConstants.NODE);
			mapComponentData.put(sXPath, nCurrComp);
		
			if(!TextUtils.isEmpty(PapyrusConst.CURRENT_BOOK_ID)){
				mapComponentData.put(PapyrusConst.CURRENT_BOOK_ID, null);
			}
		}
		
		String sTmplId = "", sInstId = "", sCompName = "";

		long curr_time = System.currentTimeMillis();
		Element eComp = (Element) nCurrComp;
		// If no element matched, the singleton is returned without being updated, so it still
		// holds the previous component's data.
		if(eComp != null){
			sTmplId = ((eComp.attribute("templateId") != null) ? eComp
					.attribute("templateId").getValue() : "");
			sInstId = ((eComp.attribute("instanceId") != null) ? eComp
					.attribute("instanceId").getValue() : "");
			sCompName = ((eComp.attribute("name") != null) ? eComp.attribute(
					"name").getValue() : "");

			Utils.Logd("time getComponentData diff", "time getComponentData diff : "
					+ (System.currentTimeMillis() - curr_time));
		
			if (nCurrComp != null && sTmplId != null && sInstId != null
					&& sCompName != null && xmlParser != null) {
				ComponentData.getInstance().setComponentData(nCurrComp, sTmplId,
						sInstId, sCompName, xmlParser);

			}
		} 

		return ComponentData.getInstance();
	}
	
	/**
	 * Null bundle or missing "XmlFile" key gives null, which makes getComponentData use the
	 * app-wide parser.
	 */
	private static final String getXMLFilePath(Bundle bundle) {
		if(bundle == null)
			return null;
		return bundle.getString("XmlFile");
		
	}
	

	/**
	 * Resolves the component at xPath, stores it as the current component, logs a "Load" event and
	 * builds an Intent for the template's class with the XPath, instance ID and original bundle as
	 * extras. For example, templateId "AB12" makes getClassName produce the components package,
	 * then Utils.getPackageName("AB"), then ".AB12". Any failure, including a template ID shorter
	 * than two characters, is caught and gives null.
	 */
	public static Intent initIntent(Context context, String xPath, Bundle bObj) {
		Intent intent = null;
		try {
			String sXMLFilePath = getXMLFilePath(bObj);
			ComponentData sComponentData = getComponentData(xPath,sXMLFilePath);
			
			Utils.Logd("_BaseActivity", "initIntent "+xPath +" : " + sXMLFilePath);
			
			// Set before the target activity starts, so it can read its component data from this
			// static field.
			PapyrusConst.CURRENT_COMPONENT_DATA = sComponentData;
			String className = getClassName(sComponentData.getTemplateID());
			Class intentClass = Class
					.forName(className);
			Map<String, String> mapParams = new HashMap<String, String>();
			mapParams.put(
					"Load",
					sComponentData.getTemplateID() + "-"
							+ sComponentData.getInstanceID() + "-"
							+ sComponentData.getComponentName());
			TrackEvent(mapParams, context);
			Utils.Logd("openingclass ", "openingclass :" + intentClass);
			intent = new Intent(context, intentClass);
			intent.putExtra("xpath", xPath);
			intent.putExtra("instnaceId", sComponentData.getInstanceID());
			intent.putExtra("BundleExtra", bObj);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return intent;
	}

	

	/**
	 * Sends params to analytics. Google Analytics receives a full event only when both "eventkey"
	 * and "eventAction" are present; otherwise it gets a fallback event built from the current
	 * book ID and name with the whole map as action. A Tag Manager event with the map's values is
	 * pushed every time. A null map skips all of this but is still logged.
	 */
	public static void TrackEvent( Map<String, String> params, Context context) {
		final GoogleTagManager gtm = new GoogleTagManager(context);
		
		if (params != null) {
			String screenname = params.containsKey("screenname") ? params
					.get("screenname").toString() : "";
			String eventkey = params.containsKey("eventkey") ? params.get(
					"eventkey").toString() : "";
			String eventAction = params.containsKey("eventAction") ? params
					.get("eventAction").toString() : "";
			String eventLabel = params.containsKey("eventLabel") ? params.get(
					"eventLabel").toString() : "";
			long eventvalue = 0;
			try {
				if (params.containsKey("eventValue")) {
					// A non-numeric "eventValue" is printed and leaves the value at 0.
					eventvalue = Long.parseLong(params.get("eventValue"));
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// GTM
			if (PapyrusConst.ENABLE_GOOGLE_ANALYTICS) {
				GoogleAnalyticsTracking gtracking = new GoogleAnalyticsTracking(context);
				if (!TextUtils.isEmpty(eventkey)
						&& !TextUtils.isEmpty(eventAction)) {
					gtracking.setAnalyticsParameters(screenname, eventkey,
							eventAction, eventLabel, eventvalue,
							MBConst.ACCESS_TOKEN);
				} else {
					// Taken by callers such as openNewComponent, whose map is {instanceId:
					// caption} with no event keys.
					gtracking.setAnalyticsParameters(PapyrusConst.CURRENT_BOOK_ID + "-" + "1.0",
							"UNDEFINED", params.toString(),
							PapyrusConst.CURRENT_BOOK_NAME, 0,
							MBConst.ACCESS_TOKEN);
				}

			}

			gtm.pushEvent(PapyrusConst.CURRENT_BOOK_ID + "-"+ "1.0" + " - " + params.values().toString());
			
			Bundle bundle = new Bundle();
			for (Map.Entry<String, String> eachMap : params.entrySet()) {
				bundle.putString(eachMap.getKey(), eachMap.getValue());
			}
		}
		
		Utils.Logv(params + "", "Tracking");
	}
	
	/**
	 * When the bundle carries a non-empty "InternalLink", the UTF-8-decoded link is passed to
	 * CustomWebClient and no component starts. Otherwise, isMainThread builds and starts the
	 * Intent right away. Any other value defers initIntent, which parses XML, to
	 * StartComponentAsynch, which starts the activity once the Intent is ready.
	 */
	public static void startComponent(final Context context, String xPath,Bundle bObj,boolean isMainThread) {

		boolean enableInternalWebview = false;
		/*In app web acceessing*/
		if(bObj != null){
	    	String sInternalLink =  bObj.getString("InternalLink");
		    if(sInternalLink != null && !sInternalLink.equals("")){
		    	enableInternalWebview = true;
		    }else {
		    	sInternalLink = null;
		    }
		    
		    if(enableInternalWebview && sInternalLink != null){
		    	CustomWebClient.getInstance().processUrl(
		    			context, Encoder.utf8Decode(sInternalLink), null, null);
		    	return;
		    }
		}
		
		if(isMainThread){
			Intent intent = initIntent(context, xPath, bObj);
			context.startActivity(intent);
			return;
		}
		// Utils.doExecuteOnExecutor chooses between the thread-pool executor and the default
		// execute() scheduling.
		if(Utils.doExecuteOnExecutor()){
			new StartComponentAsynch(context,xPath,bObj).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			new StartComponentAsynch(context,xPath,bObj).execute();
		}
		
		
	}	
		
	
	public static boolean startActivityWithClassName(final Context context,final String className, final Bundle bObj) 
	{
		return startActivityWithClassName(context,className,bObj,null);
	}
	
	private static boolean isActivityStarted;
	
	/**
	 * Starts the activity named by className in a new task. It copies the bundle as "BundleExtra"
	 * and each map entry as a string extra. A true "CLEAR_ABOVE_ACTIVTY" in the bundle also clears
	 * the task and finishes the calling Activity. A "FROM_LOGIN" key, when the clear key is
	 * absent, adds REFRESH=true. Returns false only for an unknown class name; other exceptions
	 * reach the caller.
	 */
	public static boolean startActivityWithClassName(final Context context,
			final String className, final Bundle bObj,
			HashMap<String, String> mapIntentExtras) {
		// Static field, so concurrent calls share one flag; reset here so a failed lookup returns
		// false.
		isActivityStarted = false;
		try {
			Class intentClass = Class
					.forName(className);
			Intent intent = new Intent(context, intentClass);
			intent.putExtra("BundleExtra", bObj);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (mapIntentExtras != null) {

				Set<String> keys = mapIntentExtras.keySet();
			     Iterator itKey = keys.iterator(); 

			     while (itKey.hasNext()) { 
			          String key = (String)itKey.next(); 
			          String value = mapIntentExtras.get(key);
			          intent.putExtra( key,  value ) ;
			     } 
			}
			if (bObj != null && bObj.containsKey("CLEAR_ABOVE_ACTIVTY")) {
				boolean clearTop = bObj.getBoolean("CLEAR_ABOVE_ACTIVTY");
				if (clearTop) {
					// setFlags replaces the NEW_TASK flag set above, so NEW_TASK is repeated here
					// alongside CLEAR_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
					if (context instanceof Activity) {
						((Activity) context).finish();
					}
				} else {
					context.startActivity(intent);
				}
			} else {
				if (bObj != null && bObj.containsKey("FROM_LOGIN")) {
					intent.putExtra("REFRESH", true);
					
				}
				context.startActivity(intent);
			}
			isActivityStarted = true;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return isActivityStarted;
	}
	
	/**
	 * Starts the component for instanceId with its XPath and bundle as extras. A "hashMapExtra"
	 * entry "switchtocomponent" parsed as true sets CLEAR_TOP and finishes the calling Activity;
	 * otherwise the Intent gets NEW_TASK. Any exception, including a null bundle reaching
	 * containsKey, returns false.
	 */
	public static boolean startComponenetWithInstanceID(Context context,String instanceId,Bundle bObj){
		try {
			String sXPath = "/app/components/component[@instanceId='"+instanceId+"']";
			Boolean isToclosePreviousActivity = false;
			Class intentClass = getClassWithInstanceID(instanceId, getXMLFilePath(bObj));
			Intent intent = new Intent(context,intentClass);
			intent.putExtra("xpath", sXPath);
			intent.putExtra("BundleExtra", bObj);
			if(bObj.containsKey("hashMapExtra")){
				HashMap<String,String> hashMapExtra = (HashMap<String,String>)bObj.get("hashMapExtra"); 
				
				if(hashMapExtra != null && hashMapExtra.containsKey("switchtocomponent") && Boolean.parseBoolean(hashMapExtra.get("switchtocomponent").toString())){
					isToclosePreviousActivity = true;
				}else{
					isToclosePreviousActivity = false;
				}
				
			}

				if(isToclosePreviousActivity){

					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if(context instanceof Activity){
						((Activity)context).finish();
					}
				
				}else{
					intent.setFlags(Intent.  FLAG_ACTIVITY_NEW_TASK);
				}
			
			
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Builds the instance-ID XPath, makes that component current, and maps its templateId to a
	 * class. A missing class throws ClassNotFoundException to the caller.
	 */
	private static Class getClassWithInstanceID(String instanceID,
			String sXMLFilePath) throws ClassNotFoundException {
		String sXPath = "/app/components/component[@instanceId='" + instanceID
				+ "']";
		ComponentData sComponentData = getComponentData(sXPath, sXMLFilePath);
		Utils.Logd("_BaseActivity", "getClassWithInstanceID "+sXPath +" : " + sXMLFilePath);
		PapyrusConst.CURRENT_COMPONENT_DATA = sComponentData;
		String className = getClassName(sComponentData.getTemplateID());
		return Class.forName(className);
	}
	/**
	 * Class name is the fixed components package, then the package segment Utils.getPackageName
	 * derives from the first two characters of templateID, then templateID itself.
	 */
	public static String getClassName(String templateID) {
		return "net.dravafen.papertrell.components."
				+ Utils.getPackageName(templateID.substring(0, 2)) + "."
				+ templateID;
	}

	/**
	 * Reads the start instance ID from the app root's "start" attribute and saves it with
	 * Utils.storeBookStartID. It reloads the global properties, makes the start component current
	 * and returns its ComponentProperties rows. startHomeComponent expects this list to have at
	 * least one entry.
	 */
	public static ArrayList<HashMap<String ,String>> getHomeComponentProperties(final Context context)
			throws XPathExpressionException {
		ArrayList<HashMap<String ,String>> list = null;
		String sInstID = (String) PapyrusConst.APP_XML_PARSER
				.parse("/app/@start", XPathConstants.STRING);
		Utils.storeBookStartID(context,sInstID);
		parseGlobalProperties();
		PapyrusConst.CURRENT_COMPONENT_DATA = getComponentData(
				"/app/components/component[@instanceId='" + sInstID + "']",null);
		Utils.Logd("_BaseActivity", "getHomeComponentProperties /app/components/component[@instanceId='" + sInstID + "'] : null");
		list = DataProcessor.parseProperties(PapyrusConst.CURRENT_COMPONENT_DATA.getComponentNode(), "ComponentProperties", "/sections/section[@name='ComponentProperties']/properties");
		return list;
	}
	
	/**
	 * Returns the templateId of the component named by the "Action" of the first MainSection
	 * object of the start component. That Action value is used directly as an XPath. Gives an
	 * empty string when there are no objects.
	 */
	public static String getStartingComponent(final Context context)
			throws XPathExpressionException {
		String sInstanceID = (String) PapyrusConst.APP_XML_PARSER.parse(
				"/app/@start",XPathConstants.STRING);
		if (sInstanceID != null) {
			ArrayList<HashMap<String, String>> mapList;
			mapList = DataProcessor
					.parseProperties(
							"/sections/section[@name='MainSection']/objects",
							getComponentData("/app/components/component[@instanceId='"
									+ sInstanceID + "']",null));
			Utils.Logd("_BaseActivity", "getStartingComponent /app/components/component[@instanceId='"
							+ sInstanceID + "'] : null");
			if (mapList != null && mapList.size() > 0) {
				if (mapList.get(0) != null) {
					ComponentData comp = getComponentData(mapList.get(0).get(
							"Action"),null);
					
					Utils.Logd("_BaseActivity", "getStartingComponent "+ mapList.get(0).get(
							"Action") +" : null");
					return comp.getTemplateID();
				}
			}

		}
		return "";
	}

	/**
	 * Resets the global properties before applying the first row, so values from a previous book
	 * never survive when this book has no GlobalProperties section.
	 */
	private static void parseGlobalProperties() {
		ArrayList<HashMap<String, String>> mapList;
		Node globPropNodelist;
		globPropNodelist = (Node) PapyrusConst.APP_XML_PARSER.parse(
				"/app/sections/section[@name= 'GlobalProperties']",
				XPathConstants.NODE);
		mapList = DataProcessor.parsePropertiesFromNode(globPropNodelist);
		GlobalProperties.getInstane().resetGlobalProperties();
		if(mapList != null && mapList.size()>0){
			HashMap<String, String> globalProperties = mapList.get(0);
			GlobalProperties.getInstane().setGlobalProperties(globalProperties);			
		}
	}

	/**
	 * Clears the node cache, then appends the current book to the "openedBooks" JSON stack. Each
	 * call adds an entry, even for a book already on the stack. It then chooses the first screen:
	 * a visible "SplashScreen" opens the splash class; otherwise an AutoClick button is opened;
	 * otherwise the current component is started asynchronously. An empty list or a failure is
	 * caught and printed.
	 */
	public static void startHomeComponent(Context context, ArrayList<HashMap<String ,String>> homeComponentProperties) {
		try {
			// Clearing keeps nodes cached for a previous book from being served for the new one.
			mapComponentData.clear();
			final String splashScreenVisibility=homeComponentProperties.get(0).get("SplashScreen");
			Map<String, String> params = new HashMap<String, String>();
			params.put("bookId",PapyrusConst.CURRENT_BOOK_ID);
			params.put("bookName",PapyrusConst.APP_NAME);
			SharedPreferences openedBooks = context.getSharedPreferences("openedBooks", Context.MODE_PRIVATE);
			String openedBookString = openedBooks.getString("booksJsonArray", "[]");
			JSONArray bookArray = new JSONArray(openedBookString);		
			JSONObject bookObject=new JSONObject();
			bookObject.put("BookId", PapyrusConst.CURRENT_BOOK_ID);
			bookObject.put("Bookname", PapyrusConst.APP_NAME);		
			bookObject.put("DownloadedChecksum", PapyrusConst.CURRENT_BOOK_CHECKSUM);
			bookArray.put(bookObject);
		
			openedBookString = bookArray.toString();
			SharedPreferences.Editor editor = context.getSharedPreferences("openedBooks",Context.MODE_PRIVATE).edit();
			editor.putString("booksJsonArray", openedBookString );
			// commit writes synchronously, so onBackPressed and restoreAppDetails see the new
			// stack right away.
			editor.commit();
			String sXPath = "/app/components/component[@instanceId='"
					+ PapyrusConst.CURRENT_COMPONENT_DATA.getInstanceID() + "']";
			if(splashScreenVisibility != null && splashScreenVisibility.toLowerCase().equals("visible")){
				Class intentClass = Class
						.forName("net.dravafen.papertrell.components.homescreen.PapyrusBookSplash");
				
				Intent intent = new Intent(context, intentClass);
				intent.putExtra("xpath", sXPath);				
				context.startActivity(intent);
				
			}else{
				HashMap<String, String> map  = parseHomeScreenButtons();
				
				if (map != null){
					String sParmas = map.get("ActionParameters");
					String sInternalLink = map.get("InternalLink");
					String sAction = map.get("Action");
					String sCaption = map.get("Caption");
					String sXMLFile = map.get("XmlFile");
					// Caption is cut to 28 characters on tablets and 18 on phones before it is
					// tracked.
					sCaption = net.dravafen.papertrell.utils.TextUtils.addDotOnLengthExceeds(sCaption, PapyrusConst.IS_TABLET ? 28 : 18);
				
					openNewComponent(context, sCaption, sAction, sParmas, sInternalLink, sXMLFile);
				}else{
					startComponent(context, sXPath,null,false);
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Logs a click event keyed by the current instance ID and starts sAction asynchronously. Its
	 * parameters, internal link and XML file go in the bundle that startComponent and
	 * getXMLFilePath read.
	 */
	protected static void openNewComponent(Context mContext, String sCaption,
			String sAction, String sParmas, String sInternalLink,String sXMLFilePath) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(PapyrusConst.CURRENT_COMPONENT_DATA.getInstanceID(),
				sCaption);
		TrackEvent(params, mContext);
		Bundle bObj = new Bundle();
		bObj.putString("ActionParameters", sParmas);
		bObj.putString("InternalLink", sInternalLink);
		bObj.putString("XmlFile", sXMLFilePath);
		startComponent(mContext, sAction, bObj,false);
		
	}

	/**
	 * Node cache keyed by XPath. It is cleared by startHomeComponent, and its book-ID marker is
	 * checked by getComponentData.
	 */
	private static HashMap<String, Node> mapComponentData = new HashMap<String, Node>();
	/**
	 * Returns the first object with AutoClick=true, searching MainSection first and then AppBar,
	 * or null if none has it or there is no current component. Boolean.parseBoolean treats a
	 * missing or non-"true" value as false.
	 */
	public static HashMap<String, String> parseHomeScreenButtons() {
		ArrayList<HashMap<String ,String>> mapList = null;
		
		HashMap<String, String> comp = null;
		Boolean autoButtonClick = false;
	if(PapyrusConst.CURRENT_COMPONENT_DATA != null){
		mapList  = DataProcessor.parseProperties(
				"/sections/section[@name='MainSection']/objects", PapyrusConst.CURRENT_COMPONENT_DATA);
		
			if(mapList != null){
				for (HashMap<String ,String> temp : mapList) {
					autoButtonClick = Boolean.parseBoolean(temp.get("AutoClick"));
					if (autoButtonClick) {
						comp = temp;
						break;
					}
				}
			}
			if(!autoButtonClick){
				mapList  = DataProcessor.parseProperties(
						"/sections/section[@name='AppBar']/objects", PapyrusConst.CURRENT_COMPONENT_DATA);
				if(mapList != null){
					for (HashMap<String ,String> temp : mapList) {
						autoButtonClick = Boolean.parseBoolean(temp.get("AutoClick"));
						if (autoButtonClick) {
							comp = temp;
							break;
						}
					}
				}
			}
			
		}
		
			
		

		return comp;
	}

	/**
	 * Replaces the app-wide parser and records the XML location. Every later lookup without an
	 * explicit XmlFile uses this document. A parse failure is only printed and leaves the previous
	 * parser in place.
	 */
	public static void CreateXMLDoc(String xmlLocation) {
		try {

			
			Utils.Logd("_BaseActivity", xmlLocation);
			PapyrusConst.CURR_BOOK_XML_LOC = xmlLocation;

			PapyrusConst.APP_XML_PARSER = new XMLParser(xmlLocation);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates or resolves the Books, BookShelf and image-cache folders and the base path, then has
	 * MyShelfUtils check the bookshelf path. It must run before the delete helpers, which read
	 * PAPYRUS_BASE_DIRECTORY.
	 */
	public static void createBaseDirectory(Context base) {
		Utils.Logv("Subscription_check", "Subscription_check_createBaseDirectory");
		PapyrusConst.PAPYRUS_BASE_DIRECTORY = FileUtils.createDirectory(base,
				null, "Books");
		PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY = FileUtils
				.createDirectory(base, null, "BookShelf");
		PapyrusConst.CACHE_IMAGE_DIR = FileUtils.createDirectory(base, null,
				"cacheImageDir");
		PapyrusConst.APP_BASE_PATH = FileUtils.createDirectory(base, null, "");
		new MyShelfUtils().checkBookShelfPath();

	}
	
	

	/**
	 * Deletes the Books base directory except exceptFolder; the other two arguments are not read.
	 */
	public static void deleteBaseDirectory(String exceptFolder,
			String bookShelfExceptFolder, String bookLibraryExceptFolder) {
		FileUtils.deleteDir(
				new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY),
				new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY), exceptFolder);
	}

	/**
	 * An empty bookShelfExceptFolder deletes the whole title folder; otherwise only that subfolder
	 * under the title is deleted. A null argument throws at equalsIgnoreCase.
	 */
	public static void deleteTitleDirectory(String titlefolder,
			String bookShelfExceptFolder) {
		if (!bookShelfExceptFolder.equalsIgnoreCase("")) {
			FileUtils.deleteTitleDir(
					new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/"
							+ titlefolder + "/" + bookShelfExceptFolder), new File(
							PapyrusConst.PAPYRUS_BASE_DIRECTORY));
		} else {
			FileUtils.deleteTitleDir(
					new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/"
							+ titlefolder), new File(
							PapyrusConst.PAPYRUS_BASE_DIRECTORY));
		}
	}
	
	/**
	 * Works under internal app storage rather than the Books base directory and does nothing when
	 * the target folder is absent.
	 */
	public static void deleteTitleDirectory(String titlefolder,
			String exceptFolder, Context context) {
		String dirPath = context.getFilesDir().getAbsolutePath();
		File deleteFolder = new File(dirPath + File.separator + titlefolder
				+ File.separator + exceptFolder);
		if (deleteFolder.exists()) {
			FileUtils.deleteTitleDir(
					deleteFolder,
					new File(dirPath + File.separator + titlefolder
							+ File.separator));

		}
	}

	/**
	 * From API 26 every receiver registered through this activity gets RECEIVER_NOT_EXPORTED, so
	 * broadcasts from other apps are not delivered to it.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 26) {
			return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			return super.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// mContext must be set first because setUpGoogleAnalytics reads resources through it.
		mContext = this;
		booksViewModel = ViewModelProviders.of(this).get(BooksViewModel.class);
		bookShelfViewModel = ViewModelProviders.of(this)
				.get(BookShelfViewModel.class);
		super.onCreate(savedInstanceState);
		setUpGoogleAnalytics();
		setUpGoogleTagManager();
		papyrusPrefs = getSharedPreferences(PAPYRUS_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	/**
	 * Caches the resource flag in PapyrusConst.ENABLE_GOOGLE_ANALYTICS, which TrackEvent checks on
	 * every event.
	 */
	private void setUpGoogleAnalytics() {
		PapyrusConst.ENABLE_GOOGLE_ANALYTICS = mContext.getResources()
				.getBoolean(R.bool.enableGoogleAnalytics);
		if (PapyrusConst.ENABLE_GOOGLE_ANALYTICS) {
			new GoogleAnalyticsTracking(mContext);
		}
	}

	/**
	 * Starts loading the Tag Manager container and pushes the "BASE LIBRARY" screen events
	 * straight away, without waiting for the container to load.
	 */
	private void setUpGoogleTagManager() {
		TagManager tagManager = TagManager.getInstance(this);

		// Modify the log level of the logger to print out not only
		// warning and error messages, but also verbose, debug, info messages.
		tagManager.setVerboseLoggingEnabled(true);

		PendingResult<ContainerHolder> pending = tagManager
				.loadContainerPreferNonDefault(
						getResources().getString(
								R.string.google_tag_mager_key),
						R.raw.gtm_default);

		// The onResult method will be called as soon as one of the following
		// happens:
		// 1. a saved container is loaded
		// 2. if there is no saved container, a network container is loaded
		// 3. the request times out.
		ResultCallback<ContainerHolder> callback = new ResultCallback<ContainerHolder>() {
			@Override
			public void onResult(ContainerHolder containerHolder) {
				// The holder is stored before its status is checked, so the singleton receives
				// failed holders too.
				ContainerHolderSingleton
						.setContainerHolder(containerHolder);
				containerHolder.getContainer();
				if (!containerHolder.getStatus().isSuccess()) {
					Utils.Loge("GoogleTagManager", "failure loading container");
					return;
				}
			}
		};
		// If nothing loads within 2000 ms, the callback runs with a timed-out result.
		pending.setResultCallback(callback, 2000, TimeUnit.MILLISECONDS);

		DataLayer dataLayer = TagManager.getInstance(mContext).getDataLayer();
		dataLayer.push(DataLayer.mapOf("event", "screenVisible", "screenName",
				"BASE LIBRARY"));
		dataLayer.push(DataLayer.mapOf("screenName", "BASE LIBRARY"));

	}

	/**
	 * Request codes passed when the camera or gallery is launched; onActivityResult uses them to
	 * tell the two results apart.
	 */
	public static int REQUEST_CAMERA = 10, SELECT_FILE = 20;
	public static final int PERMISSION_REQUEST_CODE = 101;

	/**
	 * Both picker results end in ImageCropView: the camera's "data" extra bitmap is shown as is,
	 * and the gallery URI is resolved to a file path and downsampled first. Any result other than
	 * RESULT_OK is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CAMERA) {
				Bundle extras = data.getExtras();
				Bitmap bitmap = (Bitmap) extras.get("data");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
				showCropView(bitmap);
			} else if (requestCode == SELECT_FILE) {
				Uri selectedImageUri = data.getData();
				String[] projection = { MediaStore.MediaColumns.DATA };
				CursorLoader cursorLoader = new CursorLoader(this,
						selectedImageUri, projection, null, null, null);
				// loadInBackground runs synchronously on the calling thread here; the cursor is
				// closed before decoding.
				Cursor cursor = cursorLoader.loadInBackground();
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				cursor.moveToFirst();
				String selectedImagePath = cursor.getString(column_index);
				cursor.close();
				decodeSelectedImage(selectedImagePath);
			}

		}
	}
	

	/**
	 * Codes 100 and 200 retry the camera or gallery launch once permission is granted, and show a
	 * toast on denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		Utils.Logd("asdasdas", "asdasdasdasd" + requestCode);
		try {
			switch (requestCode) {
			case 100:
				// If request is cancelled, the result arrays are empty.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Utils.startCamera(mContext);
				} else {
					Toast.makeText(mContext, "Permision Denied by user",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 200:
				// If request is cancelled, the result arrays are empty.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Utils.startGallery(mContext);
				} else {
					Toast.makeText(mContext, "Permision Denied by user",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		} catch (Exception e) {
			Utils.Logd("asdasdas", "asdasdasdasd" + e.getLocalizedMessage());
		}
	}

	/* method to decode a bitmap coming from gallery */
	private void decodeSelectedImage(String selectedImagePath) {
		// The first decode reads only the bounds. The scale then doubles while both halved sides
		// stay at least 200 px. Example: 1000x800 goes to scale 2 (500x400), then scale 4
		// (250x200), then stops because 125 < 200, so the bitmap decodes at about 250x200.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(selectedImagePath, options);
		int scale = 1;
		while (options.outWidth / scale / 2 >= 200
				&& options.outHeight / scale / 2 >= 200) {
			scale *= 2;
		}
		options.inSampleSize = scale;
		options.inJustDecodeBounds = false;
		Bitmap image = BitmapFactory.decodeFile(selectedImagePath, options);
		showCropView(image);
	}

	private void showCropView(Bitmap bitMap) {
		ImageCropView cropView = new ImageCropView(mContext, bitMap);
		cropView.showCropView();

	}

	/**
	 * Copies the running SDK level into PapyrusConst.DEVICE_API_LEVEL.
	 */
	public void setCurrentBuildVersion() {
		PapyrusConst.DEVICE_API_LEVEL = Build.VERSION.SDK_INT;
	}

	/**
	 * Saves the login activity name that getLoginClassName later returns; commit writes it before
	 * returning.
	 */
	public void setConfigProperties(Context context, String loginActivityName) {
		SharedPreferences appConfig = context.getSharedPreferences(
				"appConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appConfig.edit();
		editor.putString("loginActivityName", loginActivityName);
		editor.commit();

	}

	/**
	 * Logs native heap size, free heap and the process memory totals.
	 */
	public void initMemory() {
		Utils.Logd("::::getNativeHeapSize :: " + Debug.getNativeHeapSize(),
				"logmemory");
		Utils.Logd(
				"::::getNativeHeapFreeSize :: " + Debug.getNativeHeapFreeSize(),
				"logmemory");
		Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memInfo);
		final String msg = String.format(
				"Memory: Pss=%.2f KB, Private=%.2f KB, Shared=%.2f KB",
				memInfo.getTotalPss() / 1024.0,
				memInfo.getTotalPrivateDirty() / 1024.0,
				memInfo.getTotalSharedDirty() / 1024.0);
		Utils.Logd("::::logmemmsg::::: " + msg, "logmemmsg");
	}

	public void showMessage(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}		

	/**
	 * Only on a home component: clears the app font path, then either shows the exit dialog in
	 * standalone mode or pops the top book from the "openedBooks" stack and makes the book below
	 * it current before going back. Example: stack [A, B] becomes [A], and A's ID, name and
	 * checksum are restored, its directories recreated and its app.xml reloaded. Any exception
	 * falls back to the default back behaviour.
	 */
	@Override
	public void onBackPressed() {
		try {

			boolean sShowPrevView = standAloneConfirmExit();
			if (sShowPrevView) {
				GlobalProperties.getInstane().setAppFontPath("");

				if (PapyrusConst.IS_STANDALONE_APP) {

					new ExitAlertDIalog(mContext).show();
				} else {
					SharedPreferences openedBooks = mContext.getSharedPreferences("openedBooks", Context.MODE_PRIVATE);
					String openedBookString = openedBooks.getString("booksJsonArray", "[]");
					JSONArray bookArray = new JSONArray(openedBookString);
					// With zero or one book there is nothing below to restore, so the default back
					// runs without changing the stack.
					if(bookArray.length() <= 1){
						super.onBackPressed();
						} else {

							if(bookArray.length() == 1) {
								super.onBackPressed();
							} else {
								JSONArray tempArray = new JSONArray();
								for(int i=0; i<bookArray.length() - 1; i++) {
									tempArray.put(bookArray.getJSONObject(i));
								}
								SharedPreferences.Editor editor = mContext.getSharedPreferences("openedBooks",Context.MODE_PRIVATE).edit();
								editor.putString("booksJsonArray", tempArray.toString());
								editor.commit();

								JSONObject lastOpenedBook = new JSONObject();
								lastOpenedBook = tempArray.getJSONObject(tempArray.length() - 1);
								PapyrusConst.CURRENT_BOOK_ID = lastOpenedBook.getString("BookId");
								PapyrusConst.CURRENT_BOOK_NAME = lastOpenedBook.getString("Bookname");
								PapyrusConst.APP_NAME = lastOpenedBook.getString("Bookname");
								PapyrusConst.CURRENT_BOOK_CHECKSUM = lastOpenedBook.optString("DownloadedChecksum");
								PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = PapyrusConst.CURRENT_BOOK_CHECKSUM;
								createBaseDirectory(mContext);
								CreateXMLDoc(FileUtils.getSDCardPathOf("app.xml"));
								super.onBackPressed();
							}
						}

				}
			} else {
			super.onBackPressed();
		}
	} catch (Exception e) {
		super.onBackPressed();
	}
	}

	/**
	 * True when this activity's simple class name matches any entry in
	 * PapyrusConst.HOME_COMPONENT_NAMES, ignoring case.
	 */
	private boolean standAloneConfirmExit() {
		boolean showPrevView = false;
		try {
			for (int i = 0; i < PapyrusConst.HOME_COMPONENT_NAMES.length; i++) {
				if (mContext.getClass().getSimpleName().equalsIgnoreCase(
						PapyrusConst.HOME_COMPONENT_NAMES[i])) {
					showPrevView = true;
					return showPrevView;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return showPrevView;
	}

	/**
	 * Session start and end calls are paired with onStart and onStop; both static methods have
	 * empty bodies.
	 */
	protected void onStart() {
		super.onStart();
		startFlurrySession(this, PapyrusConst.FLURRY_KEY);
	}

	protected void onStop() {
		super.onStop();
		endFlurrySession(this);
	}

	public static void startFlurrySession(Context mContext, String key) {
	}

	public static void endFlurrySession(Context mContext) {
	}

	/**
	 * Returns the "name" attribute of the component with that instance ID. A missing component or
	 * attribute throws NullPointerException to the caller.
	 */
	public String getTemplateName(String sInstId) {
		String templateName = "";
		String sXPath = "/app/components/component[@instanceId='" + sInstId
				+ "']";
		Element eComp;
		eComp = (Element) PapyrusConst.APP_XML_PARSER.parse(sXPath,
				XPathConstants.NODE);
		templateName = eComp.attribute("name").getValue();
		return templateName;
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onDestroy() {

		try {
			super.onDestroy();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the fullscreen window flag to hide the status bar; it does nothing when
	 * PapyrusConst.IS_KINDLE is set.
	 */
	public void hideStatusBar() {
		if (PapyrusConst.IS_KINDLE) {
			return;
		}
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
	}

	/**
	 * Clears only the fullscreen bit and keeps the other window flags.
	 */
	public void showStatusBar() {
		if (PapyrusConst.IS_KINDLE) {
			return;
		}
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
	}

	public void setAppPackageName(Context context) {
		PapyrusConst.APP_PACKAGE_NAME = context.getApplicationContext()
				.getPackageName();
	}

	/**
	 * Fills the PapyrusConst display fields that layout code reads. They are the density flags and
	 * ratio, the short and long screen sides, the tablet, small-screen and rotation flags, the
	 * book thumbnail size, the store flags and the image suffix. restoreAppDetails calls it again
	 * after a restore.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setScreenDimensions() {

		((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Low, medium and high densities map to ratios 3, 4 and 6; xhigh and any other density use
		// the minimum of 6.
		switch (dm.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			PapyrusConst.IS_LOW_RESOLUTION = true;
			PapyrusConst.SCREEN_DENSITY_RATIO = 3;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			PapyrusConst.IS_MEDIUM_RESOLUTION = true;
			PapyrusConst.SCREEN_DENSITY_RATIO = 4;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			PapyrusConst.IS_HIGH_RESOLUTION = true;
			PapyrusConst.SCREEN_DENSITY_RATIO = 6;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			PapyrusConst.IS_EXTRA_HIGH_RESOLUTION = true;
			// min ratio
			PapyrusConst.SCREEN_DENSITY_RATIO = 6;
			break;
		default:
			PapyrusConst.IS_DEFAULT_RESOLUTION = true;
			// min ratio
			PapyrusConst.SCREEN_DENSITY_RATIO = 6;
			break;

		}

		PapyrusConst.SCREEN_DENSITY = dm.densityDpi;
		PapyrusConst.DISPLAY_DENSITY = dm.density;

		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;

		// SCREEN_WIDTH is always the shorter side. Example: a 1920x1080 landscape display stores
		// width 1080 and height 1920, so later thresholds do not depend on orientation.
		if (screenWidth > screenHeight) {
			PapyrusConst.SCREEN_WIDTH = screenHeight;
			PapyrusConst.SCREEN_HEIGHT = screenWidth;
		} else {
			PapyrusConst.SCREEN_WIDTH = screenWidth;
			PapyrusConst.SCREEN_HEIGHT = screenHeight;
		}

		PapyrusConst.IS_TABLET = DisplayUtils.isTabletDevice(mContext);

		Utils.Logd("screen dimension", "screen MANUFACTURER :: " + Build.MANUFACTURER);
		Utils.Logd("screen dimension", "screen MODEL :: " + Build.MODEL);
		Utils.Logd("screen dimension", "screen SCREEN_DENSITY :: " + PapyrusConst.SCREEN_DENSITY);
		Utils.Logd("screen dimension", "screen DISPLAY_DENSITY :: " + PapyrusConst.DISPLAY_DENSITY);
		String appstoreName = getAppStoreName(mContext);

		// IS_KINDLE comes from the device manufacturer string, while IS_NOOK comes from the
		// configured store name.
		if (Build.MANUFACTURER.toString().equalsIgnoreCase("Amazon")) {
			PapyrusConst.IS_KINDLE = true;
		} else {
			PapyrusConst.IS_KINDLE = false;
		}

		PapyrusConst.IS_NOOK = (appstoreName.equalsIgnoreCase("nook")) ? true
				: false;
		Utils.Logd("screen dimension is kindle? " + PapyrusConst.IS_KINDLE, "screen dimension is kindle");

		// Thumbnail size steps by short side: under 300 px gives 87x97, under 480 gives 117x130,
		// and anything wider gives 163x181.
		if (PapyrusConst.SCREEN_WIDTH < 300) {
			PapyrusConst.BOOK_IMG_WIDTH = 87;
			PapyrusConst.BOOK_IMG_HEIGHT = 97;
		} else if (PapyrusConst.SCREEN_WIDTH < 480) {
			PapyrusConst.BOOK_IMG_WIDTH = 117;
			PapyrusConst.BOOK_IMG_HEIGHT = 130;
		} else {
			PapyrusConst.BOOK_IMG_WIDTH = 163;
			PapyrusConst.BOOK_IMG_HEIGHT = 181;
		}
		PapyrusConst.IS_SMALL_SCREEN = (PapyrusConst.SCREEN_HEIGHT <= 500) ? true
				: false;

		Utils.Logd("screen dimension original width" + PapyrusConst.SCREEN_WIDTH, "screen dimension");
		Utils.Logd("screen dimension original height" + PapyrusConst.SCREEN_HEIGHT, "screen dimension");

		// Rotation is allowed only on tablets whose short side is at least 650 px, and never for
		// the blackberry store type checked below.
		if (!DisplayUtils.isTabletDevice(mContext)) {
			PapyrusConst.ALLOW_SCREEN_ROTATION = false;
		} else {
			PapyrusConst.ALLOW_SCREEN_ROTATION = true;
			if (PapyrusConst.SCREEN_WIDTH < 650) {
				PapyrusConst.ALLOW_SCREEN_ROTATION = false;
			}
		}

		if (getResources().getString(R.string.curr_app_store_type).equals(
				getResources().getString(R.string.app_store_type_blackberry))) {
			PapyrusConst.ALLOW_SCREEN_ROTATION = false;
		}

		PapyrusConst.IS_DEBUG_MODE = getResources().getBoolean(
				R.bool.isDebugMode);
		PapyrusConst.IS_BLACKBERRY = getResources()
				.getString(R.string.curr_app_store_type)
				.equals(getResources().getString(
						R.string.app_store_type_blackberry)) ? true : false;

		// Suffix index by density: up to low uses 1, up to high uses 0, up to xhigh uses 2, and
		// higher uses 3. PapyrusConst.ARR_IMAGE_SUFFIXES must therefore hold at least four
		// entries.
		if (PapyrusConst.SCREEN_DENSITY <= DisplayMetrics.DENSITY_LOW) {

			PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES
					.get(1);

		} else if (PapyrusConst.SCREEN_DENSITY <= DisplayMetrics.DENSITY_MEDIUM) {

			PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES
					.get(0);

		} else if (PapyrusConst.SCREEN_DENSITY <= DisplayMetrics.DENSITY_HIGH) {

			PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES
					.get(0);

		} else if (PapyrusConst.SCREEN_DENSITY <= DisplayMetrics.DENSITY_XHIGH) {

			PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES
					.get(2);

		} else {

			PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES
					.get(3);

		}

		Utils.Logd("screen dimension", "screen dimension current image suffix :" + PapyrusConst.CURR_IMAGE_SUFFIX);

		PapyrusConst.layoutHeights = new LayoutHeights();

	}

	/**
	 * Rebuilds static state after the process is recreated. It takes the top book from the
	 * "openedBooks" stack and then reinitialises device ID, URLs, book details, XML parser,
	 * credentials, screen metrics, directories and the current component, in that order. Returns
	 * early if the bundle is null or the stack is empty. A JSON error is printed and the rest
	 * still runs.
	 */
	protected void restoreAppDetails(Bundle bObj, Context context) {

		if (bObj == null) {
			return;
		}
		try {
			Utils.Logd("restore", "restoring app details");
			SharedPreferences openedBooks = mContext.getSharedPreferences("openedBooks", Context.MODE_PRIVATE);
			String openedBookString = openedBooks.getString("booksJsonArray", "[]");
			JSONArray bookArray = new JSONArray(openedBookString);
			if(bookArray.length() < 1) return;
			JSONObject lastOpenedBook = new JSONObject();
			lastOpenedBook = bookArray.getJSONObject(bookArray.length()-1);
			PapyrusConst.CURRENT_BOOK_ID = lastOpenedBook.getString("BookId");
			PapyrusConst.APP_NAME = lastOpenedBook.getString("Bookname");
			PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		PapyrusConst.DEVICE_UNITQUE_ID = DisplayUtils.getDeviceUniqueId(mContext);
		setWebserviceURL(context);
		// Its returned instance ID selects the component restored as current at the end.
		String instId = Utils.setCurrBookDetails(context);
		CreateXMLDoc(PapyrusConst.CURR_BOOK_XML_LOC);
		SharedPreferences preferences = getSharedPreferences(
				"SharedPreference", Context.MODE_PRIVATE);
		PapyrusConst.USERNAMEPASSWORD = preferences.getString(
				"usernamepassword", "");
		setScreenDimensions();
		setCurrentBuildVersion();
		createBaseDirectory(mContext);
		PapyrusConst.layoutHeights = new LayoutHeights();
		PapyrusConst.CURRENT_COMPONENT_DATA = getComponentData(
				"/app/components/component[@instanceId='" + instId + "']",null);
		
		Utils.Logd("_BaseActivity", "restoreAppDetails /app/components/component[@instanceId='" + instId + "'] : null");

	}
	/**
	 * Picks default service URLs by build: a non-debug build or a live build type gets the live
	 * set; otherwise the staging or dev set follows the build type. Any other build type leaves
	 * the current URLs unchanged.
	 */
	public void setWebserviceURL(Context mContext) {
		SharedPreferences preferences = mContext.getSharedPreferences(
				"SharedPreference", Context.MODE_PRIVATE);
		Resources res = getResources();
		String buidType = res.getString(R.string.build_type);
		String holderDefaultWebServiceUrl = "";
		String mblurbDefaultServiceUrl = "";
		String mblurbDefaultRegisterUrl = "";
		
		if (!res.getBoolean(R.bool.isDebugMode)
				|| buidType.equals(res.getString(R.string.build_type_live))) {
			//live
			holderDefaultWebServiceUrl = "https://api.bookhost.example/Applications/";
			mblurbDefaultServiceUrl = "https://api.bookhost.example/";
			mblurbDefaultRegisterUrl = "https://api.bookhost.example/";
			storeWebServiceUrl(preferences, holderDefaultWebServiceUrl,
					mblurbDefaultServiceUrl, mblurbDefaultRegisterUrl);

		} else {
			if (buidType.equals(res.getString(R.string.build_type_staging))) {
				// staging
				holderDefaultWebServiceUrl = "http://stagingapi.bookhost.example/Applications/";
				mblurbDefaultServiceUrl = "http://stagingmblurb.bookhost.example:81/";
				mblurbDefaultRegisterUrl = "http://stagingmblurb.bookhost.example:81/";

				storeWebServiceUrl(preferences, holderDefaultWebServiceUrl,
						mblurbDefaultServiceUrl, mblurbDefaultRegisterUrl);

			} else if (buidType.equals(res.getString(R.string.build_type_dev))) {
				// development
				holderDefaultWebServiceUrl = "http://192.168.2.35/Applications/";
				mblurbDefaultServiceUrl = "http://203.0.113.10:81/";
				mblurbDefaultRegisterUrl = "http://203.0.113.10:81/";
				storeWebServiceUrl(preferences, holderDefaultWebServiceUrl,
						mblurbDefaultServiceUrl, mblurbDefaultRegisterUrl);

			}
		}
	}
	
	/**
	 * Saved preferences under "server", "mblurbService" and "mblurbRegister" override the defaults
	 * passed in; the defaults apply only when a key is absent.
	 */
	private void storeWebServiceUrl (SharedPreferences mySharedPreferences,String holderDefaultWebServiceUrl , String mblurbDefaultServiceUrl,
			String mblurbDefaultRegisterUrl){
		
		PapyrusConst.WEBSERVICE_URL = mySharedPreferences.getString("server",holderDefaultWebServiceUrl);
		MBConst.MBLURB_WEBSERVICE_URL = mySharedPreferences.getString("mblurbService",mblurbDefaultServiceUrl);
		MBConst.MBLURB_REGISTER_URL = mySharedPreferences.getString("mblurbRegister",mblurbDefaultRegisterUrl);
		
	}

	/**
	 * Empty body; calls to it have no effect.
	 */
	public static void TrackCoBubEvent(Context mContext, String event_id) {
	}

	/**
	 * Builds the component Intent off the main thread, because initIntent parses XML, and starts
	 * it back on the main thread. A null Intent means the lookup failed, and nothing starts.
	 */
	private static class StartComponentAsynch extends AsyncTask<Void, Void, Intent>{
		
		private Bundle bObj;
		private Context context;
		private String xPath;
		/**
		 * Static nested class: it holds the caller's context explicitly until onPostExecute has
		 * used it.
		 */
		public StartComponentAsynch(Context context,String xPath,Bundle bObj){
			this.context = context;
			this.xPath = xPath;
			this.bObj = bObj;
			
		}
		@Override
		protected void onPostExecute(Intent result) {
			super.onPostExecute(result);
			// Skipping null avoids startActivity on a failed initIntent; the failure was already
			// printed there.
			if(result != null){
				context.startActivity(result);
			}
		}
		
		private ProgressDialog pdDialog = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected Intent doInBackground(Void... params) {
			return PapyrusBaseLibraryActivity.initIntent(context, xPath, bObj);
		}
		
	}


}
