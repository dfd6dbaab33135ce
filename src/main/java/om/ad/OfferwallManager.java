/*
 * Drives the ironSource offerwall for one account and reports its events to the Cocos JavaScript
 * side. Configuration registers this object as the SDK's offerwall listener and starts the SDK.
 * SDK callbacks then set the available and active flags, which gate showing and answer the
 * availability queries. Credits and failures reach JavaScript as script evaluated on the GL
 * thread.
 */
package om.ad;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

import main.AppActivityBase;
import main.ad.OfferwallManagerBase;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class OfferwallManager extends OfferwallManagerBase implements OfferwallListener {
    private String appKey = "YOUR_IRONSOURCE_APP_KEY";
    private boolean available = false;
    private boolean active = false;

    /**
     * Zero means no account is bound yet. The first nonzero pid sticks, and a later different one
     * sets pidBlock, which nothing here ever clears.
     */
    private Long currentPid = 0L;
    private boolean pidBlock = false;

    public void doConfigure(String userId, String pid) {
        if (AppActivityBase.instance == null) {
            return;
        }

        // Long.parseLong throws NumberFormatException on a non-numeric pid. For example,
        // configuring with 42 and then 57 makes the second call block and return without
        // initialising, while calling again with 42 passes and initialises again.
        if (currentPid != 0 && currentPid != Long.parseLong(pid)) {
            clientLog(OwStatus.FailShow, "Change auth. OfferWall block");
            pidBlock = true;
            return;
        }
        currentPid = Long.parseLong(pid);

        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
        IronSource.setOfferwallListener(this);
        IronSource.setUserId(userId);
        IronSource.init(AppActivityBase.instance, appKey, IronSource.AD_UNIT.OFFERWALL);
    }

    protected void doShowOfferwall() {
        // Opening is refused until the SDK reports availability, while a wall is already open, and
        // after any account change.
        if (available && !active && !pidBlock) {
            IronSource.showOfferwall();
        }
    }

    protected void doRewardOfferwall() {
        // This only requests credits, and the result arrives later through onOfferwallAdCredited
        // or onGetOfferwallCreditsFailed.
        IronSource.getOfferwallCredits();
    }

    protected boolean checkIsAvailable() {
        return available && !pidBlock;
    }

    protected boolean checkIsActive() {
        return active;
    }

    public void onOfferwallAvailable(boolean available) {
        this.available = available;
    }

    public void onOfferwallOpened() {
        active = true;
    }

    public void onOfferwallShowFailed(IronSourceError ironSourceError) {
        clientLog(OwStatus.FailShow, "Error code show failed: " + ironSourceError.getErrorCode()
                + ". Error message: " + ironSourceError.getErrorMessage());
    }

    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        clientLog(OwStatus.ActivityShown, "try add credits: " + credits + " total: " + totalCredits);
        // All three values reach JavaScript as quoted strings, e.g. cc.getOfferwallReward('5',
        // '20', 'false').
        Cocos2dxHelper.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString("cc.getOfferwallReward('" + credits + "', '" + totalCredits + "', '" + totalCreditsFlag + "')"));

        return true;
    }

    public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {
        clientLog(OwStatus.FailCredit, "Error code credits failed: " + ironSourceError.getErrorCode()
                + ". Error message: " + ironSourceError.getErrorMessage());
    }

    public void onOfferwallClosed() {
        active = false;
    }

    private void clientLog(OwStatus status, String message) {
        // Escape the message so it stays inside the single-quoted JS string literal
        String escaped = message.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // The enum is concatenated by name, so FailShow is sent as 'FailShow', not as its code 2.
        Cocos2dxHelper.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString("cc.logEventOfferWall('" + status + "', '" + escaped + "')"));
    }
}
