/*
 * Tests start the app, call a provider's static login, and then answer the login screen the
 * program opened through Robolectric's shadow activity, passing a result code and extras as the
 * provider would. They check the single onLogin line that reaches the engine, and on success the
 * JSON from getAuthData, whose sid and tk (plus ssk for Odnoklassniki) come from the answered
 * extras. A success is always reported with code -1; failure codes differ by provider and are
 * pinned below only where the test fixes them. The Google tests also follow the games calls made
 * after sign-in, run by Program.idle.
 */
package om.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.google.android.gms.games.Games;

import java.util.List;
import java.util.Map;

import main.auth.FbManagerBase;
import main.auth.GpManagerBase;
import main.auth.OkManagerBase;
import main.auth.VkManagerBase;

import om.AppActivity;
import om.Program;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /** The login screen the program started answers with this result. */
    private static ShadowActivity.IntentForResult answer(AppActivity activity, int resultCode, Intent data) {
        // Takes the next activity started for a result, so the program must have opened one;
        // otherwise started is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The result goes back with the original request code, so the activity can route it to
        // whichever manager opened the screen.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started;
    }

    private static String login(Class<?> base, boolean ok, int code) {
        return "native " + base.getName() + ".onLogin(" + ok + ", " + code + ")";
    }

    @Test
    public void facebookLoginGivesTheTokensAuthData() throws Exception {
        AppActivity activity = Program.start();
        FbManagerBase.login();
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token")
                .putExtra("user_id", "1001").putExtra("expires", 5000L));
        assertEquals(List.of(login(FbManagerBase.class, true, -1)), Program.engine());
        JSONObject auth = new JSONObject(FbManagerBase.getAuthData());
        assertEquals("1001", auth.getString("sid"));
        assertEquals("fb-token", auth.getString("tk"));

        // Logging out clears the library's current access token.
        FbManagerBase.logout();
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void facebookCancelAndError() {
        AppActivity activity = Program.start();
        FbManagerBase.login();
        answer(activity, Activity.RESULT_CANCELED, null);
        // A bare Facebook cancel reports 9999.
        assertEquals(List.of(login(FbManagerBase.class, false, 9999)), Program.engine());

        FbManagerBase.login();
        answer(activity, Activity.RESULT_CANCELED, new Intent().putExtra("error", "network"));
        List<String> engine = Program.engine();
        // A cancel that carries an error reports some other code, which this test does not pin.
        assertTrue(engine.toString(), engine.size() == 1 && engine.get(0).contains("FbManagerBase.onLogin(false, ")
                && !engine.get(0).endsWith(" 9999)"));
    }

    @Test
    public void googleLoginGivesTheAccountsAuthData() throws Exception {
        AppActivity activity = Program.start();
        GpManagerBase.login();
        ShadowActivity.IntentForResult started = answer(activity, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-42").putExtra("id_token", "g-id-token"));
        // Google sign-in opens its screen with request code 122244.
        assertEquals(122244, started.requestCode);
        assertEquals(List.of(login(GpManagerBase.class, true, -1)), Program.engine());
        JSONObject auth = new JSONObject(GpManagerBase.getAuthData());
        assertEquals("g-42", auth.getString("sid"));
        assertEquals("g-id-token", auth.getString("tk"));
    }

    @Test
    public void googleWithoutAccountFails() {
        AppActivity activity = Program.start();
        GpManagerBase.login();
        answer(activity, Activity.RESULT_CANCELED, null);
        GpManagerBase.login();
        answer(activity, Activity.RESULT_CANCELED, new Intent().putExtra("status", 7));
        // For Google both a bare cancel and a cancel carrying status 7 report 999, so the status
        // is not passed on.
        assertEquals(List.of(login(GpManagerBase.class, false, 999), login(GpManagerBase.class, false, 999)), Program.engine());
    }

    @Test
    public void googleGamesAfterASilentSignIn() {
        AppActivity activity = Program.start();
        GpManagerBase.login();
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("id", "g-7").putExtra("id_token", "t"));
        // The comma-separated list unlocks two achievements. The leaderboard names become ids, and
        // Program.idle lets the posted games calls finish under the signed-in account g-7.
        GpManagerBase.unlockAchievement("first_floor,tenth_floor");
        GpManagerBase.pushLeaderboardInfo("floors", 12);
        GpManagerBase.pushLeaderboardInfo("coins", 300);
        GpManagerBase.showAchievements();
        Program.idle();

        assertEquals(List.of("first_floor", "tenth_floor"), Games.getUnlocked("g-7"));
        // Scores are stored under each leaderboard's id as long values.
        assertEquals(Map.of("CgkI8puxwJIEEAIQFw", 12L, "CgkI8puxwJIEEAIQGA", 300L), Games.getScores("g-7"));
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, screen.intent.getAction());
    }

    @Test
    public void googleLeaderboardScreenAfterASilentSignIn() {
        AppActivity activity = Program.start();
        GpManagerBase.login();
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("id", "g-8").putExtra("id_token", "t"));
        GpManagerBase.showLeaderboard("coins");
        Program.idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The leaderboard screen opens with request code 9004 and names the leaderboard by its id.
        assertEquals(9004, screen.requestCode);
        assertEquals(Games.ACTION_SHOW_LEADERBOARD, screen.intent.getAction());
        assertEquals("CgkI8puxwJIEEAIQGA", screen.intent.getStringExtra("leaderboard_id"));
    }

    @Test
    public void googleAchievementsWithoutSignInStartTheGamesSignIn() {
        AppActivity activity = Program.start();
        // After logout, showAchievements opens the games sign-in instead, with request code 9001
        // and the extra games set to true.
        GpManagerBase.logout();
        GpManagerBase.unlockAchievement("lost");
        GpManagerBase.showAchievements();
        Program.idle();
        ShadowActivity.IntentForResult started = answer(activity, Activity.RESULT_OK, new Intent().putExtra("id", "g-9"));
        assertEquals(9001, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("games", false));
        // The games sign-in is no login: nothing is reported, and its account opens the screen next time.
        assertEquals(List.of(), Program.engine());
        GpManagerBase.showAchievements();
        Program.idle();
        assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void odnoklassnikiLoginAsksForTheUser() throws Exception {
        // Running AsyncTasks inline makes the user request that follows an OK result finish before
        // answer returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppActivity activity = Program.start();
        OkManagerBase.login();
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("access_token", "ok-token")
                .putExtra("session_secret_key", "ok-secret").putExtra("uid", "575"));
        assertEquals(List.of(login(OkManagerBase.class, true, -1)), Program.engine());
        JSONObject auth = new JSONObject(OkManagerBase.getAuthData());
        assertEquals("575", auth.getString("sid"));
        assertEquals("ok-token", auth.getString("tk"));
        assertEquals("ok-secret", auth.getString("ssk"));
    }

    @Test
    public void odnoklassnikiFailures() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppActivity activity = Program.start();
        OkManagerBase.login();
        answer(activity, Activity.RESULT_CANCELED, new Intent().putExtra("error", "denied"));
        // An Odnoklassniki cancel with an error reports -1, unlike the failures of the other
        // providers.
        assertEquals(List.of(login(OkManagerBase.class, false, -1)), Program.engine());

        OkManagerBase.login();
        // An OK result without a uid still ends in exactly one failed onLogin; its code is not
        // pinned.
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("access_token", "expired").putExtra("session_secret_key", "s"));
        List<String> engine = Program.engine();
        assertTrue(engine.toString(), engine.size() == 1 && engine.get(0).contains("onLogin(false, "));
    }

    @Test
    public void vkLoginThroughTheLauncher() throws Exception {
        AppActivity activity = Program.start();
        VkManagerBase.login();
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("access_token", "vk-token").putExtra("user_id", "88"));
        assertEquals(List.of(login(VkManagerBase.class, true, -1)), Program.engine());
        JSONObject auth = new JSONObject(VkManagerBase.getAuthData());
        assertEquals("88", auth.getString("sid"));
        assertEquals("vk-token", auth.getString("tk"));

        VkManagerBase.login();
        answer(activity, Activity.RESULT_CANCELED, null);
        VkManagerBase.login();
        answer(activity, Activity.RESULT_CANCELED, new Intent().putExtra("error", 5));
        // For VK a bare cancel reports 999, while an error extra of 5 is passed through as the
        // code.
        assertEquals(List.of(login(VkManagerBase.class, false, 999), login(VkManagerBase.class, false, 5)), Program.engine());
    }
}
