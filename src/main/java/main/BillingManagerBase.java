/*
 * Static entry points let callers outside the activity drive purchases and subscriptions through
 * AppActivityBase.instance. One-time product calls go to billingManager and subscription calls go
 * to subscriptionManager, and both fields hold this type. Each static method does nothing, or
 * returns false, when the instance or the target manager is null. The protected hooks and
 * lifecycle methods are empty here, so a subclass assigned to those fields supplies the behavior.
 */
package main;

import java.util.Arrays;
import java.util.List;

public class BillingManagerBase {
    public static void purchase(String productId, String orderID)
    {
        if(AppActivityBase.instance!= null && AppActivityBase.instance.billingManager != null)
        {
            AppActivityBase.instance.billingManager.doPurchase(productId, orderID);
        }
    }

    public static void checkUnconsumedProducts()
    {
        if(AppActivityBase.instance!= null && AppActivityBase.instance.billingManager != null)
        {
            AppActivityBase.instance.billingManager.doCheckUnconsumedProducts();
        }
    }

    public static void consume(String productId, boolean isPurchased)
    {
        if(AppActivityBase.instance!= null && AppActivityBase.instance.billingManager != null)
            AppActivityBase.instance.billingManager.doConsume(productId, isPurchased);
    }

    /**
     * Arrays.asList wraps the array in a fixed-size list backed by it; when both objects exist, a
     * null array throws here.
     */
    public static void init(String[] productList)
    {
        if(AppActivityBase.instance!= null && AppActivityBase.instance.billingManager != null)
        {
            AppActivityBase.instance.billingManager.doInit(Arrays.asList(productList));
        }
    }

    /**
     * Both verify-fail entry points share handleVerifyFail: this one on billingManager,
     * onVerifyFailSub on subscriptionManager.
     */
    public static void onVerifyFail()
    {
        if(AppActivityBase.instance!= null && AppActivityBase.instance.billingManager != null)
            AppActivityBase.instance.billingManager.handleVerifyFail();
    }


    public static void initSub(String[] productList)
    {
        if(AppActivityBase.instance!= null && AppActivityBase.instance.subscriptionManager != null)
        {
            AppActivityBase.instance.subscriptionManager.doInitSub(Arrays.asList(productList));
        }
    }

    public static void subscribe(String productId) {
        if(AppActivityBase.instance!= null && AppActivityBase.instance.subscriptionManager != null)
        {
            AppActivityBase.instance.subscriptionManager.doSubscribe(productId);
        }
    }


    public static void consumeSub(String productId)
    {
        if(AppActivityBase.instance!= null && AppActivityBase.instance.subscriptionManager != null)
        {
            AppActivityBase.instance.subscriptionManager.doConsumeSub(productId);
        }
    }

    public static void checkUnconsumedSubs()
    {
        if(AppActivityBase.instance!= null && AppActivityBase.instance.subscriptionManager != null)
            AppActivityBase.instance.subscriptionManager.doCheckUnconsumedSubs();
    }

    protected boolean isBlockedByNative()
    {
        return false;
    }

    /**
     * Asks subscriptionManager, not billingManager; returns false when either the instance or that
     * manager is missing.
     */
    public static boolean blockedByNative()
    {
        if(AppActivityBase.instance!= null && AppActivityBase.instance.subscriptionManager != null)
        {
            return AppActivityBase.instance.subscriptionManager.isBlockedByNative();
        }
        else
        {
            return false;
        }
    }

    protected void handleVerifyFail()
    {

    }

    public static void onVerifyFailSub()
    {
        if(AppActivityBase.instance!= null && AppActivityBase.instance.subscriptionManager != null)
            AppActivityBase.instance.subscriptionManager.handleVerifyFail();
    }

    /**
     * Returns false both when no subscription is active and when the managers are unavailable, so
     * callers cannot tell these cases apart.
     */
    public static boolean checkActiveSub()
    {
        if(AppActivityBase.instance!= null && AppActivityBase.instance.subscriptionManager != null)
        {
            return AppActivityBase.instance.subscriptionManager.doCheckActiveSub();
        }
        else
        {
            return false;
        }
    }

    protected boolean doCheckActiveSub() {
        return false;
    }



    protected void doSubscribe(String productId){}

    protected void doConsume(String productId, boolean isPurchased) {
    }

    protected void doConsumeSub(String productId){}

    protected void doInit(List<String> inAppSkuList) {
    }

    protected void doInitSub(List<String> subsSkuList) {
    }

    /**
     * Called from AppActivityBase.onDestroy for each billing manager that is set.
     */
    public void onDestroy() {
    }
    public void onResume() {
    }
    protected void doPurchase(String productId, String orderID){}

    protected void doCheckUnconsumedProducts() {
    }

    protected void doCheckUnconsumedSubs() {
    }
}
