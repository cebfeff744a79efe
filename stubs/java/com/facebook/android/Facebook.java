// Stand-in for the legacy Facebook Android SDK class com.facebook.android.Facebook (a sign-in service).
// authorize() signs in one fixed local test user at once and answers through the same listener the
// SDK uses; request() answers the Graph paths the app calls ("me", "me/feed") from that user. It never
// contacts the network.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

    private static final String TAG = "FacebookStandIn";

    /** The local test user every sign-in answers with. */
    static final String TEST_USER_ID = "100000001";
    static final String TEST_USER_NAME = "Test User";
    static final String TEST_USER_EMAIL = "testuser@example.com";

    private static final long SESSION_LENGTH_MS = 60L * 24 * 60 * 60 * 1000;
    private static int postCount = 0;

    private final String appId;
    private String accessToken = null;
    private long accessExpires = 0;

    /** Told how a sign-in started by authorize() ended. */
    public interface DialogListener {
        /**
         * The SDK's DialogListener also has onError and onCancel; this stub has only these two.
         */
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);
    }

    public Facebook(String appId) {
        this.appId = appId;
    }

    /**
     * Signs the test user in and reports on the main thread, as the SDK does after its login
     * screen. An app without an application id is refused.
     */
    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        // The activity and permissions are ignored here; the SDK uses them to open its login and
        // ask for those permissions.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.trim().length() == 0) {
                    listener.onFacebookError(new FacebookError("Invalid application ID"));
                    return;
                }
                accessToken = "standin-" + appId + "-" + TEST_USER_ID;
                accessExpires = System.currentTimeMillis() + SESSION_LENGTH_MS;
                Bundle values = new Bundle();
                values.putString("access_token", accessToken);
                values.putString("expires_in", String.valueOf(SESSION_LENGTH_MS / 1000));
                listener.onComplete(values);
            }
        });
    }

    /** The stand-in's sign-in finishes without an activity result, so nothing is pending here. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "authorizeCallback " + requestCode + "/" + resultCode);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public void setAccessExpires(long time) {
        this.accessExpires = time;
    }

    /** A token is needed; an expiry of 0 means the token does not expire. */
    public boolean isSessionValid() {
        return accessToken != null
                && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String logout(Context context) throws MalformedURLException, IOException {
        // The SDK's logout also clears its web cookies and asks the server to expire the session,
        // returning the server's answer; this stub only clears the token and expiry and answers
        // "true".
        accessToken = null;
        accessExpires = 0;
        return "true";
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    /**
     * Answers as the Graph API would for the test user: "me" gives its profile, a POST to
     * "me/feed" gives the id of the new post. Without a valid session, or for any other path, the
     * answer is a Graph error object.
     */
    public String request(String graphPath, Bundle parameters, String httpMethod)
            throws MalformedURLException, IOException {
        if (graphPath == null) {
            throw new MalformedURLException("no graph path");
        }
        try {
            if (!isSessionValid()) {
                return error("An active access token must be used to query information about the current user.");
            }
            if (graphPath.equals("me") && !"POST".equalsIgnoreCase(httpMethod)) {
                JSONObject me = new JSONObject();
                me.put("id", TEST_USER_ID);
                me.put("name", TEST_USER_NAME);
                me.put("email", TEST_USER_EMAIL);
                return me.toString();
            }
            if (graphPath.equals("me/feed") && "POST".equalsIgnoreCase(httpMethod)) {
                String message = parameters == null ? null : parameters.getString("message");
                if (message == null || message.length() == 0) {
                    return error("(#100) Missing message or attachment");
                }
                synchronized (Facebook.class) {
                    postCount++;
                    Log.d(TAG, "feed post " + postCount + ": " + message);
                    JSONObject post = new JSONObject();
                    post.put("id", TEST_USER_ID + "_" + postCount);
                    return post.toString();
                }
            }
            return error("Unknown path components: /" + graphPath);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    private static String error(String message) throws JSONException {
        JSONObject err = new JSONObject();
        err.put("message", message);
        err.put("type", "OAuthException");
        JSONObject wrapper = new JSONObject();
        wrapper.put("error", err);
        return wrapper.toString();
    }
}
