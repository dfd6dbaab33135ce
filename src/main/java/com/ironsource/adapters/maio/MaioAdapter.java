/*
 * Connects the mediation framework's rewarded-video and interstitial calls to the Maio SDK, keyed
 * by zone ID. The first init of either format starts the SDK once and registers a single callback
 * listener. That listener looks up the listener stored for each zone, checking the rewarded map
 * before the interstitial map. Zones that have received a status callback are recorded, and a
 * zoneless failure marks the whole init as failed. After either event, init and load calls answer
 * at once from MaioAds.canShow; before it, they wait for the SDK to call back. Show methods call
 * MaioAds.show only when canShow is true and otherwise report a show failure.
 */
package com.ironsource.adapters.maio;

import android.app.Activity;
import android.text.TextUtils;

import com.ironsource.mediationsdk.AbstractAdapter;
import com.ironsource.mediationsdk.IntegrationData;
import com.ironsource.mediationsdk.logger.IronSourceLogger.IronSourceTag;
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager;
import com.ironsource.mediationsdk.sdk.InterstitialSmashListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoSmashListener;
import com.ironsource.mediationsdk.utils.ErrorBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.maio.sdk.android.FailNotificationReason;
import jp.maio.sdk.android.MaioAds;
import jp.maio.sdk.android.MaioAdsListener;

import org.json.JSONObject;

import static com.ironsource.mediationsdk.logger.IronSourceLogger.IronSourceTag.ADAPTER_API;
import static com.ironsource.mediationsdk.logger.IronSourceLogger.IronSourceTag.INTERNAL;

/**
 * All public entry points are synchronized on the adapter instance. The SDK callbacks run on a
 * separate listener object, so the state they share with the adapter is held in atomics and
 * concurrent collections rather than guarded by one lock.
 */
public class MaioAdapter extends AbstractAdapter {

    private static final String GitHash = "2f39d55e2";
    private static final String VERSION = "4.1.3";

    private final String MEDIA_ID = "mediaId";
    private final String ZONE_ID = "zoneId";

    /**
     * Flipped from false to true by the first initRewardedVideo or initInterstitial that passes
     * validation. Later calls skip initSdk, so the mediaId from that first call is the one the SDK
     * runs with.
     */
    private AtomicBoolean mDidCallInitSdk;
    /**
     * Set only when onFailed arrives with an empty zone ID and never reset. From then on, init and
     * load report MaioAds.canShow immediately instead of waiting for a callback.
     */
    private AtomicBoolean mDidInitFail;
    /**
     * Zones that have had onChangedCanShow or a zone-specific onFailed. Entries are only added,
     * never removed, so one status is enough for later init and load calls to answer at once.
     */
    private CopyOnWriteArraySet<String> mZoneReceivedFirstStatus;

    /**
     * Holds one listener per zone; a later put for the same zone replaces the earlier one.
     * Callbacks check this map first, so a zone present in both maps is routed only to its
     * rewarded listener.
     */
    private ConcurrentHashMap<String, RewardedVideoSmashListener> mZoneIDToRVListenerMap;
    private ConcurrentHashMap<String, InterstitialSmashListener> mZoneIDToISListenerMap;

    /**
     * Instances are created through startAdapter. Each instance starts with no SDK init, no
     * failure and empty maps.
     */
    private MaioAdapter(String providerName) {
        super(providerName);
        mDidCallInitSdk = new AtomicBoolean();
        mDidInitFail = new AtomicBoolean();
        mZoneReceivedFirstStatus = new CopyOnWriteArraySet<>();
        mZoneIDToRVListenerMap = new ConcurrentHashMap<>();
        mZoneIDToISListenerMap = new ConcurrentHashMap<>();
        mDidInitFail.set(false);
    }

    /**
     * Each call returns a fresh instance with its own flags and maps, so the init-once guard
     * applies per instance.
     */
    public static MaioAdapter startAdapter(String providerName) {
        return new MaioAdapter(providerName);
    }

