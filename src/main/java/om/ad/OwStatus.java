/*
 * Labels offerwall events sent to the JavaScript log, each with a fixed integer code.
 */
package om.ad;

enum OwStatus {
    ActivityShown(0),
    ActivityClosed(1),
    FailShow(2),
    FailCredit(3);

    private final int value;

    private OwStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
