// Stand-in for com.android.billingclient.api.ConsumeResponseListener of Google Play Billing (a billing service).
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
