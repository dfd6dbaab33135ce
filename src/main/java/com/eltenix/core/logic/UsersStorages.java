/*
 * Keeps a DataStorage and a MetricsStorage for each user id, with the empty string standing for
 * the anonymous user, and the active user id picks which pair every operation uses. Most getters
 * create a missing entry on demand, so callers never receive a null storage for the active user.
 * Metrics are tracked into the active MetricsStorage at the current level, unless tracking is
 * disabled. sendMetrics swaps in a fresh MetricsStorage, queues the old one as pending in the
 * DataStorage and hands the pending ones to MetricsSender. Switching the active user moves the
 * anonymous storages to the first named user who has none, and records the previous id on both
 * storages.
 */
package com.eltenix.core.logic;

import android.content.Context;

import androidx.annotation.NonNull;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.entry.MetricEntry;
import com.eltenix.core.data.metrics.aggregated.snapshot.AggregatedSnapshot;
import com.eltenix.core.data.metrics.simple.ApplicationInfo;
import com.eltenix.core.data.metrics.simple.DeviceInfo;
import com.eltenix.core.data.metrics.simple.SessionStart;
import com.eltenix.core.data.metrics.simple.UserEngagement;
import com.eltenix.core.data.metrics.simple.UserInfo;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.profile.AgeParser;
import com.eltenix.core.utils.profile.ProfileListener;
import com.eltenix.core.utils.profile.UserProfileFetcher;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UsersStorages implements Serializable {

    public static final String NAME = "UsersStorages";
    private static final long serialVersionUID = 5L;
    /**
     * Static, so it is shared by every instance and not written when this object is serialized;
     * updateSessionEngagement sets it back to true.
     */
    public static boolean sessionNotWasRun = true;
    /**
     * Null until a user is first set; getDataStorage and getLevel turn null into the empty string,
     * the anonymous user's key.
     */
    private String activeUserId;
    /**
     * Keyed by the caller's user id, while each storage holds its own resolved userId, which can
     * differ from the key (for example an advertising id under the empty-string key).
     */
    private HashMap<String, DataStorage> dataStorages;
    private HashMap<String, MetricsStorage> metricsStorages;
    /**
     * 0 means tracking is enabled and 1 means disabled; only setTrackingAvailable changes it.
     */
    private int trackingDisabledFlag;
    private String savedUdids;
    private String savedAdvertisingId;
    /**
     * Transient, so it is false again after deserialization until setNewInstall is called.
     */
    private transient boolean newInstall;

    /**
     * Starts with tracking enabled and no active user, so getUsersCount reports 0 until one is
     * set.
     */
    public UsersStorages() {
        super();
        this.dataStorages = new HashMap<>();
        this.metricsStorages = new HashMap<>();
        this.trackingDisabledFlag = 0;
    }

    private void applyProfileData() {
        // The fetch reports through the listener, so gender and age are applied to the active
        // player whenever the profile arrives, not before this method returns.
        UserProfileFetcher.getInstance().fetch(new ProfileListener() {
            @Override
            public void onProfileLoaded(final JSONObject profileData) {
                // optString gives an empty string rather than null for a missing key, so a profile
                // without a gender still sets Gender.Unknown, and any value other than "male" or
                // "female" does the same.
                final String gender = profileData.optString("gender");
                final String birthDate = profileData.optString("birthday");
                if (gender != null) {
                    Gender g = Gender.Unknown;
                    if (gender.equals("male")) {
                        g = Gender.Male;
                    } else if (gender.equals("female")) {
                        g = Gender.Female;
                    }
                    ElteNix.getActivePlayer().setGender(g);
                }
                if (birthDate != null) {
                    final AgeParser parser = new AgeParser();
                    final int age = parser.parseAge(birthDate);
                    // A non-positive parsed age leaves the player's age unchanged.
                    if (age > 0) {
                        ElteNix.getActivePlayer().setAge(age);
                    }
                }
            }
        });
    }

    @NonNull
    private String resolveUserId(String userId) {
        if (userId == null || userId.length() == 0) {
            userId = DeviceUtils.getAdvertiserID();
        }
        if (userId == null || userId.length() == 0) {
            final Context c = SDKClient.getInstance().getContext();
            userId = DeviceUtils.getDeviceId(c);
        }
        return userId;
    }

    // Puts a fresh storage in place for the active user and returns the previous one
    private MetricsStorage migrateMetricsStorage() {
        // The new storage is created at the current level, takes level state from the old one, and
        // copies both ids from the DataStorage, so later tracking goes to it while the old one is
        // handed back.
        final DataStorage dataStorage = this.getDataStorage();
        final MetricsStorage oldMetricStorage = this.getMetricsStorage();
        final MetricsStorage newMetricStorage = new MetricsStorage(this.getLevel());

        this.metricsStorages.put(this.activeUserId, newMetricStorage);
        newMetricStorage.inheritLevel(this.getLevel(), oldMetricStorage);
        newMetricStorage.setUserId(dataStorage.getUserId());
        newMetricStorage.setPrevUserId(dataStorage.getPrevUserId());

        // The outgoing storage is relabelled with the resolved active id. Its former id becomes
        // prevUserId only when it was set and differs: for example, old "A" and resolved "B" give
        // userId "B" and prevUserId "A".
        final String oldStorageUserId = oldMetricStorage.getUserId();
        final String correctUserId = this.resolveUserId(this.activeUserId);
        oldMetricStorage.setUserId(correctUserId);
        if (!(oldStorageUserId == null || oldStorageUserId.equals(correctUserId))) {
            oldMetricStorage.setPrevUserId(oldStorageUserId);
        }
        return oldMetricStorage;
    }

    private void sendStartupInfo() {
        // Does nothing without a context. Otherwise it tracks application, device and user info at
        // the current level and then flushes buffered events.
        final Context context = SDKClient.getInstance().getContext();
        if (context != null) {
            this.trackMetricAtLevel(new ApplicationInfo(context), this.getLevel());
            this.trackMetricAtLevel(new DeviceInfo(context), this.getLevel());
            // The anonymous user reports the current ad id, or the device id when there is none,
            // with a first-session time of 0. A named user reports its own id with the stored
            // first-session time.
            if ("".equals(this.activeUserId)) {
                final String adId = DeviceUtils.CurrentAdId;
                final String id = adId == null ? DeviceUtils.getDeviceId(context) : adId;
                this.trackMetricAtLevel(new UserInfo(context, id, 0L), this.getLevel());
            } else {
                DataStorage ds = this.dataStorages.get(this.activeUserId);
                if (ds == null) {
                    ds = new DataStorage();
                    this.dataStorages.put(this.activeUserId, ds);
                }
                final long sessionStart = ds.getFirstSessionTime();
                this.trackMetricAtLevel(new UserInfo(context, this.activeUserId, sessionStart), this.getLevel());
            }
            SDKClient.getInstance().sendBufferedEvents();
        }
    }

    private void ensureStorages(final String userId) {
        // Creates only what is missing, each with its userId resolved from the key, so existing
        // storages and their ids are left alone.
        if (this.dataStorages.get(userId) == null) {
            createDataStorage(userId);
        }
        if (this.metricsStorages == null) {
            this.metricsStorages = new HashMap<>();
        }
        if (this.metricsStorages.get(userId) == null) {
            createMetricsStorage(userId);
        }
    }

    private void moveAnonymousStorage(final String userId) {
        // Both anonymous storages are created if absent, so the named user always receives a pair.
        DataStorage ds = this.dataStorages.get("");
        if (ds == null) {
            ds = new DataStorage();
            this.dataStorages.put("", ds);
        }
        MetricsStorage ms = this.metricsStorages.get("");
        if (ms == null) {
            ms = new MetricsStorage(ds.getLevel());
            this.metricsStorages.put("", ms);
        }
        // prevUserId must be taken before setUserId overwrites it; both storages get the
        // DataStorage's old id, which is the resolved device or ad id.
        ds.setPrevUserId(ds.getUserId());
        ms.setPrevUserId(ds.getUserId());
        ds.setUserId(userId);
        ms.setUserId(userId);
        // Re-keys the same objects from the empty string to the user id, so the anonymous entry is
        // gone afterwards.
        this.dataStorages.remove("");
        this.metricsStorages.remove("");
        this.dataStorages.put(userId, ds);
        this.metricsStorages.put(userId, ms);
    }

    void updateSessionEngagement() {
        final DataStorage userStorage = this.getDataStorage();
        final long nowSecs = DeviceUtils.getCurrentUnixTime();
        // Example: an engagement start of 1000 and now 1090 give 90 seconds. sendEngagement
        // ignores non-positive spans, and the start is moved to now so the next call measures only
        // the new stretch.
        final long sessionSecs = nowSecs - userStorage.getEngagementStartTime();
        this.sendEngagement(sessionSecs);
        userStorage.setEngagementStartTime(nowSecs);
        sessionNotWasRun = true;
    }

    public void checkForChangeIds() {
        // Applies only to the anonymous user; named users keep their ids.
        if (!"".equals(this.activeUserId)) {
            return;
        }
        final DataStorage userStorage = this.getDataStorage();
        final MetricsStorage metricsStorage = this.getMetricsStorage();
        final String userId = userStorage.getUserId();
        final String advertisingId = DeviceUtils.CurrentAdId;
        // Switches ids only when both the current ad id and the stored id are known and they
        // differ ignoring case. The old id is then recorded as prevUserId on both storages, and
        // buffered events are flushed.
        if (advertisingId != null && userId != null && !userId.equalsIgnoreCase(advertisingId)) {
            userStorage.setUserId(advertisingId);
            metricsStorage.setUserId(advertisingId);
            userStorage.setPrevUserId(userId);
            metricsStorage.setPrevUserId(userId);
            SDKClient.getInstance().sendBufferedEvents();
        }
    }

    public void clearNotClosedProgression() {
        final DataStorage dataStorage = this.getDataStorage();
        dataStorage.clearNotClosedProgression();
    }

    boolean isNewInstall() {
        return this.newInstall;
    }

    public String getActiveUserId() {
        return this.activeUserId;
    }

    public DataStorage getDataStorage() {
        // Never returns null: a missing active id becomes the anonymous key, and a missing storage
        // is created and registered under it.
        if (this.activeUserId == null) {
            this.activeUserId = "";
        }
        DataStorage ds = this.dataStorages.get(this.activeUserId);
        if (ds == null) {
            ds = new DataStorage();
            this.dataStorages.put(this.activeUserId, ds);
        }
        return ds;
    }

    public void getInfoIfNotExist() {
        this.sendStartupInfo();
        this.applyProfileData();
    }

    public int getLevel() {
        if (this.activeUserId == null) {
            this.activeUserId = "";
        }
        DataStorage ds;
        // Goes through ensureStorages so that a storage created here has its userId resolved and a
        // matching MetricsStorage, which getDataStorage alone would not provide.
        if (this.dataStorages.get(this.activeUserId) == null) {
            this.ensureStorages(this.activeUserId);
        }
        ds = this.getDataStorage();
        return ds.getLevel();
    }

    public String getSavedAdvertisingId() {
        return this.savedAdvertisingId;
    }

    public String getSavedUdids() {
        return this.savedUdids;
    }

    public int getUsersCount() {
        // Reports 0 before any active user is set; afterwards it counts every data storage, the
        // anonymous one included.
        if (this.activeUserId == null) return 0;
        return this.dataStorages.size();
    }

    void checkSessionStart() {
        final DataStorage dataStorage = this.getDataStorage();
        final NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        final long lastSessionTimeSecs = dataStorage.getLastActivityTime();
        final long nowSecs = DeviceUtils.getCurrentUnixTime();
        final long nowMs = DeviceUtils.getCurrentUnixTimeInMillis();
        // Example with a 1800-second timeout: last activity at 1000 and now at 2900 gives a gap of
        // 1900, which starts a new session, while now at 2000 does not. The last-activity time is
        // updated on every call, so steady activity keeps one session going.
        if (this.shouldStartNewSession(nowSecs, lastSessionTimeSecs, networkStorage.getSessionTimeout())) {
            this.sendSessionStart(nowMs);
        }
        dataStorage.setLastActivityTime(nowSecs);
    }

    public boolean isTrackingAvailable() {
        return this.trackingDisabledFlag == 0;
    }

    public void putDataStorage(final String userId, final DataStorage dataStorage) {
        String userIdKey = userId;
        // A null key becomes the anonymous key, and any existing entry under it is replaced.
        if (userIdKey == null) {
            userIdKey = "";
        }
        final String storageUserId = dataStorage.getUserId();
        // An empty stored userId is filled from the key, or from the advertiser or device id when
        // the key is empty.
        if (storageUserId == null || storageUserId.length() == 0) {
            dataStorage.setUserId(this.resolveUserId(userIdKey));
        }
        final String prevUserId = dataStorage.getPrevUserId();
        // Only a named user gets a default prevUserId, which is the advertiser or device id from
        // resolveUserId(null).
        if (userIdKey.length() > 0 && (prevUserId == null || prevUserId.length() == 0)) {
            dataStorage.setPrevUserId(this.resolveUserId(null));
        }
        this.dataStorages.put(userIdKey, dataStorage);
    }

    /**
     * Follows the same key and id defaults as putDataStorage, applied to the metrics map.
     */
    public void putMetricsStorage(final String userId, final MetricsStorage metricsStorage) {
        String userIdKey = userId;
        if (userIdKey == null) {
            userIdKey = "";
        }
        final String storageUserId = metricsStorage.getUserId();
        if (storageUserId == null || storageUserId.length() == 0) {
            metricsStorage.setUserId(this.resolveUserId(userIdKey));
        }
        final String prevUserId = metricsStorage.getPrevUserId();
        if (userIdKey.length() > 0 && (prevUserId == null || prevUserId.length() == 0)) {
            metricsStorage.setPrevUserId(this.resolveUserId(null));
        }
        this.metricsStorages.put(userIdKey, metricsStorage);
    }

    public void sendMetrics(final Context c, final NetworkStorage networkStorage) {
        // Counts pending, stored and current metrics of the active user only; with nothing to
        // send, no storage is swapped.
        if (this.getTotalMetricsCount() > 0) {
            final DataStorage dataStorage = this.getDataStorage();
            // Tracking has already moved to a new storage; this is the one that was active until now.
            final MetricsStorage previousMetricStorage = this.migrateMetricsStorage();

            try {
                // A missing preferences object or snapshot path is caught as a
                // NullPointerException, so the outgoing storage is still queued and sent without a
                // snapshot.
                final AggregatedSnapshot snapshot = this.getDataStorage().getPlayerPreferences().getSnapshot();
                if (snapshot != null) {
                    previousMetricStorage.addSnapshot(this.getLevel(), snapshot, dataStorage.getLevelValues());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Queued before sending, so the outgoing storage stays with the DataStorage's pending
            // storages even if MetricsSender throws; that exception is printed and not rethrown.
            dataStorage.addPendingStorage(previousMetricStorage);
            try {
                MetricsSender.send(c, networkStorage, dataStorage.getPendingStorages());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setActiveUserId(final String userId) {
        // With no user active yet, a null id selects the anonymous user.
        String newUserId = userId == null && this.activeUserId == null ? "" : userId;
        // Switches when no user is active yet, or when a non-null id differs ignoring case.
        // Otherwise the else branch runs: for example, "bob" active and "BOB" passed only checks
        // ids, while null passed also resends startup info and profile data.
        if (this.activeUserId == null || (!this.activeUserId.equalsIgnoreCase(newUserId) && newUserId != null)) {
            this.activeUserId = newUserId;
            // Anonymous data goes to the new user only if that user has no storage of its own;
            // switching to the empty id itself finds both entries present and moves nothing.
            final DataStorage anonymousStorage = this.dataStorages.get("");
            if (anonymousStorage != null) {
                final DataStorage userStorage = this.dataStorages.get(newUserId);
                if (userStorage == null) {
                    this.moveAnonymousStorage(newUserId);
                }
            }
            this.ensureStorages(newUserId);
            CoreLog.i("ElteNix", "Set active userId to " + newUserId);
            DataStorage ds = this.dataStorages.get(this.activeUserId);
            if (ds == null) {
                ds = new DataStorage();
                this.dataStorages.put(this.activeUserId, ds);
            }
            // The first-session time is set once per named user, in milliseconds, and is never set
            // for the anonymous user.
            if (ds.getFirstSessionTime() == 0L && !this.activeUserId.equals("")) {
                final long sessionStart = DeviceUtils.getCurrentUnixTimeInMillis();
                ds.setFirstSessionTime(sessionStart);
            }
            // Ids are checked before startup info is sent, so the anonymous user's storages carry
            // the current ad id when the info is tracked.
            this.checkForChangeIds();
            this.sendStartupInfo();
        } else {
            this.checkForChangeIds();
            if (!this.activeUserId.equalsIgnoreCase(newUserId)) {
                this.getInfoIfNotExist();
            }
        }
    }

    public void setNewInstall(final boolean newInstall) {
        this.newInstall = newInstall;
    }

    public void setSavedAdvertisingId(final String adId) {
        this.savedAdvertisingId = adId;
    }

    public void setSavedUdids(final String udids) {
        this.savedUdids = udids;
    }

    public void setTrackingAvailable(final boolean isAvailable) {
        // Disabling tracking makes trackMetricAtLevel refuse every metric until it is enabled
        // again.
        this.trackingDisabledFlag = (isAvailable ? 0 : 1);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ActiveUserId: ").append(this.activeUserId);
        for (final Map.Entry<String, DataStorage> e : this.dataStorages.entrySet()) {
            sb.append("\n\tDataStorage: ");
            sb.append("\n\t\t").append(e.getValue().toString());
        }
        return sb.toString();
    }

    public void updateActiveUserId(final String userId) {
        // Only changes the key used for later lookups; no storage is created or moved. An empty id
        // is ignored, and userId must be non-null.
        if (!userId.equals("")) {
            this.activeUserId = userId;
        }
    }

    public void updateCurrentLevel(final int level) {
        // A level of 0 is ignored, and unlike changeLevel this leaves the metrics storage and the
        // restored flag untouched.
        if (level != 0) {
            final DataStorage dataStorage = this.getDataStorage();
            dataStorage.setLevel(level);
        }
    }

    boolean hasDataStorageMetric(final String metricCode) {
        // Searches every user's data storage, not only the active one.
        for (final DataStorage storage : this.dataStorages.values()) {
            if (storage.hasMetric(metricCode)) {
                return true;
            }
        }
        return false;
    }

    boolean trackMetric(final Metric metric) {
        return trackMetricAtLevel(metric, this.getLevel());
    }

    private boolean trackMetricAtLevel(final Metric metric, final int level) {
        // With tracking disabled, nothing is stored and false is returned.
        if (!this.isTrackingAvailable()) {
            CoreLog.i("ElteNix", "Tracking was disabled for this device");
            return false;
        }
        boolean result = false;
        final DataStorage dataStorage = this.getDataStorage();
        final MetricsStorage metricsStorage = this.getMetricsStorage();
        // A MetricEntry is first added to the DataStorage, then the storage's whole entry
        // collection goes to addEntries. Other metrics go to addMetric together with the current
        // level values.
        if (metric instanceof MetricEntry) {
            dataStorage.addEntry((MetricEntry) metric);
            result = metricsStorage.addEntries(level, dataStorage.getEntries());
        } else {
            result = metricsStorage.addMetric(level, metric, dataStorage.getLevelValues());
        }
        return result;
    }

    void setEventCounter(final int currencyId, final int amount, final String currencyName) {
        final DataStorage dataStorage = this.getDataStorage();
        final MetricsStorage metricsStorage = this.getMetricsStorage();
        if (dataStorage != null) {
            // Counters change only after restoreLevelFromPreferences has marked the level
            // restored; changeLevel clears that mark whenever the level actually changes.
            if (dataStorage.isLevelRestored()) {
                metricsStorage.setEventCounter(currencyId, amount, currencyName);
            }
        }
    }

    private MetricsStorage getMetricsStorage() {
        if (this.metricsStorages == null) {
            this.metricsStorages = new HashMap<>();
        }
        MetricsStorage ms = this.metricsStorages.get(this.activeUserId);
        // Unlike createMetricsStorage, a storage made here gets no userId; migrateMetricsStorage
        // later fills the id in from the DataStorage when it swaps storages.
        if (ms == null) {
            ms = new MetricsStorage();
            this.metricsStorages.put(this.activeUserId, ms);
        }
        return ms;
    }

    private void createDataStorage(final String userId) {
        final DataStorage ds = new DataStorage();
        // The map key is the raw id, while the stored userId is resolved, so an empty key gets the
        // advertiser or device id.
        ds.setUserId(this.resolveUserId(userId));
        this.dataStorages.put(userId, ds);
    }

    void changeLevel(final int newLevel) {
        this.ensureStorages(this.activeUserId);
        final DataStorage dataStorage = this.getDataStorage();
        final MetricsStorage metricsStorage = this.getMetricsStorage();
        // getLevel still returns the old level here, because the new one is stored only
        // afterwards; resetting and clearing the restored flag happen only on a real change.
        if (this.getLevel() != newLevel) {
            this.getMetricsStorage().resetLevel();
            dataStorage.setLevelRestored(false);
        }
        dataStorage.setLevel(newLevel);
        // Passing null level values and false leaves restoring to restoreLevelFromPreferences,
        // which supplies both.
        metricsStorage.setLevel(newLevel, null, false);
        CoreLog.i("ElteNix", "Set level " + newLevel + " on user '" + this.activeUserId + "'" );
    }

    private void sendSessionStart(final long nowMs) {
        // The start time is stored before the SessionStart metric is tracked, then buffered events
        // are flushed.
        this.getDataStorage().setSessionStartTime(nowMs);
        this.trackMetric(new SessionStart(nowMs));
        ElteNix.sendBufferedEvents();
    }

    private boolean shouldStartNewSession(final long nowSecs, final long lastSessionTimeSecs, final long sessionTimeoutSecs) {
        // A last-activity time of 0 means no earlier activity, so a new session always starts;
        // otherwise a gap equal to the timeout already counts as expired.
        return lastSessionTimeSecs == 0L || nowSecs - lastSessionTimeSecs >= sessionTimeoutSecs;
    }

    void sendEngagement(final long sessionSecs) {
        // Zero or negative spans, such as a clock moved backwards, are not tracked.
        if (sessionSecs > 0L) {
            this.trackMetric(new UserEngagement(sessionSecs));
            ElteNix.sendBufferedEvents();
        }
    }

    void addEventCounter(final int currencyId, final int amount, final String currencyName) {
        final DataStorage dataStorage = this.getDataStorage();
        final MetricsStorage metricsStorage = this.getMetricsStorage();
        if (dataStorage != null) {
            if (dataStorage.isLevelRestored()) {
                metricsStorage.addEventCounter(currencyId, amount, currencyName);
            }
        }
    }

    void subtractEventCounter(final int currencyId, final int amount, final String currencyName) {
        final DataStorage dataStorage = this.getDataStorage();
        final MetricsStorage metricsStorage = this.getMetricsStorage();
        if (dataStorage != null) {
            if (dataStorage.isLevelRestored()) {
                metricsStorage.subtractEventCounter(currencyId, amount, currencyName);
            }
        }
    }

    private void createMetricsStorage(final String userId) {
        final MetricsStorage ms = new MetricsStorage();
        ms.setUserId(this.resolveUserId(userId));
        this.metricsStorages.put(userId, ms);
    }

    int getTotalMetricsCount() {
        // Counts only the active user's storages and returns 0 while no user is active.
        int metricsCount = 0;
        if (this.activeUserId != null) {
            final DataStorage dStorage = this.getDataStorage();
            final MetricsStorage mStorage = this.getMetricsStorage();
            metricsCount += dStorage.getPendingMetricsCount();
            metricsCount += dStorage.getStoredMetricsCount();
            metricsCount += mStorage.size();
        }
        return metricsCount;
    }

    void applyLevelDelta(final int levelDelta) {
        this.getDataStorage().applyLevelDelta(levelDelta);
    }

    void restoreLevelFromPreferences(final int currentLevel, final HashMap<String, Integer> levelValues, final boolean aggregateWithPast) {
        final DataStorage storage = this.getDataStorage();
        // Marking the level restored enables setEventCounter, addEventCounter and
        // subtractEventCounter for this user.
        storage.setLevelRestored(true);
        storage.setLevel(currentLevel);
        final MetricsStorage metricsStorage = this.getMetricsStorage();
        metricsStorage.setLevel(currentLevel, levelValues, aggregateWithPast);
    }

    boolean isAchievedLevel(final int level) {
        final DataStorage storage = this.getDataStorage();
        return storage.isAchievedLevel(level);
    }

    /**
     * Follows the same switching rules as the one-argument version, and also sets the level on the
     * user's data storage whether it is new or existing. The level is ignored when no switch
     * happens.
     */
    public void setActiveUserId(final String userId, final int level) {
        // With no user active yet, a null id selects the anonymous user.
        String newUserId = userId == null && this.activeUserId == null ? "" : userId;
        if (this.activeUserId == null || (!this.activeUserId.equalsIgnoreCase(newUserId) && newUserId != null)) {
            this.activeUserId = newUserId;
            final DataStorage anonymousStorage = this.dataStorages.get("");
            if (anonymousStorage != null) {
                final DataStorage userStorage = this.dataStorages.get(newUserId);
                if (userStorage == null) {
                    this.moveAnonymousStorage(newUserId);
                }
            }
            this.ensureStorages(newUserId);
            CoreLog.i("ElteNix", "Set active userId to " + newUserId);
            DataStorage ds = this.dataStorages.get(this.activeUserId);
            if (ds == null) {
                ds = new DataStorage();
                ds.setLevel(level);
                this.dataStorages.put(this.activeUserId, ds);
            } else {
                ds.setLevel(level);
            }
            if (ds.getFirstSessionTime() == 0L && !this.activeUserId.equals("")) {
                final long sessionStart = DeviceUtils.getCurrentUnixTimeInMillis();
                ds.setFirstSessionTime(sessionStart);
            }
            this.checkForChangeIds();
            this.sendStartupInfo();
        } else {
            this.checkForChangeIds();
            if (!this.activeUserId.equalsIgnoreCase(newUserId)) {
                this.getInfoIfNotExist();
            }
        }
    }

    void renameUser(final String oldUserId, final String newUserId) {
        // Each storage is moved only if it exists under the old id, so a user with only one of the
        // two still has that one renamed.
        final DataStorage dataStorage = this.dataStorages.get(oldUserId);
        final MetricsStorage metricsStorage = this.metricsStorages.get(oldUserId);
        if (dataStorage != null) {
            this.dataStorages.remove(oldUserId);
            this.dataStorages.put(newUserId, dataStorage);
            // prevUserId must be taken from the stored userId before it is replaced by the new id.
            dataStorage.setPrevUserId(dataStorage.getUserId());
            dataStorage.setUserId(newUserId);
            if (dataStorage.getFirstSessionTime() == 0L) {
                final long sessionStart = DeviceUtils.getCurrentUnixTimeInMillis();
                dataStorage.setFirstSessionTime(sessionStart);
            }
        }
        if (metricsStorage != null) {
            this.metricsStorages.remove(oldUserId);
            this.metricsStorages.put(newUserId, metricsStorage);
            metricsStorage.setPrevUserId(metricsStorage.getUserId());
            metricsStorage.setUserId(newUserId);
        }
        // Matches with case counting, unlike setActiveUserId; the active id follows the rename
        // only when it was exactly the old id.
        if (oldUserId.equals(this.activeUserId)) {
            this.activeUserId = newUserId;
        }
        if (dataStorage != null) {
            final Context context = SDKClient.getInstance().getContext();
            if (context != null) {
                // The UserInfo is tracked into the active user's storages and at that user's
                // level, which is the renamed user only when it was active.
                this.trackMetricAtLevel(new UserInfo(context, newUserId, dataStorage.getFirstSessionTime()), this.getDataStorage().getLevel());
                SDKClient.getInstance().sendBufferedEvents();
                CoreLog.i("ElteNix", "User '" + oldUserId + "' renamed to '" + newUserId + "'" );
            }
        }
    }

    void restoreMetrics(final ArrayList<MetricsStorage> metricsList) {
        // Delegates to the active user's DataStorage, which becomes the owner of the restored
        // list.
        final DataStorage dStorage = this.getDataStorage();
        dStorage.restoreMetrics(metricsList);
    }
}
