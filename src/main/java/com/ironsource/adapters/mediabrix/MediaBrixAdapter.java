/*
 * Connects ironSource mediation to the MediaBrix SDK for rewarded video and interstitial ads, each
 * tied to one MediaBrix zone read from network settings. The init calls check appId, baseUrl and
 * zone, record the activity and zone, and start the SDK once through initSDK. MediaBrix then
 * reports back to this same object through IAdEventsListener. onStarted finishes startup: it loads
 * the pending rewarded zone and reports interstitial init success, and later init calls check
 * mDidInitSuccess so they can act at once. Ad callbacks are routed by matching the zone string
 * against mActiveRVZone and mActiveISZone, which update readiness flags and notify either the
 * active smash listener or every registered one.
 */
package com.ironsource.adapters.mediabrix;

import android.app.Activity;
import android.text.TextUtils;

import com.ironsource.mediationsdk.AbstractAdapter;
import com.ironsource.mediationsdk.IntegrationData;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager;
import com.ironsource.mediationsdk.sdk.InterstitialSmashListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoSmashListener;
import com.ironsource.mediationsdk.utils.ErrorBuilder;
import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;

import org.json.JSONObject;

/**
 * The adapter is its own MediaBrix event listener, so one instance receives events for both ad
 * formats. Its flags are written both by mediation calls and by SDK callbacks.
 */
public class MediaBrixAdapter extends AbstractAdapter implements IAdEventsListener {

    // Configuration Constants
    private final String APP_ID = "appId";
    /**
     * These keys are read with optString, which yields an empty string when a key is absent, so a
     * missing key fails the emptiness checks in the init methods.
     */
    private final String BASE_URL = "baseUrl";
    private final String ZONE = "zone";

    // Network Constants
    private final static String VERSION = "4.1.0";
    /**
     * Reported to mediation by getCoreSDKVersion.
     */
    private final static String  CORE_SDK_VERSION = "1.8.2.002";

    // Adapter state
    private Activity mActivity;
    /**
     * Guards initSDK so that MediabrixAPI.initialize runs at most once per adapter, even when both
     * formats initialize.
     */
    private boolean mDidInit = false;
    /**
     * Set by initRewardedVideo. onStarted consumes it to load the rewarded zone and then clears
     * it.
     */
    private boolean mDidInitRV = false;
    /**
     * onStarted consumes this to report init success to the interstitial listeners and then clears
     * it.
     */
    private boolean mDidInitIS = false;
    /**
     * Set only by onStarted. After that, init calls act immediately instead of leaving work for
     * onStarted.
     */
    private boolean mDidInitSuccess = false;
    /**
     * Marks an outstanding interstitial load. onAdReady reports interstitial readiness only while
     * this is true and clears it on the first ready event.
     */
    private boolean mDidCallLoadIS = false;
    /**
     * Returned by isInterstitialReady. It is cleared when the ad is shown.
     */
    private boolean mIsISReady = false;
    /**
     * Returned by isRewardedVideoAvailable. It is set by onAdReady and cleared by
     * showRewardedVideo.
     */
    private boolean mIsRVReady = false;
    /**
     * Stays empty until initRewardedVideo. Callbacks with an empty zone are rejected before
     * matching, so the empty default never routes an event.
     */
    private String mActiveRVZone = "";
    /**
     * Set in loadInterstitial rather than at init, so interstitial zone events arriving before the
     * first load are not routed.
     */
    private String mActiveISZone = "";

    /**
     * Private constructor; instances are created through startAdapter.
     */
    private MediaBrixAdapter(String name) {
        super(name);
    }

    public static MediaBrixAdapter startAdapter(String providerName) {
        return new MediaBrixAdapter(providerName);
    }

