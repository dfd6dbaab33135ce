/*
 * Connects a native game layer to the Odnoklassniki Android SDK for login, the current user,
 * friend lists, in-app notes, invites, newsfeed posts, install-source checks and analytics events,
 * and returns every result to native code as a JNICallback Bundle keyed "PARAM_0", "PARAM_1" and
 * so on. Login checks the stored tokens; a valid token goes through onSuccess and onLogin to
 * RequestUserInfo, which answers the saved login callback, while an invalid one leads to
 * RefreshToken and a new authorization request. All instances share static state: the
 * mOdnoklassniki client created in onCreate, the mHelper REST helper, and the pending login and
 * friends callbacks, which are cleared once they are answered. onCreate must run first, because
 * most methods use mOdnoklassniki without a null check. The helper flag mHelperIsReady is set only
 * after an asynchronous sdkInit, so note, launch and payment calls do nothing or report an error
 * until that finishes.
 */
package org.cocos2dx.cpp.socialconnect;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Currency;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.baselib.JNICallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.OKRestHelper;
import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.OkRequestMode;
import ru.ok.android.sdk.util.OkAuthType;
import ru.ok.android.sdk.util.OkDevice;
import ru.ok.android.sdk.util.OkScope;

/**
 * Implements OkListener so that the anonymous listener in Login can forward a valid-token result
 * to this object's onSuccess, which then drives the rest of the login flow.
 */
public class OdnoklassnikiSC implements OkListener {

    // The application ID
    String id;

    // The authentication key
    String key;

    // The redirect URL used for authorization
    private static final String REDIRECT_URL = "okauth://okYOUR_APP_ID";

    // The tag used to identify log messages
    private static final String LOG_TAG = "OdnoklassnikiSC";

    // Stores the shared OKRestHelper instance
    static OKRestHelper mHelper = null;

    // Stores the shared Odnoklassniki instance
    static Odnoklassniki mOdnoklassniki = null;

    // The JNI callback saved for responding to login requests
    private static JNICallback mLoginCallback = null;

    // The JNI callback saved for responding to friend list requests
    private static JNICallback mOnFriendsCallback = null;

    // Specifies whether our application logged in to Odnoklassniki
    private Boolean mLoggedIn = false;

    // Specifies whether our helper is ready to use or not
    private Boolean mHelperIsReady = false;

