/*
 * Keeps the signed-in account of the social layer in step across three places: static MBConst
 * fields read by the rest of the app, the private preference file, and the downloaded books' rows
 * in LibraryDB. Sign-up and sign-in methods share one path: SocialLayer sends the request,
 * processAccountResponse parses the XML reply and trades its Token for an access token, and
 * storeAccount writes the account to MBConst and the preferences, then to the books on a
 * background thread. Count methods fall back to a stats-only token when given none, and they parse
 * RegexFunctionSearch replies into MBConst totals and user-active flags. Methods without a Context
 * parameter rely on the application context remembered by earlier calls that took one.
 */
package net.dravafen.papertrell.sociallayer;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;
import net.dravafen.papertrell.fbshare.SessionStore;
import net.dravafen.papertrell.twitter.TwitterSession;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The social layer's account state and server calls.
 *
 * State lives in MBConst and is kept in the "SharedPreference" preferences (keys "mb*"), so a
 * restart finds the user signed in. A user is signed in when MBConst holds a user access token
 * (not "-1", not a stats-only token); a skipped sign-up also gets such a token but is not an
 * email account (isLoggedInWithEmail is false for it and for device-only users).
 *
 * Sign-in and sign-up replies are XML with StatusCode, Status ("success" / "failed"), Message,
 * Value, Token and UserId. The Token is traded for the access token through Home/AccessToken
 * (reply element Token). Counts come from search/get/* as RegexFunctionSearch elements holding
 * Entityname (likes/loves/comments), Count and UserAction (true when the current user did it).
 */
public class MBlurbUtils {

    /**
     * The account keys share the app-wide preference file, so clearLoginDetails and
     * clearProfileSharedPref remove keys one by one instead of clearing the whole file.
     */
    private static final String PREF_NAME = PapyrusConst.SHARED_PREF_KEY;
    private static final String KEY_USER_PASS = "mbUserNamePassword";
    private static final String KEY_ACCESS_TOKEN = "mbAccessToken";
    /**
     * A stored true means the saved token is stats-only; a missing key also reads as true, so an
     * empty store never counts as signed in.
     */
    private static final String KEY_IS_STATS_TOKEN = "mbIsStatsAccessToken";
    private static final String KEY_USER_ID = "mbUserId";
    private static final String KEY_DISPLAY_NAME = "mbDisplayName";
    private static final String KEY_EMAIL_ID = "mbEmailId";
    private static final String KEY_LOGIN_TYPE = "mbLoginType";
    private static final String KEY_IS_EMAIL_USER = "mbIsEmailUser";
    private static final String KEY_PROFILE_IMAGE = "mbProfileImagePath";
    private static final String KEY_PROFILE_IMAGE_LOCAL = "mbProfileImageIsLocal";
    private static final String KEY_SHELF_USER = "customShelfUserData";
    /**
     * Neither clearLoginDetails nor clearProfileSharedPref touches this key, so the encryption
     * flag outlives a sign-out.
     */
    private static final String KEY_ENCRYPTION_DONE = "encryptionTransferCompleted";

    /**
     * Set once the preferences have been read into MBConst, or once a writer has put MBConst and
     * the store in step; after that mbIsUserLoggedIn trusts MBConst and never rereads the store.
     */
    private static boolean stateLoaded = false;
    /**
     * In-memory copy of the KEY_IS_EMAIL_USER preference, kept in step by storeAccount,
     * updateUserSharedpref and clearLoginDetails.
     */
    private static boolean isEmailUser = false;
    /**
     * Application context saved by remember; setAccessToken(false), updateAccessToken and
     * getAppUrl use it because they take no Context, and they skip their context work while it is
     * still null.
     */
    private static Context appContext = null;

    private MBlurbUtils() {
    }

    // -----------------------------------------------------------------------
    // Login state
    // -----------------------------------------------------------------------

    /**
     * Loads the stored account into MBConst (first call only) and tells whether a user, skipped
     * sign-up included, holds a user access token.
     */
    public static boolean mbIsUserLoggedIn(Context c) {
        // Only the first call reads the store; later account changes go through methods that
        // update MBConst and the store together.
        if (!stateLoaded) {
            initSocialLayerValues(c);
        }
        // A stats token counts as signed out here, so after setAccessToken(true) this returns
        // false until setAccessToken(false) brings the user token back.
        return hasUserToken();
    }

    /**
     * True for an account signed in with an email (or a social network), false for a skipped
     * sign-up or a device-only user.
     */
    public static boolean isLoggedInWithEmail(Context c) {
        if (!mbIsUserLoggedIn(c)) {
            return false;
        }
        // All three conditions are needed: the isEmailUser flag, a non-empty value from
        // TextUtils.getUserNameOrPassWord for index 0 of the stored credential, and that value
        // differing from the device id, which registerAndSetAccessToken stores in front of ":''"
        // for device-only users.
        String userName = TextUtils.getUserNameOrPassWord(MBConst.MB_USERNAME_PASSWORD, 0);
        return isEmailUser && !userName.equals("") && !userName.equals(PapyrusConst.DEVICE_UNITQUE_ID);
    }

    public static boolean isFbLoggedIn() {
        // There is no Facebook account when FB_USER_ID is null, empty or the "-1" marker that
        // clearFaceBookValues writes.
        return isValidId(MBConst.FB_USER_ID);
    }

