/*
 * Records that a push was opened as a Metric named Push Open with code po. It keeps the numeric
 * push id and, when given, a button id. toJSON writes pushId, the timestamp parameter held by the
 * base Metric, and the optional button.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushOpenMetric extends Metric {

    public PushOpenMetric(int pushId, String buttonId) {
        super("Push Open", "po");

        addParameter("pushId", pushId);
        // Null and empty button ids are not stored, so a plain open carries no button parameter.
        if ((buttonId != null) && (!buttonId.equalsIgnoreCase(""))) {
            addParameter("button", buttonId);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pushId", super.getParameter("pushId"));
            jsonObject.put("timestamp", super.getParameter("timestamp"));
            addValueIfConsist("button", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
