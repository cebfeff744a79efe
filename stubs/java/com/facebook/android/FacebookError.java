// Stand-in for the legacy Facebook Android SDK error type com.facebook.android.FacebookError (a
// sign-in service), reported by the stand-in Facebook.authorize().
package com.facebook.android;

public class FacebookError extends RuntimeException {

    /**
     * Unlike the SDK's, no error type or code is kept, only the message.
     */
    public FacebookError(String message) {
        super(message);
    }
}
