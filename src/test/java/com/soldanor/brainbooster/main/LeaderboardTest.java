/*
 * Robolectric tests of the leaderboard button. A tap starts a GoogleSignIn sign-in intent for a
 * result, and the test answers that request through receiveResult. On a good answer the activity
 * submits the total score and opens the leaderboard; a cancellation gives a toast and an error
 * status gives an alert. GoogleSignIn and LeaderboardsClient keep static state (signedInAccount,
 * SUBMITTED_SCORES) that outlives one test. setUp clears it so each test starts signed out with
 * nothing submitted.
 */
package com.soldanor.brainbooster.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.LeaderboardsClient;
import com.soldanor.brainbooster.Host;
import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.helper.GameItems;
import com.soldanor.brainbooster.helper.PrefsHelper;
import com.soldanor.brainbooster.helper.ScoreEncrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    private HomeActivity home;

    @Before
    public void setUp() {
        Host.setUp();
        GoogleSignIn.signedInAccount = null;
        LeaderboardsClient.SUBMITTED_SCORES.clear();
    }

    /**
     * Returns the pending sign-in request so the caller can decide how it is answered.
     */
    private ShadowActivity.IntentForResult launchAndTapLeaderboard() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idle(1000);
        home.findViewById(R.id.imgMainLeaderboards).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.getAction());
        return signIn;
    }

    private void answer(ShadowActivity.IntentForResult signIn, int resultCode, Intent data) {
        // receiveResult routes the answer to the activity's onActivityResult with the request code
        // used when that intent was started.
        shadowOf(home).receiveResult(signIn.intent, resultCode, data);
        Host.idle(1000);
    }

    @Test
    public void signInSubmitsTotalScoreAndOpensLeaderboard() {
        ScoreEncrypt.setScore(120, GameItems.CALCULATE.name());
        ScoreEncrypt.setScore(80, GameItems.FOUR_PLUS.name());
        // Called after both setScore calls so the total sums them: 120 + 80 = 200, the value
        // expected on the board.
        ScoreEncrypt.setTotalScore();
        ShadowActivity.IntentForResult signIn = launchAndTapLeaderboard();

        answer(signIn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "player"));
        String board = home.getString(R.string.leaderboards_id);
        assertEquals(Long.valueOf(200), LeaderboardsClient.SUBMITTED_SCORES.get(board));
        // After the score is submitted, the leaderboard screen is started for a result, with the
        // board id taken from resources.
        Intent shown = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(LeaderboardsClient.ACTION_VIEW_LEADERBOARD, shown.getAction());
        assertEquals(board, shown.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
    }

    @Test
    public void cancelledSignInTellsSo() {
        // A cancelled result carrying no data intent ends in the operation_canceled toast.
        answer(launchAndTapLeaderboard(), Activity.RESULT_CANCELED, null);
        assertEquals(home.getString(R.string.operation_canceled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkErrorShowsAlert() {
        // RESULT_OK carries a status extra of 7 instead of an account, and the activity shows the
        // network_error text in a dialog, read from android.R.id.message.
        answer(launchAndTapLeaderboard(), Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, 7));
        Dialog alert = ShadowDialog.getLatestDialog();
        TextView message = alert.findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.network_error), message.getText().toString());
    }

    @Test
    public void autoSignInOnResumeAsksForSignIn() {
        // The flag is set before the build so the sign-in request starts from resume, with no tap.
        PrefsHelper.setAutoSigninEnabled(true);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idle(1000);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }
}
