package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;

/**
 * Test code only: makes the billing stand-in own a paid purchase, as if the user had paid.
 */
public final class PaidPurchases {
    private PaidPurchases() {}

    public static Purchase own(BillingClient client, String skuType, String sku, String token) throws JSONException {
        Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"orderId\":\"GPA." + token + "\",\"purchaseState\":1}", "signature");
        client.ownedOfType(skuType).add(purchase);
        return purchase;
    }

    /** Owns the purchase and hands it to the listener the client was built with. */
    public static void pay(BillingClient client, String skuType, String sku, String token) throws JSONException {
        Purchase purchase = own(client, skuType, sku, token);
        client.listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), List.of(purchase));
    }

    public static List<Purchase> owned(BillingClient client, String skuType) {
        return client.ownedOfType(skuType);
    }
}
