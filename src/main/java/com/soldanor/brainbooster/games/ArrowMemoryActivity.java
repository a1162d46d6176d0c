/*
 * Runs an arrow-memory game. A row of randomly rotated arrows fades in and is then hidden, and the
 * player rebuilds it by tapping four direction keys whose angles are compared with the stored
 * ones. onCreate binds views, sounds, the ad and game settings. A one-second delay then plays the
 * key intro, whose end deals the first row and starts the CountDownTimer. Correct rows add time
 * and raise the level, and wrong rows cut time. When time runs out, a lost game gets one
 * extra-time offer through ExtraTimeFragment before EndGameActivity opens, and hearts with their
 * refill countdown are saved to and rebuilt from PrefsHelper across pause and resume.
 */
package com.soldanor.brainbooster.games;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.fragment_dialogs.ExtraTimeFragment;
import com.soldanor.brainbooster.helper.CoinEncrypt;
import com.soldanor.brainbooster.helper.GameItems;
import com.soldanor.brainbooster.helper.Games;
import com.soldanor.brainbooster.helper.PrefsHelper;

import java.util.Random;

/**
 * Acts as its own click listener for the four keys and as the callback the extra-time dialog uses
 * to report the player's choice.
 */
public class ArrowMemoryActivity extends AppCompatActivity implements View.OnClickListener, ExtraTimeFragment.OnDataPass{

    private ProgressBar progressTime;
    private ImageView imgGradient;
    private TextView txtGameCoinNo, txtScoreboard;
    /**
     * Size and right margin shared by every arrow of the current row; rebuilt in addArrow because
     * arrow size depends on the level.
     */
    private LinearLayout.LayoutParams lpArrows;
    private ViewGroup linArrows;

    private ImageView imgKeyRight, imgKeyLeft, imgKeyUp, imgKeyDown;
    /**
     * Arrows of the current row, index 0 leftmost; replaced for each row and read by checkAnswer,
     * which treats the last arrow becoming INVISIBLE as the signal that input may start.
     */
    private AppCompatImageView[] arrows;
    private AdView adViewBanner;
    /**
     * Holds settings, score, answer counts, round and level; created in initialGame, so every
     * method reading it must run after onCreate.
     */
    private Games game;

    private CountDownTimer timer;
    /**
     * paused marks that onPause ran; isFinishing marks that the end-of-time warning (blinking bar
     * and looping tick) is active, and is unrelated to Activity.isFinishing() used in finishGame.
     */
    private boolean paused, isFinishing;

    /**
     * Clears a finished row and deals the next one; posted 200 ms after each complete answer and
     * removed in onDestroy.
     */
    private Runnable runnable;
    private Vibrator vibrator;
    private Handler handler;
    private SoundPool spTicTac, spAnswer, spClick, spBlub, spNextLevel;
    /**
     * Sample ids come from load and stream ids from play; the stream ids are kept so onPause and
     * onDestroy can stop sounds that are still playing.
     */
    private int spTicTacId, spWrongId, spCorrectId, spClickId, spBlubId, spNextLevelId, correctStreamId, wrongStreamId;

    /**
     * width is the display width in pixels; userPointer is the index of the next arrow the player
     * fills in, reset to 0 for each row.
     */
    private int width, userPointer;
    private Random randomDirection;

    private Animator animatorDown, animatorUp, animatorLeft, animatorRight;
    private boolean doubleBackPressed;

    /**
     * playTime first holds the start timestamp and becomes the net duration in
     * startEndGameActivity; wastedTime sums paused intervals; lastTime is the pause timestamp,
     * with 0 meaning no running round was paused; refreshTime is the milliseconds until the next
     * heart, with 0 meaning none is pending.
     */
    private long playTime, wastedTime, lastTime, refreshTime;
    private CountDownTimer refreshCounter;
    /**
     * streamId is the looping tick stream; hearts is loaded from PrefsHelper in resumeTimeState
     * and written back whenever it changes.
     */
    private int streamId, hearts;

    private static final String TAG = "AM_TAG";
    /**
     * Parallel to arrows: pDirection holds each arrow's shown rotation (0, 90, 180 or 270) and
     * answers holds the angle the player tapped for it.
     */
    private int[] pDirection, answers;

