// Stand-in for Crashlytics' Crashlytics kit: no crash reporting here; it only exists to be passed
// to Fabric.with.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
