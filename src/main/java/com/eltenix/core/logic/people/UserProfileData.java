/*
 * Keeps a user's profile attributes in memory and records which keys were touched, so the changes
 * can later be sent as a snapshot metric. The batch operations set, increment, append, union and
 * remove apply each key/value entry in turn. They skip entries whose key is empty or whose value
 * has the wrong type, logging the reason. Every key they touch is added to changedKeys.
 * takeChangesMetric then reads the current value of each changed key and empties the list, and
 * clearAll wipes everything but the cheater flag.
 */
package com.eltenix.core.logic.people;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.aggregated.profile.AggregatedSnapshot;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserProfileData implements Serializable {

    private static final long serialVersionUID = 0L;

    private static final String ELTENIX = "ElteNix";

    // Sent in place of removed values
    private static final String NULLABLE_VALUE = "[eltenix_null]";

    /**
     * Position i here matches DEFAULT_VALUES[i] and the case numbers in isTypeMatch, so the three
     * must stay in the same order.
     */
    private static final String[] KNOWN_KEYS = {
            "name", "email", "phone", "photo", "age",
            "gender", "cheater"};

    /**
     * Used only to name the expected type in the log message, e.g. index 4 prints "Integer" and
     * index 5 prints "Gender".
     */
    private static final Object[] DEFAULT_VALUES = {"", "", "", "", 0, Gender.Unknown, false};

    /**
     * Holds strings, numbers, the gender reason code, or the ArrayLists that append and union
     * build.
     */
    private ConcurrentHashMap<String, Object> values;
    /**
     * A key can appear more than once, e.g. a union adding two new items records it twice;
     * takeChangesMetric collapses repeats into one map entry.
     */
    private CopyOnWriteArrayList<String> changedKeys;

    UserProfileData() {
        this.values = new ConcurrentHashMap<>();
        this.changedKeys = new CopyOnWriteArrayList<>();
    }

    /**
     * Returns null for an absent key; gender comes back as the stored reason code, not as a
     * Gender.
     */
    Object getValue(String key) {
        return values.get(key);
    }

    void increment(Map<String, Number> source) {
        boolean hasChanges = false;
        for (Map.Entry<String, Number> entry : source.entrySet()) {
            String key = entry.getKey();
            if (!isKeyValid(key)) {
                continue;
            }
            Number incrementedValue = entry.getValue();
            if (incrementedValue == null) {
                CoreLog.i(ELTENIX, "Increment value can't be null");
                continue;
            }
            Object currentValue = values.get(key);
            // A missing key counts as 0, so the first increment by Integer 5 stores Integer 5.
            if (currentValue == null) {
                currentValue = 0;
            } else {
                if (!(currentValue instanceof Number)) {
                    CoreLog.i(ELTENIX, "The property value you want to increment is not a Number.");
                    continue;
                }
            }

            // sum keeps the widest operand type, e.g. Integer 3 + Long 2 gives Long 5, and Integer
            // 1 + Double 0.5 gives 1.5.
            Object newValue = sum(currentValue, incrementedValue);
            values.put(key, newValue);
            changedKeys.add(key);
            hasChanges = true;
            CoreLog.d(ELTENIX, "\tnew value '" + key + "' is " + newValue);
        }
        if (hasChanges) {
            CoreLog.i(ELTENIX, "User data was successfully incremented");
        }
    }

    /**
     * Stays true until takeChangesMetric or clearAll empties the list.
     */
    public boolean hasChanges() {
        return changedKeys.size() > 0;
    }

    void union(Map<String, Object> source) {
        if (source == null) {
            return;
        }
        boolean hasChanges = false;
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String key = entry.getKey();
            Object unionValue = entry.getValue();
            // An empty key is skipped without the log line that isKeyValid writes.
            if (key.isEmpty()) {
                continue;
            }
            if (isKeyExcluded(key)) {
                continue;
            }

            Object currentValue = values.get(key);
            if (currentValue == null) {
                if (unionValue instanceof Collection) {
                    // A copy of the caller's collection is stored, duplicates included, so later
                    // unions can add to it even when the caller's is fixed-size or read-only.
                    values.put(key, new ArrayList<Object>((Collection) unionValue));
                } else {
                    // A single value becomes a one-item list that can grow, e.g. union of "a" on
                    // an absent key stores ["a"].
                    ArrayList<Object> newCollection = new ArrayList<>(Collections.singletonList(unionValue));
                    values.put(key, newCollection);
                }
                changedKeys.add(key);
                hasChanges = true;
            } else {
                if (!(currentValue instanceof Collection)) {
                    CoreLog.i(ELTENIX, "Type mismatch. The value of property to union with must be Collection.");
                    continue;
                }

                // Each item is checked against the collection as it grows, so a union of [b, b]
                // onto [a] gives [a, b].
                if (unionValue instanceof Collection) {
                    for (Object unionItem : (Collection) unionValue) {
                        Collection collection = (Collection) currentValue;
                        if (!collection.contains(unionItem)) {
                            collection.add(unionItem);
                            changedKeys.add(key);
                            hasChanges = true;
                        }
                    }
                } else {
                    Collection collection = (Collection) currentValue;
                    if (!collection.contains(unionValue)) {
                        collection.add(unionValue);
                        changedKeys.add(key);
                        hasChanges = true;
                    }
                }
            }
        }
        if (hasChanges) {
            CoreLog.i(ELTENIX, "User data was union successfully");
        }
    }

    void remove(List<String> source) {
        boolean hasChanges = false;
        for (String key : source) {
            if (!isKeyValid(key)) {
                continue;
            }
            // The key is marked changed even if it was absent, so takeChangesMetric reports it
            // with NULLABLE_VALUE.
            values.remove(key);
            changedKeys.add(key);
            hasChanges = true;
        }
        if (hasChanges) {
            CoreLog.i(ELTENIX, "User data was successfully removed from user profile");
        }
    }

    void set(Map<String, Object> source) {
        boolean hasChanges = false;
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!isKeyValid(key)) {
                continue;
            }
            // The type check runs before the exclusion check, so a wrongly typed known key is
            // logged even when it is excluded.
            if (!isValueValid(key, value)) {
                continue;
            }
            if (isKeyExcluded(key)) {
                continue;
            }
            // Gender value must be converted
            if (value instanceof Gender) {
                // Gender is stored as its reason code, so getValue("gender") returns that code and
                // not the enum.
                values.put(key, ((Gender) value).getReasonCode());
            } else {//value instanceof Object
                values.put(key, value);
            }
            changedKeys.add(key);
            hasChanges = true;
            CoreLog.d(ELTENIX, "\tSet '" + key + "' with value '" + value + "'");
        }
        if (hasChanges) {
            CoreLog.i(ELTENIX, "User data was set successfully");
        }
    }

    void clearAll() {
        // The cheater flag is read before the wipe so it can be put back afterwards.
        Object cheaterValue = values.get("cheater");
        // A snapshot with null data is queued before anything is cleared.
        SDKClient.getInstance().addMetric(new AggregatedSnapshot(null));

        values.clear();
        changedKeys.clear();

        if (cheaterValue != null) {
            values.put("cheater", cheaterValue);
            changedKeys.add("cheater");
            // changedKeys now holds only "cheater", so this second snapshot carries just that
            // flag, and the list is emptied again.
            SDKClient.getInstance().addMetric(takeChangesMetric());
        }

        CoreLog.i(ELTENIX, "All user data was successfully cleared");
    }

    private boolean isKeyExcluded(String key) {
        if (SDKClient.getInstance().getNetworkStorage().isProfileKeyExcluded(key)) {
            CoreLog.i(ELTENIX, "Key '" + key + "' was ignored");
            return true;
        }
        return false;
    }

    public void append(Map<String, Object> source) {
        boolean hasChanges = false;
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String key = entry.getKey();
            Object appendedValue = entry.getValue();
            if (!isKeyValid(key)) {
                continue;
            }
            if (isKeyExcluded(key)) {
                continue;
            }
            Object currentValue = values.get(key);
            if (currentValue == null) {
                // The new list is stored before the type check, so an append to an absent key
                // always succeeds.
                currentValue = new ArrayList<>();
                values.put(key, currentValue);
            }
            if (!(currentValue instanceof Collection)) {
                CoreLog.i(ELTENIX, "Type mismatch. The value of property to append with must be Collection.");
                continue;
            }

            // A collection stored through set is the caller's own object and may reject additions;
            // the failure is only logged, and the key is still marked changed.
            try {
                if (appendedValue instanceof Collection) {
                    ((Collection) currentValue).addAll((Collection) appendedValue);
                } else {
                    ((Collection) currentValue).add(appendedValue);
                }
            } catch (Exception e) {
                CoreLog.e(ELTENIX, "", e);
            }
            hasChanges = true;
            changedKeys.add(key);
        }
        if (hasChanges) {
            CoreLog.i(ELTENIX, "User data was appended successfully");
        }
    }

    /**
     * Example: after setting name to "Ann" and removing age, this returns a snapshot of {name:
     * "Ann", age: NULLABLE_VALUE}; with no changes it returns null.
     */
    public AggregatedSnapshot takeChangesMetric() {
        if (changedKeys.size() > 0) {
            HashMap<String, Object> changedData = new HashMap<>();
            for (String changedKey : changedKeys) {
                changedData.put(changedKey, values.get(changedKey) == null ? NULLABLE_VALUE : values.get(changedKey));
            }
            AggregatedSnapshot snapshot = new AggregatedSnapshot(changedData);
            // The list is cleared only after the snapshot is built, so the next call reports only
            // newer changes.
            changedKeys.clear();
            return snapshot;
        }
        return null;
    }

    private boolean isKeyValid(String key) {
        // Only the empty string is rejected; a key made of spaces passes.
        if (key.length() == 0) {
            CoreLog.i(ELTENIX, "Key can't be empty");
            return false;
        }
        return true;
    }

    /**
     * Types are checked in the order Double, Float, Long; anything else, such as Short or
     * BigDecimal, is added with intValue, so BigDecimal 2.7 + 1 gives 3. The int path wraps on
     * overflow: Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE. If either operand is not a Number,
     * a is returned unchanged.
     */
    public Object sum(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || b instanceof Double) {
                return ((Number) a).doubleValue() + ((Number) b).doubleValue();
            }
            if (a instanceof Float || b instanceof Float) {
                return ((Number) a).floatValue() + ((Number) b).floatValue();
            }
            if (a instanceof Long || b instanceof Long) {
                return ((Number) a).longValue() + ((Number) b).longValue();
            }
            return ((Number) a).intValue() + ((Number) b).intValue();
        } else {
            CoreLog.e(ELTENIX, "invalid operands for mathematical operator [+]");
        }
        return a;
    }

    private boolean isValueValid(String key, Object value) {
        //For each system is required field check is it supported key
        for (int i = 0; i < KNOWN_KEYS.length; i++) {
            // The match ignores case, so "AGE" is type-checked like "age"; keys not in the list
            // always pass.
            if (KNOWN_KEYS[i].equalsIgnoreCase(key)) {
                if (!isTypeMatch(value, i)) {
                    CoreLog.i(ELTENIX, "Key '" + key + "' must be a '" +
                            DEFAULT_VALUES[i].getClass().getSimpleName() + "' type");
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isTypeMatch(Object value, int i) {
        switch (i) {
            case 0://name
            case 1://email
            case 2://phone
            case 3://photo
                return value instanceof String;
            case 4://age
                // Only an Integer is accepted, so a Long 30 for age is rejected.
                return value instanceof Integer;
            case 5://gender
                return value instanceof Gender;
            case 6://cheater
                return value instanceof Boolean;
            // Not reached for the indexes 0 to 6 that isValueValid passes.
            default:
                return true;
        }
    }
}
