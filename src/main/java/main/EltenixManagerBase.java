/*
 * Static entry points forward analytics events to the eltenixManager held by the live
 * AppActivityBase: user id, level, tutorial, level-up, payments, purchases, currency accrual,
 * custom events, user properties and progression. Every call is dropped while no activity instance
 * exists, and only configure also tolerates a null manager. The protected hooks are empty, so
 * behavior comes from a subclass assigned to that field. Arguments pass through unchanged except
 * for the reordering in currencyAccrual.
 */
package main;

public class EltenixManagerBase {

    public static void configure(String appId, String appSecret, String userId)
    {
        // Only configure checks eltenixManager for null.
        if (AppActivityBase.instance != null && AppActivityBase.instance.eltenixManager != null)
        {
            AppActivityBase.instance.eltenixManager.doConfigure(appId, appSecret, userId);
        }
    }

    public static void setUserId(String username)
    {
        // Assumes eltenixManager is already assigned whenever instance is set.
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

    /**
     * Arguments keep their order; amounts and ids stay strings, so nothing is parsed or checked
     * here.
     */
    public static void payment(String currencyName, String current_currencyAmount, String paymentId, String paymentLabel, String currencyItem)
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.eltenixManager.doPayment(currencyName, current_currencyAmount, paymentId, paymentLabel, currencyItem);
        }
    }

    /**
     * The arguments are forwarded in this order: currency, price, label, product id, product type.
     */
    public static void inAppPurchase(String currencyName, String price, String paymentLabel, String productId, String productType)
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.eltenixManager.doInAppPurchase(currencyName, price, paymentLabel, productId, productType);
        }
    }

    /**
     * The hook takes the amount first: amount, name, info, source.
     */
    public static void currencyAccrual(String currencyName, String currencyAmount, String currencyInfo, String source)
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.eltenixManager.doCurrencyAccrual(currencyAmount, currencyName, currencyInfo, source);
        }
    }

    /**
     * Forwards a single key and value pair as given; no JSON is built at this level.
     */
    public static void customEvent(String eventName, String jsonKey, String jsonValue)
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.eltenixManager.doCustomEvent(eventName, jsonKey, jsonValue);
        }
    }

    /**
     * value_first and value_last are forwarded as given, with no combining.
     */
    public static void setUserProperty(String key, String value_first, String value_last)
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.eltenixManager.doSetUserProperty(key, value_first, value_last);
        }
    }

    public static void startProgressionEvent(String key, String value_first, String value_last)
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.eltenixManager.doStartProgressionEvent(key, value_first, value_last);
        }
    }
    /**
     * Unlike startProgressionEvent, the first argument here is the outcome string fail_success,
     * followed by the key and value.
     */
    public static void endProgressionEvent(String fail_success, String key, String value)
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.eltenixManager.doEndProgressionEvent(fail_success, key, value);
        }
    }


    /**
     * Empty hooks: without an overriding subclass, every static call above ends in a no-op.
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
