package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's event logger (its server can't be had): it keeps each event with
 * its parameters instead of sending it.
 */
public class AppEventsLogger {
    private static final List<String> eventNames = new ArrayList<>();
    private static final List<Bundle> eventParams = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        eventNames.add(eventName);
        eventParams.add(parameters);
    }

    public static List<String> getEventNames() {
        return eventNames;
    }

    public static List<Bundle> getEventParams() {
        return eventParams;
    }
}
