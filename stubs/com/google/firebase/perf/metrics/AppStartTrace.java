// Stand-in for Firebase Performance Monitoring's AppStartTrace: nothing is reported anywhere; each
// call records SystemClock.elapsedRealtime() under the activity name it is given, in the public
// static maps ON_CREATE_TIMES, ON_START_TIMES and ON_RESUME_TIMES (activity name -> time of the
// latest call, in ms). Tests may read or clear them.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppStartTrace {

    public static final Map<String, Long> ON_CREATE_TIMES =
            Collections.synchronizedMap(new HashMap<String, Long>());
    public static final Map<String, Long> ON_START_TIMES =
            Collections.synchronizedMap(new HashMap<String, Long>());
    public static final Map<String, Long> ON_RESUME_TIMES =
            Collections.synchronizedMap(new HashMap<String, Long>());

    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activityName) {
        ON_CREATE_TIMES.put(activityName, SystemClock.elapsedRealtime());
    }

    public static void setLauncherActivityOnStartTime(String activityName) {
        ON_START_TIMES.put(activityName, SystemClock.elapsedRealtime());
    }

    public static void setLauncherActivityOnResumeTime(String activityName) {
        ON_RESUME_TIMES.put(activityName, SystemClock.elapsedRealtime());
    }
}
