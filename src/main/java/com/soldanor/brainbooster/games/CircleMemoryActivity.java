/*
 * Runs a timed memory game: eight shuffled digits sit on a spinning circle, and the player answers
 * four prompts per round on a nine-key keypad. An intro animation leads into startGame, which
 * reshuffles the digits and fades them in, then hands off to rotateCircle, which spins the circle,
 * unlocks the keypad and shows the first prompt. checkAnswer grades each press and adjusts the
 * countdown through changeTimer, and the correct-answer runnable moves on to the next prompt or
 * round. When the countdown ends, finishGame either offers extra time once through
 * ExtraTimeFragment, which replies via onDataPass, or opens EndGameActivity. The lifecycle
 * callbacks pause and restart the countdown, keep the heart refill state in PrefsHelper, and stop
 * or release the sound pools.
 */
package com.soldanor.brainbooster.games;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listens to the nine keypad keys as their click listener and receives the extra-time fragment's
 * reply through onDataPass.
 */
public class CircleMemoryActivity extends AppCompatActivity implements View.OnClickListener, ExtraTimeFragment.OnDataPass {

    private static final String TAG = "CM_TAG";

    private ViewGroup layoutCircle;

    /**
     * The eight digits placed on the circle, filled from the first eight entries of randomNumbers
     * each round.
     */
    private TextView txtNum1;
    private TextView txtNum2;
    private TextView txtNum3;
    private TextView txtNum4;
    private TextView txtNum5;
    private TextView txtNum6;
    private TextView txtNum7;
    private TextView txtNum8;
    private TextView txtEqual;
    /**
     * The left box shows the prompt digit and the right box shows the digit the player pressed.
     */
    private TextView txtAnswerLeft;
    private TextView txtAnswerRight;
    private TextView txtScoreboard;
    private TextView txtGameCoinNo;
    /**
     * The nine keypad keys; the key at list index i answers digit i + 1 in onClick.
     */
    private List<TextView> txtNumerics;

    /**
     * Holds positions 0 to 3, shuffled each round; entry pointer picks the prompt at
     * randomNumbers[position] and the answer at randomNumbers[position + 4].
     */
    private List<Short> randomPointer;
    /**
     * Holds digits 1 to 9, shuffled each round; only the first eight are ever shown, so the ninth
     * digit is never a prompt or an answer.
     */
    private List<Short> randomNumbers;

    private ProgressBar progressTime;

    private ImageView imgGradient;

    private CountDownTimer timer;
    /**
     * Counts down to the next heart; at most one runs, because setRefreshCounter returns early
     * while this is set.
     */
    private CountDownTimer refreshCounter;

    private AdView adViewBanner;

    private Vibrator vibrator;

    private Handler wrongHandler;
    private Handler correctHandler;

    private Games game;

    private RotateAnimation rotate;
    /**
     * Runs beside the RotateAnimation only to record the angle it has reached, since a view
     * animation does not change the view's rotation property.
     */
    private ValueAnimator rotateHolder;
    /**
     * Last recorded circle angle, so the next rotateCircle call starts from where the previous
     * spin stopped instead of jumping.
     */
    private float rotateValueHolder = 360;

    /**
     * Fades the eight circle digits in together; built once in initShowNumbers and restarted by
     * every startGame.
     */
    private AnimatorSet setNumbers;

    private Runnable wrongRunnable;
    private Runnable correctRunnable;

    private Animator.AnimatorListener listenerPad;
    /**
     * One scale pulse per keypad key, in the same order as txtNumerics, used by both the intro and
     * key presses.
     */
    private List<Animator> animateNumerics;

    /**
     * True once the countdown bar has reached the game's finishing time and blinks with the
     * tic-tac loop; this is separate from Activity.isFinishing(), which finishGame also calls.
     */
    private boolean isFinishing = false;
    /**
     * Starts false, so the first spin turns from 360 toward 0; every rotateCircle flips it, so the
     * direction alternates each round.
     */
    private boolean leftRotate;
    /**
     * Set when extra time is granted, so finishGame offers the extra-time fragment at most once
     * per game.
     */
    private boolean rewarded = false;

