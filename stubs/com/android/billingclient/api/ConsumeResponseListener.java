package com.android.billingclient.api;

/** Stand-in for the Play Billing Library's listener of consume results. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
