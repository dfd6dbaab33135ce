/*
 * Single-method callback that delivers a NetworkStorage once it is ready.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.NetworkStorage;

public interface NetworkCallback {
    void onStorageReady(NetworkStorage networkStorage);
}
