/*
 * Callback receiving a result string together with an online flag.
 */
package com.eltenix.core.utils;

public interface OnBoolResult {
    void onResult(String result, boolean isOnline);
}
