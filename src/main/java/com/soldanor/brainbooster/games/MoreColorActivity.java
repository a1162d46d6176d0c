/*
 * Runs a timed colour-counting game: each round fills a square grid with two or three colours, and
 * the player must tap a cell of the colour that has the most cells. The layout is three-quarters
 * of the screen width wide. Round results feed a shared countdown: a right tap adds time and
 * builds the next grid through a chain of cell and grid animations, and a wrong tap takes time
 * off. When the countdown runs out, the game either offers extra time through ExtraTimeFragment or
 * opens EndGameActivity with the results. Lost games spend a heart. Hearts refill on a countdown
 * whose state is stored through PrefsHelper across pause and resume.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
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
 * Receives the extra-time answer from ExtraTimeFragment through onDataPass.
 */
public class MoreColorActivity extends AppCompatActivity implements ExtraTimeFragment.OnDataPass {
    private static final String TAG = "MORE_COLOR_TAG";
    private RecyclerView recyclerMoreColor;
    private ItemOffsetDecoration itemDecoration;
    /**
     * Pool of four colours, shuffled every round; the first numberOfColors entries after the
     * shuffle become that round's colours.
     */
    private List<Integer> colors;
    private MoreColorAdapter adapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Side length in pixels that each new cell holder gets, recomputed whenever the grid's column
     * count changes.
     */
    private int cellSize;
    private ProgressBar progressTime;
    private CountDownTimer timer, refreshCounter;
    private AlphaAnimation fadeInOutFast;
    private ImageView imgGradient;
    /**
     * streamId is the looping tick sound's stream, so it can be stopped later; hearts is the
     * stored heart count loaded on every resume.
     */
    private int streamId, hearts;
    /**
     * isFinishing marks the low-time phase of the countdown and is separate from
     * Activity.isFinishing(); clickable blocks taps between a right answer and the next grid;
     * rewarded is set once extra time has been granted.
     */
    private boolean isFinishing, paused, doubleBackPressed, clickable, rewarded;
    private SoundPool spAnswer, spTicTac, spNextLevel;
    private TextView txtGameCoinNo, txtScoreboard;
    private Handler handlerCorrect, handlerWrong;
    private Runnable runnableCorrect, runnableWrong;
    private Vibrator vibrator;
    private AdView adViewBanner;
    private Games game;
    /**
     * playTime first holds the start timestamp and becomes the elapsed play duration in
     * startEndGameActivity; wastedTime adds up the time spent paused; lastTime is the pause
     * timestamp, and it is kept only while a round timer was running.
     */
    private long lastTime, wastedTime, playTime, refreshTime;
    private int spCorrectId, spWrongId, spTicTacId, spNextLevelId, correctStreamId, wrongStreamId;
    /**
     * maxColorNumber holds the winning colour value, not a count; taps are compared against it.
     */
    private int width, maxColorNumber;
    /**
     * numbers1 to numbers3 hold one colour's cells each, with numbers1 always the largest group;
     * orderCells empties them into tempColors, which is also the adapter's list.
     */
    private List<Integer> numbers1, numbers2, numbers3, tempColors;
    private List<List<Integer>> listSeparateCells;
    /**
     * tempWrong counts wrong taps and resets after every third one; spanCount is both the column
     * count and the row count of the square grid.
     */
    private int tempWrong, numberOfColors = 2, spanCount, itemPadding;
    private ViewGroup fLayoutFragment;
    private static final int MIN_CELL = 9;
    private static final int MAX_CELL = 49;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldanor.brainbooster.games.MoreColorActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_color);

        inflateView();
        if (PrefsHelper.isSoundEnabled())
            initialSound();
        initialAd();
        initialGame();
        // Start the game after a one second delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped when onPause ran first. onResume then starts the game itself, because
                // lastTime is still 0 and paused is set, and sets playTime.
                if (!paused && playTime == 0) {
                    setTimer(game.getGameTime());
                    playTime = System.currentTimeMillis();
                    startGame();
                }
            }
        }, 1000);
    }

    private void inflateView() {
        // Pixel width of the display, the base for the cell size.
        width = getWindowManager().getDefaultDisplay().getWidth();
        progressTime = (ProgressBar) findViewById(R.id.progressToolbarGame);
        imgGradient = (ImageView) findViewById(R.id.imgGradient);
        txtGameCoinNo = (TextView) findViewById(R.id.txtGameCoinNo);
        txtScoreboard = (TextView) findViewById(R.id.txtGameScoreboard);
        recyclerMoreColor = (RecyclerView) findViewById(R.id.recyclerMoreColor);
        adViewBanner = (AdView) findViewById(R.id.adViewMColorBanner);
        fLayoutFragment = (ViewGroup) findViewById(R.id.fLayoutExtraTime);
    }

    /**
     * Loads the answer, tick and level-up sounds into separate pools; it only runs when sound is
     * enabled, so every play and stop call checks its pool for null.
     */
    private void initialSound() {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            // On API 21 and above the pools are built with media audio attributes.
            spAnswer = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
            spCorrectId = spAnswer.load(this, R.raw.correct_10_fast, 1);
            spWrongId = spAnswer.load(this, R.raw.incorrect_2, 1);
            spTicTac = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);
            spNextLevel = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);
        } else {
            // Older devices use the legacy constructor, with up to five streams on the music
            // stream.
            spAnswer = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spCorrectId = spAnswer.load(this, R.raw.correct_10_fast, 1);
            spWrongId = spAnswer.load(this, R.raw.incorrect_2, 1);
            spTicTac = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);
            spNextLevel = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);
        }
    }

    /**
     * Sets up the game's rules, the scoreboard, the answer animations and the grid, and wires the
     * tap handler that drives each round.
     */
    private void initialGame() {
        game = new Games();
        game.setWinnerCoin((short) Games.COIN_MORE_COLOR);
        // A win needs 45 correct answers, shown on the scoreboard as "correct of 45".
        game.setWinnerAnswer((short) 45);
        game.setBaseScore((short) 15);
        String scoreboard = String.format("%d " + getResources().getString(R.string.of) + " %d",
                game.getCorrectAnswer(), game.getWinnerAnswer());
        txtScoreboard.setText(scoreboard);
        String coinNo = "+" + String.valueOf(game.getWinnerCoin());
        txtGameCoinNo.setText(coinNo);
        if (PrefsHelper.isVibrateEnabled())
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Fade-out is the second step of the correct-answer chain: the tapped cell's scale ends,
        // the grid fades out in 30 ms and stays hidden through fillAfter, and then the next grid
        // is generated.
        AlphaAnimation alphaRecyclerOut = new AlphaAnimation(1f, 0f),
                alphaRecyclerIn = new AlphaAnimation(0.2f, 1f);
        alphaRecyclerOut.setDuration(30);
        alphaRecyclerOut.setFillAfter(true);
        alphaRecyclerOut.setFillEnabled(true);
        alphaRecyclerOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The green overlay is hidden before the new cells are built, so it does not show
                // over the next round.
                imgGradient.setVisibility(View.INVISIBLE);
                generateCell();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Fade-in brings the grid back from 20% alpha once orderCells has filled it.
        alphaRecyclerIn.setDuration(30);
        alphaRecyclerIn.setFillEnabled(true);
        alphaRecyclerIn.setFillAfter(true);
        alphaRecyclerIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The correct handler starts the fade-in shortly after new cells are inserted; the wrong
        // handler clears the red overlay.
        handlerCorrect = new Handler();
        runnableCorrect = new Runnable() {
            @Override
            public void run() {
                recyclerMoreColor.startAnimation(alphaRecyclerIn);
            }
        };
        handlerWrong = new Handler();
        runnableWrong = new Runnable() {
            @Override
            public void run() {
                imgGradient.setVisibility(View.INVISIBLE);
            }
        };

        // tempColors is the list object handed to the adapter, so the clear and add calls below
        // must be followed by notify calls before the grid changes.
        tempColors = new ArrayList<>();
        numbers1 = new ArrayList<>();
        numbers2 = new ArrayList<>();
        numbers3 = new ArrayList<>();
        listSeparateCells = new ArrayList<>();

        colors = new ArrayList<>();
        // Only four colours exist, so the at most three colours per round are always distinct.
        colors.add(ContextCompat.getColor(MoreColorActivity.this, R.color.bottomView));
        colors.add(ContextCompat.getColor(MoreColorActivity.this, R.color.blue));
        colors.add(ContextCompat.getColor(MoreColorActivity.this, R.color.purple));
        colors.add(ContextCompat.getColor(MoreColorActivity.this, R.color.mediumGray));

        // Flash for a wrong cell: 10 ms from transparent to opaque, run five times in all (one run
        // plus four repeats).
        fadeInOutFast = new AlphaAnimation(0f, 1f);
        fadeInOutFast.setDuration(10);
        fadeInOutFast.setRepeatCount(4);
        fadeInOutFast.setInterpolator(new LinearInterpolator());

        // Shrinks the tapped right cell to 70% around its centre in 60 ms, and its end starts the
        // grid fade-out.
        ScaleAnimation scaleCell = new ScaleAnimation(1f, 0.7f, 1f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleCell.setDuration(60);
        scaleCell.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                recyclerMoreColor.startAnimation(alphaRecyclerOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Play starts on a 3×3 grid.
        spanCount = 3;
        itemPadding = (int) getResources().getDimension(R.dimen.more_color_item_offset_decoration2);
        // The grid spans width/8*6 pixels, using integer division first, less the gaps between
        // columns, split across the columns. For example, a width of 1080 with 10 px padding gives
        // (810 - 20) / 3 = 263.
        cellSize = (int) (((float) (width / 8 * 6) - (spanCount - 1) * itemPadding) / spanCount);
        itemDecoration = new ItemOffsetDecoration(MoreColorActivity.this, R.dimen.more_color_item_offset_decoration2);
        recyclerMoreColor.addItemDecoration(itemDecoration);
        gridLayoutManager = new GridLayoutManager(MoreColorActivity.this, spanCount);
        recyclerMoreColor.setLayoutManager(gridLayoutManager);
        // With no item animator, the remove and insert notifications swap cells at once while the
        // grid is faded.
        recyclerMoreColor.setItemAnimator(null);
        recyclerMoreColor.setHasFixedSize(false);

        // Cells report their colour value. Matching maxColorNumber counts as a right answer; any
        // other colour is wrong.
        adapter = new MoreColorAdapter(tempColors, new MoreColorClickListener() {
            @Override
            public void onClick(int color, View view) {
                if (color == maxColorNumber) {
                    // No more taps count on this grid; generateCell allows them again.
                    clickable = false;
                    // A right answer extends the countdown by Games.TIME_TO_ADD, capped at the
                    // full game time.
                    changeTimer(true);
                    if (spAnswer != null)
                        correctStreamId = spAnswer.play(spCorrectId, 0.8f, 0.8f, 1, 0, 1f);
                    game.incCorrectAnswer();
                    String scoreboard = String.format("%d " + getResources().getString(R.string.of)
                                    + " %d", game.getCorrectAnswer(),
                            game.getWinnerAnswer());
                    txtScoreboard.setText(scoreboard);
                    // The score is computed by Games from its own counters; the base score is set
                    // in initialGame.
                    game.setScore();
                    imgGradient.setImageResource(R.drawable.gradient_correct);
                    imgGradient.setVisibility(View.VISIBLE);
                    // generateCell reads the raised round number to pick the next grid size and
                    // colour count.
                    game.setGameRound((short) (game.getGameRound() + 1));
                    // Starts the chain of scale, then fade-out, then generateCell, then
                    // orderCells, then fade-in.
                    view.startAnimation(scaleCell);
                } else {
                    // A wrong tap takes Games.TIME_TO_REDUCE off the remaining time and leaves the
                    // same grid in play.
                    changeTimer(false);
                    view.startAnimation(fadeInOutFast);
                    if (spAnswer != null)
                        wrongStreamId = spAnswer.play(spWrongId, 0.8f, 0.8f, 1, 0, 1f);
                    tempWrong++;
                    // Every third wrong tap costs one correct answer, so three misses after a
                    // right answer wipe out its point on the scoreboard.
                    if (tempWrong == 3) {
                        game.decCorrectAnswer();
                        String scoreboard = String.format("%d " + getResources().getString(R.string.of) +
                                        " %d", game.getCorrectAnswer(),
                                game.getWinnerAnswer());
                        txtScoreboard.setText(scoreboard);
                        tempWrong = 0;
                    }
                    game.incWrongAnswer();
                    if (vibrator != null)
                        vibrator.vibrate(game.getVibrateRate());
                    imgGradient.setImageResource(R.drawable.gradient_error);
                    imgGradient.setVisibility(View.VISIBLE);
                    // The red overlay shows for 150 ms.
                    handlerWrong.postDelayed(runnableWrong, 150);
                }

            }
        });
        recyclerMoreColor.setAdapter(adapter);
    }

    /**
     * Builds the first grid. Callers start the countdown and record playTime just before calling
     * it.
     */
    private void startGame() {
        generateCell();
    }

    /**
     * Builds one round: it picks the grid size and colour count from the round number, fills one
     * list per colour so the first colour has the most cells, and hands off to orderCells.
     * clickable is set here, which reopens taps after a right answer.
     */
    private void generateCell() {
        clickable = true;
        numbers1.clear();
        numbers2.clear();
        numbers3.clear();
        // The old cells are removed before spanCount may change below, so the removed range
        // matches the old grid. This is skipped on the very first round, when the list is empty.
        if (tempColors.size() > 0) {
            tempColors.clear();
            adapter.notifyItemRangeRemoved(0, spanCount * spanCount);
        }

        // Each level spans six rounds: three with 2 colors, then three with 3 colors
        if (game.getGameRound() <= 2) {
            // Rounds 0 to 2 use a 3×3 grid with two colours. Each later level adds one column and
            // one row, up to 7×7.
            numberOfColors = 2;
            game.setGameLevel((short) 1);
            if (spanCount != 3) {
                spanCount = 3;
                updateCellSize();
            }
        } else if (game.getGameRound() >= 3 && game.getGameRound() <= 5) {
            numberOfColors = 3;
            game.setGameLevel((short) 1);
            if (spanCount != 3) {
                spanCount = 3;
                updateCellSize();
            }
        } else if (game.getGameRound() >= 6 && game.getGameRound() <= 8) {
            // The level-up sound plays only on the first round of a new level, here round 6.
            if (spNextLevel != null)
                if (game.getGameRound() == 6)
                    spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1f);
            numberOfColors = 2;
            game.setGameLevel((short) 2);
            if (spanCount != 4) {
                spanCount = 4;
                updateCellSize();
            }
        } else if (game.getGameRound() >= 9 && game.getGameRound() <= 11) {
            numberOfColors = 3;
            game.setGameLevel((short) 2);
            if (spanCount != 4) {
                spanCount = 4;
                updateCellSize();
            }
        } else if (game.getGameRound() >= 12 && game.getGameRound() <= 14) {
            if (spNextLevel != null)
                if (game.getGameRound() == 12)
                    spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1f);
            numberOfColors = 2;
            game.setGameLevel((short) 3);
            if (spanCount != 5) {
                spanCount = 5;
                updateCellSize();
            }
        } else if (game.getGameRound() >= 15 && game.getGameRound() <= 17) {
            numberOfColors = 3;
            game.setGameLevel((short) 3);
            if (spanCount != 5) {
                spanCount = 5;
                updateCellSize();
            }
        } else if (game.getGameRound() >= 18 && game.getGameRound() <= 20) {
            if (spNextLevel != null)
                if (game.getGameRound() == 18)
                    spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1f);
            numberOfColors = 2;
            game.setGameLevel((short) 4);
            if (spanCount != 6) {
                spanCount = 6;
                updateCellSize();
            }
        } else if (game.getGameRound() >= 21 && game.getGameRound() <= 23) {
            numberOfColors = 3;
            game.setGameLevel((short) 4);
            if (spanCount != 6) {
                spanCount = 6;
                updateCellSize();
            }
        } else if (game.getGameRound() >= 24 && game.getGameRound() <= 26) {
            if (spNextLevel != null)
                if (game.getGameRound() == 24)
                    spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1f);
            numberOfColors = 2;
            game.setGameLevel((short) 5);
            if (spanCount != 7) {
                spanCount = 7;
                updateCellSize();
            }
        } else if (game.getGameRound() >= 27) {
            // From round 27 on, the game stays at level 5 with a 7×7 grid and three colours.
            numberOfColors = 3;
            game.setGameLevel((short) 5);
            if (spanCount != 7) {
                spanCount = 7;
                updateCellSize();
            }
        }

        // The shuffle picks which colours appear and which one wins this round.
        Collections.shuffle(colors);
        // For example, a 5×5 grid with three colours gives 8 cells per colour and 1 left over.
        int cellPerColor = (spanCount * spanCount) / numberOfColors;
        int remainingCell = (spanCount * spanCount) % numberOfColors;

        // Generate random color cells
        for (int i = 0; i < numberOfColors; i++) {
            for (int j = 0; j < cellPerColor; j++) {
                switch (i) {
                    case 0:
                        numbers1.add(colors.get(i));
                        break;
                    case 1:
                        numbers2.add(colors.get(i));
                        break;
                    case 2:
                        numbers3.add(colors.get(i));
                        break;
                }
            }
        }

        // Moves cells from the second colour to the first so the first strictly leads and the
        // total fills the grid. For 3×3 with two colours, 4/4 with 1 left over becomes 6/3. For
        // 4×4 with three colours, 5/5/5 with 1 left over becomes 7/4/5. For 6×6 with two colours,
        // 18/18 becomes 20/16. For 6×6 with three colours, 12/12/12 becomes 13/11/12.
        if (remainingCell > 0) {
            if (numberOfColors == 2 || numberOfColors == 3) {
                numbers2.remove(0);
                numbers1.add(colors.get(0));
                numbers1.add(colors.get(0));
            }
        } else {
            if (numberOfColors == 2) {
                numbers2.remove(0);
                numbers2.remove(0);
                numbers1.add(colors.get(0));
                numbers1.add(colors.get(0));
            } else if (numberOfColors == 3) {
                numbers2.remove(0);
                numbers1.add(colors.get(0));
            }
        }
        // Any cell of numbers1 has the winning colour value.
        maxColorNumber = numbers1.get(0);
        orderCells();
    }

    /**
     * Lays the cells out in three bands. In each band the colour order is shuffled and each colour
     * adds a third, then a half, then all of what it has left. For example, a 6/3 split adds 2+1,
     * then 2+1, then 2+1 cells, so same-coloured cells come in short runs rather than a full
     * shuffle.
     */
    private void orderCells() {
        List<Integer> temp = new ArrayList<>();
        for (int i = 0; i < numberOfColors; i++)
            temp.add(i);

        listSeparateCells.clear();
        listSeparateCells.add(numbers1);
        listSeparateCells.add(numbers2);
        listSeparateCells.add(numbers3);
        for (int j = 0; j < 3; j++) {
            Collections.shuffle(temp);
            for (int i = 0; i < numberOfColors; i++) {
                // Dividing by 3, 2, then 1 makes sure the last band drains every list completely.
                int count = listSeparateCells.get(temp.get(i)).size() / (3 - j);
                for (int k = 0; k < count; k++) {
                    tempColors.add(listSeparateCells.get(temp.get(i)).get(0));
                    listSeparateCells.get(temp.get(i)).remove(0);
                }
            }
        }
        // All cells are appended at once, and the grid is then faded back in 5 ms later.
        adapter.notifyItemRangeInserted(0, tempColors.size());
        handlerCorrect.postDelayed(runnableCorrect, 5);
    }

    /**
     * A new layout manager with the new column count is set, and the adapter is set again, so
     * cells are laid out in the new grid. Holders read cellSize only when they are created.
     */
    private void updateCellSize() {
        cellSize = (int) (((float) (width / 8 * 6) - (spanCount - 1) * itemPadding) / spanCount);
        gridLayoutManager = new GridLayoutManager(MoreColorActivity.this, spanCount);
        recyclerMoreColor.setLayoutManager(gridLayoutManager);
        recyclerMoreColor.setAdapter(adapter);
    }

    /**
     * The banner request is posted to run on a later pass of the main thread.
     */
    private void initialAd() {
        // Load ad banner
        final AdRequest adRequestBanner = new AdRequest.Builder().build();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adViewBanner.loadAd(adRequestBanner);
            }
        });
    }

    /**
     * Runs when the countdown ends. The tick sound is stopped, and the game either ends or offers
     * extra time.
     */
    private void finishGame() {
        if (spTicTac != null)
            spTicTac.stop(streamId);

        boolean isWin = game.getCorrectAnswer() >= game.getWinnerAnswer();
        // A win, a second timeout after extra time, or an activity already closing goes straight
        // to the results screen.
        if (isWin || rewarded || isFinishing()) {
            startEndGameActivity();
        } else {
            ExtraTimeFragment fragment = new ExtraTimeFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().
                    replace(R.id.fLayoutExtraTime, fragment).addToBackStack("ExtraTime");
            // A commit after the state has been saved throws. The fallback commits while allowing
            // state loss, so the offer still shows.
            try {
                transaction.commit();
            } catch (Exception e) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutExtraTime, fragment)
                        .addToBackStack("ExtraTime").commitAllowingStateLoss();
                e.printStackTrace();
            }
            // The container that holds the fragment starts hidden and is shown here.
            fLayoutFragment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Extra-time version of the correct-answer timer change: it stops the low-time alarm and
     * restarts the countdown with 10000 ms added, capped at the full game time.
     */
    public void changeTimer() {
        if (isFinishing) {
            isFinishing = false;
            progressTime.clearAnimation();
            if (spTicTac != null)
                spTicTac.stop(streamId);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // For example, with a game time of 60000 and progress at 60000, the new timer runs 10000
        // ms; with progress at 55000, it runs 15000 ms.
        long timerTime = game.getGameTime() - progressTime.getProgress() + 10000;
        timerTime = timerTime > game.getGameTime() ? game.getGameTime() : timerTime;
        setTimer(timerTime);
    }

    // ExtraTimeFragment set true or false on getting result
    @Override
    public void onDataPass(boolean setTime) {
        if (setTime) {
            // Marks the extra time as used, so the next timeout ends the game without another
            // offer.
            rewarded = true;
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                getSupportFragmentManager().popBackStack();
            changeTimer();
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                getSupportFragmentManager().popBackStack();
            // Declining the offer ends the game with the current results.
            startEndGameActivity();
        }
    }

    /**
     * Sends the results to EndGameActivity and closes this screen. A win adds coins to the
     * account; a loss spends a heart and starts the refill countdown if none is running.
     */
    private void startEndGameActivity() {
        // Turns the start timestamp into elapsed play time, not counting the time spent paused.
        playTime = System.currentTimeMillis() - playTime - wastedTime;
        boolean isWinner = game.getCorrectAnswer() >= game.getWinnerAnswer();
        Intent intent = new Intent(MoreColorActivity.this, EndGameActivity.class);
        intent.putExtra("correct", (int) game.getCorrectAnswer());
        intent.putExtra("incorrect", (int) game.getWrongAnswer());
        intent.putExtra("playTime", playTime);
        intent.putExtra("isWinner", isWinner);
        intent.putExtra("score", game.getScore());
        intent.putExtra("game", GameItems.MORE_COLORS);
        if (isWinner) {
            intent.putExtra("coin", game.getWinnerCoin());
            // Add earned coin to account
            CoinEncrypt.addCoin(game.getWinnerCoin());
        } else {
            intent.putExtra("coin", 0);
            // Stores the reduced heart count before anything else changes it.
            PrefsHelper.setHeart(--hearts);
            // A refreshTime of zero means no refill was pending, so a full refill period starts
            // now and is stored.
            if (refreshTime == 0) {
                refreshTime = game.getHeartRefreshTime();
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            }
        }
        // The activity is finished before the end screen starts, so back navigation cannot return
        // to the finished game.
        finish();
        startActivity(intent);
    }

    /**
     * Keeps one heart-refill countdown running at a time.
     */
    private void setRefreshCounter() {
        if (refreshCounter != null)
            return;
        // Ticks every second only to keep refreshTime current, so saveTimeState can store the
        // remaining time.
        refreshCounter = new CountDownTimer(refreshTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                refreshTime = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Each finished period adds one heart. Below five hearts, a fresh full period
                // starts; at five, refilling stops and refreshTime returns to zero.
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
                PrefsHelper.setRefreshTime(refreshTime);
            }
        }.start();
    }

    /**
     * Stores the pause time and the remaining refill time, then stops the in-memory countdown;
     * resumeTimeState rebuilds it from these values.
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
     * Replays the heart refills that were due during the time away, using the stored last time,
     * the refill period and the remaining refill time, and then restarts the countdown for the
     * rest.
     */
    private void resumeTimeState() {
        refreshTime = PrefsHelper.getRefreshTime();
        hearts = PrefsHelper.getHeart();
        // Hearts below five with no refill pending start a full period.
        if (refreshTime == 0 && hearts < 5)
            refreshTime = game.getHeartRefreshTime();
        // Get passing time since the last saved time
        long intervalTime = System.currentTimeMillis() - PrefsHelper.getLastTime();
        // Calculate passing hearts
        hearts += (int) (intervalTime / game.getHeartRefreshTime());
        // Check if passing time is more than heart counter or not
        if (hearts >= 5) {
            hearts = 5;
            PrefsHelper.setRefreshTime(0);
            refreshTime = 0;
        } else {
            // After whole periods are counted, the leftover time is set against the refill that
            // was pending. For example, with a 600000 ms period, 100000 ms pending and 250000 ms
            // away, the leftover is 150000, so one heart is added and the new wait is 450000;
            // after only 50000 ms away, 50000 ms stays pending.
            intervalTime %= game.getHeartRefreshTime();
            intervalTime -= refreshTime;
            if (intervalTime > 0) { // Leftover for 1 or more heart which needs time
                hearts++;
                if (hearts < 5) {
                    // The next heart's wait is the period minus the time already spent toward it.
                    refreshTime = game.getHeartRefreshTime() - intervalTime;
                    setRefreshCounter();
                } else {
                    refreshTime = 0;
                    PrefsHelper.setRefreshTime(0);
                }
            } else if (intervalTime < 0) { // No extra heart yet, the rest of the refresh time remains
                refreshTime = Math.abs(intervalTime);
                // The remaining wait is capped at one full period.
                refreshTime = refreshTime > game.getHeartRefreshTime() ?
                        game.getHeartRefreshTime() : refreshTime;
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            } else if (intervalTime == 0) { // 1 heart no time left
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
     * Starts the game countdown for the given time, ticking every millisecond. Progress is shown
     * as the time used out of the full game time, so a timer shortened or extended by a tap keeps
     * the bar continuous.
     */
    private void setTimer(long timerTime) {
        timer = new CountDownTimer(timerTime, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For example, with a game time of 60000 and 20000 ms left, progress reads 40000.
                progressTime.setProgress((int) (game.getGameTime() - millisUntilFinished));
                // Once progress reaches the finishing time, the low-time phase starts once: the
                // bar blinks forever and the tick sound loops until cleared.
                if (progressTime.getProgress() >= game.getFinishingTime()) {
                    if (!isFinishing) {
                        isFinishing = true;

                        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        alphaAnimation.setDuration(900);
                        alphaAnimation.setRepeatCount(Animation.INFINITE);
                        alphaAnimation.setStartOffset(200);
                        progressTime.startAnimation(alphaAnimation);
                        if (spTicTac != null)
                            streamId = spTicTac.play(spTicTacId, 0.8f, 0.8f, 0, -1, 1f);
                    }
                }
            }

            @Override
            public void onFinish() {
                // A finished timer is no running round: onPause then keeps no lastTime.
                timer = null;
                // The bar is shown full and the blink stops before the timeout is handled.
                progressTime.clearAnimation();
                progressTime.setProgress(game.getGameTime());
                finishGame();
            }
        };
        // Assigned before start: a timer with no time left finishes within start().
        timer.start();
    }

    /**
     * Restarts the countdown after a tap. A right answer ends any low-time phase and adds time,
     * capped at the full game time. A wrong answer takes time off and can leave the timer with no
     * time at all, which ends the game at once.
     */
    private void changeTimer(boolean isCorrectAnswer) {
        if (isCorrectAnswer) {
            if (isFinishing) {
                isFinishing = false;
                progressTime.clearAnimation();
                if (spTicTac != null)
                    spTicTac.stop(streamId);
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // For example, with a game time of 60000 and progress 5000, the sum is capped back to
            // 60000, so the bar shows full time.
            long timerTime = game.getGameTime() - progressTime.getProgress() + Games.TIME_TO_ADD;
            timerTime = timerTime > game.getGameTime() ? game.getGameTime() : timerTime;
            setTimer(timerTime);
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // Penalize choosing a wrong cell by shortening the remaining time
            int timerTime = game.getGameTime() - progressTime.getProgress() - Games.TIME_TO_REDUCE;
            // The low-time phase is left as it is, since a shorter timer only moves further into
            // it.
            setTimer(timerTime);
        }
    }

    @Override
    protected void onPause() {
        // paused tells the delayed start in onCreate to leave starting the game to onResume.
        paused = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
            // The pause is timed only while a round timer runs, so onResume knows to resume the
            // countdown and to count the gap as wasted time.
            lastTime = System.currentTimeMillis();
        }
        // The heart-refill state is stored on every pause.
        saveTimeState();
        if (adViewBanner != null)
            adViewBanner.pause();
        if (spTicTac != null)
            spTicTac.stop(streamId);
        if (spAnswer != null) {
            spAnswer.stop(correctStreamId);
            spAnswer.stop(wrongStreamId);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldanor.brainbooster.games.MoreColorActivity");
        // Resumes a countdown that was stopped by onPause, using the progress left on the bar, and
        // adds the time away to wastedTime so it is not counted as play time.
        if (lastTime > 0) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            wastedTime += System.currentTimeMillis() - lastTime;
            lastTime = 0;
            setTimer(game.getGameTime() - progressTime.getProgress());
        } else if (paused && playTime == 0) {
            // This branch handles a pause that came before the one-second delayed start: the game
            // starts here instead.
            paused = false;
            setTimer(game.getGameTime());
            playTime = System.currentTimeMillis();
            startGame();
        }

        // Reloads hearts on every resume, including the first one after onCreate, so hearts holds
        // the stored count before any game ends.
        resumeTimeState();

        if (adViewBanner != null)
            adViewBanner.resume();
        // The looping tick was stopped on pause and restarts only if the low-time phase is still
        // on.
        if (spTicTac != null)
            if (isFinishing)
                streamId = spTicTac.play(spTicTacId, 0.8f, 0.8f, 0, -1, 1f);

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown, so its onFinish cannot run on a destroyed screen, and frees the ad
        // and the sound pools.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Destroy ad
        if (adViewBanner != null)
            adViewBanner.destroy();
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
        // While the extra-time offer is on the back stack, Back declines it and ends the game with
        // the current results.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Back-press for fragment
            getSupportFragmentManager().popBackStack();
            startEndGameActivity();
        } else if (doubleBackPressed) {
            // Back-press for finishing activity
            super.onBackPressed();
        } else {
            // A first press only warns the player; a second press within one second leaves the
            // game.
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
        AppStartTrace.setLauncherActivityOnStartTime("com.soldanor.brainbooster.games.MoreColorActivity");
        super.onStart();
    }

    /**
     * Passes a tapped cell's colour value and its view to the round logic.
     */
    private interface MoreColorClickListener {
        void onClick(int color, View view);
    }

    /**
     * Shows tempColors as square cells.
     */
    private class MoreColorAdapter extends RecyclerView.Adapter<MoreColorAdapter.MoreColorHolder> {
        private List<Integer> adapterColors;
        private MoreColorClickListener clickListener;

        MoreColorAdapter(List<Integer> adapterColors, MoreColorClickListener clickListener) {
            // Keeps the same list object as tempColors, so the activity's changes show up once it
            // sends the matching notifications.
            this.adapterColors = adapterColors;
            this.clickListener = clickListener;
        }

        @Override
        public MoreColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_speed_item, parent, false);
            return new MoreColorHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MoreColorHolder holder, final int position) {
            // Each cell is drawn only by its background colour.
            holder.txtItem.setBackgroundColor(adapterColors.get(position));
        }

        @Override
        public int getItemCount() {
            return adapterColors.size();
        }

        class MoreColorHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView txtItem;

            MoreColorHolder(View itemView) {
                super(itemView);
                txtItem = (TextView) itemView.findViewById(R.id.txtColorItem);
                // Size is fixed when the holder is created, using the cellSize in effect at that
                // time.
                txtItem.setHeight(cellSize);
                txtItem.setWidth(cellSize);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // A position below zero means the holder is no longer bound, and such taps are
                // ignored, as are taps while clickable is off after a right answer.
                if (getAdapterPosition() >= 0)
                    if (clickable)
                        clickListener.onClick(tempColors.get(getAdapterPosition()), view);
            }
        }
    }
}
