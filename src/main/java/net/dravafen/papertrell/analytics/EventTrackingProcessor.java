/*
 * Turns a tracking URI into one analytics event. The constructor parses the URI's query into a map
 * and keeps its "type" value. process() acts only when type equals "google", ignoring case; it
 * then starts an AsyncTask that copies the event fields from the map into this object and hands
 * them to GoogleAnalyticsTracking with MBConst.ACCESS_TOKEN. Parameters missing from the query
 * keep their defaults of "" or 0.
 */
package net.dravafen.papertrell.analytics;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.utils.MapUtils;
import net.dravafen.papertrell.utils.Utils;

public class EventTrackingProcessor {
    Context mContext;
    private String type;
    private Map mapExtras;
    URI mUri;

    public static final String SCREEN_NAME = "screenname";
    /**
     * Defaults used when the query lacks the matching key.
     */
    private String screenname = "";
    public static final String EVENT_KEY = "eventkey";
    private String eventkey = "";
    public static final String EVENT_ACTION = "eventAction";
    private String eventAction = "";
    public static final String EVENT_LABEL = "eventLabel";
    private String eventLabel = "";
    public static final String EVENT_VALUE = "eventValue";
    private long eventValue = 0;
    public static final String TYPE = "type";

    public EventTrackingProcessor(Context c, String gp) {
        mContext = c;
        try {
            // A malformed URI is caught here, which leaves mapExtras and type null, so process()
            // does nothing.
            mUri = new URI(gp);
            mapExtras = MapUtils.convertToMap(mUri.getQuery());

            if (mapExtras.containsKey(TYPE)) {
                type = mapExtras.get(TYPE).toString();
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

    }

    public void process() {
        if (type != null) {
            if (type.equalsIgnoreCase("google")) {
                // Utils.doExecuteOnExecutor decides between the thread-pool executor and plain
                // execute().
                if (Utils.doExecuteOnExecutor()) {
                    new SendGoogleAnalytics(mapExtras).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new SendGoogleAnalytics(mapExtras).execute();
                }
            }
        }

    }

    private class SendGoogleAnalytics extends AsyncTask<Void, Void, Void> {
        private Map mapExtras;

        public SendGoogleAnalytics(Map mapExtra) {
            mapExtras = mapExtra;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These assignments write the outer object's fields from the background thread. For
            // example, for "?type=google&eventkey=Reader&eventValue=abc", eventkey becomes
            // "Reader" and eventValue stays 0 after the parse failure.
            if (mapExtras.containsKey(SCREEN_NAME))
                screenname = mapExtras.get(SCREEN_NAME).toString();
            if (mapExtras.containsKey(EVENT_KEY))
                eventkey = mapExtras.get(EVENT_KEY).toString();
            if (mapExtras.containsKey(EVENT_ACTION))
                eventAction = mapExtras.get(EVENT_ACTION).toString();
            if (mapExtras.containsKey(EVENT_LABEL))
                eventLabel = mapExtras.get(EVENT_LABEL).toString();
            if (mapExtras.containsKey(EVENT_VALUE)) {
                try {
                    eventValue = Long.parseLong(mapExtras.get(EVENT_VALUE).toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            GoogleAnalyticsTracking analytics = new GoogleAnalyticsTracking(mContext);
            // eventkey fills the category argument, so the query's "eventkey" becomes the
            // Analytics event category.
            analytics.setAnalyticsParameters(screenname, eventkey, eventAction, eventLabel, eventValue, MBConst.ACCESS_TOKEN);
            return null;
        }
    }
}
