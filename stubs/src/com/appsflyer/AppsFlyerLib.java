package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK (its attribution server can't be had): it keeps the customer id
 * and each event with its values instead of sending them.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private final List<String> eventNames = new ArrayList<>();
    private final List<Map<String, Object>> eventValues = new ArrayList<>();
    private String customerId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCustomerIdAndLogSession(String customerId, Context context) {
        this.customerId = customerId;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values) {
        eventNames.add(eventName);
        eventValues.add(values);
    }

    public String getCustomerId() {
        return customerId;
    }

    public List<String> getEventNames() {
        return eventNames;
    }

    public List<Map<String, Object>> getEventValues() {
        return eventValues;
    }
}
