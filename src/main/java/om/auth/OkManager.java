/*
 * Signs a user into Odnoklassniki, finishes the login by fetching the current user's id, and
 * reports the outcome to the game's onLogin on the GL thread. onCreate must run first because it
 * creates the SDK instance that every later call gets through getInstance. doLogin starts the
 * authorization activity. On success, onActivityResult stores the token and session key, then
 * calls users.getCurrentUser on an AsyncTask whose result adds the uid. The static authData map is
 * shared by the callbacks and the instance methods, and doGetAuthData turns it into JSON.
 */
package om.auth;

import android.content.Intent;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import main.AppActivityBase;
import main.auth.OkManagerBase;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.OkRequestMode;
import ru.ok.android.sdk.util.OkAuthType;
import ru.ok.android.sdk.util.OkScope;

public class OkManager extends OkManagerBase {

    private static final String TAG = "OkManager";
    /**
     * Holds tk and ssk after authorization and sid after the user lookup; null before login and
     * after logout.
     */
    private static Map<String, String> authData;

    protected void doLogin()
    {
        if(AppActivityBase.instance == null) return;

        // Clears old tokens and authData first so a new session never mixes with values from the
        // previous one.
        doLogout();
        Odnoklassniki.getInstance().requestAuthorization(AppActivityBase.instance, "okauth://okYOUR_OK_APP_ID", OkAuthType.ANY, OkScope.VALUABLE_ACCESS, OkScope.LONG_ACCESS_TOKEN);
    }

    protected void doLogout()
    {
        Odnoklassniki.getInstance().clearTokens();
        authData = null;
    }

    protected String doGetAuthData()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", authData.get("sid"));
            jsonObject.put("tk", authData.get("tk"));
            jsonObject.put("ssk", authData.get("ssk"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put throws, the partly filled object is still returned.
        return jsonObject.toString();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the SDK's OAuth request codes are handled; other activity results are ignored here.
        if(Odnoklassniki.getInstance().isActivityRequestOAuth(requestCode)) {
            Odnoklassniki.getInstance().onAuthActivityResult(requestCode, resultCode, data, new OkListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        authData = new HashMap<String, String>();
                        authData.put("tk", json.getString("access_token"));
                        authData.put("ssk", json.getString("session_secret_key"));
                        // Login is not reported yet; success is signalled only once the lookup
                        // returns a uid.
                        callApiMethod("users.getCurrentUser", null);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The exception's hash code is passed to the game as the error code.
                        nativeOnLogin(false, e.hashCode());
                    }
                }

                @Override
                public void onError(String error) {
                    // Failure carries -1, the same code sent with success, so only the flag
                    // separates them.
                    nativeOnLogin(false, -1);
                }
            });
        }
    }

    public OkManagerBase onCreate() {
        // Without an activity, no SDK instance is created and the caller gets null instead of a
        // manager.
        if(AppActivityBase.instance == null) return null;

        authData = null;
        Odnoklassniki.createInstance(AppActivityBase.instance, "YOUR_OK_APP_ID", "YOUR_OK_APP_KEY");
        // Both callbacks are empty, so the token check's result is discarded.
        Odnoklassniki.getInstance().checkValidTokens(new OkListener()
        {
            @Override
            public void onSuccess(JSONObject json) {
            }

            @Override
            public void onError(String error) {

            }
        });

        return this;
    }

    private static void nativeOnLogin(final boolean succeed, final int errCode){
        // SDK callbacks and AsyncTask steps run on Android threads, so onLogin is posted to the
        // Cocos2d-x GL thread.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onLogin(succeed, errCode);
            }
        });
    }

    private static void callApiMethod(final String method,final  Map<String, String> params) {

        // doInBackground makes the network request off the main thread, and onPostExecute parses
        // it on the main thread.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... args) {
                try {
                    return Odnoklassniki.getInstance().request(method, params, OkRequestMode.DEFAULT);
                } catch (Exception e) {
                    // Reported here only: onPostExecute skips the null returned below.
                    nativeOnLogin(false, e.hashCode());
                }

                return null;
            }

            @Override
            protected void onPostExecute(String jsonData) {
                if (jsonData == null) {
                    return;
                }

                try {
                    // The NullPointerException catch covers authData cleared by a logout while the
                    // request was running.
                    JSONObject json = new JSONObject(jsonData);
                    // A response such as {"uid":"123"} stores sid "123", so doGetAuthData then
                    // returns sid, tk and ssk.
                    authData.put("sid", json.getString("uid"));
                    nativeOnLogin(true, -1);

                } catch (JSONException | NullPointerException e) {
                    nativeOnLogin(false, e.hashCode());
                }

            }
        }.execute();
    }
}