    /**
     * Lists the MediaBrix activity and service class names and asks for external-storage write
     * validation, labelled with the adapter version.
     */
    public static IntegrationData getIntegrationData(Activity activity) {
        String agentName = "MediaBrix";
        IntegrationData ret = new IntegrationData(agentName, VERSION);
        ret.activities = new String[]{
                "com.mediabrix.android.service.AdViewActivity",
                "com.mediabrix.android.service.ClickOutActivity"
        };
        ret.validateWriteExternalStorage = true;
        ret.services = new String[]{
                "com.mediabrix.android.service.MediaBrixService"};
        return ret;
    }

    // Adapter version
    @Override
    public String getVersion() {
        return VERSION;
    }

    // Returns the SDK version
    @Override
    public String getCoreSDKVersion() {
        return CORE_SDK_VERSION;
    }

    /**
     * Forwards the resume to MediaBrix and keeps the latest activity, which the later load and
     * show calls use.
     */
    @Override
    public void onResume(Activity activity) {
        MediabrixAPI.getInstance().onResume(activity);
        mActivity = activity;
    }

    /**
     * Pausing does not clear mActivity, so it keeps pointing at the last resumed activity.
     */
    @Override
    public void onPause(Activity activity) {
        MediabrixAPI.getInstance().onPause(activity);
    }

    // Init SDK
    private synchronized void initSDK(Activity activity, JSONObject networkSettings) {
        if (!mDidInit) {
            // The flag is set before initialize is called, so a re-entrant or later call returns
            // without initializing again.
            mDidInit = true;
            boolean isDebugEnabled = false;
            try {
                // Older cores throw NoSuchMethodError here, and in that case debug logging stays
                // off.
                isDebugEnabled = isAdaptersDebugEnabled();
            } catch (NoSuchMethodError e) {
                // Older mediation cores do not provide this method
            }
            MediabrixAPI.setDebug(isDebugEnabled);
            // Passes this adapter as the event listener; successful startup arrives later through
            // onStarted.
            MediabrixAPI.getInstance().initialize(activity,
                    networkSettings.optString(BASE_URL),
                    networkSettings.optString(APP_ID),
                    this);
        }
    }

    // RewardedVideo API
    @Override
    public synchronized void initRewardedVideo(final Activity activity, final String appKey, final String userId,
            JSONObject networkSettings, RewardedVideoSmashListener listener) {

        // All three keys must be non-empty. For example, with no zone the listener is told
        // availability is false and the SDK is not initialized.
        if (!TextUtils.isEmpty(networkSettings.optString(APP_ID)) &&
                !TextUtils.isEmpty(networkSettings.optString(BASE_URL)) &&
                !TextUtils.isEmpty(networkSettings.optString(ZONE))) {

            mActivity = activity;
            mActiveRVZone = networkSettings.optString(ZONE);
            MediabrixAPI.getInstance().onResume(activity);
            mDidInitRV = true;
            // If the SDK has already started because the other format initialized first, the zone
            // is loaded now. Otherwise onStarted loads it once startup completes.
            if (mDidInitSuccess) {
                MediabrixAPI.getInstance().load(activity, networkSettings.optString(ZONE));
            }
            // After the first call this does nothing, so a second format simply shares the running
            // SDK.
            initSDK(activity, networkSettings);
        } else {
            if (listener != null) {
                listener.onRewardedVideoAvailabilityChanged(false);
            }
        }
    }

    /**
     * Rewarded ads load at init and again after each close, so an explicit fetch does nothing.
     */
    @Override
    public void fetchRewardedVideo(JSONObject networkSettings) {
    }

    @Override
    public boolean isRewardedVideoAvailable(JSONObject networkSettings) {
        return mIsRVReady;
    }

    @Override
    public void showRewardedVideo(JSONObject networkSettings, RewardedVideoSmashListener listener) {
        // Stored so that reward, open, close and click callbacks reach the listener that requested
        // this show.
        mActiveRewardedVideoSmash = listener;
        MediabrixAPI.getInstance().show(mActivity, networkSettings.optString(ZONE));
        // Availability is dropped for every listener at show time; the reload in onAdClosed and
        // the following onAdReady raise it again.
        mIsRVReady = false;

        for (RewardedVideoSmashListener rvListener : mAllRewardedVideoSmashes) {
            if (rvListener != null) {
                rvListener.onRewardedVideoAvailabilityChanged(false);
            }
        }
    }

