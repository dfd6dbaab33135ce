package main;

public class SBPWebViewControllerBase {
    /**
     * Only the activity is null-checked, so spbWebViewController must be set along with it.
     */
    public static void showSbpWidget(String deepLink) {
        if (AppActivityBase.instance != null) {
            AppActivityBase.instance.spbWebViewController.triggerShow(deepLink);
        }
    }

    protected void triggerShow(String deepLink) {

    }
}
