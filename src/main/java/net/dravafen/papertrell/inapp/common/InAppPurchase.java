/*
 * Runs the app's purchase flow on top of InAppHelper as a process-wide singleton that holds the
 * state of the current purchase. setUp connects and remembers the context, product and listener.
 * purchaseItem takes a snapshot of them, opens the store screen and marks the product as awaited.
 * The outcome passes through onPurchaseFlowFinished into reportPurchased, which reports each
 * purchase token once. When an outcome was missed, an ITEM_ALREADY_OWNED answer or onResumeInApp
 * reads the user's purchases again to recover it. acknowledgePurchase later chooses between
 * acknowledging and consuming by token, using the shared token sets under one lock.
 */
package net.dravafen.papertrell.inapp.common;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dravafen.papertrell.inapp.play.InAppHelper;
import net.dravafen.papertrell.inapp.play.InventoryDetails;
import net.dravafen.papertrell.purchase.InAppProductIds;
import net.dravafen.papertrell.utils.Callback;
import net.dravafen.papertrell.utils.Utils;

/**
 * The app's single entry to in-app purchases. setUp connects to the store for the product about to
 * be bought (or for queries when the product is null); purchaseItem then runs the purchase, and
 * the listener given to setUp hears the outcome. The server records a purchase before the store
 * purchase is acknowledged, or consumed for credit (price tier) products, through
 * acknowledgePurchase.
 */
public class InAppPurchase {

    private static final String TAG = "InAppPurchase";
    /**
     * Marks the add-account screen's result so that handleActivityResult can recognise it; results
     * with any other request code are ignored.
     */
    private static final int REQUEST_CODE_ADD_ACCOUNT = 0x1A01;

    private static InAppPurchase instance;

    /**
     * Set once from the first non-null context, preferring the application context, so that the
     * helper never keeps an activity; later contexts do not change it.
     */
    private Context appContext;
    /**
     * The context of the latest setUp. It decides whether a purchase screen can be shown and
     * whether toasts appear, and it is what getHelper receives from every operation.
     */
    private Context context;
    private ProductDetails productDetails;
    private InAppPurchaseListener listener;
    private boolean isConsumable = false;
    /**
     * Created once and shared by every operation, so that all of them go through one billing
     * connection.
     */
    private InAppHelper helper;

    // A purchase screen was opened for this product and its outcome is not known yet, or the
    // store reported the purchase as pending.
    private ProductDetails awaitingProduct;
    private InAppPurchaseListener awaitingListener;
    private boolean awaitingIsConsumable;
    // Purchase tokens already reported as bought, so one purchase is reported once
    private final Set<String> reportedTokens = new HashSet<>();
    // Tokens of credit purchases made here, to be consumed rather than acknowledged
    private final Set<String> consumableTokens = new HashSet<>();

    // setUp waiting for the user to add a Google account
    private Context addAccountContext;
    private ProductDetails addAccountProduct;
    /**
     * These three are set together in setUp and cleared together in handleActivityResult; a
     * non-null listener means a set-up is paused until the user returns.
     */
    private InAppPurchaseListener addAccountListener;

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private InAppPurchase() {
    }

    /**
     * Synchronized so that two threads calling for the first time cannot create two instances with
     * separate state.
     */
    public static synchronized InAppPurchase getInstance() {
        if (instance == null) {
            instance = new InAppPurchase();
        }
        return instance;
    }

    /**
     * Returns null only while no non-null context has ever been passed in. After the helper
     * exists, the context argument is ignored.
     */
    private synchronized InAppHelper getHelper(Context context) {
        if (appContext == null && context != null) {
            // Falls back to the given context when it has no application context.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        if (helper == null && appContext != null) {
            helper = new InAppHelper(appContext);
        }
        return helper;
    }

