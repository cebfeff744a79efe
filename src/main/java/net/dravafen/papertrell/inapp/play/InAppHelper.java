/*
 * Wraps one BillingClient so that every operation waits for a connection first, with one
 * connection attempt shared among callers. Purchase queries and purchase updates fill a cache of
 * owned purchases by product id. getPurchaseDetail reads that cache, and a successful consume
 * prunes it. A purchase screen's outcome arrives in onPurchasesUpdated and goes to the single
 * listener stored by the latest launchPurchaseFlow.
 */
package net.dravafen.papertrell.inapp.play;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.dravafen.papertrell.utils.Callback;
import net.dravafen.papertrell.utils.Utils;

/**
 * Thin layer over the Play Billing client: keeps one connection, answers product and purchase
 * queries, runs the purchase screen and acknowledges or consumes purchases. Every operation
 * connects first when needed. The billing client calls back on the main thread.
 */
public class InAppHelper implements PurchasesUpdatedListener {

    private static final String TAG = "InAppHelper";

    /**
     * Created once per helper, with this object receiving every purchase update.
     */
    private final BillingClient billingClient;
    /**
     * At most one startConnection is in flight. Callers arriving meanwhile join the waiters, and
     * all of them get the same response code.
     */
    private boolean isConnecting = false;
    private final List<Callback<Integer>> connectionWaiters = new ArrayList<>();

    // Owned purchases by product id, as last read from the store
    private final HashMap<String, Purchase> ownedPurchases = new HashMap<>();

    /**
     * Only the latest launched screen's listener is kept; it is cleared after one delivery.
     */
    private PurchaseFlowListener purchaseFlowListener;

