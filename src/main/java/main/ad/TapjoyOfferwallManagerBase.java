/*
 * Forwards offerwall setup, display and state queries to the tapjoyOfferwallManager held by the
 * current AppActivityBase, skipping the call when the activity or manager is null. The three
 * configuration strings are passed to doConfigure unchanged. The default hooks do nothing or
 * return false.
 */
package main.ad;

import main.AppActivityBase;

public class TapjoyOfferwallManagerBase {
    public static void configure(String tapJoySdkKey, String tapJoyApiKey, String tapJoyPlacementKey) {
        if (AppActivityBase.instance != null && AppActivityBase.instance.tapjoyOfferwallManager != null) {
            AppActivityBase.instance.tapjoyOfferwallManager.doConfigure(tapJoySdkKey, tapJoyApiKey, tapJoyPlacementKey);
        }
    }

    public static void showOfferwall() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.tapjoyOfferwallManager != null) {
            AppActivityBase.instance.tapjoyOfferwallManager.doShowOfferwall();
        }
    }

    /**
     * Returns false when the manager is missing as well as when the default hook answers, and
     * isActive follows the same rule.
     */
    public static boolean isAvailable() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.tapjoyOfferwallManager != null) {
            return AppActivityBase.instance.tapjoyOfferwallManager.checkIsAvailable();
        }
        return false;
    }

    public static boolean isActive() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.tapjoyOfferwallManager != null) {
            return AppActivityBase.instance.tapjoyOfferwallManager.checkIsActive();
        }
        return false;
    }

    protected void doConfigure(String tapJoySdkKey, String tapJoyApiKey, String tapJoyPlacementKey) {

    }

    protected void doShowOfferwall() {

    }

    protected boolean checkIsAvailable() {
        return false;
    }

    protected boolean checkIsActive() {
        return false;
    }
}