    public static IntegrationData getIntegrationData(Activity activity) {
        // Names the two SDK activity classes the integration declares, alongside the adapter
        // version.
        IntegrationData integrationData = new IntegrationData("Maio", VERSION);

        integrationData.activities = new String[]{
                "jp.maio.sdk.android.AdFullscreenActivity",
                "jp.maio.sdk.android.HtmlBasedAdActivity"
        };
        return integrationData;
    }

    public static String getAdapterSDKVersion() {
        // Any exception from the SDK is swallowed and null is returned. getCoreSDKVersion below
        // makes the same call without a catch, so it lets the exception propagate.
        String adapterVersion = null;
        try {
            adapterVersion = MaioAds.getSdkVersion();
        } catch (Exception e) {
            // SDK version unavailable, report null
        }
        return adapterVersion;
    }

    @Override
    public String getCoreSDKVersion() {
        return MaioAds.getSdkVersion();
    }

    //region init methods
    private synchronized void initSdk(Activity activity, String mediaID) {
        // Builds a new listener on each call. Callers guard this with mDidCallInitSdk, so each
        // adapter instance registers a listener once.
        MaioAds.init(activity, mediaID, createMaioAdsListener());
    }
    //endregion

    //region RV methods
    @Override
    public synchronized void initRewardedVideo(final Activity activity, String appKey, String userId,
                                               JSONObject config, RewardedVideoSmashListener smashListener) {

        // Returns after logging only, without notifying any listener, because the smash listener
        // itself may be the null value.
        if (smashListener == null || activity == null || config == null) {
            log(IronSourceTag.INTERNAL, getProviderName() + ": initRewardedVideo error - null parameters", 3);
            return;
        }

        // optString yields an empty string for a missing key, so TextUtils.isEmpty rejects both a
        // missing and a blank mediaId.
        final String mediaId = config.optString(MEDIA_ID);
        if (TextUtils.isEmpty(mediaId)) {
            smashListener.onRewardedVideoAvailabilityChanged(false);
            reportEmptyConfigField("initRewardedVideo", MEDIA_ID);
            return;
        }

        final String adZoneId = config.optString(ZONE_ID);
        log(ADAPTER_API, getProviderName() + ": initRewardedVideo <" + adZoneId + ">", 1);

        if (TextUtils.isEmpty(adZoneId)) {
            smashListener.onRewardedVideoAvailabilityChanged(false);
            reportEmptyConfigField("initRewardedVideo", ZONE_ID);
            return;
        }

        // The listener is stored before the SDK starts, so an onChangedCanShow that arrives during
        // init can already find it.
        mZoneIDToRVListenerMap.put(adZoneId, smashListener);
        // compareAndSet lets only one caller start the SDK, even if initInterstitial ran first.
        // That earlier interstitial call's mediaId then stays in effect.
        if (mDidCallInitSdk.compareAndSet(false, true)) {
            initSdk(activity, mediaId); // init the sdk once
        }

        // if zone already received status or init failed, call onRewardedVideoAvailabilityChanged
        if (mZoneReceivedFirstStatus.contains(adZoneId) || mDidInitFail.get()) {
            smashListener.onRewardedVideoAvailabilityChanged(MaioAds.canShow(adZoneId));
        }
    }

    @Override
    public synchronized void fetchRewardedVideo(JSONObject config) {
        // config is used without a null check. The zone must already have a listener from
        // initRewardedVideo, otherwise the call only logs.
        final String adZoneId = config.optString(ZONE_ID);
        log(ADAPTER_API, this.getProviderName() + " fetchRewardedVideo <" + adZoneId + ">", 0);

        // Ensure we have the listener for this zone ID.
        final RewardedVideoSmashListener listener = mZoneIDToRVListenerMap.get(adZoneId);
        if (listener == null) {
            log(ADAPTER_API, this.getProviderName() + ": fetchRewardedVideo null listener", 3);
            return;
        }
        // Reports the current canShow value without asking the SDK to load anything.
        listener.onRewardedVideoAvailabilityChanged(MaioAds.canShow(adZoneId));
    }

