package com.soldanor.brainbooster.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.soldanor.brainbooster.Host;
import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.helper.GameItems;
import com.soldanor.brainbooster.helper.Games;
import com.soldanor.brainbooster.helper.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The extra-time offer, in Calculate: shown once when the time runs out on a loss. */
@RunWith(RobolectricTestRunner.class)
public class ExtraTimeTest {

    private CalculateActivity activity;
    private Games game;

    @Before
    public void setUp() {
        Host.setUp();
        activity = Robolectric.buildActivity(CalculateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CalculateActivity.class)).setup().get();
        // The keys fade in over 200 ms, one frame at a time, before the first question.
        Host.idle(400);
        game = ReflectionHelpers.getField(activity, "game");
    }

    /** The key that makes num1 ? num2 = result true, the first of + - x / as the game checks. */
    private View rightKey() {
        int num1 = ReflectionHelpers.getField(activity, "num1");
        int num2 = ReflectionHelpers.getField(activity, "num2");
        int result = ReflectionHelpers.getField(activity, "result");
        if (num1 + num2 == result) return activity.findViewById(R.id.imgCalculatePlus);
        if (num1 - num2 == result) return activity.findViewById(R.id.imgCalculateNegative);
        if (num1 * num2 == result) return activity.findViewById(R.id.imgCalculateMultiply);
        return activity.findViewById(R.id.imgCalculateDivision);
    }

    /** A finger on the middle of v, through the window, so whatever lies on top gets it. */
    private void tap(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f;
        float y = xy[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(200);
    }

    private static Rect onScreen(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        return new Rect(xy[0], xy[1], xy[0] + v.getWidth(), xy[1] + v.getHeight());
    }

    private View keyBesideOfferButtons() {
        Rect yes = onScreen(offer().findViewById(R.id.btnExtraTimeYes));
        Rect no = onScreen(offer().findViewById(R.id.btnExtraTimeNo));
        int[] keys = {R.id.imgCalculatePlus, R.id.imgCalculateNegative, R.id.imgCalculateMultiply, R.id.imgCalculateDivision};
        for (int id : keys) {
            Rect key = onScreen(activity.findViewById(id));
            if (!yes.contains(key.centerX(), key.centerY()) && !no.contains(key.centerX(), key.centerY())) {
                return activity.findViewById(id);
            }
        }
        throw new AssertionError("every key lies under a button of the offer");
    }

    private View offer() {
        return activity.findViewById(R.id.fLayoutExtraTime);
    }

    /**
     * Plays out the 90 s (and the 0.9 s a right answer adds), lets a few frames lay the offer out
     * (paused frames come only as the clock passes them) and checks the offer is up.
     */
    private void runOutOfTime() {
        Host.idle(91500);
        Host.idle(100);
        assertEquals(View.VISIBLE, offer().getVisibility());
        assertTrue(offer().findViewById(R.id.btnExtraTimeYes).isShown());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void acceptGivesTenSecondsAndPlayGoesOn() {
        tap(rightKey());
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(25, game.getScore());
        runOutOfTime();

        // The board behind the offer takes no touch (on a key that no button of the offer covers).
        tap(keyBesideOfferButtons());
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(0, game.getWrongAnswer());

        offer().findViewById(R.id.btnExtraTimeYes).performClick();
        Host.idle(100);
        assertEquals(View.GONE, offer().getVisibility());
        ProgressBar time = activity.findViewById(R.id.progressToolbarGame);
        assertEquals(80100, time.getProgress(), 50);
        rightKey().performClick();
        Host.idle(200);
        assertEquals(2, game.getCorrectAnswer());

        // The ten seconds (and 0.9 s for the answer) run out: no second offer, a loss.
        Host.idle(11000);
        assertEquals(View.GONE, offer().getVisibility());
        Intent end = shadowOf(activity).getNextStartedActivity();
        assertEquals(EndGameActivity.class.getName(), end.getComponent().getClassName());
        assertFalse(end.getBooleanExtra("isWinner", true));
        assertEquals(2, end.getIntExtra("correct", 0));
        assertEquals(4, PrefsHelper.getHeart());
    }

    @Test
    public void declineEndsAtTheEndScreenWithOneHeartUsed() {
        runOutOfTime();
        offer().findViewById(R.id.btnExtraTimeNo).performClick();
        Host.idle(100);
        assertEquals(View.GONE, offer().getVisibility());
        assertTrue(activity.isFinishing());
        Intent end = shadowOf(activity).getNextStartedActivity();
        assertEquals(EndGameActivity.class.getName(), end.getComponent().getClassName());
        assertEquals(GameItems.CALCULATE, end.getSerializableExtra("game"));
        assertFalse(end.getBooleanExtra("isWinner", true));
        assertEquals(4, PrefsHelper.getHeart());
    }
}
