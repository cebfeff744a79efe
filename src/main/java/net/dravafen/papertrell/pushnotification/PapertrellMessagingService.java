/*
 * Receives Firebase Cloud Messaging callbacks for the app. A message with a data payload is
 * converted to the app's JSONObject and, together with any notification title and body, becomes a
 * PushNotificationObject that NotificationUtils displays. When Firebase issues a new token, the
 * current token is fetched again, stored through Utils and sent to the server by a
 * RegisterPushNotification task run concurrently. The delete, sent and send-error callbacks only
 * defer to the base class.
 */
package net.dravafen.papertrell.pushnotification;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.PushNotificationObject;
import net.dravafen.papertrell.utils.NotificationUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.xmltojson.JSONException;
import net.dravafen.papertrell.xmltojson.JSONObject;

public class PapertrellMessagingService extends FirebaseMessagingService{

    /**
     * The service itself is the context for NotificationUtils, token storage and the registration
     * task.
     */
    Context mContext = this;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage == null)
            return;

        // The notification payload is optional; it stays null for data-only messages and is passed
        // on as null.
        RemoteMessage.Notification remoteNotification = null;
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            remoteNotification = remoteMessage.getNotification();
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Only messages with at least one data entry reach processNotification, so a
            // notification-only message is not shown by this method.
            try {
                // The data map is turned into JSON, and any failure is caught and only printed.
                processNotification(remoteNotification,new JSONObject(new org.json.JSONObject(remoteMessage.getData()).toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * The data map is serialized with org.json and parsed again by the app's own JSONObject before
     * this method reads it.
     */
    private void processNotification(RemoteMessage.Notification remoteNotification,JSONObject jsonObject) {
        NotificationUtils mNotificationUtils = new NotificationUtils(mContext);
        // remoteNotification is null when the message carried only data; title and message are
        // then left empty.
        String title = remoteNotification != null ? remoteNotification.getTitle() : "";
        String message = remoteNotification != null ? remoteNotification.getBody() : "";
        String deeplink = "";
        // Reads run in order and the first one that throws ends the block: if "deeplink" is
        // missing, deeplink stays ""; if a later key fails, the deeplink already read is kept.
        try {
            deeplink = jsonObject.getString("deeplink");
            jsonObject.getBoolean("is_background");
            jsonObject.getString("image");
            jsonObject.getString("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PushNotificationObject pushNotificationObject = new PushNotificationObject(title,message,deeplink,"",0);
        mNotificationUtils.showNotificationMessage(pushNotificationObject);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
    }

    /**
     * The token argument is not used; the current token is requested from FirebaseMessaging and
     * handled in the completion listener.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure the error is logged and nothing is stored or registered.
                        if (!task.isSuccessful()) {
                            Utils.Logd("PapertrellMessagingService","getInstanceId failed", task.getException());
                            return;
                        }
                        String token = task.getResult();
                        Utils.Logd("PapertrellMessagingService","fcm token received");
                        // A null or empty token is ignored; otherwise it is stored first and then
                        // given as the only execute argument, which RegisterPushNotification reads
                        // as element 0.
                        if(token!=null && !token.equalsIgnoreCase("")){
                            Utils.storeFirebaseToken(mContext,token);
                            AsyncTaskExecutor.executeConcurrently(new RegisterPushNotification(mContext),token);
                        }
                    }
                });

    }
}
