/*
 * Holds three static property sets and answers lookups from exactly one of them: manifest
 * meta-data, a properties entry inside the installed APK, and an optional external file.
 * loadProperties(Context) fills the first two once per process, and loadPropertiesFromFile sets or
 * replaces the third. getProperty returns empty strings until one of these has loaded a non-empty
 * set.
 */
package org.cocos2dx.cpp.properties;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.Properties;

public class AppProperties {

    private static final String TAG = AppProperties.class.getSimpleName();

    private static final String APP_PROPERTIES_PATH = "META-INF/app.properties";

    private static Properties propertiesFromManifestMetaInf = null;
    private static Properties propertiesFromAPKMetaInf = null;
    private static Properties propertiesFromFile = null;

    /**
     * Picks the first non-empty set in the order file, APK, manifest, and looks the key up only in
     * that set, with no per-key fallback. If the file holds {a=1} and the APK holds {b=2},
     * getProperty("b") returns "". A missing key, or no loaded set at all, also gives "".
     */
    public static String getProperty(String key) {
        Properties properties = null;
        String property = "";
        if((null != propertiesFromFile) && !propertiesFromFile.isEmpty()) {
            properties = propertiesFromFile;
        }
        else if((null != propertiesFromAPKMetaInf) && !propertiesFromAPKMetaInf.isEmpty()) {
            properties = propertiesFromAPKMetaInf;
        }
        else if((null != propertiesFromManifestMetaInf)
                && !propertiesFromManifestMetaInf.isEmpty()) {
            properties = propertiesFromManifestMetaInf;
        }
        else {
            Log.d(TAG, "Properties are empty or not loaded, for key: " + key);
        }
        if( null != properties ) {
            property = properties.getProperty(key, "");
        }
        return property;
    }

    public static void loadProperties(Context context) {
        // The null checks keep repeated calls cheap. Both loaders return a Properties object even
        // when they fail, so a failed load is not retried later.
        if(null == propertiesFromManifestMetaInf ) {
            propertiesFromManifestMetaInf = loadPropertiesFromManifestMetaInf(context);
        }
        if(null == propertiesFromAPKMetaInf) {
            propertiesFromAPKMetaInf = loadPropertiesFromAPK(context);
        }
    }

    private static Properties loadPropertiesFromAPK(Context context) {
        return PropsHelper.loadPropertiesFromZip(context.getApplicationInfo().sourceDir,
                APP_PROPERTIES_PATH);
    }

    public static void loadPropertiesFromFile(File file) {
        propertiesFromFile = PropsHelper.loadPropertiesFromFile(file);
    }

    private static Properties loadPropertiesFromManifestMetaInf(Context context) {
        Properties properties = new Properties();
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none.
            Bundle metaData = ai.metaData != null ? ai.metaData : Bundle.EMPTY;
            for (String key : metaData.keySet()) {
                // Each meta-data value is converted to its string form, so numbers and booleans
                // come through as text; entries whose text is empty are skipped.
                if (!String.valueOf(metaData.get(key)).isEmpty()) {
                    properties.put(key, String.valueOf(metaData.get(key)));
                }
            }
        }catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not find self package application info! Something weird happened");
            e.printStackTrace();
        }
        return properties;
    }

}
