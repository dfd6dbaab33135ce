/*
 * Defines the contract for an ad source: subclasses say whether an ad of a type is available, load
 * it and show it. They share the available and inAdActivity flags. The status and type enums carry
 * explicit integer codes, and the static native methods pass availability changes, logs and status
 * reports to native code.
 */
package main.ad;

public abstract class AdSource {
    /**
     * Codes are given explicitly, so reordering the constants leaves each getValue result
     * unchanged.
     */
    public static enum AdStatus {
        ActivityShown(0),
        VideoStarted(1),
        VideoEnded(2),
        VideoRewarded(3),
        ActivityClosed(4),
        Fail(5),
        VideoClicked(6),
        InterstitialClosed(7);

        private final int value;

        AdStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    protected static enum AdType {
        Interstitial(0),
        RewardedVideo(1),
        Banner(2);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public abstract boolean isAdAvailable(AdType adType);

    public abstract void tryLoadAd(AdType adType);

    public abstract void showAd(AdType adType);

    abstract public void configure();

    abstract public void init();

    public static native void onAvailableChange();

    public static native void onLog(String tag, String message, int code);

    public static native void onReport(int code, String message);

    protected boolean available = false;
    protected boolean inAdActivity = false;
}
