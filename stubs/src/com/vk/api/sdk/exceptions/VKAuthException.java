package com.vk.api.sdk.exceptions;

/**
 * Stand-in for the VK SDK's login error, carrying the login web view's error code.
 */
public class VKAuthException extends Exception {
    private final int webViewError;

    public VKAuthException(int webViewError) {
        super("VK login error " + webViewError);
        this.webViewError = webViewError;
    }

    public int getWebViewError() {
        return webViewError;
    }
}
