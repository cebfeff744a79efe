/*
 * Holds one Twitter4J client for the app's consumer key and keeps it in step with the token stored
 * in TwitterSession: the constructor restores a saved token, sign-in replaces it, and
 * resetAccessToken clears it. Network calls run on new threads, while dialog work and listener
 * calls are posted to the main-looper Handler. The mRequestToken set in authorize must be in place
 * before processCallback uses it. hasAccessToken reflects mAccessToken, which is set only once the
 * account has been verified and stored.
 */
package net.dravafen.papertrell.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

import net.dravafen.papertrell.utils.Utils;

/**
 * Twitter sign-in over OAuth: authorize() gets a request token, lets the user approve it on
 * Twitter's authorization page (a WebView dialog that watches for the callback URL), trades the
 * verifier for an access token, reads the account and stores it in TwitterSession. The end is
 * reported to the TwitterDialogListener on the main thread.
 */
public class TwitterApp {

    /**
     * Twitter redirects here after approval. Page addresses are matched against it by prefix, so
     * query parameters such as oauth_verifier may follow it.
     */
    public static final String CALLBACK_URL = "twitterapp://connect";
    private static final String TAG = "TwitterApp";

    private final Context mContext;
    private final Twitter mTwitter;
    private final TwitterSession mSession;
    /**
     * Bound to the main looper so that dialogs and listener calls started from worker threads run
     * on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null means not signed in. It is set from the stored session or after verifyCredentials
     * succeeds, and cleared by resetAccessToken.
     */
    private AccessToken mAccessToken;
    /**
     * Written by authorize on its worker thread and read when the verifier is traded, so the
     * exchange needs the same TwitterApp that started sign-in.
     */
    private RequestToken mRequestToken;
    private TwitterDialogListener mListener;
    private Dialog mAuthDialog;

    public TwitterApp(Context context, String consumerKey, String consumerSecret) {
        mContext = context;
        mTwitter = new TwitterFactory().getInstance();
        mTwitter.setOAuthConsumer(consumerKey, consumerSecret);
        mSession = TwitterSession.getInstance(context);
        // A token saved by an earlier sign-in goes on the client at once, so updateStatus works
        // without signing in again.
        mAccessToken = mSession.getAccessToken();
        if (mAccessToken != null) {
            mTwitter.setOAuthAccessToken(mAccessToken);
        }
    }

    public void setListener(TwitterDialogListener listener) {
        mListener = listener;
    }

    public boolean hasAccessToken() {
        return mAccessToken != null;
    }

    public void resetAccessToken() {
        if (mAccessToken != null) {
            mSession.resetAccessToken();
            mAccessToken = null;
            mTwitter.setOAuthAccessToken(null);
        }
    }

    public String getUserID() {
        return mSession.getUserId();
    }

    public String getUsername() {
        return mSession.getUsername();
    }

    public String getEmailID() {
        return mSession.getEmailID();
    }

    /**
     * Posts a status as the signed-in account; blocking, so call it off the main thread.
     */
    public void updateStatus(String status) throws TwitterException {
        if (mAccessToken == null) {
            throw new TwitterException("not signed in to Twitter");
        }
        mTwitter.updateStatus(status);
    }

    /**
     * Fetching the request token is network work, so it runs on a new thread. The page is shown
     * through mHandler because dialogs need the main thread, and a failure goes to onError
     * instead.
     */
    public void authorize() {
        new Thread() {
            @Override
            public void run() {
                try {
                    mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
                    final String authUrl = mRequestToken.getAuthorizationURL();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoginPage(authUrl);
                        }
                    });
                } catch (TwitterException e) {
                    Utils.Logd(TAG, "request token failed: " + e.getMessage());
                    reportError("Error getting request token");
                }
            }
        }.start();
    }

    /**
     * A page address that already is the callback (approval given) is handled at once; any other
     * is opened in the sign-in dialog until Twitter redirects to the callback.
     */
    private void showLoginPage(String authUrl) {
        if (authUrl.startsWith(CALLBACK_URL)) {
            processCallback(authUrl);
            return;
        }
        // A Dialog needs an Activity window to attach to, so a plain Context or a finishing
        // activity is reported through onError instead.
        if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
            reportError("No screen to sign in on");
            return;
        }
        mAuthDialog = new Dialog(mContext);
        mAuthDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(mContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the custom callback scheme. The
                // dialog is closed first, so the verifier exchange runs without it.
                if (url.startsWith(CALLBACK_URL)) {
                    dismissDialog();
                    processCallback(url);
                    return true;
                }
                return false;
            }
        });
        mAuthDialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Dismissing the dialog with back or an outside tap is reported as an error, so the caller
        // hears that sign-in ended.
        mAuthDialog.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                reportError("Twitter sign in cancelled");
            }
        });
        mAuthDialog.show();
        // The size is set after show(), once the dialog has its window, so the sign-in page fills
        // the screen.
        mAuthDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.loadUrl(authUrl);
    }

    private void processCallback(String callbackUrl) {
        final String verifier = Uri.parse(callbackUrl).getQueryParameter("oauth_verifier");
        if (verifier == null || verifier.length() == 0) {
            reportError("Twitter sign in was not approved");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
                    // The new token goes on the client before verifyCredentials, because that call
                    // must run as the new account.
                    mTwitter.setOAuthAccessToken(accessToken);
                    User user = mTwitter.verifyCredentials();
                    mSession.storeAccessToken(accessToken, String.valueOf(user.getId()), user.getScreenName(),
                            user.getName(), user.getProfileImageURL());
                    // Assigned only after the token and account are stored, so hasAccessToken
                    // turns true only for a finished sign-in.
                    mAccessToken = accessToken;
                    final String screenName = user.getScreenName();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onComplete(screenName);
                            }
                        }
                    });
                } catch (TwitterException e) {
                    Utils.Logd(TAG, "access token failed: " + e.getMessage());
                    // Puts the client back on the previous token (null when there was none), so a
                    // failed exchange leaves it as it was before.
                    mTwitter.setOAuthAccessToken(mAccessToken);
                    reportError("Error getting access token");
                }
            }
        }.start();
    }

    /**
     * Listener calls always go through mHandler, so onError runs on the main thread whether the
     * caller is a worker or the UI.
     */
    private void reportError(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(message);
                }
            }
        });
    }

    private void dismissDialog() {
        if (mAuthDialog != null && mAuthDialog.isShowing()) {
            mAuthDialog.dismiss();
        }
        mAuthDialog = null;
    }

    /**
     * Keeps the sign-in dialog filling the screen after a rotation.
     */
    public void onConfigChanged(int orientation) {
        if (mAuthDialog != null && mAuthDialog.isShowing() && mAuthDialog.getWindow() != null) {
            mAuthDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
