/*
 * A Robolectric test that follows launch from the splash screen to the home screen. The splash
 * waits for its SoundPool to report the sound loaded, then opens HomeActivity about three seconds
 * later and finishes. The test then starts home from that intent and checks the default coins,
 * five full hearts and ten tiles in order. The splash is advanced with the main looper's idleFor,
 * the home screen with Host.idle.
 */
package com.soldanor.brainbooster.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldanor.brainbooster.Host;
import com.soldanor.brainbooster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class StartTest {

    @Test
    public void splashOpensHomeWithCoinsHeartsAndTiles() {
        Host.setUp();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The private SoundPool is read by reflection so its load callback can be fired by hand.
        SoundPool soundPool = ReflectionHelpers.getField(splash.get(), "spSplash");
        // Five seconds pass with no load event and nothing is started, so the splash timing starts
        // only once the sound has loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Reports R.raw.splash_sound as loaded successfully, which starts the splash delay.
        shadowOf(soundPool).notifyResourceLoaded(R.raw.splash_sound, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // 2900 ms start nothing and 3100 ms start home, so the delay after loading lies between
        // those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // Home is built from the splash's own intent, as the app would launch it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        Host.idle(1000);
        String coins = ((TextView) home.findViewById(R.id.txtMainCoin)).getText().toString();
        System.out.println("Home: coins " + coins);
        assertEquals("10", coins);
        int[] hearts = {R.id.imgMainHeart1, R.id.imgMainHeart2, R.id.imgMainHeart3, R.id.imgMainHeart4, R.id.imgMainHeart5};
        for (int id : hearts) {
            // A heart icon with no colour filter counts as full, so all five are full at the
            // default setting.
            assertNull(((ImageView) home.findViewById(id)).getColorFilter());
        }
        System.out.println("Home: hearts " + hearts.length + " of 5");
        RecyclerView list = home.findViewById(R.id.recyclerGameList);
        String[] names = {"Sound Memory", "Four Plus", "Arrow Memory", "Circle Memory", "More Colors",
                "Match Memory", "Number Flow", "Color Pick", "Calculate", "Color Speed"};
        // getChildCount counts only laid-out tiles; the tall screen qualifier lets all ten fit, so
        // the count equals the name list.
        assertEquals(names.length, list.getChildCount());
        for (int i = 0; i < names.length; i++) {
            String tile = ((TextView) list.getChildAt(i).findViewById(R.id.txtGameItem)).getText().toString();
            System.out.println("Home: tile " + (i + 1) + " " + tile);
            assertEquals(names[i], tile);
        }
    }
}