    public static boolean isTwitterLoggedIn() {
        return isValidId(MBConst.T_USER_ID);
    }

    /**
     * Whether the user may like (0), love (1) or comment (2) now: all three need a signed-in
     * user; false means the caller must send the user to register first.
     */
    public static boolean canDoAction(Context c, int actionType) {
        // The range 0 to 2 matches the MBControlData control types; any other value is refused
        // before the stored state is even loaded.
        if (actionType < 0 || actionType > 2) {
            return false;
        }
        return mbIsUserLoggedIn(c);
    }

    /**
     * Reads the stored account into MBConst (the Facebook and Twitter accounts from their own
     * sessions).
     */
    public static void initSocialLayerValues(Context c) {
        // Remembers the context first, so that later context-free calls such as
        // setAccessToken(false) can reach the store.
        remember(c);
        SharedPreferences pref = prefs(c);
        MBConst.MB_USERNAME_PASSWORD = pref.getString(KEY_USER_PASS, "");
        // The defaults "-1" and stats true make a fresh install read as signed out by
        // hasUserToken.
        MBConst.ACCESS_TOKEN = pref.getString(KEY_ACCESS_TOKEN, "-1");
        MBConst.IS_STATS_ACCESS_TOKEN = pref.getBoolean(KEY_IS_STATS_TOKEN, true);
        MBConst.USER_ID = pref.getString(KEY_USER_ID, "-1");
        MBConst.MB_DISPLAY_NAME = pref.getString(KEY_DISPLAY_NAME, "-1");
        MBConst.MB_EMAIL_ID = pref.getString(KEY_EMAIL_ID, "-1");
        MBConst.CURRENT_LOGIN_TYPE = pref.getInt(KEY_LOGIN_TYPE, 0);
        isEmailUser = pref.getBoolean(KEY_IS_EMAIL_USER, false);
        // Computed only after the token and its stats flag are read, since hasUserToken looks at
        // both.
        MBConst.IS_LOGGED_IN = hasUserToken();

        MBConst.FB_USER_ID = SessionStore.getValue(c, SessionStore.USER_ID);
        MBConst.FB_USER_NAME = SessionStore.getValue(c, SessionStore.USER_NAME);
        MBConst.FB_EMAIL_ID = SessionStore.getValue(c, SessionStore.EMAIL_ID);

        TwitterSession twitterSession = TwitterSession.getInstance(c);
        MBConst.T_USER_ID = twitterSession.getUserId();
        MBConst.T_USER_NAME = twitterSession.getUsername();
        MBConst.T_EMAIL_ID = twitterSession.getEmailID();
        // Marked loaded only at the end, so a throw from the session readers leaves the next
        // mbIsUserLoggedIn call to try again.
        stateLoaded = true;
    }

    // -----------------------------------------------------------------------
    // Register and login
    // -----------------------------------------------------------------------

    /**
     * Shelf sign-up. loginParam is "email:password:displayName", or "email::" for a skipped
     * sign-up. The credential header is "email:sha1(password):displayName". With custom sign-up
     * fields the XML is posted with it. A social id (idType "FacebookId" / "TwitterId") is linked
     * to the new account afterwards.
     *
     * @return {Boolean ok, String server message}
     */
    public static Object[] bookshelfregisterAndSetAccessToken(Context c, String loginParam, String userName,
                                                              String deviceId, String idType, String socialId,
                                                              boolean isSkipUser, boolean isEmailSignUp,
                                                              String customFields) throws Exception {
        remember(c);
        String[] parts = splitLoginParam(loginParam);
        String email = parts[0];
        String password = parts[1];
        String displayName = parts[2].equals("") ? userName : parts[2];
        String credential = email + ":" + hashPassword(password) + ":" + displayName;

        SocialLayer socialLayer = new SocialLayer();
        // A missing shelf id is sent as an empty string rather than null.
        String appId = PapyrusConst.BOOK_SHELF_ID == null ? "" : PapyrusConst.BOOK_SHELF_ID;
        InputStream response;
        // Custom sign-up fields switch to the request that carries the XML; both requests take the
        // same credential and skip flag.
        if (customFields != null) {
            response = socialLayer.bookshelfregisterUserCustom(deviceId, credential, appId, isSkipUser, customFields);
        } else {
            response = socialLayer.bookshelfregisterUser(deviceId, credential, appId, isSkipUser);
        }

        // When this is true, processAccountResponse has already put the new access token in
        // MBConst, which storeAccount and linkSocialNetwork both rely on.
        Object[] result = processAccountResponse(c, response, deviceId);
        if ((Boolean) result[0]) {
            // a skipped sign-up may have no email; the device then stands for the user
            String user = email.equals("") ? deviceId : email;
            // The stored credential holds the hashed password, so a skip without a password gives
            // "deviceId:" or "email:". The email is kept as "-1" when absent, and only an email
            // sign-up with a password counts as an email user.
            storeAccount(c, user + ":" + hashPassword(password), displayName == null ? "" : displayName,
                    email.equals("") ? "-1" : email, isEmailSignUp && !password.equals(""));
            // Runs only after success, because the link call sends MBConst.ACCESS_TOKEN, which
            // holds the new user's token only from this point.
            linkSocialNetwork(idType, socialId);
        }
        return result;
    }

