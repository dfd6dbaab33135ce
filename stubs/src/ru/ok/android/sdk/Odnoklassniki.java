package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.util.OkAuthType;

/**
 * Stand-in for the Odnoklassniki SDK (a sign-in service is not rebuilt). The OAuth screen is
 * started for a result; RESULT_OK with "access_token", "session_secret_key" and "uid" signs the
 * user in, and anything else is an error. The tokens are kept in the app's preferences, and API
 * requests answer for the user the kept token identifies.
 */
public class Odnoklassniki {
    public static final int OK_AUTH_REQUEST_CODE = 22890;
    public static final String ACTION_OAUTH = "ru.ok.android.sdk.OAUTH";

    private static Odnoklassniki instance;

    private final SharedPreferences prefs;
    private final String appId;

    private Odnoklassniki(Context context, String appId) {
        this.prefs = context.getApplicationContext().getSharedPreferences("ok_android_sdk", Context.MODE_PRIVATE);
        this.appId = appId;
    }

    /**
     * appKey is ignored here, unlike the Odnoklassniki SDK, which keeps it for its API requests.
     */
    public static Odnoklassniki createInstance(Context context, String appId, String appKey) {
        instance = new Odnoklassniki(context, appId);
        return instance;
    }

    public static Odnoklassniki getInstance() {
        if (instance == null) {
            throw new IllegalStateException("No instance available. Odnoklassniki.createInstance() needs to be called before Odnoklassniki.getInstance()");
        }
        return instance;
    }

    public void requestAuthorization(Activity activity, String redirectUri, OkAuthType authType, String... scopes) {
        Intent intent = new Intent(ACTION_OAUTH)
                .putExtra("client_id", appId)
                .putExtra("redirect_uri", redirectUri)
                .putExtra("auth_type", authType.name())
                .putExtra("scopes", scopes);
        activity.startActivityForResult(intent, OK_AUTH_REQUEST_CODE);
    }

    public boolean isActivityRequestOAuth(int requestCode) {
        return requestCode == OK_AUTH_REQUEST_CODE;
    }

    public boolean onAuthActivityResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        if (!isActivityRequestOAuth(requestCode)) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra("access_token")) {
            String error = data != null && data.hasExtra("error") ? data.getStringExtra("error") : "canceled";
            listener.onError(error);
            return true;
        }
        prefs.edit()
                .putString("access_token", data.getStringExtra("access_token"))
                .putString("session_secret_key", data.getStringExtra("session_secret_key"))
                .putString("uid", data.getStringExtra("uid"))
                .apply();
        try {
            listener.onSuccess(tokens());
        } catch (JSONException e) {
            listener.onError(e.getMessage());
        }
        return true;
    }

    /**
     * Only checks that a token is stored, unlike the Odnoklassniki SDK, which checks the token
     * with the API over the network.
     */
    public void checkValidTokens(OkListener listener) {
        if (prefs.getString("access_token", null) == null) {
            listener.onError("No valid token");
            return;
        }
        try {
            listener.onSuccess(tokens());
        } catch (JSONException e) {
            listener.onError(e.getMessage());
        }
    }

    public void clearTokens() {
        prefs.edit().clear().apply();
    }

    /**
     * Answers users.getCurrentUser for the signed-in user; without a token, or for another method,
     * the answer is an API error.
     */
    public String request(String method, Map<String, String> params, OkRequestMode mode) throws IOException {
        // params and mode are ignored and nothing is sent, unlike the Odnoklassniki SDK, which
        // calls the API over the network.
        try {
            String uid = prefs.getString("uid", null);
            if (prefs.getString("access_token", null) == null || uid == null) {
                return new JSONObject().put("error_code", 102).put("error_msg", "PARAM_SESSION_EXPIRED").toString();
            }
            if (!"users.getCurrentUser".equals(method)) {
                return new JSONObject().put("error_code", 3).put("error_msg", "METHOD : Method " + method + " is not supported").toString();
            }
            return new JSONObject().put("uid", uid).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject tokens() throws JSONException {
        return new JSONObject()
                .put("access_token", prefs.getString("access_token", null))
                .put("session_secret_key", prefs.getString("session_secret_key", null));
    }
}
