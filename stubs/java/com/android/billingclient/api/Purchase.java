// Stand-in for com.android.billingclient.api.Purchase of Google Play Billing (a billing service).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    private final String productId;
    private final String purchaseToken;
    private final String orderId;
    private final String packageName;
    private final long purchaseTime;
    private final int purchaseState;
    private final boolean acknowledged;

    /**
     * The library's Purchase is made from the store's JSON and signature and returns that JSON as
     * given; this stub is made from fields and builds its JSON in getOriginalJson.
     */
    Purchase(String productId, String purchaseToken, String orderId, String packageName,
             long purchaseTime, int purchaseState, boolean acknowledged) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.packageName = packageName;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * The purchase as the store describes it in JSON: orderId, packageName, productId,
     * purchaseTime, purchaseState (0 purchased, 4 pending), purchaseToken and acknowledged.
     */
    public String getOriginalJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("productIds", new JSONArray(getProducts()));
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", purchaseState == PurchaseState.PENDING ? 4 : 0);
            json.put("purchaseToken", purchaseToken);
            json.put("acknowledged", acknowledged);
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * The library's PurchaseState also has UNSPECIFIED_STATE (0), which this stub lacks.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
