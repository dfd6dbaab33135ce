/*
 * Looks up build-time values using the running app's package name. getBuildConfigString reads a
 * public static field of that package's BuildConfig class. getResourceValue resolves a drawable
 * name to its resource id.
 */
package org.cocos2dx.cpp.buildhelper;

import android.content.Context;

import org.cocos2dx.cpp.AppActivity;

import java.lang.reflect.Field;

/**
 * Reads build values through reflection, since the package name depends on the build
 */
public class PackageNameHelper {
    public static String getBuildConfigString(String fieldName) {
        return getValue("BuildConfig", fieldName);
    }

    public static int getResourceValue(String fieldName) {
        Context context = AppActivity.instance().getBaseContext();
        // getIdentifier returns 0 when no drawable of that name exists in the package.
        return context.getResources().getIdentifier(fieldName, "drawable", context.getPackageName());
    }


    private static String getValue(String afterPackageName, String fieldName) {
        try {
            String packageName = AppActivity.instance().getBaseContext().getPackageName();

            Class<?> classBuildConfig = Class.forName(packageName + "." + afterPackageName);
            Field field = classBuildConfig.getField(fieldName);
            // A null receiver works only for static fields. The value comes back in its toString
            // form, so a boolean field gives "true".
            Object value = field.get(null);

            return value.toString();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Each of the three caught failures ends here with an empty string after its stack trace
        // is printed.
        return "";
    }
}