    /**
     * Stand-alone app sign-up, either by email ("email:password:displayName", isEmailSignUp) or
     * of a device-only user ("deviceId:'':displayName").
     *
     * @return {Boolean ok, String server message}
     */
    public static Object[] registerAndSetAccessToken(Context c, String loginParam, String displayName,
                                                     String deviceId, String idType, String socialId,
                                                     boolean isEmailSignUp, String customFields) throws Exception {
        remember(c);
        String[] parts = splitLoginParam(loginParam);
        String email = parts[0];
        String password = parts[1];
        String name = parts[2].equals("") ? displayName : parts[2];
        // A device-only sign-up sends the password part unhashed, so "dev1:'':Ann" goes out as
        // "dev1:'':Ann"; an email sign-up replaces the password with its hash.
        String credential = email + ":" + (isEmailSignUp ? hashPassword(password) : password) + ":" + name;

        SocialLayer socialLayer = new SocialLayer();
        // The social id type and value go together. With idType "FacebookId" and socialId "-1",
        // value becomes empty and the type is cleared too, so the server never gets a type without
        // an id.
        String entityName = idType == null ? "" : idType;
        String value = isValidId(socialId) && !entityName.equals("") ? socialId : "";
        if (value.equals("")) {
            entityName = "";
        }
        InputStream response;
        if (customFields != null) {
            // This overload of the custom request takes the entity pair instead of an app id and a
            // skip flag.
            response = socialLayer.bookshelfregisterUserCustom(deviceId, credential, entityName, value, customFields);
        } else {
            response = socialLayer.registerUser(deviceId, credential, entityName, value);
        }

        Object[] result = processAccountResponse(c, response, deviceId);
        if ((Boolean) result[0]) {
            // A device-only user is stored as the device id followed by ":''" with email "-1",
            // which isLoggedInWithEmail tells apart from an email account.
            String userPass = isEmailSignUp ? email + ":" + hashPassword(password) : deviceId + ":''";
            storeAccount(c, userPass, name == null ? "" : name, isEmailSignUp ? email : "-1", isEmailSignUp);
        }
        return result;
    }

    /**
     * Shelf email sign-in (user/signin with the credential "email:sha1(password):encrypted").
     *
     * @return {Boolean ok, String server message}
     */
    public static Object[] bookshelfloginMerge(Context c, String email, String password) throws Exception {
        remember(c);
        // A null shelf id falls back to empty, as in the shelf sign-up.
        String appId = PapyrusConst.BOOK_SHELF_ID == null ? "" : PapyrusConst.BOOK_SHELF_ID;
        // The raw password goes to the request here; finishEmailLogin hashes it only for the
        // stored credential.
        InputStream response = SocialLayer.bookshelfSignIn(PapyrusConst.DEVICE_UNITQUE_ID, "Android", appId, email, password);
        return finishEmailLogin(c, response, email, password);
    }

    /**
     * Stand-alone email sign-in, merging the device's earlier activity into the account.
     *
     * @return {Boolean ok, String server message}
     */
    public static Object[] loginMerge(Context c, String email, String password) throws Exception {
        remember(c);
        // the stand-alone request hashes the password itself; the other one sends it hashed
        String sentPassword = PapyrusConst.IS_STANDALONE_APP ? password : hashPassword(password);
        // Only a user token is sent for merging; a stats token, or no token, goes as an empty
        // string.
        String currentToken = hasUserToken() ? MBConst.ACCESS_TOKEN : "";
        InputStream response = SocialLayer.loginMergeUser(email, sentPassword, PapyrusConst.DEVICE_UNITQUE_ID, currentToken);
        return finishEmailLogin(c, response, email, password);
    }

    /**
     * Signs in with a Facebook or Twitter account (credential "email:displayName").
     *
     * @return {"true"/"false", message, callback}; callback "setemailaddress" asks for an email
     * and a new try
     */
    public static String[] loginUsingSocialNetwork(Context c, String userId, String displayName,
                                                   String socialNetworkType, String deviceId, String appId,
                                                   String email) throws Exception {
        remember(c);
        // A null email is treated as empty, so the credential becomes ":displayName" rather than
        // containing null.
        String mail = email == null ? "" : email;
        InputStream response = SocialLayer.userSignIn(userId, mail + ":" + displayName, deviceId, appId, socialNetworkType);
        // When no reply comes at all, the result has an empty message and an empty callback.
        if (response == null) {
            return new String[]{"false", "", ""};
        }
        String[] values = XMLUtils.getDocNodeValue(response,
                new String[]{"StatusCode", "Status", "Message", "Value", "Token", "UserId", "DisplayName", "UserName"}, false);
        String status = nonNull(values[1]);
        String token = nonNull(values[4]);
        // On failure the reply's Value is passed back as the callback, for example
        // "setemailaddress".
        if (!status.equalsIgnoreCase("success") || token.equals("")) {
            return new String[]{"false", nonNull(values[2]), nonNull(values[3])};
        }
        String accessToken = getAccessToken(token, deviceId, c);
        if (accessToken == null || accessToken.equals("")) {
            return new String[]{"false", nonNull(values[2]), ""};
        }
        MBConst.ACCESS_TOKEN = accessToken;
        MBConst.IS_STATS_ACCESS_TOKEN = false;
        // Reply indexes are 5 UserId, 6 DisplayName and 7 UserName; an empty one falls back to
        // "-1", the given display name or the given email.
        MBConst.USER_ID = nonNull(values[5]).equals("") ? "-1" : values[5];
        String accountEmail = !nonNull(values[7]).equals("") ? values[7] : mail;
        String name = !nonNull(values[6]).equals("") ? values[6] : displayName;
        // Without any email, the account is named by network and id: type "Twitter" and id "42"
        // give "Twitter_42", stored as "Twitter_42:" with email "-1".
        String accountUser = accountEmail.equals("") ? socialNetworkType + "_" + userId : accountEmail;
        // Stored with the email-user flag set even for a network sign-in, and isLoggedInWithEmail
        // requires that flag.
        storeAccount(c, accountUser + ":", name, accountEmail.equals("") ? "-1" : accountEmail, true);
        return new String[]{"true", nonNull(values[2]), nonNull(values[3])};
    }

