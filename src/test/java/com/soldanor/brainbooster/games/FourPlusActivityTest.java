/*
 * Tests the four-plus game: sixteen numbers sit in the private txtNumbers array, the first eight
 * add up to the private sum, and one of four answer views shows that sum. waitForBoard polls the
 * clock until the answers are enabled, which happens only after a board is dealt. answer() then
 * picks the view equal to the sum or one that differs from it. One test plays a right answer and
 * then a wrong one; the other hands pause behaviour to Pauses.
 */
package com.soldanor.brainbooster.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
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
public class FourPlusActivityTest {

    /**
     * These are the four answer views that answer() searches in this order.
     */
    private static final int[] ANSWERS = {R.id.txtFourPlusAnswer1, R.id.txtFourPlusAnswer2,
            R.id.txtFourPlusAnswer3, R.id.txtFourPlusAnswer4};

    private FourPlusActivity activity;

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void oneRightAndOneWrongAnswerOnADealtBoard() {
        activity = Robolectric.buildActivity(FourPlusActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FourPlusActivity.class)).setup().get();
        Games game = ReflectionHelpers.getField(activity, "game");
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressToolbarGame);
        View gradient = activity.findViewById(R.id.imgGradient);

        // The answers open only once a board is dealt: an empty answer is no number.
        assertFalse(activity.findViewById(R.id.txtFourPlusAnswer1).isEnabled());
        List<String> board = waitForBoard();
        int sum = ReflectionHelpers.getField(activity, "sum");
        int dealt = 0;
        // Adding up the first eight dealt numbers must give the field sum, which confirms the
        // order that texts() returns.
        for (int i = 0; i < 8; i++) {
            dealt += Integer.parseInt(board.get(i));
        }
        assertEquals(dealt, sum);
        int before = progress.getProgress();
        TextView right = answer(sum, true);
        right.performClick();
        Host.idle(20);
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(0, game.getWrongAnswer());
        assertEquals(1 * 30, game.getScore());
        assertEquals("1 of 10", ((TextView) activity.findViewById(R.id.txtGameScoreboard)).getText().toString());
        // After the 20 ms wait the bar is still at least 860 below its value before the right
        // answer.
        assertTrue(progress.getProgress() <= before - 860);
        assertEquals(R.drawable.rectangle_answer_green, shadowOf(right.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, gradient.getVisibility());
        // The right answer stays disabled, so it cannot be tapped twice before the next board.
        assertFalse(right.isEnabled());

        List<String> next = waitForBoard();
        // A right answer leads to a different board.
        assertNotEquals(board, next);
        assertEquals(View.INVISIBLE, gradient.getVisibility());
        sum = ReflectionHelpers.getField(activity, "sum");
        before = progress.getProgress();
        TextView wrong = answer(sum, false);
        wrong.performClick();
        Host.idle(20);
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(1, game.getWrongAnswer());
        assertEquals(30, game.getScore());
        // A wrong answer adds at least 500 to the elapsed time.
        assertTrue(progress.getProgress() >= before + 500);
        assertEquals(R.drawable.rectangle_answer_red, shadowOf(wrong.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, gradient.getVisibility());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        // After 150 ms the red feedback is over, the board and sum are unchanged and the wrong
        // answer is enabled again.
        Host.idle(150);
        // Same board, answers still open, feedback back to gray.
        assertEquals(next, texts());
        assertEquals(sum, (int) ReflectionHelpers.getField(activity, "sum"));
        assertTrue(wrong.isEnabled());
        assertEquals(R.drawable.rectangle_answer_gray, shadowOf(wrong.getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, gradient.getVisibility());
    }

    /** Idles until the answers are enabled, once the board has turned and been dealt. */
    private List<String> waitForBoard() {
        View first = activity.findViewById(R.id.txtFourPlusAnswer1);
        // Polls at most 100 times 50 ms, about 5 s of clock, and then the assert fails if the
        // answers are still disabled.
        for (int i = 0; i < 100 && !first.isEnabled(); i++) {
            Host.idle(50);
        }
        assertTrue(first.isEnabled());
        return texts();
    }

    /** The sixteen numbers in the code's order: the eight summed first. */
    private List<String> texts() {
        // Read from the private array so that the order follows the code and not the layout.
        TextView[] numbers = ReflectionHelpers.getField(activity, "txtNumbers");
        List<String> texts = new ArrayList<>();
        for (TextView number : numbers) {
            texts.add(number.getText().toString());
        }
        return texts;
    }

    private TextView answer(int sum, boolean right) {
        for (int id : ANSWERS) {
            TextView answer = (TextView) activity.findViewById(id);
            // parseInt throws on empty text, which is why waitForBoard waits for the answers to be
            // enabled before this is called.
            if ((Integer.parseInt(answer.getText().toString()) == sum) == right) {
                return answer;
            }
        }
        // The test fails here when no answer fits; the return after it is never reached.
        assertNotNull(null);
        return null;
    }

    @Test
    public void pausesKeepOneGameAndOneOffer() {
        Pauses.keepOneGameAndOneOffer(FourPlusActivity.class);
    }
}
