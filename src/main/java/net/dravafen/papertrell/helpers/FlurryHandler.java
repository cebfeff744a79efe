/*
 * Starts the Flurry analytics agent and, when a marketing key is supplied, its push messaging,
 * then serves as the messaging listener for received, clicked and cancelled notifications and
 * token refreshes. Callers reach it through the shared instance from getInstance, and initFlurry
 * must run before any callback, since it stores the context that click handling, token storage and
 * custom display rely on. Messages with a "banner" entry, and in showNotification also long
 * bodies, are logged and drawn through NotificationUtils; the rest are shown by Flurry itself.
 */
package net.dravafen.papertrell.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.flurry.android.marketing.FlurryMarketingModule;
import com.flurry.android.marketing.FlurryMarketingOptions;
import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.flurry.android.marketing.messaging.FlurryMessagingListener;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;

import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.PushNotificationObject;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.NotificationUtils;
import net.dravafen.papertrell.utils.Utils;

public class FlurryHandler implements FlurryMessagingListener {
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static FlurryHandler flurryHandler;

    /**
     * Assigned only in initFlurry; the listener callbacks pass it to NotificationUtils,
     * CustomWebClient and Utils.
     */
    private Context mContext;

    /**
     * Body length above which showNotification uses the custom display: a 51-character body goes
     * there, a 50-character one goes to Flurry.
     */
    private final int SMALL_TEXT_LIMIT = 50;

    public FlurryHandler() {
    }

    public static FlurryHandler getInstance() {
        if (flurryHandler == null) {
            flurryHandler = new FlurryHandler();
        }
        return flurryHandler;
    }


    public void initFlurry(Context context, String apiKey) {
        mContext = context;
        // A null or empty key builds the agent without the marketing module, so this object is
        // never registered as the messaging listener.
        if (!TextUtils.isEmpty(apiKey)) {
            new FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .withModule(getMarketingModule(context, apiKey))
                    .build(context, context.getString(R.string.flurry_id));
        } else {
            new FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .build(context, context.getString(R.string.flurry_id));
        }
    }

    public void setToken(String token) {
        FlurryMessaging.setToken(token);
    }

    private FlurryMarketingModule getMarketingModule(Context context, String apiKey) {
        // Registers this object as the listener, which is how Flurry reaches the callbacks below;
        // the channel, icon and accent color apply to notifications Flurry draws itself.
        FlurryMarketingOptions options =
                new FlurryMarketingOptions.Builder()
                        .setupMessagingWithAutoIntegration()
                        .withDefaultNotificationChannelId(PapyrusConst.PUSH_NOTIF_CHANNEL_ID)
                        .withDefaultNotificationIconResourceId(R.drawable.notif_icon)
                        .withDefaultNotificationIconAccentColor(context.getResources().getColor(R.color.app_theme_color))
                        .withFlurryMessagingListener(this)
                        .build();
        return new FlurryMarketingModule(options);
    }


    public void showNotification(Context context, FlurryMessage msg) {
        if (msg != null) {
            Utils.Logi("GCM", "Notification Received: " + msg.toString());

            // Banner messages need the custom path because it is the one that passes the image URL
            // on to NotificationUtils.
            if (msg.getAppData().containsKey("banner") || msg.getBody().length() > SMALL_TEXT_LIMIT) {
                processNotification(msg);
            } else {
                FlurryMessaging.showNotification(context, msg);
            }
        }
    }

    @Override
    public void onNonFlurryNotificationReceived(Object data) {

    }

    @Override
    public boolean onNotificationReceived(FlurryMessage flurryMessage) {
        // The return value reports whether this class drew the message itself; plain messages are
        // only logged here.
        boolean isImageContent = false;
        if (flurryMessage.getAppData().containsKey("banner")) {
            isImageContent = true;
            processNotification(flurryMessage);
        } else {
            FlurryMessaging.logNotificationReceived(flurryMessage);
        }

        return isImageContent;
    }


    @Override
    public boolean onNotificationClicked(FlurryMessage flurryMessage) {
        FlurryMessaging.logNotificationClicked(flurryMessage);

        // Every click first navigates to the home shelf, so a deeplink opens on top of it; without
        // a usable deeplink the method returns false.
        CustomWebClient.getInstance().processUrl(mContext, "papertrell://navigatetoshelf/home", null, null);
        if (flurryMessage.getAppData() != null &&
                flurryMessage.getAppData().containsKey("deeplink")) {
            String deeplink = flurryMessage.getAppData().get("deeplink");
            if (!TextUtils.isEmpty(deeplink)) {
                CustomWebClient.getInstance().processUrl(mContext, deeplink, null, null);

                return true;
            }
        }

        return false;
    }

    @Override
    public void onNotificationCancelled(FlurryMessage flurryMessage) {
        FlurryMessaging.logNotificationCancelled(flurryMessage);
    }

    @Override
    public void onTokenRefresh(String token) {
        // Hands the new token to Flurry messaging and also stores it through Utils for the rest of
        // the app.
        setToken(token);
        Utils.storeFirebaseToken(mContext, token);
    }

    private void processNotification(FlurryMessage flurryMessage) {
        FlurryMessaging.logNotificationReceived(flurryMessage);
        NotificationUtils notificationUtils = new NotificationUtils(mContext);
        String title = flurryMessage.getTitle();
        String message = flurryMessage.getBody();
        String action = flurryMessage.getClickAction();
        HashMap<String, String> action_data = flurryMessage.getAppData();
        String image_url = null;

        // A long message without a banner reaches this point too, and its image URL then stays
        // null.
        if (action_data.containsKey("banner"))
            image_url = action_data.get("banner");

        PushNotificationObject obj = new PushNotificationObject(title, message, action, "", 0);
        obj.setImageUrl(image_url);
        notificationUtils.showNotificationMessage(obj);
    }


}
