/*
 * Records a token registration as a Metric named DeviceId Send with code pt. The token is kept as
 * a parameter, and toJSON writes only that token. A JSONException is printed and the object built
 * so far is returned.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceIdSendMetric extends Metric {
    private static final long serialVersionUID = 1L;

    public DeviceIdSendMetric(String token) {
        super("DeviceId Send", "pt");
        addParameter("token", token);
    }


    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", super.getParameter("token"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
