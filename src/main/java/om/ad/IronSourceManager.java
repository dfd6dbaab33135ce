package om.ad;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import main.AppActivityBase;
import main.ad.IronSourceManagerBase;
import main.ad.AdSource.AdStatus;

import org.cocos2dx.lib.Cocos2dxHelper;

public class IronSourceManager extends IronSourceManagerBase implements
		LevelPlayRewardedVideoListener, LevelPlayInterstitialListener {
	private static final String TAG = "IronSourceManager";

	private boolean available = false;
	private String appKey = "YOUR_APP_KEY";
	private String userId = "PocketTower";
	private boolean inAdActivity = false;
	/**
	 * Set while a shown interstitial is on screen, so that its close also reports
	 * InterstitialClosed.
	 */
	private boolean interstitialShown = false;

	@Override
	public void doConfigure() {
		// The SDK is initialised with the activity, so without one nothing is set up and no
		// listeners are registered.
		if (AppActivityBase.instance == null) {
			return;
		}

		IronSource.setMetaData("is_test_suite", "enable");

		// Set LevelPlay Rewarded Video listener
		IronSource.setLevelPlayRewardedVideoListener(this);

		// Set LevelPlay Interstitial listener
		IronSource.setLevelPlayInterstitialListener(this);

		// Initialize IronSource SDK with your App Key
		IronSource.init(AppActivityBase.instance, appKey,
				IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL);
	}

	@Override
	protected void doPlay(String name) {
		// available tracks the rewarded-video availability callbacks. inAdActivity stops a second
		// show while an ad is already open.
		if (available && !inAdActivity) {
			IronSource.showRewardedVideo(name);
		}
	}

	@Override
	protected void doTryLoadInterstitial() {
		tryLoadNewInterstitial();
	}

	@Override
	protected void doPlayInterstitial() {
		if (IronSource.isInterstitialReady() && !inAdActivity) {
			IronSource.showInterstitial();
		}
	}

	@Override
	protected boolean checkInterstitialIsAvailable() {
		return IronSource.isInterstitialReady();
	}

	private static void nativeOnReport(AdStatus val) {
		// Sends an empty data string when there is no detail.
		nativeOnReport(val, "");
	}

	/**
	 * Posted to the Cocos2d-x GL thread so native code runs on the engine thread, not on the
	 * caller's thread.
	 */
	private static void nativeOnReport(AdStatus val, String data) {
		Cocos2dxHelper.runOnGLThread(()-> IronSourceManagerBase.onReport(val.getValue(), data));
	}

	private static void nativeOnLog(String tag, String message, int code) {
		Cocos2dxHelper.runOnGLThread(()-> onLog(tag, message, code));
	}

	private void tryLoadNewInterstitial() {
		if (!IronSource.isInterstitialReady()) {
			IronSource.loadInterstitial();
		}
	}

	/**
	 * Called when a rewarded video becomes available.
	 */
	@Override
	public void onAdAvailable(AdInfo adInfo) {
		available = true;
		// No value is passed; native code reads the new state through isAvailable().
		Cocos2dxHelper.runOnGLThread(()-> onAvailableChange());
	}

	@Override
	public void onAdUnavailable() {
		available = false;
		Cocos2dxHelper.runOnGLThread(()-> onAvailableChange());
	}

	@Override
	public void onAdReady(AdInfo adInfo) {
		// Ad is ready to be shown
	}

	@Override
	public void onAdLoadFailed(IronSourceError ironSourceError) {
		// The error code and message go into the report as text and into the log as separate
		// values.
		nativeOnReport(AdStatus.Fail, "Error code: " + ironSourceError.getErrorCode() + ". Error message: " + ironSourceError.getErrorMessage());
		nativeOnLog("Interstitial video show", ironSourceError.getErrorMessage(), ironSourceError.getErrorCode());
	}

	/**
	 * Invoked when the video ad view has opened. Your Activity will lose focus.
	 * You should pause your app's audio and other operations here.
	 */
	@Override
	public void onAdOpened(AdInfo adInfo) {
		// Stays true until the close callback clears it, and it blocks further show calls.
		inAdActivity = true;
		nativeOnReport(AdStatus.ActivityShown);
	}

	@Override
	public void onAdShowSucceeded(AdInfo adInfo) {
		// The interstitial is still on screen: onAdClosed reports InterstitialClosed before
		// ActivityClosed. The next interstitial is requested now so a later playInterstitial finds
		// one ready.
		interstitialShown = true;
		tryLoadNewInterstitial();
	}

	@Override
	public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
		nativeOnReport(AdStatus.Fail, "Error code: " + ironSourceError.getErrorCode() + ". Error message: " + ironSourceError.getErrorMessage());
		nativeOnLog("Rewarded video show", ironSourceError.getErrorMessage(), ironSourceError.getErrorCode());
	}

	@Override
	public void onAdClicked(AdInfo adInfo) {
	}

	@Override
	public void onAdClicked(Placement placement, AdInfo adInfo) {
		nativeOnReport(AdStatus.VideoClicked);
	}

	@Override
	public void onAdRewarded(Placement placement, AdInfo adInfo) {
		nativeOnReport(AdStatus.VideoRewarded);
	}

	/**
	 * Invoked when the Rewarded Video ad view is about to be closed. Your
	 * activity will now regain its focus.
	 */
	@Override
	public void onAdClosed(AdInfo adInfo) {
		// Clearing the flag lets doPlay and doPlayInterstitial show ads again.
		inAdActivity = false;
		if (interstitialShown) {
			interstitialShown = false;
			nativeOnReport(AdStatus.InterstitialClosed);
		}
		nativeOnReport(AdStatus.ActivityClosed);
	}

	@Override
	protected boolean checkInActivity() {
		return inAdActivity;
	}

	@Override
	protected boolean checkIsAvailable() {
		return available;
	}
}
