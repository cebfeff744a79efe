/*
 * Starts Firebase with Crashlytics crash collection turned on, and logs search events to Firebase
 * Analytics.
 */
package net.dravafen.papertrell.helpers;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FabricHandler {

    public static void initFabric(Context mContext) {
        FirebaseApp.initializeApp(mContext);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

    }

    /**
     * Logs a "SearchAnalytics" event whose two string parameters hold the search term and its
     * category.
     */
    public static void setSearchAnswers(String searchedString, String searchCategory, Context mContext) {
        Bundle bundle = new Bundle();
        bundle.putString("SearchedTitle", searchedString);
        bundle.putString("SearchedCategory", searchCategory);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        mFirebaseAnalytics.logEvent("SearchAnalytics", bundle);
    }
}
