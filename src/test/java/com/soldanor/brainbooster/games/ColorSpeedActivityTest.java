/*
 * Tests the colour-speed game under Robolectric, reading the board from three private fields.
 * tempColorsKey lists the names in board order, tempMapColor maps each name to the colour it is
 * shown in, and colorMap maps each name to its own colour. A tile counts as "odd" when its shown
 * colour differs from its own. deals() counts boards by the log line each deal writes, and
 * assertBoardShown checks that the RecyclerView matches the fields and that exactly one tile is
 * swapped. One test plays a right and a wrong tap, the other checks the board size per round.
 */
package com.soldanor.brainbooster.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorSpeedActivityTest {

    private ColorSpeedActivity activity;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        // Runs before each test, because both tests build the activity and advance the shared
        // clock through Host.
        Host.setUp();
    }

    /** The tiles as "name:colour" in board order. */
    private String board() {
        // Walks shown.size() positions through the key list, so the list must hold at least that
        // many names.
        List<String> keys = ReflectionHelpers.getField(activity, "tempColorsKey");
        HashMap<String, Integer> shown = ReflectionHelpers.getField(activity, "tempMapColor");
        StringBuilder text = new StringBuilder();
        for (int p = 0; p < shown.size(); p++) {
            text.append(keys.get(p)).append(':').append(shown.get(keys.get(p))).append(' ');
        }
        return text.toString();
    }

    /** Position of the tile painted in another colour (or, with odd false, of a plain one). */
    private int tile(boolean odd) {
        List<String> keys = ReflectionHelpers.getField(activity, "tempColorsKey");
        HashMap<String, Integer> shown = ReflectionHelpers.getField(activity, "tempMapColor");
        HashMap<String, Integer> colors = ReflectionHelpers.getField(activity, "colorMap");
        for (int p = 0; p < shown.size(); p++) {
            // intValue() compares the colours by value; comparing the two Integer objects with ==
            // would compare references for most colour values.
            boolean swapped = shown.get(keys.get(p)).intValue() != colors.get(keys.get(p)).intValue();
            if (swapped == odd) {
                return p;
            }
        }
        throw new AssertionError("no such tile on " + board());
    }

    /** How many boards have been dealt: each deal logs the tile it repaints. */
    private static int deals() {
        int count = 0;
        // Only log items tagged COLOR_SPEED_TAG whose message starts with "Color to replace"
        // count, one per board dealt.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("COLOR_SPEED_TAG")) {
            if (log.msg.startsWith("Color to replace")) {
                count++;
            }
        }
        return count;
    }

    private View item(int position) {
        // The assert fails when the position has no laid-out view holder, for example a tile that
        // is off screen.
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    /**
     * For each position, checks that the tile shows the name, that its ColorDrawable background is
     * the shown colour and that it fits inside the recycler.
     */
    private void assertBoardShown(int size) {
        List<String> keys = ReflectionHelpers.getField(activity, "tempColorsKey");
        HashMap<String, Integer> shown = ReflectionHelpers.getField(activity, "tempMapColor");
        assertEquals(size, shown.size());
        assertEquals(size, recycler.getChildCount());
        for (int p = 0; p < size; p++) {
            TextView txt = item(p).findViewById(R.id.txtColorItem);
            assertEquals(keys.get(p), txt.getText().toString());
            assertEquals(shown.get(keys.get(p)).intValue(), ((ColorDrawable) txt.getBackground()).getColor());
            // A tile with height whose bottom lies within the recycler is fully on screen without
            // scrolling.
            assertTrue(txt.getHeight() > 0 && item(p).getBottom() <= recycler.getHeight());
        }
        // Exactly one tile is painted, in a colour none of the shown names has.
        HashMap<String, Integer> colors = ReflectionHelpers.getField(activity, "colorMap");
        // The odd colour is taken from the swapped tile; the loop then checks that no shown name
        // has it as its own colour.
        int odd = shown.get(keys.get(tile(true))).intValue();
        int swapped = 0;
        for (int p = 0; p < size; p++) {
            assertTrue(colors.get(keys.get(p)).intValue() != odd);
            if (shown.get(keys.get(p)).intValue() != colors.get(keys.get(p)).intValue()) {
                swapped++;
            }
        }
        assertEquals(1, swapped);
    }

    @Test
    public void oneRightAndOneWrongTap() {
        Context context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(ColorSpeedActivity.class,
                new Intent(context, ColorSpeedActivity.class)).setup().get();
        recycler = activity.findViewById(R.id.recyclerColorSpeed);
        Games game = ReflectionHelpers.getField(activity, "game");
        ProgressBar progress = activity.findViewById(R.id.progressToolbarGame);
        TextView scoreboard = activity.findViewById(R.id.txtGameScoreboard);
        ImageView gradient = activity.findViewById(R.id.imgGradient);
        // Before any answer the scoreboard reads "0 of 30" and the coin reward reads "+5".
        assertEquals("0 of 30", scoreboard.getText().toString());
        assertEquals("+5", ((TextView) activity.findViewById(R.id.txtGameCoinNo)).getText().toString());

        // The first board of 3 comes after 1 s; taps count once the tiles have scaled in. Play on
        // a second more, so that the 0.9 s bonus is not cut at the full game time.
        Host.idle(2200);
        // Taps count only while the private clickable flag is true.
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "clickable"));
        // Exactly one board has been dealt by 2200 ms.
        assertEquals(1, deals());
        assertBoardShown(3);

        // Right tap: correct 1, score level x 30, 0.9 s back, a new board of 3.
        int elapsed = progress.getProgress();
        item(tile(true)).performClick();
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(0, game.getWrongAnswer());
        // A right tap at level 1 scores 30.
        assertEquals(30, game.getScore());
        assertEquals("1 of 30", scoreboard.getText().toString());
        assertEquals(View.VISIBLE, gradient.getVisibility());
        // The gradient shows the correct-answer drawable, checked by the resource it was created
        // from.
        assertEquals(R.drawable.gradient_correct, shadowOf(gradient.getDrawable()).getCreatedFromResId());
        Host.idle(20);
        // The bar drops by 900 for the right tap; the 40 allows for the 20 ms that pass during the
        // wait.
        assertTrue(progress.getProgress() <= elapsed - 900 + 40);
        // After 600 ms the feedback is gone, taps are open again and a second board has been
        // dealt.
        Host.idle(600);
        assertEquals(View.INVISIBLE, gradient.getVisibility());
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "clickable"));
        assertEquals(2, deals());
        assertBoardShown(3);

        // Wrong tap: wrong 1, 0.5 s off, vibration, the same board.
        String second = board();
        elapsed = progress.getProgress();
        item(tile(false)).performClick();
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(1, game.getWrongAnswer());
        assertEquals(30, game.getScore());
        assertEquals("1 of 30", scoreboard.getText().toString());
        assertEquals(View.VISIBLE, gradient.getVisibility());
        assertEquals(R.drawable.gradient_error, shadowOf(gradient.getDrawable()).getCreatedFromResId());
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        Host.idle(20);
        // A wrong tap adds at least 500 ms to the elapsed time.
        assertTrue(progress.getProgress() >= elapsed + 500);
        Host.idle(300);
        assertEquals(View.INVISIBLE, gradient.getVisibility());
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "clickable"));
        // The deal count stays at 2 and the board text is unchanged, so a wrong tap repaints
        // nothing.
        assertEquals(2, deals());
        assertEquals(second, board());
        assertBoardShown(3);
    }

    /** Rounds 0-5 deal 3 tiles, 6-9 deal 6 and later rounds 9, every tile on screen. */
    @Test
    public void boardsGrowToSixThenNineTiles() {
        Context context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(ColorSpeedActivity.class,
                new Intent(context, ColorSpeedActivity.class)).setup().get();
        recycler = activity.findViewById(R.id.recyclerColorSpeed);
        Games game = ReflectionHelpers.getField(activity, "game");
        Host.idle(1200);
        int[] sizes = {3, 3, 3, 3, 3, 3, 6, 6, 6, 6, 9};
        for (int round = 0; round < sizes.length; round++) {
            // Each right tap advances the round by exactly one, so the round equals the loop
            // index.
            assertEquals(round, game.getGameRound());
            assertBoardShown(sizes[round]);
            // No tap follows the last check, so the score below counts 10 right taps.
            if (round < sizes.length - 1) {
                item(tile(true)).performClick();
                // The 600 ms wait lets the feedback end and the next board be dealt, as in the
                // first test.
                Host.idle(600);
            }
        }
        // Six right taps at level 1 and four at level 2.
        assertEquals(6 * 30 + 4 * 60, game.getScore());
        assertEquals(10, game.getCorrectAnswer());
    }

    @Test
    public void pausesKeepOneGameAndOneOffer() {
        Pauses.keepOneGameAndOneOffer(ColorSpeedActivity.class);
    }
}
