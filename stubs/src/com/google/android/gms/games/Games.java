package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Games v1 (the games service is not rebuilt): achievements unlocked and
 * scores submitted are kept per player id, and the achievements and leaderboard screens are intents
 * to start.
 */
public class Games {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";

    private static final Map<String, List<String>> unlocked = new HashMap<>();
    private static final Map<String, Map<String, Long>> scores = new HashMap<>();

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(account.getId());
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(account.getId());
    }

    public static List<String> getUnlocked(String playerId) {
        return unlocked.computeIfAbsent(playerId, k -> new ArrayList<>());
    }

    public static Map<String, Long> getScores(String playerId) {
        return scores.computeIfAbsent(playerId, k -> new HashMap<>());
    }

    public static class AchievementsClient {
        private final String playerId;

        AchievementsClient(String playerId) {
            this.playerId = playerId;
        }

        public Task<Intent> getAchievementsIntent() {
            return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS).putExtra("player_id", playerId));
        }

        public void unlock(String achievementId) {
            if (!getUnlocked(playerId).contains(achievementId)) {
                getUnlocked(playerId).add(achievementId);
            }
        }
    }

    public static class LeaderboardsClient {
        private final String playerId;

        LeaderboardsClient(String playerId) {
            this.playerId = playerId;
        }

        /**
         * Keeps the best score of the player on each leaderboard.
         */
        public void submitScore(String leaderboardId, long score) {
            getScores(playerId).merge(leaderboardId, score, Math::max);
        }

        public Task<Intent> getLeaderboardIntent(String leaderboardId) {
            return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra("player_id", playerId)
                    .putExtra("leaderboard_id", leaderboardId));
        }
    }
}