    /**
     * Interstitial API
     */
    @Override
    public synchronized void initInterstitial(final Activity activity, final String appKey, final String userId,
            JSONObject networkSettings, InterstitialSmashListener listener) {

        // If any key is empty, the listener receives an init-failed error built from "Missing
        // params" and the SDK is not started.
        if (!TextUtils.isEmpty(networkSettings.optString(APP_ID)) &&
                !TextUtils.isEmpty(networkSettings.optString(BASE_URL)) &&
                !TextUtils.isEmpty(networkSettings.optString(ZONE))) {
            mActivity = activity;
            MediabrixAPI.getInstance().onResume(activity);
            if (mDidInitSuccess) {
                for (InterstitialSmashListener isListener : mAllInterstitialSmashes) {
                    if (isListener != null) {
                        isListener.onInterstitialInitSuccess();
                    }
                }
            }
            // Makes onStarted report init success to interstitial listeners once startup
            // completes. It is set before initSDK so the flag is already there when onStarted runs.
            mDidInitIS = true;
            initSDK(activity, networkSettings);
        } else {
            if (listener != null) {
                listener.onInterstitialInitFailed(
                        ErrorBuilder.buildInitFailedError("Missing params", "Interstitial"));
            }
        }
    }

    @Override
    public void loadInterstitial(JSONObject networkSettings, InterstitialSmashListener listener) {
        // Marks the load as pending so onAdReady will report the next ready event for this zone.
        mDidCallLoadIS = true;
        mActiveISZone = networkSettings.optString(ZONE);
        // Uses the activity saved at init or resume, because this call receives no activity.
        MediabrixAPI.getInstance().load(mActivity, networkSettings.optString(ZONE));
    }

    @Override
    public void showInterstitial(JSONObject networkSettings, InterstitialSmashListener listener) {
        mActiveInterstitialSmash = listener;
        // Readiness is cleared before showing, so a second show request needs a new load and ready
        // cycle.
        mIsISReady = false;
        MediabrixAPI.getInstance().show(mActivity, networkSettings.optString(ZONE));
    }

    @Override
    public boolean isInterstitialReady(JSONObject networkSettings) {
        return mIsISReady;
    }

