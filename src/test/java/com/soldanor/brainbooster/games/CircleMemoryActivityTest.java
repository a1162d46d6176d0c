/*
 * Plays CircleMemoryActivity under Robolectric. It waits until the keypad is enabled and a prompt
 * shows, answers one prompt right and the next one wrong, and checks counts, score, time bar, the
 * entered text and its red background, and vibration. randomNumbers holds the number shown on each
 * of the eight circle slots, and randomPointer the order in which slots are prompted; both,
 * together with game and pointer, are read by reflection.
 */
package com.soldanor.brainbooster.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CircleMemoryActivityTest {

    /**
     * CIRCLE[i] shows randomNumbers[i].
     */
    private static final int[] CIRCLE = {R.id.txtCircleMemoryNum1, R.id.txtCircleMemoryNum2,
            R.id.txtCircleMemoryNum3, R.id.txtCircleMemoryNum4, R.id.txtCircleMemoryNum5,
            R.id.txtCircleMemoryNum6, R.id.txtCircleMemoryNum7, R.id.txtCircleMemoryNum8};
    /**
     * KEYS[k] is the key for the number k + 1, so the keys cover 1 to 9.
     */
    private static final int[] KEYS = {R.id.txtCircleMemoryN1, R.id.txtCircleMemoryN2,
            R.id.txtCircleMemoryN3, R.id.txtCircleMemoryN4, R.id.txtCircleMemoryN5,
            R.id.txtCircleMemoryN6, R.id.txtCircleMemoryN7, R.id.txtCircleMemoryN8,
            R.id.txtCircleMemoryN9};

    private CircleMemoryActivity activity;

    @Before
    public void setUp() {
        Host.setUp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CircleMemoryActivity.class);
        activity = Robolectric.buildActivity(CircleMemoryActivity.class, intent).setup().get();
    }

    @Test
    public void oneRightThenOneWrongAnswer() {
        TextView prompt = activity.findViewById(R.id.txtCircleMemoryE1);
        TextView entered = activity.findViewById(R.id.txtCircleMemoryE2);
        ProgressBar progress = activity.findViewById(R.id.progressToolbarGame);
        // Polls up to 160 times at 50 ms, 8 s in all, until the first key is enabled and the
        // prompt has text. Afterwards only an empty prompt fails the test; a key that is still
        // disabled does not.
        for (int i = 0; i < 160 && !(activity.findViewById(KEYS[0]).isEnabled() && prompt.length() > 0); i++) {
            Host.idle(50);
        }
        if (prompt.length() == 0) {
            fail("no prompt");
        }
        // later in the game, so the 0.9 s added is not cut at the full game time
        Host.idle(1000);
        Games game = ReflectionHelpers.getField(activity, "game");
        List<Short> numbers = ReflectionHelpers.getField(activity, "randomNumbers");
        List<Short> pointers = ReflectionHelpers.getField(activity, "randomPointer");

        // the prompt stands on the circle, the right answer four places on
        int slot = pointers.get(0);
        // The test needs slot + 4 below 8, that is slot 0 to 3. Slot 2, for example, is answered
        // with the number on slot 6.
        int answer = numbers.get(slot + 4);
        assertEquals(String.valueOf(numbers.get(slot)), prompt.getText().toString());
        assertEquals(prompt.getText().toString(), text(CIRCLE[slot]));
        assertEquals(String.valueOf(answer), text(CIRCLE[slot + 4]));

        int before = progress.getProgress();
        // Minus one because KEYS starts at the number 1.
        activity.findViewById(KEYS[answer - 1]).performClick();
        // the bar shows the new time once the next frame has let the timer tick
        Host.idle(50);
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(0, game.getWrongAnswer());
        // One correct answer is worth 15 points here.
        assertEquals(15, game.getScore());
        assertEquals("1 of 40", text(R.id.txtGameScoreboard));
        // The bar should read 50 ms later minus the 900 ms bonus, give or take 5.
        assertEquals(before + 50 - 900, progress.getProgress(), 5);
        Host.idle(100);
        // After 100 ms the pointer has moved on to the next slot in randomPointer, whose number is
        // now the prompt, and the entry is cleared.
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(activity, "pointer"));
        String next = String.valueOf(numbers.get(pointers.get(1)));
        assertEquals(next, prompt.getText().toString());
        assertEquals("", entered.getText().toString());

        // n % 9 + 1 stays within 1 to 9 and never equals n: 9 gives 1 and 4 gives 5.
        int wrong = numbers.get(pointers.get(1) + 4) % 9 + 1;
        before = progress.getProgress();
        activity.findViewById(KEYS[wrong - 1]).performClick();
        Host.idle(50);
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(1, game.getWrongAnswer());
        assertEquals(15, game.getScore());
        // A wrong key pushes the bar 500 ms further on.
        assertEquals(before + 50 + 500, progress.getProgress(), 5);
        // The wrong number stays visible on a red background until the feedback ends.
        assertEquals(String.valueOf(wrong), entered.getText().toString());
        assertEquals(R.drawable.filled_red_rectangle_curve, shadowOf(entered.getBackground()).getCreatedFromResId());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        Host.idle(100);
        // After a wrong answer the pointer stays put, so the same prompt returns with an empty
        // entry.
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(activity, "pointer"));
        assertEquals(next, prompt.getText().toString());
        assertEquals("", entered.getText().toString());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pausesKeepOneGameAndOneOffer() {
        // The shared pause checks in Pauses, run against this activity.
        Pauses.keepOneGameAndOneOffer(CircleMemoryActivity.class);
    }
}
