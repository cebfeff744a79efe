/*
 * Sends one Google Analytics event per setAnalyticsParameters call through a single tracker shared
 * in PapyrusConst.GOOGLE_TRACKER. The first instance built with a non-null context while that
 * tracker is null reads the user-tracking preference and creates the tracker from the
 * google_analytics_key resource. Later instances skip setup. Each event carries category, action
 * and label, plus the value when it is nonzero and, when user tracking is on, the access token as
 * custom dimension 1.
 */
package net.dravafen.papertrell.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.utils.Utils;

public class GoogleAnalyticsTracking {
    private Context mContext;
    private String analyticsCategory = "";
    private String analyticsScreenName = "";
    private String analyticsAction = "";
    private String analyticsLabel = "";
    private String userId;
    private long analyticsValue = 0;
    public static int GENERAL_TRACKER = 0;

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * A per-instance cache, so a new instance starts empty; every key gets a tracker built from
     * the same resource key.
     */
    public HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();


    /**
     * The context is stored only when setup runs, so instances created after the shared tracker
     * exists keep mContext null.
     */
    public GoogleAnalyticsTracking(Context mConext) {
        if (PapyrusConst.GOOGLE_TRACKER == null) {
            if (mConext != null) {
                mContext = mConext;
                initGoogleAnalytics();
            }
        }
    }

    private void initGoogleAnalytics() {
        setGoogleTrackingSharedPrefernce();
        PapyrusConst.GOOGLE_TRACKER = getTracker(TrackerName.APP_TRACKER);
    }

    private void setGoogleTrackingSharedPrefernce() {
        PapyrusConst.GOOGLE_SET_USER_TRACKING = Utils.getGoogleTrackingStatus(mContext);
    }

    public void setAnalyticsParameters(String screeName, String category, String action, String label, long value, String accessToken) {
        this.analyticsScreenName = screeName;
        this.analyticsCategory = category;
        this.analyticsAction = action;
        this.analyticsLabel = label;
        this.analyticsValue = value;
        this.userId = accessToken;
        if (MBConst.USER_ID != null && !MBConst.USER_ID.equalsIgnoreCase("")) {
            String trackingId = MBConst.USER_ID;
        } else {
            String trackingId = MBConst.ACCESS_TOKEN;
        }
        // With no shared tracker, the parameters are stored but nothing is sent.
        if (PapyrusConst.GOOGLE_TRACKER != null) {
            sendUserEvents();
        }
    }

    private void sendUserEvents() {
        // The screen name is set on the shared tracker just for this hit and cleared after
        // sending, so it does not carry over to other hits.
        PapyrusConst.GOOGLE_TRACKER.setScreenName(analyticsScreenName);
        HitBuilders.EventBuilder event;
        // userId holds the accessToken argument; it is attached only when the stored preference
        // allows user tracking.
        if (PapyrusConst.GOOGLE_SET_USER_TRACKING) {
            event = new HitBuilders.EventBuilder()
                    .setCategory(analyticsCategory)
                    .setAction(analyticsAction)
                    .setLabel(analyticsLabel)
                    .setCustomDimension(1, userId);
        } else {
            event = new HitBuilders.EventBuilder()
                    .setCategory(analyticsCategory)
                    .setAction(analyticsAction)
                    .setLabel(analyticsLabel);
        }

        // A value of 0 means no value, so an event with a real zero value is sent without one.
        if (analyticsValue != 0) {
            event.setValue(analyticsValue);
        }
        if (PapyrusConst.GOOGLE_TRACKER != null) {

            /**
             * Using EventBuilder to build the event and send it to
             * Google Analytics
             */
            PapyrusConst.GOOGLE_TRACKER.send(event.build());

        }
        // Clear the screen name field when we're done.
        PapyrusConst.GOOGLE_TRACKER.setScreenName(null);
        Utils.Logd("GoogleAnanytics", "ScreeName :-" + this.analyticsScreenName
                + " UserAction :- " + this.analyticsAction + " Analytics Category :- " + this.analyticsCategory);
    }

    /**
     * Synchronized so that concurrent first calls for one key do not both create a tracker.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
            Tracker t = analytics.newTracker(mContext.getResources().getString(R.string.google_analytics_key));
            mTrackers.put(trackerId, t);
        }

        return mTrackers.get(trackerId);
    }
}
