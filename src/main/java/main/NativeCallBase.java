/*
 * Forwards requests from static methods to the nativeCall object held by the current
 * AppActivityBase instance, and the protected do* methods are the overridable hooks those calls
 * land on. When no activity is set, most calls do nothing and the value-returning ones fall back
 * to neutral results such as "", true or the None platform value. deviceString and getCountryCode
 * answer directly from Build and Locale. callTSObj and callTSBool send data the other way by
 * evaluating a cc.<method>(...) JavaScript call on the Cocos2d-x GL thread. A pending notification
 * lives under three keys in the activity's private SharedPreferences, where
 * doGetPendingNotification reads it as JSON and doClearPendingNotification removes it.
 */
package main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class NativeCallBase {

    /**
     * Checks only the activity before forwarding, so the topic is dropped when no activity is set
     * and is otherwise passed through unchanged.
     */
    public static void subscribeToTopic(String topic) {
        if (AppActivityBase.instance != null) {
            AppActivityBase.instance.nativeCall.doSubscribeToTopic(topic);
        }
    }

    public static void unsubscribeFromTopic(String topic) {
        if (AppActivityBase.instance != null) {
            AppActivityBase.instance.nativeCall.doUnsubscribeFromTopic(topic);
        }
    }

    /**
     * Returns "" both when no activity is set and when nativeCall is null, so an empty result does
     * not tell those cases apart from an empty token.
     */
    public static String getToken() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.nativeCall != null) {
            return AppActivityBase.instance.nativeCall.doGetToken();
        }
        else {
            return "";
        }
    }

    public static void reportFacebookEvent(String eventName, String params) {
        if (AppActivityBase.instance != null) {
            AppActivityBase.instance.nativeCall.doReportFacebookEvent(eventName, params);
        }
    }

    public static void appsFlyerLogEvent(String params) {
        if (AppActivityBase.instance != null) {
            AppActivityBase.instance.nativeCall.doAppsFlyerLogEvent(params);
        }
    }

    /**
     * Reads the top safe inset straight from the activity without a null check, so
     * AppActivityBase.instance must be set first; getNotchHeightInPoints returns the same inset in
     * points.
     */
    public static int getNotchHeight() {
        return AppActivityBase.instance.getSafeInsetTop();
    }

    public static int getNotchHeightInPoints() {
        return AppActivityBase.instance.getSafeInsetTopInPoints();
    }

    /**
     * Passes params to the activity's triggerWebViewShow and, like the notch getters, expects the
     * activity to exist.
     */
    public static void showSBPWidget(String params) {
        AppActivityBase.instance.triggerWebViewShow(params);
    }

    public static void appsFlyerWebBankPurchase(String price, String currency, String deepLink) {
        if (AppActivityBase.instance != null) {
            AppActivityBase.instance.nativeCall.doAppsFlyerWebBankPurchase(price, currency, deepLink);
        }
    }

    public static void appsFlyerSetUserId(String playerId) {
        if (AppActivityBase.instance != null) {
            AppActivityBase.instance.nativeCall.doAppsFlyerSetUserId(playerId);
        }
    }

    public static void savePid(String pid) {
        if (AppActivityBase.instance != null) {
            AppActivityBase.instance.nativeCall.doSavePid(pid);
        }
    }

    public static void cancelAllLocalNotifications(String tag) {
        if (AppActivityBase.instance != null && AppActivityBase.instance.nativeCall != null) {
            AppActivityBase.instance.nativeCall.doCancelAllLocalNotifications(tag);
        }
    }

    public static void scheduleLocalNotification(int time, String text, String tag) {
        if (AppActivityBase.instance != null && AppActivityBase.instance.nativeCall != null) {
            AppActivityBase.instance.nativeCall.doScheduleLocalNotification(time, text, tag);
        }
    }

    public static void allowLocalNotifications() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.nativeCall != null) {
            AppActivityBase.instance.nativeCall.doAllowLocalNotifications();
        }
    }

    public static void notificationMessageState() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.nativeCall != null) {
            AppActivityBase.instance.nativeCall.doNotificationMessageState();
        }
    }

    /**
     * With no activity this reports true, the same value the default doSendEmail returns.
     */
    public static boolean sendEmail(String emailTo, String theme, String text) {
        if (AppActivityBase.instance != null) {
            return AppActivityBase.instance.nativeCall.doSendEmail(emailTo, theme, text);
        }
        return true;
    }

    public static void rateMe() {
        if (AppActivityBase.instance != null) {
            AppActivityBase.instance.nativeCall.doRateMe();
        }
    }

    public static void selectFile() {
        if (AppActivityBase.instance != null) {
            AppActivityBase.instance.selectImage();
        }
    }

    public static void openStorePage() {
        if (AppActivityBase.instance != null) {
            AppActivityBase.instance.nativeCall.doOpenStorePage();
        }
    }

    /**
     * Joins three Build fields in the form "MANUFACTURER: MODEL, DEVICE", so manufacturer "Maker",
     * model "M1" and device "m1" give "Maker: M1, m1".
     */
    public static String deviceString() {
        return Build.MANUFACTURER +
                ": " + Build.MODEL +
                ", " + Build.DEVICE;
    }

    /**
     * Uses the JVM default locale, whose country is an empty string when the locale carries no
     * country.
     */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Has no Java body and is bound to a native library through JNI.
     */
    public static native void forceUpdateToken();

    public static void closeApp() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.nativeCall != null) {
            AppActivityBase.instance.nativeCall.doCloseApp();
        }
    }

    /**
     * Falls back to the same PlatformBase.Platform.None value that the default doGetPlatformType
     * returns.
     */
    public static int getPlatformType() {
        if (AppActivityBase.instance != null) {
            return AppActivityBase.instance.nativeCall.doGetPlatformType();
        }
        return PlatformBase.Platform.None.getValue();
    }

    public static void callTSObj(String method, Object obj) {
        try {
            // Escapes backslashes before quotes so the JSON fits inside a double-quoted JS string;
            // the reverse order would double the backslashes just added for quotes. The JSON
            // {"a":"x"} becomes {\"a\":\"x\"}.
            String json = new ObjectMapper().writeValueAsString(obj).replace("\\", "\\\\").replace("\"", "\\\"");
            // For method "onData" this builds cc.onData("{\"a\":\"x\"}"), so the script side
            // receives the JSON as one string argument.
            String str = "cc." + method + "(\"" + json + "\")";
            // The evaluation is posted to the GL thread, so the catch below covers only
            // serialization and string building, not errors raised while the script runs.
            Cocos2dxHelper.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(str));
        }
        catch (Exception e) {
            String log = "Error in ts call: " + e.getMessage();
            Log.d("NativeCall", log);
        }
    }

    public static void callTSBool(String method, boolean val) {
        // The boolean is concatenated as text, so true produces cc.<method>("true") and the script
        // receives a string rather than a boolean.
        String str = "cc." + method + "(\"" + val + "\")";
        Cocos2dxHelper.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(str));
    }

    public static String getPendingNotification() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.nativeCall != null) {
            return AppActivityBase.instance.nativeCall.doGetPendingNotification();
        }
        return "";
    }

    public static void clearPendingNotification() {
        if (AppActivityBase.instance != null && AppActivityBase.instance.nativeCall != null) {
            AppActivityBase.instance.nativeCall.doClearPendingNotification();
        }
    }

    /**
     * These default hooks do nothing or return neutral values, so the static entry points still
     * run when nothing overrides them.
     */
    protected void doSubscribeToTopic(String topic) {

    }

    protected void doUnsubscribeFromTopic(String topic) {

    }

    protected String doGetToken() {
        return "";
    }

    protected void doReportFacebookEvent(String eventName, String params) {

    }

    protected void doAppsFlyerLogEvent(String params) {

    }

    protected void doAppsFlyerWebBankPurchase(String price, String currency, String deepLink) {

    }

    protected void doAppsFlyerSetUserId(String playerId) {

    }

    protected void doSavePid(String pid) {

    }

    protected void doCancelAllLocalNotifications(String tag) {

    }

    protected void doScheduleLocalNotification(int time, String text, String tag) {

    }

    protected void doAllowLocalNotifications() {

    }

    protected void doNotificationMessageState() {

    }

    protected boolean doSendEmail(String emailTo, String theme, String text) {
        return true;
    }

    protected void doRateMe() {

    }

    protected void doOpenStorePage() {

    }

    protected void doCloseApp() {

    }

    protected int doGetPlatformType() {
        return PlatformBase.Platform.None.getValue();
    }

    /**
     * Reads the activity's private preferences, so any failure, including a missing activity, is
     * logged and turns into "".
     */
    protected String doGetPendingNotification() {
        try {
            SharedPreferences prefs = AppActivityBase.instance.getPreferences(Context.MODE_PRIVATE);
            
            String title = prefs.getString(AppActivityBase.PREF_NOTIFICATION_TITLE, "");
            String message = prefs.getString(AppActivityBase.PREF_NOTIFICATION_MESSAGE, "");
            long timestamp = prefs.getLong(AppActivityBase.PREF_NOTIFICATION_TIME, 0);
            
            // Both title and message must be non-empty, while time defaults to 0. Title "Hi",
            // message "Bonus" and a stored time of 42 give
            // {"title":"Hi","message":"Bonus","time":42}.
            if (!title.isEmpty() && !message.isEmpty()) {
                ObjectMapper mapper = new ObjectMapper();
                String json = mapper.writeValueAsString(
                    mapper.createObjectNode()
                        .put("title", title)
                        .put("message", message)
                        .put("time", timestamp)
                );
                
                Log.d("NOTIFY", "Returning pending notification: " + json);
                return json;
            }
        } catch (Exception e) {
            Log.e("NOTIFY", "Error getting pending notification", e);
        }
        return "";
    }

    /**
     * Removes all three keys, so a later doGetPendingNotification finds an empty title and returns
     * "".
     */
    protected void doClearPendingNotification() {
        try {
            SharedPreferences prefs = AppActivityBase.instance.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            
            editor.remove(AppActivityBase.PREF_NOTIFICATION_TITLE);
            editor.remove(AppActivityBase.PREF_NOTIFICATION_MESSAGE);
            editor.remove(AppActivityBase.PREF_NOTIFICATION_TIME);
            
            // apply writes asynchronously without reporting errors, so the catch only sees
            // failures that happen before this point.
            editor.apply();
            Log.d("NOTIFY", "Cleared pending notification");
        } catch (Exception e) {
            Log.e("NOTIFY", "Error clearing pending notification", e);
        }
    }
}
