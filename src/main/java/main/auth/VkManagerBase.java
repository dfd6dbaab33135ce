/*
 * Static bridges forward login, logout and auth-data requests to the activity's vkManager. Login
 * clears the old token and starts the registered VK launcher; the stored token later feeds
 * doGetAuthData, which packs it as JSON. The outcome reaches native onLogin on the GL thread
 * through nativeOnLogin.
 */
package main.auth;

import android.content.Intent;

import com.vk.api.sdk.auth.VKAccessToken;

import java.util.Collections;

import main.AppActivityBase;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VK login through the VK.login launcher that AppActivityBase registers as vkAuth. Its callback
 * sets token and calls nativeOnLogin.
 */
public class VkManagerBase {
    /**
     * Null until a login callback stores one; cleared by doLogout, and so at the start of every
     * doLogin.
     */
    public VKAccessToken token;

    public static void login()
    {
        if(AppActivityBase.instance!= null )
            AppActivityBase.instance.vkManager.doLogin();
    }

    public static void logout()
    {
        if(AppActivityBase.instance!= null )
            AppActivityBase.instance.vkManager.doLogout();
    }

    public static String getAuthData() {
        if(AppActivityBase.instance!= null )
            return AppActivityBase.instance.vkManager.doGetAuthData();
        return "";
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    protected void doLogin()
    {
        // Without an activity there is no launcher, so neither the token is cleared nor is a login
        // started.
        if(AppActivityBase.instance == null) return;

        // Clears the previous token first, so a failed or abandoned login leaves no stale token
        // behind.
        doLogout();
        // The launcher takes a collection as its input; an empty one is passed here.
        AppActivityBase.instance.vkAuth.launch(Collections.emptyList());
    }

    protected void doLogout()
    {
        token = null;
    }

    /**
     * "sid" holds the user id and "tk" the access token of the last successful login.
     */
    protected String doGetAuthData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", token.getUserId());
            jsonObject.put("tk", token.getAccessToken());
        } catch (JSONException e) {
            // A put failure is only logged, and whatever the object holds by then is still
            // returned.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Posts to the GL thread so that native onLogin runs on the engine's thread; the arguments are
     * final so the Runnable can capture them.
     */
    public void nativeOnLogin(final boolean succeed, final int errCode) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onLogin(succeed, errCode);
            }
        });
    }

    public native static void onLogin(boolean loggedIn, int res);
}