    @Override
    public void onAdRewardConfirmation(String zone) {
        IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, "onAdRewardConfirmation", 1);
        if (TextUtils.isEmpty(zone)) {
            IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, "onAdRewardConfirmation : Mediabrix return empty string", 2);
        } else {
            if (zone.equals(mActiveRVZone)) {
                if (mActiveRewardedVideoSmash != null) {
                    mActiveRewardedVideoSmash.onRewardedVideoAdRewarded();
                }
            }
        }
    }

    @Override
    public void onAdClosed(String zone) {
        IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, "onAdClosed", 1);
        if (TextUtils.isEmpty(zone)) {
            IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, "onAdClosed : Mediabrix return empty string", 2);
        } else {

            if (zone.equals(mActiveRVZone)) {
                if (mActiveRewardedVideoSmash != null) {
                    mActiveRewardedVideoSmash.onRewardedVideoAdClosed();
                }
                // After a rewarded close the same zone is reloaded, so availability can return
                // through onAdReady. Interstitials instead wait for a new loadInterstitial.
                MediabrixAPI.getInstance().load(mActivity, mActiveRVZone);
            } else if (zone.equals(mActiveISZone)) {
                if (mActiveInterstitialSmash != null) {
                    mActiveInterstitialSmash.onInterstitialAdClosed();
                }
            }
            // Called after any close with a non-empty zone, matched or not.
            MediabrixAPI.getInstance().onResume(mActivity);
        }
    }

    @Override
    public void onAdReady(String zone) {
        IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, "onAdReady : " + zone, 1);
        if (TextUtils.isEmpty(zone)) {
            IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, "onAdReady : Mediabrix return empty string", 2);
        } else {
            // When the two zones are the same string, this rewarded branch takes precedence. For
            // example, with rewarded zone "a" and interstitial zone "b", onAdReady("b") after a
            // load sets mIsISReady and clears the pending flag, and a second onAdReady("b")
            // without a new load does nothing.
            if (zone.equals(mActiveRVZone)) {
                mIsRVReady = true;
                for (RewardedVideoSmashListener listener : mAllRewardedVideoSmashes) {
                    if (listener != null) {
                        listener.onRewardedVideoAvailabilityChanged(true);
                    }
                }
            } else if (zone.equals(mActiveISZone)) {
                if (mDidCallLoadIS) {
                    mDidCallLoadIS = false;
                    mIsISReady = true;
                    for (InterstitialSmashListener listener : mAllInterstitialSmashes) {
                        if (listener != null) {
                            listener.onInterstitialAdReady();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAdUnavailable(String zone) {
        IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, "onAdUnavailable", 1);
        if (TextUtils.isEmpty(zone)) {
            IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, "onAdUnavailable : Mediabrix return empty string", 2);
        } else {
            // Rewarded listeners are told the ad is unavailable, while every interstitial listener
            // receives a load-failed error.
            if (zone.equals(mActiveRVZone)) {
                for (RewardedVideoSmashListener listener : mAllRewardedVideoSmashes) {
                    if (listener != null) {
                        listener.onRewardedVideoAvailabilityChanged(false);
                    }
                }
            } else if (zone.equals(mActiveISZone)) {
                for (InterstitialSmashListener listener : mAllInterstitialSmashes) {
                    if (listener != null) {
                        listener.onInterstitialAdLoadFailed(ErrorBuilder.buildLoadFailedError("Ad Unavailable"));
                    }
                }
            }
        }
    }

    /**
     * The zone argument is not examined here. Startup completion is treated as global for both
     * formats.
     */
    @Override
    public void onStarted(String zone) {
        IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, "onStarted", 1);
        if (mDidInitRV) {
            MediabrixAPI.getInstance().load(mActivity, mActiveRVZone);
            mDidInitRV = false;
        }
        if (mDidInitIS) {
            for (InterstitialSmashListener isListener : mAllInterstitialSmashes) {
                if (isListener != null) {
                    isListener.onInterstitialInitSuccess();
                }
            }
            mDidInitIS = false;
        }
        // Set after the pending work is done, so init calls made from now on act immediately.
        mDidInitSuccess = true;
    }

    @Override
    public void onAdShown(String zone) {
        IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, "onAdShown", 1);
        if (TextUtils.isEmpty(zone)) {
            IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, "onAdShown : Mediabrix return empty string", 2);
        } else {
            if (zone.equals(mActiveRVZone)) {
                if (mActiveRewardedVideoSmash != null) {
                    mActiveRewardedVideoSmash.onRewardedVideoAdOpened();
                }
            } else if (zone.equals(mActiveISZone)) {
                // For interstitials, one shown event reports both opened and show succeeded.
                if (mActiveInterstitialSmash != null) {
                    mActiveInterstitialSmash.onInterstitialAdOpened();
                    mActiveInterstitialSmash.onInterstitialAdShowSucceeded();
                }
            }
        }
    }

    @Override
    public void onAdClicked(String zone) {
        IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, "onAdClicked", 1);
        if (TextUtils.isEmpty(zone)) {
            IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, "onAdClicked : Mediabrix return empty string", 2);
        } else {
            // Unlike the other callbacks, the interstitial zone is checked first, so if both zones
            // are the same string the click goes to the interstitial listener.
            if (zone.equals(mActiveISZone)) {
                if (mActiveInterstitialSmash != null) {
                    mActiveInterstitialSmash.onInterstitialAdClicked();
                }
            } else if (zone.equals(mActiveRVZone)) {
                if (mActiveRewardedVideoSmash != null) {
                    mActiveRewardedVideoSmash.onRewardedVideoAdClicked();
                }
            }
        }
    }
}
