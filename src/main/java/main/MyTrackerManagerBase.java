/*
 * Matches the first six static entry points of EltenixManagerBase in arguments and null checks.
 * Each call is dropped while no activity exists, and only configure also tolerates a null manager.
 * The protected hooks are empty and share the EltenixManagerBase hook signatures. This includes
 * the purchase, accrual, custom, property and progression hooks, which have no static entry point
 * here.
 */
package main;

/**
 * The static entry points forward to AppActivityBase.instance.eltenixManager.
 */
public class MyTrackerManagerBase {
    public static void configure(String appId, String appSecret, String userId)
    {
        if (AppActivityBase.instance != null && AppActivityBase.instance.eltenixManager != null)
        {
            AppActivityBase.instance.eltenixManager.doConfigure(appId, appSecret, userId);
        }
    }


    /**
     * Only instance is checked, so eltenixManager must already be non-null.
     */
    public static void setUserId(String username)
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.eltenixManager.doSetUserId(username);
        }
    }


    public static void setUserLevel(String level)
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.eltenixManager.doSetCurrentLevel(level);
        }
    }

    public static void tutorialCompleted(String stage, String title)
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.eltenixManager.doTutorialCompleted(stage, title);
        }
    }

    public static void levelUp(String level, String levelLabel, String char1)
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.eltenixManager.doLevelUp(level, levelLabel, char1);
        }
    }


    public static void payment(String currencyName, String current_currencyAmount, String paymentId, String paymentLabel, String currencyItem)
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.eltenixManager.doPayment(currencyName, current_currencyAmount, paymentId, paymentLabel, currencyItem);
        }
    }

    /**
     * These hooks run only when called on a MyTrackerManagerBase object itself; the static methods
     * above dispatch to the EltenixManagerBase hooks instead.
     */
    protected void doConfigure(String appId, String appSecret, String userId) {
    }

    protected void doSetUserId(String username) {
    }

    protected void doSetCurrentLevel(String level) {
    }

    protected void doTutorialCompleted(String stage, String title) {
    }

    protected void doLevelUp(String level, String levelLabel, String char1) {
    }

    protected void doPayment(String currencyName, String current_currencyAmount, String paymentId, String paymentLabel, String currencyItem) {
    }

    protected void doInAppPurchase(String currencyName, String price, String paymentLabel, String productId, String productType) {
    }

    /**
     * Takes the amount before the name, the same order as the matching EltenixManagerBase hook.
     */
    protected void doCurrencyAccrual(String currencyAmount, String currencyName, String accrualType, String accrualSource) {
    }

    protected void doCustomEvent(String eventName, String jsonKey, String jsonValue) {
    }
    protected void doSetUserProperty(String key, String value_first, String value_last) {
    }
    protected void doStartProgressionEvent(String key, String value_first, String value_last) {
    }
    protected void doEndProgressionEvent(String fail_success, String key, String value) {
    }

}
