/*
 * Static helpers for device facts: screen size, density and diagonal, time and time zone, hardware
 * identifiers and the advertising ID. The main flow is getDeviceIDs. It reads the stored
 * advertising IDs and device UUIDs from UsersStorages and fetches the current advertising ID
 * asynchronously through Google Play services. It then chooses which pair of IDs to report,
 * storing "current:previous" strings when an ID has changed. The advertising ID and its
 * limit-tracking flag are cached in static fields after the first successful lookup, so later
 * lookups answer from the cache.
 */
package com.eltenix.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.eltenix.core.device.identity.UuidProvider;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.log.CoreLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;
import java.util.TimeZone;

public class DeviceUtils {

    public static final String TAG = "DeviceUtils";

    /**
     * Set by loadAdvertiserId after a successful lookup and null until then; it is written and
     * read from background threads without synchronization.
     */
    public static String CurrentAdId;
    /**
     * Limit-ad-tracking flag stored together with CurrentAdId and returned with it from the cache.
     */
    private static boolean limitAdTracking;

    private static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        // getRealSize exists from API 17; older devices fall back to display metrics, which may
        // leave out system decoration areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point size = new Point();
            display.getRealSize(size);
            return size;
        } else {
            return getMetricsScreenSize(context);
        }
    }

    /**
     * The result arrives on a background thread, or synchronously on the caller's thread when the
     * Play services class is absent.
     */
    public static void getAdvertiserID(Context context, OnBoolResult result) {
        loadAdvertiserId(context, result);
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Get current device seconds
     *
     * @return current device seconds
     */
    public static long getCurrentUnixTime() {
        return System.currentTimeMillis() / 1000L;
    }

    public static long getCurrentUnixTimeInMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Screen size taken from the display metrics.
     *
     * @return width in point.x, height in point.y
     */
    private static Point getMetricsScreenSize(Context context) {

        WindowManager mWm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Delivers a (primary, secondary) pair to callback: either an advertising ID with a secondary
     * ID, or the device UUID with a stored previous UUID or null. Stored values use the
     * "current:previous" form and are split into two slots. The callback runs on whichever thread
     * the advertising lookup uses.
     */
    public static void getDeviceIDs(Context context, final OnStringResult callback) {

        if (callback == null) {
            return; // nothing to do...
        }

        final UsersStorages usersStorages = SDKClient.getInstance().getUsersStorages();

        final String udid = UuidProvider.getUuid(context);
        String[] adIds;
        String[] usIds;
        if (usersStorages != null) {
            adIds = getSavedAdvertisingIds(usersStorages);
            usIds = splitSavedUdids(usersStorages);
        } else {
            // Without storage both slots are null, so only freshly read IDs are used and nothing
            // is saved.
            adIds = new String[2];
            usIds = new String[2];
        }

        final String savedAdId = adIds[0];
        final String savedAdExtra = adIds[1];

        final String savedUdid = usIds[0];
        final String savedUdidExtra = usIds[1];

        getAdvertiserID(context, new OnBoolResult() {
            @Override
            public void onResult(String value, boolean isLimited) {
                // A stored advertising ID takes priority; otherwise a fresh, unlimited advertising
                // ID is saved and reported with the UUID; otherwise the device UUID path is used.
                if (savedAdId != null) {
                    resolveId(value, savedAdId, savedAdExtra, callback, true, isLimited);
                } else if (value != null && !isLimited) {
                    if (usersStorages != null) {
                        usersStorages.setSavedAdvertisingId(value);
                    }
                    callback.onResult(value, udid);
                } else {
                    // Either reconciles the current UUID with the stored one, or saves it for the
                    // first time and reports it with a null secondary.
                    if (savedUdid != null) {
                        resolveId(udid, savedUdid, savedUdidExtra, callback, false, isLimited);
                    } else {
                        if (usersStorages != null) {
                            usersStorages.setSavedUdids(udid);
                        }

                        callback.onResult(udid, null);
                    }
                }
            }

            // Example: stored "A:B" and current "A" give (A, B) with no write. Stored "A" and
            // current "C" (unlimited) differ, so "C:A" is stored and (C, A) is reported. For an
            // advertising ID with tracking limited, the current value is replaced by the stored
            // one, so "A" is reported again with the UUID.
            private void resolveId(String currentId, String savedId, String savedExtraId, OnStringResult callback, boolean isAdvertiser, boolean isLimited) {
                // The callers above always pass a non-null savedId, so this early return does not
                // fire from them.
                if (currentId == null && savedId == null && savedExtraId == null) {
                    return; // nothing to do...
                }

                if (savedId == null && savedExtraId != null) {
                    savedId = savedExtraId;
                }

                if (currentId == null || (isAdvertiser && isLimited)) { // current id missing or ad tracking limited
                    currentId = savedId;
                }

                // When the IDs match nothing is written; the stored previous ID, or for
                // advertising IDs the device UUID, becomes the secondary value.
                if (currentId != null && currentId.equals(savedId)) {
                    if (savedExtraId != null) {
                        callback.onResult(currentId, savedExtraId);
                    } else {
                        callback.onResult(currentId, isAdvertiser ? udid : null);
                    }
                } else {
                    // ids differ: store current and saved id together
                    String newData = currentId + ":" + savedId;
                    // Storing "current:saved" keeps only the two newest IDs and drops any older
                    // previous value.
                    if (usersStorages != null) {
                        if (isAdvertiser) {
                            usersStorages.setSavedAdvertisingId(newData);
                        } else {
                            usersStorages.setSavedUdids(newData);
                        }
                    }
                    callback.onResult(currentId, savedId);
                }
            }
        });
    }

    public static String getDeviceId(Context context) {
        return UuidProvider.getUuid(context);
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static int getTimeZoneOffset() {
        // Offset in seconds for the current instant, so daylight saving is included; for example,
        // UTC+3 gives 10800.
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }

    /**
     * Splits the stored "current:previous" string into two slots and leaves missing parts null;
     * "A" gives [A, null] and no stored value gives [null, null].
     */
    public static String[] getSavedAdvertisingIds(UsersStorages usersStorages) {
        String ids = usersStorages.getSavedAdvertisingId();

        String[] res = new String[2];
        if (ids != null) {
            String regexp = ":";
            String[] parts = ids.split(regexp);

            if (parts.length > 0) {
                res[0] = parts[0];
            }

            if (parts.length > 1) {
                res[1] = parts[1];
            }
        }

        return res;
    }

    public static int getScreenDpi(Context context) {
        // A density of 1.0 means 160 dpi, so a density of 2.75 gives 440; the cast truncates any
        // fraction.
        return (int) (160 * context.getResources().getDisplayMetrics().density);
    }

    public static double getScreenInches(Context context) {
        Point point = getRealScreenSize(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Diagonal in inches from each axis's pixels divided by that axis's dpi; for example,
        // 1080x1920 at 440 dpi gives about 5.007 before NumberUtils.round.
        return NumberUtils.round(Math.sqrt(Math.pow((double) point.x / (double) dm.xdpi, 2) + Math.pow((double) point.y / (double) dm.ydpi, 2)), 2);
    }

    public static Point getScreenResolutionSorted(Context context) {
        Point point = getRealScreenSize(context);
        // Puts the long side first, so the result is the same in either orientation.
        return new Point(Math.max(point.x, point.y), Math.min(point.x, point.y));
    }

    @SuppressLint("HardwareIds")
    public static String getSerialId() {
        return android.os.Build.SERIAL;
    }

    public static String getAdvertiserID() {
        return DeviceUtils.CurrentAdId;
    }

    /**
     * Same parsing as getSavedAdvertisingIds, applied to the stored device UUIDs.
     */
    private static String[] splitSavedUdids(UsersStorages usersStorages) {
        String ids = usersStorages.getSavedUdids();

        String[] res = new String[2];
        if (ids != null) {
            String regexp = ":";
            String[] parts = ids.split(regexp);

            if (parts.length > 0) {
                res[0] = parts[0];
            }

            if (parts.length > 1) {
                res[1] = parts[1];
            }
        }

        return res;
    }

    /**
     * Class.forName probes for Play services at run time; when the class is missing, the callback
     * gets (null, false) on the caller's thread.
     */
    private static void loadAdvertiserId(final Context context, final OnBoolResult callback) {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Answers from the static cache without a new lookup; with a null callback a
                    // fresh lookup still runs.
                    if (DeviceUtils.CurrentAdId != null && callback != null) {
                        callback.onResult(DeviceUtils.CurrentAdId, limitAdTracking);
                        return null;
                    }

                    String id = null;
                    AdvertisingIdClient.Info info;
                    try {
                        // Blocking call, which is why it runs in doInBackground; the callback is
                        // therefore invoked on the background thread.
                        info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        boolean isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
                        id = info.getId();

                        // Cached only on success, so a failed lookup is tried again on the next
                        // call.
                        DeviceUtils.CurrentAdId = id;
                        DeviceUtils.limitAdTracking = isLimitAdTrackingEnabled;
                        if (null != callback) {
                            callback.onResult(id, isLimitAdTrackingEnabled);
                        }

                    } catch (Exception e) {
                        CoreLog.e("ElteNix", "Error while get AdvertiserID : " + e.getMessage());
                        if (null != callback) {
                            callback.onResult(null, false);
                        }
                    } catch (Error e) {
                        CoreLog.e("ElteNix", "Error while get AdvertiserID");
                        if (null != callback) {
                            callback.onResult(null, false);
                        }
                    }

                    return id;
                }
            }.execute();
        } catch (ClassNotFoundException e) {
            CoreLog.e("ElteNix", "AdvertisingIdClient class not found. Please connect Google Play Services to your project.");
            if (null != callback) {
                callback.onResult(null, false);
            }
        }

    }
}
