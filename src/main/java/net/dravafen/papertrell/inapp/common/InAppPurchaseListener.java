/*
 * The caller's side of InAppPurchase: setUp answers through onSetUpComplete, after possibly asking
 * launchAddAccount first, and purchases answer through onPurchaseComplete.
 */
package net.dravafen.papertrell.inapp.common;

/**
 * Told how the store connection and a purchase went.
 */
public interface InAppPurchaseListener {

    /**
     * Also false when the add-account screen closed with still no Google account.
     */
    void onSetUpComplete(boolean isSetupSuccessful);

    /**
     * needsAcknowledge is true when the store purchase still has to be acknowledged (or, for a
     * consumable, consumed) once the server has recorded it.
     */
    void onPurchaseComplete(InAppPurchaseResult result, boolean needsAcknowledge);

    /**
     * Asked when the store cannot be used because the device has no Google account. Returning
     * true lets the add-account screen open.
     */
    boolean launchAddAccount();
}