    /**
     * Stores the context, product and listener for purchaseItem, then connects. There are three
     * outcomes. A working connection reports true. If billing is unavailable because the device
     * has no Google account, the context is an activity, the listener agrees and the add-account
     * screen opens, the set-up pauses without any callback. Anything else reports false. The
     * conditions short-circuit, so launchAddAccount is asked only when the earlier checks pass,
     * and the screen opens only if it returns true.
     */
    public void setUp(final Context context, ProductDetails productDetails, final InAppPurchaseListener listener) {
        this.context = context;
        this.productDetails = productDetails;
        this.listener = listener;
        // Captured so that a paused set-up resumes with this call's product even if a later setUp
        // replaces productDetails.
        final ProductDetails setUpProduct = productDetails;
        getHelper(context).startSetup(responseCode -> {
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                listener.onSetUpComplete(true);
            } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                    && !hasGoogleAccount(context) && context instanceof Activity
                    && listener.launchAddAccount() && openAddAccount((Activity) context)) {
                // Reached only once the add-account screen is open; no listener call happens now,
                // because handleActivityResult finishes this set-up.
                addAccountContext = context;
                addAccountProduct = setUpProduct;
                addAccountListener = listener;
            } else {
                Utils.Logd(TAG, "store set-up failed: " + responseCode);
                listener.onSetUpComplete(false);
            }
        });
    }

    /**
     * When accounts can't be read (SecurityException), an account is assumed, so the add-account
     * path is skipped and the set-up simply fails.
     */
    private boolean hasGoogleAccount(Context context) {
        try {
            return AccountManager.get(context).getAccountsByType("com.google").length > 0;
        } catch (SecurityException e) {
            return true;
        }
    }

    /**
     * Opens the system add-account settings limited to Google accounts; returns false when no
     * activity handles the intent, and setUp then reports failure.
     */
    private boolean openAddAccount(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_ADD_ACCOUNT);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the product given to the next setUp is a consumable (credit) product.
     */
    public void isConsumabaleProduct(boolean isConsumable) {
        this.isConsumable = isConsumable;
    }

    /**
     * Buys the product given to setUp. Without product details from the store, or without an
     * activity to show the store in, the purchase fails at once.
     */
    public void purchaseItem(boolean isSubscription) {
        // Snapshots, so that a setUp made while the store screen is open cannot change this
        // purchase's product, listener or consumable flag.
        final InAppPurchaseListener purchaseListener = listener;
        final ProductDetails details = productDetails;
        // A subscription is never treated as consumable, even when isConsumabaleProduct(true) was
        // called.
        final boolean consumable = isConsumable && !isSubscription;
        // Without a listener, nothing happens and the store is not contacted.
        if (purchaseListener == null) {
            return;
        }
        // Fails at once, before anything is marked as awaited. The product id in the result is
        // null when there are no details.
        if (details == null || !(context instanceof Activity)) {
            showMessage("This item is not available for purchase.");
            purchaseListener.onPurchaseComplete(new InAppPurchaseResult(false,
                    "This item is not available for purchase.", details != null ? details.getProductId() : null,
                    null, null), false);
            return;
        }
        // Recorded before the screen opens, so that onResumeInApp can still find the purchase if
        // its outcome never arrives.
        awaitingProduct = details;
        awaitingListener = purchaseListener;
        awaitingIsConsumable = consumable;
        getHelper(context).launchPurchaseFlow((Activity) context, details,
                (responseCode, purchase) -> onPurchaseFlowFinished(responseCode, purchase, details, purchaseListener, consumable));
    }

    /**
     * Sorts the store's answer. An OK answer with a purchased item is reported. An OK answer with
     * any other state is pending and stays awaited. ITEM_ALREADY_OWNED is resolved by reading the
     * owned purchases. Every other code, including OK without a purchase, clears the awaited
     * product and reports failure.
     */
    private void onPurchaseFlowFinished(int responseCode, Purchase purchase, ProductDetails details,
                                        InAppPurchaseListener purchaseListener, boolean consumable) {
        String productId = details.getProductId();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                reportPurchased(purchase, productId, purchaseListener, consumable);
            } else {
                // Pending: onResumeInApp looks for it again once the payment is done.
                showMessage("The payment is pending. The purchase completes once it is paid.");
                // The awaited fields are left set here, unlike the failure branches, so that a
                // later onResumeInApp can report the purchase once it is paid.
                purchaseListener.onPurchaseComplete(new InAppPurchaseResult(false,
                        "The payment is pending.", productId, InAppProductIds.getTitleId(productId), null), false);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Bought before but perhaps never recorded by the server: the owned purchase is
            // reported so that it is sent again.
            findOwnedPurchase(details, owned -> {
                // owned is the first purchased entry that lists this product, or null when there
                // is none or the store can't be reached.
                if (owned != null) {
                    reportPurchased(owned, productId, purchaseListener, consumable);
                } else {
                    clearAwaiting();
                    purchaseListener.onPurchaseComplete(new InAppPurchaseResult(false,
                            "This item is already owned.", productId, InAppProductIds.getTitleId(productId), null), false);
                }
            });
        } else {
            clearAwaiting();
            String message;
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                message = "The purchase was cancelled.";
            } else {
                // Codes other than a cancellation are shown to the user, with the response code
                // appended to the message.
                message = "The purchase could not be completed (" + responseCode + ").";
                showMessage(message);
            }
            purchaseListener.onPurchaseComplete(new InAppPurchaseResult(false, message, productId,
                    InAppProductIds.getTitleId(productId), null), false);
        }
    }

    /**
     * Tells the user why a purchase did not go through; a purchase the user cancelled needs no
     * message.
     */
    private void showMessage(String message) {
        // Toasts only while the context is an activity that is not finishing; otherwise the
        // message is dropped.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            Utils.showToast(context, message);
        }
    }

    /**
     * Clears the awaited product first, then reports only a token not seen before in this process.
     * A repeated token returns without calling the listener. needsAcknowledge is true for a
     * consumable whatever its acknowledged state, and otherwise only while the store has not
     * acknowledged it. For example, an acknowledged non-consumable found after ITEM_ALREADY_OWNED
     * is reported as a success with needsAcknowledge false.
     */
    private void reportPurchased(Purchase purchase, String productId, InAppPurchaseListener purchaseListener,
                                 boolean consumable) {
        clearAwaiting();
        // This lock guards both token sets; acknowledgePurchase uses the same lock.
        synchronized (reportedTokens) {
            if (!reportedTokens.add(purchase.getPurchaseToken())) {
                return;
            }
            if (consumable) {
                consumableTokens.add(purchase.getPurchaseToken());
            }
        }
        boolean needsAcknowledge = consumable || !purchase.isAcknowledged();
        purchaseListener.onPurchaseComplete(new InAppPurchaseResult(true, "Success", productId,
                InAppProductIds.getTitleId(productId), purchase.getOriginalJson()), needsAcknowledge);
    }

    /**
     * awaitingIsConsumable is left as it is; it is read only together with a non-null
     * awaitingProduct, and purchaseItem always sets both.
     */
    private void clearAwaiting() {
        awaitingProduct = null;
        awaitingListener = null;
    }

    /**
     * Queries purchases of the product's own type. The first purchased entry listing the product
     * id wins, and pending ones are skipped.
     */
    private void findOwnedPurchase(ProductDetails details, final Callback<Purchase> callback) {
        final String productId = details.getProductId();
        getHelper(context).queryPurchases(details.getProductType(), purchases -> {
            Purchase found = null;
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getProducts().contains(productId)
                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        found = purchase;
                        break;
                    }
                }
            }
            callback.invoke(found);
        });
    }

    /**
     * Store details and prices of the given products of one type ("inapp" or "subs"), with the
     * user's purchase for those the user owns.
     */
    public void getProductInfo(ArrayList<String> productIds, String productType, IProductInfo productInfoListener) {
        // A null helper, meaning no context was ever given, reports onError(null). Otherwise the
        // work is left to a new InventoryDetails, which receives the listener.
        InAppHelper inAppHelper = getHelper(context);
        if (inAppHelper == null) {
            productInfoListener.onError(null);
            return;
        }
        new InventoryDetails(productIds, productType, productInfoListener, inAppHelper);
    }

    /**
     * The products among productIds that the user owns, with the purchase as JSON, keyed by
     * product id. Products of the given type only.
     */
    public void getPurchasedProductInfo(final ArrayList<String> productIds, final String productType,
                                        final IProductInfo productInfoListener) {
        // The answer is an empty map when nothing requested is owned. A purchase covering several
        // requested ids gives one entry per id, all carrying the same JSON. A later purchase of
        // the same id overwrites an earlier one.
        InAppHelper inAppHelper = getHelper(context);
        if (inAppHelper == null) {
            productInfoListener.onError("The store is not set up.");
            return;
        }
        inAppHelper.queryPurchases(productType, purchases -> {
            if (purchases == null) {
                productInfoListener.onError("Could not read your purchases from the store.");
                return;
            }
            HashMap<String, ProductInfo> owned = new HashMap<>();
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                for (String productId : purchase.getProducts()) {
                    if (productIds.contains(productId)) {
                        // Only the type and the purchase JSON are filled; the price and product
                        // details stay null.
                        ProductInfo productInfo = new ProductInfo();
                        productInfo.setItemType(productType);
                        productInfo.setJsonPurchase(purchase.getOriginalJson());
                        owned.put(productId, productInfo);
                    }
                }
            }
            productInfoListener.onProductInfoRecieved(owned);
        });
    }

    /**
     * Acknowledges the store purchase with this token once the server has recorded it. A credit
     * (price tier) purchase is consumed instead, so that it can be bought again. The callback gets
     * whether the store accepted.
     */
    public void acknowledgePurchase(final String purchaseToken, final Callback<Boolean> callback) {
        // Fails without contacting the store on a null helper or a null or empty token.
        // Consumption is chosen when this process recorded the token as a credit purchase, or when
        // an inapp purchase with this token lists a price tier product; otherwise the token is
        // acknowledged.
        final InAppHelper inAppHelper = getHelper(context);
        if (inAppHelper == null || purchaseToken == null || purchaseToken.isEmpty()) {
            callback.invoke(false);
            return;
        }
        // Only inapp purchases are searched, so a subscription token is never matched and is
        // acknowledged. When the query fails (null), only the session's token set decides.
        inAppHelper.queryPurchases(BillingClient.ProductType.INAPP, purchases -> {
            boolean consume;
            synchronized (reportedTokens) {
                consume = consumableTokens.contains(purchaseToken);
            }
            if (!consume && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseToken().equals(purchaseToken) && isCreditProduct(purchase.getProducts())) {
                        consume = true;
                        break;
                    }
                }
            }
            inAppHelper.acknowledge(purchaseToken, consume, accepted -> {
                // On acceptance the token leaves consumableTokens but stays in reportedTokens, so
                // the same purchase is still never reported twice.
                if (accepted) {
                    synchronized (reportedTokens) {
                        consumableTokens.remove(purchaseToken);
                    }
                }
                callback.invoke(accepted);
            });
        });
    }

    /**
     * True when any of the purchase's product ids is among the price tier ids that InAppProductIds
     * returns.
     */
    private boolean isCreditProduct(List<String> productIds) {
        try {
            ArrayList<String> creditSkus = InAppProductIds.getAllProductSkuIds(appContext);
            for (String productId : productIds) {
                if (creditSkus.contains(productId)) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            // The price tiers can't be read before the shelf is known; not a credit product then.
            Utils.Logd(TAG, "price tiers unavailable: " + e);
        }
        return false;
    }

    /**
     * Only the add-account screen opened by setUp reports back here; the store itself reports
     * purchases through the billing client.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome is judged by checking the accounts again, not by resultCode. Nothing happens
        // unless a set-up is paused.
        if (requestCode != REQUEST_CODE_ADD_ACCOUNT || addAccountListener == null) {
            return;
        }
        Context setUpContext = addAccountContext;
        ProductDetails setUpProduct = addAccountProduct;
        InAppPurchaseListener setUpListener = addAccountListener;
        // Cleared before setUp runs again, so that the new set-up can pause anew and a repeated
        // result is ignored.
        addAccountContext = null;
        addAccountProduct = null;
        addAccountListener = null;
        // With an account now present, the whole set-up repeats with the same context, product and
        // listener, which reconnects and then reports.
        if (hasGoogleAccount(setUpContext)) {
            setUp(setUpContext, setUpProduct, setUpListener);
        } else {
            setUpListener.onSetUpComplete(false);
        }
    }

    /**
     * Back from the store's screens: a purchase still awaited (its screen closed before the
     * outcome came, or its payment was pending) is looked for among the user's purchases and
     * reported when found.
     */
    public void onResumeInApp() {
        // Snapshots are taken because the lookup answers later, while the fields may change.
        final ProductDetails details = awaitingProduct;
        final InAppPurchaseListener purchaseListener = awaitingListener;
        final boolean consumable = awaitingIsConsumable;
        if (details == null || purchaseListener == null || getHelper(context) == null) {
            return;
        }
        findOwnedPurchase(details, owned -> {
            // The identity check drops the result if, meanwhile, the purchase was reported
            // (awaitingProduct cleared) or purchaseItem started another one. When nothing is
            // found, the product stays awaited, so a later resume tries again.
            if (owned != null && details == awaitingProduct) {
                reportPurchased(owned, details.getProductId(), purchaseListener, consumable);
            }
        });
    }
}
