/*
 * Turns a key–value map of home screen settings into typed values held by one eagerly created
 * instance. setHomeComponentProperties reads all keys in a single pass. It converts visibility
 * words to View constants and colour strings to ints, and picks a logo drawable from the header
 * text colour. The getters then serve those results, and the two setters can later override the
 * image paths.
 */
package net.dravafen.papertrell.baselibrary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import java.util.HashMap;

import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.Utils;

public class HomeComponentProperties {

	private static HomeComponentProperties instance = new HomeComponentProperties();
	private String headerBG = "";
	private 	String bgImagePath = "";
	private String buttonTextColor = "";
	private String headerTitle = "";	
	private int headerTextColor;
	private Bitmap bmpHomeScreenBG;
	private Bitmap bmpHeaderBG;
	private int captionVisiblity;
	private int appBarCaptionVisiblity;
	private int headertextVisibility;
	private String AppbarPath;
	private String mainSectionCaptionBGColor = "";
	private String appbarCaptionBGColor;
	private String infoImagePath;
	private boolean showTitleNameText =false;
	private int mBlurbBtnBackground;
	private String firstTimePopup = null;
	private String startUpComponentUrl = null;

	
	private HomeComponentProperties() {}
	
	public static HomeComponentProperties getInstance(){
		return instance;
	}

	/**
	 * Keys read with a plain get become null when absent, replacing any earlier value.
	 * FirstTimePopup and the start-up url are written only when their key check passes, so
	 * otherwise they keep values from an earlier call.
	 */
	public void setHomeComponentProperties(HashMap<String, String> mapProperty) {
		
		infoImagePath = mapProperty.get("InfoImage");
		headerBG = mapProperty.get("HeaderBackground");
		
		String header_text_visibility =mapProperty.get("ShowHeaderText");
		if(header_text_visibility==null) {
			header_text_visibility ="false";
		}
		// Only "visible" or "true", in any case, show the header text. A missing key falls back to
		// "false" and gives View.GONE, as does any other word such as "yes".
		headertextVisibility = header_text_visibility.equalsIgnoreCase("visible") || header_text_visibility.equalsIgnoreCase("true") ? View.VISIBLE : View.GONE;
		headerTitle = mapProperty.get("HeaderText");
		// Boolean.parseBoolean returns false for null, so a missing key hides the title name text.
		showTitleNameText =Boolean.parseBoolean(mapProperty.get("ShowTitleNameText"));
		String temp_title_text_color = mapProperty.get("HeaderTextColor");
		// Only values beginning with "#" are parsed; anything else, or a missing key, gives white.
		// Color.parseColor throws IllegalArgumentException if a "#" value is not a valid colour.
		if(temp_title_text_color!=null && !temp_title_text_color.equalsIgnoreCase("") && temp_title_text_color.startsWith("#")) {
			headerTextColor = Color.parseColor(temp_title_text_color);
		}else {
			headerTextColor = Color.parseColor("#ffffff");	
		}
		// Unlike the header text, caption visibility passes "visible" as its fallback, so captions
		// show unless the map says otherwise.
		String main_caption_visibility= Utils.getKeyValue(mapProperty, "CaptionVisibility", "visible");
		captionVisiblity = main_caption_visibility.equalsIgnoreCase("visible") || main_caption_visibility.equalsIgnoreCase("true") ? View.VISIBLE : View.GONE;
		bgImagePath =mapProperty.get("BgImage");
		AppbarPath =mapProperty.get("AppbarBackground");
		String appbar_caption_visibility= Utils.getKeyValue(mapProperty, "AppBarCaptionVisibility", "visible");
		appBarCaptionVisiblity = appbar_caption_visibility.equalsIgnoreCase("visible") || appbar_caption_visibility.equalsIgnoreCase("true") ? View.VISIBLE : View.GONE;
		mainSectionCaptionBGColor = mapProperty.get("MainsectionCaptionBackground");
		appbarCaptionBGColor =mapProperty.get("AppbarCaptionBackground");

		// "ButtonTextColor" takes precedence; "MainSectionButtonTextColor" is read only when it is
		// absent, and if both are missing the value is null.
		if(mapProperty.get("ButtonTextColor")==null) {
			buttonTextColor =mapProperty.get("MainSectionButtonTextColor");	
		}else {
			buttonTextColor =mapProperty.get("ButtonTextColor");
		}
		

		// The logo drawable follows the header text colour: a brightness above 130 picks the
		// normal logo, and 130 or below picks the hover logo.
		if (ColorUtils.getBrightness(headerTextColor) > 130)
			mBlurbBtnBackground = R.drawable.papertrell_logo_normal;
		else
			mBlurbBtnBackground = R.drawable.papertrell_logo_hover;

		if (mapProperty.containsKey("FirstTimePopup"))
			firstTimePopup = mapProperty.get("FirstTimePopup").toString();
		
		// The presence check is on "StartUpComponent" but the value is read from
		// "StartUpInternalLink"; if that second key is absent, the url becomes null.
		if (mapProperty.containsKey("StartUpComponent"))
			startUpComponentUrl = mapProperty.get("StartUpInternalLink");

		

	}
	
	public int getMBbtnbackground(){
		return this.mBlurbBtnBackground;
	}

	public  String getMainSectionCaptionbackground(){
		
		return this.mainSectionCaptionBGColor;
	}
	
	public  String getAppBarCaptionBG(){
		return this.appbarCaptionBGColor;
	}
	
	public int getHeadertextVisibility(){
		return headertextVisibility;
	}
	
	public String getAppbarPath() {
		return AppbarPath;
	}

	public String getHeaderImagePath(){
		return headerBG;
	}
	
	public String getBgImagePath(){
		return bgImagePath;
	}
	
	public String getButtonTextColor(){
		return this.buttonTextColor;
	}
	
	public String getHeaderTitle(){
		return headerTitle;
	}
	
	public int getHeaderTextColor(){
		return headerTextColor;
	}
	
	public Bitmap getBmpHomeScreenBG() {
		return bmpHomeScreenBG;
	} 
	
	public int getMainCaptionVisiblity(){
		return this.captionVisiblity;
	}
	public int getAppBarCaptionVisiblity(){
		return this.appBarCaptionVisiblity;
	}
	
	public void setBgImagePath(String imgUrl){
		this.bgImagePath = imgUrl;
	}
	
	public void setHeaderImagePath(String imgUrl){
		this.headerBG = imgUrl;
	}
	


	public boolean getTitleNameTextVisibility(){
		return this.showTitleNameText;
	}
	
	public String getFirstTimePopup() {
		return firstTimePopup;
	}

	public String getStartUpComponentUrl() {
		return startUpComponentUrl;
	}
	
}
