/*
 * Robolectric tests of the home screen's game flow: a tile opens a guide fragment, the guide's
 * play button starts that game, and hearts gate both steps. Each test runs Host.setUp, builds a
 * fresh HomeActivity through home(), and calls Host.idle with a length in milliseconds between
 * actions so delayed UI work and the heart countdown can advance. Heart counts and the stored
 * "lastTime" live in PrefsHelper and AppHelper.prefs. Tests set them before launching when the
 * activity must read them at start, and afterwards when only a later click should see them.
 */
package com.soldanor.brainbooster.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldanor.brainbooster.Host;
import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.fragment_dialogs.AddHeartDialog;
import com.soldanor.brainbooster.fragment_dialogs.HeartPopupFragment;
import com.soldanor.brainbooster.games.CalculateActivity;
import com.soldanor.brainbooster.helper.AppHelper;
import com.soldanor.brainbooster.helper.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall screen lets every game tile be laid out at once, so the child indexes used by tapTile
 * reach even the last tiles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class GuideTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    private HomeActivity home() {
        // setup() drives create, start and resume; the idle that follows lets work posted during
        // start-up finish before any view is read.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idle(1000);
        return home;
    }

    private void tapTile(HomeActivity home, int position) {
        // getChildAt takes an index among laid-out children, not an adapter position. The two
        // agree only while the list shows from its first item, which a freshly built activity on
        // this tall screen does.
        android.support.v7.widget.RecyclerView list = home.findViewById(R.id.recyclerGameList);
        list.getChildAt(position).performClick();
        Host.idle(500);
    }

    @Test
    public void tileOpensGuideAndPlayStartsThatGame() {
        HomeActivity home = home();
        // Child 8 is the ninth tile, which StartTest expects to read "Calculate", matching the
        // guide title checked next.
        tapTile(home, 8);

        Fragment guide = home.getSupportFragmentManager().findFragmentById(R.id.fLayoutMainFragment);
        assertTrue(guide instanceof GameGuideFragment);
        assertEquals("Calculate", ((TextView) home.findViewById(R.id.txtGuideTitle)).getText().toString());
        assertEquals("+7", ((TextView) home.findViewById(R.id.txtGuideCoin)).getText().toString());
        // While the guide is open, the test expects it to cover the game list and hide the title
        // bar.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.recyclerGameList).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.cLayoutMainTitleBar).getVisibility());

        home.findViewById(R.id.frameGuideButton).performClick();
        // getNextStartedActivity pops the newest started intent, so this is the game launched by
        // the play button.
        Intent game = shadowOf(home).getNextStartedActivity();
        assertEquals(CalculateActivity.class.getName(), game.getComponent().getClassName());

        // The hamburger closes the guide: the main fragment container empties and the list and
        // title bar come back.
        home.findViewById(R.id.imgMainHamburger).performClick();
        Host.idle(500);
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.fLayoutMainFragment));
        assertEquals(View.VISIBLE, home.findViewById(R.id.recyclerGameList).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.cLayoutMainTitleBar).getVisibility());
    }

    @Test
    public void withoutHeartsTileShowsHeartPopup() {
        // Set before launch so the activity starts with no hearts and the tile opens the popup
        // instead of the guide.
        PrefsHelper.setHeart(0);
        HomeActivity home = home();
        tapTile(home, 0);

        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fLayoutMainDialog) instanceof HeartPopupFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.fLayoutMainDialog).getVisibility());
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.fLayoutMainFragment));

        // A heart bought from the popup's offer leaves no dialog behind.
        home.findViewById(R.id.btnHeartPopupAddHeart).performClick();
        Host.idle(500);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fLayoutMainDialog) instanceof AddHeartDialog);
        // The 10 coins present after Host.setUp cover one heart, which HomeDialogsTest shows costs
        // 10, so 0 hearts become 1.
        home.findViewById(R.id.btnAddHeartBuy).performClick();
        Host.idle(500);
        assertEquals(1, PrefsHelper.getHeart());
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.fLayoutMainDialog));
        assertEquals(View.GONE, home.findViewById(R.id.fLayoutMainDialog).getVisibility());
    }

    @Test
    public void guidePlaysNothingWithoutHearts() {
        HomeActivity home = home();
        tapTile(home, 0);
        // Hearts are cleared only after the guide is open, so the play button must check hearts
        // itself rather than rely on the check made when the tile was tapped.
        PrefsHelper.setHeart(0);
        home.findViewById(R.id.frameGuideButton).performClick();

        assertEquals("Sorry, you don't have any heart to play the game!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void heartsComeBackWhileAway() {
        PrefsHelper.setHeart(2);
        // The store is 11 minutes, 660,000 ms, before now, and is written before launch so
        // start-up counts the time away.
        AppHelper.prefs.edit().putLong("lastTime", System.currentTimeMillis() - 11 * 60 * 1000).apply();
        HomeActivity home = home();

        assertEquals(4, PrefsHelper.getHeart());
        // With 4 of 5 hearts, the test expects a colour filter on the first heart icon only.
        assertNotNull(((ImageView) home.findViewById(R.id.imgMainHeart1)).getColorFilter());
        assertNull(((ImageView) home.findViewById(R.id.imgMainHeart2)).getColorFilter());
        // 11 minutes away: two hearts, and the next one is 4 minutes off.
        assertTrue(((TextView) home.findViewById(R.id.txtMainAddHeart)).getText().toString().matches("03:5\\d"));
        // Waiting the roughly four minutes left on the countdown brings the fifth heart.
        Host.idle(4 * 60 * 1000);
        assertEquals(5, PrefsHelper.getHeart());
    }

    @Test
    public void countdownRunOutWhileAwayShowsFullHearts() {
        PrefsHelper.setHeart(4);
        // Judging by the "00:05" read after a one-second idle, this is in milliseconds: 6000 minus
        // 1000 leaves 5 s.
        PrefsHelper.setRefreshTime(6000);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        Host.idle(1000);
        TextView countdown = controller.get().findViewById(R.id.txtMainAddHeart);
        assertEquals("00:05", countdown.getText().toString());

        // Ten seconds away, by the wall clock that pause stored.
        controller.pause().stop();
        // This write must come after stop, because pausing stores its own "lastTime" and would
        // overwrite a value written earlier. Ten seconds away is more than the 5 s left on the
        // countdown.
        AppHelper.prefs.edit().putLong("lastTime", System.currentTimeMillis() - 10000).apply();
        controller.restart().start().resume();
        Host.idle(1000);
        assertEquals(5, PrefsHelper.getHeart());
        // The same view object is read after the restart. Once all five hearts are back, the
        // countdown shows "00:00" rather than starting a new cycle.
        assertEquals("00:00", countdown.getText().toString());
    }
}
