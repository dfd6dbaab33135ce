/*
 * Play Billing flow for in-app products, driven by the engine through the BillingManagerBase
 * bridges. The constructor connects; doInit loads SKU details into mSkus, which doPurchase and the
 * purchase report both need, so init must succeed before anything can be bought or reported.
 * onPurchasesUpdated and doCheckUnconsumedProducts fill mPurchases and report it; native code then
 * calls doConsume or handleVerifyFail, both of which clear verificationInProcess.
 * mIsServiceConnected decides whether a request runs now or after a reconnect.
 */
package om;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import main.AppActivityBase;
import main.BillingManagerBase;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * In-app purchases on Play Billing. Requests wait for the billing client's connection, and each
 * outcome reaches native code on the GL thread. SubscriptionManager reuses the connection, the
 * purchase bookkeeping and the hooks for SUBS-type SKUs.
 */
public class BillingManager extends BillingManagerBase implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Built once in the constructor and protected, so subclasses issue requests on the same client
     * and connection.
     */
    protected BillingClient mBillingClient;
    /**
     * Replaced wholesale by each update or query, so it holds only the last batch; a successful
     * consume removes single entries.
     */
    protected List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Starts empty and is replaced by the last successful details query, so until doInit succeeds
     * no purchase can be launched or reported.
     */
    protected List<SkuDetails> mSkus = new ArrayList<>();

    /**
     * True from the moment a purchase is reported to native code until native code consumes or
     * rejects it. No unconsumed-purchase check runs meanwhile, so a purchase is not reported twice.
     */
    protected boolean verificationInProcess = false;

    /**
     * Set only in a setup callback with an OK code; cleared on disconnect and in onDestroy.
     */
    private boolean mIsServiceConnected = false;

    /**
     * Within this class each of these native methods is called from a Runnable posted with
     * runOnGLThread.
     */
    public static native void onCanceled();

    public static native void onFailure(int code);

    public static native void onSuccess(String purchaseToken, String sku);

    public static native void onInitialized(boolean succeed);

    public static native void onProductRequestSuccess(Object[] skuDetailsList);

    public static native void onProductRequestFailure(int code);

    public BillingManager() {
        // Built with this object as the purchases listener, so every purchase flow ends in
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(AppActivityBase.instance)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Connects with no request attached, so onInitialized(true) reaches the engine as soon as
        // setup succeeds.
        startServiceConnection(null);
    }

    /**
     * Runs the request at once when connected; otherwise connects first and runs it on success.
     */
    protected void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If setup ends with a code other than OK, the runnable is dropped and nothing is
            // reported for it.
            startServiceConnection(runnable);
        }
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.d(TAG, "Setup finished. Response code: " + result.getResponseCode());
                // Other codes are only logged; the flag stays false, so the next request tries to
                // connect again.
                if (result.getResponseCode() == BillingResponseCode.OK) {
                    // A request made while connecting starts a second connection; the engine
                    // hears of the first one only.
                    if (!mIsServiceConnected) {
                        mIsServiceConnected = true;
                        onInitSuccess();
                    }
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag changes; the next request through executeServiceRequest
                // reconnects.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Linear search by exact id; null when the last details query did not return it, for example
     * "gems_999" against a list holding only "gems_100".
     */
    protected SkuDetails findSkuById(String skuId) {
        for (SkuDetails skuDetails : mSkus) {
            if (skuDetails.getSku().equals(skuId)) {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * Returns the first purchase whose SKU matches, or null when none does.
     */
    protected Purchase findPurchaseById(String skuId) {
        for (Purchase purchase : mPurchases) {
            if (purchase.getSku().equals(skuId)) {
                return purchase;
            }
        }
        return null;
    }

    protected void onInitSuccess() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                onInitialized(true);
            }
        });
    }

    @Override
    protected void doInit(final List<String> skuList) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // Only in-app SKUs are requested here.
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(final BillingResult result,
                                                             final List<SkuDetails> skuDetailsList) {
                                // The answer is handled on the GL thread, so mSkus is replaced
                                // there and not on the billing callback thread.
                                Cocos2dxHelper.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final int responseCode = result.getResponseCode();
                                        if (responseCode == BillingResponseCode.OK) {
                                            // Replaces rather than merges: init with {a, b} and
                                            // then with {a} leaves only a's details.
                                            mSkus = skuDetailsList;
                                            // The engine receives the SkuDetails objects
                                            // themselves, as an Object array.
                                            onProductRequestSuccess(mSkus.toArray());
                                        } else {
                                            // On failure mSkus keeps the details of the last
                                            // successful query.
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
    protected void doPurchase(final String productId, final String orderID) {
        // With no activity nothing is launched and the engine hears nothing.
        if (AppActivityBase.instance == null) {
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetails skuDetails = findSkuById(productId);
                if (skuDetails == null) {
                    // An unknown id is only logged; the engine gets no callback for this purchase.
                    Log.w(TAG, "Can't get sku details by id (purchaseProduct): " + productId);
                    return;
                }

                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(orderID)
                        .build();
                // The result is not read here; the outcome arrives through onPurchasesUpdated.
                mBillingClient.launchBillingFlow(AppActivityBase.instance, purchaseParams);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        final int responseCode = result.getResponseCode();
        // An OK code with a null list falls to the last branch, so the engine gets onFailure with
        // the OK code.
        if (responseCode == BillingResponseCode.OK && purchases != null) {
            // Copied, so later removals do not touch the list the client passed in.
            mPurchases = new ArrayList<>(purchases);
            onPurchaseUpdatedSuccess();
        } else if (responseCode == BillingResponseCode.USER_CANCELED) {
            onPurchaseUpdatedCanceled();
        } else {
            onPurchaseUpdatedFailed(responseCode);
        }
        // Runs after every outcome, whichever branch was taken.
        afterPurchaseUpdated();
    }

    /**
     * Reports each bought in-app purchase whose SKU is known and that nothing has acknowledged.
     * Native code answers with consume or onVerifyFail.
     */
    protected void onPurchaseUpdatedSuccess() {
        for (final Purchase purchase : mPurchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                    || purchase.isAcknowledged() || findSkuById(purchase.getSku()) == null) {
                continue;
            }

            // Set on the calling thread before the report is posted; with several purchases
            // reported, the first consume or reject clears it for all of them.
            verificationInProcess = true;
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess(purchase.getPurchaseToken(), purchase.getSku());
                }
            });
        }
    }

    protected void onPurchaseUpdatedCanceled() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onCanceled();
            }
        });
    }

    protected void onPurchaseUpdatedFailed(final int code) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onFailure(code);
            }
        });
    }

    /**
     * Empty hook for subclasses, called after each purchase update.
     */
    protected void afterPurchaseUpdated() {
    }

    @Override
    protected void doConsume(final String productId, boolean isPurchased) {
        // Cleared before the lookup, so even a consume for an unknown id ends verification.
        verificationInProcess = false;

        final Purchase purchase = findPurchaseById(productId);
        // After handleVerifyFail emptied the list this finds nothing, so the rejected purchase
        // stays owned.
        if (purchase == null || purchase.getPurchaseToken() == null) {
            return;
        }
        // isPurchased is only logged and does not change what happens.
        Log.d(TAG, "Consume " + productId + ", purchased: " + isPurchased);

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                        if (result.getResponseCode() == BillingResponseCode.OK) {
                            // Removed only when the consume succeeds; on an error it stays listed,
                            // so a later doConsume can try again.
                            mPurchases.remove(purchase);
                            Log.d(TAG, "onConsumeResponse() succeed: " + purchaseToken);
                        } else {
                            Log.w(TAG, "onConsumeResponse() error: " + result.getResponseCode());
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void doCheckUnconsumedProducts() {
        doCheckUnconsumedProductsWithType(BillingClient.SkuType.INAPP);
    }

    /**
     * Reloads the owned purchases of the type and reports them as new purchase updates.
     */
    protected void doCheckUnconsumedProductsWithType(final String skuType) {
        // While a report waits for native code the check is skipped entirely, not queued for
        // later.
        if (verificationInProcess) {
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        // A failed query is only logged; mPurchases and the flag stay as they
                        // were.
                        if (result.getResponseCode() != BillingResponseCode.OK) {
                            Log.w(TAG, "Query purchases failed: " + result.getResponseCode());
                            return;
                        }
                        // Everything owned of this type is loaded, and onPurchaseUpdatedSuccess
                        // filters it down to what gets reported.
                        mPurchases = new ArrayList<>(purchases);
                        onPurchaseUpdatedSuccess();
                    }
                });
            }
        });
    }

    /**
     * Native code rejected the reported purchases: they are dropped from the list unconsumed, so
     * consume finds none of them, and the next check may report them again.
     */
    @Override
    protected void handleVerifyFail() {
        verificationInProcess = false;
        // The count is logged before the list is cleared.
        Log.w(TAG, "Verification failed for " + mPurchases.size() + " purchase(s)");
        mPurchases = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        // Cleared first, so any later request reconnects instead of running on the ended client.
        mIsServiceConnected = false;
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }
}