    // Initializes the REST helper instance and saves the instance for later usage
    private void InitializeRestHelper() {
        // The flag is cleared before the helper is replaced, so GetMessages, SendMessage,
        // ResetMessages and the event methods treat the helper as unavailable until the new
        // sdkInit result arrives.
        mHelperIsReady = false;
        mHelper = new OKRestHelper(mOdnoklassniki);
        // sdkInit runs on a background thread; its boolean result is applied in onPostExecute,
        // which runs on the main thread.
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                // Initialize rest helper
                try {
                    // The SDK's own success flag is returned as is; any exception is logged and
                    // falls through to return false.
                    return mHelper.sdkInit(AppActivity.getContext());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "OK Failed init REST SDK");
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean sdkInitResult) {
                // This is the only place where mHelperIsReady becomes true. A failed init leaves
                // it false, and SendMessage or GetMessages start a new initialization the next
                // time they are called.
                mHelperIsReady = sdkInitResult;
            }
        }.execute();
    }

    // Clears the tokens and requests authorization again
    private void RefreshToken() {
        AppActivity app = AppActivity.instance();

        // Tokens are cleared first, so the new authorization request never reuses a stored token.
        // It runs from onStart and whenever the token check in Login fails.
        mOdnoklassniki.clearTokens();
        // Asks for valuable access, app invites and a long-lived access token, with any available
        // authorization type.
        mOdnoklassniki.requestAuthorization(
                app,
                REDIRECT_URL, OkAuthType.ANY, OkScope.VALUABLE_ACCESS, OkScope.APP_INVITE, OkScope.LONG_ACCESS_TOKEN);
    }

    // Requests names for the given OK user ids and passes them to the friends callback
    private void RequestFriendsInfo(final String uids) {
        // The comma-separated id list built by GetFriends is passed through execute(uids) and read
        // back as params[0].
        new AsyncTask<String, Void, String>() {
            // Answers the shared friends callback with an empty friend Bundle and clears it, so it
            // fires at most once per request. If doInBackground fails, this runs there and again
            // in onPostExecute with a null response; the second call finds the callback cleared
            // and does nothing.
            private void onUserInfosError() {
                if (mOnFriendsCallback != null) {
                    Bundle params = new Bundle();
                    Bundle friends = new Bundle();
                    params.putBundle("PARAM_0", friends);
                    mOnFriendsCallback.InvokeMe(params);
                    mOnFriendsCallback = null;
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String response = null;
                try {
                    Map<String, String> dict = new HashMap<>();
                    dict.put("uids", params[0]);
                    // Only the uid and name fields are requested, and these are the only two
                    // fields copied into each entry below.
                    dict.put("fields", "uid,name");

                    // On an exception, response stays null and onPostExecute takes the error path.
                    response = mOdnoklassniki.request("users.getInfo", dict, "get");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "OK Failed to get user infos", e);
                    // Invoke JNI callback with empty player list
                    onUserInfosError();
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                boolean errorEncountered = true;

                if (response != null && !response.isEmpty()) {
                    Log.v(LOG_TAG, "OK Get user infos result: " + response);

                    JSONArray getInfoJson = null;
                    // Parse results
                    try {
                        // The response is expected to be a JSON array of user objects. Any other
                        // body makes the constructor throw and leaves getInfoJson null, which
                        // counts as an error.
                        getInfoJson = new JSONArray(response);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "OK Failed to parse user infos", e);
                    }

                    if (getInfoJson != null && getInfoJson.length() != 0) {
                        errorEncountered = false;
                        Bundle finalData = new Bundle();

                        Bundle userInfo = null;
                        // Keys use the array index, so a skipped non-object entry leaves a gap: if
                        // entry 1 is not an object, the result holds PARAM_0 and PARAM_2 only.
                        for (int i = 0; i < getInfoJson.length(); i++) {
                            JSONObject cur = getInfoJson.optJSONObject(i);
                            if (cur != null) {
                                userInfo = new Bundle();
                                // optString gives an empty string when a field is missing, so each
                                // entry always has both keys.
                                userInfo.putString("id", cur.optString("uid"));
                                userInfo.putString("name", cur.optString("name"));
                                finalData.putBundle("PARAM_" + i, userInfo);
                            }
                        }

                        Bundle params = new Bundle();
                        // The list is nested under PARAM_0, the same shape as the empty result
                        // from onUserInfosError, so the receiver reads success and failure the
                        // same way.
                        params.putBundle("PARAM_0", finalData);
                        if (mOnFriendsCallback != null) {
                            mOnFriendsCallback.InvokeMe(params);
                        }
                    }
                }

                // Erroneous response from the server, inform the listener
                if (errorEncountered) {
                    // Invoke JNI callback with empty player list
                    onUserInfosError();
                }
            }
        }.execute(uids);
    }

    // Responds to on login callback
    private void onLogin(boolean isLogged) {
        Log.v(LOG_TAG, "OK onLogin isLogged = " + isLogged);

        // Store and process the response from the server
        mLoggedIn = isLogged;
        // On success the login callback is not answered here; RequestUserInfo answers it later
        // with the user's id and name.
        if (mLoggedIn) {
            RequestUserInfo();

            // Helper initialization runs in parallel with the user info request; neither waits for
            // the other.
            InitializeRestHelper();
        } else {
            if (mLoginCallback != null) {
                // Invoke JNI callback with null data
                Bundle params = new Bundle();
                // This failure shape has a Bundle under PARAM_1, whereas the error path in
                // RequestUserInfo puts empty strings under PARAM_1 and PARAM_2.
                params.putBoolean("PARAM_0", isLogged);
                Bundle nullPlayer = new Bundle();
                params.putBundle("PARAM_1", nullPlayer);
                mLoginCallback.InvokeMe(params);
                mLoginCallback = null;
            }
        }
    }

    // Requests the ids of friends who use the app and passes them to the callback
    public void GetAppFriends(final JNICallback callback) {
        Log.d(LOG_TAG, "OK Request app friends list");

        // The callback is kept in a field of this task rather than in a static field, so
        // overlapping calls each answer their own callback, unlike GetFriends.
        new AsyncTask<Void, Void, String>() {
            // Cleared by onFriendListError, so one task answers its callback with the empty result
            // at most once.
            private JNICallback mOnAppFriends = callback;

            private void onFriendListError() {
                if (mOnAppFriends != null) {
                    // Error, return an empty Bundle
                    Bundle params = new Bundle();
                    Bundle nullFriendList = new Bundle();
                    params.putBundle("PARAM_0", nullFriendList);
                    mOnAppFriends.InvokeMe(params);
                    // An exception in doInBackground also leads here again from onPostExecute.
                    mOnAppFriends = null;
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String response = null;
                try {
                    Map<String, String> dict = new HashMap<>();
                    dict.put("devices", "ANDROID");

                    // Network requests run in doInBackground; an IOException leaves response null,
                    // which onPostExecute then treats as an error.
                    response = mOdnoklassniki.request("friends.getAppUsers", dict, "get");
                } catch (IOException e) {
                    Log.e(LOG_TAG, "OK Failed to request friends list", e);
                    onFriendListError();
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                boolean errorEncountered = true;

                if (response != null && !response.isEmpty()) {
                    Log.v(LOG_TAG, "OK Response on friends.getAppUsers :  + result");

                    JSONArray friendList = null;

                    // Parse results
                    try {
                        // The response is expected to be a JSON object whose "uids" field holds an
                        // array. A missing field leaves friendList null, and an empty array also
                        // counts as an error.
                        JSONObject responseObj = new JSONObject(response);
                        friendList = responseObj.optJSONArray("uids");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "OK Failed to parse user friend ids", e);
                    }

                    if (friendList != null && friendList.length() != 0) {
                        errorEncountered = false;
                        Bundle finalData = new Bundle();

                        // Ids are stored under indexed keys: ["11","22"] becomes to[0]=11 and
                        // to[1]=22, nested under PARAM_0.
                        for (int i = 0; i < friendList.length(); i++) {
                            // A null entry becomes an empty string but still takes its slot, so
                            // the indices stay contiguous.
                            String cur = friendList.optString(i, "");
                            finalData.putString("to[" + i + "]", cur);
                        }

                        Bundle params = new Bundle();
                        params.putBundle("PARAM_0", finalData);
                        if (mOnAppFriends != null) {
                            mOnAppFriends.InvokeMe(params);
                        }
                    }
                }

                // Erroneous response from the server, inform the listener
                if (errorEncountered) {
                    onFriendListError();
                }
            }
        }.execute();
    }

    // Requests the friend ids, then their names, which are passed to the callback
    public void GetFriends(JNICallback callback) {
        Log.d(LOG_TAG, "OK Request friends list");

        // The callback goes into a static field that RequestFriendsInfo answers after the second
        // request. A new call before the first finishes replaces the pending callback.
        mOnFriendsCallback = callback;

        new AsyncTask<Void, Void, String>() {
            private void onFriendListError() {
                if (mOnFriendsCallback != null) {
                    // Error, return an empty Bundle
                    Bundle params = new Bundle();
                    Bundle nullFriendList = new Bundle();
                    params.putBundle("PARAM_0", nullFriendList);
                    mOnFriendsCallback.InvokeMe(params);
                    mOnFriendsCallback = null;
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String response = null;
                try {
                    Map<String, String> dict = new HashMap<>();
                    dict.put("devices", "ANDROID");

                    // friends.get is expected to return a JSON array of friend ids, which is then
                    // turned into a users.getInfo request.
                    response = mOdnoklassniki.request("friends.get", dict, "get");
                } catch (IOException e) {
                    Log.e(LOG_TAG, "OK Failed to request friends list", e);
                    onFriendListError();
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                boolean errorEncountered = true;

                if (response != null && !response.isEmpty()) {
                    Log.v(LOG_TAG, "OK Response on friends.get :  + result");

                    JSONArray friendList;

                    // Parse results
                    try {
                        friendList = new JSONArray(response);
                        if (friendList.length() == 0) {
                            errorEncountered = true;
                        } else {
                            errorEncountered = false;
                            // Builds the comma-separated list and skips empty entries, for example
                            // ["5","","7"] gives "5,7".
                            String allIds = "";
                            for (int i = 0; i < friendList.length(); i++) {
                                String cur = friendList.optString(i, "");
                                if (!cur.isEmpty()) {
                                    if (!allIds.isEmpty()) {
                                        allIds += ",";
                                    }
                                    allIds += cur;
                                }
                            }

                            // If every entry was empty, nothing is requested and the empty result
                            // is returned instead.
                            if (allIds.isEmpty()) {
                                errorEncountered = true;
                            } else {
                                // The callback is answered by RequestFriendsInfo from here on, so
                                // this task reports no result on this path.
                                RequestFriendsInfo(allIds);
                            }
                        }
                    } catch (JSONException e) {
                        // errorEncountered is still true when the parse throws, so the check below
                        // sends the empty result.
                        Log.e(LOG_TAG, "OK Failed to parse user friend ids", e);
                        // Invoke JNI callback with empty player list
                    }
                }

                // Erroneous response from the server, inform the listener
                if (errorEncountered) {
                    onFriendListError();
                }
            }
        }.execute();
    }

    // Returns a list of current messages
    public void GetMessages(final JNICallback callback) {
        try {
            // Notes need the initialized REST helper; otherwise the caller gets an empty result
            // right away and initialization is started.
            if (mHelperIsReady) {
                mHelper.sdkGetNotes(new OkListener() {
                    public void onSuccess(JSONObject notesJson) {
                        // A response without a "notes" array gives the same empty shape as every
                        // other failure path: PARAM_0 holding an empty Bundle.
                        JSONArray notes = notesJson.optJSONArray("notes");
                        if (notes == null) {
                            Bundle emptyMessages = new Bundle();
                            Bundle dummyMessage = new Bundle();
                            emptyMessages.putBundle("PARAM_0", dummyMessage);
                            callback.InvokeMe(emptyMessages);
                        } else {
                            Bundle finalData = new Bundle();

                            for (int i = 0; i < notes.length(); i++) {
                                JSONObject message = notes.optJSONObject(i);
                                if (message != null) {
                                    Bundle cur = new Bundle();

                                    String realMessage = message.optString("message", "");
                                    String payload = message.optString("payload", "");
                                    // The default label is kept when the payload is missing,
                                    // cannot be decoded, or decodes to nothing.
                                    String user = "OK.ru user";
                                    byte[] dataArray;
                                    // The payload is base64 text, trailing zero bytes are stripped
                                    try {
                                        // SendMessage stores Base64 of its messageHeader in
                                        // "payload", so "user" here carries that header text back
                                        // out.
                                        dataArray = Base64.decode(payload.getBytes(), Base64.DEFAULT);
                                        // For example, decoded bytes [0x41, 0x00, 0x00] become
                                        // [0x41]. An empty or all-zero array throws when indexed,
                                        // the catch swallows it, and the default label stays.
                                        while (dataArray[dataArray.length - 1] == 0) {
                                            dataArray = Arrays.copyOf(dataArray, dataArray.length - 1);
                                        }
                                        user = new String(dataArray, "UTF-8");
                                    } catch (Exception e) {
                                    }

                                    cur.putString("message", realMessage);
                                    cur.putString("user", user);
                                    // Keys follow the array index, so entries that are not objects
                                    // leave gaps in the PARAM_i sequence.
                                    finalData.putBundle("PARAM_" + i, cur);
                                }
                            }

                            Bundle params = new Bundle();
                            params.putBundle("PARAM_0", finalData);
                            callback.InvokeMe(params);
                        }
                    }

                    // SDK errors give the same empty result shape as a missing notes array.
                    public void onError(String error) {
                        Bundle emptyMessages = new Bundle();
                        Bundle dummyMessage = new Bundle();
                        emptyMessages.putBundle("PARAM_0", dummyMessage);
                        callback.InvokeMe(emptyMessages);
                    }
                });
            } else {
                Bundle emptyMessages = new Bundle();
                Bundle dummyMessage = new Bundle();
                emptyMessages.putBundle("PARAM_0", dummyMessage);
                callback.InvokeMe(emptyMessages);
                // The callback is answered before initialization starts, so this call never waits
                // for the helper.
                InitializeRestHelper();
            }
        } catch (Exception e) {
            // Any exception raised while starting the request still answers the callback with the
            // empty result.
            Bundle emptyMessages = new Bundle();
            Bundle dummyMessage = new Bundle();
            emptyMessages.putBundle("PARAM_0", dummyMessage);
            callback.InvokeMe(emptyMessages);
        }
    }

    // Opens the app invite dialog
    public void InviteFriends() {
        // An empty map means the invite carries no extra data; the dialog is opened over the
        // current AppActivity.
        HashMap<String, String> invitationData = new HashMap<>();

        // Perform an app invite on Odnoklassniki
        mOdnoklassniki.performAppInvite(AppActivity.instance(), invitationData);
    }

    // Returns the authorization state of the user
    public boolean IsAuthorised() {
        // Returns the last stored login result; it is set by Login and onLogin and cleared by
        // Logout, and is not checked again with the server here.
        return mLoggedIn;
    }

    // Logs into Odnoklassniki
    public void Login(final JNICallback callback) {
        AppActivity app = AppActivity.instance();

        Log.d(LOG_TAG, "OK Logging in");

        // Ensure that odnoklassniki object is created before login
        if (mOdnoklassniki != null) {
            // Saved before the token check; later answered by RequestUserInfo on success or by
            // onLogin on failure.
            mLoginCallback = callback;
            final OdnoklassnikiSC connector = this;
            mOdnoklassniki.checkValidTokens(new OkListener() {
                public void onSuccess(JSONObject json) {
                    // Access token is valid
                    mLoggedIn = true;
                    // Forwarding to this object's onSuccess requires an "access_token" field in
                    // json; without it the flow ends in onLogin(false).
                    connector.onSuccess(json);
                    InitializeRestHelper();
                }

                public void onError(String str) {
                    // Token is invalid
                    mLoggedIn = false;
                    // The saved login callback stays pending through the new authorization request
                    // and is answered only when a later result reaches onSuccess or onError.
                    RefreshToken();
                }
            });
        }
    }

    // Log out of Odnoklassniki
    public void Logout() {
        Log.d(LOG_TAG, "OK Logging out");
        // mOdnoklassniki must already exist; Logout does not check it for null.
        mOdnoklassniki.clearTokens();

        mLoggedIn = false;

        // The helper is dropped only when it was ready.
        if (mHelperIsReady) {
            mHelperIsReady = false;
            mHelper = null;
        }
    }

    public void OpenGroup()
    {
        // Opens the fixed group page in whichever app handles ACTION_VIEW for the link.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ok.ru/group/10000000000000"));
        AppActivity.instance().startActivity(browserIntent);
    }

    // Reports a launch event with the app version name
    public void PostLaunchEvent() {
        try {
            // The version name comes from the package's own PackageInfo; a failed lookup is
            // swallowed and no event is sent.
            String versionName = AppActivity.instance().getPackageManager().getPackageInfo(
                    AppActivity.instance().getPackageName(), 0).versionName;

            // Unlike SendMessage, a helper that is not ready does not start initialization here;
            // the event is simply dropped.
            if (mHelperIsReady) {
                // Both listener methods are empty, so the outcome of the report is ignored.
                mHelper.sdkSendLaunchEvent(versionName, new OkListener() {
                    public void onSuccess(JSONObject jsonObject) {

                    }

                    public void onError(String s) {

                    }
                });
            }
        } catch (Exception e) {
        }
    }

    // Reports a payment with the product name, price and currency code
    // Used to post revenue events on Odnoklassniki
    public void PostPaymentEvent(String productName, float payment, String currencyName) {
        // Requires a ready REST helper even though the report itself goes through mOdnoklassniki.
        if (mHelperIsReady) {
            try {
                if (mOdnoklassniki != null) {
                    // Locale.US keeps a dot as the decimal separator and rounds to two places:
                    // 1.5f gives "1.50" and 0.999f gives "1.00".
                    String priceValue = String.format(Locale.US, "%.2f", payment);
                    // Currency.getInstance throws IllegalArgumentException for a code that is not
                    // ISO 4217; the catch swallows it and nothing is reported.
                    mOdnoklassniki.reportPayment(productName, priceValue, Currency.getInstance(currencyName));
                }
            } catch (Exception e) {
            }
        }
    }

    // Posts the given text and an app image with the given title to the newsfeed
    public void PostToNewsfeed(String postMessage, String iconTitle) {
        try {
            // Builds the attachment {"media":[{"text":postMessage,"type":"text"},{"text":"
            // ","images":[{title,mark,url}],"type":"app"}]} with one text item followed by one app
            // item.
            JSONArray mediaTopic = new JSONArray();

            JSONObject curItem1 = new JSONObject();
            curItem1.put("text", postMessage);
            curItem1.put("type", "text");
            mediaTopic.put(curItem1);

            JSONObject curItem2 = new JSONObject();
            curItem2.put("text", " ");

            JSONArray imageArr = new JSONArray();
            JSONObject image = new JSONObject();
            image.put("title", iconTitle);
            image.put("mark", "pocket_tower");
            image.put("url", "http://assets.example/cdn/icon_160.png");
            imageArr.put(image);

            curItem2.put("images", imageArr);
            curItem2.put("type", "app");
            mediaTopic.put(curItem2);

            JSONObject topic = new JSONObject();
            topic.put("media", mediaTopic);

            String attachment = topic.toString();

            // The attachment is passed as a JSON string; any JSONException while building it skips
            // the posting entirely.
            mOdnoklassniki.performPosting(AppActivity.instance(), attachment, true, null);

        } catch (JSONException e) {
        }
    }


    // Requests the install source, runs onSuccess for a referred install, otherwise onFailure
    public void RequestReferralStatus(Runnable onSuccess, Runnable onFailure) {
        // Runs the request synchronously on the calling thread, unlike the AsyncTask-based
        // methods, so the caller waits for the response.
        boolean result = false;

        if (mOdnoklassniki != null) {
            Map<String, String> parameters = new HashMap<>();
            // The device's advertising id identifies the install to the sdk.getInstallSource
            // method.
            parameters.put("adv_id", OkDevice.getAdvertisingId(AppActivity.instance()));

            try {
                // The request is sent in UNSIGNED mode.
                String response = mOdnoklassniki.request("sdk.getInstallSource", parameters,
                        EnumSet.of(OkRequestMode.UNSIGNED));
                // Any response other than exactly "0" counts as a referred install. A failed
                // request or a null response throws, and the catch then runs onFailure. Neither
                // runs when mOdnoklassniki is null.
                result = (response.compareTo("0") != 0);

                if (result) {
                    // All is well, proceed
                    onSuccess.run();
                } else {
                    onFailure.run();
                }
            } catch (Exception ex) {
                onFailure.run();
            }
        }
    }

    // Requests the install source and passes whether the install was referred to the callback
    public void RequestReferralStatus(final JNICallback callback) {
        Bundle params = new Bundle();
        // With no client, the callback gets false through ForceInvoke right away.
        if (mOdnoklassniki == null) {
            params.putBoolean("PARAM_0", false);
            callback.ForceInvoke(params);
        } else {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("adv_id", OkDevice.getAdvertisingId(AppActivity.instance()));

            try {
                String response = mOdnoklassniki.request("sdk.getInstallSource", parameters, EnumSet.of(OkRequestMode.UNSIGNED));

                // Same rule as the Runnable overload: "0" gives false and any other text, such as
                // "1", gives true. A null response throws and ends in the catch.
                boolean result = (response.compareTo("0") != 0);
                if (result) {
                    // A referred install also starts helper initialization, before the callback is
                    // answered.
                    InitializeRestHelper();
                }

                Bundle params2 = new Bundle();
                params2.putBoolean("PARAM_0", result);
                callback.ForceInvoke(params2);
            } catch (Exception ex) {
                Log.getStackTraceString(ex);
                // Reuses the Bundle created at the top, which is still empty here, to report
                // false.
                params.putBoolean("PARAM_0", false);
                callback.ForceInvoke(params);
            }
        }
    }

    // Request user information, and invokes the login callback with it
    public void RequestUserInfo() {
        // Answers the login callback saved by Login; onLogin calls it after a successful login.
        new AsyncTask<Void, Void, String>() {
            private void onUserInfoError() {
                if (mLoginCallback != null) {
                    // Error, return an empty Bundle and id, name values
                    Bundle params = new Bundle();
                    // The failure shape: false with an empty id and an empty name.
                    params.putBoolean("PARAM_0", false);
                    params.putString("PARAM_1", "");
                    params.putString("PARAM_2", "");
                    mLoginCallback.InvokeMe(params);
                    // An exception in doInBackground also leads here again from onPostExecute.
                    mLoginCallback = null;
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String response = null;
                try {
                    // No extra parameters are sent; an exception leaves response null.
                    response = mOdnoklassniki.request("users.getCurrentUser", null, "get");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "OK Failed to get current user info", e);
                    onUserInfoError();
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response != null && !response.isEmpty()) {
                    Log.v(LOG_TAG, "OK Get current user result: " + response);

                    JSONObject getCurrentUserJSON = null;
                    // Parse results
                    try {
                        // The current user is expected as a JSON object; a parse failure leaves it
                        // null and reports an error.
                        getCurrentUserJSON = new JSONObject(response);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "OK Failed to parse current user info", e);
                    }

                    if (getCurrentUserJSON == null) {
                        // Invoke JNI callback with null data
                        onUserInfoError();
                    } else {
                        Bundle params = new Bundle();
                        // A body that parses but carries an error, such as {"error_msg":"x"}, is
                        // treated as a failure; optString gives "" when the field is absent.
                        String errorMessage = getCurrentUserJSON.optString("error_msg");

                        if (!errorMessage.isEmpty()) {
                            // Error response from the server
                            onUserInfoError();

                            Log.e(LOG_TAG, "OK ERROR: Get current user result: " + errorMessage);
                        } else {
                            // Correct response from the server, invoke JNI callback
                            params.putBoolean("PARAM_0", true);
                            // The uid and name become PARAM_1 and PARAM_2; missing fields become
                            // empty strings.
                            params.putString("PARAM_1", getCurrentUserJSON.optString("uid"));
                            params.putString("PARAM_2", getCurrentUserJSON.optString("name"));
                            // The login callback is cleared once answered, here or in
                            // onUserInfoError.
                            if (mLoginCallback != null) {
                                mLoginCallback.InvokeMe(params);
                                mLoginCallback = null;
                            }
                        }
                    }
                } else {
                    // Erroneous response from the server, inform the listener
                    onUserInfoError();
                }
            }
        }.execute();
    }

    // Resets all notes
    public void ResetMessages() {
        try {
            // Runs only when the helper is ready, does not start initialization, and ignores the
            // result.
            if (mHelperIsReady) {
                mHelper.sdkResetNotes(new OkListener() {
                    public void onSuccess(JSONObject jsonObject) {

                    }

                    public void onError(String s) {

                    }
                });
            }
        } catch (Exception e) {
        }
    }

    // Sends given message to the given friend id
    // JNI callback receives an integer result which can be one of the following:
    // 0: OK
    // 1: OK_ERROR
    // 2: TOO_LONG_MESSAGE
    public void SendMessage(String friendId, String message, String messageHeader, final JNICallback callback) {
        // Records whether padding was added, so that the closing dot is appended only to padded
        // messages.
        boolean addedDot = false;

        try {
            // Pads short messages to 15 characters with spaces and then adds a dot, so "hi"
            // becomes "hi", 13 spaces and ".", 16 characters in all. Messages of 15 or more
            // characters are left unchanged.
            while (message.length() < 15) {
                message += " ";
                addedDot = true;
            }

            if (addedDot) {
                message += ".";
            }

            JSONObject userMessage = new JSONObject();
            userMessage.put("uid", friendId);
            userMessage.put("image", "http://assets.example/cdn/icon_256.png");

            // The length check uses Base64 of the padded message in the platform default charset.
            // With Base64.DEFAULT, line breaks count too: 180 bytes give 240 characters plus
            // breaks, still below 255, while 192 bytes give 256 and are rejected.
            String encoded = Base64.encodeToString(message.getBytes(), Base64.DEFAULT);
            if (encoded.length() >= 255) {
                Bundle params = new Bundle();
                params.putInt("PARAM_0", SendMessageResult.TOO_LONG_MESSAGE.getValue());
                callback.InvokeMe(params);
            } else {
                // The plain padded message is what gets sent; the encoded form above is used only
                // for the length check.
                userMessage.put("message", message);
                // The header travels Base64-encoded in "payload", which GetMessages decodes into
                // its "user" field.
                userMessage.put("payload", Base64.encodeToString(messageHeader.getBytes(), Base64.DEFAULT));

                if (mHelperIsReady) {
                    // The note is sent through the REST helper, and the listener answers with OK
                    // or OK_ERROR.
                    mHelper.sdkSendNote(userMessage, new OkListener() {
                        public void onSuccess(JSONObject jsonObject) {
                            Bundle params = new Bundle();
                            params.putInt("PARAM_0", SendMessageResult.OK.getValue());
                            callback.InvokeMe(params);
                        }

                        public void onError(String s) {
                            Bundle params = new Bundle();
                            params.putInt("PARAM_0", SendMessageResult.OK_ERROR.getValue());
                            callback.InvokeMe(params);
                        }
                    });
                } else {
                    // Not ready: the caller gets an error at once, and initialization is started
                    // so that a later call can succeed.
                    Bundle params = new Bundle();
                    params.putInt("PARAM_0", SendMessageResult.OK_ERROR.getValue());
                    callback.InvokeMe(params);
                    InitializeRestHelper();
                }
            }
        } catch (Exception ex) {
            // Any exception, for example a null message or friendId failing length() or
            // getBytes(), or a JSONException, is reported as OK_ERROR.
            Bundle params = new Bundle();
            params.putInt("PARAM_0", SendMessageResult.OK_ERROR.getValue());
            callback.InvokeMe(params);
        }
    }

    // onCreate is called when the activity is created
    public void onCreate(Bundle savedInstanceState, String id, String key) {
        // Stores the application id and key, which are also passed to createInstance below.
        this.id = id;
        this.key = key;

        // Retrieve the singleton AppActivity instance
        AppActivity app = AppActivity.instance();

        // If there is no AppActivity, the static client keeps its previous value, which is null on
        // the first run; Login and the RequestReferralStatus methods check for that, and the
        // others do not.
        if (app != null) {
            // Create the Odnoklassniki instance
            mOdnoklassniki = Odnoklassniki.createInstance(
                    app.getApplicationContext(), id, key);
        }
    }

    // onError is called when an error occurs on login
    public void onError(String s) {
        Log.v(LOG_TAG, "OK RequestListener Error");
        // Reports a failed login, which answers any saved login callback with false and an empty
        // player.
        onLogin(false);
    }

    // onStart is called when the activity starts
    public void onStart() {
        Log.d(LOG_TAG, "OK onStart");

        // Every start clears the tokens and requests authorization again, even if a valid session
        // exists.
        RefreshToken();
    }

    // onSuccess is called when login is called successfully
    public void onSuccess(JSONObject obj) {
        try {
            // Only checks that the field exists; the token value is not stored here. A missing
            // field throws JSONException and leads to onLogin(false).
            obj.getString("access_token");
            Log.v(LOG_TAG, "OK RequestListener token received");
            onLogin(true);
        } catch (JSONException e) {
            e.printStackTrace();
            onLogin(false);
        }
    }

    /**
     * getValue gives the int that SendMessage puts under PARAM_0. Each value is fixed in its
     * constructor rather than taken from the ordinal, so reordering the constants keeps the
     * numbers.
     */
    enum SendMessageResult {
        // Message sent
        OK(0),

        // Message failed to send
        OK_ERROR(1),

        // Message failed to send because it is too long
        TOO_LONG_MESSAGE(2);

        private final int value;

        SendMessageResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
