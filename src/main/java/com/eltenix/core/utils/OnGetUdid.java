/*
 * Callback interface with one method taking a single string value.
 */
package com.eltenix.core.utils;

public interface OnGetUdid {
    void onGet(String value);
}