    @Override
    public synchronized void showRewardedVideo(JSONObject config, RewardedVideoSmashListener listener) {
        if (config == null) {
            log(IronSourceTag.INTERNAL, getProviderName() + ": showRewardedVideo error - null parameters", 3);
            return;
        }

        final String showZoneID = config.optString(ZONE_ID);
        log(ADAPTER_API, getProviderName() + ": showRewardedVideo <" + showZoneID + ">", 0);
        // A blank zone yields a show failure followed by availability false, and only when a
        // listener was passed.
        if (TextUtils.isEmpty(showZoneID)) {
            String error = "Rewarded Video";
            if (listener != null) {
                listener.onRewardedVideoAdShowFailed(ErrorBuilder.buildNoAdsToShowError(error));
                listener.onRewardedVideoAvailabilityChanged(false);
            }
            return;
        }
        // if canShow == true, we can present the ad
        if (MaioAds.canShow(showZoneID)) {
            MaioAds.show(showZoneID);
        } else if (listener != null) {
            String error = "Rewarded Video";
            listener.onRewardedVideoAdShowFailed(ErrorBuilder.buildNoAdsToShowError(error));
            listener.onRewardedVideoAvailabilityChanged(false);
        }
    }

    @Override
    public synchronized boolean isRewardedVideoAvailable(JSONObject config) {
        if (config == null) {
            log(IronSourceTag.INTERNAL, getProviderName() + ": isRewardedVideoAvailable error - null config file", 3);
            return false;
        }
        // check if the current zone is available for RV
        final String adZoneId = config.optString(ZONE_ID);
        // Unlike fetchRewardedVideo, a blank zone is answered with false instead of calling
        // canShow with an empty ID.
        if (TextUtils.isEmpty(adZoneId)) {
            return false;
        }
        return MaioAds.canShow(adZoneId);
    }
    //endregion

    // region shared methods
    private void reportEmptyConfigField(final String method, final String configField) {
        // Only logs at level 3; callers send any listener notification themselves.
        log(INTERNAL, getProviderName() + " " + method + " empty " + configField, 3);
    }

    private void reportUnknownZoneId(final String method, final String zoneID) {
        log(INTERNAL, getProviderName() + " reportUnknownZoneId "
                + method + " unknown zoneId: " + zoneID, 3);
    }
    //endregion

    //region IS methods
    @Override
    public synchronized void initInterstitial(Activity activity, String appKey, String userId,
                                              JSONObject config, InterstitialSmashListener smashListener) {
        // activity is not checked here, unlike in initRewardedVideo.
        if (smashListener == null || config == null) {
            log(IronSourceTag.INTERNAL, getProviderName() + ": initInterstitial error - null parameters", 3);
            return;
        }

        final String adZoneId = config.optString(ZONE_ID);
        final String mediaId = config.optString(MEDIA_ID);

        log(ADAPTER_API, getProviderName() + ": initInterstitial <" + adZoneId + ">", 1);

        // mediaId is checked before zoneId, so when both are blank the error names mediaId.
        if (TextUtils.isEmpty(mediaId)) {
            String error = getProviderName() + ": Empty mediaId";
            smashListener.onInterstitialInitFailed(ErrorBuilder.buildInitFailedError(error, "Interstitial"));
            return;
        }

        if (TextUtils.isEmpty(adZoneId)) {
            String error = getProviderName() + ": Empty zoneId";
            smashListener.onInterstitialInitFailed(ErrorBuilder.buildInitFailedError(error, "Interstitial"));
            return;
        }

        // Shares the init-once guard with initRewardedVideo, so whichever format initializes first
        // starts the SDK.
        if (mDidCallInitSdk.compareAndSet(false, true)) {
            initSdk(activity, mediaId); // init the sdk once
        }
        // Success is reported straight after the init call, without waiting for onInitialized. Ad
        // readiness comes later through loadInterstitial or onChangedCanShow.
        smashListener.onInterstitialInitSuccess();
    }

