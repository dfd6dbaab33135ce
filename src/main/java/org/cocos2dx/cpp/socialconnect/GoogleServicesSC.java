/*
 * Connects the game to Google Sign-In and reports the signed-in state to native code through
 * JNICallback objects. onCreate must run first, because it builds the sign-in client that Login
 * and Logout use. Login starts the sign-in activity. The host activity must pass its result to
 * onActivityResult, which reads the account, stores its name and id for GetNickname and GetPlusId,
 * and reports true to the login callback. Callbacks wrap their results in a Bundle with keys
 * PARAM_0 onward.
 */
package org.cocos2dx.cpp.socialconnect;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.GameApp;
import org.cocos2dx.cpp.baselib.JNICallback;

public class GoogleServicesSC {
    static private final String LOG_TAG = "GoogleServicesSC";

    /**
     * Request code passed to startActivityForResult; onActivityResult ignores any result whose
     * request code differs from it.
     */
    private static final int RC_SIGN_IN = 1537678;

    private GamesClientCallback mConnectedCallback = null;
    private GoogleSignInClient mGoogleSignInClient = null;
    private QuestStatusCallback mQuestStatusCallback = null;

    /**
     * Both fields start empty, are filled only by a successful sign-in result, and are cleared
     * when sign-out completes.
     */
    private String fullName = "";
    private String id = "";

    public void onCreate() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                build();
        mGoogleSignInClient = GoogleSignIn.getClient(GameApp.instance().getApplicationContext(), gso);
    }

    public void onStart() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(AppActivity.instance());
    }

    public void Login() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        AppActivity.instance().startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * The host activity must call this for every activity result; only results for the sign-in
     * request code are handled here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent();
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, so the stored name and id keep
            // their old values and no callback fires.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Given and family names are joined with one space; if either is null, Java string
            // concatenation writes the word null in its place.
            fullName = account.getGivenName() + " " + account.getFamilyName();
            id = account.getId();
            if(mConnectedCallback != null)
                mConnectedCallback.OnConnected();
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(LOG_TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    private void Logout() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(AppActivity.instance(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // onComplete runs whether sign-out succeeded or failed, so in both cases
                        // the stored name and id are cleared and the callback gets false.
                        id = "";
                        fullName = "";
                        if(mConnectedCallback != null) {
                            mConnectedCallback.OnDisconnected();
                        }
                    }
                });
    }

    public boolean IsAuthorized() {
        // Checks the account cached by Google Sign-In rather than the id field, so this can return
        // true after an app restart while id is still empty.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(AppActivity.instance());
        return account != null;
    }

    public String GetPlusId() {
        return id;
    }

    public String GetNickname() {
        return fullName;
    }

    public void UnlockAchievement(String id) {
    }

    public void IncrementAchievement(String id, int units) {
    }

    public void SetAchievementSteps(String id, int units) {
    }

    public void ShowAchievements() {
    }

    public void SubmitLeaderbordScore(long score) {
    }

    public void ShowLeaderbords() {
    }

    /**
     * Replaces any earlier quest callback; the wrapper drops calls when cb is null.
     */
    public void SetQuestCompletedCallback(JNICallback cb) {
        mQuestStatusCallback = new QuestStatusCallback(cb);
    }

    public void ShowQuests() {
    }

    public void SendEvent(String questEvent, int units) {
    }

    public void ClaimQuestReward(String questID, String milestoneID) {
    }

    public void SetReceivedGiftCallback(JNICallback onReceived) {
    }

    public void SendGift(String receiverId, int productId, int unity, String message, JNICallback onReceived) {
    }

    public void GetPendingGifts(JNICallback onReceived) {
    }

    public void AcceptGifts(Bundle bundle, JNICallback onReceived) {
    }

    /**
     * Replaces any earlier login callback and, if an account is already cached, reports true at
     * once. In that case GetNickname and GetPlusId still return empty strings until a sign-in
     * result arrives through onActivityResult.
     */
    public void SetLoginCallback(JNICallback cb) {
        mConnectedCallback = new GamesClientCallback(cb);
        if(IsAuthorized())
            mConnectedCallback.OnConnected();
    }

    class GamesClientCallback {
        JNICallback mCallback = null;

        GamesClientCallback(JNICallback callback) {
            mCallback = callback;
        }

        public void OnConnected() {
            OnBooleanEvent(true);
        }

        public void OnDisconnected() {
            OnBooleanEvent(false);
        }

        /**
         * Sends the state as a single boolean under PARAM_0, true for connected and false for
         * disconnected; nothing is sent if no JNICallback was given.
         */
        void OnBooleanEvent(boolean result) {
            Bundle values = new Bundle();
            values.putBoolean("PARAM_0", result);
            if (mCallback != null) {
                mCallback.InvokeMe(values);
            }
        }
    }


    class QuestStatusCallback {
        JNICallback mCallback = null;

        QuestStatusCallback(JNICallback callback) {
            mCallback = callback;
        }

        /**
         * Packs the quest id, milestone id and name as strings under PARAM_0 to PARAM_2 and the
         * state as an int under PARAM_3.
         */
        public void Call(String questId, String milestoneID, String name, int state) {
            Bundle values = new Bundle();
            values.putString("PARAM_0", questId);
            values.putString("PARAM_1", milestoneID);
            values.putString("PARAM_2", name);
            values.putInt("PARAM_3", state);
            if (mCallback != null) {
                mCallback.InvokeMe(values);
            }
        }
    }
}
