/*
 * Connects a mediation layer's rewarded-video and interstitial calls to one shared HyprMX SDK
 * instance, using the placement id that each call's JSON carries under propertyId. The first init
 * call of either ad type starts SDK initialization, and it does so only once, on the main thread.
 * Placements registered before initialization finishes are kept per id and handled in bulk by the
 * completion or failure callback. Inits that arrive later act at once on the recorded outcome. SDK
 * placements are cached per ad type, and two inner listener classes turn placement events into
 * smash-listener callbacks and per-placement availability flags, which isRewardedVideoAvailable
 * and isInterstitialReady read.
 */
package com.ironsource.adapters.hyprmx;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXErrors;
import com.hyprmx.android.sdk.core.HyprMXIf;
import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.PlacementListener;
import com.hyprmx.android.sdk.placement.RewardedPlacementListener;
import com.ironsource.mediationsdk.AbstractAdapter;
import com.ironsource.mediationsdk.IntegrationData;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager;
import com.ironsource.mediationsdk.sdk.InterstitialSmashListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoSmashListener;
import com.ironsource.mediationsdk.utils.ErrorBuilder;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class HyprMXAdapter extends AbstractAdapter {

    private static final String VERSION = "4.1.2";
    private static final String GitHash = "2cbeb419b";

    /**
     * These keys are read from the provider JSON and from the adapter's own preferences file. The
     * propertyId value is the placement id that keys every map below.
     */
    private final String KEY_PROPERTY_ID = "propertyId";
    private final String KEY_DISTRIBUTOR_ID = "distributorId";
    private final String KEY_HYPRMX_PREFS = "hyprmx_prefs";
    private final String KEY_HYPRMX_USER_ID = "hyprUserId";

    /**
     * Smash listeners per placement id, filled by the init methods. Init outcomes and placement
     * events find listeners only through these maps, so a placement that was never inited gets no
     * callbacks.
     */
    private ConcurrentHashMap<String, RewardedVideoSmashListener> mPlacementIdToRvSmashListener;
    private ConcurrentHashMap<String, InterstitialSmashListener> mPlacementIdToIsSmashListener;
    /**
     * SDK placements per id, stored only once initialization has succeeded. Fetch, load and show
     * act only when an entry exists here.
     */
    private ConcurrentHashMap<String, Placement> mPlacementIdRvAd;
    private ConcurrentHashMap<String, Placement> mPlacementIdIsAd;
    /**
     * Last known availability per placement, set by listener events and cleared after each show
     * attempt. A missing entry reads as not available.
     */
    private ConcurrentHashMap<String, Boolean> mInterstitialAdsAvailability;
    private ConcurrentHashMap<String, Boolean> mRvAdsAvailability;
    /**
     * Consent recorded at any time; initialize receives the value current when it runs, and the
     * completion callback pushes it again when it is known.
     */
    private ConsentStatus mConsent = ConsentStatus.CONSENT_STATUS_UNKNOWN;
    /**
     * The first flag makes initialize run once, the second gives the outcome, and the third tells
     * a pending init from a finished one; both callbacks set finished and succeeded together under
     * the adapter lock.
     */
    private AtomicBoolean mDidCallInitSdk;
    private AtomicBoolean mDidInitSucceed;
    private AtomicBoolean mDidInitFinished;

    /**
     * Instances come only from startAdapter. All three flags start false, so the first init call
     * of either ad type starts SDK initialization.
     */
    private HyprMXAdapter(String providerSettings) {
        super(providerSettings);

        mPlacementIdToRvSmashListener = new ConcurrentHashMap<>();
        mPlacementIdToIsSmashListener = new ConcurrentHashMap<>();
        mPlacementIdRvAd = new ConcurrentHashMap<>();
        mPlacementIdIsAd = new ConcurrentHashMap<>();
        mInterstitialAdsAvailability = new ConcurrentHashMap<>();
        mRvAdsAvailability = new ConcurrentHashMap<>();

        mDidCallInitSdk = new AtomicBoolean();
        mDidInitSucceed = new AtomicBoolean();
        mDidInitFinished = new AtomicBoolean();
        mDidInitSucceed.set(false);
        mDidCallInitSdk.set(false);
        mDidInitFinished.set(false);
    }

    public static HyprMXAdapter startAdapter(String providerSettings) {
        return new HyprMXAdapter(providerSettings);
    }

    public static IntegrationData getIntegrationData(Activity activity) {
        return new IntegrationData("HyprMX", VERSION);
    }

    /**
     * A fixed SDK version string, which getCoreSDKVersion also returns; getVersion reports the
     * adapter's own version instead.
     */
    public static String getAdapterSDKVersion() {
        return "5.0.1";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public String getCoreSDKVersion() {
        return getAdapterSDKVersion();
    }

    @Override
    protected synchronized void setConsent(boolean consent) {
        // The value is always stored. It reaches the SDK here only after a successful init; before
        // that, initialize takes mConsent and initializationComplete calls this method again.
        mConsent = consent ? ConsentStatus.CONSENT_GIVEN : ConsentStatus.CONSENT_DECLINED;
        if (mDidInitSucceed.get()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public synchronized void run() {
                    log("setConsent " + consent);
                    HyprMX.INSTANCE.setConsentStatus(mConsent);
                }
            });
        }
    }

    // region Rewarded Video API
    @Override
    public synchronized void initRewardedVideo(final Activity activity, final String s, final String s1, final JSONObject jsonObject, final RewardedVideoSmashListener rewardedVideoSmashListener) {
        String distributorId = jsonObject.optString(KEY_DISTRIBUTOR_ID);
        final String placementId = jsonObject.optString(KEY_PROPERTY_ID);

        // Same id across launches because getUserId persists it; empty only if preferences access
        // threw.
        final String userId = getUserId(activity);

        // A missing value, for example JSON without distributorId where optString yields "", ends
        // the call with availability false. Nothing is registered and no SDK init starts.
        if (TextUtils.isEmpty(distributorId) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(placementId)) {
            IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, getProviderName() + " initRewardedVideo error: null parameters", 3);
            rewardedVideoSmashListener.onRewardedVideoAvailabilityChanged(false);
            return;
        }

        log("initRewardedVideo with distributorId <" + distributorId + ">, userId <" + userId + "> placementId <" + placementId + ">");
        // Registering before initSDK matters: while init is pending, the completion callback walks
        // this map and loads every placement in it.
        mPlacementIdToRvSmashListener.put(placementId, rewardedVideoSmashListener);
        // Only the first call from either ad type starts initialization, so its distributorId and
        // userId are the ones the SDK receives.
        initSDK(activity, userId, distributorId);

        // If init has not finished yet, which includes the call that just posted it, nothing more
        // happens here and the callbacks serve this placement. After success the placement loads
        // at once; after failure, availability false is reported.
        if (mDidInitFinished.get()) {
            if (mDidInitSucceed.get()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public synchronized void run() {
                        // Each call asks the SDK for the placement and overwrites the cached entry
                        // and its listener, so a repeated init for the same id rebinds it.
                        Placement ad = HyprMX.INSTANCE.getPlacement(placementId);
                        ad.setPlacementListener(new HyperMxRvPlacementListener(placementId));
                        mPlacementIdRvAd.put(placementId, ad);

                        log("loadAd placementId <" + placementId + ">");
                        ad.loadAd();
                    }
                });
            } else {
                rewardedVideoSmashListener.onRewardedVideoAvailabilityChanged(false);
            }
        }
    }

    @Override
    public synchronized void fetchRewardedVideo(JSONObject jsonObject) {
        final String placementId = jsonObject.optString(KEY_PROPERTY_ID);
        log("fetchRewardedVideo", placementId, IronSourceLogger.IronSourceTag.ADAPTER_API);
        // A reload happens only when a placement was cached by a successful init. A registered id
        // without one, because init is pending or failed, gets availability false, and an unknown
        // id is ignored.
        if (mPlacementIdRvAd.containsKey(placementId)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public synchronized void run() {
                    log("loadAd placementId <" + placementId + ">");
                    mPlacementIdRvAd.get(placementId).loadAd();
                }
            });
        } else if (mPlacementIdToRvSmashListener.containsKey(placementId)) {
            mPlacementIdToRvSmashListener.get(placementId).onRewardedVideoAvailabilityChanged(false);
        }
    }

    @Override
    public synchronized void showRewardedVideo(final JSONObject jsonObject, final RewardedVideoSmashListener rewardedVideoSmashListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public synchronized void run() {
                // The id is read inside the runnable, so the lookup and the show both happen on
                // the main thread.
                String placementId = jsonObject.optString(KEY_PROPERTY_ID);
                log("showRewardedVideo", placementId, IronSourceLogger.IronSourceTag.ADAPTER_API);
                Placement ad = mPlacementIdRvAd.get(placementId);
                log("showAd placementId <" + placementId + ">");
                // The SDK's own isAdAvailable decides here, not the cached flag.
                if (ad != null && ad.isAdAvailable()) {
                    ad.showAd();
                } else {
                    IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, getProviderName() + " showRewardedVideo error: video is not available", 3);
                    rewardedVideoSmashListener.onRewardedVideoAdShowFailed(ErrorBuilder.buildNoAdsToShowError("Rewarded Video"));
                }
                // After every show attempt, successful or not, availability is reported and
                // recorded as false. isRewardedVideoAvailable then stays false until onAdAvailable
                // sets the flag again.
                rewardedVideoSmashListener.onRewardedVideoAvailabilityChanged(false);
                mRvAdsAvailability.put(placementId, false);
            }
        });
    }

    @Override
    public synchronized boolean isRewardedVideoAvailable(JSONObject jsonObject) {
        String placementId = jsonObject.optString(KEY_PROPERTY_ID);
        // containsKey guards against unboxing a null. Both an absent entry and false give false.
        return mRvAdsAvailability.containsKey(placementId) && mRvAdsAvailability.get(placementId);
    }

    //endregion

    //region Interstitial API
    @Override
    public synchronized void initInterstitial(final Activity activity, final String s, final String s1, final JSONObject jsonObject, final InterstitialSmashListener interstitialSmashListener) {
        String distributorId = jsonObject.optString(KEY_DISTRIBUTOR_ID);
        final String placementId = jsonObject.optString(KEY_PROPERTY_ID);

        final String userId = getUserId(activity);

        // Unlike rewarded video, missing values are reported as an init failure through the
        // listener.
        if (TextUtils.isEmpty(distributorId) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(placementId)) {
            IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, getProviderName() + " initInterstitial error: null parameters", 3);
            interstitialSmashListener.onInterstitialInitFailed(ErrorBuilder.buildNoAdsToShowError("Interstitial"));
            return;
        }

        log("initInterstitial with distributorId <" + distributorId + ">, userId <" + userId + "> placementId <" + placementId + ">");
        mPlacementIdToIsSmashListener.put(placementId, interstitialSmashListener);
        initSDK(activity, userId, distributorId);

        if (mDidInitFinished.get()) {
            // On success the placement is created and cached but not loaded. Init success is
            // reported only after the cache entry exists, so a loadInterstitial that follows can
            // find it.
            if (mDidInitSucceed.get()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public synchronized void run() {
                        Placement ad = HyprMX.INSTANCE.getPlacement(placementId);
                        ad.setPlacementListener(new HyperMxISPlacementListener(placementId));
                        mPlacementIdIsAd.put(placementId, ad);
                        interstitialSmashListener.onInterstitialInitSuccess();
                    }
                });
            } else {
                IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, getProviderName() + " mDidInitSucceed failed", 3);
                interstitialSmashListener.onInterstitialInitFailed(ErrorBuilder.buildNoAdsToShowError("Interstitial"));
            }
        }
    }

    @Override
    public synchronized void loadInterstitial(final JSONObject jsonObject, InterstitialSmashListener interstitialSmashListener) {
        final String placementId = jsonObject.optString(KEY_PROPERTY_ID);
        log("loadInterstitial", placementId, IronSourceLogger.IronSourceTag.ADAPTER_API);

        // Loading needs a placement cached by a successful init. Otherwise a load failure goes to
        // the registered listener, if any, and an unknown id is only logged.
        if (mPlacementIdIsAd.containsKey(placementId)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public synchronized void run() {
                    Placement ad = mPlacementIdIsAd.get(placementId);
                    log("loadAd placementId <" + placementId + ">");
                    ad.loadAd();
                }
            });
        } else {
            IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, getProviderName() + "loadInterstitial missing placement " + placementId, 3);
            if (mPlacementIdToIsSmashListener.containsKey(placementId)) {
                mPlacementIdToIsSmashListener.get(placementId).onInterstitialAdLoadFailed(ErrorBuilder.buildNoAdsToShowError("Interstitial"));
            }
        }
    }

    @Override
    public synchronized void showInterstitial(final JSONObject jsonObject, final InterstitialSmashListener interstitialSmashListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public synchronized void run() {
                String placementId = jsonObject.optString(KEY_PROPERTY_ID);
                log("showInterstitial", placementId, IronSourceLogger.IronSourceTag.ADAPTER_API);
                Placement ad = mPlacementIdIsAd.get(placementId);
                log("showAd placementId <" + placementId + ">");
                // Decided by the SDK's isAdAvailable. The listener gets no availability callback
                // here, unlike the rewarded path.
                if (ad != null && ad.isAdAvailable()) {
                    ad.showAd();
                } else {
                    IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, getProviderName() + " showInterstitial error: interstitial is not available", 3);
                    interstitialSmashListener.onInterstitialAdShowFailed(ErrorBuilder.buildNoAdsToShowError("Interstitial"));
                }
                // Cleared after every show attempt, so isInterstitialReady is false until
                // onAdAvailable fires again.
                mInterstitialAdsAvailability.put(placementId, false);
            }
        });
    }

    @Override
    public synchronized boolean isInterstitialReady(JSONObject jsonObject) {
        String placementId = jsonObject.optString(KEY_PROPERTY_ID);
        // The same unboxing guard as isRewardedVideoAvailable: an absent entry or false gives
        // false.
        return mInterstitialAdsAvailability.containsKey(placementId) && mInterstitialAdsAvailability.get(placementId);
    }

    //endregion

    //region privates
    private synchronized void initSDK(final Activity activity, final String userId, final String distributorId) {
        // compareAndSet lets exactly one caller post initialize, even when rewarded and
        // interstitial inits race. Later callers return and rely on the finished and succeeded
        // flags.
        if (mDidCallInitSdk.compareAndSet(false, true)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public synchronized void run() {
                    log("initializing sdk");
                    // Uses the application context, and the consent recorded when the runnable
                    // runs.
                    HyprMX.INSTANCE.initialize(activity.getApplicationContext(), distributorId, userId, mConsent, new HyprMXIf.HyprMXInitializationListener() {
                        @Override
                        public synchronized void initializationComplete() {
                            // The callback method's own synchronized locks the anonymous listener,
                            // so this block takes the adapter lock that the init methods hold. Any
                            // init registered before this block is served here, and any init that
                            // runs afterwards sees finished and serves itself.
                            synchronized (HyprMXAdapter.this) {
                                log("initializationComplete");
                                mDidInitFinished.set(true);
                                mDidInitSucceed.set(true);

                                if (mConsent != ConsentStatus.CONSENT_STATUS_UNKNOWN) {
                                    // mDidInitSucceed is already true, so setConsent now posts the
                                    // stored status to the SDK.
                                    setConsent(mConsent == ConsentStatus.CONSENT_GIVEN);
                                }

                                // Every rewarded placement registered so far is fetched, bound to
                                // a listener, cached and loaded at once.
                                for (String placementId : mPlacementIdToRvSmashListener.keySet()) {
                                    Placement rvAd = HyprMX.INSTANCE.getPlacement(placementId);
                                    rvAd.setPlacementListener(new HyperMxRvPlacementListener(placementId));
                                    mPlacementIdRvAd.put(placementId, rvAd);
                                    log("loadAd placementId <" + placementId + ">");
                                    rvAd.loadAd();
                                }

                                // Interstitial placements are only created here, with no load.
                                // Loading waits for loadInterstitial, which init success may call
                                // at once, so the placement is stored before it is reported.
                                for (String placementId : mPlacementIdToIsSmashListener.keySet()) {
                                    // Interstitial init success is reported only after its
                                    // placement is stored in the cache.
                                    Placement isAd = HyprMX.INSTANCE.getPlacement(placementId);
                                    isAd.setPlacementListener(new HyperMxISPlacementListener(placementId));
                                    mPlacementIdIsAd.put(placementId, isAd);
                                    mPlacementIdToIsSmashListener.get(placementId).onInterstitialInitSuccess();
                                }
                            }
                        }

                        @Override
                        public synchronized void initializationFailed() {
                            synchronized (HyprMXAdapter.this) {
                                log("initializationFailed");
                                // On failure every registered listener is told: rewarded listeners
                                // get availability false, and interstitial listeners get an init
                                // failure.
                                mDidInitFinished.set(true);
                                mDidInitSucceed.set(false);

                                for (RewardedVideoSmashListener rewardedVideoSmashListener : mPlacementIdToRvSmashListener.values()) {
                                    rewardedVideoSmashListener.onRewardedVideoAvailabilityChanged(false);
                                }

                                for (InterstitialSmashListener interstitialSmashListener : mPlacementIdToIsSmashListener.values()) {
                                    interstitialSmashListener.onInterstitialInitFailed(ErrorBuilder.buildNoAdsToShowError("Interstitial"));
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    private synchronized void log(String message) {
        // Both helpers prefix the provider name. The three-argument form adds the value in angle
        // brackets, so ("fetchRewardedVideo", "p1", tag) logs "<provider>: fetchRewardedVideo
        // <p1>".
        IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.ADAPTER_API, getProviderName() + ": " + message, 1);
    }

    private synchronized void log(String message, String value, IronSourceLogger.IronSourceTag tag) {
        IronSourceLoggerManager.getLogger().log(tag, getProviderName() + ": " + message + " <" + value + ">", 1);
    }

    private String getUserId(Context context) {
        String userId = "";

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_HYPRMX_PREFS, Context.MODE_PRIVATE);
            // The first run finds no stored value, makes a random UUID and saves it; later runs
            // return the saved one.
            userId = sharedPreferences.getString(KEY_HYPRMX_USER_ID, null);
            if (userId == null) {
                userId = UUID.randomUUID().toString();

                // apply writes in the background, and the new id is returned without waiting for
                // that write.
                sharedPreferences.edit().putString(KEY_HYPRMX_USER_ID, userId).apply();
            }
        } catch (Exception e) {
            // ignore and return the user id obtained so far (empty by default)
        }

        return userId;
    }
    //endregion

    //region Inner Classes
    private class HyperMxRvPlacementListener implements RewardedPlacementListener {

        /**
         * Each listener is bound to one placement id and looks up the current smash listener by id
         * when an event arrives, so a listener registered by a later init is the one that gets
         * called.
         */
        private String mPlacementId;

        HyperMxRvPlacementListener(String placementId) {
            mPlacementId = placementId;
        }

        @Override
        public void onAdStarted(@NotNull Placement placement) {
            log("RV onAdStarted", mPlacementId, IronSourceLogger.IronSourceTag.ADAPTER_CALLBACK);
            if (mPlacementIdToRvSmashListener.containsKey(mPlacementId)) {
                mPlacementIdToRvSmashListener.get(mPlacementId).onRewardedVideoAdOpened();
            }
        }

        @Override
        public void onAdClosed(@NotNull Placement placement, boolean hasReward) {
            log("RV onAdClosed", mPlacementId, IronSourceLogger.IronSourceTag.ADAPTER_CALLBACK);
            if (mPlacementIdToRvSmashListener.containsKey(mPlacementId)) {
                mPlacementIdToRvSmashListener.get(mPlacementId).onRewardedVideoAdClosed();
            }
        }

        @Override
        public void onAdRewarded(Placement placement, String rewardName, int rewardValue) {
            log("RV onAdRewarded", mPlacementId, IronSourceLogger.IronSourceTag.ADAPTER_CALLBACK);
            if (mPlacementIdToRvSmashListener.containsKey(mPlacementId)) {
                mPlacementIdToRvSmashListener.get(mPlacementId).onRewardedVideoAdRewarded();
            }
        }

        @Override
        public void onAdAvailable(Placement placement) {
            log("RV onAdAvailable", mPlacementId, IronSourceLogger.IronSourceTag.ADAPTER_CALLBACK);
            if (mPlacementIdToRvSmashListener.containsKey(mPlacementId)) {
                // The available flag is set only for registered placements. onAdNotAvailable
                // clears it in every case.
                mRvAdsAvailability.put(mPlacementId, true);
                mPlacementIdToRvSmashListener.get(mPlacementId).onRewardedVideoAvailabilityChanged(true);
            }
        }

        @Override
        public void onAdNotAvailable(Placement placement) {
            log("RV onAdNotAvailable", mPlacementId, IronSourceLogger.IronSourceTag.ADAPTER_CALLBACK);
            mRvAdsAvailability.put(mPlacementId, false);
            if (mPlacementIdToRvSmashListener.containsKey(mPlacementId)) {
                mPlacementIdToRvSmashListener.get(mPlacementId).onRewardedVideoAvailabilityChanged(false);
            }
        }

        @Override
        public void onAdDisplayError(@NotNull Placement placement, @NotNull HyprMXErrors hyprMXErrors) {
            IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, getProviderName() + "RV onAdDisplayError: " + hyprMXErrors.toString(), 3);
            if (mPlacementIdToRvSmashListener.containsKey(mPlacementId)) {
                mPlacementIdToRvSmashListener.get(mPlacementId).onRewardedVideoAvailabilityChanged(false);
                // Availability false is reported before the show failure. The error code is the
                // ordinal of the SDK error enum constant.
                mPlacementIdToRvSmashListener.get(mPlacementId).onRewardedVideoAdShowFailed(new IronSourceError(hyprMXErrors.ordinal(), getProviderName() + " onAdDisplayError " + placement));
            }
        }
    }

    private class HyperMxISPlacementListener implements PlacementListener {

        private String mPlacementId;

        HyperMxISPlacementListener(String placementId) {
            mPlacementId = placementId;
        }

        @Override
        public void onAdStarted(@NotNull Placement placement) {
            log("IS onAdStarted", mPlacementId, IronSourceLogger.IronSourceTag.ADAPTER_CALLBACK);
            // For interstitials, the SDK's start event maps to both opened and show-succeeded.
            if (mPlacementIdToIsSmashListener.containsKey(mPlacementId)) {
                mPlacementIdToIsSmashListener.get(mPlacementId).onInterstitialAdOpened();
                mPlacementIdToIsSmashListener.get(mPlacementId).onInterstitialAdShowSucceeded();
            }
        }

        @Override
        public void onAdClosed(@NotNull Placement placement, boolean hasReward) {
            log("IS onAdClosed", mPlacementId, IronSourceLogger.IronSourceTag.ADAPTER_CALLBACK);
            if (mPlacementIdToIsSmashListener.containsKey(mPlacementId)) {
                mPlacementIdToIsSmashListener.get(mPlacementId).onInterstitialAdClosed();
            }
        }

        @Override
        public void onAdAvailable(Placement placement) {
            log("IS onAdAvailable", mPlacementId, IronSourceLogger.IronSourceTag.ADAPTER_CALLBACK);
            // Unlike the rewarded listener, this sets the flag even for placements with no
            // registered listener.
            mInterstitialAdsAvailability.put(mPlacementId, true);
            if (mPlacementIdToIsSmashListener.containsKey(mPlacementId)) {
                mPlacementIdToIsSmashListener.get(mPlacementId).onInterstitialAdReady();
            }
        }

        @Override
        public void onAdNotAvailable(Placement placement) {
            log("IS onAdNotAvailable", mPlacementId, IronSourceLogger.IronSourceTag.ADAPTER_CALLBACK);
            mInterstitialAdsAvailability.put(mPlacementId, false);
            if (mPlacementIdToIsSmashListener.containsKey(mPlacementId)) {
                // No ad available is reported to the mediation layer as a load failure.
                mPlacementIdToIsSmashListener.get(mPlacementId).onInterstitialAdLoadFailed(ErrorBuilder.buildLoadFailedError("Interstitial onAdNotAvailable"));
            }
        }

        @Override
        public void onAdDisplayError(@NotNull Placement placement, @NotNull HyprMXErrors hyprMXErrors) {
            IronSourceLoggerManager.getLogger().log(IronSourceLogger.IronSourceTag.INTERNAL, getProviderName() + "IS onAdDisplayError: " + hyprMXErrors.toString(), 3);
            if (mPlacementIdToIsSmashListener.containsKey(mPlacementId)) {
                // The error code is the ordinal of the SDK error enum constant. Availability is
                // not reset here; only showInterstitial and onAdNotAvailable clear it.
                mPlacementIdToIsSmashListener.get(mPlacementId).onInterstitialAdShowFailed(new IronSourceError(hyprMXErrors.ordinal(), getProviderName() + " onAdDisplayError " + placement));
            }
        }
    }
    //endregion
}
