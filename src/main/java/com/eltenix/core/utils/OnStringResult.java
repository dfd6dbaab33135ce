/*
 * Callback receiving two strings: an info string and a value.
 */
package com.eltenix.core.utils;

public interface OnStringResult {
    void onResult(String info, String value);
}
