/*
 * Holds process-wide Facebook SDK state in static fields. initSDK turns on auto-init, fully
 * initializes the SDK, starts an asynchronous fetch of deferred app link data, and creates the
 * shared AppEventsLogger. Both logEvent overloads use that logger, so initSDK must run first, or
 * they hit a null field.
 */
package net.dravafen.papertrell.analytics;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;

import net.dravafen.papertrell.utils.Utils;

public class FBEventsHandler {

    private static Uri appLinkUri;

    private static AppEventsLogger appEventsLogger;

    public static void initSDK(Context context) {
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();

        // The callback can arrive after initSDK returns. Until then, or when there is no link,
        // getAppLinkUri returns null.
        AppLinkData.fetchDeferredAppLinkData(context, appLinkData -> {
            if (appLinkData != null) {
                setAppLinkUri(appLinkData.getTargetUri());
            }

            Utils.Logd("FBEventsHandler", "onDeferredAppLinkDataFetched");
        });

        appEventsLogger = AppEventsLogger.newLogger(context);
    }

    public static Uri getAppLinkUri() {
        return appLinkUri;
    }

    public static void setAppLinkUri(Uri appLinkUri) {
        FBEventsHandler.appLinkUri = appLinkUri;
    }

    public static void logEvent(String eventName) {
        appEventsLogger.logEvent(eventName);
    }

    public static void logEvent(String eventName, Bundle params) {
        appEventsLogger.logEvent(eventName, params);
    }
}
