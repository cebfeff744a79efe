/*
 * Sits between TwitterApp and a screen: TwitterApp calls it on the main thread, and it passes the
 * outcome on to a TwitterListener.
 */
package net.dravafen.papertrell.twitter;

import net.dravafen.papertrell.sociallayer.MBConst;

/**
 * Receives the end of TwitterApp's sign-in: on success it copies the signed-in account into
 * MBConst (T_USER_ID, T_USER_NAME, T_EMAIL_ID) before telling the screen's TwitterListener.
 */
public class TwitterDialogListener {

    private final TwitterApp twitterApp;
    private final TwitterListener listener;

    public TwitterDialogListener(TwitterApp twitterApp, TwitterListener listener) {
        this.twitterApp = twitterApp;
        this.listener = listener;
    }

    public void onComplete(String value) {
        // These values are read back from TwitterSession, which processCallback filled before
        // posting onComplete, so they belong to the new account. The email is whatever
        // storeEmailID last saved, or "-1".
        MBConst.T_USER_ID = twitterApp.getUserID();
        MBConst.T_USER_NAME = twitterApp.getUsername();
        MBConst.T_EMAIL_ID = twitterApp.getEmailID();
        if (listener != null) {
            listener.onTwDialogComplete(value);
        }
    }

    public void onError(String value) {
        if (listener != null) {
            listener.onTwDialogError(value);
        }
    }
}
