/*
 * value carries the screen name on success and the error message otherwise.
 */
package net.dravafen.papertrell.twitter;

/**
 * Told how a Twitter sign-in ended.
 */
public interface TwitterListener {

    void onTwDialogComplete(String value);

    void onTwDialogError(String value);
}
