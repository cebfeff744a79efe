package net.dravafen.papertrell.sociallayer;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Each constant is a single shared object. A label set through setEventLabel stays for every later
 * use of that event.
 */
public enum MBFlurryParams {
    // Event names name the component first and the page last
    // Eg : "Clicked <Component> <PageName>"

    // Landing page
    CLICKED_APP_HOME("Clicked Papertrell Icon AppHome"),
    LANDING_PG_NOTES("Clicked Notes and Comments Home"),
    LANDING_PG_SIGNIN("Clicked SignIn Home"),
    LANDING_PG_SIGNOUT("Clicked SignOut Home"),
    LANDING_PG_PROFILE("Clicked Profile Home"),
    LANDING_SETTINGS("Clicked Settings Home"),

    // Settings page
    SETTINGS_FB_CONNECT("Connect to FB Settings"),
    SETTINGS_FB_DISCONNECT("Disconnect from FB Settings"),
    SETTINGS_T_CONNECT("Connect to Twitter Settings"),
    SETTINGS_T_DISCONNECT("Disconnect from Twitter Settings"),
    SETTINGS_FB_SUCCESS("FB Login Success Settings"),
    SETTINGS_FB_FAILED("FB Login Failed Settings"),
    SETTINGS_T_SUCCESS("Twitter Login Success Settings"),
    SETTINGS_T_FAILED("Twitter Login Failed Settings"),

    // Comment page
    COMMENT_PG_LIKE("Clicked Like CommentPage"),
    COMMENT_PG_LOVE("Clicked Love CommentPage"),
    COMMENT_PG_COMMENT_ICON("Clicked Comment Icon CommentPage"),
    COMMENT_PG_COMMENT_TXTBOX("Clicked Comment Textbox CommentPage"),
    COMMENT_PG_LIST_ITEM("Clicked CommentsList Item CommentPage"),
    COMMENT_PG_PAPERTRELL_ICON("Clicked Papertrell Icon CommentPage"),
    COMMENT_PG_REFRESH("Refresh Comments CommentPage"),

    // Post comment page
    POST_PG_POST("Clicked PostComment Submit CommentPage"),
    POST_PG_CANCEL("Clicked PostComment Cancel CommentPage"),

    // Sign in page
    SIGN_IN_PG_OPEN("Opened SignInPage"),
    SIGN_IN_PG_SIGNIN("Clicked Sign In SignInPage"),
    SIGN_IN_PG_FORGOTPASS("Clicked Forgot Password SignInPage"),
    SIGN_IN_PG_SIGNUP("Clicked SignUp SignInPage"),

    // Sign up landing page
    SIGNUP_LANDING_PG_OPEN("Opened SignUpMainPage"),
    SIGNUP_LANDING_PG_SIGNUP_NOW("Clicked Sign Up Now SignUpMainPage"),
    SIGNUP_LANDING_PG_SIGN_IN("Clicked Sign In SignUpMainPage"),

    // Sign up options page
    SIGNUP_BUTTONS_PG_FB("Clicked SignUp Using FB SignUpOptionsPage"),
    SIGNUP_BUTTONS_PG_T("Clicked SignUp Using Twitter SignUpOptionsPage"),
    SIGNUP_BUTTONS_PG_CREATE("Clicked Create An Account SignUpOptionsPage"),
    SIGNUP_BUTTONS_PG_FB_SUCCESS("FB Login Success SignUpOptionsPage"),
    SIGNUP_BUTTONS_PG_FB_FAILED("FB Login Failed SignUpOptionsPage"),
    SIGNUP_BUTTONS_PG_T_SUCCESS("Twitter Login Success SignUpOptionsPage"),
    SIGNUP_BUTTONS_PG_T_FAILED("Twitter Login Failed SignUpOptionsPage"),

    // Sign up page
    SIGNUP_PG_SIGNUP("Clicked SignUp SignUpPage"),

    // Papertrell dropdown
    DD_CLICKED("Clicked Dropdown Toggle Dropdown"),
    DD_LIKE_CLICKED("Clicked Like Dropdown"),
    DD_LOVE_CLICKED("Clicked Love Dropdown"),
    DD_COMMENT_CLICKED("Clicked Comment Icon Dropdown"),
    DD_CLOSE_CLICKED("Clicked Close Icon Dropdown"),

    // Newsletter signup actions
    NEWSLETTER_SIGNUP("Signed up for newsletter");

    private String eventName;
    /**
     * Every event reports the same category.
     */
    private String eventCategory = "MBLURB_EVENTS";

    private String eventLabel = "";

    MBFlurryParams(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return this.eventName;
    }

    public String getEventCategory() {
        return this.eventCategory;
    }

    public String getEventLabel() {
        return this.eventLabel;
    }

    /**
     * Returns the same constant so the call can be chained into getArgMap or getArgBundle.
     */
    public MBFlurryParams setEventLabel(String eventLabel) {
        this.eventLabel = eventLabel;
        argMap = null;
        argBundle = null;
        return this;
    }

    private HashMap<String, String> argMap;
    Bundle argBundle;


    /*
     * Returns the event parameters as a HashMap, built on first use
     */

    public HashMap<String, String> getArgMap() {
        // The map is built on the first call and cached. Setting a label clears the cache, so the
        // next call rebuilds the map.
        if (null == argMap) {
            argMap = new HashMap<String, String>();

            argMap.put("eventkey", getEventCategory());
            argMap.put("eventAction", getEventName());
            argMap.put("eventLabel", getEventLabel());

        }
        return argMap;
    }


    /*
     * Returns the event parameters as a Bundle, built on first use
     */

    public Bundle getArgBundle() {
        // Cached the same way as argMap. The bundle holds the label that was current when it was
        // built.
        if (null == argBundle) {
            argBundle = new Bundle();
            argBundle.putString("eventkey", getEventCategory());
            argBundle.putString("eventAction", getEventName());
            argBundle.putString("eventLabel", getEventLabel());

        }
        return argBundle;
    }
}
