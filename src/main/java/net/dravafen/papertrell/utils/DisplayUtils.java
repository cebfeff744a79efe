/*
 * Collects the screen-level helpers every activity calls. It sets the requested orientation from a
 * global rotation flag or from a component's forced setting, and caches the display size in two
 * public statics. It also classifies tablets, converts dp and sp to pixels, and produces a device
 * id. The cached width and height are only as fresh as the last setCurrentScreenDimension call, so
 * they lag behind a rotation until it runs again. The device id prefers the platform's ANDROID_ID
 * and otherwise uses a random id saved in private preferences, so it stays the same across
 * launches of this install.
 */
package net.dravafen.papertrell.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import net.dravafen.papertrell.baselibrary.EnumForcedOrientations;
import net.dravafen.papertrell.baselibrary.PapyrusConst;

import java.util.UUID;

/**
 * Screen size, orientation and device id helpers shared by every screen.
 */
public class DisplayUtils {

    /**
     * Size in pixels of the screen as the current orientation shows it; refreshed by
     * setCurrentScreenDimension.
     */
    public static int CURRENT_DISPLAY_WIDTH = 0;
    public static int CURRENT_DISPLAY_HEIGHT = 0;

    /**
     * The preference file and key that hold the fallback id; renaming either makes the next call
     * create a new id.
     */
    private static final String DEVICE_PREFS = "papertrell.pref.device";
    private static final String KEY_DEVICE_ID = "deviceUniqueId";
    // The id many older devices and emulators report for every unit.
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    /**
     * Lets the screen rotate where PapyrusConst.ALLOW_SCREEN_ROTATION says so (large tablets);
     * every other device stays in portrait.
     */
    public static void setScreenConfiguration(Activity activity) {
        if (activity == null) {
            return;
        }
        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Applies a component's ForcedOrientations property: L landscape, P portrait, A any.
     */
    public static void setScreenForcedOrientations(EnumForcedOrientations orientation, Activity activity) {
        if (activity == null) {
            return;
        }
        // No forced value falls back to the app-wide rotation rule.
        if (orientation == null) {
            setScreenConfiguration(activity);
            return;
        }
        switch (orientation) {
            case L:
                // SENSOR_LANDSCAPE allows both landscape directions, while P locks to a fixed
                // portrait; A, and any other value, follows the sensor in every direction.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case P:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case A:
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }
    }

    /**
     * Lets a screen (video players) follow the sensor whatever the device type.
     */
    public static void allowScreenRotation(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Stores the current width and height of the display in CURRENT_DISPLAY_WIDTH/HEIGHT.
     */
    public static void setCurrentScreenDimension(Context context) {
        if (context == null) {
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Both sources report the size in the current orientation, so width and height swap after
        // a rotation.
        if (wm != null && wm.getDefaultDisplay() != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        } else {
            dm = context.getResources().getDisplayMetrics();
        }
        CURRENT_DISPLAY_WIDTH = dm.widthPixels;
        CURRENT_DISPLAY_HEIGHT = dm.heightPixels;
    }

    /**
     * A device counts as a tablet when its smallest side is at least 600dp or its screen layout
     * is large or bigger.
     */
    public static boolean isTabletDevice(Context context) {
        if (context == null) {
            return false;
        }
        Configuration config = context.getResources().getConfiguration();
        // The mask isolates the size bits of screenLayout. LARGE and XLARGE compare as larger
        // numbers, so an XLARGE layout returns true without reading the dp width.
        int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        }
        // The undefined check keeps an unset value from being read as a width; a smallest width of
        // exactly 600dp already counts as a tablet.
        return config.smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED
                && config.smallestScreenWidthDp >= 600;
    }

    /**
     * A stable id for this install: the ANDROID_ID, or, where the device gives none (or the
     * well-known shared one), a random id made once and kept in preferences.
     */
    public static String getDeviceUniqueId(Context context) {
        if (context == null) {
            return "";
        }
        String androidId = null;
        try {
            // A failed read is printed and treated like a missing id, so the fallback below is
            // used.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A blank value or the shared value in the constant is rejected because neither tells
        // devices apart.
        if (androidId != null && androidId.trim().length() > 0 && !BROKEN_ANDROID_ID.equals(androidId)) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        String storedId = prefs.getString(KEY_DEVICE_ID, null);
        if (storedId == null) {
            // Removing the dashes leaves 32 hex characters.
            storedId = UUID.randomUUID().toString().replace("-", "");
            // commit writes synchronously, so the id is on disk before it is returned and later
            // calls read the same value.
            prefs.edit().putString(KEY_DEVICE_ID, storedId).commit();
        }
        return storedId;
    }

    /**
     * The id sent to the book-list service; the same stable id as getDeviceUniqueId.
     */
    public static String getDeviceId(Context context) {
        return getDeviceUniqueId(context);
    }

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounded to the nearest pixel: 10dp at density 1.5 gives 15, and 3dp at 1.5 gives 4.5,
        // which rounds to 5.
        return Math.round(dp * density);
    }

    public static float spToPixels(Context context, int sp) {
        // Unlike dpToPx the result is not rounded, and it also scales with the user's font size
        // setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }
}
