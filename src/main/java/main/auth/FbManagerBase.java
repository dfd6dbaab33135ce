/*
 * Static login, logout and getAuthData calls forward to the fbManager of the current
 * AppActivityBase instance, whose subclass can override the protected do-methods. Without an
 * instance, login and logout do nothing and getAuthData returns an empty string, as the base
 * do-methods also do.
 */
package main.auth;

import android.content.Intent;

import main.AppActivityBase;

/**
 * Static bridge to the activity's fbManager, which is assumed to be assigned whenever instance is
 * set.
 */
public class FbManagerBase {

    public static void login()
    {
        if(AppActivityBase.instance!= null )
            AppActivityBase.instance.fbManager.doLogin();
    }

    public static void logout()
    {
        if(AppActivityBase.instance!= null )
            AppActivityBase.instance.fbManager.doLogout();
    }

    public static String getAuthData() {
        if(AppActivityBase.instance!= null )
            return AppActivityBase.instance.fbManager.doGetAuthData();
        // An empty string, not null, so callers always get a string back.
        return "";
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    protected void doLogin()
    {
    }

    protected void doLogout()
    {
    }

    protected String doGetAuthData() {
        return "";
    }

    public native static void onLogin(boolean loggedIn, int res);
}
