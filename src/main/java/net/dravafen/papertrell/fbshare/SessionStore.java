/*
 * Keeps a Facebook login session and a few user profile fields as strings in one private
 * SharedPreferences file named by FACEBOOK_KEY. save writes the token and expiry, and restore
 * reads them back into a Facebook object. saveUserDetails and saveData add profile or arbitrary
 * keys. getValue reads any key with "-1" as its not-found marker, and clear wipes the whole file.
 */
package net.dravafen.papertrell.fbshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.facebook.android.Facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionStore {
    public static final String TOKEN = "fb_access_token";
    public static final String EXPIRES = "fb_expires_in";
    public static final String USER_ID = "fb_user_id";
    public static final String EMAIL_ID = "fb_email_id";
    public static final String USER_NAME = "fb_user_name";
    public static final String FACEBOOK_KEY = "facebook-session";

    public static boolean save(String accessToken, String expiresIn, Context c) {
        Editor editor = c.getSharedPreferences(FACEBOOK_KEY,
                Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, accessToken);
        editor.putString(EXPIRES, expiresIn);
        // commit writes synchronously and returns false if the write failed; that result is handed
        // back to the caller.
        return editor.commit();
    }
    
    public static void saveUserDetails(JSONObject object, Context c) throws JSONException{
        Editor editor = c.getSharedPreferences(FACEBOOK_KEY,
                Context.MODE_PRIVATE).edit();
        // getString throws JSONException when "id" or "name" is absent, so in that case nothing is
        // committed.
        editor.putString(USER_ID, object.getString("id"));
        editor.putString(USER_NAME, object.getString("name"));
        if(object.has("email"))
            editor.putString(EMAIL_ID, object.getString("email"));
        else editor.putString(EMAIL_ID, "-1");
        
        editor.commit();
    }
    
    public static void saveData(Context c,String type,String val){
        Editor editor = c.getSharedPreferences(FACEBOOK_KEY,
                Context.MODE_PRIVATE).edit();
        editor.putString(type, val);
        editor.commit();
    }
    
    

    public static boolean restore(Facebook session, Context c) {
        SharedPreferences savedSession = c.getSharedPreferences(FACEBOOK_KEY,
                Context.MODE_PRIVATE);
        session.setAccessToken(savedSession.getString(TOKEN, null));
        // EXPIRES is written as a String by save(), so it is read as a String and parsed here;
        // SharedPreferences throws ClassCastException when the stored type differs.
        session.setAccessExpires(Long.parseLong(savedSession.getString(EXPIRES, "0")));
        return session.isSessionValid();
    }
    
    public static String getValue(Context c,String key){
        SharedPreferences savedSession = c.getSharedPreferences(FACEBOOK_KEY,
                Context.MODE_PRIVATE);
        
        // Callers must treat "-1" as not found; a stored value of "-1" cannot be told apart from
        // an absent key.
        return savedSession.getString(key, "-1");
    }

    public static void clear(Context c) {
        Editor editor = c.getSharedPreferences(FACEBOOK_KEY,
                Context.MODE_PRIVATE).edit();
        // Removes every key in the file, including those written through saveData and
        // saveUserDetails, not only the session token.
        editor.clear();
        editor.commit();
    }
}
