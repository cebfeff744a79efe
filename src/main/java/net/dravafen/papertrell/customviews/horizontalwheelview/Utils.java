/*
 * Converts a dp value to whole pixels using the given resources' display metrics, truncating any
 * fraction.
 */
package net.dravafen.papertrell.customviews.horizontalwheelview;

import android.content.res.Resources;
import android.util.TypedValue;

class Utils {
	
	static int convertToPx(int dp , Resources r){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,  r.getDisplayMetrics());
	}

}
