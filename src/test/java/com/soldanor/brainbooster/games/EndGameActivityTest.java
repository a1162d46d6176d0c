/*
 * Tests the end screen with extras shaped as a finished calculate game sends them. It checks the
 * stored scores in ScoreEncrypt, the texts and counters on screen, and the Home and Retry buttons.
 * The three activities in the one test share stored state: the best CALCULATE score and the "STG"
 * total written by the win are still there for the loss and for the empty game. The heart count in
 * PrefsHelper decides whether Retry starts a new game.
 */
package com.soldanor.brainbooster.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndGameActivityTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** The extras as CalculateActivity.startEndGameActivity puts them. */
    private static Intent fromGame(int correct, int incorrect, long playTime, int score, boolean winner) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EndGameActivity.class);
        i.putExtra("correct", correct);
        i.putExtra("incorrect", incorrect);
        i.putExtra("playTime", playTime);
        i.putExtra("isWinner", winner);
        i.putExtra("score", score);
        i.putExtra("game", GameItems.CALCULATE);
        if (winner) {
            i.putExtra("coin", (short) 7);
        } else {
            i.putExtra("coin", 0);
        }
        return i;
    }

    private static String text(EndGameActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsResultsKeepsBestScoreAndTotalThenHomeAndRetry() {
        // Seeding a FOUR_PLUS score of 100 makes the "STG" value asserted below, 1080, equal to
        // this 100 plus the 980 stored for CALCULATE.
        ScoreEncrypt.setScore(100, GameItems.FOUR_PLUS.name());

        // A win without mistakes: 500 + 7 coins * 60 + 60 = 980.
        EndGameActivity win = Robolectric.buildActivity(EndGameActivity.class,
                fromGame(40, 0, 125000L, 500, true)).setup().get();
        assertEquals("Correct : 40", text(win, R.id.txtEndGameCorrect));
        assertEquals("Incorrect : 0", text(win, R.id.txtEndGameIncorrect));
        // 125000 ms is 2 min 5 s, shown as "02:05"; 61000 ms below shows as "01:01".
        assertEquals("Time : 02:05", text(win, R.id.txtEndGameTime));
        assertEquals(980, ScoreEncrypt.getScore(GameItems.CALCULATE.name()));
        assertEquals(1080, ScoreEncrypt.getScore("STG"));
        // Three seconds let the percentage, the circle and the score count up to their final
        // values.
        Host.idle(3000);
        // 40 correct and 0 incorrect give 100.00%; the loss below, 7 of 10, gives 70.00%.
        assertEquals("100.00%", text(win, R.id.txtEndGameProgress));
        assertEquals(100f, ((CircleProgressView) win.findViewById(R.id.progressEndGame)).getValue(), 0.01f);
        assertEquals(View.VISIBLE, win.findViewById(R.id.imgEndGameCoin).getVisibility());
        assertEquals("7", text(win, R.id.txtEndGameCoin));
        // The screen counts up to the same total that was stored.
        assertEquals("980", text(win, R.id.txtEndGameScore2));

        // Home finishes the screen, sets the return-home flag and starts no other activity.
        win.findViewById(R.id.btnEndGameHome).performClick();
        assertTrue(win.isFinishing());
        assertTrue(PrefsHelper.getReturnHome());
        assertNull(shadowOf(win).getNextStartedActivity());

        // A loss with a lower score: the best score and the total stay.
        EndGameActivity loss = Robolectric.buildActivity(EndGameActivity.class,
                fromGame(7, 3, 61000L, 300, false)).setup().get();
        assertEquals("Correct : 7", text(loss, R.id.txtEndGameCorrect));
        assertEquals("Incorrect : 3", text(loss, R.id.txtEndGameIncorrect));
        assertEquals("Time : 01:01", text(loss, R.id.txtEndGameTime));
        // The lower score of 300 leaves both the best score and the total unchanged.
        assertEquals(980, ScoreEncrypt.getScore(GameItems.CALCULATE.name()));
        assertEquals(1080, ScoreEncrypt.getScore("STG"));
        Host.idle(3000);
        assertEquals("70.00%", text(loss, R.id.txtEndGameProgress));
        assertEquals("300", text(loss, R.id.txtEndGameScore2));
        assertEquals(View.INVISIBLE, loss.findViewById(R.id.imgEndGameCoin).getVisibility());

        // With one heart, Retry starts CalculateActivity again.
        PrefsHelper.setHeart(1);
        loss.findViewById(R.id.btnEndGameRetry).performClick();
        assertTrue(loss.isFinishing());
        Intent retry = shadowOf(loss).getNextStartedActivity();
        assertEquals(CalculateActivity.class.getName(), retry.getComponent().getClassName());

        // No heart left: Retry only closes.
        PrefsHelper.setHeart(0);
        EndGameActivity none = Robolectric.buildActivity(EndGameActivity.class,
                fromGame(0, 0, 0L, 0, false)).setup().get();
        // With 0 correct and 0 incorrect the screen shows "0%" instead of a two-decimal
        // percentage.
        assertEquals("0%", text(none, R.id.txtEndGameProgress));
        none.findViewById(R.id.btnEndGameRetry).performClick();
        assertTrue(none.isFinishing());
        assertNull(shadowOf(none).getNextStartedActivity());
        assertEquals(1080, ScoreEncrypt.getScore("STG"));
    }
}
