/*
 * Bridges Play Billing subscriptions to native game code: it queries subscription SKU details,
 * starts the purchase flow, reports purchase outcomes and acknowledges purchases. Every result
 * reaches native code through the static native callbacks, each posted to the Cocos2d-x GL thread
 * with runOnGLThread. doInitSub stores the queried details in mSkus, and the later steps look SKUs
 * up by id through findSkuById. Two flags track progress. purchaseInProcess runs from launching
 * the billing flow until afterPurchaseUpdated. verificationInProcess runs from handing an
 * unacknowledged purchase to native code until doConsumeSub is called.
 */
package om;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import main.AppActivityBase;

import org.cocos2dx.lib.Cocos2dxHelper;

public class SubscriptionManager extends BillingManager {
    private static final String TAG = "SubscriptionManager";

    /**
     * Set in doSubscribe just before the billing flow starts and cleared in afterPurchaseUpdated;
     * isBlockedByNative reports it.
     */
    private boolean purchaseInProcess;

    public SubscriptionManager() {
        super();

        purchaseInProcess = false;
    }

    /**
     * Implemented in native code; each call site in this class invokes these from a Runnable on
     * the GL thread, not on the thread that delivered the billing result.
     */
    public static native void onCanceled();

    public static native void onFailure(int code);

    /**
     * Receives the purchase token and SKU id of a purchase that is not yet acknowledged.
     */
    public static native void onSuccess(String purchaseToken, String sku);

    public static native void onInitialized(boolean succeed);

    /**
     * Receives the SkuDetails objects as the Object array produced by List.toArray.
     */
    public static native void onProductRequestSuccess(Object[] skuDetailsList);

    /**
     * code is the BillingResponseCode of the failed SKU details query.
     */
    public static native void onProductRequestFailure(int code);

    @Override
    protected void onInitSuccess() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                onInitialized(true);
            }
        });
    }

    /**
     * Subscriptions reuse the product check, which is itself restricted to the SUBS type, so both
     * checks query the same purchases.
     */
    @Override
    protected void doCheckUnconsumedSubs() {
        doCheckUnconsumedProducts();
    }

    @Override
    protected void doCheckUnconsumedProducts() {
        doCheckUnconsumedProductsWithType(BillingClient.SkuType.SUBS);
    }

    @Override
    protected void onPurchaseUpdatedFailed(final int code) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onFailure(code);
            }
        });
    }

    @Override
    protected void onPurchaseUpdatedCanceled() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onCanceled();
            }
        });
    }

    @Override
    protected void afterPurchaseUpdated() {
        purchaseInProcess = false;
    }

    @Override
    protected boolean isBlockedByNative() {
        return purchaseInProcess;
    }

    /**
     * Only the first entry of mPurchases is inspected. A null or empty list gives false, and
     * otherwise the result is whether that purchase is acknowledged.
     */
    @Override
    protected boolean doCheckActiveSub() {
        if (mPurchases == null || mPurchases.size() <= 0) {
            return false;
        }
        return mPurchases.get(0).isAcknowledged();
    }

    /**
     * The query runs through executeServiceRequest, and its callback hops to the GL thread before
     * touching mSkus, so mSkus is only written on that thread.
     */
    @Override
    protected void doInitSub(final List<String> skuList) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(final BillingResult result,
                                                             final List<SkuDetails> skuDetailsList) {
                                Cocos2dxHelper.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final int responseCode = result.getResponseCode();
                                        if (responseCode == BillingResponseCode.OK) {
                                            // mSkus is replaced, not merged, so details from an
                                            // earlier query for other SKUs are dropped.
                                            mSkus = skuDetailsList;
                                            onProductRequestSuccess(mSkus.toArray());
                                        } else {
                                            onProductRequestFailure(responseCode);
                                        }
                                    }
                                });
                            }
                        });
            }
        });
    }

    @Override
    protected void doSubscribe(final String skuId) {
        // Without an activity, no flow can be launched; this returns without any native callback
        // and leaves purchaseInProcess false.
        if (AppActivityBase.instance == null) {
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetails skuDetails = findSkuById(skuId);
                // An id with no details only logs a warning. Native code receives no callback, and
                // purchaseInProcess stays false.
                if (skuDetails == null) {
                    Log.w(TAG, "Can't get sku details by id (purchaseProduct): " + skuId);
                    return;
                }

                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

                // Set before the launch so that isBlockedByNative already reports true while the
                // flow is open.
                purchaseInProcess = true;

                mBillingClient.launchBillingFlow(AppActivityBase.instance, purchaseParams);
            }
        });
    }

    /**
     * Acknowledges the purchase rather than consuming it. verificationInProcess is cleared first,
     * even when the id is unknown, has no token or is already acknowledged.
     */
    @Override
    protected void doConsumeSub(final String purchaseId) {
        verificationInProcess = false;

        final Purchase purchase = findPurchaseById(purchaseId);
        if(purchase == null || purchase.getPurchaseToken() == null) {
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // An already acknowledged purchase is not acknowledged again.
                if(purchase.isAcknowledged()) {
                    return;
                }

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult result) {
                                // The outcome is only logged; no native callback reports whether
                                // acknowledgement succeeded.
                                if(result.getResponseCode() ==
                                        BillingResponseCode.OK) {
                                    Log.w(TAG, "onConsumeResponse() succeed: " +
                                            result.getResponseCode());
                                } else {
                                    Log.w(TAG, "onConsumeResponse() error: " +
                                            result.getResponseCode());
                                }}
                        });
            }
        });
    }

    /**
     * Only the first purchase is handled. The method returns early when the list is empty, when
     * that purchase's SKU has no known details, or when the purchase is already acknowledged.
     * Otherwise it marks verification and sends the token and SKU id to onSuccess. For example, a
     * new purchase of a queried SKU reaches onSuccess, while a restored, acknowledged one stops
     * after the logging.
     */
    @Override
    protected void onPurchaseUpdatedSuccess() {
        Purchase purchase = mPurchases.size() > 0 ? mPurchases.get(0) : null;
        SkuDetails skuDetails = purchase != null ?
                findSkuById(purchase.getSku()) : null;
        if (purchase == null || skuDetails == null) {
            return;
        }

        Log.d(TAG, "Order id is " +
                purchase.getOrderId() +
                ", isAkn" +
                purchase.isAcknowledged());
        Log.d(TAG, "Purchase token is " +
                purchase.getPurchaseToken());

        if(purchase.isAcknowledged()) {
            return;
        }

        // Set before posting to the GL thread; doConsumeSub clears it.
        verificationInProcess = true;

        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onSuccess(purchase.getPurchaseToken(), skuDetails.getSku());
            }
        });
    }
}
