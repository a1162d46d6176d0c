package com.soldanor.brainbooster.tools;

import android.os.Handler;

/**
 * Counts startMillis up by countInterval on each tick while futureMillis counts down by the same
 * step, on the thread that calls start().
 */
public abstract class CountTimer {

    private long startMillis;
    private long futureMillis;
    private long countInterval;

    public CountTimer(long startMillis, long futureMillis, long countInterval) {
        this.startMillis = startMillis;
        this.futureMillis = futureMillis;
        this.countInterval = countInterval;
    }

    public CountTimer start() {
        // The no-argument Handler binds to the calling thread's Looper, so start() must be called
        // on a thread that has one.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() { //Now the runnable knows your handler, so you can call postDelayed
            @Override
            public void run() {
                // Both ends move toward each other, so the gap closes by twice the interval per
                // tick. Example: 0, 1000, 100 ticks with 0 to 400, then calls onFinish(500).
                if (startMillis >= futureMillis) {
                    onFinish(startMillis);
                } else {
                    onTick(startMillis);
                    startMillis = startMillis + countInterval;
                    futureMillis = futureMillis - countInterval;
                    mHandler.postDelayed(this, countInterval);
                }
            }
        }, countInterval);
        return null;
    }

    /**
     * Callback fired on regular interval.
     *
     * @param currentMillis The current count value.
     */
    public abstract void onTick(long currentMillis);

    /**
     * Callback fired when the count reaches its end.
     */
    public abstract void onFinish(long currentMillis);
}
