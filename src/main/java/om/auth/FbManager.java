/*
 * Drives Facebook login for native code. A callback registered once with LoginManager turns
 * success, cancel and error outcomes into onLogin calls posted to the GL thread. Registration is
 * retried by doLogin and doLogout until it succeeds, and sdkInited tracks it. Login results only
 * arrive if the activity's results are forwarded to onActivityResult, which feeds the
 * CallbackManager. doGetAuthData writes the current access token's user id and token into JSON
 * under keys sid and tk.
 */
package om.auth;

import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import main.AppActivityBase;
import main.auth.FbManagerBase;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class FbManager extends FbManagerBase {
    private static final String TAG = "fbManager";

    private CallbackManager callbackManager = null;
    private boolean sdkInited = false;

    public FbManager() {
        callbackManager = CallbackManager.Factory.create();
        tryInitSdk();
    }

    /**
     * Registers the callback at most once. An exception leaves sdkInited false, so a later call
     * retries, and the return value says whether registration is in place.
     */
    private boolean tryInitSdk() {
        if(sdkInited) {
            return true;
        }

        try {
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            String userId = loginResult.getAccessToken().getUserId();
                            Log.d(TAG, "Login success. UserId: " + userId +
                                    ". Expries in: " + loginResult.getAccessToken().getExpires());

                            // Success carries -1. Failures carry 9999 for a cancel or a failed
                            // registration, and the exception's hash code for an error.
                            nativeOnLogin(true, -1);
                        }

                        @Override
                        public void onCancel() {
                            nativeOnLogin(false, 9999);
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.d(TAG, "Login error " + exception.toString());
                            nativeOnLogin(false, exception.hashCode());
                        }
                    });

            sdkInited = true;
            return true;
        } catch (Exception e) {
            Log.d(TAG, "FbManager. LoginManager crashed");
            return false;
        }
    }

    @Override
    protected void doLogin() {
        if(AppActivityBase.instance == null) {
            return;
        }

        // Any existing session is logged out first, so each login starts without a previous token.
        logout();

        if(tryInitSdk()) {
            LoginManager.getInstance().logInWithReadPermissions(
                    AppActivityBase.instance, Arrays.asList("public_profile"));
        } else {
            nativeOnLogin(false, 9999);
        }
    }

    @Override
    protected void doLogout() {
        if(tryInitSdk()) {
            LoginManager.getInstance().logOut();
        }
    }

    @Override
    protected String doGetAuthData() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        JSONObject resp = new JSONObject();
        try {
            resp.put("sid", accessToken.getUserId());
            resp.put("tk", accessToken.getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resp.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exceptions from the callback manager are swallowed so that the superclass still receives
        // the result.
        try {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private static void nativeOnLogin(final boolean succeed, final int errCode) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onLogin(succeed, errCode);
            }
        });
    }
}
