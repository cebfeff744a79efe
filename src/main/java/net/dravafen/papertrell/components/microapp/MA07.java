/*
 * An Activity that shows a themed header and three buttons, each opening its own Morse code
 * screen, and keeps a per-instance table of preset messages up to date. onCreate runs its steps in
 * a fixed order. init looks up the shared component data and the views, and initListener then
 * wires those views. parseProperties fills the static header fields and the list of url/version
 * entries from the component XML, and setUI and configUI apply them. initDB must run before
 * bindMorseCodeDataItems, because it sets the table name and version key that the version check
 * and the stores use.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.microapp.common.MA07Utils;
import net.dravafen.papertrell.components.microapp.morsecode.MorseCodeList;
import net.dravafen.papertrell.components.microapp.morsecode.MorseCodeMessage;
import net.dravafen.papertrell.components.microapp.morsecode.MorseCodeReference;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;

public class MA07 extends Activity implements GlideListener {

	private ComponentData componentData;
	private ImageView ivHeader, ivBG;
	/**
	 * Ids given to the three buttons in initListener, so the shared click listener can switch on
	 * them instead of on the layout ids.
	 */
	private static final int BTN_REFERENCE_ID=1, BTN_PRESETS_ID=2, BTN_TYPE_MESSAGE_ID=3;
	private ImageButton btnReference;
	private Button btnPresets, btnTypeMessage;
	/**
	 * Stays false when parseProperties finds no entries, so no content is fetched.
	 */
	private boolean isNewVersion=false;
	private Context mContext;
	/**
	 * Holds -1 until isNewVersion reads a stored version from the settings table.
	 */
	private float oldVersion=-1;	
	
	private PTextView tvHeaderTitle;
	public static String MA07_HEADER_TITLE, MA07_SHOW_HEADER_TITLE, MA07_HEADER_IMAGE, MA07_BACKGROUND_IMAGE;
	public static int MA07_HEADER_TEXT_COLOR;
	private RelativeLayout rlInfoContainer;
	private FrameLayout flHeader;
	private DBProcessor dbProcessor;
	public static String MA07_TABLE_NAME, VERSION_KEY;
	/**
	 * One map per item element of the content file, with keys "url" and "version"; only the first
	 * map is consulted.
	 */
	private ArrayList<HashMap<String, String>> arrMorseCodeSavedMsgs= new ArrayList<HashMap<String,String>>();
	/**
	 * Items parsed from the fetched URL; replaced wholesale only when a newer version is found.
	 */
	private ArrayList<HashMap<String, String>> arrMorseCodeItems= new ArrayList<HashMap<String,String>>();
	private GlideLib		glideLib;
	private String instanceId, contentUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// A re-created instance closes at once rather than rebuilding its state.
		if (savedInstanceState != null){
			finish();
			return;
		}
				
		setContentView(R.layout.ma07);		
		DisplayUtils.setScreenConfiguration(this);
		Utils.setHardWareFlags(getWindow());		
		this.mContext = this;
		
		init();
		initListener();
		parseProperties();
		setUI();	 		
		configUI();
		// Must come after init, which sets instanceId for the table name, and before
		// bindMorseCodeDataItems, which needs VERSION_KEY.
		dbProcessor=initDB(mContext);
		bindMorseCodeDataItems();
	}
	
	/*MorseCodeData items from server*/
	private void bindMorseCodeDataItems(){
		
		if(arrMorseCodeSavedMsgs!=null && arrMorseCodeSavedMsgs.size()>0){
			// Only the first entry's version is compared; a non-numeric version string makes
			// Float.parseFloat throw.
			this.isNewVersion=isNewVersion(Float.parseFloat(arrMorseCodeSavedMsgs.get(0).get("version")));
		}
		
		if(this.isNewVersion){
			contentUrl=arrMorseCodeSavedMsgs.get(0).get("url");
			Utils.Logd("ma07Url", "ma07Url : "+contentUrl);
			arrMorseCodeItems=MA07Utils.parseMorseCodeXML(contentUrl);
			// Storing the version string alongside the items gives the next launch a value to
			// compare against.
			MA07Utils.storeData(arrMorseCodeItems,arrMorseCodeSavedMsgs.get(0).get("version"), dbProcessor);
		}
		// Runs whether or not new content was fetched.
		restoreSasDBToPapertrell(mContext);
	}
	
			
	/**
	 * Returns true when the settings table has no row for VERSION_KEY, as on first launch, or when
	 * the server version is larger. For example, stored 1.0 and server 1.5 gives true, while
	 * stored 1.0 and server 1.0 gives false.
	 */
	private boolean isNewVersion(float versionFromServer){
		boolean isNewVersionAvailable= true;
		Cursor	cursor=	dbProcessor.executeQuery("select value from 'settings' where key='"+ VERSION_KEY + "';");
		if(cursor!=null&&cursor.moveToFirst()){	
			oldVersion=Float.parseFloat(cursor.getString(cursor.getColumnIndex("value")));
			cursor.close();
			if (versionFromServer > oldVersion)isNewVersionAvailable= true;
			else isNewVersionAvailable= false;			
		}
		return isNewVersionAvailable;
	} 
	
	/*Initialize*/
	private void init(){
		if (PapyrusConst.CURRENT_COMPONENT_DATA == null) return;
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		this.instanceId=componentData.getInstanceID();
		
		btnReference=(ImageButton) findViewById(R.id.btnmorsecodereference);
		btnPresets=(Button) findViewById(R.id.btnmorsecodepresets);
		btnTypeMessage=(Button) findViewById(R.id.btnmorsecodemessage);
		
		ivHeader = (ImageView) findViewById(R.id.ivheader);
		ivBG = (ImageView) findViewById(R.id.ivBG);	
		
		tvHeaderTitle = (PTextView) findViewById(R.id.txtheader);
		flHeader = (FrameLayout) findViewById(R.id.layoutHeader);		
		rlInfoContainer = (RelativeLayout) findViewById(R.id.rlinfocontainer);
	}
	
	
	private void initListener() { 
		// Replaces each button's layout id with a small constant that onClick recognises.
		btnReference.setId(BTN_REFERENCE_ID);
		btnPresets.setId(BTN_PRESETS_ID);
		btnTypeMessage.setId(BTN_TYPE_MESSAGE_ID);
		btnReference.setOnClickListener(onClick);
		btnPresets.setOnClickListener(onClick);
		btnTypeMessage.setOnClickListener(onClick);
	}

	
	private void parseProperties() {
			ArrayList<HashMap<String, String>> list = DataProcessor.parseProperties(
					"/sections/section[@name='ComponentProperties']/properties", componentData);
			
			if (list != null && list.size() > 0) {
				HashMap<String, String> listData = list.get(0);
				// Missing keys fall back to the defaults given here; ShowHeaderText defaults to
				// the string "false".
				MA07_HEADER_TITLE = Utils.getKeyValue(listData, "HeaderText","");
				MA07_SHOW_HEADER_TITLE = Utils.getKeyValue(listData, "ShowHeaderText","false");
				MA07_HEADER_TEXT_COLOR = TextUtils.parseStringToColor(Utils.getKeyValue(listData, "HeaderTextColor","#ffffff"), "#ffffff");
				MA07_HEADER_IMAGE = Utils.getKeyValue(listData, "HeaderBackground","#ffffff");
				MA07_BACKGROUND_IMAGE = Utils.getKeyValue(listData, "BgImage","#ffffff");
				
				// ContentFile names the element in the component XML whose items children list the
				// downloadable message sets.
				Node node = DataProcessor.parseXMLNode("./" + listData.get("ContentFile")+ "/items", componentData.getXmlParser());
				if (node != null) {
					List<?> nodeList = ((Element) node).elements();
					int itemLength=nodeList.size();
					for (int i = 0; i < itemLength; i++) {
						HashMap<String, String> itemListData = new HashMap<String, String>();
						DefaultElement el = (DefaultElement) nodeList.get(i);
						itemListData.put("url", el.attribute("url").getValue());
						// An item without a version attribute counts as "1.0", so it is not
						// treated as new once 1.0 has been stored.
						itemListData.put("version", el.attribute("version")!=null?el.attribute("version").getValue():"1.0");
						arrMorseCodeSavedMsgs.add(itemListData);
					}
				}
			}
		}

	private void setUI() {

		Bundle bundleParameters = new Bundle();
		
		// Lets the background image load up to 50 pixels wider than the current display.
		bundleParameters.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH + 50);

		GlideUtils utils = new GlideUtils();		 
		utils.setBackgroundImage(mContext, MA07_BACKGROUND_IMAGE, ivBG, bundleParameters);
		utils.setHeaderImage(mContext, MA07_HEADER_IMAGE, ivHeader,null);
		DisplayUtils.setCurrentScreenDimension(mContext);

		// The title gets the display width minus 150 pixels, the same width onConfigurationChanged
		// uses after rotation.
		TextUtils.setHeaderTextProperties(tvHeaderTitle, MA07_HEADER_TEXT_COLOR, MA07_HEADER_TITLE,
				(DisplayUtils.CURRENT_DISPLAY_WIDTH)-(150), MA07_SHOW_HEADER_TITLE);
	}


	private void configUI() {
		// The casts assume the header sits in a LinearLayout and the header image in a
		// FrameLayout; any other parent layout would throw ClassCastException.
		LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) flHeader.getLayoutParams();
		headerLayoutParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
		flHeader.setLayoutParams(headerLayoutParams);

		FrameLayout.LayoutParams headerImgLayoutParams = (FrameLayout.LayoutParams) ivHeader
				.getLayoutParams();
		headerImgLayoutParams.height = PapyrusConst.layoutHeights
				.getTopBarHeight();

		ivHeader.setLayoutParams(headerImgLayoutParams);
		
		// On Kindle builds the fullscreen flag is cleared, so the system bar stays visible.
		if(PapyrusConst.IS_KINDLE){
			((Activity)mContext).getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		}
	}


	/**
	 * A single listener serves all three buttons by matching the ids set in initListener.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		public void onClick(View view) {
			switch (view.getId()) {
			case BTN_REFERENCE_ID:
				startActivity(new Intent(getApplicationContext(), MorseCodeReference.class));
				break;

			case BTN_PRESETS_ID:
				startActivity(new Intent(getApplicationContext(), MorseCodeList.class));
				break;

			case BTN_TYPE_MESSAGE_ID:
				startActivity(new Intent(getApplicationContext(), MorseCodeMessage.class));
				break;
			} 
		}
	};
	
	private DBProcessor initDB(Context context)
	{
		// Argument 1 selects the database MA09 also opens; restoreSasDBToPapertrell opens argument
		// 2 as the source of older rows.
		dbProcessor = new DBProcessor(context,1);
		// Hyphens are stripped from the instance id, so "ab-12" gives "MA07_ab12"; a null id gives
		// just "MA07_".
		MA07_TABLE_NAME="MA07_"+(instanceId!=null?TextUtils.replaceWith(instanceId, "-", ""):""); 
		VERSION_KEY=MA07_TABLE_NAME+"_version";
		Utils.Logd("ma07Table : ", "ma07Table : "+MA07_TABLE_NAME); 
		// The editable column defaults to TRUE, which rows copied in restoreSasDBToPapertrell rely
		// on since they insert only text.
		String createMA07Table="CREATE TABLE IF NOT EXISTS '"+MA07_TABLE_NAME+"' ('pk' INTEGER PRIMARY KEY  AUTOINCREMENT," +
				"'text' TEXT NOT NULL ," +
				"'editable' BOOLEAN DEFAULT TRUE)";
		String createVersionTable = Utils.getSettingsTableQuery();
	 
		dbProcessor.executeDBManagement(createMA07Table);
		dbProcessor.executeDBManagement(createVersionTable);
		
		return dbProcessor;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Nothing is recomputed unless rotation is allowed.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			DisplayUtils.setCurrentScreenDimension(mContext);

			if (tvHeaderTitle.getVisibility() == View.VISIBLE) {
				TextUtils.setTVValue(tvHeaderTitle, MA07_HEADER_TITLE,
						((DisplayUtils.CURRENT_DISPLAY_WIDTH) - 150));
			}
		}
	}
	
	/**
	 * This method will restore SAS DB to Papertrell DB
	 * */
	private void restoreSasDBToPapertrell(Context context){
		String pTrellPackage="com.dravafen.sas";
		DBProcessor dbProcessorOld=null;
		
		// The copy is attempted only in the build whose package name matches this fixed name,
		// compared case-insensitively.
		if (getApplicationContext().getPackageName().equalsIgnoreCase(pTrellPackage)){
			
			// The preference flag limits the copy to one attempt. It is set afterwards even when
			// the old database had no handle or no rows.
			if(!getIsSasDBUpdated()){  
			
			dbProcessorOld=new DBProcessor(context, 2); 
				
				if(dbProcessorOld.myDb!=null){
					String sasTableName="MorseCodePresets";
					String pk, morseCodeText, editeable;
					
					//select old DB
					String queryOldDB="SELECT * FROM "+sasTableName;
					Cursor curOldDB=dbProcessorOld.executeQuery(queryOldDB);
					
					if(curOldDB!=null&&curOldDB.moveToFirst()){
						do{
							pk=curOldDB.getString(curOldDB.getColumnIndex("pk"));
							morseCodeText=curOldDB.getString(curOldDB.getColumnIndex("text"));
							editeable=curOldDB.getString(curOldDB.getColumnIndex("editable"));
														
								// Only rows whose editable value is "1" are copied. Their pk is
								// read but not reused, so each copied row gets a fresh
								// autoincrement key.
								if(editeable.equalsIgnoreCase("1")){
									// insert into new DB, quotes escaped for the SQL literal
									String escapedText=morseCodeText!=null?morseCodeText.replace("'", "''"):null;
									String queryInsertData="insert into '"+MA07_TABLE_NAME+"' ('text') values ('"+escapedText+"')";
									dbProcessor.executeDBManagement(queryInsertData);
								}							
						}while(curOldDB.moveToNext());
						curOldDB.close();
					}
				} 	
				setIsSasDBUpdated(true); 	
			}
		}		
	}
	
	/**
	 * This method will set the flag, indicating, if SAS DB is updated in Papertrell DB, 
	 * */
	
	private void setIsSasDBUpdated(boolean isUpdateDB) {
		// Uses the same preference file and key that getIsSasDBUpdated reads; commit writes
		// synchronously.
		SharedPreferences sharedPreferencesUtils = getSharedPreferences("com.sas.ma07", Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferencesUtils.edit();
		sharedPreferencesEditor.putBoolean("isUpdated", isUpdateDB);
		sharedPreferencesEditor.commit(); 
	}
	
	/**
	 * This method will return, 'true', 
	 * if SAS DB is already updated in Papertrell DB
	 * */
	
	private boolean getIsSasDBUpdated(){
		boolean isUpdatedFlag=false;
		SharedPreferences sharedPreferencesUtils = getSharedPreferences("com.sas.ma07", Context.MODE_PRIVATE);
		isUpdatedFlag=sharedPreferencesUtils.getBoolean("isUpdated", false);
		return isUpdatedFlag;
	}

	@Override
	public void onLoadingStarted() { 	
		
	}

	@Override
	public void onLoadingFailed(GlideException failReason, Object imageData,
			Target target, boolean isFirstResource, ImageView targetImageView) {  
	}

	@Override
	public void onLoadingComplete(Bitmap loadedImage, int targetImageViewWidth,
			int targetImageViewHeight) { 
	}
}
