// Stand-in for the Twitter4J OAuth request token twitter4j.auth.RequestToken (a sign-in service).
package twitter4j.auth;

public class RequestToken {

    private final String token;
    private final String tokenSecret;
    private final String authorizationURL;

    public RequestToken(String token, String tokenSecret, String authorizationURL) {
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.authorizationURL = authorizationURL;
    }

    public String getAuthorizationURL() {
        return authorizationURL;
    }
}
