// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: getToken() gives the registration token the
// FirebaseMessagingService stand-in was last handed (there is no Google service here to issue one), or fails
// while there is none yet.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    volatile String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        String current = token;
        if (current == null) {
            return Tasks.forException(new IOException("no registration token yet"));
        }
        return Tasks.forResult(current);
    }
}
