package com.soldanor.brainbooster.tools;

import android.os.Handler;

/**
 * Runs its countdown on the thread that calls start(). onTick fires every countDownInterval until
 * millisInFuture is zero or below.
 */
public abstract class CountDownTimer {

    private long millisInFuture;
    private long countDownInterval;

    public CountDownTimer( long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    /**
     * Start the countdown.
     */
    public CountDownTimer start() {
        // The no-argument Handler binds to the calling thread's Looper, so start() must be called
        // on a thread that has one.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() { //Now the runnable knows your handler, so you can call postDelayed
            @Override
            public void run() {
                // Example: 2500 ms with a 1000 ms interval ticks with 2500, 1500 and 500, then
                // calls onFinish(-500). The first tick comes one interval after start().
                if (millisInFuture <= 0) {
                    onFinish(millisInFuture);
                } else {
                    onTick(millisInFuture);
                    millisInFuture = millisInFuture - countDownInterval;

                    mHandler.postDelayed(this, countDownInterval);
                }
            }
        }, countDownInterval);
        return null;
    }

    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish(long millisUntilFinished);
}
