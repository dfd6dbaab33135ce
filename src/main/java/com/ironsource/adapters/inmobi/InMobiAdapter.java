/*
 * Connects the mediation adapter calls to the InMobi SDK for rewarded video, interstitial and
 * banner ads, keyed by the numeric placement ID string in each JSON config. Init calls check the
 * config, store the smash listener for the placement and post a one-time SDK start. The start
 * guard, init state, consent value and waiting-listener set are static, so all adapter instances
 * share them: the first caller starts the SDK, callers during init wait in the set, and later
 * callers are answered at once from the stored state. Loads build a fresh InMobi ad object on the
 * UI thread, either loading plainly with extras or loading a bidding payload, and InMobi event
 * listeners find the stored smash listener by placement to forward each result. Bidding tokens are
 * only returned after init has succeeded.
 */
package com.ironsource.adapters.inmobi;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import com.inmobi.sdk.SdkInitializationListener;
import com.ironsource.mediationsdk.AbstractAdapter;
import com.ironsource.mediationsdk.AdapterUtils;
import com.ironsource.mediationsdk.INetworkInitCallbackListener;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IntegrationData;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.LoadWhileShowSupportState;
import com.ironsource.mediationsdk.logger.IronLog;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerSmashListener;
import com.ironsource.mediationsdk.sdk.InterstitialSmashListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoSmashListener;
import com.ironsource.mediationsdk.utils.ContextProvider;
import com.ironsource.mediationsdk.utils.ErrorBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements INetworkInitCallbackListener so each instance can be put in the shared waiting set
 * and told by InMobiInitListener when the one SDK start finishes. Ad objects and smash listeners
 * are kept per instance, while init state and consent live in static fields.
 */
public class InMobiAdapter extends AbstractAdapter implements INetworkInitCallbackListener {

    // VERSION NAME
    private static final String VERSION = "4.3.9";
    private static final String GitHash = "9a898e189";
    /**
     * Error code that reloadBanner reports when no banner object is stored for the placement it is
     * asked to reload.
     */
    public static int BN_FAILED_TO_RELOAD_ERROR_CODE = 103;
    /* consts */
    private final String ACCOUNT_ID = "accountId";
    /**
     * Config keys read with optString, which gives an empty string for a missing key; that empty
     * value then fails the placement check or the empty-account check in the init methods.
     */
    private final String PLACEMENT_ID = "placementId";
    /* consent value, null until set, then "true" or "false" */
    private static String mConsentCollectingUserData;
    /**
     * Flipped to true by the first init through compareAndSet and never set back in this class, so
     * InMobiSdk.init runs at most once across all instances. setConsent also reads it to decide
     * whether the SDK must be told about a consent change now.
     */
    private static AtomicBoolean mAlreadyInitiated = new AtomicBoolean(false);
    /* INIT STATE */
    private enum InitState {
        INIT_STATE_NONE,
        INIT_STATE_IN_PROGRESS,
        INIT_STATE_SUCCESS,
        INIT_STATE_ERROR
    }
    /**
     * Shared by all instances; the init methods read it right after posting the init runnable, and
     * getBiddingData reads it to decide whether a token may be requested.
     */
    private static InitState mInitState = InitState.INIT_STATE_NONE;
    /* INIT CALLBACK LISTENERS */
    private static HashSet<INetworkInitCallbackListener> initCallbackListeners = new HashSet<>();
    /* RV */
    private ConcurrentHashMap<String, InMobiInterstitial> mPlacementToRewardedVideoAd;
    /**
     * Placement to smash listener for rewarded video. Entries are written at init and only
     * replaced by a later init of the same placement; the InMobi listeners look them up at event
     * time.
     */
    private ConcurrentHashMap<String, RewardedVideoSmashListener> mRewardedVideoPlacementToListenerMap;
    /* IS */
    private ConcurrentHashMap<String, InMobiInterstitial> mPlacementToInterstitialAd;
    private ConcurrentHashMap<String, InterstitialSmashListener> mInterstitialPlacementToListenerMap;
    /* BN */
    private ConcurrentHashMap<String, InMobiBanner> mPlacementToBannerAd;
    private ConcurrentHashMap<String, BannerSmashListener> mBannerPlacementToListenerMap;
    /* PROGRAMMATIC PLACEMENTS */
    private CopyOnWriteArraySet<String> mProgrammaticPlacements;

    /**
     * Private, so startAdapter is the only way to build an instance; each instance starts with
     * empty placement maps.
     */
    private InMobiAdapter(String providerName) {
        super(providerName);
        mPlacementToRewardedVideoAd = new ConcurrentHashMap<>();
        mRewardedVideoPlacementToListenerMap = new ConcurrentHashMap<>();
        mPlacementToInterstitialAd = new ConcurrentHashMap<>();
        mInterstitialPlacementToListenerMap = new ConcurrentHashMap<>();
        mPlacementToBannerAd = new ConcurrentHashMap<>();
        mBannerPlacementToListenerMap = new ConcurrentHashMap<>();
        mProgrammaticPlacements = new CopyOnWriteArraySet<>();
        // Declares load-while-show support per instance, in line with each placement holding its
        // own ad object in the maps.
        mLWSSupportState = LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_INSTANCE;
    }

    @SuppressWarnings("unused")
    public static InMobiAdapter startAdapter(String providerName) {
        // Public factory for the mediation layer; it does no SDK work, init happens later through
        // the init methods.
        return new InMobiAdapter(providerName);
    }

    /**
     * Describes what the integration needs: the InMobi activity that must be declared and one
     * external library given as a class name paired with a label. The activity argument is not
     * read.
     */
    public static IntegrationData getIntegrationData(Activity activity) {
        IntegrationData integrationData = new IntegrationData("InMobi", VERSION);
        String activitiesList[] = {"com.inmobi.ads.rendering.InMobiAdActivity"};
        integrationData.activities = activitiesList;

        ArrayList<Pair<String, String>> mExternalLibraries = new ArrayList<>();
        mExternalLibraries.add(new Pair<>("com.squareup.picasso.Picasso", "picasso:2.71828"));
        integrationData.externalLibs = mExternalLibraries;
        return integrationData;
    }

