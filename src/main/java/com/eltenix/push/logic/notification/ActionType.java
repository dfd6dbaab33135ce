/*
 * Lists button action kinds, each tied to the JSON key ActionButton checks.
 */
package com.eltenix.push.logic.notification;

public enum ActionType {
    URL("_u"),
    SHARE("_s"),
    DEEPLINK("_d");

    private String value;

    private ActionType(String val) {
        value = val;
    }

    public String getValue() {
        return value;
    }
}
