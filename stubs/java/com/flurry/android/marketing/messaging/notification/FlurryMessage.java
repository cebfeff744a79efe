// Stand-in for Flurry's push message (not served by a registry): title, body, click action and app data.
package com.flurry.android.marketing.messaging.notification;

import java.util.HashMap;

public class FlurryMessage {

    private final String title;
    private final String body;
    private final String clickAction;
    private final HashMap<String, String> appData;

    public FlurryMessage(String title, String body, String clickAction, HashMap<String, String> appData) {
        this.title = title;
        this.body = body;
        this.clickAction = clickAction;
        this.appData = appData != null ? appData : new HashMap<String, String>();
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getClickAction() {
        return clickAction;
    }

    public HashMap<String, String> getAppData() {
        return appData;
    }

    @Override
    public String toString() {
        return "FlurryMessage{title=" + title + ", body=" + body + ", appData=" + appData + "}";
    }
}