    @Override
    public synchronized void loadInterstitial(JSONObject config, InterstitialSmashListener smashListener) {
        if (smashListener == null || config == null) {
            log(IronSourceTag.INTERNAL, getProviderName() + ": loadInterstitial error - null parameters", 3);
            return;
        }

        final String adZoneId = config.optString(ZONE_ID);
        // Registration happens before the blank check and replaces any earlier listener for this
        // zone. Callbacks for this zone will go here unless a rewarded listener is also registered
        // for it.
        mZoneIDToISListenerMap.put(adZoneId, smashListener);
        if (TextUtils.isEmpty(adZoneId)) {
            String error = "empty zoneId";
            log(INTERNAL, getProviderName() + ": loadInterstitial error - " + error, 3);
            smashListener.onInterstitialAdLoadFailed(ErrorBuilder.buildLoadFailedError(error));
            return;
        }

        log(ADAPTER_API, getProviderName() + ": loadInterstitial <" + adZoneId + ">", 0);

        // if zone already received status or init failed, report the ad state now
        if (mZoneReceivedFirstStatus.contains(adZoneId) || mDidInitFail.get()) {

            boolean isAdReady = MaioAds.canShow(adZoneId);
            if (isAdReady) {
                smashListener.onInterstitialAdReady();
            } else {
                String error = getProviderName() + ": failed to cache ad";
                // A zone that has a status but cannot show yet is reported as a load failure
                // immediately, not left waiting.
                smashListener.onInterstitialAdLoadFailed(ErrorBuilder.buildInitFailedError(error, "Interstitial"));
            }
        } else {
            log(ADAPTER_API, getProviderName() + ": loadInterstitial, waiting for instance init to complete", 0);
        }
    }

    @Override
    public synchronized void showInterstitial(JSONObject config, InterstitialSmashListener smashListener) {
        if (config == null) {
            log(IronSourceTag.INTERNAL, getProviderName() + ": showInterstitial error - null parameters", 3);
            return;
        }

        final String adZoneId = config.optString(ZONE_ID);
        if (TextUtils.isEmpty(adZoneId)) {
            log(IronSourceTag.INTERNAL, getProviderName() + ": showInterstitial error - empty zoneId", 3);
            if (smashListener != null) {
                smashListener.onInterstitialAdShowFailed(ErrorBuilder.buildNoAdsToShowError("Interstitial"));
            }
            return;
        }

        log(ADAPTER_API, getProviderName() + ": showInterstitial <" + adZoneId + ">", 0);

        // if ready to show
        if (MaioAds.canShow(adZoneId)) {
            // Yes - show it.
            MaioAds.show(adZoneId);

        } else if (smashListener != null) { // ad not available
            smashListener.onInterstitialAdShowFailed(ErrorBuilder.buildNoAdsToShowError("Interstitial"));
        }
    }

    @Override
    public synchronized boolean isInterstitialReady(JSONObject config) {
        // Consults only the SDK, not the listener map, so a zone never passed to loadInterstitial
        // can still report true.
        final String adZoneId = config.optString(ZONE_ID);

        if (TextUtils.isEmpty(adZoneId)) {
            return false;
        } else {
            return MaioAds.canShow(adZoneId);
        }
    }
    //endregion

