package com.soldanor.brainbooster;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * What the Robolectric host needs told before the app runs: home's coin turns forever, so frames
 * come only as the test's clock moves (else idle() never ends), and the raw sounds are playable
 * media (the host knows none by itself).
 */
public class Host {

    public static void setUp() {
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(600000, 0);
            }
        });
    }

    /**
     * Lets time pass in steps of 10 ms: one long idleFor can jump over tasks queued behind a
     * layout barrier.
     */
    public static void idle(long millis) {
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - step)));
        }
    }
}
