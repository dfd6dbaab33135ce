package main;

public class SBPWebViewControllerBase {
    /**
     * Only the activity is null-checked, so sbpWebViewController must be set along with it.
     */
    public static void showSbpWidget(String deepLink) {
        if (AppActivityBase.instance != null) {
            AppActivityBase.instance.sbpWebViewController.triggerShow(deepLink);
        }
    }

    protected void triggerShow(String deepLink) {

    }
}