    private ViewGroup fLayoutFragment;
    /**
     * Set once extra time is accepted, so finishGame offers it at most once per game.
     */
    private boolean rewarded;

    /**
     * The generator is made once and reused for every row's directions.
     */
    public ArrowMemoryActivity() {
        randomDirection = new Random();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reports this activity's onCreate moment to the Firebase Performance app start trace
        // before any setup runs.
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldanor.brainbooster.games.ArrowMemoryActivity");
        super.onCreate(savedInstanceState);
        // The layout must be set before inflateView, which looks its views up in it.
        setContentView(R.layout.activity_arrow_memory);


        // inflate view
        inflateView();
        // initialise sound
        if (PrefsHelper.isSoundEnabled()) {
            // The pools stay null when sound is off, which is why every play and stop call below
            // is guarded by a null check.
            initialSound();
        }
        // initialise ad
        initialAd();
        // initialise game
        initialGame();
    }

    /**
     * Binds the views and registers this activity for the four key taps; it must run before
     * initialGame, which writes to the scoreboard and coin views.
     */
    private void inflateView() {
        linArrows = findViewById(R.id.linAMArrows);
        imgKeyUp = findViewById(R.id.imgAMKeyUp);
        imgKeyDown = findViewById(R.id.imgAMKeyDown);
        imgKeyRight = findViewById(R.id.imgAMKeyRight);
        imgKeyLeft = findViewById(R.id.imgAMKeyLeft);
        progressTime = findViewById(R.id.progressToolbarGame);
        imgGradient = findViewById(R.id.imgGradient);
        txtGameCoinNo = findViewById(R.id.txtGameCoinNo);
        txtScoreboard = findViewById(R.id.txtGameScoreboard);
        adViewBanner = findViewById(R.id.adViewBanner);
        imgKeyUp.setOnClickListener(this);
        imgKeyDown.setOnClickListener(this);
        imgKeyRight.setOnClickListener(this);
        imgKeyLeft.setOnClickListener(this);
        fLayoutFragment = findViewById(R.id.fLayoutExtraTime);
    }

