/*
 * Bridge for page JavaScript: each method marked @JavascriptInterface passes its arguments
 * unchanged to the current OnMraidEventListener. A call that arrives while no listener is set is
 * dropped. This class does not parse or check any argument, so strings such as URLs, orientation
 * values and calendar events reach the listener exactly as the script sent them.
 */
package com.hyprmx.android.sdk.utility;

import android.webkit.JavascriptInterface;

/**
 * JS Interface for MRAID implementation
 */

public class MraidJSInterface {

    public static final String MRAID_JS_INTERFACE = "mraidJSInterface";
    private OnMraidEventListener listener;

    @JavascriptInterface
    public void close() {
        // The field is read once into a local, so the null check and the call use the same
        // listener even if setOnMraidEventListener runs in between; WebView calls these methods on
        // a background thread.
        OnMraidEventListener listener = this.listener;
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * Forwards the request to open 'url' to the listener.
     *
     * @param url : URL to be opened
     */
    @JavascriptInterface
    public void open(String url) {
        OnMraidEventListener listener = this.listener;
        if (listener != null) {
            listener.onOpen(url);
        }
    }


    /**
     * @param allowOrientationChange whether orientation changes are allowed
     * @param forceOrientationValue  the orientation to force
     */
    @JavascriptInterface
    public void setOrientationProperties(final boolean allowOrientationChange, final String forceOrientationValue) {
        OnMraidEventListener listener = this.listener;
        if (listener != null) {
            listener.onSetOrientationProperties(allowOrientationChange, forceOrientationValue);
        }
    }

    @JavascriptInterface
    public void playVideo(final String videoUrl) {
        OnMraidEventListener listener = this.listener;
        if (listener != null) {
            listener.playVideo(videoUrl);
        }
    }

    @JavascriptInterface
    public void useCustomClose(boolean useCustomCloseButton) {
        OnMraidEventListener listener = this.listener;
        if (listener != null) {
            listener.onUseCustomClose(useCustomCloseButton);
        }
    }

    @JavascriptInterface
    public void createCalendarEvent(final String calendarEvent) {
        OnMraidEventListener listener = this.listener;
        if (listener != null) {
            listener.onCreateCalendarEvent(calendarEvent);
        }
    }

    @JavascriptInterface
    public void storePicture(final String url) {
        OnMraidEventListener listener = this.listener;
        if (listener != null) {
            listener.storePicture(url);
        }
    }

    /**
     * Passing null detaches the listener, and JavaScript calls made after that are ignored.
     */
    public void setOnMraidEventListener(OnMraidEventListener listener) {
        this.listener = listener;
    }

}
