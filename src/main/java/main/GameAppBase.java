/*
 * Application subclass that records the process start time and installs MultiDex. It exposes
 * itself statically for start-time queries and for starting an AppsFlyer session.
 */
package main;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.appsflyer.AppsFlyerLib;

public class GameAppBase extends Application {
    public static GameAppBase instance;
    public Long startTimeMS = 0L;

    @Override
    public void onCreate() {
        // Captured before super.onCreate, at the earliest point in this method.
        this.startTimeMS = System.currentTimeMillis();
        super.onCreate();
        instance = this;
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static int getStartTimeMS() {
        // Converts milliseconds to whole seconds by truncation, so 1,700,000,000,999 gives
        // 1,700,000,000.
        return (int)(instance().startTimeMS / 1000);
    }

    public void startAppsflyer(String userId) {
        AppsFlyerLib ins = AppsFlyerLib.getInstance();
        if (ins != null) {
            ins.setCustomerIdAndLogSession(userId, instance);
            Log.d("AppsFlyerLib", "startAppsflyer");
        }
    }

    public static GameAppBase instance() {
        return instance;
    }
}
