// Stand-in for the Twitter4J client twitter4j.Twitter (a sign-in service). The OAuth steps answer with
// one fixed local test user: the request token's authorization URL already carries the callback with
// a verifier (as if the user had approved), and posts are only logged. It never contacts the network.
package twitter4j;

import android.util.Log;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class Twitter {

    private static final String TAG = "TwitterStandIn";

    static final long TEST_USER_ID = 200000001L;
    static final String TEST_USER_NAME = "Test User";
    static final String TEST_SCREEN_NAME = "testuser";
    private static final String VERIFIER = "standin-verifier";
    private static final int MAX_STATUS_LENGTH = 280;

    private static long lastStatusId = 0;

    private String consumerKey;
    private String consumerSecret;
    private AccessToken accessToken;

    Twitter() {
    }

    public void setOAuthConsumer(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public RequestToken getOAuthRequestToken(String callbackURL) throws TwitterException {
        checkConsumer();
        String token = "standin-request-" + System.currentTimeMillis();
        String separator = callbackURL.contains("?") ? "&" : "?";
        String authorizationURL = callbackURL + separator + "oauth_token=" + token + "&oauth_verifier=" + VERIFIER;
        return new RequestToken(token, "standin-request-secret", authorizationURL);
    }

    public AccessToken getOAuthAccessToken(RequestToken requestToken, String oauthVerifier) throws TwitterException {
        checkConsumer();
        if (requestToken == null || !VERIFIER.equals(oauthVerifier)) {
            throw new TwitterException("401: the request token was not authorized");
        }
        return new AccessToken(TEST_USER_ID + "-standin-token", "standin-token-secret");
    }

    public void setOAuthAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public User verifyCredentials() throws TwitterException {
        checkAuthorized();
        // Always answers the same test user with an empty profile image URL, whatever access token
        // was set.
        return new User(TEST_USER_ID, TEST_USER_NAME, TEST_SCREEN_NAME, "");
    }

    public Status updateStatus(String status) throws TwitterException {
        checkAuthorized();
        if (status == null || status.trim().length() == 0) {
            throw new TwitterException("403: missing status text");
        }
        // The empty-text and length checks run locally here; Twitter4J sends the text and the
        // service answers with the error.
        if (status.length() > MAX_STATUS_LENGTH) {
            throw new TwitterException("403: status is over " + MAX_STATUS_LENGTH + " characters");
        }
        synchronized (Twitter.class) {
            lastStatusId++;
            Log.d(TAG, "status " + lastStatusId + ": " + status);
            return new Status(lastStatusId);
        }
    }

    private void checkConsumer() throws TwitterException {
        if (consumerKey == null || consumerKey.length() == 0 || consumerSecret == null) {
            throw new TwitterException("401: no consumer key");
        }
    }

    private void checkAuthorized() throws TwitterException {
        if (accessToken == null || accessToken.getToken() == null) {
            throw new TwitterException("401: not authorized");
        }
    }
}
