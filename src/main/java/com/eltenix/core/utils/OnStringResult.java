/*
 * Callback receiving two strings: an id and a secondary id.
 */
package com.eltenix.core.utils;

public interface OnStringResult {
    void onResult(String id, String secondaryId);
}
