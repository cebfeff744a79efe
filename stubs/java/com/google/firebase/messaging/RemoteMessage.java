// Stand-in for Firebase Cloud Messaging's RemoteMessage: one message as the FirebaseMessagingService stand-in gets
// it in its intent's extras. A "notification" bundle (title, body) is the notification part; every other text
// extra is a data key and value.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<String, String>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        Bundle notificationBundle = bundle.getBundle("notification");
        notification = notificationBundle == null ? null
                : new Notification(notificationBundle.getString("title"), notificationBundle.getString("body"));
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