    /**
     * Trades the Token of a sign-in reply for an access token (Home/AccessToken).
     *
     * @return the access token, or "" when none came
     */
    public static String getAccessToken(String serverToken, String deviceId, Context c) {
        remember(c);
        // A stand-alone app identifies itself by the current book id and a shelf by its shelf id;
        // null becomes empty.
        String appId = PapyrusConst.IS_STANDALONE_APP ? PapyrusConst.CURRENT_BOOK_ID : PapyrusConst.BOOK_SHELF_ID;
        // The second argument is always sent empty here.
        InputStream response = new SocialLayer().getAccessToken(serverToken, "", deviceId, appId == null ? "" : appId, c);
        if (response == null) {
            return "";
        }
        // nonNull makes a reply without a Token element give "", so callers check for empty rather
        // than null.
        return nonNull(XMLUtils.getDocNodeValue(response, "Token", false, true));
    }

    /**
     * With true, gets a stats-only access token (Home/StatsAccessToken) for reading counts and
     * lists without a user; with false, goes back to the stored user token. The token is put in
     * MBConst and returned ("-1" when none).
     */
    public static String setAccessToken(boolean isStatsToken) {
        // The stats token is kept only in MBConst and never written to the store, which lets the
        // false branch restore the user token from there.
        if (isStatsToken) {
            InputStream response = SocialLayer.getDefaultAccessToken();
            String token = response == null ? "" : nonNull(XMLUtils.getDocNodeValue(response, "Token", false, true));
            // A failed fetch leaves the previous token in place, so the return value may still be
            // "-1".
            if (!token.equals("")) {
                MBConst.ACCESS_TOKEN = token;
                MBConst.IS_STATS_ACCESS_TOKEN = true;
            }
        } else if (appContext != null) {
            SharedPreferences pref = prefs(appContext);
            MBConst.ACCESS_TOKEN = pref.getString(KEY_ACCESS_TOKEN, "-1");
            MBConst.IS_STATS_ACCESS_TOKEN = pref.getBoolean(KEY_IS_STATS_TOKEN, true);
        }
        return MBConst.ACCESS_TOKEN;
    }

    public static String getAccessTokenIfEmpty(String accessToken) {
        // null, "" and "-1" all mean no token; any other value, stats or user, is returned
        // untouched.
        if (accessToken == null || accessToken.equals("") || accessToken.equals("-1")) {
            accessToken = setAccessToken(true);
        }
        return accessToken;
    }

