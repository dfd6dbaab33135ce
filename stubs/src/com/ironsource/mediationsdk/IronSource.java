package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ironSource mediation SDK (an ad service is not rebuilt). It answers as a network
 * with ads in stock, through the listeners, on the main thread: an initialised rewarded unit is
 * available, a load makes an interstitial ready, a show opens, rewards (rewarded video) and
 * closes, and an initialised offerwall is available, opens on show and then closes as the user
 * leaves it. Offerwall credits are earned only inside the offerwall, which the user works through;
 * nothing here earns them.
 */
public class IronSource {
    public enum AD_UNIT {
        REWARDED_VIDEO,
        INTERSTITIAL,
        OFFERWALL
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final EnumSet<AD_UNIT> initialized = EnumSet.noneOf(AD_UNIT.class);
    private static final Map<String, String> metaData = new HashMap<>();
    private static LevelPlayRewardedVideoListener rewardedVideoListener;
    private static LevelPlayInterstitialListener interstitialListener;
    private static OfferwallListener offerwallListener;
    private static String userId;
    private static boolean interstitialReady;
    static int earnedCredits;
    private static int totalCredits;

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        for (AD_UNIT unit : adUnits) {
            initialized.add(unit);
            if (unit == AD_UNIT.REWARDED_VIDEO && rewardedVideoListener != null) {
                handler.post(() -> rewardedVideoListener.onAdAvailable(new AdInfo("rewarded_video")));
            } else if (unit == AD_UNIT.OFFERWALL && offerwallListener != null) {
                handler.post(() -> offerwallListener.onOfferwallAvailable(true));
            }
        }
    }

    public static void showRewardedVideo(String placementName) {
        if (!initialized.contains(AD_UNIT.REWARDED_VIDEO)) {
            handler.post(() -> rewardedVideoListener.onAdShowFailed(
                    new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "Rewarded video is not initialized"), null));
            return;
        }
        final AdInfo adInfo = new AdInfo("rewarded_video");
        handler.post(() -> {
            rewardedVideoListener.onAdOpened(adInfo);
            rewardedVideoListener.onAdRewarded(new Placement(placementName), adInfo);
            rewardedVideoListener.onAdClosed(adInfo);
        });
    }

    public static void loadInterstitial() {
        if (!initialized.contains(AD_UNIT.INTERSTITIAL)) {
            handler.post(() -> interstitialListener.onAdLoadFailed(
                    new IronSourceError(IronSourceError.ERROR_CODE_INIT_FAILED, "Interstitial is not initialized")));
            return;
        }
        interstitialReady = true;
        handler.post(() -> interstitialListener.onAdReady(new AdInfo("interstitial")));
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial() {
        if (!interstitialReady) {
            handler.post(() -> interstitialListener.onAdShowFailed(
                    new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No interstitial is loaded"), null));
            return;
        }
        interstitialReady = false;
        final AdInfo adInfo = new AdInfo("interstitial");
        handler.post(() -> {
            interstitialListener.onAdOpened(adInfo);
            interstitialListener.onAdShowSucceeded(adInfo);
            interstitialListener.onAdClosed(adInfo);
        });
    }

    public static void showOfferwall() {
        if (!initialized.contains(AD_UNIT.OFFERWALL)) {
            handler.post(() -> offerwallListener.onOfferwallShowFailed(
                    new IronSourceError(IronSourceError.ERROR_CODE_INIT_FAILED, "Offerwall is not initialized")));
            return;
        }
        handler.post(() -> offerwallListener.onOfferwallOpened());
        handler.post(() -> offerwallListener.onOfferwallClosed());
    }

    /**
     * Reports the credits earned since the last report, with the user's total.
     */
    public static void getOfferwallCredits() {
        if (!initialized.contains(AD_UNIT.OFFERWALL) || userId == null) {
            handler.post(() -> offerwallListener.onGetOfferwallCreditsFailed(
                    new IronSourceError(IronSourceError.ERROR_CODE_INIT_FAILED, "Offerwall is not initialized")));
            return;
        }
        if (earnedCredits == 0) {
            return;
        }
        final int credits = earnedCredits;
        totalCredits += credits;
        earnedCredits = 0;
        final int total = totalCredits;
        handler.post(() -> offerwallListener.onOfferwallAdCredited(credits, total, credits == total));
    }
}
