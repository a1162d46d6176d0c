/*
 * Runs a timed color game in which each round shows a three-column grid of tiles, each labelled
 * with a color name. All but one tile are painted in their own color, and one tile carries a color
 * that is not on the board; the player must tap that odd tile. A correct tap adds time, raises the
 * count toward 30 correct answers and, once the tile animations finish, draws a fresh board that
 * grows from 3 to 6 to 9 tiles as rounds go on. A wrong tap cuts time and shakes the tile. When
 * the countdown runs out, the game goes to EndGameActivity if 30 correct answers were reached or
 * extra time was already granted; otherwise it first offers ExtraTimeFragment. The lifecycle
 * methods pause and resume the countdown, the sounds, the banner ad, and a heart-refill timer kept
 * in PrefsHelper.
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
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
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
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Implements OnDataPass so ExtraTimeFragment can report whether the player earned extra time.
 */
public class ColorSpeedActivity extends AppCompatActivity implements ExtraTimeFragment.OnDataPass{

    private static final String TAG = "COLOR_SPEED_TAG";

    private ProgressBar progressTime;
    private ImageView imgGradient;
    private TextView txtGameCoinNo;
    private TextView txtScoreboard;
    private RecyclerView recyclerColorSpeed;
    private AdView adViewBanner;
    private ViewGroup fLayoutFragment;

