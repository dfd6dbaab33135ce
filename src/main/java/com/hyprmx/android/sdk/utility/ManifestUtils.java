/*
 * Checks at runtime that the host app's manifest declares the SDK's four activities and the
 * network-state and internet permissions, and warns when any are missing. Each public check builds
 * a list of what is missing and returns quietly if that list is empty. Otherwise it shows a toast
 * in debuggable builds, then writes a warning to logcat. Every method asserts that it runs on the
 * main thread.
 */
package com.hyprmx.android.sdk.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.hyprmx.android.sdk.activity.HyprMXNoOffersActivity;
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity;
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity;
import com.hyprmx.android.sdk.videoplayer.HyprMXVideoPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ManifestUtils {
    /**
     * Each class is resolved through an explicit intent, and the name of every class that does not
     * resolve is reported.
     */
    private static final List<Class<? extends Activity>> activities = Arrays.asList(
        HyprMXOfferViewerActivity.class,
        HyprMXRequiredInformationActivity.class,
        HyprMXNoOffersActivity.class,
        HyprMXVideoPlayerActivity.class
    );

    /**
     * Compared against the permissions the manifest requests, not against whether they are granted
     * at runtime.
     */
    private static final List<String> permissions = Arrays.asList(
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.INTERNET
    );

    public static void checkAndDisplayWarningForMissingActivities(Context context) {
        Utils.assertRunningOnMainThread();
        // With a null context nothing is checked and no warning appears.
        if (context == null) return;

        List<String> missingActivityClassNames = getMissingActivities(context, activities);

        if (missingActivityClassNames.isEmpty()) {
            // All Activities present, no error
            return;
        }

        // Only apps built with FLAG_DEBUGGABLE set get the toast; all others get the log line
        // alone.
        if (isDebuggable(context)) {
            // Display in Dev builds only
            Toast tag =
                Toast.makeText(context, "HyprMX Debug: AndroidManifest.xml missing HyprMX " +
                    "Activities.\nCheck logcat for details", Toast.LENGTH_LONG);
            // FILL_HORIZONTAL stretches the toast across the screen width so the long message is
            // easier to see.
            tag.setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
            tag.show();
        }

        logMissingActivities(missingActivityClassNames);
    }

    private static boolean isDebuggable(Context context) {
        Utils.assertRunningOnMainThread();
        return context != null
                && context.getApplicationInfo() != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static void logMissingActivities(List<String> missingActivityClasses) {
        Utils.assertRunningOnMainThread();
        StringBuilder missingActivitiesBuilder =
            new StringBuilder("AndroidManifest permissions for the following required HyprMX " +
                "activities are missing: ");
        for (String activityClass : missingActivityClasses) {
            missingActivitiesBuilder.append("\n");
            missingActivitiesBuilder.append(activityClass);
        }

        // Logged under the "HyprMX" tag, one class name per line after the heading.
        Log.w("HyprMX", missingActivitiesBuilder.toString());
    }

    private static List<String> getMissingActivities(Context context,
                                    List<Class<? extends Activity>> activityClasses) {
        Utils.assertRunningOnMainThread();
        List<String> missingActivityClassNames = new ArrayList<>();

        for (Class<? extends Activity> activityClass : activityClasses) {
            Intent activityIntent = new Intent(context, activityClass);
            if (!hasActivity(context, activityIntent)) {
                missingActivityClassNames.add(activityClass.getName());
            }
        }

        return missingActivityClassNames;
    }

    /**
     * An explicit intent matches only when its component is declared in the manifest, so an empty
     * result means the activity is missing. A NullPointerException is also reported as missing.
     */
    private static boolean hasActivity(Context context, Intent activityIntent) {
        Utils.assertRunningOnMainThread();
        try {
            return !context.getPackageManager().queryIntentActivities(activityIntent, 0)
                    .isEmpty();
        } catch (NullPointerException ignored) {
            return false; // Context, packageManager, name, or intent is null
        }
    }

    public static void checkAndDisplayWarningForMissingPermissions(Context context) {
        Utils.assertRunningOnMainThread();
        if (context == null) return;

        List<String> missingPermissions = getMissingPermissions(context, permissions);

        if (missingPermissions.isEmpty()) {
            // All permissions present, no error
            return;
        }

        if (isDebuggable(context)) {
            // Display in Dev builds only
            Toast tag =
                    Toast.makeText(context, "HyprMX Debug: AndroidManifest.xml missing HyprMX " +
                            "Permissions.\nCheck logcat for details", Toast.LENGTH_LONG);
            tag.setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
            tag.show();
        }

        logMissingPermissions(missingPermissions);
    }

    private static List<String> getMissingPermissions(Context context, List<String> permissions) {
        Utils.assertRunningOnMainThread();
        final List<String> missingPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                missingPermissions.add(permission);
            }
        }

        return missingPermissions;
    }

    /**
     * Needs an exact string match against requestedPermissions. A NameNotFoundException is logged
     * and counts as missing, as do a null permission list or no match.
     */
    private static boolean hasPermission(Context context, String permission) {
        Utils.assertRunningOnMainThread();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo =
                packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (String appPermission : packageInfo.requestedPermissions) {
                    if (appPermission.equals(permission)) return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
           HyprMXLog.e(e);
        }

        return false;
    }

    private static void logMissingPermissions(List<String> missingPermissions) {
        Utils.assertRunningOnMainThread();
        StringBuilder missingPermissionsBuilder =
            new StringBuilder("AndroidManifest permissions for the following required HyprMX " +
                "permissions are missing: ");
        for (String permission : missingPermissions) {
            missingPermissionsBuilder.append("\n");
            missingPermissionsBuilder.append(permission);
        }

        Log.w("HyprMX", missingPermissionsBuilder.toString());
    }
}
