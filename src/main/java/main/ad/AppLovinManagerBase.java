/*
 * Exposes static ad controls that forward to the applovinManager held by the current
 * AppActivityBase, doing nothing when either the activity or the manager is null. The query
 * methods return false in that case and through their default check* hooks, so callers see no ad
 * available until a subclass overrides them. Three static native methods carry reports, logs and
 * availability changes back to native code.
 */
package main.ad;

import main.AppActivityBase;

public class AppLovinManagerBase {

    public static void configure() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.applovinManager != null) {
            AppActivityBase.instance.applovinManager.doConfigure();
        }
    }

    public static void play(String placementId) {
        if (AppActivityBase.instance != null && AppActivityBase.instance.applovinManager != null) {
            AppActivityBase.instance.applovinManager.doPlay(placementId);
        }
    }

    public static void tryLoadInterstitial() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.applovinManager != null) {
            AppActivityBase.instance.applovinManager.doTryLoadInterstitial();
        }
    }

    public static void playInterstitial() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.applovinManager != null) {
            AppActivityBase.instance.applovinManager.doPlayInterstitial();
        }
    }

    /**
     * Returns false both when the manager is missing and when it reports no ad, so callers cannot
     * tell the two cases apart.
     */
    public static boolean isAvailable() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.applovinManager != null) {
            return AppActivityBase.instance.applovinManager.checkIsAvailable();
        }
        return false;
    }

    public static boolean interstitialIsAvailable() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.applovinManager != null) {
            return AppActivityBase.instance.applovinManager.checkInterstitialIsAvailable();
        }
        return false;
    }

    /**
     * Uses the same null fallback as the other queries, so with no manager this reports false.
     */
    public static boolean inActivity() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.applovinManager != null) {
            return AppActivityBase.instance.applovinManager.checkInActivity();
        }
        return false;
    }

    /**
     * These three methods have no Java body and are bound to native code through JNI, so an
     * overriding manager can call them to pass report codes, log entries and availability changes
     * across.
     */
    public static native void onReport(int code, String message);
    public static native void onLog(String tag, String id, int code);
    public static native void onAvailableChange();

    protected void doConfigure() {
    }

    protected void doPlay(String placementId) {
    }

    protected void doTryLoadInterstitial() {
    }

    protected void doPlayInterstitial() {
    }

    protected boolean checkIsAvailable() {
        return false;
    }

    protected boolean checkInterstitialIsAvailable() {
        return false;
    }

    protected boolean checkInActivity() {
        return false;
    }
}
