/*
 * Robolectric tests of the home screen's dialogs: buying a heart with coins, asking for a coin
 * video, a video reward, and the exit confirmation. Every dialog is placed in the
 * fLayoutMainDialog container, and once closed, the container is expected to be empty and GONE.
 * Coins are stored through CoinEncrypt and shown in txtMainCoin, so tests check the stored and the
 * shown value separately. Each test sets any prefs it needs before launch(), and tap() idles one
 * second after each click.
 */
package com.soldanor.brainbooster.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.reward.RewardItem;
import com.soldanor.brainbooster.Host;
import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.fragment_dialogs.AddCoinDialogFragment;
import com.soldanor.brainbooster.fragment_dialogs.AddHeartDialog;
import com.soldanor.brainbooster.fragment_dialogs.ExitDialogFragment;
import com.soldanor.brainbooster.helper.CoinEncrypt;
import com.soldanor.brainbooster.helper.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeDialogsTest {

    private HomeActivity home;

    @Before
    public void setUp() {
        Host.setUp();
    }

    private void launch() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idle(1000);
    }

    private void tap(int id) {
        home.findViewById(id).performClick();
        // A second is longer than the dialogs' own delayed work, such as the 700 ms coin
        // count-down, so each assertion sees a settled screen.
        Host.idle(1000);
    }

    private String coins() {
        // Reads the displayed number, which can lag the stored CoinEncrypt value while its count
        // animation runs.
        return ((TextView) home.findViewById(R.id.txtMainCoin)).getText().toString();
    }

    @Test
    public void heartBoughtWithEnoughCoins() {
        // With 4 hearts and the default 10 coins, one purchase fills the fifth heart and spends
        // all 10 coins.
        PrefsHelper.setHeart(4);
        launch();
        tap(R.id.linMainAddHeart);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fLayoutMainDialog) instanceof AddHeartDialog);

        tap(R.id.btnAddHeartBuy);
        assertEquals(5, PrefsHelper.getHeart());
        // The stored coins drop at once, before the shown value has finished counting.
        assertEquals(0, CoinEncrypt.getCoin());
        // the shown coins count down over 700 ms
        Host.idle(1000);
        assertEquals("0", coins());
        // With all hearts full, the countdown rests at "00:00".
        assertEquals("00:00", ((TextView) home.findViewById(R.id.txtMainAddHeart)).getText().toString());
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.fLayoutMainDialog));
        assertEquals(View.GONE, home.findViewById(R.id.fLayoutMainDialog).getVisibility());
    }

    @Test
    public void heartRefusedWithTooFewCoins() {
        PrefsHelper.setHeart(2);
        // Nine coins is one short of the 10 that the previous test shows a heart costs.
        CoinEncrypt.setCoin(9);
        launch();
        tap(R.id.linMainAddHeart);
        tap(R.id.btnAddHeartBuy);

        assertEquals(home.getString(R.string.not_enough_coins), ShadowToast.getTextOfLatestToast());
        assertEquals(2, PrefsHelper.getHeart());
        assertEquals(9, CoinEncrypt.getCoin());
        // After the refusal, the buy dialog stays open and neither hearts nor coins change.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fLayoutMainDialog) instanceof AddHeartDialog);
    }

    @Test
    public void addCoinWithNoVideoReady() {
        launch();
        tap(R.id.btnMainAddCoin);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fLayoutMainDialog) instanceof AddCoinDialogFragment);

        // The RewardedVideoAd here never loads (isLoaded() is false), so the watch button only
        // shows a toast.
        tap(R.id.btnAddCoinWatch);
        assertEquals(home.getString(R.string.no_video_ready), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rewardAddsToShownAndStoredCoins() {
        launch();
        // The reward callback is called directly, since the ad here never delivers one. An amount
        // of 5 on the default 10 gives 15. No idle runs before the check, so the shown value must
        // update at once.
        home.onRewarded(new RewardItem() {
            @Override
            public int getAmount() {
                return 5;
            }
        });
        assertEquals("15", coins());
        assertEquals(15, CoinEncrypt.getCoin());
    }

    @Test
    public void exitAsksFirst() {
        launch();
        // The first back press opens the exit dialog instead of finishing the activity.
        home.onBackPressed();
        Host.idle(1000);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fLayoutMainDialog) instanceof ExitDialogFragment);

        tap(R.id.btnExitNo);
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.fLayoutMainDialog));
        assertEquals(View.GONE, home.findViewById(R.id.fLayoutMainDialog).getVisibility());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        Host.idle(1000);
        // The dialog was closed with No above, so a second back press is needed to show it again
        // before Yes can finish the activity.
        tap(R.id.btnExitYes);
        assertTrue(home.isFinishing());
    }
}
