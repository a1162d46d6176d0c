/*
 * Robolectric tests of the settings and info panels opened from the home title bar. Each panel is
 * placed in fLayoutMainSettings and, while it is open, hides the title bar and disables the
 * settings icon. The sound, vibrate and music switches store flags in PrefsHelper, and the music
 * switch also starts or stops the activity's MediaPlayer straight away. A back press closes the
 * panel and restores the bar and the icon. Info links fire ACTION_VIEW intents, and when no
 * activity can take the intent the app shows a snackbar instead. setUp launches a fresh
 * HomeActivity for every test.
 */
package com.soldanor.brainbooster.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.soldanor.brainbooster.Host;
import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.fragment_dialogs.InfoFragment;
import com.soldanor.brainbooster.fragment_dialogs.SettingFragment;
import com.soldanor.brainbooster.helper.PrefsHelper;
import com.suke.widget.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsInfoTest {

    private HomeActivity home;

    @Before
    public void setUp() {
        Host.setUp();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idle(1000);
    }

    private void tap(int id) {
        home.findViewById(id).performClick();
        Host.idle(1000);
    }

    /**
     * checked is the state expected after the flip. The assertion requires the switch to hold the
     * opposite state first: flip(switchMusic, false) fails unless music starts on.
     */
    private void flip(int id, boolean checked) {
        SwitchButton button = home.findViewById(id);
        assertEquals(!checked, button.isChecked());
        // what a tap on the switch does
        button.toggle();
        Host.idle(1000);
    }

    @Test
    public void switchesStoreTheirFlagsAndMusicActsAtOnce() {
        tap(R.id.imgMainSettings);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fLayoutMainSettings) instanceof SettingFragment);
        assertEquals(View.GONE, home.findViewById(R.id.cLayoutMainTitleBar).getVisibility());
        assertFalse(home.findViewById(R.id.imgMainSettings).isEnabled());

        // The private field is read by its name, so renaming "mediaPlayer" in HomeActivity breaks
        // this line.
        MediaPlayer music = ReflectionHelpers.getField(home, "mediaPlayer");
        assertTrue(music.isPlaying());
        flip(R.id.switchMusic, false);
        assertFalse(PrefsHelper.isMusicEnabled());
        assertFalse(music.isPlaying());
        flip(R.id.switchMusic, true);
        assertTrue(PrefsHelper.isMusicEnabled());
        assertTrue(music.isPlaying());

        flip(R.id.switchSound, false);
        assertFalse(PrefsHelper.isSoundEnabled());
        flip(R.id.switchVibrate, false);
        assertFalse(PrefsHelper.isVibrateEnabled());

        // Auto sign-in is a frame rather than a SwitchButton. Each tap flips the stored flag and
        // shows or hides its check icon.
        tap(R.id.frameSettingSignin);
        assertTrue(PrefsHelper.isAutoSigninEnabled());
        assertEquals(View.VISIBLE, home.findViewById(R.id.imgSettingsAutoSignin).getVisibility());
        tap(R.id.frameSettingSignin);
        assertFalse(PrefsHelper.isAutoSigninEnabled());
        assertEquals(View.GONE, home.findViewById(R.id.imgSettingsAutoSignin).getVisibility());

        // With a settings panel open, back closes the panel rather than asking to exit.
        home.onBackPressed();
        Host.idle(1000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.cLayoutMainTitleBar).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.fLayoutMainSettings).getVisibility());
        assertTrue(home.findViewById(R.id.imgMainSettings).isEnabled());
    }

    @Test
    public void profileLinksOpenInABrowserOrTellThereIsNone() {
        tap(R.id.imgMainInfo);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fLayoutMainSettings) instanceof InfoFragment);

        tap(R.id.imgInfoLinkedin1);
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.linkedin.com/in/example-member-1", link.getDataString());

        // With checkActivities on, Robolectric makes startActivity throw when no activity matches
        // the intent. The second link therefore finds no browser, and the app answers with a
        // snackbar.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(R.id.imgInfoLinkedin2);
        // The snackbar's text view comes from the design support library, so it is found by that
        // library's id.
        TextView snack = home.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Default browser not found!", snack.getText().toString());
    }
}
