/*
 * Posts a status off the main thread and reports whether it went out, so screens can share text
 * without blocking the UI. A worker thread calls TwitterApp.updateStatus, and the outcome comes
 * back to the TwitterPostResponse through a main-looper Handler.
 */
package net.dravafen.papertrell.twitter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import twitter4j.TwitterException;

import net.dravafen.papertrell.utils.Utils;

/**
 * Posting to Twitter through Twitter4J.
 */
public class T4JTwitterFunctions {

    public interface TwitterPostResponse {
        void OnResult(Boolean status);
    }

    /**
     * Posts the text as the account signed in on twitterApp, on a background thread; the result
     * (false when not signed in or refused) is given on the main thread.
     */
    public static void postToTwitter(Context context, final TwitterApp twitterApp, final String text,
                                     final TwitterPostResponse response) {
        new Thread() {
            @Override
            public void run() {
                // Stays false when no TwitterApp is given, no token is held, or Twitter4J throws;
                // only a call that returns normally sets it true.
                boolean posted = false;
                if (twitterApp != null && twitterApp.hasAccessToken()) {
                    try {
                        twitterApp.updateStatus(text);
                        posted = true;
                    } catch (TwitterException e) {
                        Utils.Logd("T4JTwitterFunctions", "post failed: " + e.getMessage());
                    }
                }
                // The anonymous Runnable can only capture an effectively final local, so posted is
                // copied here.
                final boolean result = posted;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            response.OnResult(result);
                        }
                    }
                });
            }
        }.start();
    }
}
