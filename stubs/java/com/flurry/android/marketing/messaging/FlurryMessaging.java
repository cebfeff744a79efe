// Stand-in for Flurry's messaging API (not served by a registry): keeps the token and the logged message events
// in memory; it shows nothing itself and never contacts a server.
package com.flurry.android.marketing.messaging;

import android.content.Context;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlurryMessaging {

    private static String token;
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void setToken(String newToken) {
        token = newToken;
    }

    public static String getToken() {
        return token;
    }

    public static void showNotification(Context context, FlurryMessage message) {
        events.add("shown:" + message.getTitle());
    }

    public static void logNotificationReceived(FlurryMessage message) {
        events.add("received:" + message.getTitle());
    }

    public static void logNotificationClicked(FlurryMessage message) {
        events.add("clicked:" + message.getTitle());
    }

    public static void logNotificationCancelled(FlurryMessage message) {
        events.add("cancelled:" + message.getTitle());
    }

    public static List<String> getEvents() {
        return events;
    }
}