    // get adapter version
    @Override
    public String getVersion() {
        return VERSION;
    }

    // get adapter core version
    @Override
    public String getCoreSDKVersion() {
        // Asks the InMobi SDK directly; unlike getAdapterSDKVersion, any exception from the SDK
        // propagates to the caller.
        return InMobiSdk.getVersion();
    }

    /**
     * Static variant that swallows any exception from the SDK call and returns null instead of a
     * version string.
     */
    public static String getAdapterSDKVersion() {
        String sdkVersion = null;
        try {
            sdkVersion = InMobiSdk.getVersion();
        } catch (Exception e) { }
        return sdkVersion;
    }

    // gdpr
    @Override
    protected void setConsent(boolean consent) {
        // Stored as the string "true" or "false" in a static field so it reaches every instance
        // and a later init through getConsentObject. If the SDK was already started, the new value
        // is pushed right away; before that, the stored value is simply read when init builds the
        // consent object.
        mConsentCollectingUserData = Boolean.toString(consent);
        if (mAlreadyInitiated.get()) {
            IronLog.ADAPTER_API.info(getProviderName() + " consent = " + consent);
            InMobiSdk.updateGDPRConsent(getConsentObject());
        }
    }

    /**
     * Builds a new map on each call holding a fixed tag and this adapter's version. Plain,
     * non-bidding loads attach it to the ad object, and getBiddingData passes it when requesting a
     * token.
     */
    private Map <String, String> getExtrasMap() {
        Map<String, String> extras = new HashMap<>();
        extras.put("tp", "c_supersonic");
        extras.put("tp-ver", getVersion());
        return extras;
    }

    // init sdk
    private void init(Activity activity, String accountId, JSONObject config) {
        // The first caller wins the compareAndSet and starts the SDK. A caller arriving while the
        // state is IN_PROGRESS only joins the waiting set. A caller arriving after SUCCESS or
        // ERROR does nothing here, and the init method that posted it answers from mInitState
        // instead. The SDK is started with the current active activity from ContextProvider rather
        // than the activity argument.
        if (mAlreadyInitiated.compareAndSet(false, true)) {
            IronLog.ADAPTER_API.verbose(getProviderName() + " initSDK");
            // Set before starting the SDK so any instance reaching init during the wait sees
            // IN_PROGRESS and is added to the waiting set instead of being skipped.
            mInitState = InitState.INIT_STATE_IN_PROGRESS;
            boolean isDebug = false;
            try {
                // When the running mediation core lacks isAdaptersDebugEnabled, the
                // NoSuchMethodError is swallowed and SDK logging stays at NONE.
                isDebug = isAdaptersDebugEnabled();
            } catch (NoSuchMethodError e) { /* handles NoSuchMethodError */ }
            InMobiSdk.setLogLevel(isDebug ? InMobiSdk.LogLevel.DEBUG : InMobiSdk.LogLevel.NONE);
            // Registered before InMobiSdk.init so this instance is already in the set even if the
            // completion callback arrives immediately.
            initCallbackListeners.add(this);
            InMobiSdk.init(ContextProvider.getInstance().getCurrentActiveActivity(), accountId, getConsentObject(), new InMobiInitListener(config));
        } else if (mInitState == InitState.INIT_STATE_IN_PROGRESS) {
            initCallbackListeners.add(this);
        }
    }

    // region Rewarded Video API
    // ---------------------------- Rewarded Video API --------------------------- //
    @Override
    public void initRewardedVideo(String appKey, String userId, JSONObject config, RewardedVideoSmashListener listener) {
        // Non-bidding rewarded video init. Bad input is reported as availability false instead of
        // an init failure, and once the SDK is ready the placement is loaded at once instead of
        // reporting init success.
        IronLog.ADAPTER_API.info(getProviderName() + " <" +  config.optString(PLACEMENT_ID) + ">");
        final String placementId = config.optString(PLACEMENT_ID);
        final String accountId = config.optString(ACCOUNT_ID);

        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null listener <" + config.optString(PLACEMENT_ID) + ">");
            return;
        }

        // Any string Long.parseLong accepts passes; for example "12345" is valid, while "" from a
        // missing key or "abc" is rejected.
        if (!isValidPlacementId(placementId)) {
            final String message = getProviderName() + " failed: invalid placement ID <" + config.optString(PLACEMENT_ID) + ">";
            IronLog.INTERNAL.error(message);
            listener.onRewardedVideoAvailabilityChanged(false);
            return;
        }

        if (TextUtils.isEmpty(accountId)) {
            final String message = getProviderName() + " failed: empty account ID <" + config.optString(PLACEMENT_ID) + ">";
            IronLog.INTERNAL.error(message);
            listener.onRewardedVideoAvailabilityChanged(false);
            return;
        }

        // set listener
        mRewardedVideoPlacementToListenerMap.put(placementId, listener);

