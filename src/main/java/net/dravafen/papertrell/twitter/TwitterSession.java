/*
 * One shared instance wraps a private SharedPreferences file. TwitterApp writes it after a sign-in
 * and reads the token back at start-up. Writes use commit(), which blocks until the file is
 * written, so stored values are in place before anyone reads them. Strings that are absent read
 * back as "-1" (or "" for the image URL), which callers get instead of null.
 */
package net.dravafen.papertrell.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import twitter4j.auth.AccessToken;

/**
 * Keeps the signed-in Twitter account (access token, user id, screen name, profile image, and the
 * email the user entered) in the "twitter-session" preferences.
 */
public class TwitterSession {

    private static final String PREF_NAME = "twitter-session";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_TOKEN_SECRET = "access_token_secret";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_SCREEN_NAME = "screen_name";
    private static final String KEY_NAME = "name";
    private static final String KEY_PROFILE_IMAGE = "profile_image_url";
    private static final String KEY_EMAIL = "email_id";

    /**
     * getInstance creates this from the application context, so the shared object does not keep a
     * closed activity alive.
     */
    private static TwitterSession instance;

    private final SharedPreferences preferences;

    public TwitterSession(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized TwitterSession getInstance(Context context) {
        if (instance == null) {
            instance = new TwitterSession(context.getApplicationContext());
        }
        return instance;
    }

    public void storeAccessToken(AccessToken accessToken, String userId, String screenName, String name, String profileImageUrl) {
        Editor editor = preferences.edit();
        editor.putString(KEY_TOKEN, accessToken.getToken());
        editor.putString(KEY_TOKEN_SECRET, accessToken.getTokenSecret());
        editor.putString(KEY_USER_ID, userId);
        editor.putString(KEY_SCREEN_NAME, screenName);
        editor.putString(KEY_NAME, name);
        // A missing image URL is saved as empty, matching getProfileImageUrl's default.
        editor.putString(KEY_PROFILE_IMAGE, profileImageUrl == null ? "" : profileImageUrl);
        editor.commit();
    }

    /**
     * Drops the token and the account details; the entered email is kept for the next sign-in.
     */
    public void resetAccessToken() {
        Editor editor = preferences.edit();
        editor.remove(KEY_TOKEN);
        editor.remove(KEY_TOKEN_SECRET);
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_SCREEN_NAME);
        editor.remove(KEY_NAME);
        editor.remove(KEY_PROFILE_IMAGE);
        editor.commit();
    }

    /** Drops everything, the entered email included. */
    public void clear() {
        preferences.edit().clear().commit();
    }

    /** The stored token, or null when no account is signed in. */
    public AccessToken getAccessToken() {
        String token = preferences.getString(KEY_TOKEN, null);
        String secret = preferences.getString(KEY_TOKEN_SECRET, null);
        // A token can only be rebuilt from both halves, so with either one gone the account counts
        // as signed out.
        if (token == null || secret == null) {
            return null;
        }
        return new AccessToken(token, secret);
    }

    public String getUserId() {
        // "-1" stands for no stored account; TwitterDialogListener copies it into MBConst
        // unchanged.
        return preferences.getString(KEY_USER_ID, "-1");
    }

    public String getUsername() {
        return preferences.getString(KEY_SCREEN_NAME, "-1");
    }

    public String getProfileImageUrl() {
        return preferences.getString(KEY_PROFILE_IMAGE, "");
    }

    public void storeEmailID(String emailId) {
        // Saved on its own, apart from storeAccessToken, so it can be set before or after a
        // sign-in.
        preferences.edit().putString(KEY_EMAIL, emailId).commit();
    }

    public String getEmailID() {
        return preferences.getString(KEY_EMAIL, "-1");
    }
}
