/*
 * Holds Metric objects in the "MetricsSender" storage file until the SDK client is ready for them.
 * storeMetric loads the list, appends to it and saves it. syncPendingMetrics does nothing while
 * SDKClient has no users storages; otherwise it hands every stored metric to addMetric and saves
 * an empty list.
 */
package com.eltenix.push.util;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;

import java.util.ArrayList;

public class MetricsStorage {

    private static final String fileName = "MetricsSender";

    public static void syncPendingMetrics(Context context){
        SDKClient sdkClient = SDKClient.getInstance();
        if(sdkClient.getUsersStorages()==null) return;
        ArrayList<Metric> pushMetrics = IOUtils.loadStorage(context, ArrayList.class, fileName, false);
        if (pushMetrics.size() > 0) {
            for (Metric metric : pushMetrics) {
                sdkClient.addMetric(metric);
            }
            pushMetrics.clear();
            IOUtils.saveStorage(context, pushMetrics, fileName, false);
        }
    }

    public static void storeMetric(Context context, Metric metric) {
        ArrayList<Metric> storedMetrics = IOUtils.loadStorage(context, ArrayList.class, fileName, false);
        // a new token metric replaces earlier token metrics and ones without a code
        if (metric.getMetricCode().equals("pt")) {
            ArrayList<Metric> toRemove = new ArrayList<>();
            for (Metric pendingMetric : storedMetrics) {
                String pendingCode = pendingMetric.getMetricCode();
                if (pendingCode == null || pendingCode.equals("pt")) {
                    toRemove.add(pendingMetric);
                }
            }
            // Removal waits until after the loop, because removing from the list while iterating
            // it would throw ConcurrentModificationException.
            storedMetrics.removeAll(toRemove);
        }
        storedMetrics.add(metric);
        IOUtils.saveStorage(context, storedMetrics, fileName, false);
    }
}
