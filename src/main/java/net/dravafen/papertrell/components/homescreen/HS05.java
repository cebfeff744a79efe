/*
 * Home screen activity with a banner, a main grid of menu items and a slide-up app bar holding a
 * second grid. onCreate finds the views in init and sets the arrow image. The base-class hooks
 * fill in the rest: createComponentUI reads the shared property map and styles the banner and
 * grids, and createMainItemsUI and createAppBarItemsUI turn item maps into HS05Data lists.
 * createUI then builds one HS05Adapter per list, so it uses whatever main items exist when the
 * app-bar items are parsed. isSlidingPanelVisible records whether the panel is open, so the back
 * key can close it before leaving.
 */
package net.dravafen.papertrell.components.homescreen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.utils.CustomMblurbButton;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class HS05 extends HSBaseActivity {
	/**
	 * These IDs are matched in onButtonClicked's switch; init gives flBottomBar BTN_OPEN_ID, so
	 * taps on the bottom bar reach the open case.
	 */
	private static final int BTN_OPEN_ID = 1;
	private static final int BTN_CLOSE_ID = 2; 
	private static final int BTN_SEARCH_ID = 3;
	private PTextView tvBannerTitle, tvBannerSubTitle;  
	private ImageView ivOpen, ivLightBox;
	private CustomMblurbButton btnMblurb; 
	private AlphaAnimation fadeIn, fadeOut;
	private GridView gvContent, gvAppbar;  
	private HS05Adapter HS05AdapterAppBar;
	private HS05Adapter HS05AdapterMainSection;
	private LinearLayout appBarOpen;
	private FrameLayout  flBanner, flBottomBar; 
	private Drawable openImage;
	private ImageView ivBanner;
	private Context mContext;  
	private String title, titleImage,subtitle; 
	private int maxOpacity,appBarColor,appBgColor,mainBgColor,titlecolor,subtitlecolor; 
	/**
	 * createUI sets these per-item opacity steps for the two adapters; each stays 0 when its list
	 * is empty.
	 */
	private int mainSectionIncrOpacity = 0,appBarSectionIncrOpacity = 0; 
	private SlidingUpPanelLayout slidingPanel;
	/**
	 * openAppbar, closeAppbar and the panel's expanded and collapsed callbacks all set this flag;
	 * onBackPressed reads it.
	 */
	private boolean isSlidingPanelVisible = false;
	private ComponentData componentData;  
	private int openImgWidth, openImgHeight; 
	private String instanceId,itembackgroundstyle;
	private String mainselectedcolor,appbarselectedcolor,mainbuttonbg,appbbarbuttonbg;
	public boolean showMSIconImage,showABIconImage;
	
	private HomeComponentProperties homeComponentProperties = null;  
	private ArrayList<HS05Data> arrMainSectionData = new ArrayList<HS05Data>();  
	private ArrayList<HS05Data> arrAppbarData = new ArrayList<HS05Data>(); 
	/**
	 * createUI posts this 900 ms after expanding the app bar, so a non-empty bar shows briefly at
	 * startup and then collapses.
	 */
	private Runnable closingPanelDelay = new Runnable() { 
		@Override
		public void run() { 
			closeAppbar();  
		}
		
	};
	/**
	 * The same matrix is reused each time to rotate the open arrow about (openImgWidth,
	 * openImgHeight), which onCreate sets to half the drawable's intrinsic size, its centre.
	 */
	private Matrix mtxArrow = new Matrix();
	private SlidingUpPanelLayout.PanelSlideListener panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {

		@Override
		public void onPanelSlide(View panel, float slideOffset) {
			// Rotation and dimming follow the slide offset: at 0 the arrow turns 180 degrees and
			// the light box gets alpha 150; at 0.5 it turns 90 degrees with alpha 75; at 1 it has
			// no rotation and a fully transparent box.
			mtxArrow.setRotate(180 * (1 - slideOffset), openImgWidth, openImgHeight);
			ivOpen.setImageMatrix(mtxArrow);
			int alpha = (int)(150 * (1 - slideOffset));
			int color = Color.argb(alpha, 0, 0, 0);
			ivLightBox.setBackgroundColor(color);
			ivOpen.invalidate();
		}

		@Override
		public void onPanelExpanded(View panel) {
			isSlidingPanelVisible = true;
		}

		@Override
		public void onPanelCollapsed(View panel) {
			isSlidingPanelVisible = false;
		}
	};
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int pos,
				long arg3) { 
			// The item comes from the clicked grid's own adapter, so this one listener serves both
			// gvContent and gvAppbar.
			HS05Data itemObj = (HS05Data) adapterView.getAdapter().getItem(pos);
			openComponent(mContext,
							  itemObj.getCaption(),
							  itemObj.getAction(),
							  itemObj.getActionParameters(), 
							  itemObj.getInternalLink(), null);
		}
	};
	private View.OnClickListener onButtonClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case BTN_OPEN_ID:
				// The dim overlay is made visible and faded in with fadeIn, the 0-to-1 alpha
				// animation built in init.
				ivLightBox.setVisibility(View.VISIBLE);
				ivLightBox.setAnimation(fadeIn);
				ivLightBox.startAnimation(fadeIn);
				break;
			case BTN_CLOSE_ID:
				closeAppbar();
				break;
			case BTN_SEARCH_ID: 
				break;
			}

		}
	};
	private GlideLib glideLib;
	private GlideUtils glideUtils; 

	/**
	 * Both colours stay white unless parseCommonProperties finds valid values.
	 */
	private int mainItemTextColor = Color.WHITE,appBarItemTextColor = Color.WHITE;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.hs05);
		// A recreated instance finishes at once, so init and the UI setup run only on a fresh
		// start.
		if(savedInstanceState != null){
			finish();
			return;
		}
		mContext = this;
		init();
		ivOpen.setImageDrawable(openImage);
		// Half the intrinsic height and width give the arrow's centre, the pivot used here and in
		// onPanelSlide.
		openImgHeight = this.getResources().getDrawable(R.drawable.appbar_open).getIntrinsicHeight()/2;
		openImgWidth = this.getResources().getDrawable(R.drawable.appbar_open).getIntrinsicWidth()/2;
		// The arrow starts turned 180 degrees, the same angle onPanelSlide gives at offset 0.
		mtxArrow.setRotate(180, openImgWidth, openImgHeight);
		ivOpen.setImageMatrix(mtxArrow);
		ivOpen.invalidate();
		setColumnNo();
	}
 
	private void createUI() {
		// Each step is 127 divided by the item count, capped at 16. For example, 5 items give 25,
		// capped to 16; 10 items give 12; more than 127 items give 0.
		maxOpacity = 0x7F; //127 in Decimal
		int incrementOpacity;
		if(arrMainSectionData!=null && arrMainSectionData.size()>0){
			incrementOpacity = maxOpacity/arrMainSectionData.size();
		    if(incrementOpacity>0x10){ // 16 in Decimal
		     incrementOpacity =0x10; //16 in Decimal
		    	}
		    mainSectionIncrOpacity = incrementOpacity;
		    }
		
		if(arrAppbarData!=null && arrAppbarData.size()>0){
			incrementOpacity = maxOpacity/arrAppbarData.size();
		    if(incrementOpacity>0x10){
		     incrementOpacity =0x10;
		    	}
		  appBarSectionIncrOpacity = incrementOpacity;
		    }
		
		Utils.Logd("cascading ", "cascading :incrementOpacity:"+mainSectionIncrOpacity+" size:"+arrMainSectionData.size()+" maxOpacity:"+maxOpacity);
		// Both adapters share the item layout and background style. They differ in button
		// background, text colour and opacity step.
		HS05AdapterMainSection = new HS05Adapter(mContext,
				R.layout.hs05_menu_item, arrMainSectionData,itembackgroundstyle,mainbuttonbg,mainItemTextColor,mainSectionIncrOpacity);
		HS05AdapterAppBar = new HS05Adapter(mContext,
				R.layout.hs05_menu_item, arrAppbarData,itembackgroundstyle,appbbarbuttonbg,appBarItemTextColor,appBarSectionIncrOpacity);
		gvContent.setAdapter(HS05AdapterMainSection);
		gvAppbar.setAdapter(HS05AdapterAppBar);   
		// The banner height is set here as well as on rotation, so the first layout already uses
		// the orientation-based share of the screen height.
		setBannerHeight(); 
	
		initListener();
		 
		
		// With no app-bar items the open bar is hidden. Otherwise the bottom bar becomes the drag
		// handle and the panel opens, then closingPanelDelay closes it.
		if (arrAppbarData.size() == 0) {
			appBarOpen.setVisibility(View.GONE);
		} else {
			slidingPanel.setDragView(flBottomBar);
			openAppbar();
			new Handler().postDelayed(closingPanelDelay, 900);
		}
		 
		
	}
	@Override
	protected void createComponentUI() {
		// The properties singleton must be assigned before configUI and setMblurbBtnBG read it.
		// parseCommonProperties must run before configUI, which uses the title, colours and
		// selectors it fills in.
		homeComponentProperties = HomeComponentProperties.getInstance();
		parseCommonProperties();
		configUI();
		setMblurbBtnBG();
	}
	@Override
	protected void createMainItemsUI() {
		parseMainSectionItems();
	}
	@Override
	protected boolean doParseMainItems() {
		return false;
	}
	@Override
	protected void createAppBarItemsUI() {
		// Parsing runs first so that createUI sizes the opacity step and adapter from the filled
		// arrAppbarData.
		parseAppBarItems();
		createUI();
	}
	@Override
	protected boolean doParseAppBarItems() {
		return false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.onHSDestroy();
		gvContent = null;
		gvAppbar = null;
		mContext = null; 
		System.gc();
	}
	/**
	 * These are the callbacks for the banner image load that configUI starts with this activity as
	 * listener; none of them takes any action.
	 */
	@Override
	public void onLoadingStarted() {
		
	}

	@Override
	public void onLoadingFailed(GlideException e, Object error, Target target,
			boolean loadFromMemoryCache, ImageView view) {
		
	}

	@Override
	public void onLoadingComplete(Bitmap bitmap, int loadedImageHeight,
			int loadedImageWidth) {    
		  
		 
	}
	private void configUI(){
		btnMblurb.initMblurbBtn(instanceId); 
		// The mblurb button is shown only when the theme flag enables it; initMblurbBtn runs in
		// either case.
		if (!BookShelfTheme.ENABLE_MBLURB) {
			btnMblurb.setVisibility(View.GONE);
		} else
			btnMblurb.setVisibility(View.VISIBLE);
	 tvBannerTitle.setText(title);
	 tvBannerTitle.setTextColor(titlecolor);
	 // The size is set to a fixed 30 whatever the layout declares.
	 tvBannerTitle.setTextSize(30f);
	 // An empty or null subtitle hides the subtitle view entirely instead of leaving blank space.
	 if(subtitle!=null && !subtitle.equals("")){
		 tvBannerSubTitle.setVisibility(View.VISIBLE);
	 tvBannerSubTitle.setText(subtitle);
	 tvBannerSubTitle.setTextColor(subtitlecolor);
	 }else{
		 tvBannerSubTitle.setVisibility(View.GONE);
	 }
	 if(homeComponentProperties.getTitleNameTextVisibility()){
		 tvBannerTitle.setVisibility(View.VISIBLE);
		}else{
			tvBannerTitle.setVisibility(View.GONE);
		}
	 Bundle b = new Bundle();
	 b.putString("Color", "#999999");
	 // A TitleImage starting with "#" gives the banner a fixed grey taken from the bundle, not the
	 // TitleImage value. Any other value loads the home-screen background image from its SD-card
	 // path at screen width. The default "" takes the image path.
	 if(titleImage.startsWith("#")&& titleImage!=null){
		 ivBanner.setBackgroundColor(Color.parseColor(b.getString("Color")));
	 }else{
		 String imagePath=FileUtils.getSDCardPathOf(HomeComponentProperties.getInstance().getBgImagePath()); 
			File imageFile=new File(imagePath);  
			new GlideLib(
					mContext, 
					imageFile,
					PapyrusConst.SCREEN_WIDTH, 
					null).loadImageInto(ivBanner, this);
	 }
	
	 // The grid backgrounds, the item selectors built from the selected-item colours and the
	 // bottom-bar colour all come from parseCommonProperties.
	 gvAppbar.setBackgroundColor(appBgColor);
	 gvContent.setBackgroundColor(mainBgColor);
	 gvContent.setSelector(ColorUtils.getLVSelector(mContext,mainselectedcolor)); 
	 gvAppbar.setSelector(ColorUtils.getLVSelector(mContext,appbarselectedcolor));
	 flBottomBar.setBackgroundColor(appBarColor); 
	 glideUtils=new GlideUtils(); 
	   glideUtils.setHomeScreenBG(mContext, HomeComponentProperties.getInstance().getBgImagePath(), new ImageView(mContext));
	}
	private void setMblurbBtnBG(){
		int textColor = homeComponentProperties.getHeaderTextColor();
		// A header text brightness above 130 picks the normal logo, and anything at or below picks
		// the hover logo.
		if(ColorUtils.getBrightness(textColor)>130){
			btnMblurb.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.papertrell_logo_normal));
		}else{
			btnMblurb.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.papertrell_logo_hover));
		}
		
	}
	@Override
	public void onBackPressed() {
		// While the panel is open, back only collapses it; a second press leaves the screen.
		if (isSlidingPanelVisible) {
			closeAppbar();
		} else {
			super.onBackPressed();
		}
	}
	private void init() {
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		ivOpen = (ImageView) findViewById(R.id.ivOpen);
		appBarOpen = (LinearLayout)findViewById(R.id.flBottomContent);
		flBanner = (FrameLayout) findViewById(R.id.flBannerContent);
		ivLightBox = (ImageView) findViewById(R.id.ivLightBox);
		btnMblurb = (CustomMblurbButton) findViewById(R.id.btnMblurb);
		gvAppbar = (GridView) findViewById(R.id.gvAppbar);
		gvContent = (GridView) findViewById(R.id.gvContent); 
		ivBanner = (ImageView) findViewById(R.id.ivBanner);
		tvBannerTitle = (PTextView) findViewById(R.id.tvBannerTitle);
		tvBannerSubTitle = (PTextView) findViewById(R.id.tvBannerSubTitle);
		slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.slidingPanel);
		flBottomBar = (FrameLayout) findViewById(R.id.flBottomBar);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) flBottomBar.getLayoutParams();
		// The bottom bar is 1.2 times the arrow drawable's height, for example 60 px for a 50 px
		// drawable, leaving room around the arrow.
		layoutParams.height = (int) (this.getResources().getDrawable(R.drawable.appbar_open).getIntrinsicHeight()*1.2);
		flBottomBar.setLayoutParams(layoutParams); 
		openImage = this.getResources().getDrawable(R.drawable.appbar_open);
		flBottomBar.setId(BTN_OPEN_ID); 
		// Both fades last 600 and decelerate; only fadeIn is started, in the open case of
		// onButtonClicked.
		fadeIn = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 600);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeOut = GetAnimation.getAlphaAnimation(1.0f, 0.0f, 600);
		fadeOut.setInterpolator(new DecelerateInterpolator()); 
		gvAppbar.setScrollbarFadingEnabled(true);
		gvContent.setScrollbarFadingEnabled(true); 
	}
	private void initListener() {  
		flBottomBar.setOnClickListener(onButtonClicked); 
		gvContent.setOnItemClickListener(onItemClick);
		gvAppbar.setOnItemClickListener(onItemClick);
		slidingPanel.setPanelSlideListener(panelSlideListener);
	}
	private void trackEvent(String actionName) {
		Map<String, String> reportParams = new HashMap<String, String>();
		// The report is a single entry keyed by this component's instanceId with the action name
		// as value.
		reportParams.put(this.instanceId, actionName);
		TrackEvent(reportParams, mContext);
	}
	private void openAppbar() {
		    // The flag is set here directly as well as in the panel callbacks.
		    slidingPanel.expandPane();
			isSlidingPanelVisible = true;
		}

		private void closeAppbar() {
			slidingPanel.collapsePane();
			isSlidingPanelVisible = false;
		} 
		private void parseCommonProperties(){
			// All values come from the base class's component property map, with defaults used
			// when a key is missing.
			HashMap<String, String> itemPropMap=mapComponentProperties;
			String mainItemTextColorStr=Utils.getKeyValue(itemPropMap, "MainSectionButtonTextColor","#ffffff");
			// The main text colour is parsed only when the string starts with "#"; any other value
			// leaves it white. The other colours fall back through parseStringToColor.
			if(mainItemTextColorStr.startsWith("#"))mainItemTextColor=Color.parseColor(mainItemTextColorStr);
			String appBarItemTextColorStr=Utils.getKeyValue(itemPropMap, "AppBarTextColor","#ffffff");
			appBarItemTextColor=TextUtils.parseStringToColor(appBarItemTextColorStr,"#ffffff");
			String mainItemButtonBgColorStr=Utils.getKeyValue(itemPropMap, "MainSectionBackgroundColor","#ff0000");
			mainBgColor = TextUtils.parseStringToColor(mainItemButtonBgColorStr, "#ff0000");
			String appbarColorStr = Utils.getKeyValue(itemPropMap, "AppBarBackgroundColor","#ff0000");
			appBgColor = TextUtils.parseStringToColor(appbarColorStr, "#ff0000");
			titleImage=Utils.getKeyValue(itemPropMap, "TitleImage","");
			title=Utils.getKeyValue(itemPropMap, "Title","");
			subtitle=Utils.getKeyValue(itemPropMap, "SubTitle","");
			titlecolor = TextUtils.parseStringToColor(Utils.getKeyValue(itemPropMap,"TitleNameTextColor","#ff0000"),"#ff0000");
			subtitlecolor = TextUtils.parseStringToColor(Utils.getKeyValue(itemPropMap,"SubTitleTextColor","#ff0000"),"#ff0000");
			mainbuttonbg=Utils.getKeyValue(itemPropMap, "MainSectionButtonBackground","#ff0000");
			appbbarbuttonbg=Utils.getKeyValue(itemPropMap, "AppBarButtonBackground","#ff0000");
			 String selectedColor = Utils.getKeyValue(itemPropMap,"MainSectionSelectedItemColor","#44bbbbbb");
			 // An empty selected-colour value is replaced by the translucent grey default, so the
			 // selector always gets a colour string.
			 mainselectedcolor = selectedColor.equals("")?"#44bbbbbb":selectedColor;
			 selectedColor = Utils.getKeyValue(itemPropMap,"AppBarSelectedItemColor","#44bbbbbb");
			 appbarselectedcolor = selectedColor.equals("")?"#44bbbbbb":selectedColor;
			itembackgroundstyle = Utils.getKeyValue(itemPropMap, "ItemBackgroundStyle","Gradient");
			String colorStr=Utils.getKeyValue(itemPropMap, "AppBarColor","#ffffff");
			appBarColor=TextUtils.parseStringToColor(colorStr,"#ffffff");
			// Boolean.parseBoolean treats anything except "true", ignoring case, as false, so a
			// misspelt value hides the icons.
			showMSIconImage=Boolean.parseBoolean(Utils.getKeyValue(itemPropMap, "ShowMSIconImage","true",true));
			showABIconImage=Boolean.parseBoolean(Utils.getKeyValue(itemPropMap, "ShowABIconImage","true",true));
		}
	 /**
	  * Each item map becomes one HS05Data, appended in map order to arrMainSectionData; a null
	  * item list leaves it unchanged.
	  */
	 private void parseMainSectionItems(){
			ArrayList<HashMap<String, String>>  items=propertyMapMainItems;
			if (items != null) {
				String iconImagePath;
				HS05Data data;
				String caption;
				String subcaption;
				String action;
				String actionParameter;
				String internalLink;
				String actionId;
				for (HashMap<String, String> map : items) { 
					caption = Utils.getKeyValue(map, "Caption","");
					subcaption=Utils.getKeyValue(map, "SubCaption","");
					iconImagePath = Utils.getKeyValue(map, "IconImage","");
					action = Utils.getKeyValue(map, "Action","");
					// ActionParameters and InternalLink are read with map.get, so they are null
					// when absent, unlike the other fields, which default to "".
					actionParameter = map.get("ActionParameters");
					internalLink = map.get("InternalLink"); 
					actionId = Utils.getKeyValue(map, "UID","");  
					data = new HS05Data(caption,subcaption,iconImagePath,action,actionParameter,internalLink,actionId,showMSIconImage); 
					arrMainSectionData.add(data); 
				}
			}
		}
	 
	 private void parseAppBarItems(){ 
		  
			ArrayList<HashMap<String, String>>  items=propertyMapAppBarItems;
			if (items != null) {
				// A non-empty list shows the open bar; createUI hides it again if no items were
				// added.
				if(items.size()>0){
					appBarOpen.setVisibility(View.VISIBLE);
				}
				String iconImagePath;
				HS05Data data;
				String caption;
				String subcaption;
				String action;
				String actionParameter;
				String internalLink;
				String actionId;
				for (HashMap<String, String> map : items) {
					caption = Utils.getKeyValue(map, "Caption","");;
					subcaption=Utils.getKeyValue(map, "SubCaption","");
					iconImagePath = Utils.getKeyValue(map, "IconImage","");
					action = Utils.getKeyValue(map, "Action","");
					actionParameter = map.get("ActionParameters");
					internalLink = map.get("InternalLink"); 
					actionId = Utils.getKeyValue(map, "UID",""); 
					data = new HS05Data(caption,subcaption,iconImagePath,action,actionParameter,internalLink,actionId,showABIconImage);
					arrAppbarData.add(data);
				} 
			}
		}
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// Layout is refreshed only when rotation is allowed: banner height, column count, and
			// the adapters' alternate colours with a redraw.
			if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
				setBannerHeight();
				setColumnNo();
				if(HS05AdapterMainSection!=null){
					HS05AdapterMainSection.setAlternateColor();  
				HS05AdapterMainSection.notifyDataSetChanged();
				}
				if(HS05AdapterAppBar!=null){
					HS05AdapterAppBar.setAlternateColor();
				HS05AdapterAppBar.notifyDataSetChanged();
				}
			}
		}

		private void setBannerHeight() { 
			DisplayUtils.setCurrentScreenDimension(mContext);
			flBanner = (FrameLayout) findViewById(R.id.flBannerContent); 
			// banner takes 60% of the height in landscape, 40% in portrait
			flBanner.getLayoutParams().height = (DisplayUtils.CURRENT_DISPLAY_HEIGHT < DisplayUtils.CURRENT_DISPLAY_WIDTH) ? (int) (DisplayUtils.CURRENT_DISPLAY_HEIGHT * (60 / 100f))
					: (int) (DisplayUtils.CURRENT_DISPLAY_HEIGHT * (40 / 100f));
		}
	
 
	private void setColumnNo(){
		int orientation = getResources().getConfiguration().orientation;
		// Portrait gets one column. Landscape, or any other orientation value, gets two, applied
		// to both grids alike.
		int requiredColumn = (orientation == Configuration.ORIENTATION_PORTRAIT) ? 1
				: 2;   
		gvContent.setNumColumns(requiredColumn);  
		gvAppbar.setNumColumns(requiredColumn);
	}

	
}
