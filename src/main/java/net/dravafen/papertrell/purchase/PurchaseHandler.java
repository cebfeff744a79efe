/*
 * Drives a store purchase of either a single title or a subscription, from loading the product to
 * recording the purchase with the backend. purchaseItem looks up the product details and hands
 * them to the shared InAppPurchase instance. Its listener starts the purchase once set-up
 * succeeds. On completion the listener builds an XML purchase record, saves it with
 * PendingPurchases and posts it through one of two background tasks. The constructor chosen fixes
 * the mode: the subscription one leaves bookView and titleObject null, and the title one needs
 * both. A progress dialog held in pdDialog is shown and dismissed around set-up and around the
 * server call.
 */
package net.dravafen.papertrell.purchase;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.bookshelf.BuyBookAlert;
import net.dravafen.papertrell.bookshelf.CustomBookShelfUtils;
import net.dravafen.papertrell.bookshelf.SubscriptionActivity;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.inapp.common.InAppPurchase;
import net.dravafen.papertrell.inapp.common.InAppPurchaseListener;
import net.dravafen.papertrell.inapp.common.InAppPurchaseResult;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHandler {

    /**
     * Loading dialog created lazily by showLoader and reset to null on dismissal, so each show
     * after a dismissal builds a new one.
     */
    private ProgressDialog pdDialog;
    private BookView bookView = null;
    private BookView.BookViewListener bookviewListener;
    private TitleObject titleObject = null;
    /**
     * Price, currency and country of the last completed purchase, filled in by onPurchaseComplete
     * before the record is built; the country is set empty in both flows.
     */
    private String storePrice = "";
    private String priceCurrencyCode = "";
    private String storeCountryCode = "";
    private PapyrusBaseLibraryActivity baseLibrary;
    /**
     * Product ID used only in subscription mode, set by the first constructor.
     */
    private String SubscriptionId = "";
    /**
     * Mode fixed by the constructor; the listener reads this field, not the argument of
     * purchaseItem, to pick the purchase flow and the record format.
     */
    private boolean isSubscription = false;

    /**
     * Subscription mode: no book view or title is kept, so bookView and titleObject stay null.
     */
    public PurchaseHandler(PapyrusBaseLibraryActivity baseActivity, String subscriptionId) {
        this.baseLibrary = baseActivity;
        this.pdDialog = null;
        this.SubscriptionId = subscriptionId;
        this.isSubscription = true;
    }

    /**
     * Title mode: the title is read from the view here, so bookView must not be null.
     */
    public PurchaseHandler(PapyrusBaseLibraryActivity baseActivity, BookView bookView, BookView.BookViewListener bookviewListener) {
        this.pdDialog = null;
        this.baseLibrary = baseActivity;
        this.bookView = bookView;
        this.titleObject = bookView.getTitleObject();
        this.bookviewListener = bookviewListener;
        this.isSubscription = false;
    }

    /**
     * Returns 1 when the isDebugMode resource is false and 0 when it is true; sent as the
     * Production flag in both records.
     */
    public static int getProductionBit(PapyrusBaseLibraryActivity context) {

        int ans = 0;

        if (!context.getResources().getBoolean(R.bool.isDebugMode)) {
            ans = 1;
        }

        return ans;
    }

    /**
     * Only a Play store build looks up an account. It returns the first Google account's name, or
     * null when the device has none. Any other store type yields an empty string, and the
     * store-type comparison ignores case.
     */
    public static String getEmail(PapyrusBaseLibraryActivity context) {
        if (context.getResources().getString(R.string.curr_app_store_type).equalsIgnoreCase(context.getResources().getString(R.string.app_store_type_play))) {
            AccountManager manager = AccountManager.get(context);
            Account account = getAccount(manager);
            if (account == null) {
                return null;
            } else {
                return account.name;
            }
        } else {
            return "";
        }
    }

    /**
     * Takes the first account of type com.google in the order AccountManager returns them, or null
     * if there are none.
     */
    private static Account getAccount(AccountManager manager) {
        Account[] accounts = manager.getAccountsByType("com.google");
        Account account;
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = null;
        }
        return account;
    }

    /**
     * Looks up the store product, either for the title's price tier or for SubscriptionId, and
     * passes it to InAppPurchase.setUp; the flow continues in
     * inAppPurchaseListener.onSetUpComplete. The parameter only picks which product is set up.
     */
    public void purchaseItem(boolean isSubscription) {
        // The loader is skipped for the Kindle store type; this comparison is case-sensitive,
        // unlike the others in this class.
        if (!baseLibrary.getResources().getString(R.string.curr_app_store_type).equals(baseLibrary.getResources().getString(R.string.app_store_type_kindle))) {
            baseLibrary.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoader();
                }
            });
        }
        if (!isSubscription) {
            InAppPurchase inAppPurchase = InAppPurchase.getInstance();
            // The shared instance keeps this flag, so it is set on every call before setUp rather
            // than left over from an earlier purchase.
            if (ProductPriceHandler.isBookConsumable(baseLibrary, titleObject.getTitleID(), titleObject.getPrice(), titleObject.getAltTier())) {
                inAppPurchase.isConsumabaleProduct(true);
            } else {
                inAppPurchase.isConsumabaleProduct(false);
            }
            // The SKU is derived from the title's price and alternate tier, not from its ID; the
            // ID is passed alongside.
            ProductDetails details = ProductPriceHandler.getInAppproductResp(baseLibrary, InAppProductIds.getSkuByPrice(baseLibrary, titleObject.getPrice(), titleObject.getAltTier()), titleObject.getTitleID());
            inAppPurchase.setUp(baseLibrary, details, inAppPurchaseListener);
        } else {
            ProductDetails details = ProductPriceHandler.getInAppSubscriptionproductResp(baseLibrary, SubscriptionId);
            InAppPurchase.getInstance().setUp(baseLibrary, details, inAppPurchaseListener);
        }
    }

    /**
     * Maps a product identifier to the period string that goes into the subscription record and
     * the analytics label.
     */
    private String getSubscriptionPeriod(String identifier) {
        return InAppProductIds.getsubPricetype(identifier);
    }

    /**
     * Callbacks from InAppPurchase; they read and write this handler's fields, so the handler
     * serves one purchase at a time.
     */
    private InAppPurchaseListener inAppPurchaseListener = new InAppPurchaseListener() {
        @Override
        public void onSetUpComplete(final boolean issucess) {
            // Hops to the UI thread because this callback dismisses the dialog and launches the
            // purchase flow.
            baseLibrary.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoader();
                    // On a failed set-up the loader is only hidden and nothing more happens.
                    if (issucess) {
                        InAppPurchase.getInstance().purchaseItem(isSubscription);
                    }
                }
            });
        }

        @Override
        public void onPurchaseComplete(InAppPurchaseResult inappresult, boolean isCallAcknowledge) {
            int IsDebugModeYN = getProductionBit(baseLibrary);
            // The account name is null on Play without an account and empty for other stores, and
            // it goes into the JSON as such.
            String GoogleAccountName = getEmail(baseLibrary);

            if (!isSubscription) {

                // Product details are fetched again from the title's price tier to read the price
                // and currency the store shows.
                ProductDetails productDetails = ProductPriceHandler.getInAppproductResp(baseLibrary,
                        InAppProductIds.getSkuByPrice(baseLibrary, titleObject.getPrice(),
                                titleObject.getAltTier()), titleObject.getTitleID());
                storePrice = getStorePrice(productDetails);
                priceCurrencyCode = getStoreCurrencyCode(productDetails);
                storeCountryCode = "";

                String StorePurchaseResponse = "";
                String[] transactionDetails;
                // Stays null, so without acknowledgement the task receives no token.
                String verificationInfo = null;

                if (inappresult != null) {
                    if (inappresult.isIssuccess()) {

                        // Wraps the raw store response with store type, time and device details,
                        // then encodes the JSON for embedding in the XML record. If building it
                        // throws, the response part stays an empty string.
                        JSONObject objPurchaseResponse = new JSONObject();
                        try {

                            objPurchaseResponse.put("StoreResponse", inappresult.getPurchaseResponse());
                            objPurchaseResponse.put("storetype", baseLibrary.getResources().getString(R.string.curr_app_store_type));
                            objPurchaseResponse.put("devicetype", "Android");
                            objPurchaseResponse.put("timemillis", System.currentTimeMillis());

                            objPurchaseResponse.put("manufacturer", Build.MANUFACTURER);
                            objPurchaseResponse.put("model", Build.MODEL);
                            objPurchaseResponse.put("osnumber", Build.VERSION.RELEASE);

                            objPurchaseResponse.put("serialno", Build.SERIAL);
                            objPurchaseResponse.put("fingerprint", Build.FINGERPRINT);
                            objPurchaseResponse.put("googleaccount", GoogleAccountName);

                            StorePurchaseResponse = Encoder.utf8Encode(objPurchaseResponse.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Index 0 holds the purchase token used for acknowledgement and index 1
                        // the order or transaction ID. On Play the array is replaced by the parsed
                        // pair. On Kindle the token stays null and the whole response fills the ID
                        // slot. Any other store type leaves both slots null, and concatenation
                        // writes them as null.
                        transactionDetails = new String[2];

                        if (baseLibrary.getResources().getString(R.string.curr_app_store_type).equalsIgnoreCase(baseLibrary.getResources().getString(R.string.app_store_type_play))) {
                            transactionDetails = getStoreTransactionId(inappresult.getPurchaseResponse());
                        } else if (baseLibrary.getResources().getString(R.string.curr_app_store_type).equalsIgnoreCase(baseLibrary.getResources().getString(R.string.app_store_type_kindle))) {
                            transactionDetails[1] = inappresult.getPurchaseResponse();
                        }

                        // Values are concatenated as they are; this one string is both the locally
                        // stored record and the server payload.
                        String sbuyInfo = "<PurchaseInfo>" +
                                "<TitleId>" + titleObject.getTitleID() + "</TitleId>" +
                                "<StoreResponse>" + StorePurchaseResponse + "</StoreResponse>" +
                                "<StorePrice>" + storePrice + "</StorePrice>" +
                                "<Currency>" + priceCurrencyCode + "</Currency>" +
                                "<TransactionId>" + transactionDetails[1] + "</TransactionId>" +
                                "<CountryCode>" + storeCountryCode + "</CountryCode>" +
                                "<OSVersion>" + android.os.Build.VERSION.RELEASE + "</OSVersion>" +
                                "<DeviceModel>" + android.os.Build.MODEL + "</DeviceModel>" +
                                "<DeviceManufacturer>" + android.os.Build.MANUFACTURER + "</DeviceManufacturer>" +
                                "<PapertrellPrice>" + titleObject.getPrice() + "</PapertrellPrice>" +
                                "<Production>" + IsDebugModeYN + "</Production>" +
                                "</PurchaseInfo>";

                        // Saved before the upload so the record outlives a failed call; the token
                        // is saved only when the caller asked for acknowledgement.
                        PendingPurchases.storeData(baseLibrary, titleObject.getTitleID(), sbuyInfo, isCallAcknowledge ? transactionDetails[0] : null);

                        // The title ID goes in the transactionId argument; for titles the task
                        // uses only the record, the price and the token.
                        pushDataToServer(sbuyInfo, "", titleObject.getTitleID(), storePrice, isSubscription, isCallAcknowledge ? transactionDetails[0] : verificationInfo);
                    } else {
                        // A failed purchase only hides the loader; a null result does nothing at
                        // all.
                        dismissLoader();
                    }
                }
            } else {
                if (inappresult != null) {
                    if (inappresult.isIssuccess()) {
                        // Subscription details are looked up by the identifier the store reported,
                        // not by SubscriptionId.
                        ProductDetails productDetails = ProductPriceHandler.getInAppSubscriptionproductResp(baseLibrary, inappresult.getProductIdentifier());
                        storePrice = getStorePrice(productDetails);
                        priceCurrencyCode = getStoreCurrencyCode(productDetails);
                        storeCountryCode = "";
                        String verificationInfo = null;
                        String[] transactionDetails;
                        transactionDetails = new String[2];

                        if (baseLibrary.getResources().getString(R.string.curr_app_store_type).equalsIgnoreCase(baseLibrary.getResources().getString(R.string.app_store_type_play))) {
                            transactionDetails = getStoreTransactionId(inappresult.getPurchaseResponse());
                        } else if (baseLibrary.getResources().getString(R.string.curr_app_store_type).equalsIgnoreCase(baseLibrary.getResources().getString(R.string.app_store_type_kindle))) {
                            transactionDetails[1] = inappresult.getPurchaseResponse();
                        }
                        String subscriptionPeriod = getSubscriptionPeriod(inappresult.getProductIdentifier());
                        // Unlike the title record, the raw store response goes in unencoded, and
                        // the token is also sent as VerificationReceipt; country and expiry are
                        // left empty.
                        String savePayment = "<SubscriptionInfo>" +
                                "<SubscriptionIdentifier>" + inappresult.getProductIdentifier() + "</SubscriptionIdentifier>" +
                                "<StoreResponse>" + inappresult.getPurchaseResponse() + "</StoreResponse>" +
                                "<StorePrice>" + storePrice + "</StorePrice>" +
                                "<Currency>" + priceCurrencyCode + "</Currency>" +
                                "<CountryCode>" + "" + "</CountryCode>" +
                                "<VerificationReceipt>" + transactionDetails[0] + "</VerificationReceipt>" +
                                "<ExpiryDateUTC>" + "" + "</ExpiryDateUTC>" +
                                "<SubscribedPeriod>" + subscriptionPeriod + "</SubscribedPeriod>" +
                                "<TransactionId>" + transactionDetails[1] + "</TransactionId>" +
                                "<OSVersion>" + Build.VERSION.RELEASE + "</OSVersion>" +
                                "<DeviceModel>" + Build.MODEL + "</DeviceModel>" +
                                "<DeviceManufacturer>" + Build.MANUFACTURER + "</DeviceManufacturer>" +
                                "<Production>" + IsDebugModeYN + "</Production>" +
                                "</SubscriptionInfo>";
                        // Keyed by the product identifier, which the subscription task also uses
                        // to clear the pushing flag and to delete the record.
                        PendingPurchases.storeData(baseLibrary, inappresult.getProductIdentifier(), savePayment, isCallAcknowledge ? transactionDetails[0] : null);
                        pushDataToServer(savePayment, subscriptionPeriod, inappresult.getProductIdentifier(), storePrice, isSubscription, isCallAcknowledge ? transactionDetails[0] : verificationInfo);

                    }
                    // Runs after both success and failure, once a non-null result has arrived.
                    dismissLoader();
                }
            }
        }

        @Override
        public boolean launchAddAccount() {
            return true;
        }
    };

    /**
     * On Play, the formatted price comes from the one-time offer for INAPP products, otherwise
     * from the first pricing phase of the first subscription offer; null details give an empty
     * string. On Kindle, the price is looked up from the title's price tier, which needs
     * titleObject. Any other store type gives an empty string.
     */
    private String getStorePrice(ProductDetails productDetails) {
        String storePrice = "";
        if (baseLibrary.getResources().getString(R.string.curr_app_store_type).equalsIgnoreCase(baseLibrary.getResources().getString(R.string.app_store_type_play))) {
            if (productDetails != null) {
                if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    storePrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                } else {
                    storePrice = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                }
            }
        } else if (baseLibrary.getResources().getString(R.string.curr_app_store_type).equalsIgnoreCase(baseLibrary.getResources().getString(R.string.app_store_type_kindle))) {
            storePrice = ProductPriceHandler.getInAppproductPrice(baseLibrary,
                    InAppProductIds.getSkuByPrice(baseLibrary, titleObject.getPrice(),
                            titleObject.getAltTier()), titleObject.getTitleID());
        }
        return storePrice;
    }


    /**
     * Parses the Play purchase JSON into {purchaseToken, orderId}. Empty input or malformed JSON
     * returns two empty strings. Keys are read in order, so a response with orderId but no
     * purchaseToken keeps the order ID with an empty token. For example,
     * {"orderId":"o1","purchaseToken":"t1"} returns {"t1","o1"}.
     */
    private String[] getStoreTransactionId(String purchaseResponse) {
        String purchaseToken;
        String orderId;
        purchaseToken = "";
        orderId = "";
        try {
            if (!TextUtils.isEmpty(purchaseResponse)) {
                JSONObject object = new JSONObject(purchaseResponse);
                orderId = object.getString("orderId");
                purchaseToken = object.getString("purchaseToken");
            } else {
                orderId = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new String[]{purchaseToken, orderId};
    }


    /**
     * Same branching as getStorePrice but reads the currency code; the Kindle branch and other
     * store types return an empty string.
     */
    private String getStoreCurrencyCode(ProductDetails productDetails) {
        String priceCurrencyCode = "";
        if (baseLibrary.getResources().getString(R.string.curr_app_store_type).equalsIgnoreCase(baseLibrary.getResources().getString(R.string.app_store_type_play))) {
            if (productDetails != null) {
                if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    priceCurrencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                } else {
                    priceCurrencyCode = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                }
            }
        } else if (baseLibrary.getResources().getString(R.string.curr_app_store_type).equalsIgnoreCase(baseLibrary.getResources().getString(R.string.app_store_type_kindle))) {

            // always empty

        }
        return priceCurrencyCode;
    }


    /**
     * Reads country_code from a JSON response; null, empty or unparsable input, or a missing key,
     * gives an empty string.
     */
    private String getStoreCountryCode(String storePurchaseResponse) {

        String countryCode = "";

        if (storePurchaseResponse != null) {
            try {
                if (!storePurchaseResponse.equals(null) && !storePurchaseResponse.equals("")) {

                    JSONObject objPurchaseResponse = new JSONObject(storePurchaseResponse);
                    countryCode = objPurchaseResponse.getString("country_code");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return countryCode;
    }


    /**
     * Packs the arguments into the task's parameter array, whose layout differs by mode.
     * Subscriptions get {record, period, product ID, price, token} with the token at index 4.
     * Titles get {record, price, token} with the token at index 2.
     */
    public void pushDataToServer(String sbuyInfo, String subscriptionPeriod, String transactionId, String storePrice, boolean isSubscription, String verificationInfo) {
        if (isSubscription) {
            new SaveSubscriptionPurchaseInfoAsynch().execute(new String[]{sbuyInfo, subscriptionPeriod, transactionId, storePrice, verificationInfo});

        } else {
            new SavePurchaseInfoAsynch().execute(new String[]{sbuyInfo, storePrice, verificationInfo});
        }
    }

    /**
     * Any exception from creating or showing the dialog is logged and swallowed.
     */
    private void showLoader() {
        try {
            if (pdDialog == null) {
                pdDialog = Utils.getNewProgressDialog(baseLibrary, "Loading...", false, false);
            }
            if (pdDialog != null)
                pdDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses and drops the dialog so the next showLoader creates a fresh one; it behaves the
     * same as dismissLoader.
     */
    private void hideLoader() {
        try {
            if (pdDialog != null) {
                pdDialog.dismiss();
                pdDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void dismissLoader() {
        try {
            if (pdDialog != null) {
                pdDialog.dismiss();
                pdDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uploads a title purchase record and applies the server's answer; params come from
     * pushDataToServer as {record, price, token}.
     */
    private class SavePurchaseInfoAsynch extends AsyncTask<String, Void, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            baseLibrary.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoader();
                }
            });
        }

        @Override
        protected String[] doInBackground(String... params) {
            // Marks the title's stored record as being pushed while the request runs; the flag is
            // cleared after the response is handled.
            PendingPurchases.setIsPushindData(baseLibrary, titleObject.getTitleID(), true);
            // The last argument is true when the user is not logged in with email.
            InputStream response = SocialLayer.savePurchaseInfo(
                    params[0], MBConst.ACCESS_TOKEN, !MBlurbUtils.isLoggedInWithEmail(baseLibrary));

            // Values come back in the order of the requested tags: 0 status code, 1 status, 2
            // value, 3 message.
            String[] values = XMLUtils.getDocNodeValue(response,
                    new String[]{"StatusCode", "Status", "Value", "Message"}, false);


            // No answer (no network, or an error status) leaves every value null: the purchase
            // stays stored for the next tap.
            if (values.length > 1) {

                // Only a success status marks the title purchased and resets its download status
                // to 0. The stored record is deleted once acknowledgement succeeds, or at once
                // when no token was passed, so a failed acknowledgement leaves it stored.
                if ("success".equalsIgnoreCase(values[1])) {
                    CustomBookShelfUtils.trackBookShelfEvent(titleObject, "PURCHASE_EVENTS", "Purchased title", 0, baseLibrary);
                    titleObject.setTitlePurchaseState(PurchaseStates.PURCHASED);
                    titleObject.setDownloadStatus(0);
                    if (params[2] != null) {
                        InAppPurchase.getInstance().acknowledgePurchase(params[2], success -> {
                            if (success) {
                                PendingPurchases.deleteStoreData(baseLibrary, titleObject.getTitleID());
                                Utils.logData("INAPP", "acknowledged successfully", "d");
                            } else {
                                Utils.logData("INAPP", "acknowledgement failed!", "e");
                            }
                        });

                    } else {
                        PendingPurchases.deleteStoreData(baseLibrary, titleObject.getTitleID());
                    }
                }
            }

            PendingPurchases.setIsPushindData(baseLibrary, titleObject.getTitleID(), false);

            return values;
        }

        @Override
        protected void onPostExecute(String[] values) {
            super.onPostExecute(values);
            // Back on the UI thread, the loader is dismissed first for every outcome.
            dismissLoader();
            // Any status code other than "1" stores values[2] as the download URL and offers the
            // buy/download dialog; no answer offers nothing.
            if (values[0] != null && !values[0].equals("1")) {
                titleObject.setBookDownloadUrl(values[2]);
                try {
                    BuyBookAlert attentionView = new BuyBookAlert(baseLibrary,
                            titleObject, new BuyBookAlert.OnBuyClickListner() {
                        @Override
                        public void OnBtnBuyClicked() {
                            try {
                                // Tapping buy starts the title's download and asks the view's
                                // listener, if any, to update its buttons with state 1; errors are
                                // logged.
                                bookView.getAppClickListener().startDownload(titleObject, 100, false);
                                if (bookView.getBookViewListener() != null) {
                                    bookView.getBookViewListener().updateButtons(1);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }


                        @Override
                        public void onDismissbtnClicked() {
                            if (bookviewListener != null) {
                                bookviewListener.onCancelPurchase();
                            }
                        }
                    }, false);
                    attentionView.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads a subscription record; params are {record, period, product ID, price, token}, and
     * the product ID keys both the pushing flag and the stored record.
     */
    private class SaveSubscriptionPurchaseInfoAsynch extends AsyncTask<String, Void, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            baseLibrary.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoader();
                }
            });
        }

        @Override
        protected String[] doInBackground(String... params) {
            PendingPurchases.setIsPushindData(baseLibrary, params[2], true);
            InputStream response = SocialLayer.saveSubscriptionPurchaseInfo(
                    params[0], MBConst.ACCESS_TOKEN);
            String[] values = XMLUtils.getDocNodeValue(response,
                    new String[]{"StatusCode", "Status", "Value", "Message"}, false);
            // On success the event label inserts the period string between "Subscribed for" and
            // "month/s". The stored record is removed after a successful acknowledgement, or at
            // once when no token was passed.
            if ("success".equalsIgnoreCase(values[1])) {
                CustomBookShelfUtils.trackBookShelfEvent(titleObject, "PURCHASE_EVENTS", "Subscribed for " + params[1] + " month/s", 0, baseLibrary);
                //subscription done
                if (params[4] != null) {
                    InAppPurchase.getInstance().acknowledgePurchase(params[4], success -> {
                        if (success) {
                            PendingPurchases.deleteStoreData(baseLibrary, params[2]);
                            Utils.logData("INAPP", "acknowledged successfully", "d");
                        } else {
                            Utils.logData("INAPP", "acknowledgement failed!", "e");
                        }
                    });

                } else {
                    PendingPurchases.deleteStoreData(baseLibrary, params[2]);
                }


            }
            PendingPurchases.setIsPushindData(baseLibrary, params[2], false);
            return values;
        }

        @Override
        protected void onPostExecute(String[] values) {
            super.onPostExecute(values);
            dismissLoader();
            // On success the subscription screen is refreshed in place if it is the current
            // activity. Otherwise SubscriptionActivity is started with request code 1 and the
            // current activity finishes.
            if ("success".equalsIgnoreCase(values[1])) {
                if (baseLibrary instanceof SubscriptionActivity) {
                    ((SubscriptionActivity) baseLibrary).resetSubscriptionView();
                } else {
                    Intent i = new Intent(baseLibrary, SubscriptionActivity.class);
                    baseLibrary.startActivityForResult(i, 1);
                    baseLibrary.finish();
                }
            }
        }
    }

}
