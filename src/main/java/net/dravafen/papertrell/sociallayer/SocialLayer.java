/*
 * Builds request URLs and XML bodies for the app's backend web service and returns the raw
 * response streams for account, purchase, store, library and social features. Most methods are
 * static and use global values from MBConst, PapyrusConst and BookShelfTheme. The instance methods
 * cover registration, login, access tokens, likes, loves, ratings, comments and newsletter
 * sign-up, and postComment reports its result through the optional SocialLayerListener. Each call
 * runs on the calling thread and never returns an error code: any failure is logged or swallowed
 * and the method returns null. A non-null stream is passed to the caller and nothing here closes
 * it.
 */
package net.dravafen.papertrell.sociallayer;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Stateless apart from the listener. The same request patterns repeat: a GET through
 * HTTPHandler.getUpdatedWebResponse, or a POST through HTTPHandler.postUpdatedWebRequest followed
 * by getStream, which returns a body only for HTTP 200.
 */
public class SocialLayer {

    /**
     * Mode flags for getContextKey. Despite the warning suppression, both are read there and by
     * the social methods: GET is used for lookups and counts, SET for create and delete.
     */
    @SuppressWarnings("unused")
    private static final int ACTION_TYPE_SET = 2;
    @SuppressWarnings("unused")
    private static final int ACTION_TYPE_GET = 1;
    HTTPHandler httphandler = new HTTPHandler();
    /**
     * Set only by the one-argument constructor. It stays null when the no-argument constructor is
     * used, and then onCommentPosted drops every result.
     */
    private SocialLayerListener listener;
    /**
     * Prefix that ends in a query parameter name, so getNewAudioUrl can append the old URL
     * directly as that parameter's value.
     */
    private static final String NEW_AUDIO_API = "https://audio-signer.example/api/GetSignedURL?url=";

    /**
     * Callback through which postComment reports its outcome, because postComment returns no
     * value.
     */
    public interface SocialLayerListener {
        void onCommentPosted(boolean success);
    }

    public SocialLayer(SocialLayerListener listener) {
        this.listener = listener;
    }

    /**
     * Instances built this way can call every method, but postComment results are never delivered
     * because listener stays null.
     */
    public SocialLayer() {
        listener = null;
    }

    /**
     * Returns 0 instead of failing when the shared gpsTracker has not been created, so callers
     * cannot tell "no tracker" apart from a real coordinate of 0.
     */
    private static double getCurrLatitude() {
        if (PapyrusBaseLibraryActivity.gpsTracker != null) {
            return PapyrusBaseLibraryActivity.gpsTracker.getLatitude();
        } else {
            return 0d;
        }
    }

    /**
     * Mirrors getCurrLatitude and falls back to 0 when gpsTracker is null.
     */
    private static double getCurrLongitude() {
        if (PapyrusBaseLibraryActivity.gpsTracker != null) {
            return PapyrusBaseLibraryActivity.gpsTracker.getLongitude();
        } else {
            return 0d;
        }
    }

