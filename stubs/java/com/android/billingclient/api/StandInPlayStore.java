// Stand-in helper for Google Play Billing (a billing service): the store behind the stand-in
// BillingClient. It is not part of the billing library. It starts empty: no products and no
// purchases, so every purchase flow ends as cancelled. Only a test's own calls (addProduct,
// queuePurchase, addOwnedPurchase, reset) change it; nothing in the app or a run calls them.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInPlayStore {

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Owned> owned = new ArrayList<>();
    private static final Set<String> queuedPurchases = new HashSet<>();
    private static int purchaseCount = 0;

    private StandInPlayStore() {
    }

    /** Test only: lists a product so that product queries return it. */
    public static synchronized void addProduct(String productId, String productType,
                                               String formattedPrice, String priceCurrencyCode) {
        catalogue.put(productId, new ProductDetails(productId, productType, formattedPrice, priceCurrencyCode));
    }

    /** Test only: the next purchase flow for this product ends as bought instead of cancelled. */
    public static synchronized void queuePurchase(String productId) {
        queuedPurchases.add(productId);
    }

    /** Test only: records a purchase the user already owns. Returns its purchase token. */
    public static synchronized String addOwnedPurchase(String productId, String productType, boolean acknowledged) {
        Owned purchase = newOwned(productId, productType);
        purchase.acknowledged = acknowledged;
        return purchase.token;
    }

    /** Test only: whether the purchase with this token is owned and acknowledged. */
    public static synchronized boolean isAcknowledged(String purchaseToken) {
        Owned purchase = findByToken(purchaseToken);
        return purchase != null && purchase.acknowledged;
    }

    /** Test only: back to the empty store. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        queuedPurchases.clear();
    }

    static synchronized List<ProductDetails> findProducts(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        return found;
    }

    static synchronized List<Purchase> ownedPurchases(String productType, String packageName) {
        List<Purchase> purchases = new ArrayList<>();
        for (Owned purchase : owned) {
            if (purchase.productType.equals(productType)) {
                purchases.add(purchase.toPurchase(packageName));
            }
        }
        return purchases;
    }

    static synchronized boolean isOwned(String productId) {
        for (Owned purchase : owned) {
            if (purchase.productId.equals(productId)) {
                return true;
            }
        }
        return false;
    }

    /** Completes a purchase flow: returns the new purchase, or null when none was queued. */
    static synchronized Purchase buy(ProductDetails details, String packageName) {
        if (!queuedPurchases.remove(details.getProductId())) {
            return null;
        }
        return newOwned(details.getProductId(), details.getProductType()).toPurchase(packageName);
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        Owned purchase = findByToken(purchaseToken);
        if (purchase == null) {
            return false;
        }
        purchase.acknowledged = true;
        return true;
    }

    static synchronized boolean consume(String purchaseToken) {
        Owned purchase = findByToken(purchaseToken);
        if (purchase == null || !BillingClient.ProductType.INAPP.equals(purchase.productType)) {
            return false;
        }
        owned.remove(purchase);
        return true;
    }

    private static Owned newOwned(String productId, String productType) {
        purchaseCount++;
        Owned purchase = new Owned();
        purchase.productId = productId;
        purchase.productType = productType;
        purchase.token = "stand-in-token-" + purchaseCount + "-" + productId;
        purchase.orderId = "GPA.0000-0000-0000-" + String.format("%05d", purchaseCount);
        purchase.time = System.currentTimeMillis();
        owned.add(purchase);
        return purchase;
    }

    private static Owned findByToken(String purchaseToken) {
        for (Owned purchase : owned) {
            if (purchase.token.equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static final class Owned {
        String productId;
        String productType;
        String token;
        String orderId;
        long time;
        boolean acknowledged;

        Purchase toPurchase(String packageName) {
            return new Purchase(productId, token, orderId, packageName, time,
                    Purchase.PurchaseState.PURCHASED, acknowledged);
        }
    }
}
