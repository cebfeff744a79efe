/*
 * Wraps three private SharedPreferences files behind static getters and setters: a general app
 * store keyed by free strings, a bookshelf store keyed by the BookShelfSharedPrefKeys enum, and a
 * subscription store that also holds a status code and start and expiry dates under fixed keys.
 * The general and bookshelf stores are looked up once and cached in static fields, so later calls
 * reuse the first instance whatever Context is passed, while the subscription store is fetched
 * from the Context on each call. Every write goes through Editor.apply, which updates the
 * in-memory map at once and saves to disk in the background, so a read right after a write already
 * sees the new value.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    /**
     * Filled on the first getSharedPrefPapertrell call and kept for the life of the process; the
     * Context passed to later calls is not used.
     */
    private static SharedPreferences sharedPrefPapertrell = null;
    /**
     * Filled on the first getBookShelfSharedPref call; isNotchPresent reads this field directly,
     * so it stays null until a bookshelf getter or setter has run.
     */
    private static SharedPreferences sharedPrefCustomBookShelf = null;
    public static String MA06_INSTANCE_ID_KEY = "MA06_INSTANCE_ID";

    private static final String SHARED_PREF_BOOKSHELF_KEY = "papertrell.pref.custombookshelf";
    private static final String SHARED_PREF_PAPERTRELL_KEY = "papertrell.pref";
    private static final String SHARED_PREF_SUBSCRIPTIONS = "SubscriptionSharedPref";

    public static SharedPreferences getBookShelfSharedPref(Context mContext) {
        if (sharedPrefCustomBookShelf == null) {
            sharedPrefCustomBookShelf = mContext.getSharedPreferences(SHARED_PREF_BOOKSHELF_KEY, Context.MODE_PRIVATE);
        }
        return sharedPrefCustomBookShelf;
    }

    /**
     * Reports whether the key was ever stored, not its stored boolean value. This method takes no
     * Context, so an earlier bookshelf call must already have cached the store.
     */
    public static boolean isNotchPresent(BookShelfSharedPrefKeys key) {
        return sharedPrefCustomBookShelf.contains(key.getKey());
    }

    public static SharedPreferences getSharedPrefPapertrell(Context mContext) {
        if (sharedPrefPapertrell == null) {
            sharedPrefPapertrell = mContext.getSharedPreferences(SHARED_PREF_PAPERTRELL_KEY, Context.MODE_PRIVATE);
        }
        return sharedPrefPapertrell;
    }

    /**
     * Not cached here, unlike the other two stores; Android returns one shared instance per file
     * name within a process, so repeated lookups see the same data.
     */
    private static SharedPreferences getSharedPrefSubscription(Context mContext) {
        return mContext.getSharedPreferences(SHARED_PREF_SUBSCRIPTIONS, Context.MODE_PRIVATE);
    }

    /**
     * The boolean and String overloads write into one file under the same key names, so a key last
     * written as a String makes a later getBoolean on it throw ClassCastException, and the reverse
     * also holds.
     */
    public static void setValueBookShelf(Context mContext, BookShelfSharedPrefKeys key, boolean value) {
        SharedPreferences sharedPreferences = getBookShelfSharedPref(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key.getKey(), value);
        editor.apply();
    }

    public static void setValuePapertrell(Context mContext, String key, String value) {
        SharedPreferences sharedPreferences = getSharedPrefPapertrell(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setValueSubscriptions(Context mContext, String key, String value) {
        SharedPreferences sharedPreferences = getSharedPrefSubscription(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setValueBookShelf(Context mContext, BookShelfSharedPrefKeys key, String value) {
        SharedPreferences sharedPreferences = getBookShelfSharedPref(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key.getKey(), value);
        editor.apply();
    }

    public static boolean getValueBookShelf(Context mContext, BookShelfSharedPrefKeys key, boolean defaultvalue) {
        SharedPreferences prefs = getBookShelfSharedPref(mContext);
        return prefs.getBoolean(key.getKey(), defaultvalue);
    }

    public static String getValuePapertrell(Context mContext, String key, String defaultvalue) {
        SharedPreferences prefs = getSharedPrefPapertrell(mContext);
        return prefs.getString(key, defaultvalue);
    }

    public static String getValueBookShelf(Context mContext, BookShelfSharedPrefKeys key, String defaultvalue) {
        SharedPreferences prefs = getBookShelfSharedPref(mContext);
        return prefs.getString(key.getKey(), defaultvalue);
    }

    public static String getValueSubscriptions(Context mContext, String key, String defaultValue) {
        SharedPreferences prefs = getSharedPrefSubscription(mContext);
        return prefs.getString(key, defaultValue);
    }

    /**
     * Stores an integer status code; getSubscriptionStatusPref returns 0 when nothing was saved,
     * so 0 also means unset.
     */
    public static void saveSubscriptionStatusPref(Context mContext, int arrResult) {
        SharedPreferences preferences = getSharedPrefSubscription(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("save_SubscriptionStaus", arrResult);
        editor.apply();
    }

    public static int getSubscriptionStatusPref(Context mContext) {
        SharedPreferences preferences = getSharedPrefSubscription(mContext);
        return preferences.getInt("save_SubscriptionStaus", 0);
    }

    public static void saveSubscriptionExpiryDatePref(Context mContext, String expiryDate) {
        SharedPreferences preferences = getSharedPrefSubscription(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("save_SubscriptionExpiryDate", expiryDate);
        editor.apply();
    }

    /**
     * Returns the empty string, not null, when no expiry date was saved; the date is stored
     * exactly as given, with no format check.
     */
    public static String getSubscriptionExpiryDatePref(Context mContext) {
        SharedPreferences preferences = getSharedPrefSubscription(mContext);
        return preferences.getString("save_SubscriptionExpiryDate", "");
    }

    public static void saveSubscriptionStartDatePref(Context mContext, String startDate) {
        SharedPreferences preferences = getSharedPrefSubscription(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("save_SubscriptionStartDate", startDate);
        editor.apply();
    }

    public static String getSubscriptionStartDatePref(Context mContext) {
        SharedPreferences preferences = getSharedPrefSubscription(mContext);
        return preferences.getString("save_SubscriptionStartDate", "");
    }

    /**
     * Each constant maps to the literal key used in the bookshelf file. Renaming a constant keeps
     * stored data reachable, but changing its string leaves values saved under the old key unread.
     */
    public enum BookShelfSharedPrefKeys {
        IS_NOTCH_PRESENT ("isNotchPresent"),
        IS_FIRST_TIME("isFirstTimeUser"),
        BOOKSHELF_ID("bookShelfID"),
        BOOKSHELF_NAME("bookShelfName"),
        BOOK_EXTRACTED_STATE("bookExtractedState"),
        LIBRARY_TAB_STATE("libraryCurrentTab"),
        RESTORED_SUBSCRIPTION("subscriptionRestored");

        private String key;

        BookShelfSharedPrefKeys(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
