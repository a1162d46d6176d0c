/*
 * Drives CalculateActivity under Robolectric through one right and one wrong operator choice,
 * reading num1, num2, result, game, random and permitClick by reflection. A right choice must
 * count, score, show the sign in green with the correct gradient, take 0.9 s off the time bar and
 * bring a new equation. A wrong choice counts as wrong, shows the sign in red, vibrates, adds 0.5
 * s and keeps the same equation. After 300 ms each kind of feedback clears.
 */
package com.soldanor.brainbooster.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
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

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CalculateActivityTest {

    /**
     * BUTTONS, SIGNS and the values built in operator() share one order (plus, minus, multiply,
     * divide), so one index serves all three.
     */
    private static final int[] BUTTONS = {R.id.imgCalculatePlus, R.id.imgCalculateNegative,
            R.id.imgCalculateMultiply, R.id.imgCalculateDivision};
    private static final String[] SIGNS = {"+", "-", "×", "÷"};

    private CalculateActivity activity;

    @Before
    public void setUp() {
        Host.setUp();
    }

    /**
     * The field is unboxed, so a null value fails here with an exception rather than an assertion.
     */
    private int field(String name) {
        return (Integer) ReflectionHelpers.getField(activity, name);
    }

    /**
     * Used only to compare equations before and after an answer.
     */
    private String equation() {
        return field("num1") + " ? " + field("num2") + " = " + field("result");
    }

    /** Index into BUTTONS of the first operator that makes the equation true (or false). */
    private int operator(boolean makesItTrue) {
        int a = field("num1");
        int b = field("num2");
        int r = field("result");
        // a / b is Java integer division, so 7 ? 2 = 3 counts division as true.
        int[] values = {a + b, a - b, a * b, a / b};
        for (int i = 0; i < values.length; i++) {
            // With makesItTrue false, this returns the first operator whose value differs from
            // result: for 3 ? 4 = 7 plus is true, so minus (-1) is chosen.
            if ((values[i] == r) == makesItTrue) {
                return i;
            }
        }
        throw new AssertionError("no such operator for " + equation());
    }

    @Test
    public void oneRightAndOneWrongOperator() {
        Context context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(CalculateActivity.class,
                new Intent(context, CalculateActivity.class)).setup().get();
        // A seeded Random replaces the game's own, so equations drawn after this point repeat from
        // run to run.
        ReflectionHelpers.setField(activity, "random", new Random(18));
        Games game = ReflectionHelpers.getField(activity, "game");
        ProgressBar progress = activity.findViewById(R.id.progressToolbarGame);
        TextView scoreboard = activity.findViewById(R.id.txtGameScoreboard);
        TextView sign = activity.findViewById(R.id.txtCalculateSign);
        ImageView gradient = activity.findViewById(R.id.imgGradient);
        assertEquals("0 of 40", scoreboard.getText().toString());
        assertEquals("+7", ((TextView) activity.findViewById(R.id.txtGameCoinNo)).getText().toString());

        // The operators fade in for 200 ms; then the first equation is shown.
        Host.idle(300);
        assertEquals(String.valueOf(field("num1")),
                ((TextView) activity.findViewById(R.id.txtCalculateNum1)).getText().toString());
        assertEquals(String.valueOf(field("result")),
                ((TextView) activity.findViewById(R.id.txtCalculateResult)).getText().toString());
        // Play a second on, so that the 0.9 s bonus is not cut at the full game time.
        Host.idle(1000);
        assertTrue(progress.getProgress() > 1000);

        // Right operator: correct 1, score level x 25, 0.9 s back, a new equation.
        String first = equation();
        int right = operator(true);
        // The elapsed time is taken just before the click, so the bonus can be measured against
        // it.
        int elapsed = progress.getProgress();
        activity.findViewById(BUTTONS[right]).performClick();
        assertEquals(SIGNS[right], sign.getText().toString());
        assertEquals(Color.parseColor("#aade45"), sign.getCurrentTextColor());
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(0, game.getWrongAnswer());
        // One correct answer is worth 25 points here.
        assertEquals(25, game.getScore());
        assertEquals("1 of 40", scoreboard.getText().toString());
        assertEquals(View.VISIBLE, gradient.getVisibility());
        assertEquals(R.drawable.gradient_correct, shadowOf(gradient.getDrawable()).getCreatedFromResId());
        Host.idle(20);
        // After 20 ms the bar must read at most elapsed − 900 + 40: an elapsed time of 1300 allows
        // no more than 440.
        assertTrue(progress.getProgress() <= elapsed - 900 + 40);
        Host.idle(300);
        // After 300 ms the feedback has cleared: the gradient is hidden, the sign is empty and a
        // new equation is showing.
        assertEquals(View.INVISIBLE, gradient.getVisibility());
        assertEquals("", sign.getText().toString());
        assertFalse(first.equals(equation()));
        // An alpha of exactly 1 shows that the numbers have fully faded back in.
        assertEquals(1f, activity.findViewById(R.id.linCalculateNumbers).getAlpha(), 0f);

        // Wrong operator: wrong 1, 0.5 s off, red sign, vibration, the same equation.
        String second = equation();
        int wrong = operator(false);
        elapsed = progress.getProgress();
        activity.findViewById(BUTTONS[wrong]).performClick();
        assertEquals(SIGNS[wrong], sign.getText().toString());
        assertEquals(Color.parseColor("#ff0404"), sign.getCurrentTextColor());
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(1, game.getWrongAnswer());
        assertEquals(25, game.getScore());
        assertEquals("1 of 40", scoreboard.getText().toString());
        assertEquals(View.VISIBLE, gradient.getVisibility());
        assertEquals(R.drawable.gradient_error, shadowOf(gradient.getDrawable()).getCreatedFromResId());
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        Host.idle(20);
        // The penalty is at least 500 ms: an elapsed time of 1500 must now read 2000 or more.
        assertTrue(progress.getProgress() >= elapsed + 500);
        Host.idle(300);
        assertEquals(View.INVISIBLE, gradient.getVisibility());
        // A wrong choice leaves the equation in place for another try.
        assertEquals(second, equation());
        // Input is accepted again once the wrong-answer feedback has run.
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "permitClick"));
    }

    @Test
    public void pausesKeepOneGameAndOneOffer() {
        // The shared pause checks in Pauses, run against this activity.
        Pauses.keepOneGameAndOneOffer(CalculateActivity.class);
    }
}
