/*
 * Routes static offerwall calls from anywhere in the app to the manager held by the current
 * activity instance, so callers need no reference to it. Each static method first checks that both
 * the activity instance and its manager exist. If either is null, actions do nothing and queries
 * report false. The protected hooks here do nothing or return false, and a subclass overrides them
 * with real behaviour.
 */
package main.ad;

import main.AppActivityBase;

public class OfferwallManagerBase {
    public static void configure(String userId, String pid) {
        if (AppActivityBase.instance != null && AppActivityBase.instance.offerwallManager != null) {
            AppActivityBase.instance.offerwallManager.doConfigure(userId, pid);
        }
    }

    public static void showOfferwall() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.offerwallManager != null) {
            AppActivityBase.instance.offerwallManager.doShowOfferwall();
        }
    }

    public static void rewardOfferwall() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.offerwallManager != null) {
            AppActivityBase.instance.offerwallManager.doRewardOfferwall();
        }
    }

    public static boolean isAvailable() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.offerwallManager != null) {
            return AppActivityBase.instance.offerwallManager.checkIsAvailable();
        }
        return false;
    }

    public static boolean isActive() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.offerwallManager != null) {
            return AppActivityBase.instance.offerwallManager.checkIsActive();
        }
        return false;
    }

    /**
     * These hooks are reached only through the static forwarders above, which have already checked
     * for null.
     */
    protected void doConfigure(String userId, String pid) {
    }

    protected void doShowOfferwall() {
    }

    protected void doRewardOfferwall() {
    }

    protected boolean checkIsAvailable() {
        return false;
    }

    protected boolean checkIsActive() {
        return false;
    }
}
