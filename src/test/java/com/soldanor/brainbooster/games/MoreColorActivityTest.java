/*
 * Drives MoreColorActivity under Robolectric, with Host moving the clock forward. It waits for the
 * first 3x3 grid, then reads the activity's private game, tempColors and maxColorNumber fields by
 * reflection to pick a right and a wrong cell. An adapter observer counts inserted items, which
 * shows whether a tap laid in a new grid. A right tap must score, advance the round and refill the
 * grid once its feedback passes. A wrong tap must cost time, vibrate and leave the grid unchanged.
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
public class MoreColorActivityTest {

    /**
     * Counts the cells inserted into the grid adapter. It is an array so the anonymous observer
     * can add to it, and it starts at zero because JUnit makes a new instance for each test.
     */
    private final int[] inserted = new int[1];

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void rightTapGivesNewGridWrongTapKeepsIt() {
        Context context = RuntimeEnvironment.getApplication();
        MoreColorActivity activity = Robolectric.buildActivity(MoreColorActivity.class,
                new Intent(context, MoreColorActivity.class)).setup().get();
        // Lets 2.5 s pass so the first grid is built before its fields and cells are read.
        Host.idle(2500);
        RecyclerView grid = activity.findViewById(R.id.recyclerMoreColor);
        ProgressBar bar = activity.findViewById(R.id.progressToolbarGame);
        View gradient = activity.findViewById(R.id.imgGradient);
        Games game = ReflectionHelpers.getField(activity, "game");
        // This is the activity's live list, not a copy, so later assertions see the cells of each
        // new grid.
        List<Integer> cells = ReflectionHelpers.getField(activity, "tempColors");
        // A 3x3 grid has 9 cells.
        assertEquals(9, cells.size());
        // Registered after the first grid is in place, so only grids laid in after a tap are
        // counted.
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] += itemCount;
            }
        });

        // right: a cell of the colour that fills the most cells; a second one on the same grid no longer counts
        int max = ReflectionHelpers.getField(activity, "maxColorNumber");
        // indexOf and lastIndexOf return two different cells of the top colour only when that
        // colour fills at least two cells, which the assertion checks.
        int right = cells.indexOf(max);
        int right2 = cells.lastIndexOf(max);
        assertTrue(right != right2);
        int progress = bar.getProgress();
        grid.findViewHolderForAdapterPosition(right).itemView.performClick();
        // A second right cell on the same grid must not add another answer, so the count stays at
        // 1 and the score at 15.
        grid.findViewHolderForAdapterPosition(right2).itemView.performClick();
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(15, game.getScore());
        assertEquals(View.VISIBLE, gradient.getVisibility());
        // After 300 ms the new round's 9 cells have been inserted and the gradient is hidden
        // again.
        Host.idle(300);
        assertEquals(1, game.getGameRound());
        assertEquals(9, inserted[0]);
        assertEquals(9, cells.size());
        assertEquals(View.INVISIBLE, gradient.getVisibility());
        // The bar counts elapsed time: 300 ms idled, minus the 0.9 s bonus, with 30 ms slack. For
        // example, 2500 becomes 1900.
        assertEquals(progress + 300 - 900, bar.getProgress(), 30);

        // wrong: time - 0.5 s, red, vibration, same grid
        max = ReflectionHelpers.getField(activity, "maxColorNumber");
        // Scans to the first cell whose colour is not the top one.
        int wrong = 0;
        while (cells.get(wrong) == max)
            wrong++;
        // Copied, because cells is the live list and would follow any change.
        List<Integer> before = new ArrayList<>(cells);
        progress = bar.getProgress();
        grid.findViewHolderForAdapterPosition(wrong).itemView.performClick();
        assertEquals(1, game.getWrongAnswer());
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(15, game.getScore());
        assertEquals(View.VISIBLE, gradient.getVisibility());
        assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Host.idle(200);
        assertEquals(View.INVISIBLE, gradient.getVisibility());
        assertEquals(9, inserted[0]);
        assertEquals(before, cells);
        assertEquals(1, game.getGameRound());
        // The 200 ms idled plus the 0.5 s penalty, so 1900 becomes 2600, give or take 30.
        assertEquals(progress + 200 + 500, bar.getProgress(), 30);
    }

    @Test
    public void pausesKeepOneGameAndOneOffer() {
        Pauses.keepOneGameAndOneOffer(MoreColorActivity.class);
    }
}
