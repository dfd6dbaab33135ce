/*
 * Records that a push with the given numeric id arrived, as a Metric named Push Received with code
 * pr. Its JSON holds only pushId and the timestamp parameter read from the base Metric, and a
 * JSONException leaves a partly filled object.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushReceivedMetric extends Metric {

    public PushReceivedMetric(int pushId) {
        super("Push Received", "pr");

        addParameter("pushId", pushId);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pushId", super.getParameter("pushId"));
            jsonObject.put("timestamp", super.getParameter("timestamp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
