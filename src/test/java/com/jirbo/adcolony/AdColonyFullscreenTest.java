/*
 * Builds the AdColonyFullscreen activity under Robolectric and checks that each AppStartTrace map
 * holds an entry keyed by its class name.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.assertTrue;

import com.google.firebase.perf.metrics.AppStartTrace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdColonyFullscreenTest {

    @Test
    public void startsAndRecordsItsStartTimes() {
        // setup() drives the activity through create, start and resume, so each of those steps has
        // run before the maps are checked.
        Robolectric.buildActivity(AdColonyFullscreen.class).setup();
        String name = AdColonyFullscreen.class.getName();
        assertTrue(AppStartTrace.ON_CREATE_TIMES.containsKey(name));
        assertTrue(AppStartTrace.ON_START_TIMES.containsKey(name));
        assertTrue(AppStartTrace.ON_RESUME_TIMES.containsKey(name));
    }
}
