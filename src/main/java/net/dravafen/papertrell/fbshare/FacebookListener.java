package net.dravafen.papertrell.fbshare;

/**
 * Told whether reading the signed-in Facebook user ("me") worked.
 */
public interface FacebookListener {

    void onFBIDRequestComplete();

    void onFBIDRequestError();
}
