/*
 * Acts as the single entry point of the tracking SDK: most public calls wrap their work in a
 * Runnable and hand it to a TaskQueue. initialize builds the SDKConfig and, when tracking is
 * enabled, asks ConfigLoader for the server configuration. networkCallback then stores that
 * configuration, marks the config initialized, starts the queue and arms two repeating timers on a
 * main-thread Handler. Metrics are stored in UsersStorages and sent when a fast-send metric
 * arrives, when the stored count reaches the server's batch size, or when the flush timer fires.
 * Every send that has metrics pushes the alive timer back, so an AliveMetric appears only after a
 * full alive period with no send.
 */
package com.eltenix.core.logic;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.ReferralMetric;
import com.eltenix.core.data.metrics.aggregated.currencyaccrual.CurrencyAccrualMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.data.metrics.aggregated.progressionevent.MetricEntry;
import com.eltenix.core.data.metrics.aggregated.progressionevent.ProgressionType;
import com.eltenix.core.data.metrics.aggregated.realpayment.RealPaymentMetric;
import com.eltenix.core.data.metrics.simple.AliveMetric;
import com.eltenix.core.data.metrics.simple.SocialConnectMetric;
import com.eltenix.core.data.metrics.simple.SocialPostMetric;
import com.eltenix.core.data.metrics.simple.TrackingStatus;
import com.eltenix.core.data.metrics.simple.TutorialMetric;
import com.eltenix.core.identity.uuid.UuidProvider;
import com.eltenix.core.logic.internal.ActivityCallbacks;
import com.eltenix.core.logic.internal.InitValidator;
import com.eltenix.core.logic.internal.SDKConfig;
import com.eltenix.core.logic.internal.TaskQueue;
import com.eltenix.core.logic.people.People;
import com.eltenix.core.logic.referrer.InstallReferrerListener;
import com.eltenix.core.logic.referrer.InstallReferrerSource;
import com.eltenix.core.logic.referrer.ReferrerClient;
import com.eltenix.core.network.NetworkCallback;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.PushManager;
import com.eltenix.push.util.MetricsStorage;

import java.util.HashMap;
import java.util.Map;

public final class SDKClient {
    public static final String TAG = "SDKClient";
    /**
     * Created lazily by getInstance and never reassigned afterwards.
     */
    private static SDKClient instance;

    private ReferrerClient installReferrer;
    private SDKConfig config;
    /**
     * A user id given before initialization. initialize hands it to the config builder instead of
     * switching users.
     */
    private String pendingUserId;
    /**
     * Kept so that a later initialize passes the most recent level to the config builder.
     */
    private int currentLevel = 0;

    private TaskQueue eventQueue;

    /**
     * Created in initialize on the main looper. While it is null, the scheduling tasks post
     * nothing.
     */
    private Handler handler;

    private ActivityCallbacks activityCallbacks;

    private People activePlayer;

    /**
     * Flushes what is buffered, queues an AliveMetric, flushes again so that metric goes out, and
     * re-arms itself. Each step is enqueued, so the second flush runs after the alive metric is
     * stored.
     */
    private Runnable aliveRunnable = new Runnable() {
        @Override
        public void run() {
            sendBufferedEvents();

            AliveMetric aliveMetric = new AliveMetric();
            addMetric(aliveMetric);
            sendBufferedEvents();
            scheduleAliveTask();
        }
    };

