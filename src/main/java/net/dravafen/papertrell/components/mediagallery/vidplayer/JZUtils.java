/*
 * Stateless helpers: lookups by position in an insertion-ordered map of quality names to urls,
 * walking a Context back to its Activity, formatting milliseconds as clock text, and checking for
 * an active Wi-Fi connection.
 */
package net.dravafen.papertrell.components.mediagallery.vidplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers of the video player: the quality/url map, the activity behind a view's context,
 * time text and the network type.
 */
public class JZUtils {

    /**
     * The key (the quality name) at index in the map, or null when out of range.
     */
    public static String getKeyFromLinkedMap(LinkedHashMap<?, ?> map, int index) {
        // Example: for {"HD"→a, "SD"→b}, index 1 gives "SD".
        Map.Entry<?, ?> entry = entryAt(map, index);
        return entry == null ? null : String.valueOf(entry.getKey());
    }

    /**
     * The url at index in the map; with one entry that entry, whatever the index.
     */
    public static String getCurrentUrlFromMap(LinkedHashMap<?, ?> map, int index) {
        // With a single entry, any index, even 5 or -1, returns that entry.
        if (map != null && map.size() == 1) {
            index = 0;
        }
        Map.Entry<?, ?> entry = entryAt(map, index);
        // A null value gives null rather than the text "null" that String.valueOf would produce.
        return (entry == null || entry.getValue() == null) ? null : String.valueOf(entry.getValue());
    }

    private static Map.Entry<?, ?> entryAt(LinkedHashMap<?, ?> map, int index) {
        if (map == null || index < 0 || index >= map.size()) {
            return null;
        }
        Iterator<? extends Map.Entry<?, ?>> iterator = map.entrySet().iterator();
        // Walks index entries in insertion order, so a lookup costs more the higher the index.
        for (int i = 0; i < index; i++) {
            iterator.next();
        }
        return iterator.next();
    }

    /**
     * The activity a context belongs to, following context wrappers; null when there is none.
     */
    public static Activity scanForActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            // Without this check, a wrapper whose base is itself would loop forever.
            if (base == context) {
                return null;
            }
            context = base;
        }
        return null;
    }

    /**
     * "mm:ss", or "h:mm:ss" from an hour on.
     */
    public static String stringForTime(long timeMs) {
        if (timeMs <= 0) {
            return "00:00";
        }
        // Example: 3725000 ms is 3725 s, which gives "1:02:05"; 65000 ms gives "01:05"; zero or a
        // negative value gives "00:00".
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // Returns false when there is no connectivity service, no active network, or an active
        // network that is not Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
