/*
 * Shows the results screen after a game round: it reads the round's results from the launching
 * Intent extras, saves the bonus-adjusted score through ScoreEncrypt, and animates the percentage,
 * score and coins. onCreate sets up the ad listener, a delayed runnable, the sounds and the views,
 * then showContent reads the extras, stores the score, starts the percentage animator and posts
 * the runnable. The runnable reveals the raw score, and for winners the end of that animation
 * starts animateCoin, which counts coins up and then raises the shown score to the saved total.
 * Home, Retry and Back either finish at once or first show an interstitial and let its close
 * callback finish, with buttonStatus carrying which button was pressed. Sound pools exist only
 * when sound is enabled, and onDestroy releases them along with animations and pending callbacks.
 */
package com.soldanor.brainbooster.games;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.helper.AppHelper;
import com.soldanor.brainbooster.helper.GameItems;
import com.soldanor.brainbooster.helper.PrefsHelper;
import com.soldanor.brainbooster.helper.ScoreEncrypt;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves as both click and touch listener for the Home and Retry buttons, wired in
 * inflateView.
 */
public class EndGameActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    private TextView txtProgress, txtScore, txtCoin, txtTime, txtCorrect, txtIncorrect;
    private CircleProgressView progress;
    private Typeface typeCalibri;
    private Animation animPercent, animScore, scoreScale, coinScale;
    /**
     * finalScore is the raw "score" extra, without bonuses; shownCoin is the last coin count
     * written to txtCoin and starts at 0; buttonStatus stays 0 until an ad is shown, then is 1 for
     * Home or 2 for Retry; the stream ids are kept so onDestroy can stop the sounds.
     */
    private int finalScore, coin, shownCoin, scoreStream, bonusStream, spScoreId, spProgressId, spBonusId, buttonStatus;
    private boolean isWinner;
    private ImageView imgCoin;
    private SoundPool spScore, spProgress, spBonus;
    /**
     * Built in showContent from the game extra and started by Retry, either directly or from
     * onAdClosed.
     */
    private Intent intent;
    private ValueAnimator valueAnimator;
    /**
     * Added once per coin for a winner, and once more when a winning round had no incorrect
     * answers.
     */
    private static final int BONUS_EXTRA_SCORE = 60;
    private InterstitialAd mInterstitialAd;
    private ProgressDialog dialog;
    private Handler handler;
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hands this activity's name to Firebase Performance's start trace before the superclass
        // call, as onStart and onResume do.
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldanor.brainbooster.games.EndGameActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_game);
        mInterstitialAd = ((AppHelper) getApplicationContext()).getAd();
        // onAdClosed runs after the ad opened by onClick or onBackPressed; it reads the
        // buttonStatus set just before show(), so 1 only finishes and 2 also relaunches the game
        // when PrefsHelper.getHeart() is above zero.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                ((AppHelper) getApplicationContext()).newAdRequest();
                if (buttonStatus == 1) {
                    finish();
                } else if (buttonStatus == 2) {
                    finish();
                    if (PrefsHelper.getHeart() > 0) {
                        startActivity(intent);
                    }
                }
            }
        });
        handler = new Handler();
        // Runs 300 ms after showContent posts it; it reveals the score, and onDestroy removes it
        // in case the activity closes first.
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The listener must be attached before startAnimation below; non-winners never
                    // call animateCoin and keep the raw score on screen.
                    animScore.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (isWinner) animateCoin();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    // Shows the raw score, not the saved total, so that animateCoin can add the
                    // bonuses on top step by step.
                    finalScore = getIntent().getIntExtra("score", 0);
                    txtScore.setText(String.valueOf(finalScore));
                    txtScore.startAnimation(animScore);
                    if (spScore != null) {
                        scoreStream = spScore.play(spScoreId, 0.9f, 0.9f, 1, 0, 1f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        typeCalibri = Typeface.createFromAsset(getAssets(), "fonts/Calibri_Bold.ttf");
        // Without sound the three pools stay null, and every play call checks for that.
        if (PrefsHelper.isSoundEnabled()) initialSound();
        // Views must be found before showContent writes to them, and typeCalibri must already
        // exist for inflateView.
        inflateView();
        showContent();
    }

    /**
     * Counts txtCoin up to coin, pulsing the icon and playing a sound at each step; when the count
     * ends the score jumps by coin * 60, and when that pulse ends a round with no incorrect
     * answers gets a further 60.
     */
    private void animateCoin() {
        coinScale = AnimationUtils.loadAnimation(this, R.anim.end_game_coin);
        scoreScale = AnimationUtils.loadAnimation(this, R.anim.end_game_percent);
        scoreScale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At this point txtScore holds finalScore + coin * 60, so parsing it and adding 60
                // gives the saved total; for example 380 becomes 440.
                if (getIntent().getIntExtra("incorrect", 0) == 0) {
                    Animation anim = AnimationUtils.loadAnimation(EndGameActivity.this, R.anim.end_game_percent);
                    int withBonus = Integer.parseInt(txtScore.getText().toString()) + BONUS_EXTRA_SCORE;
                    txtScore.setText(String.valueOf(withBonus));
                    txtScore.startAnimation(anim);
                    txtIncorrect.startAnimation(anim);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        txtCoin.setVisibility(View.VISIBLE);
        imgCoin.setVisibility(View.VISIBLE);
        // Runs from 1 to coin over 130 ms per coin, so 5 coins take 650 ms.
        ValueAnimator valueCoinAnimator = ValueAnimator.ofInt(1, coin);
        valueCoinAnimator.setDuration(coin * 130);
        valueCoinAnimator.setInterpolator(new LinearInterpolator());
        valueCoinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // shownCoin holds the last value shown. Sound, pulse and text update once per new
                // whole number rather than on every frame.
                if ((Integer) valueAnimator.getAnimatedValue() > shownCoin) {
                    shownCoin = (Integer) valueAnimator.getAnimatedValue();
                    if (spScore != null) {
                        scoreStream = spScore.play(spScoreId, 0.9f, 0.9f, 1, 0, 1f);
                    }
                    imgCoin.startAnimation(coinScale);
                    txtCoin.setText(String.valueOf(shownCoin));
                }
            }
        });
        valueCoinAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // For example a raw score of 200 with 3 coins shows 200 + 3 * 60 = 380.
                txtScore.setText(String.valueOf(finalScore + (coin * BONUS_EXTRA_SCORE)));
                txtScore.startAnimation(scoreScale);
                if (spBonus != null) {
                    bonusStream = spBonus.play(spBonusId, 0.9f, 0.9f, 1, 0, 1f);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        valueCoinAnimator.start();
    }

    private void initialSound() {
        // From API 21 the pools are built with media-usage sonification attributes; older versions
        // use the legacy constructor on the music stream.
        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder().
                    setUsage(AudioAttributes.USAGE_MEDIA).
                    setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).
                    setLegacyStreamType(AudioManager.STREAM_MUSIC).
                    build();
            spScore = new SoundPool.Builder()
                    .setAudioAttributes(audioAttrib)
                    .build();
            spScoreId = spScore.load(this, R.raw.score_effect2, 1);
            spProgress = new SoundPool.Builder()
                    .setAudioAttributes(audioAttrib)
                    .build();
            spProgressId = spProgress.load(this, R.raw.score_effect, 1);
            spBonus = new SoundPool.Builder()
                    .setAudioAttributes(audioAttrib)
                    .build();
            spBonusId = spBonus.load(this, R.raw.extra_bonus, 1);
        } else {
            // Each legacy pool can play up to 5 streams at once.
            spScore = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spScoreId = spScore.load(this, R.raw.score_effect2, 1);
            spProgress = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spProgressId = spProgress.load(this, R.raw.score_effect, 1);
            spBonus = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spBonusId = spBonus.load(this, R.raw.extra_bonus, 1);
        }
    }

    /**
     * Reads every result extra, sets the texts, saves the score, starts the percentage animation
     * and chooses the Intent that Retry launches.
     */
    private void showContent() {
        isWinner = getIntent().getBooleanExtra("isWinner", false);
        // The coin count arrives as a short extra and is widened to int.
        coin = getIntent().getShortExtra("coin", (short) 0);
        int correct, incorrect;
        long time;
        GameItems game;
        correct = getIntent().getIntExtra("correct", 0);
        incorrect = getIntent().getIntExtra("incorrect", 0);
        time = getIntent().getLongExtra("playTime", 0);
        game = (GameItems) getIntent().getSerializableExtra("game");
        int currentScore = getIntent().getIntExtra("score", 0);
        String correctSpace = getString(R.string.end_game_correct) + " : " + String.valueOf(correct);
        txtCorrect.setText(correctSpace);
        String incorrectSpace = getString(R.string.end_game_incorrect) + " : " + String.valueOf(incorrect);
        txtIncorrect.setText(incorrectSpace);
        // Winners earn a bonus per coin, plus one more for a game without mistakes
        if (isWinner) {
            // For example score 200, 3 coins and no incorrect answers give 200 + 180 + 60 = 440.
            currentScore += coin * BONUS_EXTRA_SCORE;
            if (incorrect == 0) currentScore += BONUS_EXTRA_SCORE;
        }
        animScore = AnimationUtils.loadAnimation(this, R.anim.score_animation);
        // Posted only after animScore is loaded, because the runnable attaches a listener to it.
        handler.postDelayed(runnable, 300);
        try {
            // The try keeps a failure to show the dialog from stopping the save below.
            dialog = ProgressDialog.show(this, "", getString(R.string.saving_your_score), false, false);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stored value includes the bonuses, while the screen starts from the raw score and
        // reaches the same total through animateCoin.
        ScoreEncrypt.setScore(currentScore, game.name());
        ScoreEncrypt.setTotalScore();
        // The save calls run on this thread, so the dialog is dismissed as soon as they return.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // For example 7 correct and 3 incorrect give 700 / 10 = 70.0; with no answers at all the
        // float division is 0 / 0, which gives NaN.
        final float percent = (float) (correct * 100) / (correct + incorrect);
        // Shows minutes and the leftover seconds; for example 125000 ms is 2 minutes and 125 - 120
        // = 5 seconds, so "02:05".
        String timeReal = String.format(Locale.getDefault(), "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(time),
                TimeUnit.MILLISECONDS.toSeconds(time) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
        timeReal = getString(R.string.end_game_time) + " : " + timeReal;
        txtTime.setText(timeReal);
        // NaN compares false here, so a round with no answers also shows the zero-percent text
        // with no animation.
        if (percent > 0.0f) {
            valueAnimator = ValueAnimator.ofFloat(0f, percent);
            valueAnimator.setDuration(1500);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    progress.setValue((Float) valueAnimator.getAnimatedValue());
                }
            });
            animPercent = AnimationUtils.loadAnimation(this, R.anim.end_game_percent);
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Uses the default locale with two decimals, so 70.0 shows as "70.00%" or with
                    // that locale's decimal sign.
                    String textPercent = String.format(Locale.getDefault(), "%.2f", percent) + "%";
                    txtProgress.setText(textPercent);
                    if (spProgress != null) {
                        spProgress.play(spProgressId, 0.9f, 0.9f, 1, 0, 1f);
                    }

                    txtProgress.startAnimation(animPercent);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            valueAnimator.start();
        } else {
            txtProgress.setText(getResources().getString(R.string.zeroPercent));
        }
        // The target is chosen now so that both the direct Retry path and onAdClosed can start it
        // later.
        switch (game) {
            case SOUND_MEMORY:
                intent = new Intent(EndGameActivity.this, SoundMemoryActivity.class);
                break;
            case FOUR_PLUS:
                intent = new Intent(EndGameActivity.this, FourPlusActivity.class);
                break;
            case ARROW_MEMORY:
                intent = new Intent(EndGameActivity.this, ArrowMemoryActivity.class);
                break;
            case CIRCLE_MEMORY:
                intent = new Intent(EndGameActivity.this, CircleMemoryActivity.class);
                break;
            case MORE_COLORS:
                intent = new Intent(EndGameActivity.this, MoreColorActivity.class);
                break;
            case MATCH_MEMORY:
                intent = new Intent(EndGameActivity.this, MatchMemoryActivity.class);
                break;
            case NUMBERS:
                intent = new Intent(EndGameActivity.this, NumberFlowActivity.class);
                break;
            case COLOR_PICK:
                intent = new Intent(EndGameActivity.this, ColorPickActivity.class);
                break;
            case CALCULATE:
                intent = new Intent(EndGameActivity.this, CalculateActivity.class);
                break;
            case COLOR_SPEED:
                intent = new Intent(EndGameActivity.this, ColorSpeedActivity.class);
                break;
        }
    }

    private void inflateView() {
        txtScore = (TextView) findViewById(R.id.txtEndGameScore2);
        txtScore.setTypeface(typeCalibri);
        TextView txtScoreName = (TextView) findViewById(R.id.txtEndGameScore);
        txtScoreName.setTypeface(typeCalibri);

        txtCoin = (TextView) findViewById(R.id.txtEndGameCoin);
        txtCoin.setTypeface(typeCalibri);
        imgCoin = (ImageView) findViewById(R.id.imgEndGameCoin);

        txtTime = (TextView) findViewById(R.id.txtEndGameTime);

        txtCorrect = (TextView) findViewById(R.id.txtEndGameCorrect);
        txtCorrect.setTypeface(typeCalibri);
        txtIncorrect = (TextView) findViewById(R.id.txtEndGameIncorrect);
        txtIncorrect.setTypeface(typeCalibri);

        txtProgress = (TextView) findViewById(R.id.txtEndGameProgress);
        txtProgress.setTypeface(typeCalibri);

        progress = (CircleProgressView) findViewById(R.id.progressEndGame);

        Button btnHome = (Button) findViewById(R.id.btnEndGameHome);
        btnHome.setOnClickListener(this);
        btnHome.setOnTouchListener(this);
        Button btnRetry = (Button) findViewById(R.id.btnEndGameRetry);
        btnRetry.setOnClickListener(this);
        btnRetry.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnEndGameHome:
                PrefsHelper.setReturnHome(true);
                // buttonStatus 0 lets the ad be shown only once per screen; a later press while
                // the ad flow runs takes the direct path.
                if (mInterstitialAd != null && mInterstitialAd.isLoaded() && buttonStatus == 0) {
                    buttonStatus = 1;
                    mInterstitialAd.show();
                } else {
                    ((AppHelper) getApplicationContext()).newAdRequest();
                    finish();
                }
                break;
            case R.id.btnEndGameRetry:
                if (mInterstitialAd != null && mInterstitialAd.isLoaded() && buttonStatus == 0) {
                    buttonStatus = 2;
                    mInterstitialAd.show();
                } else {
                    ((AppHelper) getApplicationContext()).newAdRequest();
                    finish();
                    // The game is relaunched only when PrefsHelper.getHeart() is above zero;
                    // otherwise Retry just closes this screen.
                    if (PrefsHelper.getHeart() > 0) startActivity(intent);
                }
                break;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Shrinks the pressed button to 80% and restores it on release, 10 ms each way.
        if (v.getId() == R.id.btnEndGameHome || v.getId() == R.id.btnEndGameRetry) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.animate()
                        .scaleX(0.8f)
                        .scaleY(0.8f)
                        .setDuration(10)
                        .setInterpolator(new LinearInterpolator())
                        .start();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(10)
                        .setInterpolator(new LinearInterpolator())
                        .start();
            }
        }
        // Returning false lets the event go on to onClick.
        return false;
    }

    @Override
    protected void onDestroy() {
        if (animPercent != null) animPercent.cancel();
        if (animScore != null) animScore.cancel();
        if (scoreScale != null) scoreScale.cancel();
        if (coinScale != null) coinScale.cancel();
        if (spBonus != null) {
            spBonus.stop(bonusStream);
            spBonus.release();
        }
        if (spScore != null) {
            spScore.stop(scoreStream);
            spScore.release();
        }
        if (spProgress != null) spProgress.release();
        // With its listeners removed, the percentage animator no longer updates views or plays
        // sounds after this point.
        if (valueAnimator != null) valueAnimator.removeAllListeners();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // Drops the delayed score reveal if it has not run yet.
        if (handler != null) handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        PrefsHelper.setReturnHome(true);
        if (mInterstitialAd != null && mInterstitialAd.isLoaded() && buttonStatus == 0) {
            buttonStatus = 1;
            mInterstitialAd.show();
        } else {
            ((AppHelper) getApplicationContext()).newAdRequest();
            finish();
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldanor.brainbooster.games.EndGameActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldanor.brainbooster.games.EndGameActivity");
        super.onStart();
    }
}
