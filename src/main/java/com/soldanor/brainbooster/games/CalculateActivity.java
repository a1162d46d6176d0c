/*
 * Runs a timed arithmetic quiz: two numbers and a result are shown, and the player taps the
 * operator that links them. generateNum builds each question and onClick passes the tapped
 * operator to checkAnswer. checkAnswer scores the answer, shifts the countdown through changeTimer
 * and schedules either the next question or a retry. A CountDownTimer drives the progress bar as
 * elapsed milliseconds; when it runs out, finishGame either ends the game or offers an extra-time
 * dialog whose reply comes back through onDataPass. Hearts and their refill countdown are kept in
 * PrefsHelper and rebuilt from the time spent away on every resume.
 */
package com.soldanor.brainbooster.games;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import java.util.Random;

/**
 * Serves as the click listener for the four operator buttons and as the receiver of the extra-time
 * dialog's reply.
 */
public class CalculateActivity extends AppCompatActivity implements View.OnClickListener, ExtraTimeFragment.OnDataPass {

    private final static String TAG = "C_TAG";
    private final static int OPERATOR_PLUS = 1;
    private final static int OPERATOR_NEGATIVE = 2;
    private final static int OPERATOR_MULTIPLY = 3;
    private final static int OPERATOR_DIVISION = 4;
    /**
     * Counts wrong answers since the last penalty; every third one removes a correct answer and
     * resets this to 0.
     */
    private int tempWrong;
    /**
     * Lives left, loaded from PrefsHelper in resumeTimeState, capped at 5, and lowered by one for
     * each lost game.
     */
    private int hearts;
    private boolean doubleBackPressed;
    private Random random;
    private Handler handler, handlerWrong;
    private Runnable runnable, runnableWrong;
    private TextView txtNum1, txtNum2, txtSign, txtResult, txtScoreboard, txtGameCoinNo;
    private ProgressBar progressTime;
    private CountDownTimer timer, refreshCounter;
    private int num1, num2, result;
    private Games game;
    private AdView adViewBanner;
    private ImageView imgGradient;
    /**
     * permitClick blocks taps while an answer is being shown; paused records that onPause ran;
     * isFinishing marks the low-time warning (blinking bar and ticking); rewarded marks that extra
     * time was already granted once.
     */
    private boolean permitClick, paused, isFinishing, rewarded;
    /**
     * playTime holds the start timestamp until startEndGameActivity turns it into a duration;
     * wastedTime sums paused spans; lastTime is the moment a running round was paused, or 0.
     */
    private long playTime, wastedTime, lastTime;
    private ObjectAnimator linAnimate;
    private ViewGroup linCalculateNumbers, fLayoutFragment;
    private Animation fadeOutIn;
    /**
     * Milliseconds until the next heart refills, or 0 when no refill is pending.
     */
    private long refreshTime;
    /**
     * Positive divisors of the current dividend; filled by generateNum and emptied by checkAnswer
     * before the next question.
     */
    private List<Integer> divisions = new ArrayList<>();
    private Vibrator vibrator;
    private SoundPool spAnswer, spTicTac, spNextLevel;
    /**
     * streamId is the looping tic-tac stream, which must be kept so it can be stopped later.
     */
    private int streamId, spCorrectId, spWrongId, spTicTacId, spNextLevelId, correctStreamId, wrongStreamId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldanor.brainbooster.games.CalculateActivity");
        super.onCreate(savedInstanceState);
        // inflateView runs before initGame, yet its animation listener reads game; initGame
        // assigns game before the 200 ms fade can end.
        setContentView(R.layout.activity_calculate);
        inflateView();
        if (PrefsHelper.isSoundEnabled()) {
            initialSound();
        }
        initialAd();
        initGame();
    }

    private void inflateView() {
        ImageView imgPlus = (ImageView) findViewById(R.id.imgCalculatePlus);
        imgPlus.setOnClickListener(this);
        ImageView imgNegative = (ImageView) findViewById(R.id.imgCalculateNegative);
        imgNegative.setOnClickListener(this);
        ImageView imgMultiply = (ImageView) findViewById(R.id.imgCalculateMultiply);
        imgMultiply.setOnClickListener(this);
        ImageView imgDivision = (ImageView) findViewById(R.id.imgCalculateDivision);
        imgDivision.setOnClickListener(this);
        progressTime = (ProgressBar) findViewById(R.id.progressToolbarGame);
        imgGradient = (ImageView) findViewById(R.id.imgGradient);
        txtGameCoinNo = (TextView) findViewById(R.id.txtGameCoinNo);
        txtScoreboard = (TextView) findViewById(R.id.txtGameScoreboard);
        adViewBanner = (AdView) findViewById(R.id.adViewBanner);
        linCalculateNumbers = (ViewGroup) findViewById(R.id.linCalculateNumbers);
        fadeOutIn = AnimationUtils.loadAnimation(this, R.anim.fade_out_in);
        txtNum1 = (TextView) findViewById(R.id.txtCalculateNum1);
        txtNum2 = (TextView) findViewById(R.id.txtCalculateNum2);
        txtSign = (TextView) findViewById(R.id.txtCalculateSign);
        txtResult = (TextView) findViewById(R.id.txtCalculateResult);
        // Animation
        ObjectAnimator alphaPlus = ObjectAnimator.ofFloat(imgPlus, "alpha", 0f, 1f);
        alphaPlus.setDuration(200);
        ObjectAnimator alphaNegative = ObjectAnimator.ofFloat(imgNegative, "alpha", 0f, 1f);
        alphaNegative.setDuration(200);
        ObjectAnimator alphaDivision = ObjectAnimator.ofFloat(imgDivision, "alpha", 0f, 1f);
        alphaDivision.setDuration(200);
        ObjectAnimator alphaMultiply = ObjectAnimator.ofFloat(imgMultiply, "alpha", 0f, 1f);
        alphaMultiply.setDuration(200);
        // Plus and division fade in as one set, and minus and multiply as the other; only the
        // second set's end starts the game.
        AnimatorSet animForward = new AnimatorSet();
        AnimatorSet animReverse = new AnimatorSet();
        animForward.playTogether(alphaPlus, alphaDivision);
        animReverse.playTogether(alphaNegative, alphaMultiply);
        animForward.start();
        animReverse.start();
        animReverse.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Start Game, unless onResume has already started it (playTime is then set):
                if (!paused && playTime == 0) {
                    setTimer(game.getGameTime());
                    playTime = System.currentTimeMillis();
                    startGame();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        fLayoutFragment = (ViewGroup) findViewById(R.id.fLayoutExtraTime);
    }

    /**
     * Builds three separate pools, one each for answer feedback, the ticking loop and the level-up
     * chime. They exist only when sound is enabled, so every later use checks for null. Before
     * Lollipop, the legacy constructor is used with at most 5 streams each.
     */
    private void initialSound() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            spAnswer = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .build();
            spCorrectId = spAnswer.load(this, R.raw.correct_3, 1);
            spWrongId = spAnswer.load(this, R.raw.incorrect_2, 1);
            spTicTac = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .build();
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);
            spNextLevel = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .build();
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);
        } else {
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
        // Posted, so the banner request runs after onCreate returns rather than during it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adViewBanner.loadAd(adRequestBanner);
            }
        });
    }

    private void initGame() {
        game = new Games();
        // A win needs 40 correct answers; the scoreboard shows "correct of 40" using the localized
        // "of" string.
        game.setWinnerCoin((short) Games.COIN_CALCULATE);
        game.setWinnerAnswer((short) 40);
        game.setBaseScore((short) 25);
        String text = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
        txtScoreboard.setText(text);
        text = "+" + String.valueOf(game.getWinnerCoin());
        txtGameCoinNo.setText(text);
        linAnimate = ObjectAnimator.ofFloat(linCalculateNumbers, "alpha", 0f, 1f);
        linAnimate.setDuration(150);
        if (PrefsHelper.isVibrateEnabled()) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        random = new Random();
        handler = new Handler();
        // Used after a correct answer: it clears the feedback and builds the next question, and
        // generateNum re-enables taps.
        runnable = new Runnable() {
            @Override
            public void run() {
                txtSign.setText("");
                imgGradient.setVisibility(View.INVISIBLE);
                startGame();
            }
        };
        handlerWrong = new Handler();
        // Used after a wrong answer: it clears the feedback but keeps the same question and
        // re-enables taps.
        runnableWrong = new Runnable() {
            @Override
            public void run() {
                txtSign.setText("");
                imgGradient.setVisibility(View.INVISIBLE);
                permitClick = true;
            }
        };
    }

    /**
     * Rounds up to 5 use numbers 1..10, rounds 6 to 10 use 1..15, and later rounds use 1..20. The
     * level-up sound plays only on entering rounds 6 and 11.
     */
    private void startGame() {
        // Set Game Level
        if (game.getGameRound() <= 5) {
            game.setGameLevel((short) 1);
            generateNum(1, 10);
        } else if (game.getGameRound() >= 6 && game.getGameRound() <= 10) {
            if (spNextLevel != null) {
                if (game.getGameRound() == 6) {
                    spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1f);
                }
            }
            game.setGameLevel((short) 2);
            generateNum(1, 15);
        } else if (game.getGameRound() >= 11) {
            if (spNextLevel != null) {
                if (game.getGameRound() == 11) {
                    spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1f);
                }
            }
            game.setGameLevel((short) 3);
            generateNum(1, 20);
        }
    }

    private void generateNum(int min, int max) {
        // Operator 1..4 picks the operation actually used; each operand is then negated with a
        // one-in-five chance.
        int operator = 1 + random.nextInt(4);
        boolean neg1 = (1 + random.nextInt(5) == 1);
        boolean neg2 = (1 + random.nextInt(5) == 1);
        switch (operator) {
            case OPERATOR_PLUS:
                // min is 1 in every call, so operands are never 0 and the later num1 / num2 in
                // checkAnswer never divides by zero.
                num1 = min + random.nextInt(max - min + 1);
                num2 = min + random.nextInt(max - min + 1);
                if (neg1) num1 *= -1;
                if (neg2) num2 *= -1;
                result = num1 + num2;
                break;
            case OPERATOR_NEGATIVE:
                num1 = min + random.nextInt(max - min + 1);
                num2 = min + random.nextInt(max - min + 1);
                if (neg1) num1 *= -1;
                if (neg2) num2 *= -1;
                result = num1 - num2;
                break;
            case OPERATOR_MULTIPLY:
                // Multiplication ignores max and always draws from min..10, which keeps products
                // small at every level.
                num1 = min + random.nextInt(10 - min + 1);
                num2 = min + random.nextInt(10 - min + 1);
                if (neg1) num1 *= -1;
                if (neg2) num2 *= -1;
                result = num1 * num2;
                break;
            case OPERATOR_DIVISION:
                num1 = min + random.nextInt(max - min + 1);
                Log.i(TAG, "number: " + num1);
                // Collects every divisor of num1 so the quotient is exact. For example, 12 gives
                // 1, 2, 3, 4, 6 and 12; if 4 is picked, the result is 3, or -3 when num1 is
                // negated.
                for (int i = 1; i <= Math.abs(num1); i++) {
                    if (Math.abs(num1) % i == 0) {
                        divisions.add(i);
                        Log.i(TAG, "numbers for division: " + i);
                    }
                }
                // With num1 at least 1, the list always holds at least 1, so this branch always
                // runs.
                if (divisions.size() > 0) {
                    Collections.shuffle(divisions);
                    num2 = divisions.get(0);
                    // Signs are applied after the divisor is chosen, so negation cannot break the
                    // exact division.
                    if (neg1) num1 *= -1;
                    if (neg2) num2 *= -1;
                    result = num1 / num2;
                }
                break;
        }
        txtNum1.setText(String.valueOf(num1));
        txtNum2.setText(String.valueOf(num2));
        txtResult.setText(String.valueOf(result));
        // Fades the numbers back in after checkAnswer faded them out on a correct answer.
        linAnimate.start();
        permitClick = true;
    }

    /**
     * Any operator that reproduces the result is accepted, not only the one generateNum used. For
     * example, 2 and 2 with result 4 accept both + and ×. Division truncates, so 3 and 2 with
     * result 1 accept both − and ÷.
     */
    private void checkAnswer(char sign) {
        boolean isCorrect = false;
        // Blocks further taps until runnable or runnableWrong lets them through again.
        permitClick = false;
        divisions.clear();
        switch (sign) {
            case '+':
                txtSign.setText("+");
                if (num1 + num2 == result) {
                    isCorrect = true;
                }
                break;
            case '-':
                txtSign.setText("-");
                if (num1 - num2 == result) {
                    isCorrect = true;
                }
                break;
            case '*':
                txtSign.setText("×");
                if (num1 * num2 == result) {
                    isCorrect = true;
                }
                break;
            case '/':
                txtSign.setText("÷");
                if (num1 / num2 == result) {
                    isCorrect = true;
                }
                break;
        }
        // Called before the score update so the countdown gains or loses time for this answer at
        // once.
        changeTimer(isCorrect);
        if (isCorrect) {
            game.incCorrectAnswer();
            String text = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
            txtScoreboard.setText(text);
            imgGradient.setImageResource(R.drawable.gradient_correct);
            imgGradient.setVisibility(View.VISIBLE);
            txtSign.setTextColor(Color.parseColor("#aade45"));
            game.setScore();
            if (spAnswer != null) {
                correctStreamId = spAnswer.play(spCorrectId, 0.8f, 0.8f, 1, 0, 1f);
            }
            game.setGameRound((short) (game.getGameRound() + 1));
            // Fades the numbers out over 100 ms after a 100 ms delay, finishing just before the
            // next question appears at 150 ms.
            linCalculateNumbers.animate().alpha(0f).setDuration(100).setStartDelay(100).start();
            // Go to the next question.
            handler.postDelayed(runnable, 150);
        } else {
            // wrong selected item
            imgGradient.setImageResource(R.drawable.gradient_error);
            imgGradient.setVisibility(View.VISIBLE);
            txtSign.setTextColor(Color.parseColor("#ff0404"));
            if (spAnswer != null) {
                wrongStreamId = spAnswer.play(spWrongId, 0.8f, 0.8f, 1, 0, 1f);
            }
            // Example: three wrong answers in a row, or spread out, drop the correct count by one,
            // since tempWrong is not reset by correct answers.
            tempWrong += 1;
            if (tempWrong == 3) {
                game.decCorrectAnswer();
                String text = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
                txtScoreboard.setText(text);
                tempWrong = 0;
            }
            game.incWrongAnswer();
            if (vibrator != null) {
                vibrator.vibrate(game.getVibrateRate());
            }
            handlerWrong.postDelayed(runnableWrong, 150);
        }
    }

    /**
     * The progress bar holds elapsed time, so remaining time is game time minus progress. A
     * correct answer adds TIME_TO_ADD but never exceeds the full game time. A wrong answer
     * subtracts TIME_TO_REDUCE with no lower bound here.
     */
    private void changeTimer(boolean ok) {
        if (ok) {
            // Adding time may lift the bar out of the warning zone, so blinking and ticking stop;
            // onTick restarts them if the bar still lies past the finishing time.
            if (isFinishing) {
                isFinishing = false;
                progressTime.clearAnimation();
                if (spTicTac != null) {
                    spTicTac.stop(streamId);
                }
            }
            // The old timer is cancelled first, or both timers would keep updating the bar.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            long tLeft = game.getGameTime() - progressTime.getProgress() + Games.TIME_TO_ADD;
            if (tLeft > game.getGameTime()) {
                tLeft = game.getGameTime();
            }
            // The new timer's onTick sets progress to game time minus the time left, so the bar
            // continues from where it stood.
            setTimer(tLeft);
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            long tLeft = game.getGameTime() - progressTime.getProgress() - Games.TIME_TO_REDUCE;
            setTimer(tLeft);
        }
    }

    private void finishGame() {
        if (spTicTac != null) {
            spTicTac.stop(streamId);
        }
        boolean isWinner = game.getCorrectAnswer() >= game.getWinnerAnswer();
        // isFinishing() here is the Activity method telling whether the activity is closing, not
        // the isFinishing field. Extra time is offered only once, since rewarded is set after it
        // is granted.
        if (isWinner || rewarded || isFinishing()) {
            startEndGameActivity();
        } else {
            ExtraTimeFragment extraTimeFragment = new ExtraTimeFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fLayoutExtraTime, extraTimeFragment)
                    .addToBackStack("ExtraTime");
            // A normal commit throws once the activity state is saved, so the catch retries with
            // commitAllowingStateLoss.
            try {
                fragmentTransaction.commit();
            } catch (Exception e) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutExtraTime, extraTimeFragment)
                        .addToBackStack("ExtraTime").commitAllowingStateLoss();
                e.printStackTrace();
            }
            fLayoutFragment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Grants extra time after a rewarded dialog. Example: with a game time of 60000 ms and
     * progress 60000 at timeout, tLeft = 0 + 10000 = 10000 ms. The result is capped at the full
     * game time, as in the correct-answer path.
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
        long tLeft = game.getGameTime() - progressTime.getProgress() + 10 * 1000; // 10 sec is added to timer.
        if (tLeft > game.getGameTime()) {
            tLeft = game.getGameTime();
        }
        setTimer(tLeft);
    }

    @Override
    public void onDataPass(boolean hasReward) {
        // Both paths pop the dialog first. Declining ends the game, while accepting resumes the
        // countdown with extra time.
        if (hasReward) {
            rewarded = true;
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
            changeTimer();
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
            startEndGameActivity();
        }
    }

    private void startEndGameActivity() {
        // Turns the start timestamp into active play time. Example: started at T and ended at T +
        // 90000 with 10000 ms paused gives 80000.
        playTime = System.currentTimeMillis() - playTime - wastedTime;
        boolean isWinner = game.getCorrectAnswer() >= game.getWinnerAnswer();
        Intent i = new Intent(CalculateActivity.this, EndGameActivity.class);
        i.putExtra("correct", (int) game.getCorrectAnswer());
        i.putExtra("incorrect", (int) game.getWrongAnswer());
        i.putExtra("playTime", playTime);
        i.putExtra("isWinner", isWinner);
        i.putExtra("score", game.getScore());
        i.putExtra("game", GameItems.CALCULATE);
        if (isWinner) {
            i.putExtra("coin", game.getWinnerCoin());
            CoinEncrypt.addCoin(game.getWinnerCoin());
        } else {
            i.putExtra("coin", 0);
            // A loss spends a heart. A refill countdown starts only if none is pending, so a
            // running one keeps its remaining time.
            PrefsHelper.setHeart(--hearts);
            if (refreshTime == 0) {
                refreshTime = game.getHeartRefreshTime();
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            }
        }
        // finish is called before startActivity so this quiz leaves the back stack while the end
        // screen opens.
        finish();
        startActivity(i);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgCalculatePlus:
                if (permitClick) {
                    view.startAnimation(fadeOutIn);
                    checkAnswer('+');
                }
                break;
            case R.id.imgCalculateNegative:
                if (permitClick) {
                    view.startAnimation(fadeOutIn);
                    checkAnswer('-');
                }
                break;
            case R.id.imgCalculateMultiply:
                if (permitClick) {
                    view.startAnimation(fadeOutIn);
                    checkAnswer('*');
                }
                break;
            case R.id.imgCalculateDivision:
                if (permitClick) {
                    view.startAnimation(fadeOutIn);
                    checkAnswer('/');
                }
                break;
        }
    }

    private void setTimer(long time) {
        // Ticks every 1 ms so the bar moves smoothly; l is the time left, and elapsed time is game
        // time minus l.
        timer = new CountDownTimer(time, 1) {

            @Override
            public void onTick(long l) {
                progressTime.setProgress((int) (game.getGameTime() - l));
                // isFinishing makes the warning start once per entry into the last stretch, not on
                // every tick.
                if (progressTime.getProgress() >= game.getFinishingTime() && !isFinishing) {
                    isFinishing = true;
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                    alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    alphaAnimation.setDuration(900);
                    alphaAnimation.setRepeatCount(Animation.INFINITE);
                    alphaAnimation.setStartOffset(200);
                    progressTime.startAnimation(alphaAnimation);
                    if (spTicTac != null) {
                        // Priority 0 and loop -1 repeat the tic-tac until it is stopped through
                        // streamId.
                        streamId = spTicTac.play(spTicTacId, 0.8f, 0.8f, 0, -1, 1f);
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

    private void setRefreshCounter() {
        // Keeps at most one refill countdown running at a time.
        if (refreshCounter != null) {
            return;
        }
        refreshCounter = new CountDownTimer(refreshTime, 1000) {
            @Override
            public void onTick(long l) {
                // Keeps the remaining time current so saveTimeState can persist it on pause.
                refreshTime = l;
            }

            @Override
            public void onFinish() {
                PrefsHelper.setHeart(++hearts);
                // Refills one heart per period up to 5, then restarts the countdown with a full
                // period while hearts stay below 5.
                if (hearts < 5) {
                    refreshTime = game.getHeartRefreshTime();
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
     * Stores the pause moment and the remaining refill time, then stops the countdown;
     * resumeTimeState rebuilds both from the time away.
     */
    private void saveTimeState() {
        PrefsHelper.setLastTime();
        PrefsHelper.setRefreshTime(refreshTime);
        if (refreshCounter != null) {
            refreshCounter.cancel();
            refreshCounter = null;
            Log.i(TAG, "Timer Paused!");
        }
    }

    private void resumeTimeState() {
        refreshTime = PrefsHelper.getRefreshTime();
        hearts = PrefsHelper.getHeart();
        if (refreshTime == 0 && hearts < 5) {
            refreshTime = game.getHeartRefreshTime();
        }
        // Example with a 600000 ms period, 120000 left, and 900000 away: one whole period adds a
        // heart. The remainder 300000 minus 120000 gives a surplus of 180000, which adds a second
        // heart and leaves 420000 until the next one.
        long awayTime = System.currentTimeMillis() - PrefsHelper.getLastTime();
        hearts += awayTime / game.getHeartRefreshTime();
        if (hearts >= 5) {
            hearts = 5;
            PrefsHelper.setRefreshTime(0);
            refreshTime = 0;
        } else {
            long surplus = awayTime % game.getHeartRefreshTime() - refreshTime;
            if (surplus > 0) {
                hearts++;
                if (hearts < 5) {
                    refreshTime = game.getHeartRefreshTime() - surplus;
                    setRefreshCounter();
                } else {
                    refreshTime = 0;
                    PrefsHelper.setRefreshTime(0);
                }
            } else if (surplus < 0) {
                refreshTime = Math.abs(surplus);
                if (refreshTime > game.getHeartRefreshTime()) {
                    refreshTime = game.getHeartRefreshTime();
                }
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            } else if (surplus == 0) {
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
        Log.i(TAG, "onResume!");
        Log.i(TAG, "Hearts: " + hearts);
        Log.i(TAG, "Refresh Time " + refreshTime);
    }

    @Override
    protected void onPause() {
        paused = true;
        // lastTime is recorded only if a round timer was running, so onResume can tell a paused
        // round from a game that never started.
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
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldanor.brainbooster.games.CalculateActivity");
        // Resumes a paused round with its remaining time and counts the pause as wasted so it is
        // left out of the play time.
        if (lastTime > 0) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            wastedTime += System.currentTimeMillis() - lastTime;
            lastTime = 0;
            setTimer(game.getGameTime() - progressTime.getProgress());
        } else if (paused && playTime == 0) {
            paused = false;
            setTimer(game.getGameTime());
            playTime = System.currentTimeMillis();
            startGame();
        }
        resumeTimeState();
        if (adViewBanner != null) {
            adViewBanner.resume();
        }
        if (spTicTac != null) {
            // onPause stopped the tic-tac loop, so it restarts if the warning was still active.
            if (isFinishing) {
                streamId = spTicTac.play(spTicTacId, 0.8f, 0.8f, 0, -1, 1f);
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (adViewBanner != null) {
            adViewBanner.destroy();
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
        if (spNextLevel != null) {
            spNextLevel.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While the extra-time dialog is showing, Back declines it and ends the game.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            startEndGameActivity();
        } else if (doubleBackPressed) {
            super.onBackPressed();
        } else {
            Toast.makeText(CalculateActivity.this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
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
        AppStartTrace.setLauncherActivityOnStartTime("com.soldanor.brainbooster.games.CalculateActivity");
        super.onStart();
    }
}
