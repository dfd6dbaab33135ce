package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's listener.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
