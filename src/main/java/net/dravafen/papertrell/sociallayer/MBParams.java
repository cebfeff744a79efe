/*
 * Holds, in one process-wide instance, the parameters of the latest request from a WebView: a
 * key-value map, the calling WebView and an action type. getInstance clears and refills that
 * instance and returns it, so every holder of the reference sees the values of the most recent
 * call. Typed getters read the map through getValue, which turns stored objects into strings.
 */
package net.dravafen.papertrell.sociallayer;

import android.webkit.WebView;

import java.util.HashMap;

public class MBParams {

    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static MBParams instance = new MBParams();

    private WebView wvCaller = null;
    private String callbackActionActionType = null;
    private HashMap<String, Object> mapParams = new HashMap<String, Object>();

    /**
     * Replacing the map instead of clearing it leaves a map handed in by an earlier caller as it
     * was.
     */
    private static void clear() {
        instance.mapParams = new HashMap<String, Object>();
        instance.setCallBackActionType(null);
        instance.setCallerWebView(null);
    }

    public static MBParams getInstance(HashMap<String, Object> mapParams
            , WebView wvCaller
            , String action) {
        // Clearing first replaces the map that is currently held with a new empty one, leaving a
        // previous caller's map untouched, before the new values are stored.
        MBParams.clear();
        instance.setMapParams(mapParams);
        instance.setCallerWebView(wvCaller);
        instance.setCallBackActionType(action);
        return instance;
    }

    private MBParams() {

    }

    //  Getters and Setters

    private MBParams setCallerWebView(WebView wvCaller) {
        this.wvCaller = wvCaller;
        // Returns the shared instance, which is the same object as this.
        return instance;
    }


    public HashMap<String, Object> getMapParams() {
        return this.mapParams;
    }

    /**
     * A non-null map is kept by reference, so later changes made by the caller show through
     * getValue. Null empties the map held now, which after clear() is a fresh one, but when this
     * is called directly it may be a caller's own map.
     */
    public void setMapParams(HashMap<String, Object> mapParams) {
        if (mapParams != null) {
            this.mapParams = mapParams;
        } else {
            this.mapParams.clear();
        }
    }

    private MBParams setCallBackActionType(String callbackActionActionType) {
        this.callbackActionActionType = callbackActionActionType;
        return instance;
    }

    //  Getters
    public WebView getWVCaller() {
        return wvCaller;
    }

    public String getCallBackActionType() {
        return callbackActionActionType;
    }

    public String getCallBackFunction() {
        return getValue(MBParams.KEY_CALLBACK_SUCCESS);
    }

    public String getCallBackUserAction() {
        return getValue(MBParams.KEY_USER_ACTION);
    }

    /**
     * A missing value means false; otherwise only "true" in any case gives true, so "yes" or "1"
     * read as false.
     */
    public boolean getHideSkip() {
        boolean hideSkip = false;
        String skip = getValue("hideSkip");

        if (null == skip) {
            hideSkip = false;
        } else {
            hideSkip = Boolean.parseBoolean(skip);
        }

        return hideSkip;
    }

    //  Action Types
    public static final String ACTION_CREATE = "create";
    public static final String ACTION_OPEN_DIALOG = "open";
    public static final String ACTION_STATS = "stats";

    //  Params Keys
    public static final String KEY_CALLBACK_SUCCESS = "onSuccess";
    public static final String KEY_USER_ACTION = "type";

    public String getValue(String key) {

        // A key that maps to null passes containsKey and then makes toString throw
        // NullPointerException, so stored values must be non-null.
        if (mapParams.containsKey(key)) {
            return mapParams.get(key).toString();
        } else {
            return null;
        }
    }

    //  User Action Type
    public static final String USER_ACTION_TYPE_LIKE = "likes";
    public static final String USER_ACTION_TYPE_LOVE = "loves";
    public static final String USER_ACTION_TYPE_COMMENT = "comments";
    public static final String USER_ACTION_TYPE_COMMENT_POST = "commentpost";
    public static final String USER_ACTION_TYPE_SHARE = "share";
    public static final String USER_ACTION_TYPE_NEWSLETTERS_SIGNUP = "newslettersignup";


}
