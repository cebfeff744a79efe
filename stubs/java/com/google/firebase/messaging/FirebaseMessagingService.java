// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the real one gets its tokens and messages from
// Google Play services and Google's servers, which do not run here): a plain Service that hands each intent it is
// started with to the app's callbacks on a background thread. An intent with a "token" extra is a new registration
// token (onNewToken, and FirebaseMessaging.getToken() gives it from then on); any other intent is a message whose
// extras make the RemoteMessage (onMessageReceived).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (intent != null && intent.hasExtra("token")) {
                    String token = intent.getStringExtra("token");
                    FirebaseMessaging.getInstance().token = token;
                    onNewToken(token);
                } else if (intent != null && intent.getExtras() != null) {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * This stub only ever calls onNewToken and onMessageReceived; onDeletedMessages, onMessageSent
     * and onSendError, which the real service calls, never run.
     */
    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    public void onNewToken(String token) {
    }
}