    private Games game;
    /**
     * Gate for tile taps: each accepted tap clears it, and only the end of scaleUp or
     * vibrateAnimation sets it again, so taps made during an animation are dropped.
     */
    private boolean clickable;
    private Vibrator vibrator;
    private ScaleAnimation scaleUp;
    private ScaleAnimation scaleDown;
    private Runnable runnable;
    private Handler handler;
    private ColorSpeedAdapter adapter;
    private List<String> colorsKey;
    private HashMap<String,Integer> colorMap;
    private int cellSize;
    /**
     * Wrong taps since the last penalty; it cycles 0 to 2 and carries over between rounds.
     */
    private int tempWrong;
    /**
     * Sum of the spans spent paused mid-round, subtracted from the play time reported to the end
     * screen.
     */
    private long wastedTime;
    /**
     * Holds the start timestamp while playing (0 means the first round has not begun), then
     * startEndGameActivity turns it into a duration.
     */
    private long playTime;
    /**
     * Set once extra time is granted, so the next time-out ends the game instead of offering the
     * dialog again.
     */
    private boolean rewarded;
    /**
     * True while the countdown is in its warning phase (blinking bar and looping tic-tac), so the
     * warning starts only once.
     */
    private boolean isFinishing;
    /**
     * Stream of the looping tic-tac sound, kept so it can be stopped.
     */
    private int streamId;
    private SoundPool spAnswer,spWhoosh,spTicTac,spNextLevel;
    private int spCorrectId,spWrongId,spWhooshId,spTicTacId,spNextLevelId, correctStreamId, wrongStreamId;
    private boolean paused;
    private boolean doubleBackPressed;
    /**
     * Moment onPause stopped a running round timer; 0 when no round timer was running.
     */
    private long lastTime;
    /**
     * Shuffled copy of colorsKey whose first entries, in order, are the labels of the board
     * positions.
     */
    private List<String> tempColorsKey;
    /**
     * The current board: label to displayed color. The adapter reads this same map, so its size is
     * the grid's item count.
     */
    private HashMap<String,Integer> tempMapColor;
    /**
     * Milliseconds left until the next heart is refilled; 0 means no refill is pending.
     */
    private long refreshTime;
    /**
     * Heart count, kept at most 5 by the refill logic.
     */
    private int hearts;
    private CountDownTimer refreshCounter;

    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldanor.brainbooster.games.ColorSpeedActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_speed);

        inflateView();
        // With sound off, the pools stay null, and the code tests each pool for null before using
        // it.
        if (PrefsHelper.isSoundEnabled()){
            initialSound();
        }
        initialAd();

        initialGame();
        // A one-second delay before the first round. It is skipped if the activity was paused
        // meanwhile, and onResume then starts the game (playTime is set once it has).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!paused && playTime == 0){
                    setTimer(game.getGameTime());
                    playTime = System.currentTimeMillis();
                    startGame();
                }
            }
        },1000);
    }

    private void inflateView(){
        progressTime = findViewById(R.id.progressToolbarGame);
        imgGradient = findViewById(R.id.imgGradient);
        txtGameCoinNo = findViewById(R.id.txtGameCoinNo);
        txtScoreboard = findViewById(R.id.txtGameScoreboard);
        recyclerColorSpeed = findViewById(R.id.recyclerColorSpeed);
        adViewBanner = findViewById(R.id.adViewCSpeedBanner);
        fLayoutFragment = findViewById(R.id.fLayoutExtraTime);
    }

    private void initialSound(){
        // API 21 and above use SoundPool.Builder with media attributes; older devices use the
        // legacy constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
            spAnswer = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
            spCorrectId = spAnswer.load(this, R.raw.correct_3, 1);
            spWrongId = spAnswer.load(this, R.raw.incorrect_2, 1);

            spWhoosh = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
            spWhooshId = spWhoosh.load(this, R.raw.whoosh2, 1);

            spTicTac = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);

            spNextLevel = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
            spNextLevelId = spNextLevel.load(this,R.raw.next_level,1);
        }else{
            // Legacy constructor: at most 5 simultaneous streams on the music stream, sample
            // quality 0.
            spAnswer = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spCorrectId = spAnswer.load(this, R.raw.correct_3, 1);
            spWrongId = spAnswer.load(this, R.raw.incorrect_2, 1);

            spWhoosh = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spWhooshId = spWhoosh.load(this, R.raw.whoosh2, 1);

            spTicTac = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);

            spNextLevel = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spNextLevelId = spNextLevel.load(this,R.raw.next_level,1);
        }
    }

    private void initialGame(){
        game = new Games();
        game.setWinnerCoin((short) Games.COIN_COLOR_SPEED);
        // A win needs 30 correct answers when time runs out.
        game.setWinnerAnswer((short) 30);
        game.setBaseScore((short) 30);

        // Scoreboard reads as the correct count, the localized "of" string and the goal, for
        // example 5 and 30.
        String text =  String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(),game.getWinnerAnswer());
        txtScoreboard.setText(text);
        text = "+" + String.valueOf(game.getWinnerCoin());
        txtGameCoinNo.setText(text);

        // Stays null when vibration is disabled, and the wrong-tap branch then skips vibrating.
        if (PrefsHelper.isVibrateEnabled()){
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }

        // Grows each newly bound tile from its center over 100 ms. One instance is shared by all
        // tiles, and its end re-enables taps.
        scaleUp = new ScaleAnimation(0.0f,1.0f,0.0f,1.0f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setDuration(100);
        scaleUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clickable = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Shakes a wrongly tapped tile between -3 and 3 degrees in 10 ms passes; six reversed
        // repeats give seven passes, about 70 ms. The board stays the same after a miss.
        final RotateAnimation vibrateAnimation = new RotateAnimation(-3f, 3f, Animation.RELATIVE_TO_SELF
                ,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        vibrateAnimation.setDuration(10);
        vibrateAnimation.setRepeatMode(Animation.REVERSE);
        vibrateAnimation.setRepeatCount(6);
        vibrateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgGradient.setVisibility(View.INVISIBLE);
                clickable = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Tilts the correctly tapped tile 20 degrees and keeps it tilted until the board is
        // cleared.
        final RotateAnimation rotateAnswer = new RotateAnimation(0.0f,20.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnswer.setFillAfter(true);
        rotateAnswer.setFillEnabled(true);
        rotateAnswer.setDuration(100);
        rotateAnswer.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RecyclerView.ViewHolder holder;
                // Walks the positions of the current board; a position with no bound view returns
                // a null holder and is skipped.
                for (int i = 0;i < tempMapColor.size(); i++){
                    holder = recyclerColorSpeed.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        View v = holder.itemView;
                        v.startAnimation(scaleDown);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Waits 100 ms, then shrinks a tile to nothing over 100 ms and keeps it hidden; its end
        // schedules the next board 100 ms later.
        scaleDown = new ScaleAnimation(1.0f,0.0f,1.0f,0.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        scaleDown.setFillEnabled(true);
        scaleDown.setFillAfter(true);
        scaleDown.setStartOffset(100);
        scaleDown.setDuration(100);
        scaleDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(runnable,100);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        handler = new Handler();
        // The step between two boards: it empties the grid and builds the next round.
        runnable = new Runnable() {
            @Override
            public void run() {
                imgGradient.setVisibility(View.INVISIBLE);
                // The size is read before clear() because the adapter's item count comes from this
                // map and notifyItemRangeRemoved needs the old count.
                int size = tempMapColor.size();
                tempMapColor.clear();
                adapter.notifyItemRangeRemoved(0, size);
                // startGame refills the same map, now empty, which generateColorQuestions relies
                // on.
                startGame();
            }
        };

        // Ten names in all; each board uses fewer, so at least one color is always left to swap
        // in.
        colorsKey = new ArrayList<>();
        colorsKey.add("Red");
        colorsKey.add("Yellow");
        colorsKey.add("Green");
        colorsKey.add("Blue");
        colorsKey.add("Purple");
        colorsKey.add("Black");
        colorsKey.add("Pink");
        colorsKey.add("Brown");
        colorsKey.add("Orange");
        colorsKey.add("Gray");

        colorMap = new HashMap<>();
        colorMap.put("Red",ContextCompat.getColor(this,R.color.red_pallet));
        colorMap.put("Yellow",ContextCompat.getColor(this,R.color.yellow_pallet));
        colorMap.put("Green",ContextCompat.getColor(this,R.color.green_pallet));
        colorMap.put("Blue",ContextCompat.getColor(this,R.color.blue_pallet));
        colorMap.put("Purple",ContextCompat.getColor(this,R.color.purple_pallet));
        colorMap.put("Black",ContextCompat.getColor(this,R.color.black));
        colorMap.put("Pink",ContextCompat.getColor(this,R.color.pink_pallet));
        colorMap.put("Brown",ContextCompat.getColor(this,R.color.brown_pallet));
        colorMap.put("Orange",ContextCompat.getColor(this,R.color.orange_pallet));
        colorMap.put("Gray",ContextCompat.getColor(this,R.color.gray_pallet));

        tempColorsKey = new ArrayList<>();
        tempColorsKey.addAll(colorsKey);

        tempMapColor = new HashMap<>();

        cellSize = getWindowManager().getDefaultDisplay().getWidth();
        // Three quarters of the screen width minus two decoration offsets, split into three
        // columns. Integer division runs first: width 1080 gives 1080/4*3 = 810; with an 8 px
        // offset this is 794, and 794/3 = 264 px per side.
        cellSize = (int) ((cellSize / 4 * 3) - (2 * getResources().getDimension(R.dimen.color_speed_item_offset_decoration)));
        cellSize = cellSize / 3;
        recyclerColorSpeed.setLayoutManager(new GridLayoutManager(this,3));
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(this,R.dimen.color_speed_item_offset_decoration);
        recyclerColorSpeed.addItemDecoration(itemDecoration);
        recyclerColorSpeed.setHasFixedSize(false);
        // With no item animator, removals and inserts apply at once, and the scale animations
        // carry the visual change.
        recyclerColorSpeed.setItemAnimator(null);

        // The adapter gets tempMapColor itself, so clearing or filling the map changes what the
        // grid shows.
        adapter = new ColorSpeedAdapter(new ColorSpeedClickListener() {
            @Override
            public void onClick(String text,View v) {
                // The tile whose color was swapped holds another color's Integer object, not its own
                if (tempMapColor.get(text) != colorMap.get(text)){
                    // Correct tap: it extends the timer, counts the answer, scores it and advances
                    // the round, which startGame uses to choose the level.
                    changeTimer(true);
                    game.incCorrectAnswer();
                    String scoreboard = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(),game.getWinnerAnswer());
                    txtScoreboard.setText(scoreboard);
                    game.setScore();
                    game.setGameRound((short) (game.getGameRound() + 1));
                    if (spAnswer != null) {
                        correctStreamId = spAnswer.play(spCorrectId, 0.8f, 0.8f, 1, 0, 1);
                    }
                    imgGradient.setImageResource(R.drawable.gradient_correct);
                    imgGradient.setVisibility(View.VISIBLE);
                    v.startAnimation(rotateAnswer);
                }else{
                    changeTimer(false);
                    if (spAnswer != null) {
                        wrongStreamId = spAnswer.play(spWrongId, 0.8f, 0.8f, 1, 0, 1);
                    }
                    // On each third miss (counted across rounds) it calls decCorrectAnswer,
                    // refreshes the scoreboard and starts the count again.
                    tempWrong++;
                    if (tempWrong == 3) {
                        game.decCorrectAnswer();
                        String scoreboard = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(),game.getWinnerAnswer());
                        txtScoreboard.setText(scoreboard);
                        tempWrong = 0;
                    }
                    // Each miss is counted for the end screen, whether or not it cost a correct
                    // answer.
                    game.incWrongAnswer();
                    if (vibrator != null){
                        vibrator.vibrate(game.getVibrateRate());
                    }
                    imgGradient.setImageResource(R.drawable.gradient_error);
                    imgGradient.setVisibility(View.VISIBLE);
                    v.startAnimation(vibrateAnimation);
                }
            }
        },tempMapColor);

        recyclerColorSpeed.setAdapter(adapter);

    }

    private void generateColorQuestions(int count){

        // After the shuffle, the first count keys become the board, each first paired with its own
        // color.
        Collections.shuffle(tempColorsKey);
        Random random = new Random();

        for (int i = 0;i < count;i++){
            tempMapColor.put(tempColorsKey.get(i),colorMap.get(tempColorsKey.get(i)));
            Log.i(TAG, tempColorsKey.get(i) + ": " + String.valueOf(tempMapColor.get(tempColorsKey.get(i))));
        }

        // Chooses which shown tile gets the wrong color.
        int target = random.nextInt(count);
        // Picks an index past the shown tiles, so the swapped-in color is never one already on the
        // board. With count 3 and ten keys, source falls in 3..9; with count 9 it is always 9. This
        // needs tempMapColor to be empty on entry, so that its size equals count, and count must
        // stay below the number of keys, or nextInt receives zero.
        int source = random.nextInt(tempColorsKey.size() - tempMapColor.size()) + tempMapColor.size();

        Log.i(TAG, "Color to replace: " + tempColorsKey.get(target));
        Log.i(TAG, "Selected color: " + String.valueOf(colorMap.get(tempColorsKey.get(source))));

        // Overwrites an existing key, so the map keeps exactly count entries.
        tempMapColor.put(tempColorsKey.get(target),colorMap.get(tempColorsKey.get(source)));
        // Announces every board position as new; binding each one starts scaleUp, which re-enables
        // taps.
        adapter.notifyItemRangeInserted(0,tempMapColor.size());
        if (spWhoosh != null){
            spWhoosh.play(spWhooshId,0.9f,0.9f,1,0,1);
        }
    }

    private void startGame(){
        // Only correct answers advance the round: rounds up to 5 show 3 tiles, rounds 6 to 9 show
        // 6, and later rounds show 9.
        if (game.getGameRound() <= 5){
            game.setGameLevel((short) 1);
            generateColorQuestions(3);
        }else if (game.getGameRound() >= 6 && game.getGameRound() <= 9){
            // The level-up sound plays only on entering round 6, not on later rounds of level 2.
            if (spNextLevel != null && game.getGameRound() == 6){
                spNextLevel.play(spNextLevelId,0.9f,0.9f,1,0,1);
            }
            game.setGameLevel((short) 2);
            generateColorQuestions(6);
        }else{
            // Likewise it plays only on entering round 10.
            if (spNextLevel != null && game.getGameRound() == 10){
                spNextLevel.play(spNextLevelId,0.9f,0.9f,1,0,1);
            }
            game.setGameLevel((short) 3);
            generateColorQuestions(9);
        }
    }

    private void initialAd(){
        final AdRequest adRequestBanner = new AdRequest.Builder().build();
        // Posted to the main looper, so the ad request runs after onCreate has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adViewBanner.loadAd(adRequestBanner);
            }
        });
    }

    private void finishGame(){
        if (spTicTac != null){
            spTicTac.stop(streamId);
        }
        // isFinishing() here is the Activity method (true once finish() was called), not the field
        // of the same name.
        if (game.getCorrectAnswer() >= game.getWinnerAnswer() || rewarded || isFinishing()){
            startEndGameActivity();
        }else{
            ExtraTimeFragment extraTimeFragment = new ExtraTimeFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutExtraTime,
                    extraTimeFragment).addToBackStack("ExtraTime");
            // commit() throws once the activity's state is saved; the retry builds a new
            // transaction and commits it allowing state loss.
            try{
                transaction.commit();
            }catch (Exception e){
                getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutExtraTime, extraTimeFragment)
                        .addToBackStack("ExtraTime").commitAllowingStateLoss();
                e.printStackTrace();
            }
            fLayoutFragment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Grants the reward: it ends any warning phase and restarts the timer with 10 000 ms more than
     * was left, capped at the full game time. After a time-out the progress equals the game time,
     * so the new timer runs 10 000 ms (or the game time, if shorter).
     */
    public void changeTimer(){
        if (isFinishing){
            isFinishing = false;
            progressTime.clearAnimation();
            if (spTicTac != null){
                spTicTac.stop(streamId);
            }
        }
        if (timer != null){
            timer.cancel();
            timer = null;
        }
        long timeLeft = game.getGameTime() - progressTime.getProgress() + 10000;
        timeLeft = timeLeft > game.getGameTime() ? game.getGameTime() : timeLeft;
        setTimer(timeLeft);
    }

    @Override
    public void onDataPass(boolean hasReward) {
        if (hasReward){
            rewarded = true;
            if (getSupportFragmentManager().getBackStackEntryCount() > 0){
                getSupportFragmentManager().popBackStack();
            }
                changeTimer();
        }else{
            if (getSupportFragmentManager().getBackStackEntryCount() > 0){
                getSupportFragmentManager().popBackStack();
            }
            startEndGameActivity();
        }
    }

    private void startEndGameActivity(){
        // Turns the start timestamp into active play time: a start at T, an end at T+95000 and
        // 15000 ms paused give 80000.
        playTime = System.currentTimeMillis() - playTime - wastedTime;
        boolean isWinner = game.getCorrectAnswer() >= game.getWinnerAnswer();
        Intent intent = new Intent(this,EndGameActivity.class);
        intent.putExtra("correct", (int) game.getCorrectAnswer());
        intent.putExtra("incorrect", (int) game.getWrongAnswer());
        intent.putExtra("playTime",playTime);
        intent.putExtra("isWinner",isWinner);
        intent.putExtra("score",game.getScore());
        intent.putExtra("game",GameItems.COLOR_SPEED);
        // A win adds the prize coins; a loss costs a heart and starts the refill countdown if none
        // is pending.
        if (isWinner){
            intent.putExtra("coin", game.getWinnerCoin());
            CoinEncrypt.addCoin(game.getWinnerCoin());
        }else{
            intent.putExtra("coin",0);
            hearts--;
            PrefsHelper.setHeart(hearts);
            if (refreshTime == 0){
                refreshTime = game.getHeartRefreshTime();
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            }
        }

        // finish() comes first, so this activity does not stay on the back stack under the end
        // screen.
        finish();
        startActivity(intent);
    }

    private void setRefreshCounter(){
        // At most one refill countdown exists; callers must null the field before asking for a new
        // one.
        if (refreshCounter != null) {
            return;
        }
        // Ticks once a second only to keep refreshTime current, so saveTimeState can store the
        // time left.
        refreshCounter = new CountDownTimer(refreshTime,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                refreshTime = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // A finished countdown adds a heart. Below 5 it restarts with a full period; the
                // field is nulled first so the guard above lets the new timer start.
                PrefsHelper.setHeart(++hearts);
                if (hearts < 5){
                    refreshTime = game.getHeartRefreshTime();
                    refreshCounter.cancel();
                    refreshCounter = null;
                    setRefreshCounter();
                }else{
                    refreshTime = 0;
                    refreshCounter.cancel();
                    refreshCounter = null;
                }
                PrefsHelper.setRefreshTime(refreshTime);
            }
        }.start();
    }

    private void saveTimeState(){
        // Stores a moment that resumeTimeState reads back as a timestamp to measure the time away,
        // then stops the in-memory countdown.
        PrefsHelper.setLastTime();
        PrefsHelper.setRefreshTime(refreshTime);
        if (refreshCounter != null){
            refreshCounter.cancel();
            refreshCounter = null;
        }
    }

    private void resumeTimeState(){
        // Rebuilds the hearts after time away. Each full refill period away adds one heart; the
        // remainder is then set against the countdown that was pending.
        refreshTime = PrefsHelper.getRefreshTime();
        hearts = PrefsHelper.getHeart();
        if (refreshTime == 0 && hearts < 5){
            refreshTime = game.getHeartRefreshTime();
        }
        long awayTime = System.currentTimeMillis() - PrefsHelper.getLastTime();
        hearts += (int) (awayTime / game.getHeartRefreshTime());
        if (hearts >= 5){
            hearts = 5;
            PrefsHelper.setRefreshTime(0);
            refreshTime = 0;
        }else{
            // surplus > 0 means the pending countdown ran out during the leftover time. For
            // example, with a period of 600000, 240000 left and 700000 away: one heart for the
            // full period, remainder 100000, surplus -140000, so the countdown resumes at 140000.
            long surplus = (awayTime % game.getHeartRefreshTime()) - refreshTime;
            if (surplus > 0){
                hearts++;
                if (hearts < 5){
                    // The next countdown has already used up surplus milliseconds of its period.
                    refreshTime = game.getHeartRefreshTime() - surplus;
                    setRefreshCounter();
                }else{
                    refreshTime = 0;
                    PrefsHelper.setRefreshTime(0);
                }
            }else if (surplus < 0){
                refreshTime = Math.abs(surplus);
                refreshTime = refreshTime > game.getHeartRefreshTime() ? game.getHeartRefreshTime() : refreshTime;
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            }else if (surplus == 0){
                hearts++;
                if (hearts < 5){
                    refreshTime = game.getHeartRefreshTime();
                    PrefsHelper.setRefreshTime(refreshTime);
                    setRefreshCounter();
                }else{
                    refreshTime = 0;
                    PrefsHelper.setRefreshTime(0);
                }
            }
        }
        PrefsHelper.setHeart(hearts);
    }

    private void setTimer(long time){
        // Ticks every millisecond; the progress is the full game time minus the time left. With a
        // 60000 ms game started at 40000, the bar begins near 20000.
        timer = new CountDownTimer(time,1) {
            @Override
            public void onTick(long millisUntilFinished) {
                progressTime.setProgress((int) (game.getGameTime() - millisUntilFinished));
                // Past the finishing threshold, the bar blinks and tic-tac loops (loop -1) until a
                // correct answer, a reward or the end of the game clears it.
                if (progressTime.getProgress() >= game.getFinishingTime()) {
                    if ( !isFinishing) {
                        isFinishing = true;
                        AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        animation.setDuration(900);
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setStartOffset(200);
                        progressTime.startAnimation(animation);
                        if (spTicTac != null){
                            streamId = spTicTac.play(spTicTacId,0.8f, 0.8f, 0, -1, 1.0F);
                        }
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

    private void changeTimer(boolean correct){
        if (correct){
            if (isFinishing){
                isFinishing = false;
                progressTime.clearAnimation();
                if (spTicTac != null){
                    spTicTac.stop(streamId);
                }
            }
            if (timer != null){
                timer.cancel();
                timer = null;
            }
            // Correct: it ends the warning phase and adds TIME_TO_ADD to what is left, capped at
            // the full game time.
            long timeLeft = game.getGameTime() - progressTime.getProgress() + Games.TIME_TO_ADD;
            timeLeft = timeLeft > game.getGameTime() ? game.getGameTime() : timeLeft;
            setTimer(timeLeft);
        }else{
            if (timer != null){
                timer.cancel();
                timer = null;
            }
            // Wrong: it removes TIME_TO_REDUCE with no lower bound and leaves any warning phase
            // running.
            setTimer(game.getGameTime() - progressTime.getProgress() - Games.TIME_TO_REDUCE);
        }
    }

    @Override
    protected void onPause() {
        // Read by the delayed start in onCreate, which then leaves the first round to onResume.
        paused = true;
        // The timer is non-null only mid-round, so lastTime is recorded only when a round is
        // actually interrupted.
        if (timer != null) {
            timer.cancel();
            timer = null;
            lastTime = System.currentTimeMillis();
        }

        saveTimeState();

        if (adViewBanner != null){
            adViewBanner.pause();
        }

        // Stops looping or playing sounds; onResume restarts tic-tac if the warning phase is still
        // on.
        if (spTicTac != null){
            spTicTac.stop(streamId);
        }

        if (spAnswer != null){
            spAnswer.stop(correctStreamId);
            spAnswer.stop(wrongStreamId);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldanor.brainbooster.games.ColorSpeedActivity");
        // A round was interrupted: the paused span is added to wastedTime and the timer restarts
        // from the bar's progress.
        if (lastTime > 0) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            this.wastedTime += (System.currentTimeMillis() - lastTime);
            lastTime = 0;
            setTimer(game.getGameTime() - progressTime.getProgress());
        } else if (paused && playTime == 0){
            paused = false;
            setTimer(game.getGameTime());
            playTime = System.currentTimeMillis();
            startGame();
        }

        // Runs on each resume, including the first, after onCreate has built the game object it
        // needs for the refill period.
        resumeTimeState();

        if (adViewBanner != null){
            adViewBanner.resume();
        }

        if (spTicTac != null && isFinishing){
            streamId = spTicTac.play(spTicTacId,0.8f, 0.8f, 0, -1, 1.0F);
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases all four pools that exist; the whoosh and level-up sounds never loop, so only
        // releasing them is needed.
        if (timer != null){
            timer.cancel();
            timer = null;
        }

        if (adViewBanner != null){
            adViewBanner.destroy();
        }

        if (spTicTac != null){
            spTicTac.stop(streamId);
            spTicTac.release();
        }

        if (spAnswer != null){
            spAnswer.stop(correctStreamId);
            spAnswer.stop(wrongStreamId);
            spAnswer.release();
        }

        if (spWhoosh != null) {
            spWhoosh.release();
        }

        if (spNextLevel != null) {
            spNextLevel.release();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With the extra-time dialog on screen, Back declines it and ends the game.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0){
            getSupportFragmentManager().popBackStack();
            startEndGameActivity();
        }else {
            // Two presses within one second leave through super.onBackPressed, which skips
            // startEndGameActivity, so no heart or coin changes here.
            if (doubleBackPressed){
                super.onBackPressed();
            }else {
                Toast.makeText(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
                doubleBackPressed = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            doubleBackPressed = false;
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldanor.brainbooster.games.ColorSpeedActivity");
        super.onStart();
    }

    /**
     * Reports a tapped tile's label and view back to the game logic in initialGame.
     */
    private interface ColorSpeedClickListener{
        void onClick(String text,View v);
    }

    /**
     * Draws the board: labels come from tempColorsKey by position, and colors come from the shared
     * map.
     */
    class ColorSpeedAdapter extends RecyclerView.Adapter<ColorSpeedAdapter.ColorSpeedHolder> {

        private HashMap<String,Integer> colorsMapItem;

        private ColorSpeedClickListener clickListener;

        ColorSpeedAdapter(ColorSpeedClickListener clickListener, HashMap<String,Integer> colorsMapItem){
            this.clickListener = clickListener;
            this.colorsMapItem = colorsMapItem;
        }

        @NonNull
        @Override
        public ColorSpeedHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_speed_item,parent,false);
            return new ColorSpeedHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ColorSpeedHolder holder, int position) {
            // Works because the map's keys are exactly the first size entries of tempColorsKey, as
            // generateColorQuestions puts them.
            String text = tempColorsKey.get(position);
            holder.txtColor.setText(text);
            holder.txtColor.setBackgroundColor(colorsMapItem.get(text));
            holder.txtColor.startAnimation(scaleUp);
        }

        @Override
        public int getItemCount() {
            // The map's size is the tile count, so clearing or filling it must be followed by the
            // matching notify call.
            return colorsMapItem.size();
        }

        class ColorSpeedHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView txtColor;

            ColorSpeedHolder(@NonNull View itemView) {
                super(itemView);
                txtColor = itemView.findViewById(R.id.txtColorItem);
                // Every tile is a fixed square of cellSize pixels on each side.
                txtColor.setWidth(cellSize);
                txtColor.setHeight(cellSize);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // A holder whose position is still pending reports -1 and ignores the tap.
                if (getAdapterPosition() >= 0) {
                    if (clickable) {
                        clickable = false;
                        String text = tempColorsKey.get(getAdapterPosition());
                        clickListener.onClick(text, v);
                    }
                }
            }
        }
    }
}
