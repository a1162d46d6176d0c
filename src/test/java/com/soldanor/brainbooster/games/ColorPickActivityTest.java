/*
 * Drives the colour-pick game under Robolectric on a simulated clock that Host.idle advances, and
 * reads the game's private state through reflection. target() reads the current target colour
 * number, and circle() uses it to find a right or a wrong answer circle by tag. painted() collects
 * every colour drawn in the picture, so assertQuestion can check that the picture and the row of
 * circles agree. The main test answers right, then wrong, and checks the counters, score,
 * scoreboard, timer, feedback gradient and vibration after each answer. The last test hands pause
 * behaviour to Pauses.
 */
package com.soldanor.brainbooster.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldanor.brainbooster.Host;
import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.helper.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ColorPickActivityTest {

    private ColorPickActivity activity;
    private ViewGroup picture, row;

    /**
     * Reads the "colorPick" field on every call, so after a new question is dealt it returns the
     * new target and not a cached one.
     */
    private int target() {
        Object colorPick = ReflectionHelpers.getField(activity, "colorPick");
        return ReflectionHelpers.<Integer>callInstanceMethod(colorPick, "getWrongColorNumber");
    }

    /**
     * circle(true) returns the first circle whose tag equals the target and circle(false) the
     * first whose tag differs; it returns null when there is no such circle. A tag that is not an
     * Integer throws ClassCastException.
     */
    private View circle(boolean right) {
        for (int i = 0; i < row.getChildCount(); i++) {
            // The cast unboxes the tag, so the comparison is by value, and target() is read again
            // for each child.
            if ((((Integer) row.getChildAt(i).getTag()) == target()) == right) return row.getChildAt(i);
        }
        return null;
    }

    /**
     * Walks the view tree depth first and adds one colour per ImageView; views that are neither
     * groups nor images add nothing.
     */
    private static void painted(View view, Set<Integer> colors) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                painted(((ViewGroup) view).getChildAt(i), colors);
            }
        } else if (view instanceof ImageView) {
            ColorFilter tint = ((ImageView) view).getColorFilter();
            Drawable drawable = ((ImageView) view).getDrawable();
            // A tint wins over the drawable, so only an untinted image with a GradientDrawable is
            // counted by its fill colour, through getColor().getDefaultColor().
            if (tint != null) {
                colors.add(ReflectionHelpers.<Integer>callInstanceMethod(tint, "getColor"));
            } else if (drawable instanceof GradientDrawable) {
                colors.add(((GradientDrawable) drawable).getColor().getDefaultColor());
            }
        }
    }

    /** The circles hold distinct colours; the picture paints every one of them but the target. */
    private void assertQuestion(int parts) {
        // With parts 2 there must be 3 circles with 3 distinct tags, and the picture must paint
        // exactly the 2 tags that are not the target.
        assertEquals(1, picture.getChildCount());
        assertEquals(parts + 1, row.getChildCount());
        Set<Integer> answers = new HashSet<>();
        for (int i = 0; i < row.getChildCount(); i++) answers.add((Integer) row.getChildAt(i).getTag());
        assertEquals(parts + 1, answers.size());
        Set<Integer> colors = new HashSet<>();
        painted(picture, colors);
        assertFalse(colors.contains(target()));
        answers.remove(target());
        assertEquals(answers, colors);
    }

    @Test
    public void rightThenWrongPick() {
        Host.setUp();
        Context context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(ColorPickActivity.class,
                new Intent(context, ColorPickActivity.class)).setup().get();
        // The first question only shows after this 1200 ms wait, which also lets the timer run.
        Host.idle(1200);
        Games game = ReflectionHelpers.getField(activity, "game");
        picture = activity.findViewById(R.id.frameColorPick);
        row = activity.findViewById(R.id.linCPColors);
        ProgressBar time = activity.findViewById(R.id.progressToolbarGame);
        TextView scoreboard = activity.findViewById(R.id.txtGameScoreboard);
        assertQuestion(2);

        View first = picture.getChildAt(0);
        int elapsed = time.getProgress();
        // The wait above counts toward the time bar, so more than 50 has already elapsed.
        assertTrue(elapsed > 50);
        circle(true).performClick();
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(0, game.getWrongAnswer());
        // Each right pick is worth 20 here.
        assertEquals(1 * 20, game.getScore());
        assertEquals("1 of 40", scoreboard.getText().toString());
        // The next picture comes after the 50 ms press and 250 ms more.
        Host.idle(400);
        // Without the time a right pick takes back, the 400 ms wait alone would push the progress
        // to about elapsed + 400.
        assertTrue(time.getProgress() < elapsed + 400);
        // A new picture view replaces the old one, which shows a fresh question was dealt.
        assertNotSame(first, picture.getChildAt(0));
        assertQuestion(2);

        View second = picture.getChildAt(0);
        // Kept so the test can show that a wrong pick leaves the same question in place.
        int answer = target();
        elapsed = time.getProgress();
        circle(false).performClick();
        // The short wait lets the penalty and the feedback post.
        Host.idle(20);
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(1, game.getWrongAnswer());
        assertEquals(20, game.getScore());
        // A wrong pick adds at least 500 to the elapsed time.
        assertTrue(time.getProgress() >= elapsed + 500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgGradient).getVisibility());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        Host.idle(400);
        // After 400 ms the same picture view and the same target remain, so a wrong pick deals no
        // new question.
        assertSame(second, picture.getChildAt(0));
        assertEquals(answer, target());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgGradient).getVisibility());
        // Taps count again once the press has ended.
        assertNotNull(circle(true));
        circle(true).performClick();
        assertEquals(2, game.getCorrectAnswer());
    }

    @Test
    public void pausesKeepOneGameAndOneOffer() {
        // The pause checks are shared with the other game tests through Pauses.
        Pauses.keepOneGameAndOneOffer(ColorPickActivity.class);
    }
}