    /**
     * Pending purchases are allowed, so purchases can arrive in states other than PURCHASED, which
     * callers check.
     */
    public InAppHelper(Context context) {
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Calls back with the billing response code of the connection, OK when already connected.
     */
    public void startSetup(Callback<Integer> onConnected) {
        // When already connected, the callback runs at once on the caller's thread.
        if (billingClient.isReady()) {
            onConnected.invoke(BillingClient.BillingResponseCode.OK);
            return;
        }
        // Adding the waiter and checking the flag happen under one lock, so two callers cannot
        // both start a connection. For example, three calls before the first finishes lead to one
        // startConnection and three callbacks with the same code.
        synchronized (connectionWaiters) {
            connectionWaiters.add(onConnected);
            if (isConnecting) {
                return;
            }
            isConnecting = true;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Utils.Logd(TAG, "billing setup finished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                notifyConnectionWaiters(billingResult.getResponseCode());
            }

            // A disconnect that arrives after set-up finished finds no waiters and only resets the
            // flag; one that arrives before it fails every waiter.
            @Override
            public void onBillingServiceDisconnected() {
                // The next operation connects again.
                notifyConnectionWaiters(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            }
        });
    }

    /**
     * The waiters are copied and cleared under the lock but invoked outside it, so a waiter that
     * calls startSetup again joins a fresh list and can start a new connection.
     */
    private void notifyConnectionWaiters(int responseCode) {
        List<Callback<Integer>> waiters;
        synchronized (connectionWaiters) {
            isConnecting = false;
            waiters = new ArrayList<>(connectionWaiters);
            connectionWaiters.clear();
        }
        for (Callback<Integer> waiter : waiters) {
            waiter.invoke(responseCode);
        }
    }

    /**
     * Reads the user's purchases of one product type ("inapp" or "subs") and the store details of
     * the given products. The callback gets the details of the products the store knows, an empty
     * list when none or when the store can't be reached. The purchases are kept for
     * getPurchaseDetail.
     */
    public void queryInventory(final ArrayList<String> productIds, final String productType,
                               final Callback<List<ProductDetails>> callback) {
        // Answers at once without connecting when no ids are given.
        if (productIds == null || productIds.isEmpty()) {
            callback.invoke(new ArrayList<ProductDetails>());
            return;
        }
        // The purchase query runs only to refresh the cache for getPurchaseDetail. Its result is
        // otherwise ignored, and the details query goes ahead even when it fails.
        queryPurchases(productType, purchases -> {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId : productIds) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build());
            }
            startSetup(responseCode -> {
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    callback.invoke(new ArrayList<ProductDetails>());
                    return;
                }
                billingClient.queryProductDetailsAsync(
                        QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                        (billingResult, productDetailsList) -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && productDetailsList != null) {
                                callback.invoke(new ArrayList<>(productDetailsList));
                            } else {
                                Utils.Logd(TAG, "product details failed: " + billingResult.getDebugMessage());
                                callback.invoke(new ArrayList<ProductDetails>());
                            }
                        });
            });
        });
    }

    /**
     * Gives the user's purchase of the product, or null when the user does not own it. It answers
     * at once from the purchases read by the last query.
     */
    public void getPurchaseDetail(ProductDetails productDetails, Callback<Purchase> callback) {
        // Answers synchronously from the cache. Entries are only ever removed by forgetPurchase
        // after a successful consume, so it reflects every purchase read so far rather than only
        // the last query.
        Purchase purchase;
        synchronized (ownedPurchases) {
            purchase = ownedPurchases.get(productDetails.getProductId());
        }
        callback.invoke(purchase);
    }

    /**
     * Reads the user's purchases of one product type. The callback gets null when the store can't
     * be reached.
     */
    public void queryPurchases(final String productType, final Callback<List<Purchase>> callback) {
        // The callback gets null both when connecting fails and when the query fails, and an empty
        // list when the store returns no list. Successful lists also update the cache.
        startSetup(responseCode -> {
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                callback.invoke(null);
                return;
            }
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                    (billingResult, purchases) -> {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            callback.invoke(null);
                            return;
                        }
                        List<Purchase> list = purchases != null ? purchases : Collections.<Purchase>emptyList();
                        rememberPurchases(list);
                        callback.invoke(list);
                    });
        });
    }

    /**
     * Only PURCHASED entries are cached, under each of their product ids. A later purchase of the
     * same id replaces the earlier one, and entries are never removed here.
     */
    private void rememberPurchases(List<Purchase> purchases) {
        synchronized (ownedPurchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    for (String productId : purchase.getProducts()) {
                        ownedPurchases.put(productId, purchase);
                    }
                }
            }
        }
    }

    /**
     * Opens the store's purchase screen for the product. A subscription is bought with its first
     * offer. The listener hears the outcome once.
     */
    public void launchPurchaseFlow(final Activity activity, final ProductDetails productDetails,
                                   final PurchaseFlowListener listener) {
        // A connection failure is reported at once with that code and no purchase.
        startSetup(responseCode -> {
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                listener.onPurchaseFinished(responseCode, null);
                return;
            }
            BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails);
            // A subscription is bought with its first offer's token; when it has no offers, no
            // token is set.
            if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())
                    && productDetails.getSubscriptionOfferDetails() != null
                    && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                params.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
            }
            List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
            paramsList.add(params.build());

            // Stored before the launch so that the outcome finds it. If the launch itself fails,
            // the listener is cleared again, so a stray update cannot reach it, and it hears the
            // failure code directly.
            purchaseFlowListener = listener;
            BillingResult result = billingClient.launchBillingFlow(activity,
                    BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList).build());
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                purchaseFlowListener = null;
                listener.onPurchaseFinished(result.getResponseCode(), null);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Read and cleared together, so that each listener hears at most one outcome. Updates
        // arriving with no screen open still refresh the cache. Only the first purchase in the
        // list is passed on.
        PurchaseFlowListener listener = purchaseFlowListener;
        purchaseFlowListener = null;
        Purchase purchase = null;
        if (purchases != null && !purchases.isEmpty()) {
            rememberPurchases(purchases);
            purchase = purchases.get(0);
        }
        if (listener != null) {
            listener.onPurchaseFinished(billingResult.getResponseCode(), purchase);
        }
    }

    /**
     * Acknowledges a purchase, or consumes it when consume is true so that it can be bought again.
     * The callback gets whether the store accepted.
     */
    public void acknowledge(final String purchaseToken, final boolean consume, final Callback<Boolean> callback) {
        // Consuming also removes the purchase from the cache, so getPurchaseDetail stops returning
        // it. Acknowledging leaves it cached, because it stays owned.
        startSetup(responseCode -> {
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                callback.invoke(false);
                return;
            }
            if (consume) {
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                        (billingResult, token) -> {
                            boolean consumed = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                            if (consumed) {
                                forgetPurchase(token);
                            }
                            callback.invoke(consumed);
                        });
            } else {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                        billingResult -> callback.invoke(
                                billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK));
            }
        });
    }

    private void forgetPurchase(String purchaseToken) {
        synchronized (ownedPurchases) {
            // Removes every entry holding the token, which covers a purchase stored under several
            // product ids.
            ownedPurchases.values().removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
        }
    }

    /**
     * Hears how a purchase screen ended: the billing response code and the purchase, if any.
     */
    public interface PurchaseFlowListener {
        /**
         * purchase is null whenever the connection or the launch failed, or when the store
         * returned no purchases.
         */
        void onPurchaseFinished(int responseCode, Purchase purchase);
    }
}
