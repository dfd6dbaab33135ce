/*
 * Static calls for login, logout, auth data, achievements and leaderboards forward to the
 * gpManager of the current AppActivityBase instance; a subclass overrides the matching protected
 * do-methods. Each bridge first checks that an instance exists and otherwise does nothing, with
 * getAuthData then returning an empty string. The base do-methods are all empty, so without an
 * override every call is a no-op and auth data is empty.
 */
package main.auth;

import android.content.Intent;

import main.AppActivityBase;

/**
 * Static bridge to the activity's gpManager, which is assumed to be assigned whenever instance is
 * set.
 */
public class GpManagerBase {

    public static void login()
    {
        if(AppActivityBase.instance!= null )
            AppActivityBase.instance.gpManager.doLogin();
    }

    public static void logout()
    {
        if(AppActivityBase.instance!= null )
            AppActivityBase.instance.gpManager.doLogout();
    }

    public static String getAuthData() {
        if(AppActivityBase.instance!= null )
            return AppActivityBase.instance.gpManager.doGetAuthData();
        // Empty string, not null, when there is no activity.
        return "";
    }

    public static void showAchievements()
    {
        if(AppActivityBase.instance!= null )
            AppActivityBase.instance.gpManager.doShowAchievements();
    }

    public static void showLeaderboard(String leaderboardType)
    {
        if(AppActivityBase.instance!= null )
            AppActivityBase.instance.gpManager.doShowLeaderboard(leaderboardType);
    }

    /**
     * The id string is passed on unchanged; any splitting of several ids is left to the override.
     */
    public static void unlockAchievement(String achievementIds)
    {
        if(AppActivityBase.instance!= null )
            AppActivityBase.instance.gpManager.doUnlockAchievement(achievementIds);
    }

    /**
     * Score goes to the override as given, with no range check here.
     */
    public static void pushLeaderboardInfo(String leaderboardType, int score)
    {
        if(AppActivityBase.instance!= null )
            AppActivityBase.instance.gpManager.doPushLeaderboardInfo(leaderboardType, score);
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

    protected void doShowAchievements()
    {
    }

    protected void doShowLeaderboard(String leaderboardType)
    {
    }

    protected void doUnlockAchievement(String achievementIds)
    {
    }

    protected void doPushLeaderboardInfo(String leaderboardType, int score)
    {
    }

    /**
     * Its body is in native code; nothing in this base class calls it.
     */
    public native static void onLogin(boolean loggedIn, int res);
}
