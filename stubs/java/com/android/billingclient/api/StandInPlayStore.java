// Stand-in helper for Google Play Billing (a billing service): the store behind the stand-in
// BillingClient. It is not part of the billing library. Like the real store of an app nobody has
// paid in, it lists the app's products with their prices and owns no purchase, so every purchase
// flow ends as cancelled. Only a test's own calls (addProduct, queuePurchase, addOwnedPurchase,
// reset) change that; nothing in the app or a run calls them.
package com.android.billingclient.api;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class StandInPlayStore {

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Owned> owned = new ArrayList<>();
    private static final Set<String> queuedPurchases = new HashSet<>();
    private static int purchaseCount = 0;
    private static boolean listed = false;

    /** The stand-in's own rate for subscriptions, per month: the app's assets name no subscription price. */
    private static final double SUBSCRIPTION_PRICE_PER_MONTH = 1.99;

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

    /** Test only: back to the listed products with no purchase. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        queuedPurchases.clear();
        listed = false;
    }

    /**
     * Lists the app's products once, as its store listing would have them, from the app's own
     * assets: each price tier of inapp/PriceTier.json ("2.99": "tier03") is the one-time product
     * "<package>.tier03" at $2.99, each plan of inapp/Subscription.json ("12": "subscription12months",
     * keyed by months) the subscription "<package>.subscription12months".
     */
    private static void listAppProducts(Context context) {
        if (listed) {
            return;
        }
        listed = true;
        String prefix = context.getPackageName() + ".";
        JSONObject tiers = readAsset(context, "inapp/PriceTier.json");
        for (Iterator<String> it = tiers.keys(); it.hasNext(); ) {
            String price = it.next();
            catalogue.putIfAbsent(prefix + tiers.optString(price), new ProductDetails(prefix + tiers.optString(price),
                    BillingClient.ProductType.INAPP, "$" + price, "USD"));
        }
        JSONObject plans = readAsset(context, "inapp/Subscription.json");
        for (Iterator<String> it = plans.keys(); it.hasNext(); ) {
            String months = it.next();
            String price = String.format(Locale.US, "$%.2f", Integer.parseInt(months) * SUBSCRIPTION_PRICE_PER_MONTH);
            catalogue.putIfAbsent(prefix + plans.optString(months), new ProductDetails(prefix + plans.optString(months),
                    BillingClient.ProductType.SUBS, price, "USD"));
        }
    }

    private static JSONObject readAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static synchronized List<ProductDetails> findProducts(Context context, List<QueryProductDetailsParams.Product> products) {
        listAppProducts(context);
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
