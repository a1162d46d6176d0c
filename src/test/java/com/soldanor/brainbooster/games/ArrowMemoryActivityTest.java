/*
 * Plays ArrowMemoryActivity under Robolectric. It waits for a row of three arrows to show and
 * hide, answers that row right, then answers the next row with its first arrow wrong, checking
 * counts, score, scoreboard, time bar, arrow colours and vibration each time. The private fields
 * game, pDirection and arrows are read by reflection. Host.setUp runs before the activity is
 * built, since frames and media depend on it.
 */
package com.soldanor.brainbooster.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v7.widget.AppCompatImageView;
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

@RunWith(RobolectricTestRunner.class)
public class ArrowMemoryActivityTest {

    private ArrowMemoryActivity activity;

    @Before
    public void setUp() {
        Host.setUp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArrowMemoryActivity.class);
        // Each test gets a freshly built activity that has gone through setup().
        activity = Robolectric.buildActivity(ArrowMemoryActivity.class, intent).setup().get();
    }

    @Test
    public void oneRowRightThenOneRowWrong() {
        AppCompatImageView[] first = waitForInput();
        Games game = ReflectionHelpers.getField(activity, "game");
        ProgressBar progress = activity.findViewById(R.id.progressToolbarGame);
        int[] directions = ReflectionHelpers.getField(activity, "pDirection");
        assertEquals(3, directions.length);

        // The bar counts elapsed time. A right row should leave it 50 ms later for the idle minus
        // the 900 ms bonus: from 3000 it should read 2150, give or take 5.
        int before = progress.getProgress();
        for (int direction : directions) {
            key(direction).performClick();
        }
        // the bar shows the new time once the next frame has let the timer tick
        Host.idle(50);
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(0, game.getWrongAnswer());
        assertEquals(45, game.getScore());
        assertEquals("1 of 19", ((TextView) activity.findViewById(R.id.txtGameScoreboard)).getText().toString());
        assertEquals(before + 50 - 900, progress.getProgress(), 5);
        // The left-arrow drawable is expected whatever the direction was; only its colour, green
        // for a right answer, is under test.
        assertEquals(R.drawable.ic_arrow_left_green, shadowOf(first[0].getDrawable()).getCreatedFromResId());

        AppCompatImageView[] second = waitForInput();
        assertNotSame(first, second);
        assertEquals(3, second.length);
        directions = ReflectionHelpers.getField(activity, "pDirection");
        before = progress.getProgress();
        // Adding 90 modulo 360 always yields a different key (0 gives 90, 270 gives 0), so only
        // the first arrow is answered wrong.
        key((directions[0] + 90) % 360).performClick();
        key(directions[1]).performClick();
        key(directions[2]).performClick();
        Host.idle(50);
        // A wrong row leaves the correct count and the score unchanged, adds one wrong answer and
        // pushes the bar 500 ms further on.
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(1, game.getWrongAnswer());
        assertEquals(45, game.getScore());
        assertEquals(before + 50 + 500, progress.getProgress(), 5);
        // Arrows are judged one by one: the first turns red while the second, answered right, is
        // green.
        assertEquals(R.drawable.ic_arrow_left_red, shadowOf(second[0].getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_arrow_left_green, shadowOf(second[1].getDrawable()).getCreatedFromResId());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());

        // A new row still follows a wrong one.
        assertNotSame(second, waitForInput());
    }

    /** The keys count once the row has shown and hidden again (its last arrow INVISIBLE). */
    private AppCompatImageView[] waitForInput() {
        // Up to 80 polls of 50 ms, 4 s of game time in all, before the test gives up.
        for (int i = 0; i < 80; i++) {
            Host.idle(50);
            AppCompatImageView[] arrows = ReflectionHelpers.getField(activity, "arrows");
            // arrows is null until the first row is made; its last arrow going INVISIBLE marks the
            // row as hidden again.
            if (arrows != null && arrows[arrows.length - 1].getVisibility() == View.INVISIBLE) {
                return arrows;
            }
        }
        fail("no row to answer");
        return null;
    }

    private View key(int direction) {
        // 0 maps to left, 90 to up and 180 to right; any other value, 270 included, maps to down.
        switch (direction) {
            case 0:
                return activity.findViewById(R.id.imgAMKeyLeft);
            case 90:
                return activity.findViewById(R.id.imgAMKeyUp);
            case 180:
                return activity.findViewById(R.id.imgAMKeyRight);
            default:
                return activity.findViewById(R.id.imgAMKeyDown);
        }
    }

    @Test
    public void pausesKeepOneGameAndOneOffer() {
        // The shared pause checks in Pauses, run against this activity.
        Pauses.keepOneGameAndOneOffer(ArrowMemoryActivity.class);
    }
}