    /**
     * This method used to with Onetime Purchase functionality
     */
    public static InputStream savePurchaseInfo(String inputXml, String accessToken, boolean isSkipsignup) {
        InputStream strm = null;
        try {
            // The purchase XML is sent as the body with content type text/xml, and the skip-signup
            // flag goes into the query as the text "true" or "false". Failures are only printed,
            // so the result is null.
            HttpURLConnection conn = HTTPHandler.postUpdatedWebRequest(MBConst.MBLURB_WEBSERVICE_URL + "purchase/save?accesstoken=" + accessToken + "&skipSignup=" + isSkipsignup, "text/xml", inputXml);
            strm = getStream(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strm;
    }

    public static InputStream saveSubscriptionPurchaseInfo(String inputXml, String accessToken) {
        InputStream strm = null;
        try {
            // The full URL, which includes the access token, is written to the debug log together
            // with the request body.
            String saveSubscriptionUrl = MBConst.MBLURB_WEBSERVICE_URL + "subscription/save?accesstoken=" + accessToken;
            Utils.Logd("dev_subscription", "dev_subscription" + saveSubscriptionUrl + "postData" + inputXml);
            HttpURLConnection conn = HTTPHandler.postUpdatedWebRequest(saveSubscriptionUrl, "text/xml", inputXml);
            strm = getStream(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strm;
    }

    /**
     * This method used to with subscription Purchase functionality
     */
    public static InputStream verifySubscrition(String accessToken) {
        InputStream strm = null;
        // This path starts with a slash while the other paths here do not, so the final URL holds
        // whatever separator MBLURB_WEBSERVICE_URL already ends with, plus this one.
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "/subscription/verify?accesstoken=" + accessToken;
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "verifySubscrition", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * This method used to with purchase verifying functionality
     */
    public static InputStream getPurchaseVerfication(String bookId, String accessToken, boolean isSkipsignup) {
        InputStream strm = null;
        // bookId is placed in the path without encoding, and skipSignup becomes the literal "true"
        // or "false".
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "Purchase/TitlePurchaseVerification/" + bookId + "?accesstoken=" + accessToken + "&skipSignup=" + isSkipsignup;
        Utils.Logd("dev_skip_verify", "dev_skip_verify_url" + requestUrl);
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getPurchaseVerfication", e.getLocalizedMessage());
        }
        return strm;
    }


    public static InputStream disconnectSocialNetwork(String socialNetworkType, String accessToken) {
        InputStream strm = null;
        // socialNetworkType becomes a path segment as given, for example
        // "user/disconnect/5?accesstoken=…" when the value is 5.
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "user/disconnect/" + socialNetworkType + "?accesstoken=" + accessToken;
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "disconnectSocialNetwork", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream deleteFromApp(String accessToken, String userId, String userName) {
        InputStream strm = null;
        try {
            String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "user/delete?accesstoken=" + accessToken;
            // Only the user name is sent. It is encrypted by TextUtils.getEncryptedData and tagged
            // with the ":encrypted" suffix, and is passed as the second argument of
            // getUpdatedWebResponse rather than in the URL.
            userName = TextUtils.getEncryptedData(userName);
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl, userName + ":encrypted");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strm;
    }

    public static InputStream userSignIn(String deviceID, String userName, String deviceType, String appId, String socialNetworkType) {
        InputStream strm = null;
        // The query sends deviceType in the deviceid parameter and a fixed "Android" as
        // devicetype, while deviceID goes into the path. userName is passed as the second argument
        // of the request, not in the URL.
        String requestUrl = MBConst.MBLURB_REGISTER_URL + "user/signin/" + socialNetworkType + "/" + deviceID + "?deviceid=" + deviceType + "&devicetype=Android&appid=" + appId;
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl, userName);
        } catch (Exception e) {
            // The user name is added after the URL only for the custom log, so a failed sign-in
            // can be traced to an account.
            logError(requestUrl + " " + userName, "userSignIn", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream userConnect(String deviceID, String userName, String socialNetworkType, String accessToken) {
        InputStream strm = null;
        // Same shape as userSignIn, but it authenticates with an existing access token instead of
        // a device or app id.
        String requestUrl = MBConst.MBLURB_REGISTER_URL + "User/Connect/" + socialNetworkType + "/" + deviceID + "?accesstoken=" + accessToken;
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl, userName);
        } catch (Exception e) {
            logError(requestUrl + " " + userName, "userConnect", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream setpassword(String userName, String password, String socialNetworkType, String accessToken) {
        InputStream strm = null;
        String requestUrl = "";
        String credentials = "";
        try {
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "user/disconnect/" + socialNetworkType + "?accesstoken=" + accessToken;
            // Builds the credential string as "password:userName", with the password first, and
            // sends it as the second argument of the request to the endpoint in requestUrl.
            password = password + ":" + userName;
            credentials = password;
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl, credentials);
        } catch (Exception e) {
            logError(requestUrl, "setpassword", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream loginMergeUser(String emailID, String password, String deviceID, String accessToken) {
        InputStream strm = null;
        String requestUrl = "";
        try {
            // In standalone apps the credentials go as a single
            // "email:encryptedPassword:encrypted" value to user/signin. Otherwise the email and
            // plain password are URL-encoded into the Register/Login query.
            if (PapyrusConst.IS_STANDALONE_APP) {
                requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "user/signin?deviceid=" + deviceID + "&devicetype=Android&appid=" + URLEncoder.encode(PapyrusConst.STANDALONE_APP_ID, "UTF-8");
                strm = HTTPHandler.getUpdatedWebResponse(requestUrl, emailID + ":" + TextUtils.getEncryptedData(password) + ":encrypted");
            } else {
                requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "register/Login?userName=" + URLEncoder.encode(emailID, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&deviceId=" + deviceID + "&deviceType=Android&encrypted=true&accesstoken=" + accessToken;
                strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
            }
        } catch (Exception e) {
            // Removes the password value before logging. For example "…&password=abc&deviceId=7"
            // is logged as "…&password=&deviceId=7". The standalone branch needs no removal
            // because its URL holds no password.
            logError(requestUrl.replaceAll("password=[^&]*", "password="), "loginMergeUser", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * This method used to user signin into server
     */
    public static InputStream bookshelfSignIn(String deviceID, String deviceType, String appId, String emailID, String password) {
        InputStream strm = null;
        String requestUrl = "";
        String credentials = "";
        try {
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "user/signin?deviceid=" + deviceID + "&devicetype=" + deviceType + "&appid=" + URLEncoder.encode(appId, "UTF-8");
            // The credential string has three colon-separated parts: the email, the password
            // encrypted by TextUtils.getEncryptedData, and a fixed "encrypted" marker.
            credentials = emailID + ":" + TextUtils.getEncryptedData(password) + ":encrypted";
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl, credentials);
        } catch (Exception e) {
            logError(requestUrl, "bookshelfSignIn", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * This method used to update the Display Name
     */
    public static InputStream updateDisplayName(String displayName, String accessToken) {
        InputStream strm = null;
        // Uses the one-argument URLEncoder.encode, which encodes with the platform default
        // charset. A space in the display name becomes "+".
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "user/update/displayname?accesstoken=" + accessToken + "&displayName=" + URLEncoder.encode(displayName);
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "updateDisplayName", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * This method used to login user with UserID
     */
    public static InputStream loginWithUserID(String userID, String deviceID) {
        InputStream strm = null;
        // Logs in by user id alone. No password or token is part of this request.
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "User/Login?userid=" + userID + "&deviceId=" + deviceID + "&deviceType=Android";
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "loginWithUserID", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * This method used to get DefaultAccessToken content from server
     */
    public static InputStream getDefaultAccessToken() {
        InputStream strm = null;
        // The token request is keyed only by the global CURRENT_BOOK_ID, so callers must set that
        // value first.
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "Home/StatsAccessToken?" + "AppId=" + PapyrusConst.CURRENT_BOOK_ID;
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getDefaultAccessToken", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * This method used to check for the device exist
     */
    public static InputStream deviceExists(String deviceID) {

        InputStream strm = null;
        // Device ids are appended without encoding, so ids are expected to contain only URL-safe
        // characters.
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "Register/DeviceExist?deviceId=" + deviceID + "&deviceType=Android";
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "deviceExists", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * This method used to get the user from server
     */
    public static InputStream getUsers(String deviceID) {
        InputStream strm = null;
        // Looks up the account bound to a device. It has the same query shape as deviceExists but
        // a different path.
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "Device/GetUser?deviceId=" + deviceID + "&deviceType=Android";
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getUsers", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream getForgotPassword(String email) {
        InputStream strm = null;
        String requestUrl = "";
        // Which identity is sent depends on whether BOOK_SHELF_ID is set: a non-null shelf id
        // sends the shelf id and language code, and null falls back to the standalone app id. The
        // email is UTF-8 encoded in both cases.
        if (PapyrusConst.BOOK_SHELF_ID != null) {
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "User/ForgotPassword?" + "email=" + Encoder.utf8Encode(email) + "&langCode=" + BookShelfTheme.LANGUAGE_CODE + "&shelfId=" + PapyrusConst.BOOK_SHELF_ID;
        } else {
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "User/ForgotPassword?" + "email=" + Encoder.utf8Encode(email) + "&appId=" + PapyrusConst.STANDALONE_APP_ID;
        }
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getForgotPassword", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * This method used to get StoreData from server
     */
    public static InputStream getStoreData(String bookShelfID, String accessToken) {
        InputStream strm = null;
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "Store/GetbyShelfID/" + bookShelfID + "?accesstoken=" + accessToken;
        // When BookShelfTheme.IS_ONLINE is true, the store home URL replaces the shelf-specific
        // URL, so bookShelfID has no effect on the request.
        if (BookShelfTheme.IS_ONLINE) {
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "Store/home/?accesstoken=" + accessToken;
        }
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getStoreData", e.getLocalizedMessage());
        }
        Utils.Logd("ABCD", "getstoreData url-->" + requestUrl);
        Utils.Logd("ABCD", "getstoreData stream-->" + strm);
        return strm;
    }

    /**
     * This method used to get AllTitles from server through pagination
     */
    public static InputStream getAllTitlesByPagination(String accessToken, String searchText, int searchCategoryId, String searchFormatId, String selectedfilteringCategory, int pageno, int actualTotalcount, int type) {

        InputStream strm = null;
        String requestUrl = "";
        try {
            // searchText, searchFormatId and selectedfilteringCategory are appended as given,
            // without URL encoding here. searchFormatId is sent as categoryid and
            // selectedfilteringCategory as tagid.
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "store/titles?accesstoken=" + accessToken + "&page=" + pageno + "&size=" + actualTotalcount + "&categoryid=" + searchFormatId + "&tagid=" + selectedfilteringCategory + "&q=" + searchText;
            // -1 means "no type filter", so the parameter is left out. Any other value, including
            // 0, is sent.
            if (type != -1) {
                requestUrl += "&type=" + type;
            }
            // The inner try handles request failures. The outer try only catches errors raised
            // while building the URL, and both log under the same method name.
            try {
                strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
            } catch (Exception e) {
                logError(requestUrl, "getAllTitlesByPagination", e.getLocalizedMessage());
            }
        } catch (Exception e) {
            logError(requestUrl, "getAllTitlesByPagination", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * This method used to get LibraryDataByPagination from server
     */
    public static InputStream getLibraryDataByPagination(String accessToken, String searchText, int searchCategoryId, String searchFormatId, int pageno, int actualTotalCount) {

        InputStream strm = null;
        String strUrl = "";
        try {
            // actualTotalCount becomes the page size, so page 2 with a size of 10 asks the server
            // for the second block of ten titles.
            strUrl = MBConst.MBLURB_WEBSERVICE_URL + "library/titles?accesstoken=" + accessToken + "&page=" + pageno + "&size=" + actualTotalCount + "&q=" + searchText;
            Utils.Logd("SocialLayer", "URL--->" + strUrl);
            strm = HTTPHandler.getUpdatedWebResponse(strUrl);
        } catch (Exception e) {
            logError(strUrl, "getLibraryDataByPagination", e.getLocalizedMessage());
        }
        Utils.Logd("SocialLayer", "instream--->" + strm);
        return strm;
    }

    /**
     * This method used to get AllCategories  from server
     */
    public static InputStream getAllCategories(String accessToken, int type) {
        InputStream strm = null;
        String requestUrl = "";
        try {
            // Without a categoryid the endpoint returns the top-level categories for the given
            // type. getChildCategoriesAPI calls the same path with a parent id.
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "store/categories?accesstoken=" + accessToken + "&type=" + type;
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getAllCategories", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream getChildCategoriesAPI(String accessToken, String categoryID, int type) {
        InputStream strm = null;
        String requestUrl = "";
        try {
            // Adds categoryid to the getAllCategories request so that the server returns the
            // children of that category.
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "store/categories?accesstoken=" + accessToken + "&categoryid=" + categoryID + "&type=" + type;
            Utils.Logd("SocialLayer", "URL categories--->" + requestUrl);
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getChildCategoriesAPI", e.getLocalizedMessage());
        }
        Utils.Logd("SocialLayer", "instream categories--->" + strm);
        return strm;
    }

    /**
     * This method used to get libraryData from server through pagination
     */
    public static InputStream getLibraryData(String bookShelfID, String accessToken, int pageno) {
        InputStream strm = null;
        String requestUrl = "";
        try {
            // The page size is fixed at 20 here, so pageno=3 asks for the third block of twenty
            // titles.
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "library/titles/?accesstoken=" + accessToken + "&page=" + pageno + "&size=20";
            Utils.Logd("library_URL", "library_URL --> " + requestUrl);
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getLibraryData", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * This method used to get titleDetails from server
     */
    public static InputStream getTitleDetails(String bookID, String accessToken) {
        InputStream strm = null;
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "TitleDetails/GetbyTitleID/" + bookID + "?accesstoken=" + accessToken;
        Utils.Logd("titledetail_URL", "titledetail_URL --> " + requestUrl);
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getTitleDetails", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream getDownloadUrl(String bookID, String accessToken, Boolean isSample) {
        InputStream strm = null;
        String requestUrl = "";
        // isSample is a boxed Boolean that is unboxed here. When it is true the query gets
        // "&isSample=true"; when it is false the flag is left out.
        if (isSample) {
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "DownloadUrl/GetByTitleID/" + bookID + "?accesstoken=" + accessToken + "&isSample=" + isSample;
        } else {
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "DownloadUrl/GetByTitleID/" + bookID + "?accesstoken=" + accessToken;
        }
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getDownloadUrl", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream getAboutContent(String bookShelfID) {
        InputStream strm = null;
        // The shelf id is placed in the path, and the device type is always "android" in
        // lowercase.
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "globalsettings/GetbyShelfID/" + bookShelfID + "?devicetype=android";
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getAboutContent", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream saveTitle(String bookID, String accessToken, int statusID, String bookName, boolean isSample) {
        InputStream strm = null;
        try {
            // The base URL is built first and replaced with one that ends in "&isSample=true" only
            // for sample downloads.
            String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "log/save?AccessToken=" + accessToken;
            if (isSample) {
                requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "log/save?AccessToken=" + accessToken + "&isSample=" + isSample;
            }
            // The EventType is chosen in order: sample downloads always log Sample_Title_Download.
            // Otherwise statusID 0 gives Title_Download and any other value gives Title_Update;
            // for example, statusID 2 with isSample false logs Title_Update. bookName and bookID
            // are placed in the XML without escaping.
            HttpURLConnection conn = HTTPHandler.postUpdatedWebRequest(requestUrl, "text/xml", "<LogInfo><TitleId>" + bookID + "</TitleId><EventType>" + (isSample ? "Sample_Title_Download" : (statusID == 0 ? "Title_Download" : "Title_Update")) + "</EventType><EventDetails>downloaded title " + bookName + "</EventDetails></LogInfo>");
            strm = getStream(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strm;
    }

    public static InputStream logBookshelfEvent(String shelfId, String deviceId) {

        InputStream strm = null;
        try {
            String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "log/add";

            // Posts a fixed SHELF_FIRST_DOWNLOAD event without an access token. The shelf and
            // device ids go into the XML body as given.
            HttpURLConnection conn = HTTPHandler.postUpdatedWebRequest(requestUrl, "text/xml", "<LogInfo><ShelfId>" + shelfId + "</ShelfId><EventType>" + "SHELF_FIRST_DOWNLOAD" + "</EventType><DeviceID>" + deviceId + "</DeviceID><DeviceType>" + "Android" + "</DeviceType></LogInfo>");
            strm = getStream(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strm;
    }

    public static InputStream registerPushNotification(String pnsToken, String accessToken) {
        InputStream strm = null;
        // The push token is placed in the URL path, so its characters must be valid in a path
        // segment.
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "Device/Update/PnsToken/" + pnsToken + "?accesstoken=" + accessToken;
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "registerPushNotification", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream getProfileDetails(String emailAddress) {
        InputStream strm = null;
        String requestUrl = "";
        boolean useCached = false;

        // An empty email skips the request entirely and returns null without logging.
        if (emailAddress.equals(""))
            useCached = true;
        else if (emailAddress == null)
            useCached = true;
        if (!useCached) {
            try {
                requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "register/GetProfileDetails?emailid=" + emailAddress;
                strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
            } catch (Exception e) {
                logError(requestUrl, "getProfileDetails", e.getLocalizedMessage());
            }
        }

        return strm;
    }

    public static InputStream getUserProfileDetails(String accessToken) {
        InputStream strm = null;
        String requestUrl = "";
        try {
            // Uses the token instead of an email, unlike getProfileDetails.
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "user/profile?accesstoken=" + accessToken;
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getUserProfileDetails", e.getLocalizedMessage());
        }

        return strm;
    }

    /**
     * This method used to SaveSocialNetworkId in to server
     */

    public static InputStream saveSocialNetworkId(String name, String value, String accessToken) {
        InputStream strm = null;
        try {
            // Wraps a single name/value pair in an Instance XML document. Neither value is
            // escaped, so the caller must supply text that is valid inside XML.
            HttpURLConnection conn = HTTPHandler.postUpdatedWebRequest(MBConst.MBLURB_WEBSERVICE_URL + "instance/create/user?accesstoken=" + accessToken, "text/xml", "<Instance><InstanceValues><InstanceValue><Entityname>" + name + "</Entityname><Value>" + value + "</Value></InstanceValue></InstanceValues></Instance>");
            strm = getStream(conn);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return strm;

    }

    public static InputStream getAccountShelfDetails(String accessToken) {
        InputStream strm = null;
        // Always sends the default bookshelf id from BookShelfTheme, whatever shelf is currently
        // active.
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "UserShelfs/GetAllShelfsByUserId?AccessToken=" + accessToken + "&shelfid=" + BookShelfTheme.DEFAULT_BOOKSHELF_ID;
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getAccountShelfDetails", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * Turns a composite key into the form each kind of call needs. The global
     * INSTANCE_ID_SPLIT_CHAR is checked first, then "|". In GET mode only the second segment is
     * kept; in SET mode the first two segments are joined again and any later segments are
     * dropped. For example, "A|B|C" becomes "B" for GET and "A|B" for SET, and "A" with no
     * separator is returned unchanged.
     */
    private static String getContextKey(String fullKey, int mode) {
        String nKey = fullKey;
        if (fullKey.contains(PapyrusConst.INSTANCE_ID_SPLIT_CHAR.toString())) {
            // String.split treats the separator as a regular expression and drops trailing empty
            // segments, so a key such as "A|" gives only one element. The key must therefore
            // contain text after the first separator for index 1 to exist.
            String[] ctxKeys = fullKey.split(PapyrusConst.INSTANCE_ID_SPLIT_CHAR.toString());
            if (mode == ACTION_TYPE_GET) {
                nKey = ctxKeys[1];
            } else if (mode == ACTION_TYPE_SET) {
                nKey = ctxKeys[0] + PapyrusConst.INSTANCE_ID_SPLIT_CHAR.toString() + ctxKeys[1];
            }
        } else if (fullKey.contains("|")) {
            // The pipe is escaped here because split takes a regular expression and a bare "|"
            // would match the empty string.
            String[] ctxKeys = fullKey.split("\\|");
            if (mode == ACTION_TYPE_GET) {
                nKey = ctxKeys[1];
            } else if (mode == ACTION_TYPE_SET) {
                nKey = ctxKeys[0] + "|" + ctxKeys[1];
            }
        }
        return nKey;
    }

    public static InputStream validateRedeemCouponCode(String accessToken, String code, String langCode) {
        InputStream strm = null;
        try {
            // The coupon code is escaped by xmlText before it goes into the XML body. The default
            // bookshelf id and the language code go into the query.
            HttpURLConnection conn = HTTPHandler.postUpdatedWebRequest(MBConst.MBLURB_WEBSERVICE_URL + "redeem/apply?accesstoken=" + accessToken + "&baseshelfid=" + BookShelfTheme.DEFAULT_BOOKSHELF_ID + "&langCode=" + langCode, "text/xml", "<Redeem><Coupon>" + xmlText(code) + "</Coupon></Redeem>");
            strm = getStream(conn);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.Logd("ABCD", "Exception --> " + e.getMessage());
        }
        return strm;
    }

    public static InputStream getNewAccessTokenForShelf(String oldAccessToken, String shelfId) {
        InputStream strm = null;
        // Exchanges an existing token for one that is scoped to shelfId. The full URL, including
        // the old token, is written to the debug log.
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "AccessToken/GetByShelfId/" + shelfId + "?accesstoken=" + oldAccessToken;
        try {
            Utils.Logd("ABCD", "URL --> " + requestUrl);
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getNewAccessTokenForShelf", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream getSearchTitleCount(String accessToken, String searchFormatId, String selectedFilterCategory, String searchText) {
        InputStream strm = null;
        String requestUrl = "";
        try {
            // Unlike getAllTitlesByPagination, searchText is URL-encoded here as UTF-8. Encoding a
            // null searchText throws, and that exception is caught and logged, so the method
            // returns null.
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "store/titles/count?accesstoken=" + accessToken + "&categoryid=" + searchFormatId + "&tagid=" + selectedFilterCategory + "&q=" + URLEncoder.encode(searchText, "UTF-8");
            Utils.Logd("SocialLayer", "URL --> " + requestUrl);
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getSearchTitleCount", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream getLibraryTitleCount(String accessToken, String searchText) {
        InputStream strm = null;
        String requestUrl = "";
        try {
            // searchText is URL-encoded the same way as in getSearchTitleCount.
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "library/titles/count?accesstoken=" + accessToken + "&q=" + URLEncoder.encode(searchText, "UTF-8");
            Utils.Logd("SocialLayer", "URL --> " + requestUrl);
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getLibraryTitleCount", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream getShelfSettings(String shelfId, String accessToken) {
        InputStream strm = null;
        try {
            // Failures here are swallowed without logging, so a null result is the only sign of an
            // error.
            String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "Shelf/ShelfSettings?shelfid=" + shelfId + "&accessToken=" + accessToken;
            Utils.Logd("SocialLayer", "URL --> " + requestUrl);
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
        }
        return strm;
    }

    public static InputStream getTwitterProfileImage(String imageURL) {
        InputStream strm = null;
        try {
            // Fetches any absolute URL as given. Errors are swallowed silently and the result is
            // null.
            strm = HTTPHandler.getUpdatedWebResponse(imageURL);
        } catch (Exception e) {
        }
        return strm;
    }

    public static InputStream getUserRecentActivity(String accessToken, String serverTimestamp) {
        InputStream strm = null;
        try {
            // serverTimestamp is sent unencoded as LastTimestamp, together with the default
            // bookshelf id. Failures return null without logging.
            strm = HTTPHandler.getUpdatedWebResponse(MBConst.MBLURB_WEBSERVICE_URL + "user/actions?accesstoken=" + accessToken + "&LastTimestamp=" + serverTimestamp + "&baseshelfid=" + BookShelfTheme.DEFAULT_BOOKSHELF_ID);
        } catch (Exception e) {
        }
        return strm;
    }

    public static InputStream getCustomSignUpData() {
        InputStream strm = null;
        String requestUrl = MBConst.MBLURB_REGISTER_URL + "store/customsignupfields/" + PapyrusConst.BOOK_SHELF_ID;

        // Standalone apps replace the shelf id with STANDALONE_APP_ID. Both ids are appended to
        // the register base URL, not the web-service base URL.
        if (PapyrusConst.IS_STANDALONE_APP) {
            requestUrl = MBConst.MBLURB_REGISTER_URL + "store/customsignupfields/" + PapyrusConst.STANDALONE_APP_ID;
        }

        Utils.Logd("titledetail_URL", "titledetail_URL --> " + requestUrl);
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);

        } catch (Exception e) {
            // Failures are logged under the name getTitleDetails, so search the logs for that name
            // when tracing this request.
            logError(requestUrl, "getTitleDetails", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream getUserLocationFromIp() {
        InputStream strm = null;
        try {
            // Queries a public IP geolocation service over plain HTTP. The result is its JSON
            // body, or null on any failure.
            strm = HTTPHandler.getUpdatedWebResponse("http://ip-api.com/json");
        } catch (Exception e) {
        }
        return strm;
    }

    /**
     * Returns 0 when there is no connection or when reading the status throws, so any value other
     * than 200 or 201 counts as failure in postComment.
     */
    private static int getResposeCode(HttpURLConnection conn) {
        if (conn != null) {
            try {
                return conn.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Only status 200 yields a body. Any other status, including 201, a null connection or an
     * exception gives null, so callers cannot tell the kind of failure.
     */
    private static InputStream getStream(HttpURLConnection conn) {
        InputStream stream = null;
        if (conn != null) {
            try {
                if (conn.getResponseCode() == 200) {
                    stream = conn.getInputStream();
                }
            } catch (Exception e) {
                Utils.Logd("SocialLayer", "SocialLayer getStream :- " + e.getLocalizedMessage());
            }
        }
        return stream;
    }

    /**
     * Escapes text for XML with htmlEncode, which replaces characters such as < > & and quotes
     * with entities; for example "a<b" becomes "a&lt;b". A null input passes through as null.
     */
    private static String xmlText(String value) {
        return value == null ? null : android.text.TextUtils.htmlEncode(value);
    }

    @SuppressWarnings("unused")
    private static String getFinalUrl(String strURL) {
        return strURL;
    }

    /**
     * The method name and error message go to the debug log, while the URL goes to the persistent
     * custom log. The URL includes any access token, and for some callers a user name.
     */
    private static void logError(String requestUrl, String method, String error) {
        Utils.Logd("SocialLayer", "SocialLayer :- " + method + " error" + error);
        CustomLog.writeCustomLog("SocialLayer :-  " + method + " URL" + requestUrl);
    }

    public static InputStream postSupportForm(HashMap<String, String> params, String accessToken) {
        InputStream strm = null;
        try {
            String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "support/contact?accesstoken=" + accessToken;
            // The params map is handed to HTTPHandler.postFormData as is, and that call returns
            // the stream directly without using getStream.
            strm = HTTPHandler.postFormData(requestUrl, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strm;
    }

    public static InputStream getAboutSubscriptions(String accessToken) {
        InputStream strm = null;
        // Same token-only request shape as verifySubscrition, but on the versioned v2 path.
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "v2/subscription/about?accesstoken=" + accessToken;
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getAboutSubscriptions", e.getLocalizedMessage());
        }
        return strm;
    }

    public static InputStream getNewAudioUrl(String oldUrl) {
        InputStream strm = null;
        // oldUrl is appended raw after the prefix, so any '&' or '?' inside it is read by the
        // signing service as part of its own query string.
        String requestUrl = NEW_AUDIO_API + oldUrl;
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strm;
    }

    public static InputStream getAppUpdateInfo(String currentAppVersion, String shelfId) {
        InputStream stream = null;
        // The version string and shelf id are appended unencoded. Failures are logged under the
        // name isMajorUpdateAvailable, so search the logs for that name when tracing this request.
        String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "store/version/check?currentversion=" + currentAppVersion + "&devicetype=android&shelfid=" + shelfId;
        try {
            stream = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "isMajorUpdateAvailable", e.getLocalizedMessage());
        }
        return stream;
    }

    public InputStream registerUser(String deviceID, String emailId, String entityName, String value) {
        InputStream strm = null;
        // Each optional parameter is added only when its string is non-empty. For example,
        // entityName "" with value "x" gives "…&deviceType=Android&value=x". The email is not in
        // the URL; it is passed as the second argument of the request.
        String requestUrl = MBConst.MBLURB_REGISTER_URL + "user/Register?deviceId=" + deviceID + "&deviceType=Android" + ((entityName.equals("")) ? "" : ("&entityName=" + entityName)) + ((!value.equals("")) ? "&value=" + value : "");
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl, emailId);
        } catch (Exception e) {
            logError(requestUrl + " " + emailId, "registerUser", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * This method used to sign up a bookshelf user
     */
    public InputStream bookshelfregisterUser(String deviceID, String emailID, String appid, boolean isUserSkipSignUp) {
        InputStream strm = null;
        String requestUrl = "";
        try {
            // UTF-8 is always supported, so the first catch is not expected to run. If it did, the
            // request below would go out with an empty URL.
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "user/signup?deviceId=" + deviceID + "&deviceType=Android&appid=" + URLEncoder.encode(appid, "UTF-8") + "&skipSignup=" + isUserSkipSignUp;
            Utils.Logd("dev_skip", "dev_skip_url : " + requestUrl + " : headerparam : " + emailID);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl, emailID);
        } catch (Exception e) {
            logError(requestUrl + " " + emailID, "bookshelfregisterUser", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * This method used to register a user with custom sign up fields
     */
    public InputStream bookshelfregisterUserCustom(String deviceID, String emailID, String entityName, String value, String customParams) {
        InputStream strm = null;
        // Builds the same URL as registerUser and adds the standalone app id. The custom sign-up
        // fields go through getUpdatedWebResponseSignUp as an extra argument.
        String requestUrl = MBConst.MBLURB_REGISTER_URL + "user/Register?deviceId=" + deviceID + "&deviceType=Android" + ((entityName.equals("")) ? "" : ("&entityName=" + entityName)) + ((!value.equals("")) ? "&value=" + value : "") + "&appId=" + PapyrusConst.STANDALONE_APP_ID;
        try {
            strm = HTTPHandler.getUpdatedWebResponseSignUp(requestUrl, emailID, customParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strm;
    }

    /**
     * This method used to sign up a bookshelf user with custom sign up fields
     */
    public InputStream bookshelfregisterUserCustom(String deviceID, String emailID, String appid, boolean isUserSkipSignup, String customParams) {
        InputStream strm = null;
        String requestUrl = "";

        try {
            // Overload of the five-argument custom sign-up with the signup path used by
            // bookshelfregisterUser. It differs only in base URL and in passing customParams.
            // Failures are logged under the name bookshelfregisterUser.
            requestUrl = MBConst.MBLURB_REGISTER_URL + "user/signup?deviceId=" + deviceID + "&deviceType=Android&appid=" + URLEncoder.encode(appid, "UTF-8") + "&skipSignup=" + isUserSkipSignup;
            Utils.Logd("dev_skip", "dev_skip_url : " + requestUrl + " : headerparam : " + emailID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            strm = HTTPHandler.getUpdatedWebResponseSignUp(requestUrl, emailID, customParams);
        } catch (Exception e) {
            logError(requestUrl + " " + emailID, "bookshelfregisterUser", e.getLocalizedMessage());
        }

        return strm;
    }

    public InputStream loginUser(String userName, String password, String deviceID) {
        InputStream strm = null;
        String requestUrl = "";
        try {
            // The user name and password are URL-encoded into the query, and the flag
            // encrypted=true is sent as well.
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "Register/Login?userName=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&deviceId=" + deviceID + "&deviceType=Android&encrypted=true";

            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "loginUser", e.getLocalizedMessage());
        }
        return strm;
    }

    public InputStream getAccessToken(String hashCode, String hashCode1, String userName, String appID, Context con) {
        InputStream strm = null;
        String requestUrl = "";

        // An empty appID is replaced by BOOK_SHELF_ID only when the app-type resource string
        // matches the bookshelf app type, so standalone apps keep sending an empty AppId.
        if (appID.isEmpty() && con.getResources().getString(R.string.curr_app_type).equals(con.getResources().getString(R.string.app_type_book_shelf))) {
            appID = PapyrusConst.BOOK_SHELF_ID;
        }
        try {
            // Builds OAuth-style parameters: a fixed consumer key, the hash as token, a random
            // 7-digit nonce, the current epoch time in milliseconds as timestamp, and an empty
            // signature. hashCode1 is not part of this request.
            String paramString = "oauth_consumer_key=" + "consumerkey" + "&oauth_token=" + URLEncoder.encode(hashCode, "utf-8") + "&oauth_nonce=" + URLEncoder.encode(getRandomNo(), "utf-8") + "&oauth_timestamp=" + System.currentTimeMillis() + "&oauth_signature_method=HMAC-SHA1&AppId=" + URLEncoder.encode(appID, "utf-8") + "&oauth_signature=&user_name=" + URLEncoder.encode(userName, "utf-8") + "&social_network_id=5";
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "Home/AccessToken?" + paramString;
            Utils.Logd("dev_skip_home_access", "dev_skip_home_access" + requestUrl + " :paramString: " + paramString);
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getAccessToken", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * Scales Math.random() to the range 0 to 9999999 and pads it to seven digits. For example
     * 0.0001234 gives about 1233.99, which rounds to "0001234". DecimalFormat rounds half-even, so
     * 4999999.5 becomes "5000000".
     */
    private String getRandomNo() {
        String Format = "0000000";
        DecimalFormat formatter = new DecimalFormat(Format);
        String retVal = formatter.format(Math.random() * 9999999);
        return "" + retVal;
    }

    /**
     * Posts the comment and reports the outcome through the listener instead of returning a
     * stream. Both 200 and 201 count as success, and every other status or exception reports
     * false.
     */
    public void postComment(String contextkey, String comment, String access_token, String contextname, String appID, String instanceParentID, String instanceParentSubID) {
        int responseCode = 0;
        CharSequence currentTimestamp = android.text.format.DateFormat.format("yyyy-MM-dd'T'hh:mm:ss", new Date());
        try {
            // The key is cut to its first two segments for the query and the XML body, and the
            // comment is XML-escaped before it is placed in Value.
            contextkey = getContextKey(contextkey, ACTION_TYPE_SET);
            comment = xmlText(comment);
            HttpURLConnection conn;
            // InstanceParentId, taken from instanceParentSubID, is added only when
            // instanceParentID is non-null and equal to the fixed identifier string in this
            // condition. Every other parent id, including null, takes the branch without
            // InstanceParentId.
            if (instanceParentID != null && !instanceParentID.equalsIgnoreCase("") && instanceParentID.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
                conn = HTTPHandler.postUpdatedWebRequest(MBConst.MBLURB_WEBSERVICE_URL + "instance/create/comment?contextkey=" + URLEncoder.encode(contextkey, "UTF-8") + "&accesstoken=" + access_token + "&contextName=" + URLEncoder.encode(contextname, "UTF-8") + "&appid=" + appID + "&InstanceParentId=" + instanceParentSubID, "text/xml", "<Instance><ContextKey>" + contextkey + "</ContextKey><DateModified>" + currentTimestamp.toString() + "</DateModified><InstanceValues><InstanceValue><Entityname>Text</Entityname><Value>" + comment + "</Value></InstanceValue></InstanceValues><UserID>" + MBConst.USER_ID + "</UserID></Instance>");
            } else {
                conn = HTTPHandler.postUpdatedWebRequest(MBConst.MBLURB_WEBSERVICE_URL + "instance/create/comment?contextkey=" + URLEncoder.encode(contextkey, "UTF-8") + "&accesstoken=" + access_token + "&contextName=" + URLEncoder.encode(contextname, "UTF-8") + "&appid=" + appID, "text/xml", "<Instance><ContextKey>" + contextkey + "</ContextKey><DateModified>" + currentTimestamp.toString() + "</DateModified><InstanceValues><InstanceValue><Entityname>Text</Entityname><Value>" + comment + "</Value></InstanceValue></InstanceValues><UserID>" + MBConst.USER_ID + "</UserID></Instance>");

            }
            // Reading the status code here triggers the request, and the body is never read, so
            // the response stream is not kept.
            responseCode = getResposeCode(conn);
            if (responseCode == 200 || responseCode == 201) {
                onCommentPosted(true);
            } else {
                onCommentPosted(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            onCommentPosted(false);
        }
    }

    public InputStream createLike(String contextkey, String access_token, String contextName, String appID) {
        InputStream strm = null;
        String requestUrl = "";
        try {
            // Uses the SET form of the key: "A|B|C" becomes "A|B" before it is URL-encoded into
            // the query.
            contextkey = getContextKey(contextkey, ACTION_TYPE_SET);
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "instance/create/like?contextkey=" + URLEncoder.encode(contextkey, "UTF-8") + "&accesstoken=" + access_token + "&contextName=" + URLEncoder.encode(contextName, "UTF-8") + "&appid=" + appID;

            // The body carries only a DateModified value from Utils.getDateNow. All other data for
            // the like travels in the query string.
            HttpURLConnection conn = HTTPHandler.postUpdatedWebRequest(requestUrl, "text/xml", "<Instance><DateModified>" + Utils.getDateNow() + "</DateModified></Instance>");
            strm = getStream(conn);
        } catch (Exception e) {
            logError(requestUrl, "createLike", e.getLocalizedMessage());
        }
        return strm;
    }

    public InputStream createLove(String contextkey, String access_token, String contextName, String appID) {
        InputStream strm = null;
        String requestUrl = "";
        try {
            // Same request shape as createLike on the love path. Failures are both printed and
            // logged.
            contextkey = getContextKey(contextkey, ACTION_TYPE_SET);
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "instance/create/love?contextkey=" + URLEncoder.encode(contextkey, "UTF-8") + "&accesstoken=" + access_token + "&contextName=" + URLEncoder.encode(contextName, "UTF-8") + "&appid=" + appID;
            HttpURLConnection conn = HTTPHandler.postUpdatedWebRequest(requestUrl, "text/xml", "<Instance><DateModified>" + Utils.getDateNow() + "</DateModified></Instance>");
            strm = getStream(conn);
        } catch (Exception e) {
            e.printStackTrace();
            logError(requestUrl, "createLove", e.getLocalizedMessage());
        }
        return strm;
    }

    public InputStream createRating(String contextkey, String access_token, String contextName, String appID, int ratingValue, String CreateOrUpdateRating, String reviewText) {
        InputStream strm = null;
        try {
            contextkey = getContextKey(contextkey, ACTION_TYPE_SET);
            String requestUrl = "";
            String param = "";
            // "Create" in any letter case selects the create endpoint. Any other value, including
            // "", selects the update endpoint.
            if (CreateOrUpdateRating.equalsIgnoreCase("Create")) {
                requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "instance/create/rating?contextkey=" + URLEncoder.encode(contextkey, "UTF-8") + "&accesstoken=" + access_token + "&contextName=" + URLEncoder.encode(contextName, "UTF-8") + "&appid=" + appID;
            } else {
                requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "instance/update/rating?contextkey=" + URLEncoder.encode(contextkey, "UTF-8") + "&accesstoken=" + access_token + "&contextName=" + URLEncoder.encode(contextName, "UTF-8") + "&appid=" + appID;
            }

            // A null or empty review sends only the numeric rating. Otherwise a second ReviewText
            // value is added after XML escaping. Both values are followed by a space before their
            // closing tag.
            if (android.text.TextUtils.isEmpty(reviewText)) {
                param = "<Instance><InstanceValues><InstanceValue><Entityname>Value</Entityname><Value>" + ratingValue + " </Value> </InstanceValue></InstanceValues> </Instance>";
            } else {
                param = "<Instance><InstanceValues><InstanceValue><Entityname>Value</Entityname><Value>" + ratingValue + " </Value> </InstanceValue><InstanceValue><Entityname>ReviewText</Entityname><Value>" + xmlText(reviewText) + " </Value> </InstanceValue></InstanceValues> </Instance>";
            }
            HttpURLConnection conn = HTTPHandler.postUpdatedWebRequest(requestUrl, "text/xml", param);
            strm = getStream(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strm;
    }

    public InputStream deleteLove(String contextkey, String access_token, String instanceID, String appID) {
        InputStream strm = null;
        String requestUrl = "";
        // getContextKey runs outside the try, so an exception it throws reaches the caller instead
        // of becoming a null result.
        contextkey = getContextKey(contextkey, ACTION_TYPE_SET);
        requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "instance/delete/love?contextkey=" + TextUtils.utf8Encode(contextkey) + "&accesstoken=" + access_token + "&appid=" + appID;
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "deleteLove", e.getLocalizedMessage());
        }
        return strm;
    }

    public InputStream deleteLike(String contextkey, String access_token, String instanceID, String appID) {
        InputStream strm = null;
        String requestUrl = "";
        // Same request shape as deleteLove on the like path, with the key encoded by
        // TextUtils.utf8Encode.
        contextkey = getContextKey(contextkey, ACTION_TYPE_SET);
        requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "instance/delete/like?contextkey=" + TextUtils.utf8Encode(contextkey) + "&accesstoken=" + access_token + "&appid=" + appID;
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "deleteLike", e.getLocalizedMessage());
        }
        return strm;
    }

    public InputStream getUserActionList(String contextkey, String access_token, int actionFlag, boolean own, String appID) {
        InputStream strm = null;
        String requestUrl = "";
        // Lookups use only the second key segment, for example "B" from "A|B|C".
        contextkey = getContextKey(contextkey, ACTION_TYPE_GET);
        // An actionFlag of 1 selects loves and every other value selects likes. The own flag is
        // sent inverted: passing true sends own=false. The context key is not URL-encoded here.
        requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "instance/get/" + ((actionFlag == 1) ? "loves" : "likes") + "?contextkey=" + contextkey + "&accesstoken=" + access_token + "&own=" + ((own) ? "false" : "true") + "&appid=" + appID;
        try {
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getUserActionList", e.getLocalizedMessage());
        }
        return strm;
    }

    /**
     * Guards against a null listener so that postComment can report results even when the instance
     * was built without one.
     */
    private void onCommentPosted(boolean status) {
        if (listener != null) {
            listener.onCommentPosted(status);
        }
    }


    public InputStream getComments(String contextkey, String access_token, boolean own, String appID) {
        InputStream strm = null;
        String requestUrl = "";
        // The key is computed before the try, and the same GET-form key is sent twice, as
        // searchexpression and as contextkey.
        String contextKey = getContextKey(contextkey, ACTION_TYPE_GET);

        try {
            // Every value is URL-encoded here, unlike getUserActionList. own is sent inverted, so
            // true sends own=false.
            String sObject = "searchexpression=" + URLEncoder.encode(contextKey, "utf-8") + "&accesstoken=" + URLEncoder.encode(access_token, "utf-8") + "&own=" + ((own) ? "false" : "true") + "&appid=" + URLEncoder.encode(appID, "utf-8") + "&contextkey=" + URLEncoder.encode(contextKey, "utf-8");
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "instance/get/Comments?" + sObject;
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getComments", e.getLocalizedMessage());
        }
        return strm;
    }


    public InputStream getAllCommentCount(String contextkey, String access_token, boolean own, String appID) {
        InputStream strm = null;
        String requestUrl = "";
        String contextKey = getContextKey(contextkey, ACTION_TYPE_GET);

        try {
            // Same parameters as getComments without contextkey, sent to the search/get/All
            // endpoint.
            String sObject = "searchexpression=" + URLEncoder.encode(contextKey, "utf-8") + "&accesstoken=" + URLEncoder.encode(access_token, "utf-8") + "&own=" + ((own) ? "false" : "true") + "&appid=" + URLEncoder.encode(appID, "utf-8");
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "search/get/All?" + sObject;
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getAllCommentCount", e.getLocalizedMessage());
        }
        return strm;
    }

    public InputStream getTotalComments(String contextkey, String access_token, String appID) {
        InputStream strm = null;
        String requestUrl = "";
        String contextKey = getContextKey(contextkey, ACTION_TYPE_GET);

        try {
            // Counts without an own flag, so only the key, the token and the app id are sent.
            String sObject = "searchexpression=" + URLEncoder.encode(contextKey, "utf-8") + "&accesstoken=" + URLEncoder.encode(access_token, "utf-8") + "&appid=" + URLEncoder.encode(appID, "utf-8");
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "search/get/Comments?" + sObject;
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getTotalComments", e.getLocalizedMessage());
        }
        return strm;
    }

    public InputStream getTotalLikeCount(String contextKey, String access_token, String appID) {
        InputStream strm = null;
        String requestUrl = "";

        contextKey = getContextKey(contextKey, ACTION_TYPE_GET);

        try {
            // Same query as getTotalComments on the likes search path.
            String sObject = "searchexpression=" + URLEncoder.encode(contextKey, "utf-8") + "&accesstoken=" + URLEncoder.encode(access_token, "utf-8") + "&appid=" + URLEncoder.encode(appID, "utf-8");
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "search/get/likes?" + sObject;
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getTotalLikeCount", e.getLocalizedMessage());

        }
        return strm;
    }

    public InputStream getTotalLoveCount(String contextKey, String access_token, String appID) {
        InputStream strm = null;
        String requestUrl = "";
        contextKey = getContextKey(contextKey, ACTION_TYPE_GET);

        try {
            String sObject = "searchexpression=" + URLEncoder.encode(contextKey, "utf-8") + "&accesstoken=" + URLEncoder.encode(access_token, "utf-8") + "&appid=" + URLEncoder.encode(appID, "utf-8");
            // Same query as getTotalLikeCount on the loves search path.
            requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "search/get/loves?" + sObject;
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {
            logError(requestUrl, "getTotalLoveCount", e.getLocalizedMessage());
        }
        return strm;
    }

    public InputStream setNewsLetterSignUp(String emailID, String accessToken) {
        CharSequence currentTimestamp = android.text.format.DateFormat.format("yyyy-MM-dd'T'hh:mm:ss", new Date());
        InputStream strm = null;
        try {
            // The default bookshelf id fills ContextKey. UserID holds the access token rather than
            // a user id. The timestamp is formatted locally with android.text.format.DateFormat.
            String inputXML = "<Instance><ContextKey>" + BookShelfTheme.DEFAULT_BOOKSHELF_ID + "</ContextKey><DateModified>" + currentTimestamp.toString() + "</DateModified><UserID>" + accessToken + "</UserID></Instance>";
            // The default bookshelf id is sent as both appID and contextkey. The shelf name is
            // URL-encoded, so a null BOOK_SHELF_NAME throws, the error is logged and the method
            // returns null.
            String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "instance/create/newslettersignup?accesstoken=" + accessToken + "&appID=" + BookShelfTheme.DEFAULT_BOOKSHELF_ID + "&contextkey=" + BookShelfTheme.DEFAULT_BOOKSHELF_ID + "&contextName=" + URLEncoder.encode(PapyrusConst.BOOK_SHELF_NAME, "UTF-8");
            Utils.Logd("SOCIAL LAYER", "NEWS LETTER URL :- " + requestUrl);
            Utils.Logd("SOCIAL LAYER", "NEWS LETTER POST DATA :- " + inputXML);
            HttpURLConnection conn = HTTPHandler.postUpdatedWebRequest(requestUrl, "text/xml", inputXML);
            strm = getStream(conn);


        } catch (Exception e) {
            Utils.Logd("SOCIAL LAYER", "NEWS LETTER ERROR :- " + e.getLocalizedMessage());
        }
        return strm;
    }

    public InputStream getNewsLetterSignUp(String access_token) {
        InputStream strm = null;
        try {
            // Looks up sign-ups by the default bookshelf id as the search expression. Failures are
            // swallowed without logging and the result is null.
            String requestUrl = MBConst.MBLURB_WEBSERVICE_URL + "search/get/newslettersignups?" + "accesstoken=" + access_token + "&searchexpression=" + BookShelfTheme.DEFAULT_BOOKSHELF_ID;
            strm = HTTPHandler.getUpdatedWebResponse(requestUrl);
        } catch (Exception e) {

        }
        return strm;
    }
}
