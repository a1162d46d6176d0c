/*
 * Drives SoundMemoryActivity, where a sequence of notes plays and the player repeats it on seven
 * keys. waitForSequence idles until the keys open, then copies the sequence from the private
 * tempNumbers field. Each entry is an index into KEYS and NOTES, so the test presses exactly the
 * keys the sequence names. One test repeats a two-note sequence correctly and then misses the next
 * one. Another pauses and resumes while the keys are open and checks that play goes on.
 */
package com.soldanor.brainbooster.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundMemoryActivityTest {

    /**
     * Indexed by the note numbers in tempNumbers. With seven keys, (n + 1) % 7 always names a
     * different key from n.
     */
    private static final int[] KEYS = {R.id.frmSMDo, R.id.frmSMRe, R.id.frmSMMi, R.id.frmSMFa,
            R.id.frmSMSol, R.id.frmSMLa, R.id.frmSMSi};
    /**
     * Note images in the same order as KEYS.
     */
    private static final int[] NOTES = {R.id.imgSMNote1, R.id.imgSMNote2, R.id.imgSMNote3,
            R.id.imgSMNote4, R.id.imgSMNote5, R.id.imgSMNote6, R.id.imgSMNote7};

    /**
     * A field, so waitForSequence can reach the activity that each test builds.
     */
    private SoundMemoryActivity activity;

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void oneSequenceRepeatedRightAndOneWrong() {
        activity = Robolectric.buildActivity(SoundMemoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SoundMemoryActivity.class)).setup().get();
        Games game = ReflectionHelpers.getField(activity, "game");
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressToolbarGame);
        View gradient = activity.findViewById(R.id.imgGradient);

        List<Integer> first = waitForSequence();
        assertEquals(2, first.size());
        // When the keys open, the image for the sequence's last note is showing.
        assertEquals(View.VISIBLE, activity.findViewById(NOTES[first.get(1)]).getVisibility());
        // The player thinks a second, so the 0.9 s bonus is not capped by the full game time.
        Host.idle(1000);
        int before = progress.getProgress();
        for (int key : first) {
            activity.findViewById(KEYS[key]).performClick();
        }
        Host.idle(20);
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(0, game.getWrongAnswer());
        // One right sequence is worth 25 points and moves to round 1.
        assertEquals(1 * 25, game.getScore());
        assertEquals(1, game.getGameRound());
        assertEquals("1 of 20", ((TextView) activity.findViewById(R.id.txtGameScoreboard)).getText().toString());
        // The 900 ms bonus less the 20 ms idled, with 20 ms slack: from 1800 the bar reads 940 or
        // less.
        assertTrue(progress.getProgress() <= before - 860);
        assertEquals(View.VISIBLE, gradient.getVisibility());
        // The keys are closed as soon as the answer is given.
        assertFalse(activity.findViewById(R.id.frmSMDo).isEnabled());
        // The keys stay closed through the 600 ms feedback.
        Host.idle(560);
        // At 580 ms after the answer, still inside the 600 ms feedback, the keys are still closed.
        assertFalse(activity.findViewById(R.id.frmSMDo).isEnabled());
        assertEquals(View.VISIBLE, gradient.getVisibility());

        // The next sequence, still two notes in round 1, is taken wrong on its first note.
        List<Integer> second = waitForSequence();
        assertEquals(View.INVISIBLE, gradient.getVisibility());
        assertEquals(2, second.size());
        before = progress.getProgress();
        // (first + 1) % 7 is never the right key. For example, note 6 is answered with key 0.
        activity.findViewById(KEYS[(second.get(0) + 1) % 7]).performClick();
        // Pressing the right second key after the miss does not make a correct answer: the counts
        // stay at one each.
        activity.findViewById(KEYS[second.get(1)]).performClick();
        Host.idle(20);
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(1, game.getWrongAnswer());
        assertEquals(25, game.getScore());
        assertEquals(1, game.getGameRound());
        // The 0.5 s penalty moves the bar forward at least that far.
        assertTrue(progress.getProgress() >= before + 500);
        assertEquals(View.VISIBLE, gradient.getVisibility());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());

        // After a miss the round stays: a new two-note sequence.
        assertEquals(2, waitForSequence().size());
    }

    @Test
    public void playsOnAfterAPauseWhileTheKeysAreOpen() {
        ActivityController<SoundMemoryActivity> controller = Robolectric.buildActivity(SoundMemoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SoundMemoryActivity.class)).setup();
        activity = controller.get();
        List<Integer> first = waitForSequence();
        // Pausing while the keys are open must not stop the sequence from counting when it is
        // repeated.
        controller.pause().resume();
        for (int key : first) {
            activity.findViewById(KEYS[key]).performClick();
        }
        assertEquals(1, ((Games) ReflectionHelpers.getField(activity, "game")).getCorrectAnswer());
        // 700 ms covers the 600 ms feedback before the next sequence starts.
        Host.idle(700);
        // The next sequence plays to its end and opens the keys again.
        assertEquals(2, waitForSequence().size());
    }

    /** Idles until the keys are enabled, that is until the last note of the sequence starts. */
    private List<Integer> waitForSequence() {
        View key = activity.findViewById(R.id.frmSMDo);
        // Waits at most 100 × 50 ms = 5 s before the assertion below fails.
        for (int i = 0; i < 100 && !key.isEnabled(); i++) {
            Host.idle(50);
        }
        assertTrue(key.isEnabled());
        List<Integer> tempNumbers = ReflectionHelpers.getField(activity, "tempNumbers");
        // Copied, because the live list changes with the next sequence.
        return new ArrayList<>(tempNumbers);
    }

    @Test
    public void pausesKeepOneGameAndOneOffer() {
        Pauses.keepOneGameAndOneOffer(SoundMemoryActivity.class);
    }
}