        // init InMobi sdk
        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                Activity currentActiveActivity = ContextProvider.getInstance().getCurrentActiveActivity();
                init(currentActiveActivity, accountId, config);
            }
        });

        // Read on the calling thread right after posting, so the runnable may not have run yet. If
        // the state is NONE or IN_PROGRESS nothing is reported here, and the result arrives
        // through onNetworkInitCallbackSuccess or onNetworkInitCallbackFailed.
        if (mInitState == InitState.INIT_STATE_SUCCESS) {
            IronLog.ADAPTER_API.verbose("initRewardedVideo: " + getProviderName() + " load rv " + placementId);
            loadRewardedVideo(placementId, null);
        } else if (mInitState == InitState.INIT_STATE_ERROR) {
            IronLog.ADAPTER_API.verbose("initRewardedVideo - onRewardedVideoAvailabilityChanged(false)");
            listener.onRewardedVideoAvailabilityChanged(false);
        }
    }

    @Override
    public void initRewardedVideoForBidding(String appKey, String userId, JSONObject config, RewardedVideoSmashListener listener) {
        // Bidding rewarded video init. Bad input and a failed SDK start are reported through
        // onRewardedVideoInitFailed, and success only reports init success; loading waits for
        // loadRewardedVideoForBidding with its server data.
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        final String placementId = config.optString(PLACEMENT_ID);
        final String accountId = config.optString(ACCOUNT_ID);

        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null listener <" + config.optString(PLACEMENT_ID) + ">");
            return;
        }
        if (!isValidPlacementId(placementId)) {
            listener.onRewardedVideoInitFailed(ErrorBuilder.buildInitFailedError("invalid placement ID - " + config.optString(PLACEMENT_ID), "Rewarded Video"));
            return;
        }
        if (TextUtils.isEmpty(accountId)) {
            listener.onRewardedVideoInitFailed(ErrorBuilder.buildInitFailedError("empty accountId for placementID" + config.optString(PLACEMENT_ID), "Rewarded Video"));
            return;
        }
        // set listener
        mRewardedVideoPlacementToListenerMap.put(placementId, listener);
        // Must be recorded before the init runnable runs, since onNetworkInitCallbackSuccess
        // checks this set to choose between reporting init success and starting an automatic load.
        mProgrammaticPlacements.add(placementId);

        // init InMobi sdk
        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                Activity currentActiveActivity = ContextProvider.getInstance().getCurrentActiveActivity();
                init(currentActiveActivity, accountId, config);
            }
        });
        if (mInitState == InitState.INIT_STATE_SUCCESS) {
            IronLog.ADAPTER_API.verbose("initRewardedVideo: " + getProviderName() + " load rv " + placementId);
            listener.onRewardedVideoInitSuccess();
        } else if (mInitState == InitState.INIT_STATE_ERROR) {
            IronLog.ADAPTER_API.verbose("initRewardedVideo - onRewardedVideoInitFailed");
            listener.onRewardedVideoInitFailed(ErrorBuilder.buildInitFailedError("inmobi Sdk failed to initiate", "Rewarded Video"));
        }
    }

    @Override
    public void fetchRewardedVideoForAutomaticLoad(JSONObject config, RewardedVideoSmashListener listener) {
        // Starts another plain load for a non-bidding placement; its outcome reaches the listener
        // stored at init for that placement, not the listener passed here.
        final String placementId = config.optString(PLACEMENT_ID);

        IronLog.ADAPTER_API.info(getProviderName() + " <" + placementId + ">");
        loadRewardedVideo(placementId, null);
    }

    @Override
    public void loadRewardedVideoForBidding(JSONObject config, RewardedVideoSmashListener listener, String serverData) {
        // Forwards the bidding payload to loadRewardedVideo; load results go to the listener
        // stored at init for the placement.
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");

        final String placementId = config.optString(PLACEMENT_ID);

        loadRewardedVideo(placementId, serverData);
    }

    @Override
    public boolean isRewardedVideoAvailable(JSONObject config) {
        // True only when an ad object was stored for the placement and the SDK reports it ready;
        // before the first load the map has no entry, so the answer is false.
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");

        final String placementId = config.optString(PLACEMENT_ID);
        InMobiInterstitial inMobiRewardedVideo = mPlacementToRewardedVideoAd.get(placementId);
        return inMobiRewardedVideo != null && inMobiRewardedVideo.isReady();
    }

    @Override
    public void showRewardedVideo(JSONObject config, RewardedVideoSmashListener listener) {
        final String placementId = config.optString(PLACEMENT_ID);

        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null listener <" + config.optString(PLACEMENT_ID) + ">");
            return;
        }
        if (!isValidPlacementId(placementId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null placementId <" + config.optString(PLACEMENT_ID) + ">");
            listener.onRewardedVideoAvailabilityChanged(false);
            return;
        }
        final InMobiInterstitial inMobiRewardedVideo = mPlacementToRewardedVideoAd.get(placementId);
        if (inMobiRewardedVideo == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null inMobiRewardedVideo <" + config.optString(PLACEMENT_ID) + ">");
            listener.onRewardedVideoAdShowFailed(ErrorBuilder.buildGenericError("Rewarded Video"));
            listener.onRewardedVideoAvailabilityChanged(false);
            return;
        }
        if (!inMobiRewardedVideo.isReady()) {
            IronLog.INTERNAL.error(getProviderName() + " failed: InMobi ad isn't ready <" + config.optString(PLACEMENT_ID) + ">");
            listener.onRewardedVideoAdShowFailed(ErrorBuilder.buildGenericError("Rewarded Video"));
            listener.onRewardedVideoAvailabilityChanged(false);
            return;
        }
        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                IronLog.ADAPTER_API.verbose("show InMobi ad with placementId: " + placementId);
                inMobiRewardedVideo.show();
            }
        });
    }

    /**
     * Each call builds a new ad object and replaces the stored one, so isRewardedVideoAvailable
     * and showRewardedVideo always act on the latest load. The event listener is bound to the
     * placement string, not to the ad object.
     */
    private void loadRewardedVideo(final String placement, final String serverData) {
        IronLog.ADAPTER_API.verbose("loadRewardedVideo with placement id: " + placement);
        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                IronLog.ADAPTER_API.verbose("create InMobi ad with placementId: " + placement);
                // The string is parsed again here because the SDK constructor takes the placement
                // as a Long.
                Long placementId = Long.parseLong(placement);
                InMobiInterstitial inMobiRewardedVideo = new InMobiInterstitial(ContextProvider.getInstance().getCurrentActiveActivity(), placementId, new InMobiRewardedVideoListener(placement));
                mPlacementToRewardedVideoAd.put(placement, inMobiRewardedVideo);

                IronLog.ADAPTER_API.verbose("loadRewardedVideo InMobi ad with placementId: " + placement);
                // A null serverData means a plain load, which gets the extras map; otherwise
                // serverData is the bidding payload, passed as UTF-8 bytes without extras.
                if (serverData == null) {
                    inMobiRewardedVideo.setExtras(getExtrasMap());
                    inMobiRewardedVideo.load();
                } else {
                    try {
                        inMobiRewardedVideo.load(serverData.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        IronSourceError adapterError = ErrorBuilder.buildLoadFailedError("Rewarded Video",
                                getProviderName(), "Couldn't parse server data for placementId = " + placement);
                        if (mRewardedVideoPlacementToListenerMap.containsKey(placement)) {
                            mRewardedVideoPlacementToListenerMap.get(placement).onRewardedVideoLoadFailed(adapterError);
                        }
                    }
                }
            }
        });
    }

    @Override
    public Map<String, Object> getRewardedVideoBiddingData(JSONObject config) {
        // Rewarded video, interstitial and banner all return the same token map; the config
        // argument is not consulted.
        return getBiddingData();
    }
    // endregion

    // region Interstitial API
    // --------------------------- Interstitial API ------------------------------- //
    @Override
    public void initInterstitial(String appKey, String userId, JSONObject config, InterstitialSmashListener listener) {
        // Non-bidding and bidding interstitial init share one internal path, so both behave
        // identically.
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        initInterstitialInternal(config, listener);
    }

    @Override
    public void initInterstitialForBidding(String appKey, String userId, JSONObject config, InterstitialSmashListener listener) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        initInterstitialInternal(config, listener);
    }

    /**
     * Checks the listener, the placement ID and the account ID in that order, reporting the last
     * two through onInterstitialInitFailed. It then stores the listener, posts the shared init,
     * and answers at once only if the init state is already SUCCESS or ERROR.
     */
    private void initInterstitialInternal(JSONObject config, InterstitialSmashListener listener) {
        final String placementId = config.optString(PLACEMENT_ID);
        final String accountId = config.optString(ACCOUNT_ID);

        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null listener <" + config.optString(PLACEMENT_ID) + ">");
            return;
        }
        if (!isValidPlacementId(placementId)) {
            final String message = getProviderName() + " failed: invalid placement ID <" + config.optString(PLACEMENT_ID) + ">";
            IronLog.INTERNAL.error(message);
            listener.onInterstitialInitFailed(ErrorBuilder.buildInitFailedError("Invalid placement Id", "Interstitial"));
            return;
        }
        if (TextUtils.isEmpty(accountId)) {
            final String message = getProviderName() + " failed: empty account ID <" + config.optString(PLACEMENT_ID) + ">";
            IronLog.INTERNAL.error(message);
            listener.onInterstitialInitFailed(ErrorBuilder.buildInitFailedError(" Empty account ID", "Interstitial"));
            return;
        }

        // set listener
        mInterstitialPlacementToListenerMap.put(placementId, listener);

        // init InMobi sdk
        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                Activity currentActiveActivity = ContextProvider.getInstance().getCurrentActiveActivity();
                init(currentActiveActivity, accountId, config);
            }
        });

        // If init is still NONE or IN_PROGRESS, nothing is reported here; the answer comes later
        // from the network init callbacks.
        if (mInitState == InitState.INIT_STATE_SUCCESS) {
            IronLog.ADAPTER_API.info(getProviderName() + "onInterstitialInitSuccess with placementId:" + placementId);
            listener.onInterstitialInitSuccess();
        } else if (mInitState == InitState.INIT_STATE_ERROR) {
            IronLog.ADAPTER_API.info(getProviderName() + "onInterstitialInitFailed with placementId:" + placementId);
            listener.onInterstitialInitFailed(ErrorBuilder.buildInitFailedError("Init Failed", "Interstitial"));
        }
    }

    @Override
    public void loadInterstitial(JSONObject config, InterstitialSmashListener listener) {
        // Plain interstitial load: a null server data value makes loadInterstitialInternal attach
        // extras and load without a bidding payload.
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        loadInterstitialInternal(config, listener, null);
    }

    @Override
    public void loadInterstitialForBidding(JSONObject config, InterstitialSmashListener listener, String serverData) {
        // Bidding interstitial load: the server data is passed on as the payload for the ad
        // object.
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        loadInterstitialInternal(config, listener, serverData);
    }

    /**
     * Only the listener and placement ID are checked; the passed listener receives the validation
     * error. The load's own success or failure is reported to the listener stored at init for the
     * placement, found by InMobiInterstitialListener.
     */
    private void loadInterstitialInternal(final JSONObject config, InterstitialSmashListener listener, final String serverData) {
        final String placementId = config.optString(PLACEMENT_ID);

        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null listener <" + placementId + ">");
            return;
        }
        if (!isValidPlacementId(placementId)) {
            final String message = getProviderName() + " failed: invalid placement ID <" + placementId + ">";
            IronLog.INTERNAL.error(message);
            listener.onInterstitialAdLoadFailed(ErrorBuilder.buildLoadFailedError("Interstitial"));
            return;
        }

        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                IronLog.ADAPTER_API.verbose(getProviderName() + " create InMobi ad with placement:<" + placementId + ">");
                // Read as a long directly from the config for the SDK constructor; the placement
                // string was already checked to parse as a long above.
                Long placement = config.optLong(PLACEMENT_ID);
                InMobiInterstitial inMobiInterstitial = new InMobiInterstitial(ContextProvider.getInstance().getCurrentActiveActivity(), placement, new InMobiInterstitialListener(placementId));
                // Replaces any earlier ad object for this placement, so isInterstitialReady and
                // showInterstitial see the newest load.
                mPlacementToInterstitialAd.put(placementId, inMobiInterstitial);

                IronLog.ADAPTER_API.verbose(getProviderName() + "loadInterstitial InMobi ad with placement:<" + placementId + ">");
                // Same split as rewarded video: null means a plain load with extras, otherwise the
                // payload is loaded as UTF-8 bytes.
                if (serverData == null) {
                    inMobiInterstitial.setExtras(getExtrasMap());
                    inMobiInterstitial.load();
                } else {
                    try {
                        inMobiInterstitial.load(serverData.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        IronSourceError adapterError = ErrorBuilder.buildLoadFailedError("Interstitial",
                                getProviderName(), "Couldn't parse server data for placementId = " + placementId);
                        if (mInterstitialPlacementToListenerMap.containsKey(placementId)) {
                            mInterstitialPlacementToListenerMap.get(placementId).onInterstitialAdLoadFailed(adapterError);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void showInterstitial(JSONObject config, InterstitialSmashListener listener) {
        // Each failed check reports a generic show failure to the passed listener. When all checks
        // pass, the show runs on the UI thread and opening or failure is reported through
        // InMobiInterstitialListener.
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        final String placementId = config.optString(PLACEMENT_ID);

        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null listener <" + config.optString(PLACEMENT_ID) + ">");
            return;
        }
        if (!isValidPlacementId(placementId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: invalid placement ID <" + config.optString(PLACEMENT_ID) + ">");
            listener.onInterstitialAdShowFailed(ErrorBuilder.buildGenericError("Interstitial"));
            return;
        }
        final InMobiInterstitial inMobiInterstitial = mPlacementToInterstitialAd.get(placementId);
        if (inMobiInterstitial == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null inMobiInterstitial <" + config.optString(PLACEMENT_ID) + ">");
            listener.onInterstitialAdShowFailed(ErrorBuilder.buildGenericError("Interstitial"));
            return;
        }
        if (!inMobiInterstitial.isReady()) {
            IronLog.INTERNAL.error(getProviderName() + " failed: inMobiInterstitial isn't ready <" + config.optString(PLACEMENT_ID) + ">");
            listener.onInterstitialAdShowFailed(ErrorBuilder.buildGenericError("Interstitial"));
            return;
        }
        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                IronLog.ADAPTER_API.verbose(getProviderName() + "showInterstitial InMobi ad <" + placementId + ">");
                inMobiInterstitial.show();
            }
        });
    }

    @Override
    public boolean isInterstitialReady(JSONObject config) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        final String placementId = config.optString(PLACEMENT_ID);
        InMobiInterstitial inMobiInterstitial = mPlacementToInterstitialAd.get(placementId);
        return inMobiInterstitial != null && inMobiInterstitial.isReady();
    }

    @Override
    public Map<String, Object> getInterstitialBiddingData(JSONObject config) {
        return getBiddingData();
    }
    // endregion

    // region Banners API
    // ---------------------------- Banners API --------------------------- //
    @Override
    public void initBanners(String appKey, String userId, JSONObject config, BannerSmashListener listener) {
        // Non-bidding and bidding banner init share initBannersInternal, so both behave
        // identically.
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        initBannersInternal(config, listener);
    }

    @Override
    public void initBannerForBidding(String appKey, String userId, JSONObject config, BannerSmashListener listener) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        initBannersInternal(config, listener);
    }

    /**
     * Same order as the interstitial path: the listener, placement ID and account ID checks, then
     * the stored listener, the posted init, and an immediate answer only once the init state is
     * final.
     */
    private void initBannersInternal(JSONObject config, BannerSmashListener listener) {
        final String placementId = config.optString(PLACEMENT_ID);
        final String accountId = config.optString(ACCOUNT_ID);

        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " listener == null");
            return;
        }
        if (!isValidPlacementId(placementId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: invalid placement ID <" + config.optString(PLACEMENT_ID) + ">");
            listener.onBannerInitFailed(ErrorBuilder.buildInitFailedError("Invalid placement Id", "Banner"));
            return;
        }
        if (TextUtils.isEmpty(accountId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: invalid account ID <" + config.optString(PLACEMENT_ID) + ">");
            listener.onBannerInitFailed(ErrorBuilder.buildInitFailedError("Empty account ID", "Banner"));
            return;
        }

        // set listener
        mBannerPlacementToListenerMap.put(placementId, listener);

        // init InMobi sdk
        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                Activity currentActiveActivity = ContextProvider.getInstance().getCurrentActiveActivity();
                init(currentActiveActivity, accountId, config);
            }
        });

        // As with interstitials, a NONE or IN_PROGRESS state leaves the answer to the network init
        // callbacks.
        if (mInitState == InitState.INIT_STATE_SUCCESS) {
            IronLog.ADAPTER_API.verbose("initBanners: succeeded with placementId - " + placementId);
            listener.onBannerInitSuccess();
        } else if (mInitState == InitState.INIT_STATE_ERROR) {
            IronLog.ADAPTER_API.verbose("initBanners: failed with placementId - " + placementId);
            listener.onBannerInitFailed(ErrorBuilder.buildInitFailedError("Init Failed", "Banner"));
        }
    }

    @Override
    public void loadBanner(final IronSourceBannerLayout banner, JSONObject config, BannerSmashListener listener) {
        // Plain banner load without server data; extras are attached in loadBannerInternal.
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        loadBannerInternal(banner, config, listener, null);
    }

    @Override
    public void loadBannerForBidding(final IronSourceBannerLayout banner, JSONObject config, BannerSmashListener listener, String serverData) {
        // Bidding banner load; the server data becomes the payload for the new banner object.
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        loadBannerInternal(banner, config, listener, serverData);
    }

    /**
     * Checks the listener, the placement ID and the banner layout, then maps the layout's size to
     * dp on the calling thread; an unknown size is reported as unsupported. Creation and loading
     * run on the UI thread inside a try, so an exception there becomes a load failure on the
     * passed listener.
     */
    private void loadBannerInternal(final IronSourceBannerLayout banner, final JSONObject config, final BannerSmashListener listener, final String serverData) {
        final String placementId = config.optString(PLACEMENT_ID);

        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " listener == null");
            return;
        }
        if (!isValidPlacementId(placementId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: invalid placement ID <" + config.optString(PLACEMENT_ID) + ">");
            listener.onBannerAdLoadFailed(ErrorBuilder.buildLoadFailedError("Banner"));
            return;
        }
        if (banner == null) {
            IronLog.INTERNAL.error(getProviderName() + " banner == null");
            listener.onBannerAdLoadFailed(ErrorBuilder.buildLoadFailedError("Banner"));
            return;
        }
        // The large-screen check uses the current active activity and only matters for SMART,
        // which becomes 728x90 dp on large screens and 320x50 dp otherwise.
        final Size dpSize = getDPSize(banner.getSize(), AdapterUtils.isLargeScreen(ContextProvider.getInstance().getCurrentActiveActivity()));
        if (dpSize == null) {
            IronLog.INTERNAL.error(getProviderName() + " dpSize == null");
            listener.onBannerAdLoadFailed(ErrorBuilder.unsupportedBannerSize("InMobi"));
            return;
        }
        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Layout params are set in pixels converted from dp, while setBannerSize below
                    // receives the dp values; for RECTANGLE the SDK gets 300 by 250 and the layout
                    // params hold dpToPixels of those numbers.
                    int width = AdapterUtils.dpToPixels(ContextProvider.getInstance().getCurrentActiveActivity(), dpSize.getWidth());
                    int height = AdapterUtils.dpToPixels(ContextProvider.getInstance().getCurrentActiveActivity(), dpSize.getHeight());
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                    layoutParams.gravity = Gravity.CENTER;
                    // create InMobi banner ad
                    Long placement = config.optLong(PLACEMENT_ID);
                    InMobiBanner inMobiBanner = new InMobiBanner(ContextProvider.getInstance().getCurrentActiveActivity(), placement);
                    // The listener keeps the layout params so onAdLoadSucceeded can hand the
                    // banner view and its centered params to the mediation layer together.
                    inMobiBanner.setListener(new InMobiBannerListener(placementId, layoutParams));
                    inMobiBanner.setBannerSize(dpSize.getWidth(), dpSize.getHeight());
                    // Replaces any earlier banner object for this placement; reloadBanner and
                    // destroyBanner act on whichever object is stored here.
                    mPlacementToBannerAd.put(placementId, inMobiBanner);

                    IronLog.ADAPTER_API.verbose("loadBanner InMobi ad");
                    // Null serverData means a plain load with extras; otherwise the payload is
                    // loaded as UTF-8 bytes.
                    if (serverData == null) {
                        inMobiBanner.setExtras(getExtrasMap());
                        inMobiBanner.load();
                    } else {
                        try {
                            inMobiBanner.load(serverData.getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e){
                            IronSourceError adapterError = ErrorBuilder.buildLoadFailedError("Banner", getProviderName(),
                                    "Couldn't parse server data for placementId = " + placementId);
                            // A banner without a stored listener has the failure logged only; the
                            // outer catch uses the passed listener instead.
                            if (mBannerPlacementToListenerMap.containsKey(placementId)) {
                                mBannerPlacementToListenerMap.get(placementId).onBannerAdLoadFailed(adapterError);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catches any exception from view sizing, banner creation or loading and
                    // reports it to the listener given to this call, with the exception message in
                    // the error text.
                    IronSourceError adapterError = ErrorBuilder.buildLoadFailedError("InMobiAdapter loadBanner exception " + e.getMessage());
                    listener.onBannerAdLoadFailed(adapterError);
                }
            }
        });
    }

    @Override
    public Map<String, Object> getBannerBiddingData(JSONObject config) {
        // Banner bidding uses the same shared token as the other ad units.
        return getBiddingData();
    }

    @Override
    public void reloadBanner(IronSourceBannerLayout banner, JSONObject config, final BannerSmashListener listener) {
        final String placementId = config.optString(PLACEMENT_ID);
        IronLog.ADAPTER_API.info(getProviderName() + " <" +placementId+ ">");

        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                final InMobiBanner inMobiBanner = mPlacementToBannerAd.get(placementId);
                if (inMobiBanner != null) {
                    IronLog.ADAPTER_API.verbose("reloadBanner: " + getProviderName() + " reload bn " + placementId.toString());
                    inMobiBanner.load();
                } else {
                    IronLog.INTERNAL.error("reloadBanner: " + getProviderName() + " failed - banner is null for placement <" + placementId.toString() + ">");
                    BannerSmashListener bannerSmashListenerListener = mBannerPlacementToListenerMap.get(placementId);
                    if (bannerSmashListenerListener != null) {
                        String message = getProviderName() + " banner, reloadBanner failed placementID <" + placementId + ">";
                        IronLog.INTERNAL.info(message);
                        IronSourceError ironSourceError = new IronSourceError(BN_FAILED_TO_RELOAD_ERROR_CODE, message);
                        bannerSmashListenerListener.onBannerAdLoadFailed(ironSourceError);
                    }
                }
            }
        });
    }

    @Override
    public void destroyBanner(JSONObject config) {
        final String placementId = config.optString(PLACEMENT_ID);
        IronLog.ADAPTER_API.info(getProviderName() + " <" +placementId+ ">");

        InMobiBanner inMobiBanner = mPlacementToBannerAd.get(placementId);
        // destroy ad
        if (inMobiBanner != null) {
            IronLog.ADAPTER_API.verbose(getProviderName() + " < destroyBanner InMobi ad, with placementId - " + placementId + ">");
            inMobiBanner.destroy();
            mPlacementToBannerAd.remove(placementId);
        }
    }
    // endregion

    // region network listener callbacks
    @Override
    public void onNetworkInitCallbackSuccess() {
        // init rewarded video
        for (String placementId: mRewardedVideoPlacementToListenerMap.keySet()) {
            // tell the listeners that init has succeeded
            if (mProgrammaticPlacements.contains(placementId)) {
                mRewardedVideoPlacementToListenerMap.get(placementId).onRewardedVideoInitSuccess();
            } else {
                // fetch for automatic load
                loadRewardedVideo(placementId, null);
            }
        }

        // init interstitial
        for (InterstitialSmashListener listener : mInterstitialPlacementToListenerMap.values()) {
            // tell the listeners that init has succeeded
            listener.onInterstitialInitSuccess();
        }

        // init banners
        for (BannerSmashListener listener : mBannerPlacementToListenerMap.values()) {
            // tell the listeners that init has succeeded
            listener.onBannerInitSuccess();
        }
    }

    @Override
    public void onNetworkInitCallbackFailed(final String errorMessage) {
        String failMsg = "init failed:" + errorMessage;

        // init rewarded video
        for (String placementId: mRewardedVideoPlacementToListenerMap.keySet()) {
            // tell the listeners that init has failed
            if (mProgrammaticPlacements.contains(placementId)) {
                mRewardedVideoPlacementToListenerMap.get(placementId).onRewardedVideoInitFailed(ErrorBuilder.buildInitFailedError(errorMessage, "Rewarded Video"));
            } else {
                // automatic load placements report no availability
                mRewardedVideoPlacementToListenerMap.get(placementId).onRewardedVideoAvailabilityChanged(false);
            }
        }

        // init interstitial
        for (InterstitialSmashListener listener : mInterstitialPlacementToListenerMap.values()) {
            // tell the listeners that init has failed
            listener.onInterstitialInitFailed(new IronSourceError(508, failMsg));
        }

        // init banners
        for (BannerSmashListener listener : mBannerPlacementToListenerMap.values()) {
            // tell the listeners that init has failed
            listener.onBannerInitFailed(new IronSourceError(508, failMsg));
        }
    }

    @Override
    public void onNetworkInitCallbackLoadSuccess(String placementId) {
        // nothing is needed to do on this callback
    }

    // endregion

    // region listeners
    // ---------------------------- InMobi Listeners --------------------------- //
    private class InMobiInitListener implements SdkInitializationListener {
        final JSONObject mConfig;

        public InMobiInitListener(JSONObject mConfig) {
            this.mConfig = mConfig;
        }

        @Override
        public void onInitializationComplete(Error error) {
            // A null error means success. The state is set before the listeners are told, so any
            // init method reading it afterwards answers directly. The set is cleared afterwards,
            // so each waiting instance is notified once and later instances depend on the state
            // check.
            if (error == null) {
                mInitState = InitState.INIT_STATE_SUCCESS;
                for (INetworkInitCallbackListener networkInitCallbackListener : initCallbackListeners) {
                    networkInitCallbackListener.onNetworkInitCallbackSuccess();
                }
                initCallbackListeners.clear();
            } else {
                mInitState = InitState.INIT_STATE_ERROR;
                for (INetworkInitCallbackListener networkInitCallbackListener : initCallbackListeners) {
                    networkInitCallbackListener.onNetworkInitCallbackFailed(error.getMessage());
                }
                initCallbackListeners.clear();
            }
        }
    }

    /**
     * One listener per rewarded ad object, bound to a placement string. Each callback looks up the
     * current smash listener for that placement when the event arrives and does nothing beyond
     * logging if none is stored.
     */
    private class InMobiRewardedVideoListener extends InterstitialAdEventListener {
        private String mPlacementId;

        private InMobiRewardedVideoListener(String placementId) {
            mPlacementId = placementId;
        }

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial inMobiRewardedVideo, AdMetaInfo info) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
            RewardedVideoSmashListener listener = mRewardedVideoPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                listener.onRewardedVideoAvailabilityChanged(true);
            }
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial inMobiRewardedVideo, InMobiAdRequestStatus inMobiStatus) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
            RewardedVideoSmashListener listener = mRewardedVideoPlacementToListenerMap.get(mPlacementId);
            String adapterError;
            if (inMobiStatus != null) {
                adapterError = inMobiStatus.getMessage() + "( " + inMobiStatus.getStatusCode().toString() + " )";
            } else {
                adapterError = "Rewarded video failed to load (InMobiAdRequestStatus is null)";
            }
            IronLog.ADAPTER_CALLBACK.error("adapterError = " + adapterError);
            if (listener != null) {
                listener.onRewardedVideoAvailabilityChanged(false);
                listener.onRewardedVideoLoadFailed(ErrorBuilder.buildLoadFailedError(adapterError));
            }
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial  inMobiRewardedVideo, AdMetaInfo info) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
            RewardedVideoSmashListener listener = mRewardedVideoPlacementToListenerMap.get(mPlacementId);
            if ( listener != null )
            {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoAvailabilityChanged(false);
            }
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial inMobiRewardedVideo) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
            RewardedVideoSmashListener listener = mRewardedVideoPlacementToListenerMap.get(mPlacementId);
            if  (listener != null)
            {
                listener.onRewardedVideoAdShowFailed(ErrorBuilder.buildNoAdsToShowError("Rewarded Video"));
                listener.onRewardedVideoAvailabilityChanged(false);
            }
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial inMobiRewardedVideo) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
        }

        @Override
        public void onAdDismissed(InMobiInterstitial inMobiRewardedVideo) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
            RewardedVideoSmashListener listener = mRewardedVideoPlacementToListenerMap.get(mPlacementId);
            if ( listener != null) {
                listener.onRewardedVideoAdClosed();
            }
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial inMobiRewardedVideo) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
        }

        @Override
        public void onAdClicked(InMobiInterstitial inMobiRewardedVideo, Map<Object, Object> map) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
            RewardedVideoSmashListener listener = mRewardedVideoPlacementToListenerMap.get(mPlacementId);
            if ( listener != null ){
                listener.onRewardedVideoAdClicked();
            }
        }

        @Override
        public void onRewardsUnlocked(InMobiInterstitial inMobiRewardedVideo, Map<Object, Object> map) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
            RewardedVideoSmashListener listener = mRewardedVideoPlacementToListenerMap.get(mPlacementId);
            if ( listener != null ) {
                listener.onRewardedVideoAdRewarded();
            }
        }
    }

    /**
     * Same lookup pattern as the rewarded listener, but it reports interstitial events and never
     * touches availability.
     */
    private class InMobiInterstitialListener extends InterstitialAdEventListener {
        private final String mPlacementId;

        private InMobiInterstitialListener(String placementId) {
            mPlacementId = placementId;
        }

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial, AdMetaInfo info) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
            InterstitialSmashListener listener = mInterstitialPlacementToListenerMap.get(mPlacementId);
            if ( listener != null) {
                listener.onInterstitialAdReady();
            }
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiStatus) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
            String adapterError;
            InterstitialSmashListener listener = mInterstitialPlacementToListenerMap.get(mPlacementId);
            if (inMobiStatus != null) {
                adapterError = inMobiStatus.getMessage() + "( " + inMobiStatus.getStatusCode().toString() + " )";
            } else {
                adapterError = "interstitial failed to load (InMobiAdRequestStatus is null)";
            }
            IronLog.ADAPTER_CALLBACK.error("adapterError = " + adapterError);

            if (listener != null) {
                listener.onInterstitialAdLoadFailed(ErrorBuilder.buildLoadFailedError(adapterError));
            }
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial inMobiInterstitial, AdMetaInfo info) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
            InterstitialSmashListener listener = mInterstitialPlacementToListenerMap.get(mPlacementId);
            if ( listener != null ) {
                listener.onInterstitialAdOpened();
                listener.onInterstitialAdShowSucceeded();
            }
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
            InterstitialSmashListener listener = mInterstitialPlacementToListenerMap.get(mPlacementId);
            if ( listener != null ) {
                listener.onInterstitialAdShowFailed(ErrorBuilder.buildNoAdsToShowError("Interstitial"));
            }
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
        }

        @Override
        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
            InterstitialSmashListener listener = mInterstitialPlacementToListenerMap.get(mPlacementId);
            if ( listener != null ) {
                listener.onInterstitialAdClosed();
            }
        }

        @Override
        public void onAdClicked(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
            InterstitialSmashListener listener = mInterstitialPlacementToListenerMap.get(mPlacementId);
            if ( listener != null ) {
                listener.onInterstitialAdClicked();
            }
        }

        @Override
        public void onRewardsUnlocked(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {

        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
        }
    }

    /**
     * Holds the placement and the pixel layout params chosen in loadBannerInternal; each callback
     * looks up the current banner smash listener by placement.
     */
    private class InMobiBannerListener extends BannerAdEventListener {
        private final FrameLayout.LayoutParams mLayoutParams;
        private final String mPlacementId;

        private InMobiBannerListener(String placementId, FrameLayout.LayoutParams layoutParams) {
            mLayoutParams = layoutParams;
            mPlacementId = placementId;
        }

        @Override
        public void onAdLoadSucceeded(final InMobiBanner inMobiBanner, final AdMetaInfo info) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " banner, placementID <" + mPlacementId.toString() + ">");

            // get listener
            BannerSmashListener bannerSmashListener = mBannerPlacementToListenerMap.get(mPlacementId);
            if ( bannerSmashListener != null) {
                bannerSmashListener.onBannerAdLoaded(inMobiBanner, mLayoutParams);
            }
        }

        @Override
        public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiStatus) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " banner, onAdLoadFailed placementID <" + mPlacementId + "> with error: " + (inMobiStatus != null ? inMobiStatus.getMessage() : null));

            // create error from ad network
            IronSourceError adapterError;
            if (inMobiStatus != null) {
                String errorMessage = inMobiStatus.getMessage() + "( " + inMobiStatus.getStatusCode().toString() + " )";
                if (inMobiStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL) {
                    // banner no fill error code
                    adapterError = new IronSourceError(606, errorMessage);
                } else {
                    adapterError = ErrorBuilder.buildLoadFailedError(errorMessage);
                }
            } else {
                adapterError = ErrorBuilder.buildLoadFailedError("Banner failed to load (InMobiAdRequestStatus is null)");
            }
            IronLog.ADAPTER_CALLBACK.error("adapterError = " + adapterError);
            // get listener
            BannerSmashListener bannerSmashListener = mBannerPlacementToListenerMap.get(mPlacementId);
            if (bannerSmashListener != null) {
                bannerSmashListener.onBannerAdLoadFailed(adapterError);
            }
        }

        @Override
        public void onAdDisplayed(InMobiBanner inMobiBanner) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " banner, placementID <" + mPlacementId.toString() + ">");
        }

        @Override
        public void onAdClicked(InMobiBanner inMobiBanner, Map map) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " banner, placementID <" + mPlacementId.toString() + ">");
            BannerSmashListener listener = mBannerPlacementToListenerMap.get(mPlacementId);
            if ( listener != null) {
                listener.onBannerAdClicked();
            }
        }

        @Override
        public void onUserLeftApplication(InMobiBanner inMobiBanner) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " banner, placementID <" + mPlacementId.toString() + ">");
            BannerSmashListener listener = mBannerPlacementToListenerMap.get(mPlacementId);
            if ( listener != null) {
                listener.onBannerAdLeftApplication();
            }
        }
    }
    //endregion

    // region InMobi API wrappers
    // ---------------------------- InMobi API wrappers --------------------------- //
    private boolean isValidPlacementId(String placementId) {
        try {
            Long.parseLong(placementId);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Builds a new consent object on each call. When consent was never set, the object is empty;
     * otherwise it holds "gdpr_consent_available" as the string "true" or "false". A JSONException
     * is printed and the object is still returned.
     */
    private JSONObject getConsentObject() {
        JSONObject consent = new JSONObject();
        try {
            if (!TextUtils.isEmpty(mConsentCollectingUserData)) {
                consent.put("gdpr_consent_available", mConsentCollectingUserData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return consent;
    }

    /**
     * Maps the layout size description to a dp size: BANNER and LARGE to 320x50, RECTANGLE to
     * 300x250, SMART by screen size, CUSTOM to the layout's own width and height. Any other
     * description returns null, which loadBannerInternal reports as unsupported.
     */
    private Size getDPSize(ISBannerSize bannerSize, boolean deviceIsLargeScreen) {
        String sizeDescription = bannerSize.getDescription();

        switch (sizeDescription) {
            case "BANNER":
            case "LARGE":
                // 320x50
                return new Size(320, 50);
            case "RECTANGLE":
                // 300x250
                return new Size(300, 250);
            case "SMART":
                if (deviceIsLargeScreen) {
                    // 728x90
                    return new Size(728, 90);
                } else {
                    // 320x50
                    return new Size(320, 50);
                }
            case "CUSTOM":
                // custom size will be as the width and height provided
                return new Size(bannerSize.getWidth(), bannerSize.getHeight());
            default:
                return null;

        }
    }
    // endregion

    // region bidding API
    // ---------------------------- Bidding API --------------------------- //
    private Map<String, Object> getBiddingData() {
        if (mInitState != InitState.INIT_STATE_SUCCESS) {
            IronLog.INTERNAL.verbose("returning null as token since init did not finish");
            return null;
        }

        String token = InMobiSdk.getToken(getExtrasMap(), "");

        if (TextUtils.isEmpty(token)) {
            token = "";
        }

        IronLog.ADAPTER_API.verbose("token = " + token);

        Map<String, Object> tokenMap = new HashMap<>();
        tokenMap.put("token", token);
        return tokenMap;
    }
    // endregion

    // region private classes
    // ---------------------------- private classes --------------------------- //
    private class Size {
        private int mWidth;
        private int mHeight;

        private Size(int width, int height) {
            this.mWidth = width;
            this.mHeight = height;
        }

        int getWidth() {
            return mWidth;
        }

        int getHeight() {
            return mHeight;
        }
    }
    // endregion
}
