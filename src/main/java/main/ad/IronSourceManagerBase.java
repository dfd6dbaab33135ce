/*
 * Static entry points forward ad requests to the manager in AppActivityBase.instance.isManager,
 * which overrides the protected hooks. Each entry point first checks that both the instance and
 * the manager exist. If either is null, void calls do nothing and queries return false. The native
 * methods carry availability changes, logs and status reports back to native code. The IronSource
 * subclass posts those calls to the GL thread.
 */
package main.ad;

import main.AppActivityBase;

public class IronSourceManagerBase {
    /**
     * In the IronSource subclass this registers its listeners and initializes the SDK, so it
     * should run before the other calls.
     */
    public static void configure() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.isManager != null) {
            AppActivityBase.instance.isManager.doConfigure();
        }
    }

    /**
     * The IronSource subclass shows a rewarded video for this placement name only when one is
     * available and no ad is open.
     */
    public static void play(String name) {
        if (AppActivityBase.instance != null && AppActivityBase.instance.isManager != null) {
            AppActivityBase.instance.isManager.doPlay(name);
        }
    }

    public static void tryLoadInterstitial() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.isManager != null) {
            AppActivityBase.instance.isManager.doTryLoadInterstitial();
        }
    }

    public static void playInterstitial() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.isManager != null) {
            AppActivityBase.instance.isManager.doPlayInterstitial();
        }
    }

    public static boolean isAvailable() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.isManager != null) {
            return AppActivityBase.instance.isManager.checkIsAvailable();
        }
        return false;
    }

    public static boolean interstitialIsAvailable() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.isManager != null) {
            return AppActivityBase.instance.isManager.checkInterstitialIsAvailable();
        }
        return false;
    }

    /**
     * In the IronSource subclass this is true from the ad-opened callback until the ad-closed
     * callback.
     */
    public static boolean inActivity() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.isManager != null) {
            return AppActivityBase.instance.isManager.checkInActivity();
        }
        return false;
    }

    /**
     * The defaults do nothing and report false, so a manager without overrides acts like a missing
     * one.
     */
    protected void doConfigure() { }

    protected void doPlay(String name) { }

    protected void doTryLoadInterstitial() { }

    protected void doPlayInterstitial() { }

    protected boolean checkIsAvailable() { return false; }

    protected boolean checkInterstitialIsAvailable() { return false; }

    protected boolean checkInActivity() { return false; }

    public static native void onAvailableChange();

    public static native void onLog(String tag, String message, int code);

    public static native void onReport(int code, String message);
}
