/*
 * Immutable value that InAppPurchase builds for each purchase attempt and hands to
 * onPurchaseComplete.
 */
package net.dravafen.papertrell.inapp.common;

/**
 * Outcome of one store purchase. On success purchaseResponse is the store's purchase JSON (with
 * orderId, purchaseToken and acknowledged); on failure message says why.
 */
public class InAppPurchaseResult {

    private final boolean isSuccess;
    private final String message;
    private final String productIdentifier;
    /**
     * Null when purchaseItem fails before a product is known.
     */
    private final String titleId;
    /**
     * InAppPurchase sets this only on success and passes null on every failure.
     */
    private final String purchaseResponse;

    public InAppPurchaseResult(boolean isSuccess, String message, String productIdentifier, String titleId,
                               String purchaseResponse) {
        this.isSuccess = isSuccess;
        this.message = message;
        this.productIdentifier = productIdentifier;
        this.titleId = titleId;
        this.purchaseResponse = purchaseResponse;
    }

    /**
     * message has no getter; only toString exposes it.
     */
    public boolean isIssuccess() {
        return isSuccess;
    }

    public String getPurchaseResponse() {
        return purchaseResponse;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public String getTitleId() {
        return titleId;
    }

    @Override
    public String toString() {
        // For example, a cancelled purchase of product p gives "not purchased p: The purchase was
        // cancelled.".
        return (isSuccess ? "purchased " : "not purchased ") + productIdentifier + ": " + message;
    }
}