    /**
     * Builds five SoundPools, with the correct and incorrect clips sharing spAnswer. The builder
     * API is used on Lollipop and later and the older constructor below it, and both branches load
     * the same clips.
     */
    private void initialSound() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //create SoundPool with AudioAttributes
            AudioAttributes mAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            SoundPool.Builder builder = new SoundPool.Builder();
            spAnswer = builder.setAudioAttributes(mAttributes).build();
            spCorrectId = spAnswer.load(this, R.raw.correct_3, 1);
            spWrongId = spAnswer.load(this, R.raw.incorrect_2, 1);
            spTicTac = new SoundPool.Builder().setAudioAttributes(mAttributes).build();
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);
            spBlub = new SoundPool.Builder().setAudioAttributes(mAttributes).build();
            spBlubId = spBlub.load(this, R.raw.blub, 1);
            spClick = new SoundPool.Builder().setAudioAttributes(mAttributes).build();
            spClickId = spClick.load(this, R.raw.click_3, 1);
            spNextLevel = new SoundPool.Builder().setAudioAttributes(mAttributes).build();
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);
        } else {
            //create SoundPool with old API
            spAnswer = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spCorrectId = spAnswer.load(this, R.raw.correct_3, 1);
            spWrongId = spAnswer.load(this, R.raw.incorrect_2, 1);
            spTicTac = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);
            spBlub = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spBlubId = spBlub.load(this, R.raw.blub, 1);
            spClick = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spClickId = spClick.load(this, R.raw.click_3, 1);
            spNextLevel = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);
        }
    }

    /**
     * Configures the game and fills the scoreboard and coin label. It then prepares vibration, the
     * key animators and the next-row runnable, and finally schedules the key intro.
     */
    private void initialGame() {
        game = new Games();
        game.setWinnerCoin((short) Games.COIN_ARROW_MEMORY);
        // The game counts as won when correct answers reach this value, as checked in finishGame
        // and startEndGameActivity.
        game.setWinnerAnswer((short) 19);
        game.setBaseScore((short) 45);
        // Shows correct answers against the number needed, joined by the localized word from
        // R.string.of.
        String scoreBoard = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
        txtScoreboard.setText(scoreBoard);
        String tempCoin = "+" + String.valueOf(game.getWinnerCoin());
        txtGameCoinNo.setText(tempCoin);
        // initialise vibrator
        if (PrefsHelper.isVibrateEnabled()) {
            // vibrator stays null when vibration is off, which checkAnswer uses to skip vibrating.
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        // Screen width in pixels, read once and used by getArrowSize for every row.
        width = getWindowManager().getDefaultDisplay().getWidth();
        // animator
        animatorLeft = AnimatorInflater.loadAnimator(this, R.animator.scale_up_down_fast);
        // Each key gets its own animator from the same resource, so the intro can chain them in
        // sequence and a tap can replay just that key.
        animatorLeft.setTarget(findViewById(R.id.imgAMKeyLeft));
        animatorUp = AnimatorInflater.loadAnimator(this, R.animator.scale_up_down_fast);
        animatorUp.setTarget(findViewById(R.id.imgAMKeyUp));
        animatorRight = AnimatorInflater.loadAnimator(this, R.animator.scale_up_down_fast);
        animatorRight.setTarget(findViewById(R.id.imgAMKeyRight));
        animatorDown = AnimatorInflater.loadAnimator(this, R.animator.scale_up_down_fast);
        animatorDown.setTarget(findViewById(R.id.imgAMKeyDown));

        handler = new Handler();
        // Runs after each complete answer: it hides the correct or wrong gradient, empties the row
        // and deals the next one.
        runnable = new Runnable() {
            @Override
            public void run() {
                imgGradient.setVisibility(View.INVISIBLE);
                linArrows.removeAllViews();
                addArrow();
            }
        };

        // Delays the key intro by one second after setup.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateKeys();
            }
        }, 1000);
    }

    private void initialAd() {
        // The load is posted to the main thread's queue, so it runs after onCreate returns instead
        // of inside it.
        final AdRequest adRequestBanner = new AdRequest.Builder()
                .build();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adViewBanner.loadAd(adRequestBanner);
            }
        });
    }

    /**
     * Fits number arrows into five sixths of the screen width after subtracting the margins
     * between them; the float result is truncated, then divided as an integer. With width 1080, 3
     * arrows and a margin resolving to 16 px: 1080/6*5 = 900, minus 2*16 = 868, divided by 3 gives
     * 289 px.
     */
    private int getArrowSize(int number) {
        return (int) ((width / 6) * 5 - ((number - 1) * getResources().getDimension(R.dimen.arrow_memory_arrow_margin_right))) / number;
    }

    /**
     * Deals a new row. It picks the level and arrow count from the round and sizes the arrows,
     * then gives each a random rotation, records it in pDirection and adds it to linArrows before
     * fading them in. For every row after the first, callers empty linArrows first, as the
     * runnable and onDataPass do.
     */
    private void addArrow() {
        int rounds = game.getGameRound();
        int i = 0;
        int maxArrow = 3;
        // Rounds 0 to 4 give level 1 with 3 arrows, 5 to 10 give level 2 with 4 arrows, and 11 on
        // give level 3 with 6 arrows; the round only advances on correct rows.
        if (rounds <= 4) {
            game.setGameLevel((short) 1);
        } else if (rounds >= 5 && rounds <= 10) {
            game.setGameLevel((short) 2);
            maxArrow = 4;
        } else {
            game.setGameLevel((short) 3);
            maxArrow = 6;
        }
        int size = getArrowSize(maxArrow);
        lpArrows = new LinearLayout.LayoutParams(size, size);
        lpArrows.setMargins(0, 0, (int) getResources().getDimension(R.dimen.arrow_memory_arrow_margin_right), 0);

        //clean array variables and re allocate them
        arrows = null;
        // Fresh arrays sized to this row's count; all three must have the same length because
        // checkAnswer indexes them with the same pointer.
        arrows = new AppCompatImageView[maxArrow];
        answers = null;
        answers = new int[maxArrow];
        pDirection = null;
        pDirection = new int[maxArrow];

        // Input restarts at the leftmost arrow.
        userPointer = 0;

        for (; i < maxArrow; i++) {
            AppCompatImageView tImg = new AppCompatImageView(this);
            // Every arrow uses the left-pointing gray image, so direction comes only from
            // rotation: 0 is left, 90 up, 180 right and 270 down, matching the angles onClick
            // passes for each key.
            tImg.setImageResource(R.drawable.ic_arrow_left_gray);
            tImg.setLayoutParams(lpArrows);
            arrows[i] = tImg;
        }
        i = 0;
        for (; i < arrows.length; i++) {
            // nextInt(4) gives 0 to 3, so each rotation is one of the four right angles; for
            // example, 2 gives 180.
            arrows[i].setRotation(randomDirection.nextInt(4) * 90);
            // Read back as an int so it can be compared exactly with the tapped angle.
            pDirection[i] = (int) arrows[i].getRotation();
            linArrows.addView(arrows[i]);
        }
        animateArrows();
    }

    /**
     * Fades every arrow in over 150 ms with one shared animation, then after 300 ms per arrow
     * makes them INVISIBLE. 3 arrows stay shown for 900 ms and 6 arrows for 1800 ms, and only that
     * INVISIBLE state opens checkAnswer to taps.
     */
    private void animateArrows() {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(150);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The delay counts from the end of the fade-in, so the row stays visible for the
                // fade plus this time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (AppCompatImageView arrow : arrows) {
                            arrow.setVisibility(View.GONE);
                            arrow.setVisibility(View.INVISIBLE);
                        }
                    }
                }, arrows.length * 300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        for (AppCompatImageView arrow : arrows) {
            arrow.startAnimation(animation);
        }
    }

    /**
     * Plays the intro: each key pulses in turn (left, up, right, down) with a sound as each
     * starts. At the end it deals the first round and drops all listeners.
     */
    private void animateKeys() {
        // Each key listener only plays the blub sound when its key starts pulsing.
        animatorLeft.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (spBlub != null)
                    spBlub.play(spBlubId, 0.9f, 0.9f, 1, 0, 1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (spBlub != null)
                    spBlub.play(spBlubId, 0.9f, 0.9f, 1, 0, 1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorRight.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (spBlub != null)
                    spBlub.play(spBlubId, 0.9f, 0.9f, 1, 0, 1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (spBlub != null)
                    spBlub.play(spBlubId, 0.9f, 0.9f, 1, 0, 1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The set chains the four key animators so each one starts when the previous one ends.
        final AnimatorSet set = new AnimatorSet();
        set.playSequentially(animatorLeft, animatorUp, animatorRight, animatorDown);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // If the activity was paused during the intro, the first round is not started
                // here. onResume starts it instead, through the paused branch (and sets playTime).
                if (!paused && playTime == 0) {
                    addArrow();
                    setTimer(game.getGameTime());
                    playTime = System.currentTimeMillis();
                }
                // The listeners are removed so that later taps, which restart the same animators,
                // play only the click sound and not the blub.
                set.removeAllListeners();
                animatorLeft.removeAllListeners();
                animatorRight.removeAllListeners();
                animatorUp.removeAllListeners();
                animatorDown.removeAllListeners();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Starts a countdown of the given milliseconds that ticks every millisecond. The progress bar
     * shows elapsed time against the full game time, so a restarted timer continues the bar from
     * where it stood.
     */
    private void setTimer(long timer) {
        this.timer = new CountDownTimer(timer, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
                // If the game time were 60000 ms with 45000 ms left, progress would be 15000;
                // after a restart with r ms, progress resumes at the game time minus r.
                progressTime.setProgress((int) (game.getGameTime() - millisUntilFinished));
                // The warning starts once, when elapsed time reaches the finishing threshold;
                // isFinishing stops later ticks from repeating it.
                if (progressTime.getProgress() >= game.getFinishingTime() && !isFinishing) {
                    isFinishing = true;
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                    animation.setDuration(900);
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setStartOffset(200);
                    progressTime.startAnimation(animation);
                    // Loop -1 repeats the tick until a correct row, extra time, pause, game end or
                    // destroy stops it.
                    if (spTicTac != null)
                        streamId = spTicTac.play(spTicTacId, 0.8f, 0.8f, 0, -1, 1f);
                }
            }

            @Override
            public void onFinish() {
                // A finished timer is no running round: onPause then keeps no lastTime.
                ArrowMemoryActivity.this.timer = null;
                progressTime.clearAnimation();
                // Fills the bar, since the last tick may not have reached the full time.
                progressTime.setProgress(game.getGameTime());
                finishGame();
            }
        };
        // Assigned before start: a timer with no time left finishes within start().
        this.timer.start();
    }

    /**
     * Restarts the countdown after a complete row, with time left read from the progress bar. A
     * correct row clears any warning and adds Games.TIME_TO_ADD, capped at the full game time. A
     * wrong row subtracts Games.TIME_TO_REDUCE.
     */
    private void changeTimer(boolean isCorrect) {
        if (isCorrect) {
            if (isFinishing) {
                isFinishing = false;
                progressTime.clearAnimation();
                if (spTicTac != null) {
                    spTicTac.stop(streamId);
                }
            }

            // The old timer is cancelled first so its ticks cannot move the bar after the new one
            // starts.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            long remainedTime = (game.getGameTime() - progressTime.getProgress()) + Games.TIME_TO_ADD;
            // The cap keeps progress at or above 0, since progress is the game time minus the time
            // left.
            remainedTime = remainedTime > game.getGameTime() ? game.getGameTime() : remainedTime;
            setTimer(remainedTime);
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            //cropping remain time for wronged answers
            long cropTime = (game.getGameTime() - progressTime.getProgress()) - Games.TIME_TO_REDUCE;
            // If the penalty is at least the time left, the value is zero or negative and the new
            // timer finishes at once, ending the game; a running warning is kept.
            setTimer(cropTime);
        }
    }

    /**
     * Runs when time is up. Winning is judged only here, so play continues past the target until
     * the timer ends. A lost game gets the extra-time offer unless it was already accepted or the
     * activity is closing; otherwise the result screen opens.
     */
    private void finishGame() {
        if (spTicTac != null)
            spTicTac.stop(streamId);

        boolean isWinner;
        isWinner = game.getCorrectAnswer() >= game.getWinnerAnswer();
        //if game was not won, offer extra time once
        if (!isWinner && !rewarded && !isFinishing()) {
            ExtraTimeFragment extraTime = new ExtraTimeFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fLayoutExtraTime, extraTime)
                    .addToBackStack("ExtraTime");
            // commit throws once the state has been saved. Then a fresh transaction (the failed one
            // counts as committed) is committed allowing state loss, so the offer is still shown.
            try {
                fragmentTransaction.commit();
            } catch (Exception e) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutExtraTime, extraTime)
                        .addToBackStack("ExtraTime").commitAllowingStateLoss();
                e.printStackTrace();
            }
            // The container is shown once the offer is committed; the timer is already null, so no
            // time runs while the dialog is open.
            fLayoutFragment.setVisibility(View.VISIBLE);
        } else {
            startEndGameActivity();
        }
    }

    /**
     * Grants accepted extra time: clears any warning and restarts with the time left plus 10000
     * ms, capped at the full game time. After a finished timer the bar is full, so the new timer
     * runs 10000 ms, or the full game time if that is shorter.
     */
    public void changeTimer() {
        if (isFinishing) {
            isFinishing = false;
            progressTime.clearAnimation();
            if (spTicTac != null) {
                spTicTac.stop(streamId);
            }
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        long timeExtra = (game.getGameTime() - progressTime.getProgress()) + 10000;
        timeExtra = timeExtra > game.getGameTime() ? game.getGameTime() : timeExtra;
        setTimer(timeExtra);
    }

    /**
     * Receives the player's choice from ExtraTimeFragment. Accepting pops the dialog, deals a
     * fresh row and grants extra time; declining pops it and ends the game.
     */
    @Override
    public void onDataPass(boolean data) {
        if (data) {
            // Set first so that a second timeout goes straight to the result screen.
            rewarded = true;
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {//for just 1 time back from ExtraTime
                getSupportFragmentManager().popBackStack();
            }
            try {
                if (linArrows.getChildCount() > 0) {
                    linArrows.removeAllViews();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The interrupted row is discarded and a new one is dealt at the current level, so the
            // old pDirection no longer counts.
            addArrow();
            changeTimer();
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
            startEndGameActivity();
        }
    }

    /**
     * Turns playTime from a start timestamp into net play duration and packs the results into the
     * intent. It then credits coins on a win or takes a heart on a loss, closes this screen and
     * opens EndGameActivity.
     */
    private void startEndGameActivity() {
        playTime = System.currentTimeMillis() - playTime;
        // Paused intervals summed in onResume are removed; for example, 90000 ms since start with
        // 15000 ms paused gives 75000.
        playTime = playTime - wastedTime;
        boolean isWinner = game.getCorrectAnswer() >= game.getWinnerAnswer();

        Intent endGame = new Intent(this, EndGameActivity.class);
        endGame.putExtra("correct", (int) game.getCorrectAnswer());
        endGame.putExtra("incorrect", (int) game.getWrongAnswer());
        endGame.putExtra("playTime", playTime);
        endGame.putExtra("isWinner", isWinner);
        endGame.putExtra("score", game.getScore());
        endGame.putExtra("game", GameItems.ARROW_MEMORY);

        if (isWinner) {
            endGame.putExtra("coin", game.getWinnerCoin());
            CoinEncrypt.addCoin(game.getWinnerCoin());
        } else {
            endGame.putExtra("coin", 0);
            // hearts was loaded in resumeTimeState; the prefix decrement saves the reduced value.
            PrefsHelper.setHeart(--hearts);
            // A refill countdown starts only when none is pending; a wait already under way keeps
            // its remaining time.
            if (refreshTime == 0) {
                refreshTime = game.getHeartRefreshTime();
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            }
        }
        finish();
        startActivity(endGame);
    }

    /**
     * Starts at most one countdown toward the next heart. It ticks each second so refreshTime
     * always holds the time still to wait, which saveTimeState persists.
     */
    private void setRefreshCounter() {
        if (refreshCounter != null)
            return;

        refreshCounter = new CountDownTimer(refreshTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                refreshTime = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Each completed wait adds one heart. Below 5 a new full-length wait is chained;
                // at 5 the refill stops and refreshTime returns to 0.
                PrefsHelper.setHeart(++hearts);
                if (hearts < 5) {
                    refreshTime = game.getHeartRefreshTime();
                    // The counter is cleared before setRefreshCounter is called again, since that
                    // method returns early while one is set.
                    refreshCounter.cancel();
                    refreshCounter = null;
                    setRefreshCounter();
                } else {
                    refreshTime = 0;
                    refreshCounter.cancel();
                    refreshCounter = null;
                }
                PrefsHelper.setRefreshTime(refreshTime);
            }
        }.start();
    }

    /**
     * Called from onPause: stores the pause moment and the remaining refill time, and stops the
     * counter so resumeTimeState can credit the time spent away.
     */
    private void saveTimeState() {
        //Save time
        PrefsHelper.setLastTime();
        PrefsHelper.setRefreshTime(refreshTime);
        if (refreshCounter != null) {
            refreshCounter.cancel();
            refreshCounter = null;
            Log.i(TAG, "Timer Paused!");
        }
    }

    /**
     * Rebuilds hearts after time away: each whole refill period adds a heart, the remainder is
     * compared with the saved wait, and the result is capped at 5 and saved. With a 600000 ms
     * period, 2 hearts, a saved wait of 200000 and 1000000 ms away, the division adds 1 heart for
     * 3. The remainder of 400000 then exceeds the wait by 200000, giving 4 hearts and a new wait
     * of 400000.
     */
    private void resumeTimeState() {
        //reset refresh time
        refreshTime = PrefsHelper.getRefreshTime();
        hearts = PrefsHelper.getHeart();

        // A missing wait while hearts are below 5 is treated as a full period.
        if (refreshTime == 0 && hearts < 5) {
            refreshTime = game.getHeartRefreshTime();
        }
        // Milliseconds since the last time saved through PrefsHelper.
        long timeBack = System.currentTimeMillis() - PrefsHelper.getLastTime();

        //check how many heart receive in paused state
        hearts = hearts + (int) (timeBack / game.getHeartRefreshTime());

        if (hearts >= 5) {//if heart got more than 5 or equal, assign hearts with 5 and reset refreshTime
            hearts = 5;
            PrefsHelper.setRefreshTime(0);
            refreshTime = 0;
        } else {//hearts < 5
            //remove total heart from timeBack
            timeBack = timeBack % game.getHeartRefreshTime();
            //compare the rest with the saved refresh time
            timeBack = timeBack - refreshTime;
            if (timeBack > 0) {//saved refresh time has passed, one more heart earned
                hearts = hearts + 1;
                if (hearts < 5) {
                    refreshTime = game.getHeartRefreshTime() - timeBack;
                    setRefreshCounter();
                } else {
                    refreshTime = 0;
                    PrefsHelper.setRefreshTime(0);
                }
            } else if (timeBack < 0) {
                // The saved wait has not run out, so what is left of it becomes the new wait,
                // capped at one period; a saved wait of 300000 with 100000 ms away leaves 200000.
                refreshTime = Math.abs(timeBack);
                if (refreshTime > game.getHeartRefreshTime())
                    refreshTime = game.getHeartRefreshTime();
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            } else if (timeBack == 0) {
                // The wait ended exactly now: one heart is added, and a full wait starts if hearts
                // are still below 5.
                hearts = hearts + 1;
                if (hearts < 5) {
                    refreshTime = game.getHeartRefreshTime();
                    PrefsHelper.setRefreshTime(refreshTime);
                    setRefreshCounter();
                } else {
                    refreshTime = 0;
                    PrefsHelper.setRefreshTime(0);
                }
            }
        }
        PrefsHelper.setHeart(hearts);
    }

    /**
     * Records one tap and turns the tapped arrow to the chosen angle before showing it. Taps are
     * ignored until the row is hidden (last arrow INVISIBLE). Taps are also ignored once all
     * arrows are filled, since the arrows are then visible again until the runnable deals a new
     * row.
     */
    private void checkAnswer(int answer) {
        if (arrows != null && arrows.length > 0) {
            if (arrows[arrows.length - 1].getVisibility() == View.INVISIBLE) {
                answers[userPointer] = answer;
                arrows[userPointer].setRotation(answer);
                arrows[userPointer].setVisibility(View.VISIBLE);
                userPointer++;
                // The row is judged only when complete: each arrow turns green or red, and a
                // single mismatch makes the whole row wrong.
                if (userPointer == arrows.length) {
                    boolean isAnswer = true;
                    for (int i = 0; i < arrows.length; i++) {
                        if (pDirection[i] == answers[i]) {
                            arrows[i].setImageResource(R.drawable.ic_arrow_left_green);
                        } else {
                            arrows[i].setImageResource(R.drawable.ic_arrow_left_red);
                            isAnswer = false;
                        }
                    }
                    // Adjusting the timer can finish it inside this call when a wrong row leaves
                    // no time.
                    changeTimer(isAnswer);
                    if (isAnswer) {
                        game.incCorrectAnswer();
                        String scoreBoard = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
                        txtScoreboard.setText(scoreBoard);
                        // A sound marks the 5th and 11th correct rows.
                        if (this.spNextLevel != null && (game.getCorrectAnswer() == 5 || game.getCorrectAnswer() == 11)) {
                            this.spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1);
                        }
                        if (spAnswer != null)
                            correctStreamId = spAnswer.play(spCorrectId, 0.8f, 0.8f, 1, 0, 1f);
                        imgGradient.setImageResource(R.drawable.gradient_correct);
                        imgGradient.setVisibility(View.VISIBLE);
                        game.setScore();
                        // Only a correct row advances the round, which sets the next row's level
                        // in addArrow.
                        game.setGameRound((short) (game.getGameRound() + 1));
                    } else {
                        if (spAnswer != null)
                            wrongStreamId = spAnswer.play(spWrongId, 0.8f, 0.8f, 1, 0, 1f);
                        imgGradient.setImageResource(R.drawable.gradient_error);
                        imgGradient.setVisibility(View.VISIBLE);
                        game.incWrongAnswer();
                        if (vibrator != null)
                            vibrator.vibrate(game.getVibrateRate());
                    }
                    // After 200 ms the runnable hides the gradient and deals the next row.
                    handler.postDelayed(runnable, 200);
                }
            }
        }
    }

    /**
     * Each key passes the rotation that makes the left arrow point its way, then pulses and
     * clicks; the pulse and click happen even when checkAnswer ignores the tap.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgAMKeyDown:
                checkAnswer(270);
                if (animatorDown != null)
                    animatorDown.start();
                if (spClick != null)
                    spClick.play(spClickId, .9f, .9f, 1, 0, 1);
                break;
            case R.id.imgAMKeyLeft:
                checkAnswer(0);
                if (animatorLeft != null)
                    animatorLeft.start();
                if (spClick != null)
                    spClick.play(spClickId, .9f, .9f, 1, 0, 1);
                break;
            case R.id.imgAMKeyRight:
                checkAnswer(180);
                if (animatorRight != null)
                    animatorRight.start();
                if (spClick != null)
                    spClick.play(spClickId, .9f, .9f, 1, 0, 1);
                break;
            case R.id.imgAMKeyUp:
                checkAnswer(90);
                if (animatorUp != null)
                    animatorUp.start();
                if (spClick != null)
                    spClick.play(spClickId, .9f, .9f, 1, 0, 1);
                break;
        }
    }

    /**
     * Stops the round clock and records when, so onResume can restart with the same time left and
     * count the pause as wasted. No timestamp is taken when no timer runs, as during the intro or
     * after time is up.
     */
    @Override
    protected void onPause() {
        paused = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
            lastTime = System.currentTimeMillis();
        }
        saveTimeState();
        if (adViewBanner != null) {
            adViewBanner.pause();
        }
        if (spTicTac != null) {
            spTicTac.stop(streamId);
        }
        if (spAnswer != null) {
            spAnswer.stop(correctStreamId);
            spAnswer.stop(wrongStreamId);
        }
        super.onPause();
    }

    /**
     * Either restarts a round paused mid-play with the time left shown by the bar, or starts the
     * first round if the intro ended while paused. It then rebuilds hearts, resumes the ad, and
     * restarts a tick warning that onPause stopped.
     */
    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldanor.brainbooster.games.ArrowMemoryActivity");
        if (lastTime > 0) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // The pause length is kept out of the reported play time.
            wastedTime += System.currentTimeMillis() - lastTime;
            lastTime = 0;
            setTimer(game.getGameTime() - progressTime.getProgress());
        } else if (paused && playTime == 0) {
            paused = false;
            addArrow();
            setTimer(game.getGameTime());
            playTime = System.currentTimeMillis();
        }
        // Runs on every resume, including the first, so hearts is loaded before any game can end.
        resumeTimeState();
        if (adViewBanner != null) {
            adViewBanner.resume();
        }
        if (spTicTac != null && isFinishing) {
            streamId = spTicTac.play(spTicTacId, 0.8f, 0.8f, 0, -1, 1f);
        }
        super.onResume();
    }

    /**
     * Cancels the timer and the pending next-row runnable and releases the pools, so nothing fires
     * after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (spTicTac != null) {
            spTicTac.stop(streamId);
            spTicTac.release();
        }
        if (spAnswer != null) {
            spAnswer.stop(correctStreamId);
            spAnswer.stop(wrongStreamId);
            spAnswer.release();
        }
        if (spClick != null) {
            spClick.stop(spClickId);
            spClick.release();
        }
        if (adViewBanner != null) {
            adViewBanner.destroy();
        }
        if (spBlub != null) {
            spBlub.release();
        }
        if (spNextLevel != null) {
            spNextLevel.release();
        }
        super.onDestroy();
    }

    /**
     * While the extra-time dialog is on the back stack, back dismisses it and ends the game as a
     * loss; otherwise a second press within one second leaves.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {//for just 1 time back from ExtraTime
            getSupportFragmentManager().popBackStack();
            startEndGameActivity();
        } else {
            if (doubleBackPressed) {
                super.onBackPressed();
                return;
            }
            Toast.makeText(ArrowMemoryActivity.this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
            doubleBackPressed = true;
            // Clears the flag after one second, so a later single press shows the hint again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        doubleBackPressed = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onStart() {
        // Reports this activity's onStart moment to the Firebase Performance app start trace.
        AppStartTrace.setLauncherActivityOnStartTime("com.soldanor.brainbooster.games.ArrowMemoryActivity");
        super.onStart();
    }
}
