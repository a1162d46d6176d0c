// Stand-in for Google Play Games services' Games entry point: hands out the local leaderboards
// client (no games service is reached).
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    private Games() {
    }

    /** The account may be null; the stand-in client does not use it. */
    public static LeaderboardsClient getLeaderboardsClient(Activity activity,
                                                           GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }
}
