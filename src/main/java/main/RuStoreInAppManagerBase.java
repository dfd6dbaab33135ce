/*
 * Routes billing requests from static methods to the ruStoreBillingManager held by the current
 * AppActivityBase, skipping the call when either the activity or that manager is null. The class
 * is abstract but declares no abstract methods. Its protected do* hooks and the public onNewIntent
 * do nothing, and isBillingClientExists returns false until overridden.
 */
package main;

import android.content.Intent;

public abstract class RuStoreInAppManagerBase {

    public static void init() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.ruStoreBillingManager != null) {
            AppActivityBase.instance.ruStoreBillingManager.doInit();
        }
    }

    /**
     * Product ids and the products argument of consume are passed through as single strings and
     * are not parsed here.
     */
    public static void loadProducts(String ids) {
        if (AppActivityBase.instance != null && AppActivityBase.instance.ruStoreBillingManager != null) {
            AppActivityBase.instance.ruStoreBillingManager.doLoadProducts(ids);
        }
    }

    /**
     * All three purchase arguments go to doPurchase unchanged, so any checks on id, description or
     * karma belong to the overriding hook.
     */
    public static void purchase(String id, String description, String karma) {
        if (AppActivityBase.instance != null && AppActivityBase.instance.ruStoreBillingManager != null) {
            AppActivityBase.instance.ruStoreBillingManager.doPurchase(id, description, karma);
        }
    }

    public static void consume(String products) {
        if (AppActivityBase.instance != null && AppActivityBase.instance.ruStoreBillingManager != null) {
            AppActivityBase.instance.ruStoreBillingManager.doConsume(products);
        }
    }

    public static void checkUnconsumedProducts() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.ruStoreBillingManager != null) {
            AppActivityBase.instance.ruStoreBillingManager.doCheckUnconsumedProducts();
        }
    }

    protected void doInit() {
    }

    protected void doLoadProducts(String ids) {
    }

    protected void doPurchase(String id, String description, String karma) {
    }

    protected void doConsume(String products) {
    }

    protected void doCheckUnconsumedProducts() {
    }

    public boolean isBillingClientExists() {
        return false;
    }

    public void onNewIntent(Intent intent) {
    }

}
