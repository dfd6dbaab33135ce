/*
 * Forwards init to the activity's xsManager when both exist, boxing the boolean into doInit's
 * Boolean parameter, and both default hooks do nothing.
 */
package main;

import android.content.Intent;

public class XsollaManagerBase {
    public static void init(String token, boolean isSandbox) {
        if (AppActivityBase.instance != null && AppActivityBase.instance.xsManager != null) {
            AppActivityBase.instance.xsManager.doInit(token, isSandbox);
        }
    }

    protected void doInit(String token, Boolean sandbox) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent result) {

    }
}
