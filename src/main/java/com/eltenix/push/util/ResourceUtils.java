/*
 * Resolves a resource id by name and type within the app's own package, where 0 means not found.
 */
package com.eltenix.push.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ResourceUtils {

    public static int getResourceId(Context context, String resType, String resName) {
        if( resName != null )
            return context.getResources().getIdentifier(resName, resType, context.getPackageName());
        else {
            // without a name, a drawable falls back to the application icon
            if (resType.equalsIgnoreCase("drawable")) {
                try {
                    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), 0);
                    return applicationInfo.icon;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Any type other than drawable, or a failed application-info lookup, ends here with 0.
        return 0;
    }
}
