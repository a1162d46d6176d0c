/*
 * Subclasses ADCVideo so its create, start and resume callbacks first record launcher-activity
 * timestamps with Firebase Performance's app start trace, then run the parent's handling.
 */
package com.jirbo.adcolony;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

public class AdColonyFullscreen extends ADCVideo
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recording before super means the timestamp is taken before ADCVideo's own onCreate work
        // runs.
        AppStartTrace.setLauncherActivityOnCreateTime("com.jirbo.adcolony.AdColonyFullscreen");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jirbo.adcolony.AdColonyFullscreen");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jirbo.adcolony.AdColonyFullscreen");
        super.onStart();
    }
}
