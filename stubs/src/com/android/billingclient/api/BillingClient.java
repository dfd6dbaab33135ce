/*
 * Responses are posted to the main looper, so listeners run only once that looper is idled;
 * consumeAsync searches only in-app purchases.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Billing (the store's billing service is not rebuilt). It answers unpaid: it
 * gives details for the SKUs asked about, every billing flow ends without a purchase, and nothing
 * is owned. Nothing outside the tests adds to the owned purchases.
 */
public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    final PurchasesUpdatedListener listener;
    /** Owned purchases by SKU type. */
    final Map<String, List<Purchase>> owned = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Only the listener is checked, while the library's builder also rejects a missing context
         * or pending purchases that were never enabled.
         */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // The connection is ready at once and setup always reports OK, so no disconnect is ever
        // reported.
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        if (!ready) {
            handler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + params.getSkuType()
                    + "\",\"title\":\"" + sku + "\"}"));
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /**
     * Opens no store screen: the flow ends as a user who leaves it without paying.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases = new ArrayList<>(ownedOfType(skuType));
        handler.post(() -> responseListener.onQueryPurchasesResponse(
                result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (List<Purchase> purchases : owned.values()) {
            for (int i = 0; i < purchases.size(); i++) {
                if (purchases.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
                    purchases.set(i, purchases.get(i).acknowledged());
                    code = BillingResponseCode.OK;
                }
            }
        }
        final int responseCode = ready ? code : BillingResponseCode.SERVICE_DISCONNECTED;
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(responseCode)));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        boolean removed = ready && ownedOfType(SkuType.INAPP)
                .removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        final int responseCode = ready ? (removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)
                : BillingResponseCode.SERVICE_DISCONNECTED;
        handler.post(() -> responseListener.onConsumeResponse(result(responseCode), params.getPurchaseToken()));
    }

    List<Purchase> ownedOfType(String skuType) {
        return owned.computeIfAbsent(skuType, k -> new ArrayList<>());
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
