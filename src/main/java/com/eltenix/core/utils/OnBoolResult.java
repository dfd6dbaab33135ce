/*
 * Callback receiving a result string together with its limit-ad-tracking flag.
 */
package com.eltenix.core.utils;

public interface OnBoolResult {
    void onResult(String result, boolean isLimited);
}
