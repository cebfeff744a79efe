/*
 * Public static fields shared across the social layer, read and written from anywhere without
 * synchronization; the "-1" strings and zero counts are the signed-out starting values.
 */
package net.dravafen.papertrell.sociallayer;

/**
 * The social layer's shared state: server URLs and the signed-in user. "-1" means not signed in.
 */
public class MBConst {

    public static String MBLURB_WEBSERVICE_URL = "";
    public static String MBLURB_REGISTER_URL = "";

    /**
     * MBComponent sends this value as it stands, including "-1" when no one is signed in.
     */
    public static String ACCESS_TOKEN = "-1";
    public static boolean IS_STATS_ACCESS_TOKEN = false;
    public static boolean IS_LOGGED_IN = false;
    public static String USER_ID = "-1";
    public static String MB_USERNAME_PASSWORD = "";
    public static String MB_DISPLAY_NAME = "-1";
    public static String MB_EMAIL_ID = "-1";

    // 2 = Facebook, 3 = Twitter
    public static int CURRENT_LOGIN_TYPE = 0;

    public static String FB_USER_ID = "-1";
    public static String FB_USER_NAME = "-1";
    public static String FB_EMAIL_ID = "-1";
    public static String[] FB_PERMS = new String[] { "public_profile", "email" };

    public static String T_USER_ID = "-1";
    public static String T_USER_NAME = "-1";
    public static String T_EMAIL_ID = "-1";

    public static int COMMENTS_PAGE_SIZE = 10;
    /**
     * Overwritten for whichever instance was fetched last; MBComponent.showCounts and
     * refreshCounts read these six fields.
     */
    public static int tot_like_count = 0;
    public static int tot_love_count = 0;
    public static int tot_comments_count = 0;
    public static boolean IS_LIKE_USER_ACTIVE = false;
    public static boolean IS_LOVE_USER_ACTIVE = false;
    public static boolean IS_COMMENT_USER_ACTIVE = false;
}
