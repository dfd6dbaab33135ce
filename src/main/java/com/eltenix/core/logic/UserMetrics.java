/*
 * Holds one user's metrics for one level: a LevelData record, a list of plain metrics, and a map
 * of aggregated metrics keyed by metric code. addMetric sorts each incoming metric by type.
 * Aggregated metrics are merged into an existing entry with the same code. For a few fixed codes,
 * only the newest plain metric is kept. clone puts the same LevelData and metric objects into new
 * containers, while emptyCopy keeps only the level data. getMetricsCount counts the plain metrics,
 * every aggregated entry, and the level record once its timestamp is set.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UserMetrics implements Serializable {

    private static final long serialVersionUID = 5L;

    private LevelData levelData;
    private ArrayList<Metric> simpleMetrics;
    private HashMap<String, AggregatedMetric> aggregatedMetrics;

    /**
     * Leaves every field null; clone and emptyCopy are its only callers, and both set the fields
     * right after.
     */
    private UserMetrics() {
        super();
    }

    /**
     * Removes every plain metric whose code matches exactly, with case counting, and uses the
     * iterator so entries can be removed during the walk.
     */
    private void removeSimpleMetric(final String metricCode) {
        final Iterator<Metric> iter = this.simpleMetrics.iterator();
        while (iter.hasNext()) {
            final Metric m = iter.next();
            if (metricCode.equals(m.getMetricCode())) {
                iter.remove();
            }
        }
    }

    /**
     * Matches ignoring case in both collections; plain metrics with a null code are skipped rather
     * than compared.
     */
    boolean hasMetric(final String metricCode) {
        for (final Metric m : this.simpleMetrics) {
            if (m.getMetricCode() != null && m.getMetricCode().equalsIgnoreCase(metricCode)) {
                return true;
            }
        }
        for (final String s : this.aggregatedMetrics.keySet()) {
            if (s.equalsIgnoreCase(metricCode)) {
                return true;
            }
        }
        return false;
    }

    HashMap<String, AggregatedMetric> getAggregatedMetrics() {
        return this.aggregatedMetrics;
    }

    /**
     * The containers are new, but the LevelData and metric objects are shared, so a change to a
     * metric shows in both copies while adding or removing entries does not.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        final UserMetrics newUM = new UserMetrics();
        newUM.levelData = this.levelData;
        newUM.simpleMetrics = new ArrayList<>();
        newUM.simpleMetrics.addAll(this.simpleMetrics);
        newUM.aggregatedMetrics = new HashMap<>();
        newUM.aggregatedMetrics.putAll(this.aggregatedMetrics);
        return newUM;
    }

    LevelData getLevelData() {
        return this.levelData;
    }

    /**
     * levelData must be non-null here. Example: 2 plain metrics and aggregated metrics of size 3
     * and 1 give 6 when the level timestamp is 0, and 7 once it is positive.
     */
    int getMetricsCount() {
        int sum = this.simpleMetrics.size();
        for (final AggregatedMetric am : this.aggregatedMetrics.values()) {
            sum += am.size();
        }
        if (this.levelData.getTimestamp() > 0) {
            sum += 1;
        }
        return sum;
    }

    ArrayList<Metric> getSimpleMetrics() {
        return this.simpleMetrics;
    }

    @Override
    public String toString() {
        return "UserMetrics{" + "levelData=" + this.levelData + ", simpleMetrics=" + this.simpleMetrics + ", aggregatedMetrics=" + this.aggregatedMetrics + '}';
    }

    UserMetrics(final int level, final boolean aggregateWithPast, final HashMap<String, Integer> levelValues) {
        this.levelData = new LevelData(level, aggregateWithPast);
        this.levelData.setLevelValues(levelValues);
        this.simpleMetrics = new ArrayList<>();
        this.aggregatedMetrics = new HashMap<>();
    }

    void setLevelValue(final String name, final int value) {
        this.levelData.setValue(name, value);
    }

    void updateLevelValue(final String name, final int value) {
        this.levelData.updateValue(name, value);
    }

    /**
     * Carries the level state through LevelData.copy instead of sharing the reference as clone
     * does, and starts with no metrics.
     */
    UserMetrics emptyCopy() {
        final UserMetrics newUM = new UserMetrics();
        newUM.levelData = this.levelData.copy();
        newUM.simpleMetrics = new ArrayList<>();
        newUM.aggregatedMetrics = new HashMap<>();
        return newUM;
    }

    /**
     * If the code is already present, the result is whatever the stored aggregate's addEntry
     * reports. The first aggregate for a code is stored as it is, and later ones are merged into
     * it.
     */
    boolean addMetric(final Metric metric) {
        if (metric instanceof AggregatedMetric) {
            final String metricCode = metric.getMetricCode();
            final AggregatedMetric aggregatedMetric = (AggregatedMetric)metric;
            if (this.aggregatedMetrics.containsKey(metricCode)) {
                final AggregatedMetric oldAggregatedMetricEntity = this.aggregatedMetrics.get(metricCode);
                return oldAggregatedMetricEntity.addEntry(aggregatedMetric);
            }
            this.aggregatedMetrics.put(metricCode, aggregatedMetric);
            return true;
        }
        // Covers instances whose list was never set, such as ones restored without it.
        if (this.simpleMetrics == null) {
            this.simpleMetrics = new ArrayList<>();
        }
        final String metricCode = metric.getMetricCode();
        // These metrics are kept only once: a newer one replaces the older
        if (metricCode != null && (metricCode.equals("pt") || metricCode.equals("ui") || metricCode.equals("di") ||
                metricCode.equals("ai")) && this.simpleMetrics.size() > 0) {
            // Example: with [pt(a), ui(b)] stored, adding pt(c) leaves [ui(b), pt(c)]; other codes
            // simply accumulate.
            removeSimpleMetric(metricCode);
        }
        return this.simpleMetrics.add(metric);
    }

    void addLevelValue(final String name, final int value) {
        this.levelData.addValue(name, value);
    }

    void resetLevel() {
        if (this.levelData != null) {
            this.levelData.reset();
        }
    }
}
