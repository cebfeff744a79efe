/*
 * Restores a user's earlier store purchases. On creation it collects the custom in-app and
 * subscription product IDs and asks InAppPurchase which of them are owned. The returned map goes
 * to a background AsyncTask. For each listed ID with non-empty purchase JSON, the task builds an
 * XML purchase or subscription record, saves it as pending through PendingPurchases and posts it
 * to the server through SocialLayer. On a success status it counts the record and then either
 * acknowledges it with the store or deletes the pending copy. At the end the screen shows an
 * animated check and the count, and a Continue link opens BookStoreActivity with the launching
 * intent's data and target class.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.android.billingclient.api.ProductDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.inapp.common.IProductInfo;
import net.dravafen.papertrell.inapp.common.InAppPurchase;
import net.dravafen.papertrell.inapp.common.InAppPurchaseResult;
import net.dravafen.papertrell.inapp.common.ProductInfo;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.InAppProductIds;
import net.dravafen.papertrell.purchase.PendingPurchases;
import net.dravafen.papertrell.purchase.ProductPriceHandler;
import net.dravafen.papertrell.purchase.PurchaseHandler;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.Callback;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreActivity extends PapyrusBaseLibraryActivity {

    /**
     * Set to this in onCreate; the background task and the click listeners use it as their
     * Context.
     */
    Context mContext;

    ProgressBar progressBar;
    ImageView ivRestored;
    /**
     * Stays null until product info arrives with a non-null map, so onBackPressed only cancels a
     * task that was started.
     */
    RestoreInAppAsync restoreInAppAsync;

    /**
     * Set on the worker thread after the ID loop and read in onPostExecute, where AsyncTask makes
     * the worker's writes visible, to persist the RESTORED_SUBSCRIPTION flag.
     */
    boolean restoreCompleted = false;

    PTextView tvStatus, tvContinue;
    /**
     * Key of the launching intent's extra, forwarded to BookStoreActivity under the same name.
     */
    private String SHORTCUT_EXTRA_NAME = "targetClass";
    /**
     * Custom in-app IDs first, then subscription IDs; the background loop walks this list, so
     * records are pushed in this order.
     */
    ArrayList<String> customInAppProdIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);
        mContext = this;
        // init must run before startRestore because the restore callbacks update the views looked
        // up there.
        init();
        startRestore();
    }

    private void init() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tvStatus = (PTextView) findViewById(R.id.tvStatus);
        tvContinue = (PTextView) findViewById(R.id.tvContinue);

        ivRestored = (ImageView) findViewById(R.id.ivRestored);
        ivRestored.setVisibility(View.GONE);

        // Offline only hides the spinner and shows a message; startRestore is still called
        // afterwards.
        if (!Utils.checkNetworkStatus(mContext)) {
            progressBar.setVisibility(View.GONE);
            tvStatus.setText("No Internet");
        }
        // INVISIBLE keeps the link's layout space; it is shown only when either restore path
        // finishes.
        tvContinue.setVisibility(View.INVISIBLE);

        tvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes on the data URI and target class this screen was launched with; finish
                // then takes the restore screen off the back stack.
                Intent intent = getIntent();
                Uri data = intent.getData();

                String targetClass = intent.getStringExtra(SHORTCUT_EXTRA_NAME);

                Intent intent_nav = new Intent(mContext, BookStoreActivity.class);
                intent_nav.putExtra("NAVIGATION_URL", data);
                // Tells BookStoreActivity whether a book ships inside the app's assets.
                intent_nav.putExtra("IsBundleShelf", isStandaloneApp());
                intent_nav.putExtra("targetClass", targetClass);
                startActivity(intent_nav);
                finish();
            }
        });
    }

    /**
     * Checks whether a book is bundled in the app's assets
     */
    private boolean isStandaloneApp() {
        // Book.zip counts only when available() reports more than 1024 bytes, so a 500-byte zip
        // yields false, and Book.xml is then not checked because the zip branch was taken.
        // Book.xml counts at any size. An IOException while opening leaves the result false.
        boolean standaloneAsset = false;
        InputStream inputStream = null;
        try {
            if (FileUtils.fileExistsInAsset(mContext, "Books", "Book.zip")) {
                inputStream = getAssets().open("Books/Book.zip");
                if (inputStream != null && inputStream.available() > 1024) {
                    Utils.Logd("size", "size : " + inputStream.available());
                    standaloneAsset = true;
                }
            } else if (FileUtils.fileExistsInAsset(mContext, "Books", "Book.xml")) {
                standaloneAsset = true;
            }
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return standaloneAsset;
    }


    private void startRestore() {
        // If both ID lists are empty, nothing is requested and the screen keeps its initial state
        // with Continue hidden.
        customInAppProdIds = new ArrayList<>();
        customInAppProdIds.addAll(InAppProductIds.getAllCustomProductSkuIds(mContext));
        customInAppProdIds.addAll(InAppProductIds.getAllSubscriptionProductSkuIds(mContext));
        if (customInAppProdIds != null && !customInAppProdIds.isEmpty()) {
            // Both kinds are queried with the "inapp" type; each returned ProductInfo carries its
            // own item type, which the task uses to tell subscriptions apart.
            InAppPurchase.getInstance().getPurchasedProductInfo(customInAppProdIds, "inapp", new IProductInfo() {
                @Override
                public void onProductInfoRecieved(HashMap<String, ProductInfo> productInfoHashMap) {
                    Log.d("RestoreScreen", "success");
                    // A null map skips the task entirely and lets the user continue straight away.
                    if (productInfoHashMap != null) {
                        restoreInAppAsync = new RestoreInAppAsync();
                        restoreInAppAsync.execute(productInfoHashMap);
                    } else {
                        ivRestored.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        tvStatus.setText("Nothing to restore!");
                        tvContinue.setVisibility(View.VISIBLE);

                    }
                }

                @Override
                public void onError(String errMsg) {
                }
            });


        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // cancel(true) interrupts the worker thread, and a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so the status views are not updated after leaving.
        if (restoreInAppAsync != null) {
            restoreInAppAsync.cancel(true);
        }
        finish();
    }

    private class RestoreInAppAsync extends AsyncTask<HashMap<String, ProductInfo>, Void, Void> {

        /**
         * Number of records the server confirmed with a "success" status; incremented in
         * pushDataToServer on the worker thread and shown in onPostExecute.
         */
        int count = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ivRestored.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            tvStatus.setText("Hold on, Restoring your purchases...");

        }


        @Override
        protected Void doInBackground(HashMap<String, ProductInfo>... params) {

            // Iterates the activity's ID list rather than the map, so map entries whose IDs are
            // not in the list are ignored.
            if (customInAppProdIds != null) {
                for (String skuId : customInAppProdIds) {
                    if (params[0].containsKey(skuId)) {
                        ProductInfo productInfo = params[0].get(skuId);
                        if (productInfo != null) {
                            // Item type "subs", matched case-insensitively, selects the
                            // subscription branch of onPurchaseComplete.
                            boolean isSubsc = productInfo.getItemType().equalsIgnoreCase("subs");
                            String pruductjson = productInfo.getJsonPurchase();
                            if (!TextUtils.isEmpty(pruductjson)) {
                                // Defaults to acknowledged: if the JSON cannot be parsed or has no
                                // "acknowledged" key, getBoolean throws and no token is later
                                // stored or acknowledged.
                                boolean acknowledged = true;
                                try {
                                    JSONObject purchaseObject = new JSONObject(pruductjson);
                                    acknowledged = purchaseObject.getBoolean("acknowledged");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                boolean needsAcknowledge = !acknowledged;
                                // A success result is built directly from the owned purchase, with
                                // the title ID looked up from the SKU.
                                InAppPurchaseResult inAppPurchaseResult = new InAppPurchaseResult(true, "Success", skuId, InAppProductIds.getTitleId(skuId), pruductjson);
                                // Runs synchronously on the worker thread, including the server
                                // posts in pushDataToServer.
                                onPurchaseComplete(inAppPurchaseResult, isSubsc, needsAcknowledge);
                            }
                        }
                    }
                }

                // Set even when no ID matched, so any completed pass marks the restore as done.
                restoreCompleted = true;

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            ivRestored.setVisibility(View.VISIBLE);

            try {
                // Any failure creating or starting the animation is swallowed; the check view
                // stays visible without that drawable.
                AnimatedVectorDrawableCompat avd = AnimatedVectorDrawableCompat.create(mContext, R.drawable.animated_check);
                ivRestored.setImageDrawable(avd);
                avd.start();
            } catch (Exception ignored) {
            }

            String txtStatus = "";
            // Only confirmed pushes count: with three owned items of which two pushes return
            // "success", the text reads "Restored 2 purchase(s).".
            if (count > 0) {
                txtStatus = "Restored " + count + " purchase(s). <br><small>Navigate to Library to see all restored purchases.</small>";

            } else {
                txtStatus = "No purchase found.";
            }

            if (restoreCompleted) {
                SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.RESTORED_SUBSCRIPTION, true);
            }

            // Html.fromHtml renders the <br> and <small> tags in the success message.
            tvStatus.setText(Html.fromHtml(txtStatus));
            tvContinue.setVisibility(View.VISIBLE);

        }


        /**
         * Builds one XML record and stores it as pending before pushing it, so it stays stored
         * unless the push succeeds. Non-subscriptions are keyed by title ID and subscriptions by
         * product identifier. The purchase token is passed along only when needsAcknowledge is
         * set.
         */
        public void onPurchaseComplete(InAppPurchaseResult purchaseResult, boolean isSubscription, boolean needsAcknowledge) {
            int isProduction = PurchaseHandler.getProductionBit(RestoreActivity.this);
            String Email = PurchaseHandler.getEmail(RestoreActivity.this);

            if (!isSubscription) {
                // Store product details for the title are embedded in the backup JSON as
                // StoreProductResponse.
                ProductDetails mf = ProductPriceHandler.getInAppproductResp(RestoreActivity.this, InAppProductIds.getSkuByPrice(RestoreActivity.this, "", ""), purchaseResult.getTitleId());
                if (purchaseResult != null && purchaseResult.isIssuccess() == true) {
                    JSONObject jStoreDetailObj = new JSONObject();
                    String backuPurchaseString = "";
                    try {
                        jStoreDetailObj.put("StoreResponse", purchaseResult.getPurchaseResponse());
                        jStoreDetailObj.put("StoreProductResponse", mf);
                        jStoreDetailObj.put("storetype", getResources().getString(R.string.curr_app_store_type));
                        jStoreDetailObj.put("devicetype", "Android");
                        jStoreDetailObj.put("timemillis", System.currentTimeMillis());
                        jStoreDetailObj.put("manufacturer", Build.MANUFACTURER);
                        jStoreDetailObj.put("model", Build.MODEL);
                        jStoreDetailObj.put("osnumber", Build.VERSION.RELEASE);
                        jStoreDetailObj.put("serialno", Build.SERIAL);
                        jStoreDetailObj.put("fingerprint", Build.FINGERPRINT);
                        jStoreDetailObj.put("googleaccount", Email);
                        jStoreDetailObj.put("type", "inapprestore");
                        // The JSON backup with device details is UTF-8 encoded into StoreResponse;
                        // on any exception it stays an empty string and the XML is still built.
                        backuPurchaseString = Encoder.utf8Encode(jStoreDetailObj.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If the current store type matches neither Play nor Kindle, both slots stay
                    // null. The XML then gets the text "null" as TransactionId, and no token is
                    // stored or acknowledged.
                    String[] storeTxnId = new String[2];
                    if (getResources().getString(R.string.curr_app_store_type).equalsIgnoreCase(getResources().getString(R.string.app_store_type_play))) {
                        // For Play this yields {purchaseToken, orderId}.
                        storeTxnId = getStoreTransactionId(purchaseResult.getPurchaseResponse());
                    } else if (getResources().getString(R.string.curr_app_store_type).equalsIgnoreCase(getResources().getString(R.string.app_store_type_kindle))) {
                        // For Kindle there is no token, and the raw purchase response serves as
                        // the transaction ID.
                        storeTxnId = new String[]{"", purchaseResult.getPurchaseResponse()};
                    }

                    // Price, currency and country are left empty; Production carries the bit read
                    // from PurchaseHandler.
                    String storeDetail = "<PurchaseInfo><TitleId>" + purchaseResult.getTitleId() + "</TitleId><StoreResponse>" + backuPurchaseString + "</StoreResponse>" +
                            "<StorePrice></StorePrice><Currency></Currency><TransactionId>" + storeTxnId[1] + "</TransactionId><CountryCode></CountryCode><OSVersion>" + Build.VERSION.RELEASE + "</OSVersion>" +
                            "<DeviceModel>" + Build.MODEL + "</DeviceModel><DeviceManufacturer>" + Build.MANUFACTURER + "</DeviceManufacturer>" +
                            "<PapertrellPrice></PapertrellPrice><Production>" + isProduction + "</Production></PurchaseInfo>";
                    PendingPurchases.storeData(RestoreActivity.this, purchaseResult.getTitleId(), storeDetail, needsAcknowledge ? storeTxnId[0] : null);
                    pushDataToServer(storeDetail, false, purchaseResult.getTitleId(), needsAcknowledge ? storeTxnId[0] : null);
                }
            } else {
                if (purchaseResult != null) {
                    ProductPriceHandler.getInAppSubscriptionproductResp(mContext, purchaseResult.getProductIdentifier());
                    // Subscriptions always parse the Play JSON format: the token fills
                    // VerificationReceipt and the order ID fills TransactionId.
                    String[] storeTxnId = getStoreTransactionId(purchaseResult.getPurchaseResponse());
                    String subscribedPeriod = getSubscriptionPeriod(purchaseResult.getProductIdentifier());
                    // StorePrice is fixed at 0.00, and SubscribedPeriod comes from
                    // InAppProductIds.getsubPricetype.
                    String storedetail = "<SubscriptionInfo>" +
                            "<SubscriptionIdentifier>" + purchaseResult.getProductIdentifier() + "</SubscriptionIdentifier>" +
                            "<StoreResponse>" + Encoder.utf8Encode(purchaseResult.getPurchaseResponse() != null ? purchaseResult.getPurchaseResponse() : "") + "</StoreResponse>" +
                            "<StorePrice>0.00</StorePrice>" +
                            "<Currency></Currency>" +
                            "<CountryCode></CountryCode>" +
                            "<VerificationReceipt>" + storeTxnId[0] + "</VerificationReceipt>" +
                            "<ExpiryDateUTC></ExpiryDateUTC>" +
                            "<SubscribedPeriod>" + subscribedPeriod + "</SubscribedPeriod>" +
                            "<TransactionId>" + storeTxnId[1] + "</TransactionId>" +
                            "<OSVersion>" + Build.VERSION.RELEASE + "</OSVersion>" +
                            "<DeviceModel>" + Build.MODEL + "</DeviceModel>" +
                            "<DeviceManufacturer>" + Build.MANUFACTURER + "</DeviceManufacturer>" +
                            "<Production>" + isProduction + "</Production>" +
                            "</SubscriptionInfo>";
                    PendingPurchases.storeData(mContext, purchaseResult.getProductIdentifier(), storedetail, needsAcknowledge ? storeTxnId[0] : null);
                    pushDataToServer(storedetail, true, purchaseResult.getProductIdentifier(), needsAcknowledge ? storeTxnId[0] : null);
                }

            }

        }


        /**
         * Returns {purchaseToken, orderId}, both empty for null or empty input. If orderId parses
         * but purchaseToken is missing, the exception leaves the order ID set and the receipt
         * empty.
         */
        private String[] getStoreTransactionId(String jsonPaymentData) {
            String receipt = "";
            String txnId = "";
            try {
                if (jsonPaymentData != null && !jsonPaymentData.equals("")) {
                    JSONObject jsonObject = new JSONObject(jsonPaymentData);
                    txnId = jsonObject.getString("orderId");
                    receipt = jsonObject.getString("purchaseToken");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new String[]{receipt, txnId};
        }

        /**
         * Marks the record as being pushed for the duration of a synchronous server post. It then
         * reads StatusCode, Status, Value and Message from the XML reply, and success means
         * element 1 (Status) equals "success" ignoring case.
         */
        private String[] pushDataToServer(String purchaseInfo, boolean isSubscription, final String uniqueID, final String purchaseToken) {
            PendingPurchases.setIsPushindData(mContext, uniqueID, true);
            String storeResponse[];
            if (isSubscription) {
                InputStream subscriStatus = SocialLayer.saveSubscriptionPurchaseInfo(purchaseInfo, MBConst.ACCESS_TOKEN);
                storeResponse = XMLUtils.getDocNodeValue(subscriStatus, new String[]{"StatusCode", "Status", "Value", "Message"}, false);
            } else {
                // Non-subscription posts are anonymous unless the user is logged in with email.
                boolean isAnon = true;
                if (MBlurbUtils.isLoggedInWithEmail(mContext)) {
                    isAnon = false;
                }
                storeResponse = XMLUtils.getDocNodeValue(SocialLayer.savePurchaseInfo(purchaseInfo, MBConst.ACCESS_TOKEN, isAnon), new String[]{"StatusCode", "Status", "Value", "Message"}, false);
            }
            if (storeResponse != null && storeResponse.length > 1 && storeResponse[1].equalsIgnoreCase("success")) {
                count++;
                // With a token, the pending record is deleted only when the acknowledgement
                // callback reports true; a failed acknowledgement leaves it stored.
                if (purchaseToken != null) {
                    InAppPurchase.getInstance().acknowledgePurchase(purchaseToken, new Callback<Boolean>() {
                        @Override
                        public void invoke(Boolean arg) {
                            if (arg) {
                                PendingPurchases.deleteStoreData(mContext, uniqueID);
                                Utils.logData("INAPP", "acknowledged successfully", "d");
                            } else {
                                Utils.logData("INAPP", "acknowledgement failed!", "e");
                            }
                        }
                    });
                } else {
                    PendingPurchases.deleteStoreData(mContext, uniqueID);
                }
            }
            // Cleared right after the post, possibly before the asynchronous acknowledgement
            // callback runs.
            PendingPurchases.setIsPushindData(mContext, uniqueID, false);
            return storeResponse;
        }


        private String getSubscriptionPeriod(String productIdentifier) {
            String sub_type = InAppProductIds.getsubPricetype(productIdentifier);
            return sub_type;
        }


    }
}
