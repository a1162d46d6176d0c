/*
 * Tests the memory-pairs game on a board of six cards that is read from the private listCards
 * field. The cards first show face up to be memorized, and a tap during that time is ignored.
 * tap() clicks a card's view holder and waits 250 ms, which also adds to the time bar. The test
 * finds a matching pair by image resource, then two cards that are still on the board and differ,
 * and checks the score, the timer, the feedback and the state of the cards after each.
 */
package com.soldanor.brainbooster.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MatchMemoryActivityTest {

    private MatchMemoryActivity activity;
    private RecyclerView board;
    private List<MatchMemoryActivity.CellCard> cards;

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void pairLeavesMismatchTurnsBack() {
        Context context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MatchMemoryActivity.class,
                new Intent(context, MatchMemoryActivity.class)).setup().get();
        Host.idle(1100);
        board = activity.findViewById(R.id.recyclerMatchMemory);
        ProgressBar bar = activity.findViewById(R.id.progressToolbarGame);
        Games game = ReflectionHelpers.getField(activity, "game");
        cards = ReflectionHelpers.getField(activity, "listCards");
        assertEquals(6, cards.size());

        // face up to memorize: a tap does not turn a card yet
        assertTrue(cards.get(0).isFlipped());
        tap(0);
        // The tap while the cards are face up must leave cell1 at -5.
        assertEquals(-5, (int) ReflectionHelpers.getField(activity, "cell1"));
        // After 1800 ms more every card is face down; the next 1000 ms pass before any pick.
        Host.idle(1800);
        for (int i = 0; i < cards.size(); i++)
            assertFalse(cards.get(i).isFlipped());
        Host.idle(1000);

        // a pair: counted, score level 1 x 5, 2 s back, both cards leave
        int a = 0;
        int b = 1;
        // Scans for the card with the same image as card 0; if card 0 had no match, the scan would
        // run past the end of the list.
        while (cards.get(b).getImageResource() != cards.get(a).getImageResource())
            b++;
        int progress = bar.getProgress();
        tap(a);
        assertTrue(cards.get(a).isFlipped());
        tap(b);
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(0, game.getWrongAnswer());
        assertEquals(5, game.getScore());
        // The two 250 ms taps add 500, and the pair takes 2000 back; 30 is the tolerance.
        assertEquals(progress + 500 - 2000, bar.getProgress(), 30);
        // A matched card's image resource is set to 0, which is why the later search skips zeros.
        assertEquals(0, cards.get(a).getImageResource());
        assertEquals(View.GONE, board.findViewHolderForAdapterPosition(b).itemView.getVisibility());

        // two different cards: wrong, 0.5 s off, red, vibration, both turn back, same board
        int c = 0;
        // c is the first card still on the board, and d is the next remaining card whose image
        // differs from it.
        while (cards.get(c).getImageResource() == 0)
            c++;
        int d = c + 1;
        while (cards.get(d).getImageResource() == 0
                || cards.get(d).getImageResource() == cards.get(c).getImageResource())
            d++;
        progress = bar.getProgress();
        tap(c);
        tap(d);
        assertEquals(1, game.getWrongAnswer());
        assertEquals(1, game.getCorrectAnswer());
        assertEquals(5, game.getScore());
        // The two taps add 500, and the mismatch adds a further 500 penalty.
        assertEquals(progress + 500 + 500, bar.getProgress(), 30);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgGradient).getVisibility());
        assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Host.idle(500);
        assertFalse(cards.get(c).isFlipped());
        assertFalse(cards.get(d).isFlipped());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgGradient).getVisibility());
        assertEquals(6, cards.size());
        // A mismatch keeps the same six cards and does not advance the round.
        assertEquals(0, game.getGameRound());

        // the turned-back cards can be turned again
        tap(c);
        assertTrue(cards.get(c).isFlipped());
    }

    /**
     * Each tap waits 250 ms so that the flip and any follow-up posts run before the next assert.
     */
    private void tap(int position) {
        board.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.idle(250);
    }

    @Test
    public void pausesKeepOneGameAndOneOffer() {
        Pauses.keepOneGameAndOneOffer(MatchMemoryActivity.class);
    }
}
