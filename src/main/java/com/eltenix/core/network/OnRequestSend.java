package com.eltenix.core.network;

/**
 * Callback for process request results.
 */

public interface OnRequestSend {
    void OnSend(Response response);
}
