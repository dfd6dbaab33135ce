/*
 * Wraps the VK SDK login for the game and reports the result to onLogin on the GL thread. doLogin
 * opens the SDK's login activity, and onActivityResult hands the result back to the SDK. Its
 * callback then reports success, or the VK error code on failure. No auth state is kept here:
 * doGetAuthData reads the SDK's current token and returns its user id and access token as JSON
 * under sid and tk.
 */
package om.auth;

import android.content.Intent;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import main.AppActivityBase;
import main.auth.VkManagerBase;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class VkManager extends VkManagerBase {

    private static final String TAG = "VkManager";

    //Login
    protected void doLogin()
    {
        if(AppActivityBase.instance == null) return;

        logout();
        VKSdk.login(AppActivityBase.instance);
    }

    protected void doLogout()
    {
        VKSdk.logout();
    }

    protected String doGetAuthData()
    {
        VKAccessToken token = VKAccessToken.currentToken();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", token.userId);
            jsonObject.put("tk", token.accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike the Odnoklassniki manager, there is no request code check; every activity result
        // is passed to the SDK.
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                Log.d(TAG, "Login success. UserId: " + res.userId+ ". Expries in: " + res.expiresIn);
                // Success is reported with -1 as the error code.
                nativeOnLogin(true, -1);
            }
            @Override
            public void onError(VKError error) {
                Log.d(TAG, "Login error " + error.errorMessage);
                // Failure passes VK's own error code through to the game.
                nativeOnLogin(false, error.errorCode);
            }
        });
    }

    private static void nativeOnLogin(final boolean succeed, final int errCode){
        // The SDK callback runs outside the GL thread, so onLogin is posted there.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onLogin(succeed, errCode);
            }
        });
    }
}
