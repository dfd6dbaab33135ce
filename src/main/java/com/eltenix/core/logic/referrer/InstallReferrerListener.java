/*
 * Receives the result of an install referrer connection attempt and later disconnects.
 */
package com.eltenix.core.logic.referrer;

public interface InstallReferrerListener {
    void onSetupFinished(boolean connected);
    void onInstallReferrerServiceDisconnected();
}
