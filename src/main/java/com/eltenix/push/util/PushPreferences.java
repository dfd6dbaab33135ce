/*
 * Keeps the push token and the SDK version in the SharedPreferences file named after the app
 * package. The token is saved together with the app's versionCode. getRegistrationId returns an
 * empty string when no token is saved or the versionCode has changed since, so after an app update
 * callers see no token.
 */
package com.eltenix.push.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PushPreferences {

    public static void saveRegistrationId(Context context, String token) {
        // A null token or context is ignored and leaves any saved token in place.
        if(token==null || context ==null) return;
        SharedPreferences prefs = getPreferences(context);
        int currentVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", token.trim());
        editor.putInt("appVersion", currentVersion);
        editor.apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String tokenId = prefs.getString("registration_id", "");
        if (tokenId.isEmpty()) {
            return "";
        }
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return tokenId;
    }

    public static String getLastSavedSdkVersion(Context context){
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("last_saved_sdk_version", null);
    }
    public static void saveSdkVersion(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE).edit();
        // This literal must match the one PushNotificationTask compares against, or every shown
        // push resets the stored icon ids.
        editor.putString("last_saved_sdk_version", "1.14.8");
        editor.apply();
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is expected to succeed, so a failure here becomes
            // an unchecked RuntimeException.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
