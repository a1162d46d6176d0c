/*
 * Runs a timed tap-in-order number puzzle: startGame fills a square grid with the numbers 1 to n²
 * in shuffled order, and the adapter's click listener accepts only the next number in sequence. A
 * correct tap blanks that cell to 0 and lengthens the countdown, while a wrong tap shakes the cell
 * and shortens it. Finishing a grid increments the round, and startGame enlarges the grid from 3×3
 * up to 7×7 as rounds pass. One CountDownTimer with 1 ms ticks drives the progress bar, whose
 * progress is elapsed game time, so every restart passes game time minus progress as the time
 * left. When time runs out, a lost game may be offered extra time once through ExtraTimeFragment;
 * otherwise EndGameActivity gets the results, a win adds coins and a loss costs a heart. Lifecycle
 * methods suspend and resume the timer, keep paused time out of play time, and persist hearts and
 * the heart refresh countdown through PrefsHelper.
 */
package com.soldanor.brainbooster.games;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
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
import com.soldanor.brainbooster.helper.ItemOffsetDecoration;
import com.soldanor.brainbooster.helper.PrefsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements ExtraTimeFragment.OnDataPass so the extra-time dialog can report through onDataPass
 * whether the user earned the reward.
 */
public class NumberFlowActivity extends AppCompatActivity implements ExtraTimeFragment.OnDataPass {

    private static final String TAG = "NUMBER_FLOW_TAG";

    private ProgressBar progressTime;
    private ImageView imgGradient;
    private TextView txtScoreboard, txtGameCoinNo;
    private AdView adViewBanner;
    private RecyclerView recyclerView;

    //Number of cells per row in the RecyclerView | NumberFlow will increase every two rounds
    private int spanCount;
    //Shake animation for a wrong cell and an animation set for the cells
    private RotateAnimation vibrateAnimation;
    private AnimationSet setCellAnimation;
    //Next number the user has to tap, increased one by one
    private int lastNumber;
    //Numbers shown in the grid, a found number is replaced with 0
    private List<Integer> listNumbers;
    //Model for filling recyclerView, show the number or not
    private NumberAdapter adapter;
    //User screen width
    private int width;
    //Cell size in pixels based on screen width
    private int cellSize;
    //Sp text size base on cell size
    private float textSize;

    /**
     * Set by onPause; together with playTime == 0 it tells onResume to start a game whose delayed
     * start in onCreate was skipped.
     */
    private boolean paused;
    private Handler handler;
    private Runnable runnable;
    /**
     * The one running game countdown, or null while suspended or after it finished.
     */
    private CountDownTimer timer;
    private Games game;
    private Vibrator vibrator;
    /**
     * playTime first holds the start timestamp and becomes the play duration in
     * startEndGameActivity; wastedTime sums the paused milliseconds; lastTime is the pause
     * timestamp, and 0 when no round is suspended.
     */
    private long playTime, wastedTime, lastTime;

    private SoundPool spAnswer, spTicTac, spNextLevel;
    /**
     * Sound ids returned by load and used by play, plus the stream id of the looping tic-tac, kept
     * so it can be stopped.
     */
    private int spCorrectId, spWrongId, spTicTacId, spNextLevelId, streamId;
    /**
     * True while the warning blink and tic-tac run; distinct from the Activity method
     * isFinishing().
     */
    private boolean isFinishing;

    /**
     * hearts is the saved heart count, at most five; refreshTime is the milliseconds until the
     * next heart, 0 when none is pending.
     */
    private int hearts;
    private long refreshTime;
    private CountDownTimer refreshCounter;
    /**
     * Set once extra time is granted, so a second loss ends the game without another offer.
     */
    private boolean rewarded;

    private ViewGroup fLayoutFragment;
    private ScaleAnimation scaleUp, scaleDown;

    /**
     * While the extra-time offer is on the back stack, Back declines it: the fragment is popped
     * and the lost game ends at once. Otherwise the first press only shows a toast and arms
     * doubleBackPressed, and a second press within one second leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            startEndGameActivity();
        } else {
            if (doubleBackPressed) {
                super.onBackPressed();
                return;
            }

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

    /**
     * Set by the first Back press and cleared one second later by the posted runnable.
     */
    private boolean doubleBackPressed;

