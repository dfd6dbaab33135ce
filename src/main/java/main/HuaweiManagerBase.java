/*
 * Routes Huawei login and auth-data requests to huaweiManager of the live activity. getAuthData
 * returns an empty string when no instance exists or the hook is not overridden.
 */
package main;

import android.content.Intent;

public class HuaweiManagerBase {

    public static void login()
    {
        if(AppActivityBase.instance!= null )
            AppActivityBase.instance.huaweiManager.doLogin();
    }

    public static String getAuthData() {
        if(AppActivityBase.instance!= null )
            return AppActivityBase.instance.huaweiManager.doGetAuthData();
        return "";
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    protected void doLogin()
    {
    }

    protected String doGetAuthData() {
        return "";
    }

    public native static void onLogin(boolean loggedIn, int res);

    public native static void onFailure(int res);
}
