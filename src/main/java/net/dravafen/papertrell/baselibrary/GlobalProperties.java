/*
 * Holds app-wide display settings in one eagerly created instance, reached through getInstane.
 * setGlobalProperties fills the header-shadow flag, shadow image value and font path from a
 * key–value map, and resetGlobalProperties clears them. The header-shadow bitmap is set separately
 * and is cleared only by the reset.
 */
package net.dravafen.papertrell.baselibrary;

import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;

import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

public class GlobalProperties {

	private static GlobalProperties instance = new GlobalProperties();
	private String shadowImage;
	private String appFont = null;
	private boolean doShowHeaderShadow;
	private Bitmap bmpheaderShadow;

	
	private GlobalProperties() {}
	
	public static GlobalProperties getInstane(){
		return instance;
	}
	
	public void resetGlobalProperties(){
		shadowImage = null;
		appFont = null;
		doShowHeaderShadow = false;
		if (bmpheaderShadow != null)
			bmpheaderShadow = null;
	}
	
	public void setGlobalProperties( HashMap<String, String> mapGlobalProperties){
		
		// Boolean.parseBoolean ignores case, so "True" or "true" turn the shadow on; any other
		// text, including the "False" fallback, turns it off.
		doShowHeaderShadow = Boolean.parseBoolean(Utils.getKeyValue(mapGlobalProperties, "HeaderShadow", "False"));
		shadowImage = Utils.getKeyValue(mapGlobalProperties, "ShadowImage", "#30000000");
		setAppFontPath(Utils.getKeyValue(mapGlobalProperties, "CustomFontPath", ""));
		
	}
	
	public void setAppFontPath(String CustomFontPath){
		// The path is stored only when it is non-empty and the resolved SD card file exists;
		// otherwise appFont becomes null, so null means there is no usable custom font.
		appFont = (CustomFontPath != null && !CustomFontPath.equals("") &&  
				new File(FileUtils.getSDCardPathOf(CustomFontPath)).exists() ) 
				? FileUtils.getSDCardPathOf(CustomFontPath) : null ;
	}
	
	public String getShadowImagePath(){
		return shadowImage;
	}
	
	
	public boolean doShowHeaderShadow(){
		return doShowHeaderShadow;
	}

	public String getCustomFontPath() {
		return appFont;
	}

	public Bitmap getBmpheaderShadow() {
		return bmpheaderShadow;
	}

	public void setBmpheaderShadow(Bitmap bmpheaderShadow) {
		this.bmpheaderShadow = bmpheaderShadow;
	}

	public void setShowHeaderShadow(boolean doShow) {
		this.doShowHeaderShadow = doShow;
		
	}
	
	
	
}
