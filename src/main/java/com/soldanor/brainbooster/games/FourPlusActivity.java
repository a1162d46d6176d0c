/*
 * Runs a timed mental-addition game with a running score and a limited number of hearts. Each
 * round shows sixteen numbers around four rotating images, sums eight of them into sum, and offers
 * four answer buttons with exactly one holding that sum. A CountDownTimer drives a progress bar:
 * correct answers add time and advance the round, wrong answers remove time, and every second miss
 * takes one point off the correct count. When time runs out, a failed game first offers an
 * ExtraTimeFragment whose answer returns through onDataPass; otherwise EndGameActivity starts with
 * the results. Alongside, a heart count stored through PrefsHelper drops on a loss and refills
 * through a second countdown that is saved in onPause and rebuilt from idle time in onResume.
 */
package com.soldanor.brainbooster.games;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.soldanor.brainbooster.helper.AnimationHelper;
import com.soldanor.brainbooster.helper.CoinEncrypt;
import com.soldanor.brainbooster.helper.GameItems;
import com.soldanor.brainbooster.helper.Games;
import com.soldanor.brainbooster.helper.PrefsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The touch listener gives the answer buttons their press feedback, the click listener checks the
 * answer, and OnDataPass receives the player's choice from the extra-time dialog.
 */
public class FourPlusActivity extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener,ExtraTimeFragment.OnDataPass {
    /**
     * Filled by generateNumbers and hidden all at once by animateFourPlus; the index order, not
     * the layout order, decides which cells count toward sum.
     */
    private TextView[] txtNumbers;
    private TextView txtAnswer1, txtAnswer2, txtAnswer3, txtAnswer4;
    private ImageView imgFourPlus1, imgFourPlus2, imgFourPlus3, imgFourPlus4, imgGradient;
    private TextView txtScoreboard;
    private AdView adViewBanner;
    private Random random;
    /**
     * Four candidate answers rebuilt by initialAnswer each round: three near misses plus sum,
     * shuffled before being written to the buttons.
     */
    private List<Integer> listAnswers;
    private Animation rotateFourPlus;
    /**
     * Used to clear a wrong answer's red highlight and gradient 100 ms after the miss.
     */
    private Handler handlerWrong;
    private Runnable runnableWrong;
    /**
     * The isFinishing field is set while the low-time warning is active and is distinct from the
     * inherited isFinishing() method called in finishGame; paused blocks the delayed first start,
     * and rewarded records that extra time was already granted once.
     */
    private boolean isFinishing, paused, rewarded;
    private TextView txtGameCoinNo;
    private ViewGroup fLayoutFragment;
    private ValueAnimator.AnimatorUpdateListener answerUpdateListener;
    private Animator.AnimatorListener answerListener;
    private Vibrator vibrator;
    /**
     * tempWrong counts misses toward the two-miss penalty and is never reset by a correct answer;
     * sum is the value the correct button must show; streamId is the looping tic-tac stream that
     * must be stopped later.
     */
    private int tempWrong, sum, streamId, hearts;
    private Games game;
    private SoundPool spTicTac, spCorrect, spWrong, spNextLevel, spRotateWooden;
    private int spTicTacId, spCorrectId, spWrongId, spNextLevelId, spRotateWoodenId, correctStreamId, wrongStreamId;
    /**
     * playTime first holds the start timestamp and is turned into an active duration in
     * startEndGameActivity; wastedTime sums paused milliseconds; lastTime marks when a running
     * round was paused; refreshTime is the milliseconds left until the next heart, 0 when no
     * refill is pending.
     */
    private long playTime, wastedTime, lastTime,refreshTime;
    private ProgressBar progressTime;
    private CountDownTimer timer;
    /**
     * Null whenever no heart refill is counting down; setRefreshCounter relies on this to keep
     * only one counter alive.
     */
    private CountDownTimer refreshCounter=null;
    private boolean doubleBackPressed;
    private static final String TAG="FP_TAG";