    @Override
    protected void onStart() {
        // Reports lifecycle times to the Firebase Performance app start trace under this
        // activity's name; onCreate and onResume make the matching calls.
        AppStartTrace.setLauncherActivityOnStartTime("com.soldanor.brainbooster.games.NumberFlowActivity");
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldanor.brainbooster.games.NumberFlowActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_number_flow);

        // Views must be found before initialGame uses them; the sound pools exist only when sound
        // is enabled, so every later play checks them for null.
        inflateView();
        if (PrefsHelper.isSoundEnabled()) initialSound();
        initialAd();
        initialGame();

        // The game starts after one second unless the activity was paused first. In that case
        // onResume starts it through the paused branch (and sets playTime).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // playTime is nonzero once onResume has already started the round, so this guard
                // keeps the game from starting twice.
                if (paused || playTime != 0) return;

                setTimer(game.getGameTime());
                playTime = System.currentTimeMillis();
                startGame();
            }
        }, 1000);
    }

    private void inflateView() {
        progressTime = findViewById(R.id.progressToolbarGame);

        imgGradient = findViewById(R.id.imgGradient);
        txtScoreboard = findViewById(R.id.txtGameScoreboard);
        txtGameCoinNo = findViewById(R.id.txtGameCoinNo);

        adViewBanner = findViewById(R.id.adViewBanner);
        recyclerView = findViewById(R.id.recyclerNumberFlow);

        fLayoutFragment = findViewById(R.id.fLayoutExtraTime);
    }

    private void initialAd() {
        final AdRequest adRequestBanner = new AdRequest.Builder().build();

        // The load is posted to the main looper, so it runs after onCreate has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adViewBanner.loadAd(adRequestBanner);
            }
        });
    }

    private void initialGame() {
        game = new Games();
        // Sets the coin reward, the count of correct taps needed to win (compared in finishGame
        // and startEndGameActivity) and the base score used by Games.
        game.setWinnerCoin((short) Games.COIN_NUMBERS);
        game.setWinnerAnswer((short) 221);
        game.setBaseScore((short) 4);

        String textScore = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
        txtScoreboard.setText(textScore);

        String textCoin = "+" + String.valueOf(game.getWinnerCoin());
        txtGameCoinNo.setText(textCoin);

        // vibrator stays null when vibration is disabled, which skips the vibrate call on wrong
        // taps.
        if (PrefsHelper.isVibrateEnabled())
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // The adapter below gets this same list, so every change made here shows in the grid after
        // a notify call.
        listNumbers = new ArrayList<>();
        lastNumber = 1;

        handler = new Handler();
        // Hides the colour flash shown after each tap; it is posted 150 ms after the tap.
        runnable = new Runnable() {
            @Override
            public void run() {
                imgGradient.setVisibility(View.INVISIBLE);
            }
        };

        // Shakes a wrongly tapped cell by ±3 degrees around its centre, 10 ms per swing, reversed
        // six times, so about 70 ms in all.
        vibrateAnimation = new RotateAnimation(-3f, 3f, Animation.RELATIVE_TO_SELF, 0.5f
                , Animation.RELATIVE_TO_SELF, 0.5f);
        vibrateAnimation.setDuration(10);
        vibrateAnimation.setRepeatMode(Animation.REVERSE);
        vibrateAnimation.setRepeatCount(6);

        // Grows each bound cell from nothing to full size over 150 ms and keeps the end state;
        // used in onBindViewHolder.
        scaleUp = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setDuration(150);
        scaleUp.setFillAfter(true);
        scaleUp.setFillEnabled(true);

        scaleDown = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDown.setDuration(100);
        scaleDown.setFillAfter(true);
        scaleDown.setFillEnabled(true);


        AlphaAnimation alpha = new AlphaAnimation(1, 1);
        alpha.setDuration(1000);
        alpha.setFillEnabled(true);
        alpha.setFillAfter(true);

        TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE, 1, Animation.ABSOLUTE, 1
                , Animation.ABSOLUTE, 1, Animation.ABSOLUTE, -100f);
        translate.setDuration(1000);
        translate.setFillAfter(true);
        translate.setFillEnabled(true);

        setCellAnimation = new AnimationSet(true);
        setCellAnimation.addAnimation(translate);
        setCellAnimation.addAnimation(alpha);
        setCellAnimation.setFillEnabled(true);
        setCellAnimation.setFillAfter(true);

        //Screen width in pixels
        width = getWindowManager().getDefaultDisplay().getWidth();

        // The first grid is 3×3; cellSize and textSize must be set before any holder is created.
        spanCount = 3;
        calculateCellSize();

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        // With no item animator, notifyItemChanged rebinds a cell without a default change
        // animation; the fade is done in onBindViewHolder instead.
        recyclerView.setItemAnimator(null);

        ItemOffsetDecoration itemOffsetDecoration = new ItemOffsetDecoration(this
                , R.dimen.number_flow_item_offset_decoration);
        recyclerView.addItemDecoration(itemOffsetDecoration);

        // Runs only for taps that NumberHolder.onClick lets through, that is, a valid position
        // holding a nonzero number. A match with lastNumber scores and extends the timer; any
        // other number counts as a wrong tap.
        adapter = new NumberAdapter(new ClickListener() {
            @Override
            public void onClickListener(View view, int position) {
                if (listNumbers.get(position) == lastNumber) {
                    game.setScore();
                    game.incCorrectAnswer();

                    String textScore = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
                    txtScoreboard.setText(textScore);

                    changeTimer(true);

                    // 0 marks the cell as found: onBindViewHolder fades it out and onClick ignores
                    // later taps on it.
                    listNumbers.set(position, 0);
                    adapter.notifyItemChanged(position);

                    //Correct sound
                    if (spAnswer != null) spAnswer.play(spCorrectId, 0.8f, 0.8f, 1, 0, 1);
                    imgGradient.setImageResource(R.drawable.gradient_correct);
                    imgGradient.setVisibility(View.VISIBLE);

                    // lastNumber reaches the list size only when the largest number is found, for
                    // example 9 in a 3×3 grid; that ends the round, and startGame builds a grid
                    // sized for the new round.
                    if (lastNumber < listNumbers.size()) {
                        lastNumber++;
                    } else {
                        game.setGameRound((short) (game.getGameRound() + 1));
                        lastNumber = 1;

                        startGame();
                    }
                } else {
                    // A wrong tap shortens the time left but leaves the warning blink and tic-tac
                    // as they are.
                    changeTimer(false);
                    view.startAnimation(vibrateAnimation);

                    //Wrong sound
                    if (spAnswer != null) spAnswer.play(spWrongId, 0.8f, 0.8f, 1, 0, 1);
                    imgGradient.setImageResource(R.drawable.gradient_error);
                    imgGradient.setVisibility(View.VISIBLE);

                    game.incWrongAnswer();
                    if (vibrator != null) vibrator.vibrate(game.getVibrateRate());
                }

                // Every tap, right or wrong, hides the flash after 150 ms.
                handler.postDelayed(runnable, 150);
            }
        }, listNumbers);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Splits four fifths of the screen width, less the spanCount − 1 gaps, among spanCount cells,
     * using integer division. For a 1080 px width, a 16 px gap and spanCount 3: 1080 / 5 * 4 =
     * 864, minus 32 is 832, and / 3 gives 277 px. At density 3 that is about 92.3 sp, and two
     * fifths of it gives a text size of about 36.9 sp.
     */
    private void calculateCellSize() {
        //4/5 width screen - space decorate
        cellSize = (width / 5 * 4 - (int) ((spanCount - 1) * getResources().getDimension(R.dimen.number_flow_item_offset_decoration))) / spanCount;

        //Convert pixels to sp
        textSize = cellSize / getResources().getDisplayMetrics().density;
        //2/5 of cell size
        textSize = textSize / 5 * 2;
    }

    //Need change layout manager span => Need update textSize and adapter
    private void updateCell(int neededSpanCount) {
        // Rounds of the same size keep the current layout manager and cells.
        if (neededSpanCount != spanCount) {
            spanCount = neededSpanCount;
            calculateCellSize();

            // cellSize and textSize are read only when a holder is created, so the grid gets a new
            // layout manager and the adapter is set again to lay the cells out under the new span.
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, spanCount);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Removes the old grid, notifying with spanCount before updateCell can change it. Then it
     * picks grid size and level from the round, refills the list and shuffles it. Rounds up to 1
     * give 3×3, 2–3 give 4×4, 4–5 give 5×5, 6–7 give 6×6 and every later round 7×7; the next-level
     * sound plays only on the first round of each larger size.
     */
    private void startGame() {
        listNumbers.clear();
        adapter.notifyItemRangeRemoved(0, spanCount * spanCount);
        if (recyclerView != null) recyclerView.setAdapter(adapter);

        if (game.getGameRound() <= 1) {
            updateCell(3);
            game.setGameLevel((short) 1);
        } else if ((game.getGameRound() >= 2) && (game.getGameRound() <= 3)) {
            if (spNextLevel != null && game.getGameRound() == 2)
                spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1);

            updateCell(4);
            game.setGameLevel((short) 2);
        } else if ((game.getGameRound() >= 4) && (game.getGameRound() <= 5)) {
            if (spNextLevel != null && game.getGameRound() == 4)
                spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1);

            updateCell(5);
            game.setGameLevel((short) 3);
        } else if ((game.getGameRound() >= 6) && (game.getGameRound() <= 7)) {
            if (spNextLevel != null && game.getGameRound() == 6)
                spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1);

            updateCell(6);
            game.setGameLevel((short) 4);
        } else {
            if (spNextLevel != null && game.getGameRound() == 8)
                spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1);

            updateCell(7);
            game.setGameLevel((short) 5);
        }

        // For spanCount 4 this adds 1 to 16; the required tap order follows these values, not
        // their grid positions.
        for (int i = 1; i <= (spanCount * spanCount); i++) {
            listNumbers.add(i);
        }
        Collections.shuffle(listNumbers);

        adapter.notifyItemRangeInserted(0, listNumbers.size());
    }

    /**
     * Uses three pools so the looping tic-tac, the answer sounds and the level sound are played
     * and stopped separately. Before Lollipop the constructor is used with up to five streams on
     * the music stream; later versions use the builder with media sonification attributes.
     */
    private void initialSound() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            spTicTac = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);

            spAnswer = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spCorrectId = spAnswer.load(this, R.raw.correct_10, 1);
            spWrongId = spAnswer.load(this, R.raw.incorrect_2, 1);

            spNextLevel = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);
        } else {
            AudioAttributes spAttribute = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();

            spAnswer = new SoundPool.Builder().setAudioAttributes(spAttribute).build();
            spCorrectId = spAnswer.load(this, R.raw.correct_10, 1);
            spWrongId = spAnswer.load(this, R.raw.incorrect_2, 1);

            spTicTac = new SoundPool.Builder().setAudioAttributes(spAttribute).build();
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);

            spNextLevel = new SoundPool.Builder().setAudioAttributes(spAttribute).build();
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);
        }
    }

    /**
     * Called from the timer's onFinish. After the tic-tac stops, a lost game that has not been
     * rewarded yet is offered extra time; a win, a second loss or an activity already closing goes
     * straight to EndGameActivity.
     */
    private void finishGame() {
        if (spTicTac != null) spTicTac.stop(streamId);

        boolean isWin = game.getCorrectAnswer() >= game.getWinnerAnswer();

        // isFinishing() here is the Activity method, not the field, so no fragment is added while
        // the activity is closing.
        if (!isWin && !rewarded && !isFinishing()) { //Offer extra time once if the game was lost
            ExtraTimeFragment timeFragment = new ExtraTimeFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction()
                    .replace(R.id.fLayoutExtraTime, timeFragment)
                    .addToBackStack("ExtraTime");

            // commit throws once the activity state is saved; the fallback builds the same
            // transaction and allows state loss so the offer still appears.
            try {
                transaction.commit();
            } catch (Exception e) {
                //Commit failed after state was saved
                fragmentManager.beginTransaction().replace(R.id.fLayoutExtraTime, timeFragment)
                        .addToBackStack("ExtraTime").commitAllowingStateLoss();
                e.printStackTrace();
            }

            // onBackPressed and onDataPass later pop this fragment from the back stack.
            fLayoutFragment.setVisibility(View.VISIBLE);
        } else {
            startEndGameActivity();
        }
    }

    //Adds 10 seconds after the extra time reward
    public void changeTimer() {
        // The added time moves progress back below the finishing mark, so the warning blink and
        // tic-tac end here.
        if (isFinishing) {
            isFinishing = false;
            progressTime.clearAnimation();

            if (spTicTac != null) spTicTac.stop(streamId);
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // The time left is game time minus progress. After onFinish, progress equals game time, so
        // this gives exactly 10000 ms, or the whole game time if that is shorter.
        long newTimer = game.getGameTime() - progressTime.getProgress() + 10000;
        newTimer = newTimer > game.getGameTime() ? game.getGameTime() : newTimer;
        setTimer(newTimer);
    }

    @Override
    public void onDataPass(boolean hasReward) {
        if (hasReward) {
            rewarded = true;

            if (getSupportFragmentManager().getBackStackEntryCount() > 0) getSupportFragmentManager().popBackStack();

            changeTimer();
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) getSupportFragmentManager().popBackStack();

            startEndGameActivity();
        }
    }

    /**
     * Turns playTime from a start timestamp into a duration without paused time, then passes the
     * results to EndGameActivity. A win adds the coin reward through CoinEncrypt; a loss takes a
     * heart and, if no refresh was pending, starts a countdown of one full refresh period.
     */
    public void startEndGameActivity() {
        playTime = (System.currentTimeMillis() - playTime) - wastedTime;
        boolean isWin = game.getCorrectAnswer() >= game.getWinnerAnswer();

        Intent intent = new Intent(this, EndGameActivity.class);
        intent.putExtra("correct", (int) game.getCorrectAnswer());
        intent.putExtra("incorrect", (int) game.getWrongAnswer());
        intent.putExtra("playTime", playTime);
        intent.putExtra("isWinner", isWin);
        intent.putExtra("score", game.getScore());
        intent.putExtra("game", GameItems.NUMBERS);

        if (isWin) { //Get reward
            intent.putExtra("coin", game.getWinnerCoin());
            CoinEncrypt.addCoin(game.getWinnerCoin());
        } else { //Remove heart
            intent.putExtra("coin", 0);
            // hearts was loaded by resumeTimeState in onResume, so it holds the saved count before
            // this loss.
            hearts--;
            PrefsHelper.setHeart(hearts);

            if (refreshTime == 0) {
                refreshTime = game.getHeartRefreshTime();
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            }
        }

        // finish leads to onPause, whose saveTimeState stores refreshTime and cancels the refresh
        // counter started here.
        finish();
        startActivity(intent);
    }

    /**
     * Counts refreshTime down in one-second ticks and keeps the milliseconds left in refreshTime
     * for saveTimeState. Each expiry adds a heart: below five hearts a new counter runs for a full
     * period, and at five the countdown stops with refreshTime 0. The null check allows one
     * counter at a time, which is why onFinish clears refreshCounter before calling this again.
     */
    private void setRefreshCounter() {
        if (refreshCounter != null) return;

        refreshCounter = new CountDownTimer(refreshTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                refreshTime = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                hearts++;
                PrefsHelper.setHeart(hearts);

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
     * Stores the pause timestamp and the time left to the next heart for resumeTimeState, and
     * stops the counter while the activity is paused.
     */
    private void saveTimeState() {
        PrefsHelper.setLastTime();
        PrefsHelper.setRefreshTime(refreshTime);

        if (refreshCounter != null) {
            refreshCounter.cancel();
            refreshCounter = null;
        }
    }

    /* If refreshTime = 0 -> Setting = game.getHeartRefreshTime() only if hearts < 5
     * Minus = last save time and current time
     * If refreshed + hearts >= 5, hearts = 5, refreshTime = 0, don't set timer
     * Else
     * Add heart if it refresh
     * Calculate if surplus time > 0 -> Add more heart
     * Calculate if surplus time < 0 -> Change refreshTime and set timer
     */
    private void resumeTimeState() {
        refreshTime = PrefsHelper.getRefreshTime();
        hearts = PrefsHelper.getHeart();

        // With no countdown pending and fewer than five hearts, the countdown starts from a full
        // refresh period.
        if (refreshTime == 0 && hearts < 5) refreshTime = game.getHeartRefreshTime();

        long minusTime = System.currentTimeMillis() - PrefsHelper.getLastTime();
        // Each whole refresh period spent away adds one heart.
        hearts = hearts + (int) (minusTime / game.getHeartRefreshTime());

        if (hearts >= 5) {
            hearts = 5;
            PrefsHelper.setRefreshTime(0);
            refreshTime = 0;
        } else {
            // minusTime becomes the leftover time away minus the time the next heart still needed.
            // With a 600 s period, 2 hearts, 100 s needed and 250 s away: no whole period passes,
            // and 250 − 100 = 150 > 0, so hearts become 3 and the next heart is 600 − 150 = 450 s
            // away.
            minusTime = minusTime % game.getHeartRefreshTime() - refreshTime;

            if (minusTime > 0) { //Add more hearts
                hearts++;

                if (hearts < 5) {
                    refreshTime = game.getHeartRefreshTime() - minusTime;
                    setRefreshCounter();
                } else {
                    refreshTime = 0;
                    PrefsHelper.setRefreshTime(0);
                }
            } else if (minusTime < 0) {
                // The leftover was too short: the countdown resumes with the difference, for
                // example 100 s needed and 40 s away leaves 60 s, capped at one period.
                refreshTime = Math.abs(minusTime); //Get positive number
                refreshTime = refreshTime > game.getHeartRefreshTime() ? game.getHeartRefreshTime() : refreshTime;
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            } else if (minusTime == 0) {
                // The leftover exactly used up the countdown, so one heart is added and a fresh
                // full period starts if hearts are still below five.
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

    /**
     * Each tick sets progress to game time minus time left, so progress keeps rising across
     * restarts. Once it reaches the finishing time the bar blinks without end and the tic-tac
     * loops; the isFinishing flag makes this start only once per warning phase.
     */
    private void setTimer(long milliSeconds) {
        timer = new CountDownTimer(milliSeconds, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
                progressTime.setProgress((int) (game.getGameTime() - millisUntilFinished));

                if (progressTime.getProgress() >= game.getFinishingTime() && !isFinishing) {
                    isFinishing = true;

                    AlphaAnimation animationFinishing = new AlphaAnimation(1, 0);
                    animationFinishing.setInterpolator(new AccelerateDecelerateInterpolator());
                    animationFinishing.setDuration(900);
                    animationFinishing.setRepeatCount(Animation.INFINITE);
                    animationFinishing.setStartOffset(200);

                    progressTime.startAnimation(animationFinishing);
                    // Loop −1 repeats the tic-tac until stop is called with streamId.
                    if (spTicTac != null)
                        streamId = spTicTac.play(spTicTacId, 0.8f, 0.8f, 0, -1, 1);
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
     * Restarts the countdown after a tap. A correct tap ends the warning phase and adds
     * Games.TIME_TO_ADD, capped at the full game time; a wrong tap subtracts Games.TIME_TO_REDUCE
     * with no lower bound. For a 60000 ms game at progress 58000, a 2000 ms bonus gives 4000 ms.
     */
    private void changeTimer(boolean isCorrect) {
        if (isCorrect) {
            if (isFinishing) {
                isFinishing = false;
                progressTime.clearAnimation();

                if (spTicTac != null) spTicTac.stop(streamId);
            }

            // The old timer is cancelled first so that only one timer drives the progress bar.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            long newTimer = game.getGameTime() - progressTime.getProgress() + Games.TIME_TO_ADD;
            newTimer = newTimer > game.getGameTime() ? game.getGameTime() : newTimer;
            setTimer(newTimer);
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            setTimer(game.getGameTime() - progressTime.getProgress() - Games.TIME_TO_REDUCE);
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldanor.brainbooster.games.NumberFlowActivity");
        // lastTime is set only when onPause stopped a running timer. The pause span goes into
        // wastedTime, and the countdown resumes from the saved progress. Right after onCreate
        // neither branch runs, and the delayed start takes over.
        if (lastTime > 0) { //Continue game
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            wastedTime += System.currentTimeMillis() - lastTime;
            lastTime = 0;
            setTimer(game.getGameTime() - progressTime.getProgress());
        } else if (paused && playTime == 0) { //Start game from beginning
            paused = false;
            setTimer(game.getGameTime());
            playTime = System.currentTimeMillis();
            startGame();
        }

        // Reloads hearts and restarts the refresh counter that onPause cancelled.
        resumeTimeState();

        if (adViewBanner != null) adViewBanner.resume();
        // onPause stopped the tic-tac, so it restarts only if the warning phase is still on.
        if (spTicTac != null && isFinishing)
            streamId = spTicTac.play(spTicTacId, 0.8f, 0.8f, 0, -1, 1);

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops the delayed start in onCreate and marks a game not yet started to start in onResume.
        paused = true;

        // Only a running timer records lastTime, which tells onResume to continue the round.
        if (timer != null) {
            timer.cancel();
            timer = null;

            lastTime = System.currentTimeMillis();
        }

        saveTimeState();

        if (adViewBanner != null) adViewBanner.pause();
        if (spTicTac != null) spTicTac.stop(streamId);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (adViewBanner != null) adViewBanner.destroy();

        // The looping stream is stopped before its pool is released.
        if (spTicTac != null) {
            spTicTac.stop(streamId);
            spTicTac.release();
        }

        if (spAnswer != null) {
            spAnswer.release();
        }

        if (spNextLevel != null) {
            spNextLevel.release();
        }

        super.onDestroy();
    }

    /**
     * Reports a tap on an unfound cell together with its adapter position.
     */
    private interface ClickListener {
        void onClickListener(View view, int position);
    }

    /**
     * Holds the activity's listNumbers itself, so the activity changes the list and then calls the
     * notify methods. As an inner class it reads cellSize, textSize and scaleUp from the activity.
     */
    class NumberAdapter extends RecyclerView.Adapter<NumberAdapter.NumberHolder> {

        private ClickListener clickListener;
        private List<Integer> numbers;

        NumberAdapter(ClickListener clickListener, List<Integer> numbers) {
            this.clickListener = clickListener;
            this.numbers = numbers;
        }

        @Override
        public NumberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell is a square FrameLayout of the current cellSize, built in code without a
            // layout file.
            FrameLayout frame = new FrameLayout(parent.getContext());
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(cellSize, cellSize);
            frame.setLayoutParams(frameParams);

            frame.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext()
                    , R.drawable.filled_white_rectangle_curve));

            return new NumberHolder(frame);
        }

        @Override
        public void onBindViewHolder(NumberHolder holder, int position) {
            //Zero marks a number already found, fade its cell out
            if (numbers.get(position) == 0) {
                // The found cell fades and shrinks in place without leaving its slot, so the
                // positions of the other numbers do not shift.
                holder.frame.animate().alpha(0).setDuration(300).start();
                holder.frame.animate().scaleY(0.8f).setDuration(300).start();
            } else {
                holder.txtCell.setText(String.valueOf(numbers.get(position)));

                // The shared scaleUp animation runs on every cell that is bound with a number.
                holder.frame.startAnimation(scaleUp);
            }

        }

        @Override
        public int getItemCount() {
            return numbers.size();
        }

        class NumberHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private FrameLayout frame;
            private TextView txtCell;

            NumberHolder(View itemView) {
                super(itemView);

                frame = (FrameLayout) itemView;
                txtCell = new TextView(itemView.getContext());
                txtCell.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                txtCell.setTextColor(Color.parseColor("#ff0b8f81"));
                txtCell.setGravity(Gravity.CENTER);
                txtCell.setTypeface(Typeface.DEFAULT_BOLD);

                // textSize is read once per holder here, so it must be computed before holders are
                // created.
                txtCell.setTextSize(textSize);

                frame.addView(txtCell);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                Log.i(TAG, "Position: " + getAdapterPosition());
                // getAdapterPosition() is negative when the holder has no position, and 0 marks a
                // found cell; both taps are dropped before they can count as wrong.
                if (getAdapterPosition() < 0 || listNumbers.get(getAdapterPosition()) <= 0)
                    return;

                clickListener.onClickListener(view, getAdapterPosition());
            }

        }
    }
}