    //region callback method
    private MaioAdsListener createMaioAdsListener() {
        // The synchronized methods of this anonymous class lock the listener object, not the
        // adapter. onOpenAd, onStartedAd, onFinishedAd, onClosedAd and onClickedAd take no lock.
        return new MaioAdsListener() {

            @Override
            public synchronized void onInitialized() {
                // Only logs; per-zone availability arrives through onChangedCanShow.
                log(ADAPTER_API, getProviderName() + " internal onInitialized", 0);
            }

            @Override
            public synchronized void onChangedCanShow(String zoneId, boolean newValue) {
                log(ADAPTER_API, getProviderName() + " onChangedCanShow <" + zoneId + ">: " + newValue, 0);

                // Validate the zoneId.
                if (TextUtils.isEmpty(zoneId)) {
                    return;
                }
                // The zone is marked before dispatch, so any init or load that comes after this
                // point answers at once.
                mZoneReceivedFirstStatus.add(zoneId);

                // Find the corresponding listener.
                final RewardedVideoSmashListener rvListener = mZoneIDToRVListenerMap.get(zoneId);
                if (rvListener != null) {
                    rvListener.onRewardedVideoAvailabilityChanged(newValue);
                } else {
                    final InterstitialSmashListener isListener = mZoneIDToISListenerMap.get(zoneId);
                    if (isListener != null) {
                        // For an interstitial, true maps to ad ready and false to a load failure.
                        // A zone with no registered listener is just recorded.
                        if (newValue) {
                            isListener.onInterstitialAdReady();
                        } else {
                            isListener.onInterstitialAdLoadFailed(ErrorBuilder.buildLoadFailedError("Ad Unavailable"));
                        }
                    }
                }
            }

            @Override
            public void onOpenAd(String zoneId) {
                log(ADAPTER_API, getProviderName() + " onOpenAd <" + zoneId + ">", 0);

                // Validate the zoneId.
                if (TextUtils.isEmpty(zoneId)) {
                    // A blank zone is logged as unknown and the callback ends, so no listener is
                    // notified.
                    reportUnknownZoneId("onOpenAd", zoneId);
                    return;
                }

                // Find the corresponding listener.
                final RewardedVideoSmashListener rvListener = mZoneIDToRVListenerMap.get(zoneId);
                if (rvListener != null) {
                    rvListener.onRewardedVideoAdOpened();
                } else {
                    final InterstitialSmashListener isListener = mZoneIDToISListenerMap.get(zoneId);
                    if (isListener != null) {
                        isListener.onInterstitialAdOpened();
                    }
                }
            }

            @Override
            public void onStartedAd(String zoneId) {
                log(ADAPTER_API, getProviderName() + " onStartedAd <" + zoneId + ">", 0);

                // Validate the zoneId.
                if (TextUtils.isEmpty(zoneId)) {
                    reportUnknownZoneId("onStartedAd", zoneId);
                    return;
                }

                // Find the corresponding listener.
                final RewardedVideoSmashListener rvListener = mZoneIDToRVListenerMap.get(zoneId);
                if (rvListener != null) {
                    rvListener.onRewardedVideoAdStarted();
                } else {
                    final InterstitialSmashListener isListener = mZoneIDToISListenerMap.get(zoneId);
                    if (isListener != null) {
                        // For an interstitial, the start of playback is what counts as a
                        // successful show.
                        isListener.onInterstitialAdShowSucceeded();
                    }
                }
            }

            @Override
            public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) {

                // Validate the zoneId.
                if (TextUtils.isEmpty(zoneId)) {
                    reportUnknownZoneId("onFinishedAd", zoneId);
                    return;
                }
                // Logs through the logger manager directly, not through the adapter's log helper.
                IronSourceLoggerManager.getLogger().log(ADAPTER_API, "onFinishedAd(zoneId: " + zoneId + ")", 1);

                // A skipped ad grants no reward and sends no availability update or ended event. A
                // completed ad notifies only a rewarded listener; an interstitial zone gets
                // nothing here.
                if (skipped) {
                    log(ADAPTER_API, getProviderName() + " onFinishAd: ad skipped <" + zoneId + ">", 1);
                } else {
                    // Find the corresponding listener.
                    final RewardedVideoSmashListener rvListener = mZoneIDToRVListenerMap.get(zoneId);
                    if (rvListener != null) {
                        // Availability is refreshed first, then the reward is sent, then the ended
                        // event.
                        rvListener.onRewardedVideoAvailabilityChanged(MaioAds.canShow(zoneId));
                        rvListener.onRewardedVideoAdRewarded();
                        rvListener.onRewardedVideoAdEnded();
                    }
                }
            }

            @Override
            public void onClosedAd(String zoneId) {
                // Close is forwarded whether or not the ad was skipped.
                log(ADAPTER_API, getProviderName() + " onClosedAd <" + zoneId + ">", 0);

                // Validate the zoneId.
                if (TextUtils.isEmpty(zoneId)) {
                    reportUnknownZoneId("onClosedAd", zoneId);
                    return;
                }

                // Find the corresponding listener.
                final RewardedVideoSmashListener rvListener = mZoneIDToRVListenerMap.get(zoneId);
                if (rvListener != null) {
                    rvListener.onRewardedVideoAdClosed();
                } else {
                    final InterstitialSmashListener isListener = mZoneIDToISListenerMap.get(zoneId);
                    if (isListener != null) {
                        isListener.onInterstitialAdClosed();
                    }
                }
            }

            @Override
            public void onClickedAd(String zoneId) {

                // Validate the zoneId.
                if (TextUtils.isEmpty(zoneId)) {
                    reportUnknownZoneId("onClickedAd", zoneId);
                    return;
                }
                // Unlike the other callbacks, this one logs only after the zone has passed
                // validation.
                log(ADAPTER_API, getProviderName() + " onClickedAd <" + zoneId + ">", 0);

                // Find the corresponding listener.
                final RewardedVideoSmashListener rvListener = mZoneIDToRVListenerMap.get(zoneId);
                if (rvListener != null) {
                    rvListener.onRewardedVideoAdClicked();
                } else {
                    final InterstitialSmashListener isListener = mZoneIDToISListenerMap.get(zoneId);
                    if (isListener != null) {
                        isListener.onInterstitialAdClicked();
                    }
                }
            }

            @Override
            public synchronized void onFailed(FailNotificationReason reason, String zoneId) {
                // reason is dereferenced directly, so this log call needs a non-null reason.
                log(ADAPTER_API, getProviderName() + " onFailed zoneId:" + zoneId + " reason:" + reason.toString(), 1);

                // An empty zoneId means the SDK init itself failed.
                if (TextUtils.isEmpty(zoneId)) {
                    mDidInitFail.set(true);
                    for (String currentZoneId : mZoneIDToISListenerMap.keySet()) {
                        final InterstitialSmashListener isListener = mZoneIDToISListenerMap.get(currentZoneId);
                        if (isListener != null) {
                            String error = getProviderName() + " reporting onFailed for zoneId:" + currentZoneId + " reason:" + reason.toString();
                            isListener.onInterstitialAdLoadFailed(ErrorBuilder.buildInitFailedError(error, "Interstitial"));
                        }
                    }
                    for (String currentZoneId : mZoneIDToRVListenerMap.keySet()) {
                        final RewardedVideoSmashListener rvListener = mZoneIDToRVListenerMap.get(currentZoneId);
                        if (rvListener != null) {
                            rvListener.onRewardedVideoAvailabilityChanged(false);
                        }
                    }

                } else {
                    // A zone-specific failure counts as the zone's first status, just as
                    // onChangedCanShow does.
                    mZoneReceivedFirstStatus.add(zoneId);
                    final RewardedVideoSmashListener rvListener = mZoneIDToRVListenerMap.get(zoneId);
                    if (rvListener != null) {
                        boolean canShow = MaioAds.canShow(zoneId);
                        // A rewarded listener is told only when the zone cannot show. If canShow
                        // is still true, nothing is sent.
                        if (!canShow) {
                            rvListener.onRewardedVideoAvailabilityChanged(false);
                        }
                    } else {
                        final InterstitialSmashListener isListener = mZoneIDToISListenerMap.get(zoneId);
                        if (isListener != null) {
                            String error = getProviderName() + " onFailed zoneId:" + zoneId + " reason:" + reason.toString();
                            // Interstitial failures for a single zone are reported as load
                            // failures carrying the SDK's reason text.
                            isListener.onInterstitialAdLoadFailed(ErrorBuilder.buildInitFailedError(error, "Interstitial"));
                        }
                    }
                }
            }
        };
    }
    //endregion

    @Override
    public String getVersion() {
        // Returns the adapter's own version string, not the SDK version that getCoreSDKVersion
        // reports.
        return VERSION;
    }
}
