/*
 * Holds a native pointer and delivers a Bundle to the native Invoke function with it. The call is
 * either handed to GameApp.storeCallback or posted straight to the GL thread through AppActivity.
 */
package org.cocos2dx.cpp.baselib;

import android.os.Bundle;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.GameApp;

public class JNICallback
{
    public JNICallback(long _native_pointer)
    {
        native_pointer = _native_pointer;
    }

    public void InvokeMe(final Bundle params)
    {
        // Hands the call to GameApp rather than the GL thread, so when it runs depends on GameApp.
        // ForceInvoke below bypasses this.
        GameApp.instance().storeCallback(new Runnable() {
            public void run() {
                Invoke(native_pointer, params);
            }
        });
    }

    public void ForceInvoke(final Bundle params)
    {
        AppActivity.instance().runOnGLThread(new Runnable() {
            public void run() {
                Invoke(native_pointer, params);
            }
        });
    }

    public static native void Invoke(long native_pointer_param, Bundle bundleParams);
    private long native_pointer;
}
