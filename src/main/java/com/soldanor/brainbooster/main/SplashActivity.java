/*
 * Splash screen that loads a sound, then fades in the logo and app name, plays the sound and opens
 * HomeActivity three seconds later. Everything after setup waits for SoundPool's load callback,
 * which calls animateView. The handler and runnable are shared between onCreate, animateView and
 * onDestroy. The start, create and resume lifecycle hooks report launch timings to Firebase
 * Performance's AppStartTrace.
 */
package com.soldanor.brainbooster.main;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldanor.brainbooster.R;

public class SplashActivity extends AppCompatActivity {

    private ImageView imgLogo;
    private TextView txtAppName;
    private Handler handler;
    private Runnable runnable;
    private SoundPool spSplash;
    private int spSplashId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each timing call gives the class name as a string and runs before the matching super
        // call.
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldanor.brainbooster.main.SplashActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        initSound();
        inflateView();
        // A Handler made here without a looper binds to the main thread's looper, so the runnable
        // runs on the UI thread.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(intent);
                // Finishing removes the splash from the task, so Back from HomeActivity does not
                // return here.
                finish();
            }
        };

        // The fade, the sound and the delayed start wait for this callback; until the sound
        // finishes loading, the screen does not move on.
        spSplash.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                animateView();
            }
        });
    }

    private void initSound() {
        // SoundPool.Builder and AudioAttributes need API 21; older devices use the constructor
        // with at most 5 streams on STREAM_MUSIC and source quality 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            spSplash = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
            // Priority 1; the returned id is what play uses later.
            spSplashId = spSplash.load(this, R.raw.splash_sound, 1);
        } else {
            spSplash = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spSplashId = spSplash.load(this, R.raw.splash_sound, 1);
        }
    }

    private void inflateView() {
        Typeface typefaceCalibri = Typeface.createFromAsset(getResources().getAssets(), "fonts/Calibri_Bold.ttf");
        txtAppName = (TextView) findViewById(R.id.txtSplashName);
        txtAppName.setTypeface(typefaceCalibri);
        imgLogo = (ImageView) findViewById(R.id.imgSplashLogo);
    }

    private void animateView() {
        // Both views fade to full opacity over 2000 ms at a constant rate, because the
        // interpolator is linear.
        imgLogo.animate().alpha(1f).setDuration(2000).setInterpolator(new LinearInterpolator()).start();
        txtAppName.animate().alpha(1f).setDuration(2000).setInterpolator(new LinearInterpolator()).start();
        // Plays at 0.9 volume on both channels with priority 1; loop 0 plays once and rate 1.0
        // keeps normal speed.
        spSplash.play(spSplashId, 0.9f, 0.9f, 1, 0, 1.0f);
        // HomeActivity starts 3000 ms after the load finishes, which is 1000 ms after both fades
        // end.
        handler.postDelayed(runnable, 3000);
    }


    @Override
    protected void onDestroy() {
        // Drops a pending start, and a load callback that would post one, so HomeActivity is not
        // opened after the splash is destroyed.
        handler.removeCallbacks(runnable);
        spSplash.setOnLoadCompleteListener(null);
        // Frees the pool's native resources; the pool cannot play after this.
        spSplash.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldanor.brainbooster.main.SplashActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldanor.brainbooster.main.SplashActivity");
        super.onStart();
    }
}
