/*
 * Lists ad lifecycle events, each with a fixed integer code from 0 to 7 that getValue returns.
 */
package om.ad;

enum AdStatus {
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
