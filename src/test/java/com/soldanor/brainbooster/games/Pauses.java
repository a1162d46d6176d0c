package com.soldanor.brainbooster.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.soldanor.brainbooster.Host;
import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.helper.Games;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * A game left and resumed before its first round, mid-game and while the extra-time offer shows:
 * one game runs, its time runs out once, and the offer stays the only one over a full bar.
 */
class Pauses {

    static <T extends AppCompatActivity> void keepOneGameAndOneOffer(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type,
                new Intent(RuntimeEnvironment.getApplication(), type)).setup();
        T activity = controller.get();
        Games game = ReflectionHelpers.getField(activity, "game");
        ProgressBar time = activity.findViewById(R.id.progressToolbarGame);
        Host.idle(100);
        controller.pause().resume();
        Host.idle(30000);
        controller.pause().resume();
        // Any start, however late, has run out by now.
        Host.idle(64000);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(game.getGameTime(), time.getProgress());

        controller.pause().resume();
        Host.idle(1000);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(game.getGameTime(), time.getProgress());
        assertFalse(activity.isFinishing());
    }
}
