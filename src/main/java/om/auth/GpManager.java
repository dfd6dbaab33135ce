/*
 * Handles Google sign-in and Play Games features for native code. The constructor builds a shared
 * sign-in client that requests an id token, and doLogin starts its sign-in activity.
 * onActivityResult then stores the account id and id token in authData and reports onLogin on the
 * GL thread, and doGetAuthData serializes that map as JSON with keys sid and tk. Achievement and
 * leaderboard calls first try a silent games sign-in. Showing a screen falls back to interactive
 * sign-in, while unlocking or submitting a score is dropped if the silent sign-in fails.
 */
package om.auth;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

import main.AppActivityBase;
import main.auth.GpManagerBase;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GpManager extends GpManagerBase {
    /**
     * Request codes for the achievement and leaderboard screens; onActivityResult ignores results
     * that carry them.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;
    /**
     * The games sign-in fallback in doShowAchievements and doShowLeaderboard. Its result only
     * completes that sign-in; it is no login and leaves authData alone.
     */
    private static final int RC_GAMES_SIGN_IN = 9001;

    /**
     * The id-token sign-in of doLogin, whose result onActivityResult turns into authData.
     */
    private static int SIGN_IN_RC = 122244;
    /**
     * Static and shared by all instances; it stays unset if the constructor returns early for lack
     * of an activity.
     */
    private static GoogleSignInClient mGoogleSignInClient;
    private static final String TAG = "GpManager";

    /**
     * Holds sid and tk from the last successful id-token sign-in; doLogout sets it to null.
     */
    private static Map<String, String> authData;

    public GpManager() {
        if(AppActivityBase.instance == null) {
            return;
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).
                requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").
                build();

        mGoogleSignInClient = GoogleSignIn.getClient(AppActivityBase.instance, gso);
    }

    @Override
    protected void doLogin() {
        if (AppActivityBase.instance == null) {
            return;
        }

        // Signing out first also clears authData, so a failed new sign-in leaves no earlier
        // account data behind.
        doLogout();

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        AppActivityBase.instance.startActivityForResult(signInIntent, SIGN_IN_RC);
    }

    @Override
    protected void doLogout() {
        authData = null;
        mGoogleSignInClient.signOut();
    }

    /**
     * A JSON failure here also reports a failed login with code 999.
     */
    @Override
    protected String doGetAuthData() {
        JSONObject resp = new JSONObject();
        try {
            resp.put("sid", authData.get("sid"));
            resp.put("tk", authData.get("tk"));
        } catch (JSONException e) {
            e.printStackTrace();
            nativeOnLogin(false, 999);
        }

        return resp.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SIGN_IN_RC) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // A thrown exception (ApiException included) or a null account reports failure with
            // 999; success reports -1 after authData is filled.
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if(account != null) {
                    authData = new HashMap<>();
                    authData.put("sid", account.getId());
                    authData.put("tk", account.getIdToken());
                    nativeOnLogin(true, -1);
                } else {
                    nativeOnLogin(false, 999);
                }

            } catch (Exception ignored) {
                nativeOnLogin(false, 999);
            }
        } else if (requestCode == RC_GAMES_SIGN_IN) {
            // The returned task is not inspected. showAfterGamesSignIn does not keep the dialog it
            // was asked to show, so that screen has to be requested again after this sign-in.
            GoogleSignIn.getSignedInAccountFromIntent(data);
        }
    }

    private void nativeOnLogin(final boolean succeed, final int errCode) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onLogin(succeed, errCode);
            }
        });
    }

    /**
     * Uses the last signed-in account, which follows the successful silent games sign-in in
     * showAfterGamesSignIn.
     */
    private void showAchievementsDialog() {
        Games.getAchievementsClient(AppActivityBase.instance, GoogleSignIn.getLastSignedInAccount(AppActivityBase.getContext()))
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        AppActivityBase.instance.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                });
    }

    /**
     * Each id is unlocked with its own achievements client call; the results are not observed.
     */
    private void reportAchievements(String[] achievementIds) {
        for (String achievementId : achievementIds) {
            Games.getAchievementsClient(AppActivityBase.instance, GoogleSignIn.getLastSignedInAccount(AppActivityBase.getContext())).unlock(achievementId);
        }
    }

    /**
     * The type "floors" maps to one leaderboard id, and every other type, including unknown ones,
     * maps to the other.
     */
    private static String leaderboardId(String leaderboardType) {
        return leaderboardType.equals("floors") ? "CgkI8puxwJIEEAIQFw" : "CgkI8puxwJIEEAIQGA";
    }

    private void reportLeaderboard(String leaderboardType, int score) {
        String leaderboardId = leaderboardId(leaderboardType);
        Games.getLeaderboardsClient(AppActivityBase.instance, GoogleSignIn.getLastSignedInAccount(AppActivityBase.getContext())).submitScore(leaderboardId, score);
    }

    private void showLeaderboardDialog(String leaderboardType) {
        Games.getLeaderboardsClient(AppActivityBase.instance, GoogleSignIn.getLastSignedInAccount(AppActivityBase.getContext()))
                .getLeaderboardIntent(leaderboardId(leaderboardType))
                .addOnSuccessListener(intent -> AppActivityBase.instance.startActivityForResult(intent, RC_LEADERBOARD_UI));
    }

    /**
     * Runs showDialog at once when the silent games sign-in succeeds. Otherwise it starts the
     * interactive games sign-in under RC_GAMES_SIGN_IN and drops showDialog.
     */
    private void showAfterGamesSignIn(Runnable showDialog) {
        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        GoogleSignInClient signInClient = GoogleSignIn.getClient(AppActivityBase.instance, signInOption);

        signInClient.silentSignIn().addOnCompleteListener(AppActivityBase.instance, (task) -> {
            if(task.isSuccessful()) showDialog.run();
            else {
                Intent intent = signInClient.getSignInIntent();
                AppActivityBase.instance.startActivityForResult(intent, RC_GAMES_SIGN_IN);
            }
        });
    }

    @Override
    protected void doShowAchievements() {
        showAfterGamesSignIn(this::showAchievementsDialog);
    }

    @Override
    protected void doShowLeaderboard(String leaderboardType) {
        showAfterGamesSignIn(() -> showLeaderboardDialog(leaderboardType));
    }

    @Override
    protected void doUnlockAchievement(String achievementIdsStr) {
        // Ids arrive comma-separated. For example, "a,b," yields a and b, because split drops
        // trailing empty entries.
        String[] achievementIds = achievementIdsStr.split(",");

        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        GoogleSignInClient signInClient = GoogleSignIn.getClient(AppActivityBase.instance, signInOption);
        signInClient.silentSignIn().addOnCompleteListener(AppActivityBase.instance, (task) -> {
            if(task.isSuccessful()) reportAchievements(achievementIds);
        });
    }


    /**
     * The score is submitted only after a successful silent sign-in; on failure it is dropped
     * without prompting the user.
     */
    @Override
    protected void doPushLeaderboardInfo(String leaderboardType, int score) {
        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        GoogleSignInClient signInClient = GoogleSignIn.getClient(AppActivityBase.instance, signInOption);

        signInClient.silentSignIn().addOnCompleteListener(AppActivityBase.instance, (task) -> {
            if(task.isSuccessful()) reportLeaderboard(leaderboardType, score);});
    }
}
