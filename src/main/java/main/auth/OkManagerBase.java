/*
 * Static login, logout and getAuthData calls forward to the okManager of the current
 * AppActivityBase instance, whose subclass can override the protected do-methods. Without an
 * instance, login and logout do nothing and getAuthData returns an empty string, as the base
 * do-methods also do.
 */
package main.auth;

import android.content.Intent;

import main.AppActivityBase;

/**
 * Static bridge to the activity's okManager, which is assumed to be assigned whenever instance is
 * set.
 */
public class OkManagerBase {

    public static void login()
    {
        if(AppActivityBase.instance!= null )
            AppActivityBase.instance.okManager.doLogin();
    }

    public static void logout()
    {
        if(AppActivityBase.instance!= null )
            AppActivityBase.instance.okManager.doLogout();
    }

    public static String getAuthData() {
        if(AppActivityBase.instance!= null )
            return AppActivityBase.instance.okManager.doGetAuthData();
        // Empty string, not null, when there is no activity.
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
