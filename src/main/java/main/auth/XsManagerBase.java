package main.auth;

import android.content.Intent;

/**
 * Xsolla login hook. AppActivityBase hands it activity results when it is assigned.
 */
public class XsManagerBase {
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
