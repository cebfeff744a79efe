/*
 * Keeps pending purchase records in one private SharedPreferences file under two keys per id, plus
 * an in-memory set of ids that are being sent. A caller stores the body and optional token with
 * storeData, reads them back with getStoreData and getPurchaseToken, marks the id busy with
 * setIsPushindData around a send, and removes the record with deleteStoreData.
 * deleteAllPendingDatas wipes both the file and the in-memory set.
 */
package net.dravafen.papertrell.purchase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Purchases made in the store but not yet accepted by the server. Each record is kept under the
 * title id (or the subscription SKU) until the server has saved it and, when a purchase token was
 * given, the store purchase has been acknowledged. The records survive restarts so that the next
 * tap on the title sends them again. Whether a record is being sent right now is kept in memory
 * only, so a send cut off by the process dying does not block the record for good.
 */
public class PendingPurchases {

    /**
     * Keys are the id with a suffix appended, so id "123" is stored as "123_data" and "123_token"
     * in the same file.
     */
    private static final String PREFS_NAME = "PendingPurchases";
    private static final String KEY_DATA = "_data";
    private static final String KEY_TOKEN = "_token";

    /**
     * Static and never written to disk, so it is empty again after a process restart; every access
     * synchronizes on the set itself because sends may run on several threads.
     */
    private static final Set<String> pushingIds = new HashSet<>();

    /**
     * Only static methods, so no instances are made.
     */
    private PendingPurchases() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the request body for the server. purchaseToken is the store token still to be
     * acknowledged, or null when nothing needs acknowledging.
     */
    public static void storeData(Context context, String id, String purchaseInfo, String purchaseToken) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(id + KEY_DATA, purchaseInfo);
        // A record stored without a token removes any token left from an earlier record under the
        // same id, so an old token is never paired with a new body.
        if (purchaseToken != null) {
            editor.putString(id + KEY_TOKEN, purchaseToken);
        } else {
            editor.remove(id + KEY_TOKEN);
        }
        // commit writes synchronously before returning, so the record is on disk before the caller
        // starts sending it.
        editor.commit();
    }

    /**
     * Returns the stored request body, or "" when nothing is pending for the id.
     */
    public static String getStoreData(Context context, String id) {
        // Callers test for "" rather than null to see whether anything is pending.
        return getPrefs(context).getString(id + KEY_DATA, "");
    }

    /**
     * Returns the token still to be acknowledged, or null when there is none.
     */
    public static String getPurchaseToken(Context context, String id) {
        return getPrefs(context).getString(id + KEY_TOKEN, null);
    }

    public static boolean isPushingData(Context context, String id) {
        synchronized (pushingIds) {
            return pushingIds.contains(id);
        }
    }

    /**
     * Adding an id twice or removing one that is absent leaves the set unchanged, so unbalanced
     * calls do no harm.
     */
    public static void setIsPushindData(Context context, String id, boolean isPushing) {
        synchronized (pushingIds) {
            if (isPushing) {
                pushingIds.add(id);
            } else {
                pushingIds.remove(id);
            }
        }
    }

    /**
     * Removes body and token together in one synchronous commit; the in-memory busy flag is left
     * as it is and must be cleared separately.
     */
    public static void deleteStoreData(Context context, String id) {
        getPrefs(context).edit()
                .remove(id + KEY_DATA)
                .remove(id + KEY_TOKEN)
                .commit();
    }

    /**
     * clear() empties the whole preferences file, so every id's record goes, not just one.
     */
    public static void deleteAllPendingDatas(Context context) {
        getPrefs(context).edit().clear().commit();
        synchronized (pushingIds) {
            pushingIds.clear();
        }
    }
}
