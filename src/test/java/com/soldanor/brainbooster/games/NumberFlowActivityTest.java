/*
 * Drives NumberFlowActivity, where the player taps the board's numbers in order. setUp waits for
 * the first board and keeps the grid and the private game field. numbers() reads the live
 * listNumbers field. tap() finds the cell showing a number, clicks it and idles briefly. The tests
 * check a right tap, a tap on a found cell, a wrong tap with its time penalty and vibration, and
 * that clearing two 3x3 boards brings a 4x4 board whose taps are worth more.
 */
package com.soldanor.brainbooster.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldanor.brainbooster.Host;
import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.helper.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NumberFlowActivityTest {

    private NumberFlowActivity activity;
    private RecyclerView grid;
    private Games game;

    @Before
    public void setUp() {
        Host.setUp();
        Context context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(NumberFlowActivity.class,
                new Intent(context, NumberFlowActivity.class)).setup().get();
        // The first board comes 1 s after onCreate, its cells a frame later.
        Host.idle(1200);
        grid = activity.findViewById(R.id.recyclerNumberFlow);
        // The game's counters are private, so they are read by reflection and then followed
        // through this one object.
        game = ReflectionHelpers.getField(activity, "game");
    }

    /**
     * Returns the activity's own list, so every call shows the board as it stands.
     */
    private List<Integer> numbers() {
        return ReflectionHelpers.getField(activity, "listNumbers");
    }

    private void tap(int number) {
        // The number has to be on the board, since indexOf returns -1 when it is not.
        int position = numbers().indexOf(number);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // 20 ms lets the work posted by the click run before the caller asserts.
        Host.idle(20);
    }

    @Test
    public void rightThenWrongTap() {
        ProgressBar time = activity.findViewById(R.id.progressToolbarGame);
        View gradient = activity.findViewById(R.id.imgGradient);
        assertEquals(9, numbers().size());
        assertEquals(9, grid.getChildCount());

        int elapsed = time.getProgress();
        // Some time has already been counted, so the bonus for a right tap has room to move the
        // bar back.
        assertTrue(elapsed > 50);
        int first = numbers().indexOf(1);
        tap(1);
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(0, game.getWrongAnswer());
        // On a 3x3 board a right tap is worth 4 points.
        assertEquals(1 * 4, game.getScore());
        // The found cell turns to 0 in the list, which is why tap(0) below hits that same cell.
        assertEquals(0, (int) numbers().get(first));
        // lastNumber holds the next number the board expects.
        assertEquals(2, (int) ReflectionHelpers.<Integer>getField(activity, "lastNumber"));
        assertEquals("1 of 221", ((TextView) activity.findViewById(R.id.txtGameScoreboard)).getText().toString());
        // 0.9 s back, capped at the full time: the bar went back.
        assertTrue(time.getProgress() < elapsed);
        // A found cell ignores taps.
        tap(0);
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(0, game.getWrongAnswer());

        // Copies the board after a short wait, so it can be compared once the wrong tap is made.
        Host.idle(200);
        List<Integer> board = new ArrayList<>(numbers());
        elapsed = time.getProgress();
        // The board expects 2, so 3 is wrong. Wrong taps add no score and leave the board and
        // lastNumber as they were.
        tap(3);
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(1, game.getWrongAnswer());
        assertEquals(4, game.getScore());
        assertEquals(board, numbers());
        assertEquals(2, (int) ReflectionHelpers.<Integer>getField(activity, "lastNumber"));
        // The penalty moves the bar forward by at least 0.5 s.
        assertTrue(time.getProgress() >= elapsed + 500);
        assertEquals(View.VISIBLE, gradient.getVisibility());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        Host.idle(200);
        assertEquals(View.INVISIBLE, gradient.getVisibility());
    }

    @Test
    public void clearedBoardsBringTheLargerGrid() {
        // Rounds 0 and 1 are 3x3, round 2 is 4x4.
        for (int round = 0; round < 2; round++) {
            assertEquals(9, numbers().size());
            for (int n = 1; n <= 9; n++) {
                tap(n);
            }
            assertEquals(round + 1, game.getGameRound());
        }
        assertEquals(16, numbers().size());
        assertEquals(16, grid.getChildCount());
        // Two boards of 9 right taps give 18 answers, worth 18 × 4 = 72.
        assertEquals(18, game.getCorrectAnswer());
        assertEquals(18 * 4, game.getScore());

        tap(1);
        assertEquals(19, game.getCorrectAnswer());
        // On the 4x4 board one tap is worth 2 × 4 = 8, so the score goes from 72 to 80.
        assertEquals(18 * 4 + 2 * 4, game.getScore());
    }

    @Test
    public void pausesKeepOneGameAndOneOffer() {
        Pauses.keepOneGameAndOneOffer(NumberFlowActivity.class);
    }
}