    /**
     * Views must be bound first because initialAd and initialGame write into them right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnCreateTime("com.soldanor.brainbooster.games.FourPlusActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_four_plus);
        inflateView();
        // Without sound enabled every SoundPool field stays null, which is why each play and stop
        // call below is guarded by a null check.
        if (PrefsHelper.isSoundEnabled()) {
            initialSound();
        }
        initialAd();
        initialGame();
    }

    private void inflateView() {
        TextView txtFourPlus1Num1 = (TextView) findViewById(R.id.txtFourPlus1Num1);
        TextView txtFourPlus1Num2 = (TextView) findViewById(R.id.txtFourPlus1Num2);
        TextView txtFourPlus1Num3 = (TextView) findViewById(R.id.txtFourPlus1Num3);
        TextView txtFourPlus1Num4 = (TextView) findViewById(R.id.txtFourPlus1Num4);
        TextView txtFourPlus2Num1 = (TextView) findViewById(R.id.txtFourPlus2Num1);
        TextView txtFourPlus2Num2 = (TextView) findViewById(R.id.txtFourPlus2Num2);
        TextView txtFourPlus2Num3 = (TextView) findViewById(R.id.txtFourPlus2Num3);
        TextView txtFourPlus2Num4 = (TextView) findViewById(R.id.txtFourPlus2Num4);
        TextView txtFourPlus3Num1 = (TextView) findViewById(R.id.txtFourPlus3Num1);
        TextView txtFourPlus3Num2 = (TextView) findViewById(R.id.txtFourPlus3Num2);
        TextView txtFourPlus3Num3 = (TextView) findViewById(R.id.txtFourPlus3Num3);
        TextView txtFourPlus3Num4 = (TextView) findViewById(R.id.txtFourPlus3Num4);
        TextView txtFourPlus4Num1 = (TextView) findViewById(R.id.txtFourPlus4Num1);
        TextView txtFourPlus4Num2 = (TextView) findViewById(R.id.txtFourPlus4Num2);
        TextView txtFourPlus4Num3 = (TextView) findViewById(R.id.txtFourPlus4Num3);
        TextView txtFourPlus4Num4 = (TextView) findViewById(R.id.txtFourPlus4Num4);

        // The first eight cells are the ones summed up; the last eight are distractors.
        txtNumbers = new TextView[]{txtFourPlus1Num2, txtFourPlus1Num3,
                txtFourPlus2Num3, txtFourPlus2Num4, txtFourPlus3Num1, txtFourPlus3Num2, txtFourPlus4Num1,
                txtFourPlus4Num4, txtFourPlus1Num1, txtFourPlus1Num4, txtFourPlus2Num1,
                txtFourPlus2Num2, txtFourPlus3Num3, txtFourPlus3Num4, txtFourPlus4Num2, txtFourPlus4Num3};
        imgFourPlus1 = (ImageView) findViewById(R.id.imgFourPlusBlue);
        imgFourPlus2 = (ImageView) findViewById(R.id.imgFourPlusRed);
        imgFourPlus3 = (ImageView) findViewById(R.id.imgFourPlusPurple);
        imgFourPlus4 = (ImageView) findViewById(R.id.imgFourPlusYellow);
        txtAnswer1 = (TextView) findViewById(R.id.txtFourPlusAnswer1);
        // onTouch returns false, so the click that follows the press animation still reaches
        // onClick.
        txtAnswer1.setOnTouchListener(this);
        txtAnswer1.setOnClickListener(this);
        txtAnswer2 = (TextView) findViewById(R.id.txtFourPlusAnswer2);
        txtAnswer2.setOnTouchListener(this);
        txtAnswer2.setOnClickListener(this);
        txtAnswer3 = (TextView) findViewById(R.id.txtFourPlusAnswer3);
        txtAnswer3.setOnTouchListener(this);
        txtAnswer3.setOnClickListener(this);
        txtAnswer4 = (TextView) findViewById(R.id.txtFourPlusAnswer4);
        txtAnswer4.setOnTouchListener(this);
        txtAnswer4.setOnClickListener(this);
        progressTime = (ProgressBar) findViewById(R.id.progressToolbarGame);
        imgGradient = (ImageView) findViewById(R.id.imgGradient);
        txtGameCoinNo = (TextView) findViewById(R.id.txtGameCoinNo);
        txtScoreboard = (TextView) findViewById(R.id.txtGameScoreboard);
        adViewBanner = (AdView) findViewById(R.id.adViewFPBanner);
        // One Animation object is shared by all four images, so the listener set on it in
        // startGame serves every rotation.
        rotateFourPlus = AnimationUtils.loadAnimation(this, R.anim.rotate_four_plus);
        // Container for the extra-time dialog; finishGame makes it visible when the fragment is
        // added.
        fLayoutFragment=(ViewGroup)findViewById(R.id.fLayoutExtraTime);

    }

    /**
     * Each sound gets its own pool, so stopping one stream id never touches another sound; API 21
     * and above use the builder with media attributes, older versions use the legacy constructor
     * with up to five streams.
     */
    private void initialSound() {
        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            spCorrect = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
            spCorrectId = spCorrect.load(this, R.raw.correct_3, 1);
            spWrong = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
            spWrongId = spWrong.load(this, R.raw.incorrect_2, 1);
            spTicTac = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);
            spRotateWooden = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
            spRotateWoodenId = spRotateWooden.load(this, R.raw.rotate_wooden, 1);
            spNextLevel = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);
        } else {
            spCorrect = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spCorrectId = spCorrect.load(this, R.raw.correct_3, 1);
            spWrong = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spWrongId = spWrong.load(this, R.raw.incorrect_2, 1);
            spTicTac = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);
            spRotateWooden = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spRotateWoodenId = spRotateWooden.load(this, R.raw.rotate_wooden, 1);
            spNextLevel = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);
        }
    }

    private void initialAd() {
        final AdRequest adRequestBanner = new AdRequest.Builder().build();
        // The banner request is posted to the main thread's queue so loading begins after the
        // current setup work has run.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adViewBanner.loadAd(adRequestBanner);
            }
        });
    }

    /**
     * Sets the win rules first (10 correct answers needed, base score 30, COIN_FOUR_PLUS coins as
     * reward) because the scoreboard and coin labels read them immediately.
     */
    private void initialGame() {
        game = new Games();
        game.setWinnerCoin((short) Games.COIN_FOUR_PLUS);
        game.setWinnerAnswer((short) 10);
        game.setBaseScore((short) 30);
        // The scoreboard reads as the correct count, the localized "of" word, then the target;
        // with 3 correct it would show 3 followed by that word and 10.
        String f = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
        txtScoreboard.setText(f);
        f = "+" + String.valueOf(game.getWinnerCoin());
        txtGameCoinNo.setText(f);
        if (PrefsHelper.isVibrateEnabled()) {
            // Vibration is wired only when the preference is on; checkAnswer skips vibrating while
            // this stays null.
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        listAnswers = new ArrayList<>();
        random = new Random();
        handlerWrong = new Handler();
        // Returns the board to its neutral look after a miss: gradient hidden and all four buttons
        // back to gray.
        runnableWrong = new Runnable() {
            @Override
            public void run() {
                imgGradient.setVisibility(View.INVISIBLE);
                txtAnswer1.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_answer_gray));
                txtAnswer2.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_answer_gray));
                txtAnswer3.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_answer_gray));
                txtAnswer4.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_answer_gray));

            }
        };
        // Shared by fadeAnswer; applies the animated pixel size to all four answer texts so they
        // shrink together.
        answerUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                txtAnswer1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) valueAnimator.getAnimatedValue());
                txtAnswer2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) valueAnimator.getAnimatedValue());
                txtAnswer3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) valueAnimator.getAnimatedValue());
                txtAnswer4.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) valueAnimator.getAnimatedValue());
            }
        };
        // Only onAnimationEnd acts: once the answers have faded, the green highlight and the
        // correct gradient are cleared before the next round appears.
        answerListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                imgGradient.setVisibility(View.INVISIBLE);
                txtAnswer1.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_answer_gray));
                txtAnswer2.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_answer_gray));
                txtAnswer3.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_answer_gray));
                txtAnswer4.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_answer_gray));
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
        // The first round starts after a 1000 ms delay. If the activity is paused before then,
        // onResume starts it instead (and sets playTime).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Together with the matching branch in onResume, this guarantees the timer and
                // first round start once, whichever fires first.
                if(!paused && playTime == 0){
                    setTimer(game.getGameTime());
                    playTime = System.currentTimeMillis();
                    startGame();}
            }
        }, 1000);

    }

    /**
     * The button text is always an integer written by initialAnswer, so parsing it cannot fail
     * during normal play.
     */
    private void checkAnswer(TextView textView) {
        if (Integer.parseInt(textView.getText().toString()) == sum) {
            // The time bonus is computed from the bar's current progress, before the next round's
            // animations begin.
            changeTimer(true);
            // The round is advanced before animateFourPlus, because the rotation's end calls
            // randomNumbers, which reads this new round to pick the level.
            game.setGameRound((short) (game.getGameRound() + 1));
            // All buttons stay disabled until showAnswerAnimation finishes, so a quick second tap
            // cannot score the same round twice.
            txtAnswer1.setEnabled(false);
            txtAnswer2.setEnabled(false);
            txtAnswer3.setEnabled(false);
            txtAnswer4.setEnabled(false);
            textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_answer_green));
            fadeAnswer();
            animateFourPlus();
            game.incCorrectAnswer();
            String f = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
            txtScoreboard.setText(f);
            game.setScore();
            if (spCorrect != null) {
                correctStreamId = spCorrect.play(spCorrectId, 0.8f, 0.8f, 1, 0, 1.0f);
            }
            imgGradient.setImageResource(R.drawable.gradient_correct);
            imgGradient.setVisibility(View.VISIBLE);
        } else {
            // A miss costs time but leaves the round unchanged; the same numbers stay on screen
            // for another try.
            changeTimer(false);
            tempWrong = tempWrong + 1;

            // Every second miss undoes one correct answer, counted across rounds; for example, 4
            // correct followed by two misses shows 3, and tempWrong starts counting again from 0.
            if (tempWrong == 2) {
                game.decCorrectAnswer();
                String f = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
                txtScoreboard.setText(f);
                tempWrong = 0;
            }
            // runnableWrong resets the red button and the error gradient 100 ms later, so the
            // feedback is only a short flash.
            handlerWrong.postDelayed(runnableWrong, 100);
            txtAnswer1.setEnabled(true);
            txtAnswer2.setEnabled(true);
            txtAnswer3.setEnabled(true);
            txtAnswer4.setEnabled(true);
            if (spWrong != null) {
                wrongStreamId = spWrong.play(spWrongId, 0.8f, 0.8f, 1, 0, 1.0f);
            }
            imgGradient.setImageResource(R.drawable.gradient_error);
            imgGradient.setVisibility(View.VISIBLE);
            if (vibrator != null) {
                vibrator.vibrate(game.getVibrateRate());
            }
            textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_answer_red));
            game.incWrongAnswer();
        }

    }

    /**
     * Called from the timer's onFinish; the tic-tac loop is stopped first because it would
     * otherwise keep playing behind the dialog or the end screen.
     */
    private void finishGame() {
        if (spTicTac != null) {
            spTicTac.stop(streamId);
        }
        boolean passed = game.getCorrectAnswer() >= game.getWinnerAnswer();
        // The extra-time offer appears at most once per game, only on a loss, and only while the
        // activity is not already closing.
        if (!passed&&!rewarded&&!isFinishing()) {
            ExtraTimeFragment extraTimeFragment=new ExtraTimeFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fLayoutExtraTime, extraTimeFragment).addToBackStack("ExtraTime");
            // commit() throws once the activity's state has been saved, so the same fragment is
            // added again with commitAllowingStateLoss instead.
            try {
                transaction.commit();
            }catch(Exception e){
                getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutExtraTime, extraTimeFragment)
                        .addToBackStack("ExtraTime").commitAllowingStateLoss();
                e.printStackTrace();
            }
            fLayoutFragment.setVisibility(View.VISIBLE);
        }else{ startEndGameActivity();}
    }
    /**
     * Called after the player accepts extra time: the warning is stopped, and remaining time
     * becomes what is left plus 10000 ms, capped at the full game time. Right after onFinish the
     * bar sits at the full game time, so the new timer runs 10000 ms and the bar jumps back by
     * that amount.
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

        long timeLeft = (game.getGameTime() - progressTime.getProgress()) + 10000;
        if (timeLeft > game.getGameTime()) {
            timeLeft = game.getGameTime();
        }
        setTimer(timeLeft);
    }

    /**
     * True means extra time was granted: rewarded makes the next timeout go straight to the end
     * screen, the dialog is popped, and the timer restarts. False pops the dialog and ends the
     * game.
     */
    @Override
    public void onDataPass(boolean data) {
        if(data){
            rewarded=true;
            if(getSupportFragmentManager().getBackStackEntryCount()>0){
              getSupportFragmentManager().popBackStack();
            }
            changeTimer();



        }else{
            if(getSupportFragmentManager().getBackStackEntryCount()>0){
                getSupportFragmentManager().popBackStack();}
                startEndGameActivity();
        }
    }

    /**
     * playTime becomes the active play length: now minus the start stamp minus paused time; for
     * example, a start at 1000 with now at 61000 and 5000 ms paused gives 55000.
     */
    private void startEndGameActivity() {
        playTime = System.currentTimeMillis() - playTime - wastedTime;
        boolean isWinner = game.getCorrectAnswer() >= game.getWinnerAnswer();
        Intent intent = new Intent(FourPlusActivity.this, EndGameActivity.class);
        intent.putExtra("correct", (int) game.getCorrectAnswer());
        intent.putExtra("incorrect", (int) game.getWrongAnswer());
        intent.putExtra("playTime", playTime);
        intent.putExtra("isWinner", isWinner);
        intent.putExtra("score", game.getScore());
        intent.putExtra("game", GameItems.FOUR_PLUS);
        // Coins are credited through CoinEncrypt only on a win; a loss reports 0 coins.
        if (isWinner) {
            intent.putExtra("coin", game.getWinnerCoin());
            CoinEncrypt.addCoin(game.getWinnerCoin());

        } else {
            intent.putExtra("coin", 0);
           // A loss costs one heart, saved right away; if no refill was pending, a full refill
           // period starts so the lost heart can come back.
           --hearts;
            PrefsHelper.setHeart(hearts);
            if(refreshTime==0){
                refreshTime=game.getHeartRefreshTime();
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            }
        }
        // finish() runs before the end screen starts, so back navigation from EndGameActivity does
        // not return to this finished game.
        finish();
        startActivity(intent);
    }

    /**
     * Shrinks the answer text from its current pixel size to 0 over 300 ms; answerListener then
     * clears the highlights.
     */
    private void fadeAnswer() {
        ValueAnimator fadeAnim = ValueAnimator.ofInt((int) txtAnswer1.getTextSize(), 0);
        fadeAnim.setDuration(300);
        fadeAnim.addUpdateListener(answerUpdateListener);
        fadeAnim.addListener(answerListener);
        fadeAnim.start();
    }

    /**
     * Grows the answer text from 0 to the dimension size; the buttons are enabled again only when
     * the growth ends, so a round cannot be answered while it is still appearing.
     */
    private void showAnswerAnimation() {
        ValueAnimator animator = ValueAnimator.ofInt(0, (int) getResources().getDimension(R.dimen.four_plus_answer_text_size));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                txtAnswer1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) valueAnimator.getAnimatedValue());
                txtAnswer2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) valueAnimator.getAnimatedValue());
                txtAnswer3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) valueAnimator.getAnimatedValue());
                txtAnswer4.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) valueAnimator.getAnimatedValue());
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                txtAnswer1.setEnabled(true);
                txtAnswer2.setEnabled(true);
                txtAnswer3.setEnabled(true);
                txtAnswer4.setEnabled(true);

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    @Override
    public void onClick(View view) {
        // Only the four answer ids are handled; any other view is ignored.
        switch (view.getId()) {
            case R.id.txtFourPlusAnswer1: {
                checkAnswer(txtAnswer1);
                break;
            }
            case R.id.txtFourPlusAnswer2: {
                checkAnswer(txtAnswer2);
                break;
            }
            case R.id.txtFourPlusAnswer3: {
                checkAnswer(txtAnswer3);
                break;
            }
            case R.id.txtFourPlusAnswer4: {
                checkAnswer(txtAnswer4);
                break;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only press and release are animated; returning false lets the click listener still run.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AnimationHelper.downButtonSmall(view);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            AnimationHelper.upButton(view);
        }
        return false;
    }

    /**
     * The first easyCount of the eight summed cells get 1 to 9, the rest get valLow to valHigh
     * inclusive. At level 2 (6 easy, 10 to 20) the sum ranges from 6 + 20 = 26 up to 54 + 40 = 94.
     * At level 1 every summed cell is easy, so valLow and valHigh are never read.
     */
    private void generateNumbers(int easyCount, int valLow, int valHigh) {
        int temp = 0;
        sum = 0;
        for (int i = 0; i < 8; i++) {
            if (i < easyCount) {
                temp = random.nextInt(9) + 1;
            } else {
                temp = random.nextInt(valHigh - valLow + 1) + valLow;
            }
            txtNumbers[i].setText(String.valueOf(temp));
            AnimationHelper.fourPlusNumShow(txtNumbers[i]);
            sum += temp;
        }
        // Distractor cells get 1 to 30 and are never added to sum.
        for (int j = 8; j < 16; j++) {
            temp = random.nextInt(30) + 1;
            txtNumbers[j].setText(String.valueOf(temp));
            AnimationHelper.fourPlusNumShow(txtNumbers[j]);
        }
    }

    /**
     * Rounds 1 to 3 are level 1, rounds 4 to 6 level 2, and round 7 onward level 3 with five easy
     * cells and three from 21 to 30. The next-level sound plays only on the first round of levels
     * 2 and 3.
     */
    private void randomNumbers() {
        if (game.getGameRound() <= 3) {
            game.setGameLevel((short) 1);
            generateNumbers(8, 0, 0);
        } else if (game.getGameRound() >= 4 && game.getGameRound() <= 6) {
            if (spNextLevel != null) {
                if (game.getGameRound() == 4) {
                    spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1.0f);
                }

            }
            game.setGameLevel((short) 2);
            generateNumbers(6, 10, 20);
        } else if (game.getGameRound() >= 7) {
            if (spNextLevel != null) {
                if (game.getGameRound() == 7) {
                    spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1.0f);
                }

            }
            game.setGameLevel((short) 3);
            generateNumbers(5, 21, 30);
        }

    }

    /**
     * Each pattern adds three values within 3 of sum that differ from sum and from each other, so
     * exactly one button matches. With sum 40 and pattern 1 the buttons show 41, 39, 38 and 40 in
     * shuffled order.
     */
    private void initialAnswer() {
        listAnswers.clear();
        switch (random.nextInt(4) + 1) {
            case 1: {
                listAnswers.add(sum + 1);
                listAnswers.add(sum - 1);
                listAnswers.add(sum - 2);
                break;
            }
            case 2: {
                listAnswers.add(sum + 1);
                listAnswers.add(sum + 2);
                listAnswers.add(sum + 3);
                break;
            }
            case 3: {
                listAnswers.add(sum + 1);
                listAnswers.add(sum - 1);
                listAnswers.add(sum + 2);
                break;
            }
            case 4: {
                listAnswers.add(sum - 1);
                listAnswers.add(sum - 2);
                listAnswers.add(sum - 3);
                break;
            }
        }
        // The correct value is added after the distractors and everything is shuffled, so its
        // button position is random.
        listAnswers.add(sum);
        Collections.shuffle(listAnswers);
        txtAnswer1.setText(String.valueOf(listAnswers.get(0)));
        txtAnswer2.setText(String.valueOf(listAnswers.get(1)));
        txtAnswer3.setText(String.valueOf(listAnswers.get(2)));
        txtAnswer4.setText(String.valueOf(listAnswers.get(3)));
        // Buttons stay disabled until this grow animation ends.
        showAnswerAnimation();
    }

    /**
     * The cells go transparent almost at once (1 ms) so old numbers vanish before the images turn;
     * the new numbers arrive from the rotation's end listener set in startGame.
     */
    private void animateFourPlus() {
        for (int i = 0; i < 16; i++) {
            txtNumbers[i].animate().alpha(0f).setDuration(1).start();
        }
        imgFourPlus1.startAnimation(rotateFourPlus);
        imgFourPlus2.startAnimation(rotateFourPlus);
        imgFourPlus3.startAnimation(rotateFourPlus);
        imgFourPlus4.startAnimation(rotateFourPlus);
    }

    private void startGame() {
        // This listener is set once but fires after every rotation, including those started by
        // correct answers, so each rotation produces the next round. randomNumbers must run before
        // initialAnswer because initialAnswer reads the sum it sets.
        rotateFourPlus.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (spRotateWooden != null) {
                    spRotateWooden.play(spRotateWoodenId, 0.8f, 0.8f, 0, 0, 1.0f);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                randomNumbers();
                initialAnswer();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animateFourPlus();

    }

    /**
     * Progress is the full game time minus the time remaining, so a timer started with less than
     * the full time resumes the bar where it was; for example, setTimer(gameTime - progress) keeps
     * the bar unchanged.
     */
    private void setTimer(final long time) {
        // A 1 ms tick keeps the bar smooth; real tick spacing depends on how quickly the main
        // thread handles messages.
        timer = new CountDownTimer(time, 1) {
            @Override
            public void onTick(long timer) {
                progressTime.setProgress((int) (game.getGameTime() - timer));

                // The isFinishing guard makes the warning start only once: an endlessly blinking
                // bar plus a tic-tac sound looping with -1, stopped only by an explicit stop on
                // streamId.
                if (progressTime.getProgress() >= game.getFinishingTime() && !isFinishing) {
                    isFinishing = true;
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnimation.setDuration(500);
                    alphaAnimation.setRepeatCount(Animation.INFINITE);
                    progressTime.startAnimation(alphaAnimation);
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
     * A correct answer clears the warning and adds TIME_TO_ADD, capped at the full game time. A
     * miss subtracts TIME_TO_REDUCE with no lower cap and leaves any active warning running.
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
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            long timeLeft = (game.getGameTime() - progressTime.getProgress()) + Games.TIME_TO_ADD;
            if (timeLeft > game.getGameTime()) {
                timeLeft = game.getGameTime();
            }
            setTimer(timeLeft);
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            setTimer(game.getGameTime() - progressTime.getProgress() - Games.TIME_TO_REDUCE);
        }
    }
    /**
     * The early return keeps one refill counter at a time. Each 1 s tick stores what is left in
     * refreshTime so saveTimeState can persist it.
     */
    private void setRefreshCounter(){
        if(refreshCounter!=null){
            return;
        }
        Log.i(TAG,"Counter started!");
        refreshCounter=new CountDownTimer(refreshTime,1000) {
            @Override
            public void onTick(long l) {
                refreshTime=l;
                Log.i(TAG,"Time: "+refreshTime/1000);
            }

            @Override
            public void onFinish() {
                // A heart is added and saved; below five, another full period is chained. The
                // finished counter is cleared to null first, otherwise the guard at the top would
                // block the chained call.
                PrefsHelper.setHeart(hearts+=1);
                if(hearts<5){
                    refreshTime=game.getHeartRefreshTime();
                    refreshCounter.cancel();
                    refreshCounter=null;
                    setRefreshCounter();
                }else{
                    refreshTime=0;
                    refreshCounter.cancel();
                    refreshCounter=null;}
                PrefsHelper.setRefreshTime(refreshTime);
                Log.i(TAG,"Counter finished!");
                Log.i(TAG,"Heart: "+hearts+"   Refresh Time: "+refreshTime);

            }
        };
        refreshCounter.start();
    }
    /**
     * Stores the pause moment that resumeTimeState later subtracts from the current time, together
     * with the remaining refill time, then stops the counter so it does not tick while the
     * activity is away.
     */
    private void saveTimeState(){
        PrefsHelper.setLastTime();
        PrefsHelper.setRefreshTime(refreshTime);
        if(refreshCounter!=null){
            refreshCounter.cancel();
            refreshCounter=null;
            Log.i(TAG,"Timer Paused!");
        }
    }
    /**
     * Rebuilds hearts from time spent away: each full refresh period grants a heart, then the
     * leftover is compared with the saved refreshTime. With a 600000 ms period, 200000 ms left at
     * pause and 900000 ms away: one heart from the full period, leftover 300000, timeToHeart
     * 100000, so another heart and 500000 ms to the next. With 100000 ms away, timeToHeart is
     * -100000 and the counter resumes with 100000 ms.
     */
    private void resumeTimeState(){
        refreshTime=PrefsHelper.getRefreshTime();
        hearts=PrefsHelper.getHeart();
        // When no refill was pending but hearts are below five, a full period is assumed before
        // the idle time is applied.
        if(refreshTime==0&&hearts<5){
            refreshTime=game.getHeartRefreshTime();
        }
        long lastTime=PrefsHelper.getLastTime();
        long idleTime=System.currentTimeMillis()-lastTime;
       hearts+=idleTime/game.getHeartRefreshTime();
        // Hearts are capped at five; at the cap no refill is pending, so refreshTime is cleared.
        if(hearts>=5){
            hearts=5;
            PrefsHelper.setRefreshTime(0);
            refreshTime=0;
        }else{
           long timeToHeart=idleTime%game.getHeartRefreshTime()-refreshTime;
            if(timeToHeart>0){
                hearts+=1;
                if(hearts<5){
                    refreshTime=game.getHeartRefreshTime()-timeToHeart;
                    setRefreshCounter();
                }else{
                    refreshTime=0;
                    PrefsHelper.setRefreshTime(0);
                }
            }else if(timeToHeart<0){
                refreshTime=Math.abs(timeToHeart);
                if(refreshTime>game.getHeartRefreshTime()){
                    refreshTime=game.getHeartRefreshTime();
                }
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            }else if(timeToHeart==0){
                hearts+=1;
                if(hearts<5){
                    refreshTime=game.getHeartRefreshTime();
                    PrefsHelper.setRefreshTime(refreshTime);
                    setRefreshCounter();
                }else{
                    refreshTime=0;
                    PrefsHelper.setRefreshTime(0);
                }
            }
        }
        PrefsHelper.setHeart(hearts);
    }
    /**
     * lastTime is recorded only while a round's timer runs, so onResume can tell a paused round
     * from a game whose first round has not started yet.
     */
    @Override
    protected void onPause() {
        paused=true;
        if (timer != null) {
            timer.cancel();
            timer = null;
            lastTime = System.currentTimeMillis();
        }
        saveTimeState();
        if (adViewBanner != null) {
            adViewBanner.pause();
        }
        // Only these three sounds are stopped; the tic-tac loop is restarted in onResume if the
        // warning is still active.
        if (spTicTac != null) {
            spTicTac.stop(streamId);
        }
        if (spCorrect != null) {
            spCorrect.stop(correctStreamId);
        }
        if (spWrong != null) {
            spWrong.stop(wrongStreamId);
        }
        super.onPause();
    }

    /**
     * A paused round adds its away time to wastedTime and resumes the timer from the bar's
     * position. A game paused before its delayed start begins here instead. On first launch
     * neither branch runs and the delayed start in initialGame takes over.
     */
    @Override
    protected void onResume() {
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnResumeTime("com.soldanor.brainbooster.games.FourPlusActivity");
        if (lastTime > 0) {
            if (timer != null) {
                timer.cancel();
                timer = null;

            }
            wastedTime += System.currentTimeMillis() - lastTime;
            lastTime = 0;
            setTimer(game.getGameTime() - progressTime.getProgress());
        }else if(paused && playTime == 0){
            paused=false;
            setTimer(game.getGameTime());
            playTime = System.currentTimeMillis();
            startGame();
        }
        // Heart state is rebuilt on every resume, not only after a pause during play.
        resumeTimeState();
        if (adViewBanner != null) {
            adViewBanner.resume();
        }
        if (spTicTac != null) {
            if (isFinishing) {
                streamId = spTicTac.play(spTicTacId, 0.8f, 0.8f, 0, -1, 1.0f);
            }
        }

        super.onResume();
    }

    /**
     * Cancelling the game timer here keeps its onFinish from starting the end screen after the
     * activity is gone. The pools are released because each keeps native audio resources.
     */
    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        if (spTicTac != null) {
            spTicTac.stop(streamId);
            spTicTac.release();
        }
        if (spCorrect != null) {
            spCorrect.stop(correctStreamId);
            spCorrect.release();
        }
        if (spWrong != null) {
            spWrong.stop(wrongStreamId);
            spWrong.release();
        }
        if (adViewBanner != null) {
            adViewBanner.destroy();
        }

        if (spRotateWooden != null) {
            spRotateWooden.release();
        }

        if (spNextLevel != null) {
            spNextLevel.release();
        }

        super.onDestroy();
    }
    /**
     * While the extra-time dialog is on the back stack, back declines it and ends the game.
     * Otherwise a second back press within 1000 ms is needed to leave.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            startEndGameActivity();
        }else{
            if (doubleBackPressed) {
                super.onBackPressed();
            } else {
                Toast.makeText(FourPlusActivity.this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
                doubleBackPressed = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            doubleBackPressed = false;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, 1000);
            }

        }
    }
    @Override
    protected void onStart() {
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnStartTime("com.soldanor.brainbooster.games.FourPlusActivity");
        super.onStart();
    }
}
