/*
 * The application object. It publishes itself as a static instance, initializes the VK SDK and the
 * in-app purchase config, and installs multidex. Static helpers forward chat and text-input calls
 * to AppActivity and read UTM and referrer values from SharedPreferences. It also provides a
 * persistent install UUID, an advertising id fetched in the background, and lazily created
 * social-network wrappers. Runnables passed to storeCallback are queued until
 * allowNativeCallbacks(true), then run in order on the GL thread.
 */
package org.cocos2dx.cpp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.vk.sdk.VKSdk;

import java.io.IOException;
import java.util.UUID;
import java.util.Vector;

import org.cocos2dx.cpp.inapp.InAppConfig;
import org.cocos2dx.cpp.socialconnect.FacebookSC;
import org.cocos2dx.cpp.socialconnect.GoogleServicesSC;
import org.cocos2dx.cpp.socialconnect.OdnoklassnikiSC;
import org.cocos2dx.cpp.socialconnect.VkontakteSC;

public class GameApp extends Application {


    @Override
    public void onCreate() {
        // Assigned before super.onCreate and before SDK setup, so code run during startup can
        // already use instance().
        instance = this;

        super.onCreate();

        VKSdk.initialize(this);

        InAppConfig.init();
    }

    // Multidex to support more than 65K methods/fields
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Needs the base context, so it must come after super.attachBaseContext.
        MultiDex.install(this);
    }

    public static GameApp instance() {
        return instance;
    }

    public String getUDID() {
        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getIMEI() {
        return "";
    }
    public static String GetUUID() {
        // Returns "" if the application has not been created yet.
        return (instance() != null ? instance().GetUniqueId() : "");
    }

    /**
     * The first call reads the stored id, or generates a random UUID and commits it synchronously.
     * Later calls, and later launches, return the same value.
     */
    public String GetUniqueId() {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = getSharedPreferences(
                    PREF_UNIQUE_ID, MODE_PRIVATE);

            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);

            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }

        return uniqueID;
    }

    public static String getDeviceString() {
        return Build.MANUFACTURER + ": " + Build.MODEL + ", " + Build.DEVICE;
    }

    /**
     * Returns the cached id if it is non-empty. Otherwise it schedules a background fetch and
     * returns the current value, which is "" on the first call, so the id appears only on a later
     * call. Each call made while the id is empty schedules another fetch. Below API 19 the result
     * is always "".
     */
    public static String getAdvertisingId() {
        if (Build.VERSION.SDK_INT >= 19) {
            synchronized (adsIdSync) {
                if (!adsIdString.isEmpty()) {
                    return adsIdString;
                }

                if (retrieveAdsIdTask == null) {
                    retrieveAdsIdTask = new Runnable() {
                        @Override
                        public void run() {
                            // Reset first, so a failed fetch or a device with ad tracking limited
                            // leaves the id empty.
                            adsIdString = "";
                            try {
                                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(instance);
                                if (adInfo != null) {
                                    final boolean isLimited = adInfo.isLimitAdTrackingEnabled();

                                    if (!isLimited)
                                        adsIdString = adInfo.getId();
                                }
                            } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                                adsIdString = "";
                            }

                            if (AppActivity.isBuildType(AppActivity.BuildType.OM)) {
                                final SharedPreferences trackPrefs = instance().getSharedPreferences("TRACK_PREFS", 0);
                                final int trackDone = trackPrefs.getInt("TRACK_DONE", 0);

                                if (trackDone == 0 && !adsIdString.isEmpty()) {
                                }
                            }
                        }
                    };
                }

                AsyncTask.execute(retrieveAdsIdTask);
            }
        }

        return adsIdString;
    }

    public static FacebookSC getFacebookSC() {
        // Created on first use, then the same object is returned.
        if (faceBookWrapper == null) {
            faceBookWrapper = new FacebookSC();
        }
        return faceBookWrapper;
    }

    public static VkontakteSC getVkontakteSC() {
        if (vkWrapper == null) {
            vkWrapper = new VkontakteSC();
        }
        return vkWrapper;
    }

    public static OdnoklassnikiSC getOdnoklassnikiSC() {
        if (okWrapper == null) {
            okWrapper = new OdnoklassnikiSC();
        }
        return okWrapper;
    }
    
    public static GoogleServicesSC getGoogleServicesSC() {
        if (gsWrapper == null) {
            gsWrapper = new GoogleServicesSC();
        }
        return gsWrapper;
    }

    /**
     * Runs the callback on the GL thread immediately when callbacks are allowed. Otherwise it is
     * queued in arrival order.
     */
    public synchronized void storeCallback(Runnable callback) {
        if (allowNativeCallbacks) {
            AppActivity.instance().runOnGLThread(callback);
        } else {
            callbackStore.add(callback);
        }
    }

   /**
    * Posts every queued callback in insertion order, then empties the queue. Nothing is posted
    * while callbacks are disallowed.
    */
   public synchronized void runCallbacks() {
        if (allowNativeCallbacks && !callbackStore.isEmpty()) {
           for (final Runnable r : callbackStore) {
                AppActivity.instance().runOnGLThread(r);
           }
           callbackStore.clear();
       }
    }

    public static void allowNativeCallbacks(boolean allow) {
        // The flag is set before flushing, so queued callbacks run and later storeCallback calls
        // post directly.
        instance.allowNativeCallbacks = allow;

        if (allow) {
            instance.runCallbacks();
        }
    }

    public static void setChatEditTextVisible(boolean visible, boolean isChat) {
        // true targets the chat field, false the general text input.
        if (isChat) {
            AppActivity.instance().setChatEditTextVisible(visible);
        } else {
            AppActivity.instance().setInputTextVisible(visible);
        }
    }

    public static String getChatEditTextString(boolean isChat) {
        // For chat, the text comes from onChatSendMessage. Otherwise it comes from the generic
        // text input.
        return (isChat) ? AppActivity.instance().onChatSendMessage() : AppActivity.instance().getTextInputString();
    }

    public static void onChatTap() {
        AppActivity.instance().onChatTap();
    }

    public static void setInputText(String text) {
        AppActivity.instance().setInputText(text);
    }

    public static void initInputTextParams(boolean isMultiline, int maxSize, float x, float y, float scaleX, float scaleY, float devicePixelRatio, int colorR, int colorG, int colorB, int maxLines) {
        AppActivity.instance().initInputTextParams(isMultiline, maxSize, x, y, scaleX, scaleY, devicePixelRatio, colorR, colorG, colorB, maxLines);
    }

    // Utm
    public static String retrieveUTMValue(String utmKey) {
        // Returns "" when the key is missing.
        return instance().getSharedPreferences("APP_MEDIA_SOURCE", 0).getString(utmKey, "");
    }

    public static void clearUTMValues() {
        final SharedPreferences storedReferrer = instance().getSharedPreferences("APP_MEDIA_SOURCE", 0);
        final SharedPreferences.Editor editor = storedReferrer.edit();

        // Clears the whole preferences file, not just the UTM keys.
        editor.clear();

        editor.commit();
    }

    // Referrer
    public static String getReferrerString() {
        return instance().getSharedPreferences("APP_STORED_REFERRER", 0).getString("referrer", "");
    }

    public static String getReferrerSource() {
        return instance().getSharedPreferences("APP_STORED_REFERRER", 0).getString("media_source", "");
    }

    public static void clearReferrerValues() {
        final SharedPreferences storedReferrer = instance().getSharedPreferences("APP_STORED_REFERRER", 0);
        final SharedPreferences.Editor editor = storedReferrer.edit();

        editor.clear();

        editor.commit();
    }

    public static void requestChatInputFocus() {
        AppActivity.instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because view focus and the keyboard must be changed there.
                AppActivity.instance().mTextInputChat.requestFocus();
                InputMethodManager imm = (InputMethodManager) AppActivity.instance().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
            }
        });
    }

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static String uniqueID = null;

    private static Runnable retrieveAdsIdTask = null;
    /**
     * "" means not yet fetched, unavailable or limited.
     */
    private static String adsIdString = "";
    /**
     * Lock for the cached-id check and fetch scheduling.
     */
    private static final Object adsIdSync = new Object();

    private static final String GP_LEADERBOARD_ID = "1";
    private static GameApp instance = null;

    private static FacebookSC faceBookWrapper = null;
    private static VkontakteSC vkWrapper = null;
    private static OdnoklassnikiSC okWrapper = null;
    private static GoogleServicesSC gsWrapper = null;

    /**
     * Callbacks held until native callbacks are allowed. Access goes through synchronized methods.
     */
    private Vector<Runnable> callbackStore = new Vector<Runnable>();
    private boolean allowNativeCallbacks = false;
}
