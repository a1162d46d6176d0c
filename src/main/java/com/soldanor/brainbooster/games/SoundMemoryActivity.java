/*
 * Runs a timed note-memory game: each round plays a random sequence of distinct notes on a
 * seven-key keyboard, and the player must tap the same keys in the same order. startGame picks the
 * sequence and plays its first note. The keys' shared Animation listeners sound each note and
 * chain the rest of playback through playNextNote and runnableNext. onClick collects taps until
 * checkAnswer compares them, adjusts the countdown and schedules the next round. When the
 * countdown ends, finishGame may offer extra time before startEndGameActivity reports results,
 * while hearts refill on a timer that onPause saves and onResume recomputes from the time away.
 */
package com.soldanor.brainbooster.games;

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
import android.text.format.DateUtils;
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

/**
 * Listens to clicks on the seven keys and receives the extra-time dialog's answer through
 * onDataPass.
 */
public class SoundMemoryActivity extends AppCompatActivity implements View.OnClickListener, ExtraTimeFragment.OnDataPass {

    private AdView adViewBanner;
    private Games game;
    private ProgressBar progressTime;
    private CountDownTimer timer;
    private ImageView imgGradient;
    /**
     * Whether the low-time blinking of the progress bar is running; unrelated to the Activity
     * method isFinishing(), which finishGame calls.
     */
    private boolean isFinishing;
    private Handler handler;
    /**
     * Posted 600 ms after each answer to clear the feedback gradient and start the next round
     * while time remains.
     */
    private Runnable runnable;
    private ViewGroup fLayoutFragment;
    private TextView txtGameCoinNo;
    private Vibrator vibrator;
    private TextView txtScoreboard;
    /**
     * Moment onPause cancelled a running countdown; zero when no countdown was interrupted.
     */
    private long lastTime;
    /**
     * Sum of pause durations, subtracted from the reported play time.
     */
    private long wastedTime;
    /**
     * Set once extra time has been granted, so the extra-time dialog is offered at most once per
     * game.
     */
    private boolean rewarded;
    private CountDownTimer refreshCounter;
    /**
     * Milliseconds left until the next heart; zero when no refill is pending.
     */
    private long refreshTime;
    /**
     * Hearts owned, capped at 5 by the refill code.
     */
    private int hearts;
    /**
     * Set by onPause and cleared only in onResume when the game had not yet started.
     */
    private boolean paused;
    /**
     * Indices 0 to 6, reshuffled each round; a round takes the first entries, so a sequence never
     * repeats a note.
     */
    private List<Integer> intRandoms;
    /**
     * One Animation per key, index-aligned with clavier, sp and sId; each sounds its note when it
     * starts.
     */
    private List<Animation> animations;
    private List<Animation> tempAnimations;
    /**
     * The current round's key indices; tempAnimations holds the matching Animation at the same
     * position.
     */
    private List<Integer> tempNumbers;
    /**
     * Set on pause so runnableNext stops advancing playback until onResume clears it.
     */
    private boolean isAnimatorCancel;
    private ImageView note1;
    private ImageView note2;
    private ImageView note3;
    private ImageView note4;
    private ImageView note5;
    private ImageView note6;
    private ImageView note7;
    /**
     * Keys in note order Do to Si; index i plays sp[i] and shows the i-th note image.
     */
    private ViewGroup[] clavier;
    /**
     * Key indices tapped in the current round, in tap order.
     */
    private List<Integer> userInputs;
    /**
     * Position of the next sequence note to play; playback has reached the last note once it
     * equals tempNumbers.size().
     */
    private int pointer;
    private Handler handlerNext;
    private Runnable runnableNext;
    /**
     * Sound IDs from load, each valid only in the SoundPool at the same index of sp.
     */
    private int[] sId;
    private SoundPool[] sp;
    private boolean doubleBackPressed;
    /**
     * Start timestamp of play, zero until the game starts; startEndGameActivity turns it into a
     * duration.
     */
    private long playTime;
    private static final String TAG = "SM_TAG";
    /**
     * Gap in milliseconds between the end of one played note and the start of the next.
     */
    private static final int HANDLER_NEXT_DELAY = 180;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reports this activity's creation time to Firebase Performance's app-start trace.
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldanor.brainbooster.games.SoundMemoryActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_memory);

        // Pools are created before anything can start a key animation, whose listeners index sp
        // and sId.
        initialSound();

        // Views must be found before initialGame writes the scoreboard and coin texts into them.
        inflateView();

        initialAd();

        initialGame();

        // Play starts after one second. If the activity was paused first, onResume starts the game
        // instead (playTime is set once it has).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!paused && playTime == 0) {

                    setTimer(game.getGameTime());

                    playTime = System.currentTimeMillis();

                    startGame();
                }
            }
        }, 1000);
    }

    private void inflateView() {

        adViewBanner = (AdView) findViewById(R.id.adViewSMBanner);

        progressTime = (ProgressBar) findViewById(R.id.progressToolbarGame);

        imgGradient = (ImageView) findViewById(R.id.imgGradient);

        txtGameCoinNo = (TextView) findViewById(R.id.txtGameCoinNo);

        txtScoreboard = (TextView) findViewById(R.id.txtGameScoreboard);

        // Order matters: onClick, the animations and the sound pools all address keys by this
        // index.
        clavier = new ViewGroup[]{(ViewGroup) findViewById(R.id.frmSMDo),
                                  (ViewGroup) findViewById(R.id.frmSMRe),
                                  (ViewGroup) findViewById(R.id.frmSMMi),
                                  (ViewGroup) findViewById(R.id.frmSMFa),
                                  (ViewGroup) findViewById(R.id.frmSMSol),
                                  (ViewGroup) findViewById(R.id.frmSMLa),
                                  (ViewGroup) findViewById(R.id.frmSMSi)};

        note1 = (ImageView) findViewById(R.id.imgSMNote1);
        note2 = (ImageView) findViewById(R.id.imgSMNote2);
        note3 = (ImageView) findViewById(R.id.imgSMNote3);
        note4 = (ImageView) findViewById(R.id.imgSMNote4);
        note5 = (ImageView) findViewById(R.id.imgSMNote5);
        note6 = (ImageView) findViewById(R.id.imgSMNote6);
        note7 = (ImageView) findViewById(R.id.imgSMNote7);

        // Keys start disabled, so taps are ignored until a sequence has been played.
        for (ViewGroup frm : clavier) {

            frm.setEnabled(false);

            frm.setOnClickListener(this);
        }

        fLayoutFragment = (ViewGroup) findViewById(R.id.fLayoutExtraTime);
    }

    /**
     * Sets up the win condition, scoreboard, shuffle pool and both playback callbacks; runs before
     * any round.
     */
    private void initialGame() {

        game = new Games();

        game.setWinnerCoin((short) Games.COIN_SOUND_MEMORY);

        // Twenty correct sequences win, as checked in finishGame and startEndGameActivity.
        game.setWinnerAnswer((short) 20);

        game.setBaseScore((short) 25);

        // Builds a pattern such as "0 of 20", with the localized word placed between the two
        // counts.
        String s = "%d " + getResources().getString(R.string.of) + " %d";

        String txt = String.format(s, game.getCorrectAnswer(), game.getWinnerAnswer());

        txtScoreboard.setText(txt);

        txt = "+" + String.valueOf(game.getWinnerCoin());

        txtGameCoinNo.setText(txt);

        // With vibration off, vibrator stays null and checkAnswer skips the buzz.
        if (PrefsHelper.isVibrateEnabled()) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }

        intRandoms = new ArrayList<>();

        for (int i = 0; i < 7; i++) {

            intRandoms.add(i);
        }

        animations = new ArrayList<>();

        tempAnimations = new ArrayList<>();

        tempNumbers = new ArrayList<>();

        userInputs = new ArrayList<>();

        initialAnimators();

        handlerNext = new Handler();

        // Plays the sequence note at pointer and advances it; each note's end posts this again
        // through playNextNote.
        runnableNext = new Runnable() {

            @Override
            public void run() {

                // Skipped while paused; onResume reposts this runnable.
                if (pointer < tempNumbers.size() && !isAnimatorCancel) {

                    clavier[tempNumbers.get(pointer)].startAnimation(tempAnimations.get(pointer));

                    pointer++;
                }

                // Keys open as soon as the last note starts, so the player may tap while it still
                // sounds.
                if (pointer == tempNumbers.size()) {

                    for (ViewGroup frm : clavier) {

                        frm.setEnabled(true);
                    }
                }
            }
        };

        handler = new Handler();

        // A full progress bar means the countdown has already run out, so no new round starts.
        runnable = new Runnable() {

            @Override
            public void run() {

                imgGradient.setVisibility(View.INVISIBLE);

                if (progressTime.getProgress() < game.getGameTime()) {

                    startGame();
                }
            }
        };
    }

    /**
     * Builds seven identical key animations that differ only in the note image and sound they use;
     * each ends by asking playNextNote to continue playback.
     */
    private void initialAnimators() {

        Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.scale_y_clavier);

        anim1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                note1.setVisibility(View.VISIBLE);

                // Both channels at 0.9 volume, priority 1, no loop, normal rate.
                sp[0].play(sId[0], 0.9f, 0.9f, 1, 0, 1f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                note1.setVisibility(View.INVISIBLE);

                // Also runs after a tap, where playNextNote finds the keys enabled and does
                // nothing.
                playNextNote();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.scale_y_clavier);

        anim2.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                note2.setVisibility(View.VISIBLE);

                sp[1].play(sId[1], 0.9f, 0.9f, 1, 0, 1f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                note2.setVisibility(View.INVISIBLE);

                playNextNote();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation anim3 = AnimationUtils.loadAnimation(this, R.anim.scale_y_clavier);

        anim3.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                note3.setVisibility(View.VISIBLE);

                sp[2].play(sId[2], 0.9f, 0.9f, 1, 0, 1f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                note3.setVisibility(View.INVISIBLE);

                playNextNote();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation anim4 = AnimationUtils.loadAnimation(this, R.anim.scale_y_clavier);

        anim4.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                note4.setVisibility(View.VISIBLE);

                sp[3].play(sId[3], 0.9f, 0.9f, 1, 0, 1f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                note4.setVisibility(View.INVISIBLE);

                playNextNote();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation anim5 = AnimationUtils.loadAnimation(this, R.anim.scale_y_clavier);

        anim5.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                note5.setVisibility(View.VISIBLE);

                sp[4].play(sId[4], 0.9f, 0.9f, 1, 0, 1f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                note5.setVisibility(View.INVISIBLE);

                playNextNote();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation anim6 = AnimationUtils.loadAnimation(this, R.anim.scale_y_clavier);

        anim6.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                note6.setVisibility(View.VISIBLE);

                sp[5].play(sId[5], 0.9f, 0.9f, 1, 0, 1f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                note6.setVisibility(View.INVISIBLE);

                playNextNote();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation anim7 = AnimationUtils.loadAnimation(this, R.anim.scale_y_clavier);

        anim7.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                note7.setVisibility(View.VISIBLE);

                sp[6].play(sId[6], 0.9f, 0.9f, 1, 0, 1f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                note7.setVisibility(View.INVISIBLE);

                playNextNote();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Insertion order ties each animation to the key and pool of the same index.
        animations.add(anim1);
        animations.add(anim2);
        animations.add(anim3);
        animations.add(anim4);
        animations.add(anim5);
        animations.add(anim6);
        animations.add(anim7);
    }

    private void playNextNote() {

        // All keys are enabled and disabled together, so the first key's state tells whether the
        // sequence is still being played back. The pointer check keeps the end of the player's
        // last tap, after checkAnswer closed the keys, from reopening them during the feedback.
        if (!clavier[0].isEnabled() && pointer < tempNumbers.size()) {

            handlerNext.postDelayed(runnableNext, HANDLER_NEXT_DELAY);
        }
    }

    /**
     * Creates one SoundPool per note, each holding a single sample, so sId[i] is always played on
     * sp[i].
     */
    private void initialSound() {

        int[] rId = new int[]{R.raw.do_note,
                              R.raw.re_note,
                              R.raw.mi_note,
                              R.raw.fa_note,
                              R.raw.sol_note,
                              R.raw.la_note,
                              R.raw.si_note};

        sId = new int[rId.length];

        sp = new SoundPool[rId.length];

        for (int i = 0; i < rId.length; i++) {

            // API 21 and later use the builder with media attributes; older versions use the
            // legacy constructor with up to 5 streams on the music stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build();

                sp[i] = new SoundPool.Builder()
                        .setAudioAttributes(audioAttributes)
                        .build();

                // load returns at once and decodes in the background; the returned ID is what play
                // needs.
                sId[i] = sp[i].load(this, rId[i], 1);

            } else {

                sp[i] = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

                sId[i] = sp[i].load(this, rId[i], 1);
            }
        }
    }

    private void initialAd() {

        final AdRequest adRequestBanner = new AdRequest.Builder().build();

        // Posting defers the request until the current main-thread work, including onCreate, has
        // completed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                adViewBanner.loadAd(adRequestBanner);
            }
        });
    }

    /**
     * Starts a round: picks the sequence for the current round, locks the keys and plays the first
     * note directly, which is why pointer starts at 1.
     */
    private void startGame() {

        pointer = 1;

        clearArray();

        Collections.shuffle(intRandoms);

        for (ViewGroup frm : clavier) {

            frm.setEnabled(false);
        }

        // Rounds 6 to 8 keep this default of 4. The other lengths are 2 up to round 2, 3 for
        // rounds 3 to 5, 5 for 9 to 11, 6 for 12 to 14 and 7 from 15 on; for example, round 10
        // sets level 4 and plays 5 notes.
        int length = 4;

        if (game.getGameRound() <= 2) {

            game.setGameLevel((short) 1);

            length = 2;

        } else if (game.getGameRound() >= 3 && game.getGameRound() <= 5) {

            game.setGameLevel((short) 2);

            length = 3;

        } else if (game.getGameRound() >= 6 && game.getGameRound() <= 8) {

            game.setGameLevel((short) 3);

        } else if (game.getGameRound() >= 9 && game.getGameRound() <= 11) {

            game.setGameLevel((short) 4);

            length = 5;

        } else if (game.getGameRound() >= 12 && game.getGameRound() <= 14) {

            game.setGameLevel((short) 5);

            length = 6;

        } else {

            game.setGameLevel((short) 6);

            length = 7;
        }

        // Takes the first length entries of the shuffled list, so notes are distinct; length never
        // exceeds 7, the list size.
        for (int i = 0; i < length; i++) {

            tempNumbers.add(intRandoms.get(i));

            tempAnimations.add(animations.get(intRandoms.get(i)));
        }

        // Uses the same Animation object that tempAnimations holds at position 0.
        clavier[tempNumbers.get(0)].startAnimation(animations.get(tempNumbers.get(0)));
    }

    /**
     * Resets the round's sequence and taps; the size checks only skip clearing empty lists.
     */
    private void clearArray() {

        if (tempNumbers.size() > 0) {

            tempNumbers.clear();
        }

        if (tempAnimations.size() > 0) {

            tempAnimations.clear();
        }

        if (userInputs.size() > 0) {

            userInputs.clear();
        }
    }

    /**
     * Runs when the tap count reaches the sequence length, so both lists are the same size here.
     */
    private void checkAnswer() {

        for (ViewGroup frm : clavier) {

            frm.setEnabled(false);
        }

        boolean isCorrect = true;

        // Stops at the first mismatch; tap order counts, not just which keys were pressed.
        for (int i = 0; i < tempNumbers.size(); i++) {

            if (!userInputs.get(i).equals(tempNumbers.get(i))) {

                isCorrect = false;

                break;
            }
        }

        // A correct answer adds time and a wrong one removes it, before the score is updated.
        changeTimer(isCorrect);

        if (isCorrect) {

            game.incCorrectAnswer();

            String s = "%d " + getResources().getString(R.string.of) + " %d";

            String str = String.format(s, game.getCorrectAnswer(), game.getWinnerAnswer());

            txtScoreboard.setText(str);

            game.setScore();

            imgGradient.setImageResource(R.drawable.gradient_correct);

            imgGradient.setVisibility(View.VISIBLE);

            // Only a correct answer advances the round, so after a mistake the next sequence has
            // the same length.
            game.setGameRound((short) (game.getGameRound() + 1));

        } else {

            imgGradient.setImageResource(R.drawable.gradient_error);

            imgGradient.setVisibility(View.VISIBLE);

            game.incWrongAnswer();

            if (vibrator != null) {

                vibrator.vibrate(game.getVibrateRate());
            }
        }

        // Leaves 600 ms for the feedback gradient before runnable starts the next round.
        handler.postDelayed(runnable, 600);
    }

    /**
     * Starts a countdown of time ms that ticks every millisecond; progress is drawn as the part of
     * the full game time used, so a restarted timer continues the bar where it was.
     */
    private void setTimer(long time) {

        timer = new CountDownTimer(time, 1) {

            @Override
            public void onTick(long l) {

                // With a game time of 60000 ms and a timer started at 45000 ms, a tick with 44000
                // ms left sets progress to 16000.
                progressTime.setProgress((int) (game.getGameTime() - l));

                // Once progress reaches the finishing threshold the bar starts blinking;
                // isFinishing keeps this from starting twice.
                if (progressTime.getProgress() >= game.getFinishingTime() && !isFinishing) {

                    isFinishing = true;

                    AlphaAnimation anim = new AlphaAnimation(1, 0);

                    anim.setInterpolator(new AccelerateDecelerateInterpolator());

                    anim.setDuration(900);

                    anim.setRepeatCount(Animation.INFINITE);

                    anim.setStartOffset(200);

                    progressTime.startAnimation(anim);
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
     * Restarts the countdown from the bar's current progress, adding Games.TIME_TO_ADD for a
     * correct answer or removing Games.TIME_TO_REDUCE for a wrong one.
     */
    private void changeTimer(boolean isCorrect) {

        if (isCorrect) {

            if (isFinishing) {

                isFinishing = false;

                progressTime.clearAnimation();
            }

            if (timer != null) {

                timer.cancel();

                timer = null;
            }

            long newTime = game.getGameTime() - progressTime.getProgress() + Games.TIME_TO_ADD;

            // Capped so the remaining time never exceeds the full game time.
            newTime = newTime > game.getGameTime() ? game.getGameTime() : newTime;

            setTimer(newTime);

        } else {

            if (timer != null) {

                timer.cancel();

                timer = null;
            }

            // No floor here: if the penalty uses up what is left, the new timer calls finishGame
            // at once. Blinking keeps running because isFinishing is left unchanged.
            long newTime = game.getGameTime() - progressTime.getProgress() - Games.TIME_TO_REDUCE;

            setTimer(newTime);
        }
    }

    /**
     * Starts the heart refill countdown for refreshTime ms unless one is already running; each
     * tick keeps refreshTime current so onPause can save it.
     */
    private void setRefreshCounter() {

        if (refreshCounter != null) {

            return;
        }

        Log.i(TAG, "Counter started!");

        refreshCounter = new CountDownTimer(refreshTime, DateUtils.SECOND_IN_MILLIS) {

            @Override
            public void onTick(long l) {

                refreshTime = l;

                Log.i(TAG, "Time: " + refreshTime / 1000);
            }

            @Override
            public void onFinish() {

                // Each finished countdown adds a heart and persists it; below 5 hearts, it chains
                // another full period by clearing refreshCounter and calling setRefreshCounter
                // again.
                PrefsHelper.setHeart(++hearts);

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

                // Persisted on both paths, so a stored zero means no refill is pending.
                PrefsHelper.setRefreshTime(refreshTime);

                Log.i(TAG, "Counter finished!");

                Log.i(TAG, "Heart: " + hearts + "   Refresh Time: " + refreshTime);
            }
        }.start();
    }

    /**
     * Records the moment of leaving and the remaining refill time, then stops the counter;
     * resumeTimeState later measures the time away against these.
     */
    private void saveTimeState() {

        PrefsHelper.setLastTime();

        PrefsHelper.setRefreshTime(refreshTime);

        if (refreshCounter != null) {

            refreshCounter.cancel();

            refreshCounter = null;
        }

    }

    /**
     * Recomputes hearts after an absence: each full refill period away adds a heart, and the
     * leftover time is weighed against the pending refreshTime to decide whether one more heart is
     * due and how long the next takes.
     */
    private void resumeTimeState() {

        refreshTime = PrefsHelper.getRefreshTime();

        hearts = PrefsHelper.getHeart();

        // With fewer than 5 hearts and no pending time, a full period is assumed.
        if (refreshTime == 0 && hearts < 5) {

            refreshTime = game.getHeartRefreshTime();
        }

        long awayTime = System.currentTimeMillis() - PrefsHelper.getLastTime();

        // For example, with a 600000 ms period, 1500000 ms away and 200000 ms pending: n is 2, and
        // the leftover 300000 minus 200000 gives 100000, so a third heart is added and the next
        // comes in 500000 ms.
        int n = (int) (awayTime / game.getHeartRefreshTime());

        hearts += n;

        if (hearts >= 5) {

            hearts = 5;

            PrefsHelper.setRefreshTime(0);

            refreshTime = 0;

        } else {

            awayTime = (awayTime % game.getHeartRefreshTime()) - refreshTime;

            // Positive: the pending heart came due during the leftover time, by that many ms.
            if (awayTime > 0) {

                hearts += 1;

                if (hearts < 5) {

                    refreshTime = game.getHeartRefreshTime() - awayTime;

                    setRefreshCounter();

                } else {

                    refreshTime = 0;

                    PrefsHelper.setRefreshTime(0);
                }

            } else if (awayTime < 0) {

                // Negative: the pending heart is still |awayTime| ms away, capped at one period.
                refreshTime = Math.abs(awayTime);

                if (refreshTime > game.getHeartRefreshTime()) {

                    refreshTime = game.getHeartRefreshTime();
                }

                PrefsHelper.setRefreshTime(refreshTime);

                setRefreshCounter();

            } else if (awayTime == 0) {

                // Exactly due: add the heart and start a fresh period.
                hearts += 1;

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

        // Persisted on every path, including the capped one.
        PrefsHelper.setHeart(hearts);
    }

    /**
     * Called when the countdown runs out: a losing player who has not yet had extra time gets the
     * extra-time dialog, and everyone else goes to the results screen.
     */
    private void finishGame() {

        boolean isWinner = game.getCorrectAnswer() >= game.getWinnerAnswer();

        // isFinishing() here is the Activity method, true once finish() was called, not the
        // blinking flag of the same name.
        if (!isWinner && !rewarded && !isFinishing()) {

            ExtraTimeFragment fragment = new ExtraTimeFragment();

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fLayoutExtraTime, fragment).addToBackStack("ExtraTime");

            // commit throws once the activity state has been saved; the fallback commits anyway,
            // accepting that the transaction can be lost if the state is restored.
            try {

                fragmentTransaction.commit();

            } catch (Exception e) {

                getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutExtraTime, fragment)
                        .addToBackStack("ExtraTime").commitAllowingStateLoss();

                e.printStackTrace();
            }

            fLayoutFragment.setVisibility(View.VISIBLE);

        } else {

            startEndGameActivity();
        }
    }

    /**
     * Grants the rewarded extra time: 10000 ms on top of what is left, capped at the full game
     * time, and stops the blinking. After a finished countdown the bar is full, so the new timer
     * runs 10000 ms, or the game time if that is shorter.
     */
    public void changeTimer() {

        if (isFinishing) {

            isFinishing = false;

            progressTime.clearAnimation();
        }

        if (timer != null) {

            timer.cancel();

            timer = null;
        }

        long newTime = game.getGameTime() - progressTime.getProgress() + 10000;

        newTime = newTime > game.getGameTime() ? game.getGameTime() : newTime;

        setTimer(newTime);
    }

    /**
     * Receives the dialog's result: a reward closes it, starts a fresh round and restarts the
     * countdown with extra time, while a refusal closes it and shows the results.
     */
    @Override
    public void onDataPass(boolean reward) {

        if (reward) {

            rewarded = true;

            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

                getSupportFragmentManager().popBackStack();
            }

            // Round, score and counts carry on; only the sequence is new.
            startGame();

            changeTimer();

        } else {

            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

                getSupportFragmentManager().popBackStack();
            }

            startEndGameActivity();
        }
    }

    /**
     * Reports the game to EndGameActivity and closes this one; only here are coins paid or a heart
     * spent.
     */
    private void startEndGameActivity() {

        // Converts the start timestamp into active play time; for example, 90000 ms since the
        // start with 10000 ms paused gives 80000.
        playTime = System.currentTimeMillis() - playTime - wastedTime;

        boolean isWinner = game.getCorrectAnswer() >= game.getWinnerAnswer();

        Intent intent = new Intent(SoundMemoryActivity.this, EndGameActivity.class);

        intent.putExtra("correct", (int) game.getCorrectAnswer());

        intent.putExtra("incorrect", (int) game.getWrongAnswer());

        intent.putExtra("playTime", playTime);

        intent.putExtra("isWinner", isWinner);

        intent.putExtra("score", game.getScore());

        intent.putExtra("game", GameItems.SOUND_MEMORY);

        if (isWinner) {

            intent.putExtra("coin", game.getWinnerCoin());

            CoinEncrypt.addCoin(game.getWinnerCoin());

        } else {

            intent.putExtra("coin", 0);

            // A loss costs a heart; the refill counter starts only when none was pending, so an
            // active refill keeps its remaining time.
            PrefsHelper.setHeart(--hearts);

            if (refreshTime == 0) {

                refreshTime = game.getHeartRefreshTime();

                PrefsHelper.setRefreshTime(refreshTime);

                setRefreshCounter();
            }
        }

        // finish() leads to onPause, whose saveTimeState persists and stops the refill counter
        // just started.
        SoundMemoryActivity.this.finish();

        startActivity(intent);
    }

    /**
     * Stops the game countdown and notes when it stopped, saves the heart refill state and halts
     * sequence playback.
     */
    @Override
    protected void onPause() {

        paused = true;

        if (timer != null) {

            timer.cancel();

            timer = null;

            // Set only when a countdown was actually running, which tells onResume to restart it.
            lastTime = System.currentTimeMillis();
        }

        saveTimeState();

        isAnimatorCancel = true;

        if (adViewBanner != null) {

            adViewBanner.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldanor.brainbooster.games.SoundMemoryActivity");

        // A countdown interrupted by onPause restarts with the time left on the bar, and the pause
        // length is added to wastedTime.
        if (lastTime > 0) {

            if (timer != null) {

                timer.cancel();

                timer = null;
            }

            wastedTime += System.currentTimeMillis() - lastTime;

            lastTime = 0;

            setTimer(game.getGameTime() - progressTime.getProgress());

        } else if (paused && playTime == 0) {

            // Reached when the activity was paused before onCreate's delayed start ran, so the
            // game starts here instead.
            paused = false;

            setTimer(game.getGameTime());

            playTime = System.currentTimeMillis();

            startGame();
        }

        // Hearts are recomputed on every resume from the time saved in onPause.
        resumeTimeState();

        // Playback interrupted by a pause resumes 500 ms after returning. The flag is cleared even
        // when the whole sequence had started, or the next round would stop after its first note.
        if (tempNumbers != null && isAnimatorCancel) {

            isAnimatorCancel = false;

            if (pointer < tempNumbers.size()) {

                handlerNext.postDelayed(runnableNext, 500);
            }
        }

        if (adViewBanner != null) {

            adViewBanner.resume();
        }

        super.onResume();
    }

    /**
     * Stops the countdown, pending playback and the ad, then releases every SoundPool; errors
     * while releasing are only logged. The refill counter has already been stopped by onPause.
     */
    @Override
    protected void onDestroy() {

        if (timer != null) {

            timer.cancel();

            timer = null;
        }

        if (adViewBanner != null) {

            adViewBanner.destroy();
        }

        if (handlerNext != null) {

            handlerNext.removeCallbacks(runnableNext);
        }

        try {

            for (int i = 0; i < sp.length; i++) {

                sp[i].stop(sId[i]);

                sp[i].release();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * While the extra-time dialog is on the back stack, Back declines it and ends the game.
     * Otherwise the first press shows a hint, and a second press within 1000 ms leaves the
     * activity.
     */
    @Override
    public void onBackPressed() {

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

            getSupportFragmentManager().popBackStack();

            startEndGameActivity();

        } else if (doubleBackPressed) {

            super.onBackPressed();

        } else {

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
     * Each key animates and sounds its note and records its index, and the tap that reaches the
     * sequence length triggers checkAnswer. Keys are disabled outside the input phase, so clicks
     * arrive only while the player answers.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.frmSMDo:

                clavier[0].startAnimation(animations.get(0));

                userInputs.add(0);

                if (userInputs.size() == tempNumbers.size()) {

                    checkAnswer();
                }

                break;

            case R.id.frmSMFa:

                clavier[3].startAnimation(animations.get(3));

                userInputs.add(3);

                if (userInputs.size() == tempNumbers.size()) {

                    checkAnswer();
                }

                break;

            case R.id.frmSMLa:

                clavier[5].startAnimation(animations.get(5));

                userInputs.add(5);

                if (userInputs.size() == tempNumbers.size()) {

                    checkAnswer();
                }

                break;

            case R.id.frmSMMi:

                clavier[2].startAnimation(animations.get(2));

                userInputs.add(2);

                if (userInputs.size() == tempNumbers.size()) {

                    checkAnswer();
                }

                break;

            case R.id.frmSMRe:

                clavier[1].startAnimation(animations.get(1));

                userInputs.add(1);

                if (userInputs.size() == tempNumbers.size()) {

                    checkAnswer();
                }

                break;

            case R.id.frmSMSi:

                clavier[6].startAnimation(animations.get(6));

                userInputs.add(6);

                if (userInputs.size() == tempNumbers.size()) {

                    checkAnswer();
                }

                break;

            case R.id.frmSMSol:

                clavier[4].startAnimation(animations.get(4));

                userInputs.add(4);

                if (userInputs.size() == tempNumbers.size()) {

                    checkAnswer();
                }

                break;
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldanor.brainbooster.games.SoundMemoryActivity");
        super.onStart();
    }
}
