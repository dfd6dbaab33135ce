/*
 * The reportEvent overloads do nothing. reportFacebookEvent turns a flat key-value array into a
 * Bundle and logs it with an AppEventsLogger bound to the current AppActivity.
 */
package org.cocos2dx.cpp.analytics;

import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.GameApp;

public final class MetricaAnalytics
{
    static final String LOG_TAG = "MetricaAnalytics";

    public static void reportEvent(final String message)
    {

    }

    public static void reportEvent(final String message, final String[] params)
    {

    }

    public static void reportFacebookEvent(final String eventName, final String[] params)
    {
        if ((params.length % 2) != 0)
        {
            Log.w(LOG_TAG, "Facebook event error, odd number of parameters!");
            return;
        }
        Bundle bundleParams = new Bundle();
        int i = 0;
        // Each pass consumes a key and its value, so {"level","3","mode","easy"} gives level=3 and
        // mode=easy. The odd-length check keeps params[i++] in range.
        while (i < params.length)
        {
            bundleParams.putString(params[i++], params[i++]);
        }
        GameApp.getFacebookSC();
        AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.instance());
        logger.logEvent(eventName, bundleParams);
    }

}