    /**
     * Writes the current token into the downloaded books' rows, so a book opened later uses it.
     */
    public static void updateAccessToken() {
        // The library activity is preferred, with the remembered application context as the
        // fallback.
        final Context context = MBComponent.baseLibraryActivity != null ? MBComponent.baseLibraryActivity : appContext;
        if (context == null) {
            return;
        }
        // The values are copied before the thread starts, so a later change to MBConst cannot
        // alter what gets written.
        final String token = MBConst.ACCESS_TOKEN;
        final boolean isStats = MBConst.IS_STATS_ACCESS_TOKEN;
        final String bookId = PapyrusConst.CURRENT_BOOK_ID;
        // Without a current book there is no row to update.
        if (bookId == null || bookId.equals("")) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Runs off the calling thread; a database error is only printed and the caller is
                // never told.
                try {
                    LibraryDB.getLibraryDB(context).getBooksDao().updateAccessToken(token, isStats, bookId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Stores a new access token; isUserToken false marks it stats-only.
     */
    public static void updateAccessTokenInPref(Context c, String accessToken, boolean isUserToken) {
        remember(c);
        // isUserToken is stored inverted as the stats flag. MBConst is left as it is, so the new
        // token takes effect only when initSocialLayerValues or setAccessToken(false) next reads
        // the store.
        prefs(c).edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putBoolean(KEY_IS_STATS_TOKEN, !isUserToken)
                .commit();
    }

    /**
     * Deletes the account after checking its password (credential "sha1(password):encrypted").
     *
     * @return {StatusCode, Status, Message}
     */
    public static String[] deleteAccount(Context c, String accessToken, String email, String password) {
        remember(c);
        // A null password is sent as an empty string.
        InputStream response = SocialLayer.deleteFromApp(accessToken, email, password == null ? "" : password);
        if (response == null) {
            // When no reply comes, the result is status code "0", status "failed" and the app's
            // generic error text.
            return new String[]{"0", "failed", c.getResources().getString(R.string.str_some_error_occurred_msg)};
        }
        String[] values = XMLUtils.getDocNodeValue(response, new String[]{"StatusCode", "Status", "Message"}, false);
        return new String[]{nonNull(values[0]), nonNull(values[1]), nonNull(values[2])};
    }

    // -----------------------------------------------------------------------
    // Preferences
    // -----------------------------------------------------------------------

    /**
     * Stores the signed-in "user:password" together with the current access token; an empty
     * value signs the user out in the store.
     */
    public static void updateUserSharedpref(Context c, String userPass) {
        remember(c);
        SharedPreferences.Editor editor = prefs(c).edit();
        // A null value is stored as empty and takes the sign-out branch.
        editor.putString(KEY_USER_PASS, userPass == null ? "" : userPass);
        if (userPass == null || userPass.equals("")) {
            // Sign-out changes only isEmailUser in memory; the rest of MBConst stays as it is, and
            // only the store is reset to the signed-out defaults.
            editor.putString(KEY_ACCESS_TOKEN, "-1");
            editor.putBoolean(KEY_IS_STATS_TOKEN, true);
            editor.putBoolean(KEY_IS_EMAIL_USER, false);
            isEmailUser = false;
        } else {
            // The token and user id are copied from MBConst, so callers must put the new token
            // there first, as processAccountResponse does before storeAccount calls here.
            editor.putString(KEY_ACCESS_TOKEN, MBConst.ACCESS_TOKEN);
            editor.putBoolean(KEY_IS_STATS_TOKEN, MBConst.IS_STATS_ACCESS_TOKEN);
            editor.putString(KEY_USER_ID, MBConst.USER_ID);
        }
        editor.commit();
        // Marks the state as loaded, so a later mbIsUserLoggedIn does not overwrite MBConst from
        // the store.
        stateLoaded = true;
    }

    /** 2 = Facebook, 3 = Twitter, anything else = email. */
    public static void storeLoginType(Context c, int loginType) {
        remember(c);
        MBConst.CURRENT_LOGIN_TYPE = loginType;
        prefs(c).edit().putInt(KEY_LOGIN_TYPE, loginType).commit();
    }

    /** The name the shelf shows for the signed-in user (its email). */
    public static void storeUserDisplayname(Context c, String userName) {
        remember(c);
        // A null name is stored as empty; clearProfileSharedPref removes this key.
        prefs(c).edit().putString(KEY_SHELF_USER, userName == null ? "" : userName).commit();
    }

    /**
     * Forgets the signed-in user. MB_USERNAME_PASSWORD stays in memory so the caller can still
     * keep it as the previous user's details.
     */
    public static void clearLoginDetails(Context c) {
        remember(c);
        // The profile and the social values are cleared before the account keys.
        clearProfileSharedPref(c);
        clearSocialnetworkValus(c);
        SessionStore.clear(c);
        TwitterSession.getInstance(c).clear();
        // These keys are removed rather than reset, so the next initSocialLayerValues falls back
        // to "-1" and stats true, the signed-out defaults.
        prefs(c).edit()
                .remove(KEY_USER_PASS)
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_IS_STATS_TOKEN)
                .remove(KEY_LOGIN_TYPE)
                .remove(KEY_IS_EMAIL_USER)
                .commit();
        isEmailUser = false;
        MBConst.ACCESS_TOKEN = "-1";
        MBConst.IS_STATS_ACCESS_TOKEN = true;
        MBConst.IS_LOGGED_IN = false;
        MBConst.CURRENT_LOGIN_TYPE = 0;
        // Marked loaded, so mbIsUserLoggedIn trusts these cleared values instead of reading the
        // store.
        stateLoaded = true;
    }

    public static void clearTwitterValues(Context c) {
        remember(c);
        // "-1" is the marker isValidId rejects, so isTwitterLoggedIn turns false at once.
        MBConst.T_USER_ID = "-1";
        MBConst.T_USER_NAME = "-1";
        MBConst.T_EMAIL_ID = "-1";
        TwitterSession.getInstance(c).clear();
    }

    public static void clearFaceBookValues(Context c) {
        remember(c);
        MBConst.FB_USER_ID = "-1";
        MBConst.FB_USER_NAME = "-1";
        MBConst.FB_EMAIL_ID = "-1";
        // The session gets "-1" values instead of losing the keys; isValidId rejects the same
        // marker.
        SessionStore.saveData(c, SessionStore.USER_ID, "-1");
        SessionStore.saveData(c, SessionStore.USER_NAME, "-1");
        SessionStore.saveData(c, SessionStore.EMAIL_ID, "-1");
    }

    public static void clearSocialnetworkValus(Context c) {
        clearFaceBookValues(c);
        clearTwitterValues(c);
    }

    /** Forgets the profile: user id, display name, email, shelf user name and profile image. */
    public static void clearProfileSharedPref(Context c) {
        remember(c);
        prefs(c).edit()
                .remove(KEY_USER_ID)
                .remove(KEY_DISPLAY_NAME)
                .remove(KEY_EMAIL_ID)
                .remove(KEY_SHELF_USER)
                .remove(KEY_PROFILE_IMAGE)
                .remove(KEY_PROFILE_IMAGE_LOCAL)
                .commit();
        // The MBConst copies go back to "-1", the same marker initSocialLayerValues uses as the
        // default for a missing value.
        MBConst.USER_ID = "-1";
        MBConst.MB_DISPLAY_NAME = "-1";
        MBConst.MB_EMAIL_ID = "-1";
    }

    /** Whether the downloaded books were already moved to the encrypted store. */
    public static boolean getEncryptionStatusPref(Context c) {
        // A missing key reads as false, so a fresh install counts as not yet moved.
        return prefs(c).getBoolean(KEY_ENCRYPTION_DONE, false);
    }

    public static void updateEncryptionStatusPref(Context c, boolean completed) {
        prefs(c).edit().putBoolean(KEY_ENCRYPTION_DONE, completed).commit();
    }

    // -----------------------------------------------------------------------
    // Counts
    // -----------------------------------------------------------------------

    /**
     * Fills MBConst.tot_like_count, tot_love_count, tot_comments_count and the IS_*_USER_ACTIVE
     * flags for the instance (search/get/All). everyOne false counts the user's own only.
     */
    public static void getAllCommentsCount(String instanceId, String accessToken, boolean everyOne) {
        // Falls back to a stats token when the caller has none, which may also change
        // MBConst.ACCESS_TOKEN.
        String token = getAccessTokenIfEmpty(accessToken);
        InputStream response = new SocialLayer().getAllCommentCount(nonNull(instanceId), token, everyOne,
                nonNull(PapyrusConst.CURRENT_BOOK_ID));
        // Example: an element with Entityname "Likes", Count "5" and UserAction "true" is keyed
        // "likes" and found by the "like" prefix, giving tot_like_count 5 and IS_LIKE_USER_ACTIVE
        // true.
        HashMap<String, String[]> counts = parseCounts(response);
        String[] likes = findCount(counts, "like");
        String[] loves = findCount(counts, "love");
        String[] comments = findCount(counts, "comment");
        // A type missing from the reply gives a count of 0 and an inactive flag, so all six fields
        // are always overwritten.
        MBConst.tot_like_count = parseCount(likes);
        MBConst.tot_love_count = parseCount(loves);
        MBConst.tot_comments_count = parseCount(comments);
        MBConst.IS_LIKE_USER_ACTIVE = parseActive(likes);
        MBConst.IS_LOVE_USER_ACTIVE = parseActive(loves);
        MBConst.IS_COMMENT_USER_ACTIVE = parseActive(comments);
    }

    /** Likes of the instance and whether the user likes it (search/get/likes). */
    public static void setTotalLikes(String instanceId, String accessToken) {
        String token = getAccessTokenIfEmpty(accessToken);
        InputStream response = new SocialLayer().getTotalLikeCount(nonNull(instanceId), token,
                nonNull(PapyrusConst.CURRENT_BOOK_ID));
        // The reply's entity name is not checked; the first entry the map yields is taken as the
        // likes.
        String[] likes = firstCount(parseCounts(response));
        MBConst.tot_like_count = parseCount(likes);
        MBConst.IS_LIKE_USER_ACTIVE = parseActive(likes);
    }

    /** Loves of the instance and whether the user loves it (search/get/loves). */
    public static void setTotalLove(String instanceId, String accessToken) {
        String token = getAccessTokenIfEmpty(accessToken);
        InputStream response = new SocialLayer().getTotalLoveCount(nonNull(instanceId), token,
                nonNull(PapyrusConst.CURRENT_BOOK_ID));
        // As in setTotalLikes, the first parsed entry is taken whatever its entity name.
        String[] loves = firstCount(parseCounts(response));
        MBConst.tot_love_count = parseCount(loves);
        MBConst.IS_LOVE_USER_ACTIVE = parseActive(loves);
    }

    /**
     * The context key of an instance: the instance id itself (as in the book's XML), or the
     * current book / title id when there is none (ratings of a title).
     */
    public static String getInstaceId(String instanceId) {
        // Example: "" with current book "B1" gives "B1"; with no current book it gives "".
        if (instanceId == null || instanceId.equals("")) {
            return nonNull(PapyrusConst.CURRENT_BOOK_ID);
        }
        return instanceId;
    }

    // -----------------------------------------------------------------------
    // Media
    // -----------------------------------------------------------------------

    /** A user's avatar address for a list row; users without a picture get the default one. */
    public static AdapterImageURl getAdapterUrl(Context c, String profileUrl) {
        // Blank, whitespace-only and "-1" values all mean no picture, and the fallback is the
        // bundled user drawable as an android.resource address; any other value is trimmed.
        if (profileUrl == null || profileUrl.trim().equals("") || profileUrl.equals("-1")) {
            return new AdapterImageURl("android.resource://" + c.getPackageName() + "/" + R.drawable.user);
        }
        return new AdapterImageURl(profileUrl.trim());
    }

    public static String getFacebookProfileImageUrl(String fbUserId) {
        // The id is not checked here; getAndStoreProfileImage calls this only with a valid one.
        return "https://graph.facebook.com/" + fbUserId + "/picture?type=large";
    }

    /** Where a downloaded profile picture is kept (app files folder). */
    public static String getProfilePicturePath(Context c, String fileName) {
        // The name is resolved inside the app's private files folder, so the same fileName always
        // maps to the same file.
        return new File(c.getFilesDir(), fileName).getAbsolutePath();
    }

    public static void storeProfileImagePath(Context c, String path, boolean isLocalFile) {
        remember(c);
        // A null path is stored as empty; the second value records whether the path is a file on
        // the device.
        prefs(c).edit()
                .putString(KEY_PROFILE_IMAGE, path == null ? "" : path)
                .putBoolean(KEY_PROFILE_IMAGE_LOCAL, isLocalFile)
                .commit();
    }

    /**
     * Downloads the Facebook (loginType 2) or Twitter (3) profile picture of the user into the
     * profile picture file; blocking, so call it off the main thread.
     */
    public static void getAndStoreProfileImage(String fileName, String userId, int loginType, Context c) {
        remember(c);
        String url = null;
        // Facebook needs a valid user id to build the address, while Twitter takes its address
        // from the stored session and ignores userId. Any other login type downloads nothing.
        if (loginType == 2 && isValidId(userId)) {
            url = getFacebookProfileImageUrl(userId);
        } else if (loginType == 3) {
            url = TwitterSession.getInstance(c).getProfileImageUrl();
        }
        // Also returns quietly without a network, leaving the earlier stored path as it was.
        if (url == null || url.equals("") || !Utils.checkNetworkStatus(c)) {
            return;
        }
        // The same download call serves both networks.
        InputStream in = SocialLayer.getTwitterProfileImage(url);
        if (in == null) {
            return;
        }
        String path = getProfilePicturePath(c, fileName);
        try {
            // The file is overwritten each time, and the copy runs in 8192-byte chunks until read
            // returns -1.
            OutputStream out = new FileOutputStream(path);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Both streams are closed in finally, even when a write fails.
                out.close();
                in.close();
            }
            // The path is stored only after a full copy.
            storeProfileImagePath(c, path, true);
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written file is removed and its path is not stored.
            new File(path).delete();
        }
    }

    /** The app's store page, linked in Facebook and Twitter posts. */
    public static String getAppUrl() {
        // Without a remembered context, only the store base address is returned.
        return PapyrusConst.APP_STORE_URL + (appContext != null ? appContext.getPackageName() : "");
    }

    // -----------------------------------------------------------------------
    // Tracking
    // -----------------------------------------------------------------------

    public static void TrackEvent(MBFlurryParams event, String label, Context c) {
        if (event == null || c == null) {
            return;
        }
        remember(c);
        // A null label is sent as empty.
        String eventLabel = label == null ? "" : label;
        // The argument map is copied into a new map, so adding eventLabel leaves the event's own
        // map unchanged. The key is put after the copy and so replaces any eventLabel already
        // there.
        HashMap<String, String> params = new HashMap<String, String>(event.setEventLabel(eventLabel).getArgMap());
        params.put("eventLabel", eventLabel);
        try {
            // A tracking failure is printed and never reaches the caller.
            PapyrusBaseLibraryActivity.TrackEvent(params, c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static void remember(Context c) {
        if (c != null) {
            // The application context is kept instead of an Activity, so the static field does not
            // keep a screen alive; a null context leaves the earlier one in place.
            appContext = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        }
    }

    private static boolean hasUserToken() {
        // Example: token "abc" with the stats flag false counts as a user; the same token with the
        // flag true, or "-1", does not.
        return MBConst.ACCESS_TOKEN != null && !MBConst.ACCESS_TOKEN.equals("")
                && !MBConst.ACCESS_TOKEN.equals("-1") && !MBConst.IS_STATS_ACCESS_TOKEN;
    }

    private static boolean isValidId(String id) {
        // "-1" is the marker this class writes for a cleared id.
        return id != null && !id.equals("") && !id.equals("-1");
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /** {user, password, displayName}, each "" when missing. */
    private static String[] splitLoginParam(String loginParam) {
        // Missing parts stay "", so callers can index all three without checks.
        String[] out = new String[]{"", "", ""};
        if (loginParam == null) {
            return out;
        }
        // The limit 3 keeps trailing empty parts and leaves any colons after the second in the
        // name: "a:b:c:d" gives the name "c:d", and "dev1" gives {"dev1", "", ""}.
        String[] parts = loginParam.split(":", 3);
        for (int i = 0; i < parts.length && i < 3; i++) {
            out[i] = parts[i];
        }
        return out;
    }

    private static String hashPassword(String password) throws Exception {
        // An empty password hashes to empty, so a skipped sign-up's credential stays
        // "email::name".
        if (password == null || password.equals("")) {
            return "";
        }
        return TextUtils.getEncryptedData(password);
    }

    /**
     * Reads a sign-in or sign-up reply, trades its Token for the access token and puts that (and
     * the account's display name) in MBConst.
     */
    private static Object[] processAccountResponse(Context c, InputStream response, String deviceId) {
        if (response == null) {
            // When no reply comes, the result is false with the app's generic error text instead
            // of a server message.
            return new Object[]{false, c.getResources().getString(R.string.str_some_error_occurred_msg)};
        }
        String[] values = XMLUtils.getDocNodeValue(response,
                new String[]{"StatusCode", "Status", "Message", "Token", "UserId", "DisplayName"}, false);
        String status = nonNull(values[1]);
        String message = nonNull(values[2]);
        String token = nonNull(values[3]);
        // Success needs both the status "success" (any case) and a Token; the server message is
        // returned either way.
        if (!status.equalsIgnoreCase("success") || token.equals("")) {
            return new Object[]{false, message};
        }
        String accessToken = getAccessToken(token, deviceId, c);
        // A failed exchange returns before MBConst is touched, so it keeps its previous token.
        if (accessToken.equals("")) {
            return new Object[]{false, message};
        }
        MBConst.ACCESS_TOKEN = accessToken;
        MBConst.IS_STATS_ACCESS_TOKEN = false;
        MBConst.USER_ID = nonNull(values[4]).equals("") ? "-1" : values[4];
        // The reply's display name replaces the stored one only when present.
        if (!nonNull(values[5]).equals("")) {
            MBConst.MB_DISPLAY_NAME = values[5];
        }
        return new Object[]{true, message};
    }

    private static Object[] finishEmailLogin(Context c, InputStream response, String email, String password) throws Exception {
        // Email sign-ins always exchange the token using this device's id.
        Object[] result = processAccountResponse(c, response, PapyrusConst.DEVICE_UNITQUE_ID);
        if ((Boolean) result[0]) {
            // An empty display name keeps whatever name MBConst already holds, such as one taken
            // from the reply.
            storeAccount(c, email + ":" + hashPassword(password), "", email, true);
        }
        return result;
    }

    /**
     * Keeps a signed-in account (the access token already in MBConst) in MBConst and the
     * preferences, and pushes the token to the books.
     */
    private static void storeAccount(Context c, String userPass, String displayName, String email, boolean emailUser) {
        // Every caller passes a value containing a colon, so updateUserSharedpref below never
        // takes its sign-out branch.
        MBConst.MB_USERNAME_PASSWORD = userPass;
        if (displayName != null && !displayName.equals("")) {
            MBConst.MB_DISPLAY_NAME = displayName;
        }
        MBConst.MB_EMAIL_ID = email;
        MBConst.IS_LOGGED_IN = true;
        isEmailUser = emailUser;
        // The profile keys are committed first; updateUserSharedpref then stores the credential,
        // token and user id, and updateAccessToken pushes the token to the books last.
        prefs(c).edit()
                .putString(KEY_DISPLAY_NAME, MBConst.MB_DISPLAY_NAME)
                .putString(KEY_EMAIL_ID, MBConst.MB_EMAIL_ID)
                .putBoolean(KEY_IS_EMAIL_USER, emailUser)
                .commit();
        updateUserSharedpref(c, userPass);
        updateAccessToken();
    }

    private static void linkSocialNetwork(String idType, String socialId) {
        // Nothing is sent unless there is both a type and a valid id.
        if (idType == null || idType.equals("") || !isValidId(socialId)) {
            return;
        }
        // The reply is only closed, never read, so a failed link does not change the sign-up
        // result.
        InputStream response = SocialLayer.saveSocialNetworkId(idType, socialId, MBConst.ACCESS_TOKEN);
        if (response != null) {
            try {
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Entityname (lower case) to {Count, UserAction} of each RegexFunctionSearch element. */
    private static HashMap<String, String[]> parseCounts(InputStream response) {
        HashMap<String, String[]> counts = new HashMap<String, String[]>();
        if (response == null) {
            return counts;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Documents with a DOCTYPE declaration are refused when the parser supports this
                // feature; a parser without it keeps its defaults.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }
            Document doc = factory.newDocumentBuilder().parse(response);
            NodeList results = doc.getElementsByTagName("RegexFunctionSearch");
            for (int i = 0; i < results.getLength(); i++) {
                Element result = (Element) results.item(i);
                // Names are lower-cased so that findCount's prefixes match any case.
                String name = childText(result, "Entityname").toLowerCase();
                // A nameless element is keyed "#" plus its position so it is kept; a repeated name
                // keeps the last element's values.
                counts.put(name.equals("") ? ("#" + i) : name,
                        new String[]{childText(result, "Count"), childText(result, "UserAction")});
            }
        } catch (Exception e) {
            // A parse error is printed, and whatever was collected before it is returned.
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed here in all cases, so callers must not reuse it.
                response.close();
            } catch (Exception ignored) {
            }
        }
        return counts;
    }

    private static String childText(Element parent, String tag) {
        // getElementsByTagName searches all descendants, so the first match at any depth is used;
        // a missing tag gives "".
        NodeList list = parent.getElementsByTagName(tag);
        if (list.getLength() == 0) {
            return "";
        }
        Node node = list.item(0);
        return node.getTextContent() == null ? "" : node.getTextContent().trim();
    }

    private static String[] findCount(HashMap<String, String[]> counts, String type) {
        for (String key : counts.keySet()) {
            // This is a prefix match, so "like" finds the key "likes". With no match, null is
            // returned, and parseCount and parseActive turn that into 0 and false.
            if (key.startsWith(type)) {
                return counts.get(key);
            }
        }
        return null;
    }

    private static String[] firstCount(HashMap<String, String[]> counts) {
        // Returns whichever entry the map yields first, or null for an empty map.
        for (String[] value : counts.values()) {
            return value;
        }
        return null;
    }

    private static int parseCount(String[] value) {
        if (value == null) {
            return 0;
        }
        try {
            // A value that is not a number, such as "", gives 0 instead of an exception.
            return Integer.parseInt(value[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean parseActive(String[] value) {
        // Boolean.parseBoolean ignores case, so "True" counts; a missing or any other value is
        // false.
        return value != null && Boolean.parseBoolean(value[1]);
    }
}