    /**
     * Fires every getTimeForRequest milliseconds; 120 seconds gives 120000. It sends only once the
     * config is initialized but re-arms either way, so the cycle continues until endSession
     * removes it.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (config != null && config.isInitialized()) {
                sendMetrics();
            }
            scheduleTimeoutTask();
        }
    };

    /**
     * Receives the loaded server configuration. The storage is set before completeInitialization,
     * so code that checks isInitialized finds its limits and timers in place. When no ad id is
     * known yet, the first saved id is used. This is one of the two places that start the queue.
     */
    private final NetworkCallback networkCallback = new NetworkCallback() {
        @Override
        public void onNetworkStorageReceived(NetworkStorage storage) {
            config.setNetworkStorage(storage);
            config.completeInitialization();
            if (DeviceUtils.CurrentAdId == null) {
                DeviceUtils.CurrentAdId = DeviceUtils.getSavedAdvertisingIds(config.getUsersStorages())[0];
            }
            eventQueue.start();
            scheduleTimeoutTask();
            scheduleAliveTask();
            obtainPushMetrics();
            // The config loads again each time tracking is re-enabled, so the callbacks are
            // unregistered first and stay registered once.
            ((Application)config.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(activityCallbacks);
            ((Application)config.getContext().getApplicationContext()).registerActivityLifecycleCallbacks(activityCallbacks);
            CoreLog.i("ElteNix", "Init sdk with key " + config.getApplicationKey() + " and version " + ElteNix.getSdkVersion());
        }
    };

    /**
     * The ActivityCallbacks object is made once, together with the singleton, so networkCallback
     * can unregister and re-register the same object.
     */
    public static SDKClient getInstance() {
        if (instance == null) {
            instance = new SDKClient();
            instance.activityCallbacks = new ActivityCallbacks();
        }
        return instance;
    }

    private SDKClient() {
        eventQueue = new TaskQueue();
        activePlayer = new People();
    }

    /**
     * Stores the metric first. A fast-send metric is then sent at once; any other is sent only
     * when the stored total reaches the batch size.
     */
    public void addMetric(final Metric metric) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                config.getUsersStorages().trackMetric(metric);
                if (metric.isFastSend()) {
                    sendMetrics();
                } else {
                    sendIfLimitReached();
                }
            }
        });
    }

    public void addToEventQueue(Runnable event) {
        eventQueue.add(event);
    }

    /**
     * The accrual is not added as a metric; its amount goes into the per-level currency counters.
     * The CurrencyAccrualMetric built here is passed only to isMetricAllowed for the exclusion
     * check. Purchased adds to the counter and every other type subtracts. A null currency or a
     * missing network storage drops the call.
     */
    public void currencyAccrual(final int amount, final String currency, final AccrualType accrualType) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (currency == null) return;
                NetworkStorage networkStorage = config.getNetworkStorage();
                UsersStorages storages = config.getUsersStorages();
                if (networkStorage != null && networkStorage.isMetricAllowed(new CurrencyAccrualMetric(0, ""))) {
                    if (accrualType == AccrualType.Purchased) {
                        storages.addEventCounter(storages.getLevel(), amount, currency);
                    } else {
                        storages.subtractEventCounter(storages.getLevel(), amount, currency);
                    }
                    CoreLog.i("ElteNix", "Metric Add: Currency accrual");
                }
            }
        });
    }

    /**
     * addMetric enqueues again, so the event is stored one queue step after this task.
     */
    public void customEvent(final String eventName, final CustomEventParams params) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (eventName == null) return;
                CustomEvent event = new CustomEvent(eventName, params);
                addMetric(event);
            }
        });
    }

    /**
     * Tracked without a send check, so it goes out with the next flush.
     */
    public void endProgressionEvent(final String eventId, final ProgressionEventParams eventParams) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (eventId != null && eventParams != null) {
                    MetricEntry entry = new MetricEntry(eventId, eventParams, ProgressionType.Closing);
                    config.getUsersStorages().trackMetric(entry);
                } else {
                    CoreLog.i("ElteNix", "Event id and parameters can't be null");
                }
            }
        });
    }

    /**
     * Both timers are removed so no alive metric or flush runs between sessions; startSession
     * re-arms them.
     */
    public void endSession() {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                config.getUsersStorages().updateSessionEngagement();
                finishSession();

                if (handler != null) {
                    handler.removeCallbacks(aliveRunnable);
                    handler.removeCallbacks(timeoutRunnable);
                }
            }
        });
    }

    public People getActivePlayer() {
        return activePlayer;
    }

    public String getApplicationKey() {
        return config == null ? null : config.getApplicationKey();
    }

    public Context getContext() {
        return config == null ? null : config.getContext();
    }

    /**
     * Before initialize, a fresh instance with default limits is returned rather than null.
     */
    public NetworkStorage getNetworkStorage() {
        return config == null ? new NetworkStorage() : config.getNetworkStorage();
    }

    public String getSecretKey() {
        return config == null ? null : config.getSecretKey();
    }

    /**
     * Reads config without a check, so it must be called after initialize.
     */
    public String getUUID() {
        return UuidProvider.getUuid(config.getContext());
    }

    public String getUserUdid() {

        if (config != null && config.isInitialized()) {
            return config.getUserUdid();
        } else {
            return "";
        }
    }

    public UsersStorages getUsersStorages() {
        return config == null ? null : config.getUsersStorages();
    }

    /**
     * The counter for this currency at the current level is set before the metric is queued. A
     * null purchase id, billing id or currency drops the purchase.
     */
    public void inGamePurchase(final String purchaseId, final String billingId, final int resultStatus, final int amount,
            final String currency) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (purchaseId != null && billingId != null && currency != null) {
                    UsersStorages storages = config.getUsersStorages();
                    storages.setEventCounter(storages.getLevel(), amount, currency);
                    InGamePurchaseMetric inGamePurchaseMetric = new InGamePurchaseMetric(purchaseId, billingId,
                            resultStatus, amount, currency);
                    addMetric(inGamePurchaseMetric);
                }
            }
        });
    }

    /**
     * The config is built with any pending user id and level, and the handler is created before
     * any queued timer task can post. The referrer is set up before the configuration load. With
     * tracking disabled, no configuration is loaded and the queue is started directly.
     */
    public void initialize(final Context context, final String appKey, final String secret) {
        InitValidator validator = new InitValidator();
        if (!validator.isValid(context, appKey, secret, config)) {
            return;
        }

        config = new SDKConfig.Builder(context)
                .setApplicationKey(appKey)
                .setSecretKey(secret)
                .setUserId(pendingUserId)
                .setLevel(currentLevel)
                .build();

        config.init();

        handler = new Handler(Looper.getMainLooper());

        setupReferrer(context);

        if (config.isTrackingEnabled()) {
            ConfigLoader.load(context, networkCallback);
        } else {
            eventQueue.start();
            CoreLog.i("ElteNix", "Tracking was disabled for this device");
        }
    }

    public boolean isFirstLaunch() {
        UsersStorages storages = getUsersStorages();
        return storages != null && storages.isNewInstall();
    }

    public boolean isInitialized() {
        return config != null && config.isInitialized();
    }

    /**
     * The level change goes through restoreLevelFromPreferences with the currency values from
     * before the level-up, and then a batch send is checked.
     */
    public void levelUp(final int level, final HashMap<String, Integer> beforeLevelUpParametersWithCurrency) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                CoreLog.i("ElteNix", "LevelUp: " + level);
                config.getUsersStorages().restoreLevelFromPreferences(level, beforeLevelUpParametersWithCurrency, true);
                sendIfLimitReached();
            }
        });
    }

    /**
     * Failures are printed and swallowed, so networkCallback still goes on to register the
     * activity callbacks.
     */
    public void obtainPushMetrics() {
        if (config != null && config.getContext() != null) {
            try {
                MetricsStorage.syncPendingMetrics(config.getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A transaction id already in the data storage is rejected, so a repeated payment is recorded
     * once.
     */
    public void realPayment(final String transactionId, final float amount, final String productId,
            final String currencyIso) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (transactionId != null && productId != null && currencyIso != null) {
                    UsersStorages storages = config.getUsersStorages();
                    if (storages != null &&
                            !storages.hasDataStorageMetric(transactionId)) {
                        final RealPaymentMetric realPaymentMetric = new RealPaymentMetric(productId, transactionId,
                                amount, currencyIso);
                        addMetric(realPaymentMetric);
                    } else {
                        CoreLog.i("ElteNix", "Transaction ID is duplicate or player has been marked as cheater");
                    }
                }
            }
        });
    }

    /**
     * An empty map is rejected on the caller's thread. The already-sent flag is checked on the
     * queue, and sendReferral sets it, so the manual and automatic referral paths share one flag.
     */
    public void referrer(final HashMap<ReferralProperty, String> referralData) {
        if (referralData.isEmpty()) {
            CoreLog.i("ElteNix", "Referral data is empty");
            return;
        }

        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (isReferralSent()) {
                    CoreLog.i("ElteNix", "Referral data of the current user is already sent");
                } else {
                    sendReferral(referralData);
                }
            }
        });
    }

    /**
     * Rejects null, empty or equal ids. A new id that matches the current ad id, ignoring case, is
     * dropped without a log.
     */
    public void replaceUserId(final String oldUserId, final String newUserId) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (oldUserId == null || oldUserId.length() == 0 || newUserId == null || newUserId.length() == 0
                        || oldUserId.equals(newUserId)) {
                    CoreLog.i("ElteNix", "Parameters null or empty");
                } else {
                    if (newUserId.equalsIgnoreCase(DeviceUtils.CurrentAdId)) {
                        return;
                    }

                    config.getUsersStorages().renameUser(oldUserId, newUserId);
                }
            }
        });
    }

    /**
     * Skips the send when nothing is stored.
     */
    public void sendBufferedEvents() {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                UsersStorages storages = config.getUsersStorages();
                if (storages != null && storages.getTotalMetricsCount() > 0) {
                    sendMetrics();
                }
            }
        });
    }

    /**
     * The field changes at once for a later initialize, while the storage change waits for the
     * queue.
     */
    public void setCurrentLevel(int level) {
        currentLevel = level;
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                config.getUsersStorages().changeLevel(level);
            }
        });
    }

    public void setTestCustomUrl(final String url) {
        ConfigLoader.setCustomUrl(url);
    }

    public void setTestProxyUrl(final String proxy) {
        ConfigLoader.setProxyUrl(proxy);
    }

    /**
     * Enabling reloads the configuration, which runs networkCallback again. Disabling enqueues the
     * status metric and a flush, and both run after this task has already cleared the flag.
     */
    public void setTrackingAvailability(final boolean isAvailable) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (isAvailable && !config.isTrackingEnabled()) {
                    config.setTrackingEnabled(true);
                    sendTrackingStatus(true);
                    ConfigLoader.load(config.getContext(), networkCallback);
                }

                if (!isAvailable && config.isTrackingEnabled()) {
                    sendTrackingStatus(false);
                    sendBufferedEvents();
                    config.setTrackingEnabled(false);
                }
            }
        });
    }

    /**
     * Before initialization the id is only kept for the builder. Afterwards the switch is queued,
     * and an id equal to the current ad id is ignored.
     */
    public void setUserId(final String userId) {
        if (config != null && config.isInitialized()) {
            eventQueue.add(new Runnable() {
                @Override
                public void run() {
                    if (userId != null && !userId.equalsIgnoreCase(DeviceUtils.CurrentAdId)) {
                        changeUser(userId);
                    }
                }
            });
        } else {
            this.pendingUserId = userId;
        }
    }

    /**
     * Tracked without a send check, unlike socialNetworkPost, which goes through addMetric.
     */
    public void socialNetworkConnect(final SocialNetwork network) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                SocialConnectMetric socialConnectMetric = new SocialConnectMetric(network);
                config.getUsersStorages().trackMetric(socialConnectMetric);
            }
        });
    }

    public void socialNetworkPost(final SocialNetwork network, final String action) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                SocialPostMetric socialPostMetric = new SocialPostMetric(network, action);
                addMetric(socialPostMetric);
            }
        });
    }

    public void startProgressionEvent(final String eventId, final ProgressionEventParams eventParams) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (eventId != null && eventParams != null) {
                    MetricEntry entry = new MetricEntry(eventId, eventParams, ProgressionType.Opened);
                    config.getUsersStorages().trackMetric(entry);
                    CoreLog.i("ElteNix", "Progression event  '" + eventId + "' is started");
                } else {
                    CoreLog.i("ElteNix", "Event id and parameters can't be null");
                }
            }
        });
    }

    /**
     * Re-arms both timers, then lets the storage decide whether a new session starts.
     */
    public void startSession() {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                scheduleAliveTask();
                scheduleTimeoutTask();
                config.getUsersStorages().checkSessionStart();
            }
        });
    }

    /**
     * A step already achieved is skipped, so each tutorial step is sent once. applyLevelDelta runs
     * in this task, before the queued metric is stored.
     */
    public void tutorialCompleted(final int level) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                UsersStorages storages = config.getUsersStorages();
                if (storages.isAchievedLevel(level)) {
                    CoreLog.i("ElteNix", "This tutorial step already sent. Skipped...");
                } else {
                    addMetric(new TutorialMetric(level));
                    storages.applyLevelDelta(level);
                }
            }
        });
    }

    /**
     * Removing the callback before posting keeps at most one flush pending. The delay comes from
     * the loaded network storage, in milliseconds.
     */
    private void scheduleTimeoutTask() {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.removeCallbacks(timeoutRunnable);
                    long period = config.getNetworkStorage().getTimeForRequest();
                    handler.postDelayed(timeoutRunnable, period);
                }
            }
        });
    }

    /**
     * Sends once the stored total reaches the configured count. With the default of 10, the tenth
     * stored metric triggers a send.
     */
    private void sendIfLimitReached() {
        if (!config.isInitialized()) {
            return;
        }

        int topLimitNumber = config.getSendCount();
        final UsersStorages storages = config.getUsersStorages();

        if (storages.getTotalMetricsCount() >= topLimitNumber) {
            sendMetrics();
        }
    }

    /**
     * Restarts the alive timer whenever metrics are sent, so an AliveMetric is produced only after
     * a quiet alive period.
     */
    private void sendMetrics() {
        if (!config.isInitialized()) {
            return;
        }

        final UsersStorages storages = config.getUsersStorages();
        if (storages.getTotalMetricsCount() > 0) {
            scheduleAliveTask();
            config.sendMetrics();
        }
    }

    /**
     * Closes the config session before telling PushManager that the session ended.
     */
    synchronized void finishSession() {
        config.closeSession();
        PushManager.getInstance().onSessionEnd(config.getContext());
    }

    /**
     * Each currency entry becomes a separate queued purchase. HashMap iteration order, not
     * insertion order, decides which entry carries the result status, and an empty map records
     * nothing.
     */
    public void inGamePurchase(
            final String purchaseId,
            final String billingId,
            final int resultStatus,
            final HashMap<String, Integer> currencyAndAmount
    ) {
        // only the first currency entry carries the result status
        boolean isFirst = true;

        for (Map.Entry<String, Integer> entry : currencyAndAmount.entrySet()) {
            inGamePurchase(purchaseId,
                    billingId,
                    isFirst ? resultStatus : 0,
                    entry.getValue(),
                    entry.getKey());
            isFirst = false;
        }
    }

    /**
     * Uses the same remove-then-post pattern. The default alive timeout of 300 seconds gives a
     * delay of 300000 milliseconds.
     */
    private void scheduleAliveTask() {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.removeCallbacks(aliveRunnable);
                    long period = config.getNetworkStorage().getAliveTimeout();
                    handler.postDelayed(aliveRunnable, period);
                }
            }
        });
    }

    private void sendAutoReferral(final HashMap<ReferralProperty, String> referralData) {
        if (referralData.isEmpty()) {
            CoreLog.i("ElteNix", "Referral data received automatically is empty");
            return;
        }

        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (isReferralSent()) {
                    CoreLog.i("ElteNix", "Referral data is already automatically sent");
                } else {
                    sendReferral(referralData);
                }
            }
        });
    }

    /**
     * Skipped when a referral was already sent. A NoClassDefFoundError means the install referrer
     * client cannot be loaded, and automatic referral is dropped. The connection is ended after
     * any result, including a failed one.
     */
    private void setupReferrer(Context context) {
        if (isReferralSent()) {
            return;
        }

        if (installReferrer == null) {
            try {
                installReferrer = new ReferrerClient(context, new InstallReferrerSource());
            } catch (NoClassDefFoundError e) {
                CoreLog.e("ElteNix", "Could not create InstallReferrerClient");
                return;
            }
        }

        installReferrer.startConnection(new InstallReferrerListener() {
            @Override
            public void onConnectionResult(boolean isConnected) {
                try {
                    if (isConnected) {
                        CoreLog.i("ElteNix", "Referrer client connected");
                        sendAutoReferral(installReferrer.getReferralData());
                    } else {
                        CoreLog.i("ElteNix", "Could not connect referrer client");
                    }
                } catch (Exception e) {
                    CoreLog.e("ElteNix", "Could not receive install referrer");
                }

                installReferrer.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                CoreLog.i("ElteNix", "Referrer client disconnected");
            }
        });
    }

    /**
     * The metric is both queued and saved to the data storage. The preference flag is set right
     * away, so a referral queued later sees it as already sent.
     */
    private void sendReferral(HashMap<ReferralProperty, String> referralData) {
        DataStorage dataStorage = config.getUsersStorages().getDataStorage();
        ReferralMetric referralMetric = new ReferralMetric(referralData);
        addMetric(referralMetric);
        dataStorage.saveMetric(referralMetric);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.edit().putBoolean("Referral", true).apply();
    }

    /**
     * Reads the "Referral" flag from the default shared preferences of the config's context.
     */
    private boolean isReferralSent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getBoolean("Referral", false);
    }

    private void changeUser(String userId) {
        // This runs on the queue, so the old user's session is closed here, before the switch;
        // endSession would only enqueue it behind the switch. startSession enqueues its work.
        UsersStorages.sessionNotWasRun = false;
        config.getUsersStorages().updateSessionEngagement();
        finishSession();
        config.getUsersStorages().setActiveUserId(userId);
        startSession();
    }

    /**
     * Sent as an ordinary metric through addMetric.
     */
    private void sendTrackingStatus(boolean isTrackingAllowed) {
        TrackingStatus trackingStatus = new TrackingStatus(isTrackingAllowed);
        addMetric(trackingStatus);
    }
}