    private ViewGroup fLayoutFragment;
    /**
     * Loaded from PrefsHelper in resumeTimeState; the game changes it on a loss and when the
     * refill countdown completes.
     */
    private int hearts;
    /**
     * Milliseconds until the next heart is added, or 0 when no refill is pending.
     */
    private long refreshTime;
    /**
     * Sum of the intervals the round timer spent paused, taken out of the reported play time.
     */
    private long wastedTime;
    /**
     * Holds the start timestamp while playing, and becomes the play duration in
     * startEndGameActivity; 0 means the game has not started yet.
     */
    private long playTime;
    /**
     * Time at which onPause stopped a running round timer; a value above 0 tells onResume to
     * restart that timer and count the gap as wasted.
     */
    private long lastTime;
    /**
     * Wrong answers counted toward the next score penalty; only a third wrong answer resets it, so
     * correct answers between misses do not clear it.
     */
    private int tempWrong;
    private int rotateDuration;
    private boolean doubleBackPressed;
    /**
     * Index into randomPointer of the current prompt, 0 to 3 in a round.
     */
    private int pointer;
    private boolean paused;
    private SoundPool spRotate;
    private int spRotateId;
    /**
     * Stream of the looping gear sound; stop() needs the stream id, not the sound id.
     */
    private int streamRId;
    private SoundPool spTicTac;
    private int spTicTacId;
    /**
     * Stream of the looping tic-tac sound played in the finishing phase.
     */
    private int streamId;
    private SoundPool spBlub;
    private int spBlubId;
    private SoundPool spAnswer;
    private int spCorrectId;
    /** Streams of the last answer sounds, which stop() takes (it does not take sound ids). */
    private int correctStreamId, wrongStreamId;
    private int spWrongId;
    private SoundPool spNextLevel;
    private int spNextLevelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldanor.brainbooster.games.CircleMemoryActivity");
        super.onCreate(savedInstanceState);
        // The layout is set before inflateView, and initialGame runs after it, because initialGame
        // uses the found views; sound pools are created only when sound is enabled, and every
        // later use checks them for null.
        setContentView(R.layout.activity_circle_memory);
        if (PrefsHelper.isSoundEnabled()) {
            initialSound();
        }
        inflateView();
        initialAd();
        initialGame();
    }

    @SuppressWarnings("deprecation")
    private void inflateView() {
        txtEqual = (TextView) findViewById(R.id.txtCircleMemoryEqual);
        txtAnswerLeft = (TextView) findViewById(R.id.txtCircleMemoryE1);
        txtAnswerRight = (TextView) findViewById(R.id.txtCircleMemoryE2);

        txtNum1 = (TextView) findViewById(R.id.txtCircleMemoryNum1);
        txtNum2 = (TextView) findViewById(R.id.txtCircleMemoryNum2);
        txtNum3 = (TextView) findViewById(R.id.txtCircleMemoryNum3);
        txtNum4 = (TextView) findViewById(R.id.txtCircleMemoryNum4);
        txtNum5 = (TextView) findViewById(R.id.txtCircleMemoryNum5);
        txtNum6 = (TextView) findViewById(R.id.txtCircleMemoryNum6);
        txtNum7 = (TextView) findViewById(R.id.txtCircleMemoryNum7);
        txtNum8 = (TextView) findViewById(R.id.txtCircleMemoryNum8);

        txtNumerics = new ArrayList<>();

        // Keys are added in order N1 to N9, which onClick and the animateNumerics indices rely on.
        txtNumerics.add((TextView) findViewById(R.id.txtCircleMemoryN1));
        txtNumerics.add((TextView) findViewById(R.id.txtCircleMemoryN2));
        txtNumerics.add((TextView) findViewById(R.id.txtCircleMemoryN3));
        txtNumerics.add((TextView) findViewById(R.id.txtCircleMemoryN4));
        txtNumerics.add((TextView) findViewById(R.id.txtCircleMemoryN5));
        txtNumerics.add((TextView) findViewById(R.id.txtCircleMemoryN6));
        txtNumerics.add((TextView) findViewById(R.id.txtCircleMemoryN7));
        txtNumerics.add((TextView) findViewById(R.id.txtCircleMemoryN8));
        txtNumerics.add((TextView) findViewById(R.id.txtCircleMemoryN9));

        for (int i = 0; i < txtNumerics.size(); i++) {
            txtNumerics.get(i).setOnClickListener(this);
        }

        layoutCircle = (ViewGroup) findViewById(R.id.layoutCircleMemory);
        // Draws the circle through a hardware layer while it is animated by rotation, scale and
        // alpha.
        layoutCircle.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        progressTime = (ProgressBar) findViewById(R.id.progressToolbarGame);
        imgGradient = (ImageView) findViewById(R.id.imgGradient);

        txtGameCoinNo = (TextView) findViewById(R.id.txtGameCoinNo);
        txtScoreboard = (TextView) findViewById(R.id.txtGameScoreboard);

        adViewBanner = (AdView) findViewById(R.id.adViewBanner);

        fLayoutFragment = (ViewGroup) findViewById(R.id.fLayoutExtraTime);
    }

    @SuppressWarnings("deprecation")
    private void initialSound() {
        // On API 21 and above, the pools use the builder with media audio attributes; older
        // versions use the deprecated constructor with up to five streams on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            spRotate = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
            spRotateId = spRotate.load(this, R.raw.wooden_gear, 1);

            spBlub = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
            spBlubId = spBlub.load(this, R.raw.blub, 1);

            // One pool holds both answer sounds, so onPause and onDestroy stop both saved answer
            // streams on it.
            spAnswer = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
            spCorrectId = spAnswer.load(this, R.raw.correct_3, 1);
            spWrongId = spAnswer.load(this, R.raw.incorrect_2, 1);

            spTicTac = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);

            spNextLevel = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);
        } else {
            spRotate = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spRotateId = spRotate.load(this, R.raw.wooden_gear, 1);

            spBlub = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spBlubId = spBlub.load(this, R.raw.blub, 1);

            spAnswer = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spCorrectId = spAnswer.load(this, R.raw.correct_3, 1);
            spWrongId = spAnswer.load(this, R.raw.incorrect_2, 1);

            spTicTac = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);

            spNextLevel = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);
        }
    }

    private void initialAd() {
        final AdRequest adRequestBanner = new AdRequest.Builder().build();
        // Posting defers loading the banner until the main thread finishes its current work,
        // including the rest of onCreate.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adViewBanner.loadAd(adRequestBanner);
            }
        });
    }

    private void initialGame() {
        game = new Games();

        game.setWinnerCoin((short) Games.COIN_CIRCLE_MEMORY);
        // Forty correct answers win the game; finishGame and startEndGameActivity compare the
        // correct count against this value.
        game.setWinnerAnswer((short) 40);
        game.setBaseScore((short) 15);

        // The scoreboard reads "correct <of-string> target", for example 12 correct shows 12, the
        // of string, then 40.
        String roundScore = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
        txtScoreboard.setText(roundScore);

        String coin = "+" + String.valueOf(game.getWinnerCoin());
        txtGameCoinNo.setText(coin);

        randomNumbers = new ArrayList<>();
        randomPointer = new ArrayList<>();
        // Four positions, 0 to 3, because each prompt is read at a position and answered at that
        // position plus 4, and the eight shown digits end at index 7.
        randomPointer.add((short) 0);
        randomPointer.add((short) 1);
        randomPointer.add((short) 2);
        randomPointer.add((short) 3);

        setNumbers = new AnimatorSet();

        for (short i = 1; i < 10; i++) {
            randomNumbers.add(i);
        }

        animateNumerics = new ArrayList<>();
        for (int i = 0; i < txtNumerics.size(); i++) {
            Animator animateNum = AnimatorInflater.loadAnimator(this, R.animator.scale_up_down);
            animateNum.setTarget(txtNumerics.get(i));
            animateNumerics.add(animateNum);
        }

        wrongHandler = new Handler();
        // Clears the red flash 100 ms after a wrong press; the keypad stays enabled, so the player
        // retries the same prompt.
        wrongRunnable = new Runnable() {
            @Override
            public void run() {
                imgGradient.setVisibility(View.INVISIBLE);
                txtAnswerRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.filled_white_rectangle_curve));
                txtAnswerRight.setText("");
            }
        };

        correctHandler = new Handler();
        // Runs 100 ms after a correct press: it advances pointer and shows the next prompt, or,
        // after the fourth answer, starts the next round.
        correctRunnable = new Runnable() {
            @Override
            public void run() {
                imgGradient.setVisibility(View.INVISIBLE);
                txtAnswerRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.filled_white_rectangle_curve));
                pointer++;
                // pointer reaches 4 once all four positions of randomPointer were answered;
                // startGame then resets pointer and the keypad is re-enabled only after the next
                // spin begins.
                if (pointer == 4) {
                    enableKeypad(false);
                    game.setGameRound((short) (game.getGameRound() + 1));

                    txtAnswerLeft.setText("");
                    txtAnswerRight.setText("");

                    startGame();
                } else {
                    txtAnswerLeft.setText(String.valueOf(randomNumbers.get(randomPointer.get(pointer))));
                    txtAnswerRight.setText("");
                    enableKeypad(true);
                }
            }
        };

        initShowNumbers();
        if (PrefsHelper.isVibrateEnabled()) {
            vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        }

        // animateObjects starts the intro last, because its end starts the first round and needs
        // the game, numbers and animators built above.
        animateObjects();
    }

    private void startGame() {
        // The round number picks the level and spin period: rounds up to 2 turn once per 8000 ms,
        // rounds 3 to 5 once per 6500 ms, and later rounds once per 5000 ms; the next-level sound
        // plays only on entering round 3 and round 6.
        Collections.shuffle(randomPointer);
        if (game.getGameRound() <= 2) {
            game.setGameLevel((short) 1);
            rotateDuration = 8000;
        } else if (game.getGameRound() >= 3 && game.getGameRound() <= 5) {
            if (spNextLevel != null && game.getGameRound() == 3){
                spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1.0f);
            }
            game.setGameLevel((short) 2);
            rotateDuration = 6500;
        } else {
            if (spNextLevel != null && game.getGameRound() == 6){
                spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1.0f);
            }
            game.setGameLevel((short) 3);
            rotateDuration = 5000;
        }
        pointer = 0;

        // A fresh shuffle each round; for example [3,7,1,9,5,2,8,6,4] puts 3, 7, 1, 9, 5, 2, 8, 6
        // on the circle and leaves 4 unshown.
        Collections.shuffle(randomNumbers);
        txtNum1.setText(String.valueOf(randomNumbers.get(0)));
        txtNum2.setText(String.valueOf(randomNumbers.get(1)));
        txtNum3.setText(String.valueOf(randomNumbers.get(2)));
        txtNum4.setText(String.valueOf(randomNumbers.get(3)));
        txtNum5.setText(String.valueOf(randomNumbers.get(4)));
        txtNum6.setText(String.valueOf(randomNumbers.get(5)));
        txtNum7.setText(String.valueOf(randomNumbers.get(6)));
        txtNum8.setText(String.valueOf(randomNumbers.get(7)));

        // The fade-in's end listener calls rotateCircle, so the circle spins and the keypad
        // unlocks only after the digits have appeared.
        setNumbers.start();
    }

    private void checkAnswer(int digit) {
        txtAnswerRight.setText(String.valueOf(digit));

        // The expected digit lies four places after the prompt in randomNumbers; with
        // [3,7,1,9,5,2,8,6,4] and position 2, the prompt is 1 and only 8 is correct.
        if (digit != randomNumbers.get(randomPointer.get(pointer) + 4)) {
            //WRONG ANSWER.
            changeTimer(false);
            txtAnswerRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.filled_red_rectangle_curve));
            tempWrong++;
            // Every third miss takes one correct answer back off the scoreboard, on top of the
            // wrong-answer count kept by the game.
            if (tempWrong == 3) {
                game.decCorrectAnswer();
                tempWrong = 0;
                String roundScore = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
                txtScoreboard.setText(roundScore);
            }
            game.incWrongAnswer();
            if (vibrator != null) {
                vibrator.vibrate(game.getVibrateRate());
            }

            imgGradient.setImageResource(R.drawable.gradient_error);
            imgGradient.setVisibility(View.VISIBLE);

            if (spAnswer != null) {
                wrongStreamId = spAnswer.play(spWrongId, 0.9f, 0.9f, 1, 0, 1.0f);
            }
            wrongHandler.postDelayed(wrongRunnable, 100);
        } else {
            // CORRECT ANSWER.
            changeTimer(true);
            txtAnswerRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.filled_green_rectangle_curve));
            game.incCorrectAnswer();
            String roundScore = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
            txtScoreboard.setText(roundScore);
            game.setScore();

            imgGradient.setImageResource(R.drawable.gradient_correct);
            imgGradient.setVisibility(View.VISIBLE);

            if (spAnswer != null) {
                correctStreamId = spAnswer.play(spCorrectId, 0.9f, 0.9f, 1, 0, 1.0f);
            }
            // No second press is checked against this prompt before correctRunnable moves on.
            enableKeypad(false);
            correctHandler.postDelayed(correctRunnable, 100);
        }
    }

    private void enableKeypad(boolean enabled) {
        for (int i = 0; i < txtNumerics.size(); i++) {
            txtNumerics.get(i).setEnabled(enabled);
        }
    }

    private void initShowNumbers() {
        ObjectAnimator show1 = ObjectAnimator.ofFloat(txtNum1, View.ALPHA, 0f, 1f);
        show1.setDuration(150);
        ObjectAnimator show2 = ObjectAnimator.ofFloat(txtNum2, View.ALPHA, 0f, 1f);
        show2.setDuration(150);
        ObjectAnimator show3 = ObjectAnimator.ofFloat(txtNum3, View.ALPHA, 0f, 1f);
        show3.setDuration(150);
        ObjectAnimator show4 = ObjectAnimator.ofFloat(txtNum4, View.ALPHA, 0f, 1f);
        show4.setDuration(150);
        ObjectAnimator show5 = ObjectAnimator.ofFloat(txtNum5, View.ALPHA, 0f, 1f);
        show5.setDuration(150);
        ObjectAnimator show6 = ObjectAnimator.ofFloat(txtNum6, View.ALPHA, 0f, 1f);
        show6.setDuration(150);
        ObjectAnimator show7 = ObjectAnimator.ofFloat(txtNum7, View.ALPHA, 0f, 1f);
        show7.setDuration(150);
        ObjectAnimator show8 = ObjectAnimator.ofFloat(txtNum8, View.ALPHA, 0f, 1f);
        show8.setDuration(150);

        // All eight fades run at once for 150 ms.
        setNumbers.playTogether(show1, show2, show3, show4, show5, show6, show7, show8);

        setNumbers.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                rotateCircle();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void rotateCircle() {
        // Any earlier spin and its angle recorder are cancelled first, so only one pair drives and
        // records the circle.
        if (rotate != null) {
            rotate.cancel();
        }
        if (rotateHolder != null) {
            rotateHolder.cancel();
        }
        layoutCircle.clearAnimation();
        if (leftRotate) {
            // Spins up by 360 degrees from the recorded angle; the recorder and the
            // RotateAnimation share duration, interpolator and repeat mode, so the recorded value
            // follows the drawn angle.
            rotateHolder = ValueAnimator.ofFloat(rotateValueHolder, rotateValueHolder + 360f);
            rotateHolder.setDuration(rotateDuration);
            rotateHolder.setInterpolator(new LinearInterpolator());
            rotateHolder.setRepeatCount(ValueAnimator.INFINITE);
            rotateHolder.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rotateValueHolder = (float) animation.getAnimatedValue();
                }
            });

            // Rotates about the circle's centre and keeps its last frame through fill-after.
            rotate = new RotateAnimation(rotateValueHolder, rotateValueHolder + 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(rotateDuration);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setFillEnabled(true);
            rotate.setFillAfter(true);

            rotateHolder.start();
            layoutCircle.startAnimation(rotate);
        } else {
            // Same set-up as above, but turning down by 360 degrees for the opposite direction.
            rotateHolder = ValueAnimator.ofFloat(rotateValueHolder, rotateValueHolder - 360f);
            rotateHolder.setDuration(rotateDuration);
            rotateHolder.setInterpolator(new LinearInterpolator());
            rotateHolder.setRepeatCount(ValueAnimator.INFINITE);
            rotateHolder.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rotateValueHolder = (float) animation.getAnimatedValue();
                }
            });

            rotate = new RotateAnimation(rotateValueHolder, rotateValueHolder - 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(rotateDuration);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setFillEnabled(true);
            rotate.setFillAfter(true);

            rotateHolder.start();
            layoutCircle.startAnimation(rotate);
        }
        leftRotate = !leftRotate;
        enableKeypad(true);

        // pointer is 0 here because startGame reset it, so this shows the round's first prompt.
        txtAnswerLeft.setText(String.valueOf(randomNumbers.get(randomPointer.get(pointer))));
    }

    /**
     * Intro: the circle scales, fades and turns in over 1000 ms, then the answer row and each
     * keypad key pulse in turn with a blub sound, and the first round starts when that sequence
     * ends.
     */
    private void animateObjects() {
        // Each of the three answer-row views gets its own inflated animator, because one animator
        // can have only one target.
        final Animator animateLeftText = AnimatorInflater.loadAnimator(this, R.animator.scale_up_down);
        animateLeftText.setTarget(txtAnswerLeft);

        final Animator animateRightText = AnimatorInflater.loadAnimator(this, R.animator.scale_up_down);
        animateRightText.setTarget(txtAnswerRight);

        final Animator animateEqual = AnimatorInflater.loadAnimator(this, R.animator.scale_up_down);
        animateEqual.setTarget(txtEqual);

        // Shared by all nine keypad pulses while the intro runs; the set-end listener below
        // detaches it.
        listenerPad = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The blub sound is tied to the keypad animators, which later also run on key
                // presses; the paused check keeps it silent in the background.
                if (spBlub != null && !paused) {
                    spBlub.play(spBlubId, 0.9f, 0.9f, 1, 0, 1.0f);
                }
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
        };

        for (int i = 0; i < animateNumerics.size(); i++){
            animateNumerics.get(i).addListener(listenerPad);
        }

        final AnimatorSet set = new AnimatorSet();
        // Runs one pulse after another: prompt box, equals sign, answer box, then keys 1 to 9.
        set.playSequentially(animateLeftText, animateEqual, animateRightText, animateNumerics.get(0), animateNumerics.get(1), animateNumerics.get(2), animateNumerics.get(3), animateNumerics.get(4), animateNumerics.get(5), animateNumerics.get(6), animateNumerics.get(7), animateNumerics.get(8));
        // Animates the circle to full opacity, a 360 rotation and normal scale over 1000 ms, and
        // starts the pulse sequence when it ends.
        layoutCircle.animate()
                .alpha(1f)
                .rotation(360.0f)
                .scaleY(1f)
                .scaleX(1f)
                .setDuration(1000)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        set.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();

        // The listener is added after the circle animation begins; this still comes before
        // set.start(), which runs only when that 1000 ms animation ends.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // If the activity was paused during the intro, the game is not started here;
                // onResume starts it (and sets playTime).
                if (!paused && playTime == 0) {
                    startGame();
                    setTimer(game.getGameTime());
                    playTime = System.currentTimeMillis();
                }
                if (spRotate != null && !paused) {
                    // Loop count -1 repeats the gear sound until it is stopped. The loop that
                    // onResume started is stopped first, so only one is left playing.
                    spRotate.stop(streamRId);
                    streamRId = spRotate.play(spRotateId, 0.7f, 0.7f, 1, -1, 1.0f);
                }
                for (int i = 0; i < animateNumerics.size(); i++){
                    // Detached after the intro so key presses later do not play the blub sound;
                    // spBlub is released and nulled for the same reason.
                    animateNumerics.get(i).removeAllListeners();
                }
                // Once the intro ends, no key pulse plays the blub sound, so the blub pool is
                // released here and not kept until onDestroy.
                listenerPad = null;
                if (spBlub != null) {
                    spBlub.release();
                }
                spBlub = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void setTimer(long millisInFuture) {
        // A 1 ms tick interval refreshes the bar as often as the timer delivers ticks; each timer
        // length is the time still left, not the full game time.
        timer = new CountDownTimer(millisInFuture, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Progress counts elapsed time against the full game time; with a game time of
                // 60000 ms and a timer restarted at 45000 ms left, the bar resumes near 15000 and
                // does not jump back to 0.
                progressTime.setProgress((int) (game.getGameTime() - millisUntilFinished));
                // The finishing phase starts once per timer run: the bar blinks forever and the
                // tic-tac loops with loop count -1 until it is stopped.
                if (progressTime.getProgress() >= game.getFinishingTime() && !isFinishing) {
                    isFinishing = true;
                    AlphaAnimation blink = new AlphaAnimation(1.0f, 0.0f);
                    blink.setInterpolator(new AccelerateDecelerateInterpolator());
                    blink.setDuration(900);
                    blink.setRepeatCount(Animation.INFINITE);
                    blink.setStartOffset(200);

                    progressTime.startAnimation(blink);

                    if (spTicTac != null) {
                        streamId = spTicTac.play(spTicTacId, 0.8f, 0.8f, 0, -1, 1.0f);
                    }
                }
            }

            @Override
            public void onFinish() {
                // A finished timer is no running round: onPause then keeps no lastTime.
                timer = null;
                progressTime.clearAnimation();
                progressTime.setProgress(game.getGameTime());
                finishGame();
            }
        };
        // Assigned before start: a timer with no time left finishes within start().
        timer.start();
    }

    /**
     * Replaces the running countdown with one whose length follows from the bar's progress, so the
     * bar and the new timer stay aligned.
     */
    private void changeTimer(boolean correct) {
        if (correct) {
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
            // With a game time of 60000 ms and progress 55000, this gives 5000 + TIME_TO_ADD; if
            // the sum exceeds 60000 it is capped at 60000, which puts the bar back at 0.
            long timeLeft = game.getGameTime() - progressTime.getProgress() + Games.TIME_TO_ADD;
            setTimer(timeLeft > game.getGameTime() ? game.getGameTime() : timeLeft);
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // No lower bound: when fewer than TIME_TO_REDUCE ms remain, the length is zero or
            // negative and the new timer finishes the game at once.
            setTimer(game.getGameTime() - progressTime.getProgress() - Games.TIME_TO_REDUCE);
        }
    }

    private void finishGame() {
        if (spTicTac != null) {
            spTicTac.stop(streamId);
        }
        // A player at or above the winning count goes straight to the end screen; others are
        // offered extra time once.
        boolean isWinner = game.getCorrectAnswer() >= game.getWinnerAnswer();

        // this.isFinishing() is Activity's own check that the activity is closing, not the
        // finishing-phase field of the same name.
        if (!isWinner && !rewarded && !this.isFinishing()) {
            ExtraTimeFragment extraTimeFragment = new ExtraTimeFragment();

            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fLayoutExtraTime, extraTimeFragment)
                    .addToBackStack("ExtraTime");
            // commit() throws once the activity has saved its state, so the fallback commits the
            // same transaction while allowing state loss.
            try {
                transaction.commit();
            } catch (Exception e) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutExtraTime, extraTimeFragment)
                        .addToBackStack("ExtraTime").commitAllowingStateLoss();
                e.printStackTrace();
            }
            // The fragment container is shown and the gear loop is stopped, while the circle
            // animation keeps running under the offer.
            fLayoutFragment.setVisibility(View.VISIBLE);

            if (spRotate != null) {
                spRotate.stop(streamRId);
            }
        } else {
            layoutCircle.clearAnimation();
            if (rotate != null) {
                rotate.cancel();
            }
            if (rotateHolder != null) {
                rotateHolder.cancel();
            }
            // Stops both the drawn spin and its angle recorder before leaving.
            startEndGameActivity();
        }
    }

    /**
     * Called after a granted reward: it adds a fixed 10000 ms instead of TIME_TO_ADD, capped at
     * the full game time, and clears any finishing-phase blink and tic-tac.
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
        long timeLeft = game.getGameTime() - progressTime.getProgress() + 10000;
        setTimer(timeLeft > game.getGameTime() ? game.getGameTime() : timeLeft);
    }

    @Override
    public void onDataPass(boolean hasReward) {
        // A reward restarts the gear loop that finishGame stopped, closes the offer and extends
        // the clock; a refusal closes the offer and ends the game as a loss.
        if (hasReward) {
            rewarded = true;
            if (spRotate != null) {
                streamRId = spRotate.play(spRotateId, 0.9f, 0.9f, 1, -1, 1.0f);
            }
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
            changeTimer();
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
            layoutCircle.clearAnimation();
            if (rotate != null) {
                rotate.cancel();
            }
            if (rotateHolder != null) {
                rotateHolder.cancel();
            }
            startEndGameActivity();
        }
    }

    private void startEndGameActivity() {
        // playTime held the start timestamp; for example, start at T and end at T + 90000 with
        // 10000 wasted reports 80000 ms.
        playTime = System.currentTimeMillis() - playTime - wastedTime;
        boolean isWinner = game.getCorrectAnswer() >= game.getWinnerAnswer();

        Intent endGameIntent = new Intent(this, EndGameActivity.class);
        endGameIntent.putExtra("correct", (int) game.getCorrectAnswer());
        endGameIntent.putExtra("incorrect", (int) game.getWrongAnswer());
        endGameIntent.putExtra("playTime", playTime);
        endGameIntent.putExtra("isWinner", isWinner);
        endGameIntent.putExtra("score", game.getScore());
        endGameIntent.putExtra("game", GameItems.CIRCLE_MEMORY);
        if (isWinner) {
            endGameIntent.putExtra("coin", game.getWinnerCoin());
            // Winning credits the coins here, and also passes them in the intent for display.
            CoinEncrypt.addCoin(game.getWinnerCoin());

        } else {
            endGameIntent.putExtra("coin", 0);

            // Losing costs one heart, written straight to preferences, from the count
            // resumeTimeState loaded.
            PrefsHelper.setHeart(--hearts);

            // A refill countdown starts at the full period only when none was already pending.
            if (refreshTime == 0) {
                refreshTime = game.getHeartRefreshTime();
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            }
        }
        // finish() runs before startActivity, so back from the end screen does not return to this
        // game.
        finish();
        startActivity(endGameIntent);
    }

    private void setRefreshCounter() {
        if (refreshCounter != null) {
            return;
        }
        // Ticks once per second, storing the remaining milliseconds so saveTimeState can persist
        // them.
        refreshCounter = new CountDownTimer(refreshTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                refreshTime = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Each completed countdown adds one heart and, while fewer than 5 remain, starts
                // another full period; at 5 it stops and stores 0.
                PrefsHelper.setHeart(++hearts);

                if (hearts < 5) {
                    refreshTime = game.getHeartRefreshTime();
                    // The field must be null before the recursive call, or setRefreshCounter would
                    // return without starting the next period.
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
     * Records the time that resumeTimeState later subtracts from the clock, and saves the
     * remaining refill time; the counter is cancelled because resumeTimeState rebuilds it from
     * these values.
     */
    private void saveTimeState() {
        PrefsHelper.setLastTime();
        PrefsHelper.setRefreshTime(refreshTime);
        if (refreshCounter != null) {
            refreshCounter.cancel();
            refreshCounter = null;
        }
    }

    private void resumeTimeState() {
        refreshTime = PrefsHelper.getRefreshTime();
        hearts = PrefsHelper.getHeart();
        // A missing countdown while below 5 hearts is treated as a full period still to run.
        if (refreshTime == 0 && hearts < 5) {
            refreshTime = game.getHeartRefreshTime();
        }

        long now = System.currentTimeMillis();
        long awayTime = now - PrefsHelper.getLastTime();

        // Whole refill periods spent away each add one heart, capped at 5.
        hearts += (int) (awayTime / game.getHeartRefreshTime());
        if (hearts >= 5) {
            hearts = 5;
            PrefsHelper.setRefreshTime(0);
            refreshTime = 0;
        } else {
            // y compares the leftover away time with what the pending countdown needed. For
            // example, with a period of 600000, refreshTime 240000 and 1000000 ms away, one heart
            // is added, y = 400000 - 240000 = 160000, a second heart is added, and 440000 ms
            // remain.
            long y = awayTime % game.getHeartRefreshTime() - refreshTime;
            if (y > 0) {
                hearts++;
                if (hearts < 5) {
                    refreshTime = game.getHeartRefreshTime() - y;
                    setRefreshCounter();
                } else {
                    refreshTime = 0;
                    PrefsHelper.setRefreshTime(0);
                }
            } else if (y < 0) {
                refreshTime = Math.abs(y);
                if (refreshTime > game.getHeartRefreshTime()) {
                    refreshTime = game.getHeartRefreshTime();
                }
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            } else if (y == 0) {
                hearts++;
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtCircleMemoryN1:
                // Each key plays its pulse and submits its own digit, key 1 to digit 1 through key
                // 9 to digit 9.
                animateNumerics.get(0).start();
                checkAnswer(1);
                break;
            case R.id.txtCircleMemoryN2:
                animateNumerics.get(1).start();
                checkAnswer(2);
                break;
            case R.id.txtCircleMemoryN3:
                animateNumerics.get(2).start();
                checkAnswer(3);
                break;
            case R.id.txtCircleMemoryN4:
                animateNumerics.get(3).start();
                checkAnswer(4);
                break;
            case R.id.txtCircleMemoryN5:
                animateNumerics.get(4).start();
                checkAnswer(5);
                break;
            case R.id.txtCircleMemoryN6:
                animateNumerics.get(5).start();
                checkAnswer(6);
                break;
            case R.id.txtCircleMemoryN7:
                animateNumerics.get(6).start();
                checkAnswer(7);
                break;
            case R.id.txtCircleMemoryN8:
                animateNumerics.get(7).start();
                checkAnswer(8);
                break;
            case R.id.txtCircleMemoryN9:
                animateNumerics.get(8).start();
                checkAnswer(9);
                break;
        }
    }

    @Override
    protected void onPause() {
        // Stops the intro from starting the game and silences the blub sound while in the
        // background.
        paused = true;
        // Only a running round timer is stopped and time-stamped; onResume rebuilds it from the
        // bar's progress, which stays where it stopped.
        if (timer != null) {
            timer.cancel();
            timer = null;
            lastTime = System.currentTimeMillis();
        }
        saveTimeState();
        if (spRotate != null) {
            spRotate.stop(streamRId);
        }
        if (adViewBanner != null) {
            adViewBanner.pause();
        }
        if (spTicTac != null) {
            spTicTac.stop(streamId);
        }
        // Both answer streams are stopped, since either sound may still be playing.
        if (spAnswer != null) {
            spAnswer.stop(correctStreamId);
            spAnswer.stop(wrongStreamId);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldanor.brainbooster.games.CircleMemoryActivity");
        // A paused round resumes with the time the bar shows as left, and the paused gap is added
        // to wastedTime.
        if (lastTime > 0) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            wastedTime += (System.currentTimeMillis() - lastTime);
            lastTime = 0;
            setTimer(game.getGameTime() - progressTime.getProgress());
        } else if (paused && playTime == 0) {
            paused = false;

            startGame();
            setTimer(game.getGameTime());
            playTime = System.currentTimeMillis();
        }
        // Runs on every resume, including the first, so hearts and the refill countdown are
        // reloaded from preferences before a loss can change them.
        resumeTimeState();
        if (adViewBanner != null) {
            adViewBanner.resume();
        }
        if (spRotate != null) {
            // The gear loop starts on every resume, including the first launch before the intro
            // has ended.
            streamRId = spRotate.play(spRotateId, 0.9f, 0.9f, 1, -1, 1.0f);
        }
        // The tic-tac loop resumes only if the countdown was in its finishing phase when paused.
        if (spTicTac != null && isFinishing) {
            streamId = spTicTac.play(spTicTacId, 0.8f, 0.8f, 0, -1, 1.0f);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so no onFinish can open a fragment or activity after destruction, then
        // releases every pool that still exists.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (spRotate != null) {
            spRotate.stop(streamRId);
            spRotate.release();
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

    @Override
    public void onBackPressed() {
        // While the extra-time offer is showing, back closes it and ends the game as a loss.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            startEndGameActivity();
        } else if (doubleBackPressed) {
            super.onBackPressed();
        } else {
            // The first press only arms the flag; a second press within 1000 ms leaves the game,
            // and after that the runnable disarms it.
            Toast.makeText(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
            doubleBackPressed = true;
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
        AppStartTrace.setLauncherActivityOnStartTime("com.soldanor.brainbooster.games.CircleMemoryActivity");
        super.onStart();
    }
}
