// Stand-in for Google Play Games services' LeaderboardsClient: no games service here. Submitted
// scores are kept in the public static map SUBMITTED_SCORES (leaderboard id -> best score, the
// highest ever submitted for that board), where tests can read or clear them. The leaderboard
// Intent has action ACTION_VIEW_LEADERBOARD and the board id in the String extra
// EXTRA_LEADERBOARD_ID ("leaderboardId").
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {

    public static final String ACTION_VIEW_LEADERBOARD =
            "com.google.android.gms.games.VIEW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

    /** Leaderboard id -> best score submitted for it. */
    public static final Map<String, Long> SUBMITTED_SCORES =
            Collections.synchronizedMap(new HashMap<String, Long>());

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (SUBMITTED_SCORES) {
            Long best = SUBMITTED_SCORES.get(leaderboardId);
            if (best == null || score > best) {
                SUBMITTED_SCORES.put(leaderboardId, score);
            }
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent(ACTION_VIEW_LEADERBOARD);
        intent.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        return Task.forResult(intent);
    }
}
