/*
 * Runs a color-picking game in rounds. Each round draws a picture from colored parts and shows a
 * row of round color buttons. Exactly one button color appears nowhere in the picture, and tapping
 * that one counts as correct. onCreate sets up views, ads, sounds and the shared Games state, then
 * starts the first round and a countdown. checkAnswer updates the score and the timer, and the end
 * of the tap animation either re-enables taps or fades the round out and builds the next one
 * through startGame. When the countdown runs out, finishGame shows the extra-time dialog unless
 * extra time was already granted, or hands results to EndGameActivity; a loss spends a heart, and
 * heart refill timing is stored through PrefsHelper on pause and recalculated on resume.
 */
package com.soldanor.brainbooster.games;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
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
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Listens for taps on the answer circles that startGame adds, and receives the extra-time dialog's
 * accept or decline result through ExtraTimeFragment.OnDataPass. Timers, handlers and animation
 * callbacks all post back to the main looper, so the shared fields below are only touched from one
 * thread.
 */
public class ColorPickActivity extends AppCompatActivity implements View.OnClickListener, ExtraTimeFragment.OnDataPass {

    private static final String TAG = "COLOR_PICK_TAG";
    /**
     * Shows elapsed game time. setTimer writes game time minus the remaining millis, so later code
     * reads the time already used back from its progress.
     */
    private ProgressBar progressTime;
    /**
     * Overlay that turns red after a wrong tap and green after a correct one. It is hidden again
     * when taps re-enable or when the next round is built.
     */
    private ImageView imgGradient;
    private TextView txtGameCoinNo;
    private TextView txtScoreboard;
    private AdView adViewBanner;
    private Games game;
    /**
     * Circles of the current round, rebuilt by startGame each round; each one carries its color
     * int as its tag.
     */
    private List<ImageView> answers;
    /**
     * The running countdown, or null when none runs. onPause uses a non-null value to decide
     * whether there is time left to resume later.
     */
    private CountDownTimer timer;
    private Handler handler;
    /**
     * Posted 250 ms after the tap animation of a correct answer ends; it clears both containers
     * and builds the next round.
     */
    private Runnable runnable;
    /**
     * One pool per sound effect. All four stay null when sound is disabled, so every play or stop
     * on them is null-checked.
     */
    private SoundPool spWrong, spCorrect, spTicTac, spNextLevel;
    /**
     * Sample ids returned by load in initialSound, and the stream ids returned by the last play
     * calls; stop needs a stream id, and streamId is the looping tic-tac stream.
     */
    private int spWrongId, spCorrectId, spTicTacId, spNextLevelId, streamId, correctStreamId, wrongStreamId;
    private ScaleAnimation scaleAnswer, scaleAnswers;
    private AlphaAnimation alphaIn, alphaObject;
    /**
     * Builds each round's picture and holds its answer colors. There is one instance per activity,
     * and its lists are reused from round to round.
     */
    private ViewColorPick colorPick;
    /**
     * frameColorPick holds the picture, linColors the row of answer circles, and fLayoutFragment
     * the container for the extra-time dialog.
     */
    private ViewGroup frameColorPick, linColors, fLayoutFragment;
    private Random random;
    private Vibrator vibrator;
    /**
     * clickable allows only one answer per animation; isCorrect carries the last result to the end
     * of the scale animation; isFinishing marks the warning phase and is separate from
     * Activity.isFinishing(); doubleBackPressed arms exit for one second.
     */
    private boolean clickable, isCorrect, isFinishing, doubleBackPressed;
    /**
     * width is the display width in pixels; tempWrong counts wrong taps since the last penalty;
     * hearts mirrors the stored heart count once resumeTimeState has loaded it.
     */
    private int width, tempWrong, hearts;
    /**
     * playTime first holds the start timestamp and becomes elapsed play time in
     * startEndGameActivity. wastedTime sums the paused spans. refreshTime is the millis left
     * before the next heart. lastTime is when a running countdown was paused, or 0 otherwise.
     */
    private long playTime, wastedTime, refreshTime, lastTime;
    /**
     * Heart refill countdown. setRefreshCounter keeps at most one alive, and saveTimeState cancels
     * it on pause.
     */
    private CountDownTimer refreshCounter;
    /**
     * paused is set in onPause and read by the delayed first start in onCreate. rewarded becomes
     * true once extra time is accepted, which stops finishGame from offering it again.
     */
    private boolean paused, rewarded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes this class name to AppStartTrace at the create stage; onStart and onResume make
        // the matching calls for their own stages.
        AppStartTrace.setLauncherActivityOnCreateTime(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_pick);

        // Views are looked up first because initialGame writes the scoreboard and coin labels and
        // initialAd loads into the banner.
        inflateView();

        initialAd();

        // Without sound enabled the pools stay null, and every play or stop below is skipped by
        // its null check.
        if (PrefsHelper.isSoundEnabled()) initialSound();

        // Creates game, colorPick, the animations and the handler that startGame and the delayed
        // start below depend on.
        initialGame();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped when onPause ran during this one-second delay; onResume then starts the
                // first round (and sets playTime).
                if (!paused && playTime == 0) {
                    setTimer(game.getGameTime());
                    startGame();
                    playTime = System.currentTimeMillis();
                }
            }
        }, 1000);

    }

    /**
     * Creates four separate SoundPools and loads one clip into each, keeping the returned sample
     * ids for the later play calls. Lollipop and newer use the builder with media-usage
     * sonification attributes. Older releases use the legacy constructor on the music stream,
     * allowing up to five streams per pool.
     */
    private void initialSound() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            spCorrect = new SoundPool.Builder()
                    .setAudioAttributes(attr)
                    .build();
            spCorrectId = spCorrect.load(this, R.raw.correct1, 1);

            spWrong = new SoundPool.Builder()
                    .setAudioAttributes(attr)
                    .build();
            spWrongId = spWrong.load(this, R.raw.incorrect_2, 1);

            spTicTac = new SoundPool.Builder()
                    .setAudioAttributes(attr)
                    .build();
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);

            spNextLevel = new SoundPool.Builder()
                    .setAudioAttributes(attr)
                    .build();
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);
        } else {
            spCorrect = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spCorrectId = spCorrect.load(this, R.raw.correct1, 1);

            spWrong = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spWrongId = spWrong.load(this, R.raw.incorrect_2, 1);

            spTicTac = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);

            spNextLevel = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);
        }
    }

    /**
     * Sets the fixed rules of the game, fills the header labels, and builds the objects that every
     * round reuses: the picture builder, the random source, the tap animations and the runnable
     * that advances rounds. It must run after inflateView and before any startGame call.
     */
    private void initialGame() {

        game = new Games();
        // A win pays COIN_COLOR_PICK coins and needs 40 correct answers; 20 is handed to Games as
        // the base score.
        game.setWinnerCoin((short) Games.COIN_COLOR_PICK);
        game.setWinnerAnswer((short) 40);
        game.setBaseScore((short) 20);

        //Scoreboard
        String scoreboard = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
        // Shows the current correct count, then the localized word from R.string.of, then the
        // target of 40; checkAnswer rebuilds the same string after each change to the count.
        txtScoreboard.setText(scoreboard);

        //Coin text
        String coin = "+" + String.valueOf(game.getWinnerCoin());
        txtGameCoinNo.setText(coin);

        //touch vibrator
        if (PrefsHelper.isVibrateEnabled()) {
            // Left null when vibration is turned off; checkAnswer only vibrates when it is set.
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }

        //init view colors (selected colors)
        colorPick = new ViewColorPick(this);

        // Shared with ViewColorPick.getView, which uses it to pick the picture for each round.
        random = new Random();

        // Pixel width of the default display; startGame sizes the answer row from it.
        width = getWindowManager().getDefaultDisplay().getWidth();

        //init answers Animations
        scaleAnswer = new ScaleAnimation(1, 0.8f, 1, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Shrinks the tapped circle to 80 % around its center in 50 ms. Fill-after is not set, so
        // the circle snaps back to full size. The end callback decides what happens after each
        // answer.
        scaleAnswer.setDuration(50);
        scaleAnswer.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Correct answer: fade out the picture and the answer row, then let the runnable
                // rebuild after 250 ms. clickable stays false for that whole time, so no second
                // tap is counted.
                if (isCorrect) {
                    linColors.startAnimation(alphaObject);
                    // Guarded because getChildAt(0) returns null on an empty frame.
                    if (frameColorPick.getChildCount() > 0)
                        frameColorPick.getChildAt(0).startAnimation(alphaObject);
                    handler.postDelayed(runnable, 250);
                } else {
                    // Wrong answer: the same round goes on, so taps are enabled again and the red
                    // overlay is hidden.
                    clickable = true;
                    imgGradient.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Fades to invisible in 100 ms and keeps that state after it ends, so the old round stays
        // hidden until the runnable removes its views.
        alphaObject = new AlphaAnimation(1, 0);
        alphaObject.setFillAfter(true);
        alphaObject.setFillEnabled(true);
        alphaObject.setDuration(100);

        scaleAnswers = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnswers.setFillAfter(true);
        scaleAnswers.setFillEnabled(true);
        scaleAnswers.setDuration(100);

        // Fades each new answer row in over 80 ms and keeps it at full opacity afterwards.
        alphaIn = new AlphaAnimation(0, 1);
        alphaIn.setDuration(80);
        alphaIn.setFillAfter(true);
        alphaIn.setFillEnabled(true);

        //init Handler And Runnable
        handler = new Handler();
        // Clears the old picture and circles before startGame adds new ones; without the removes,
        // views from every round would pile up in both containers.
        runnable = new Runnable() {
            @Override
            public void run() {
                frameColorPick.removeAllViews();
                linColors.removeAllViews();
                imgGradient.setVisibility(View.INVISIBLE);
                //set view question
                startGame();
            }
        };
    }

    /**
     * Builds one round from game.getGameRound(). It sets the level, adds a picture with 3 to 6
     * answer colors, and adds a matching row of tappable circles, then enables taps. The circles
     * follow colorPick's shuffled answer list, so the position of the correct color changes from
     * round to round.
     */
    private void startGame() {

        short gameRound = game.getGameRound();
        // Rounds up to 6 give level 1 with 3 colors, 7–13 give level 2 with 4, 14–20 give level 3
        // with 5, and 21 and above give level 4 with 6. getView is given the color count, not the
        // level number.
        if (gameRound <= 6) {
            game.setGameLevel((short) 1);
            frameColorPick.addView(colorPick.getView(2));
        } else if (gameRound >= 7 && gameRound <= 13) {
            // The level-up sound plays only on the first round of a new level, not on every round
            // of it.
            if (spNextLevel != null && gameRound == 7)
                spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1.0f);
            game.setGameLevel((short) 2);
            frameColorPick.addView(colorPick.getView(3));
        } else if (gameRound >= 14 && gameRound <= 20) {
            if (spNextLevel != null && gameRound == 14)
                spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1.0f);
            game.setGameLevel((short) 3);
            frameColorPick.addView(colorPick.getView(4));
        } else {
            if (spNextLevel != null && gameRound == 21)
                spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1.0f);
            game.setGameLevel((short) 4);
            frameColorPick.addView(colorPick.getView(5));
        }


        //add answer colors
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        // The circles share 4/5 of the screen width after the 15 dp gaps between them. Example at
        // width 1080 and density 3, so margin 45: 3 colors give 864 − 90 = 774, or 258 px each; 6
        // colors give 864 − 225 = 639, or 106 px each.
        int area = width / 5 * 4 - margin * (colorPick.getSelectedColors().size() - 1);
        int dimen = area / colorPick.getSelectedColors().size();
        answers = new ArrayList<>();
        // One oval per answer color, in the shuffled order of the list.
        for (int i = 0; i < colorPick.getSelectedColors().size(); i++) {
            ImageView colorAnswer = new ImageView(this);
            ShapeDrawable shape = new ShapeDrawable(new OvalShape());
            // The intrinsic size makes the wrap-content ImageView measure as a dimen-by-dimen
            // square.
            shape.setIntrinsicWidth(dimen);
            shape.setIntrinsicHeight(dimen);
            shape.getPaint().setColor(colorPick.getSelectedColors().get(i));
            colorAnswer.setImageDrawable(shape);
            // The tag holds the color int; checkAnswer compares it with the single color left out
            // of the picture.
            colorAnswer.setTag(colorPick.getSelectedColors().get(i));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every circle except the last gets a right gap, which matches the (size − 1) margins
            // subtracted from area.
            if (i < colorPick.getSelectedColors().size() - 1)
                params.setMargins(0, 0, margin, 0);
            colorAnswer.setLayoutParams(params);

            answers.add(colorAnswer);
            answers.get(i).setOnClickListener(this);
            linColors.addView(answers.get(i));
        }

        // Fades the new row in. clickable is set last, so no tap is accepted before the round is
        // fully built.
        linColors.startAnimation(alphaIn);

        clickable = true;
    }

    /**
     * Looks up every view this activity touches; it must run after setContentView has inflated the
     * layout.
     */
    private void inflateView() {
        progressTime = (ProgressBar) findViewById(R.id.progressToolbarGame);
        imgGradient = (ImageView) findViewById(R.id.imgGradient);
        txtGameCoinNo = (TextView) findViewById(R.id.txtGameCoinNo);
        txtScoreboard = (TextView) findViewById(R.id.txtGameScoreboard);
        adViewBanner = (AdView) findViewById(R.id.adViewCPickBanner);
        frameColorPick = (ViewGroup) findViewById(R.id.frameColorPick);
        linColors = (ViewGroup) findViewById(R.id.linCPColors);
        fLayoutFragment = (ViewGroup) findViewById(R.id.fLayoutExtraTime);
    }

    private void initialAd() {
        final AdRequest adRequestBanner = new AdRequest.Builder().build();

        //load ad on the next loop
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adViewBanner.loadAd(adRequestBanner);
            }
        });
    }

    /**
     * Holds the palette and builds the pictures. Each create method shuffles the six colors and
     * paints its parts with the first k of them. It puts those k colors plus the next one into
     * selectedColors in shuffled order and stores that extra color in wrongColorNumber. The extra
     * color shows up in the answer row but nowhere in the picture, and checkAnswer treats a tap on
     * it as correct.
     */
    class ViewColorPick {

        /**
         * The six palette colors, shuffled in place at the start of every create call.
         */
        private List<Integer> viewColors;
        /**
         * Answer colors for the current picture; each create call clears and refills it.
         */
        private List<Integer> selectedColors;
        /**
         * width holds the same display width as the activity field it shadows; wrongColorNumber is
         * the palette color left out of the current picture.
         */
        private int width, wrongColorNumber;
        private Context mContext;

        ViewColorPick(Context mContext) {
            this.mContext = mContext;
            init();
        }

        /**
         * Loads six colors from resources, so an answer row can hold at most six circles; the
         * level-5 pictures use all six.
         */
        private void init() {
            viewColors = new ArrayList<>();
            viewColors.add(ContextCompat.getColor(mContext, R.color.bottomView));
            viewColors.add(ContextCompat.getColor(mContext, R.color.blue));
            viewColors.add(ContextCompat.getColor(mContext, R.color.purple));
            viewColors.add(ContextCompat.getColor(mContext, R.color.mediumGray));
            viewColors.add(ContextCompat.getColor(mContext, R.color.yellow));
            viewColors.add(ContextCompat.getColor(mContext, R.color.green));
            selectedColors = new ArrayList<>();
            width = getWindowManager().getDefaultDisplay().getWidth();
        }

        /**
         * Level-2 picture with two colors, a tinted apple body and leaf, giving three answers.
         */
        private ViewGroup createApple() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();
            //create colored apple view
            int dimen1 = width / 2,
                    dimen2 = dimen1 / 2;

            //body
            AppCompatImageView body = new AppCompatImageView(mContext);
            // dimen1 is half the width and dimen2 half of that; at width 1080 the body is 540 px
            // square and the leaf 270 px square.
            body.setImageResource(R.drawable.ic_more_color_apple_body);
            body.setColorFilter(viewColors.get(0));
            FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(dimen1, dimen1);
            bodyParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            body.setLayoutParams(bodyParams);

            //leaf
            AppCompatImageView leaf = new AppCompatImageView(mContext);
            leaf.setImageResource(R.drawable.ic_more_color_apple_leaf);
            leaf.setColorFilter(viewColors.get(1));
            FrameLayout.LayoutParams leafParams = new FrameLayout.LayoutParams(dimen2, dimen2);
            leafParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // Moves the leaf up by 90/50 of its size and right by 20/50 of it. At width 1080 that
            // is 486 px up and 108 px right, measured from the bottom center where the body is
            // also anchored.
            leafParams.setMargins(dimen2 * 20 / 50, 0, 0, dimen2 * 90 / 50);
            leaf.setLayoutParams(leafParams);

            FrameLayout appleFrame = new FrameLayout(mContext);
            // The body is added first, so the leaf draws over it.
            appleFrame.addView(body);
            appleFrame.addView(leaf);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            // Shuffled so the correct circle's slot varies; in add order the left-out color would
            // always sit last.
            Collections.shuffle(selectedColors);
            // Palette index 2 is the answer color that the apple does not use.
            wrongColorNumber = viewColors.get(2);
            return appleFrame;
        }

        /**
         * Level-2 picture with two colors, a magnifier body with a shine mark on it.
         */
        private ViewGroup createMagnifier() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();
            //create colored magnifier view
            int dimen1 = width / 2,
                    dimen2 = dimen1 * 6 / 17,
                    dimen3 = dimen2 * 7 / 12,
                    dimen4 = dimen3 * 5 / 7,
                    dimen5 = dimen2 / 12;

            //body
            AppCompatImageView body = new AppCompatImageView(mContext);
            // Sizes at width 1080: body 540 px square, shine 190 × 110 px placed 78 px down and 15
            // px right of top center; every ratio is integer division, so each step truncates.
            body.setImageResource(R.drawable.ic_more_color_magnifier_body);
            body.setColorFilter(viewColors.get(0));
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(dimen1, dimen1);
            bodyParams.gravity = Gravity.CENTER;
            body.setLayoutParams(bodyParams);

            //shine
            AppCompatImageView shine = new AppCompatImageView(mContext);
            shine.setImageResource(R.drawable.ic_more_color_magnifier_shine);
            shine.setColorFilter(viewColors.get(1));
            FrameLayout.LayoutParams shineParams = new FrameLayout.LayoutParams(dimen2, dimen3);
            shineParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            shineParams.setMargins(dimen5, dimen4, 0, 0);
            shine.setLayoutParams(shineParams);


            FrameLayout magnifierFrame = new FrameLayout(mContext);
            magnifierFrame.addView(body);
            // The shine is added after the body, so it draws on top.
            magnifierFrame.addView(shine);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            Collections.shuffle(selectedColors);
            // Palette index 2 is the color missing from the magnifier.
            wrongColorNumber = viewColors.get(2);
            return magnifierFrame;
        }

        /**
         * Level-2 picture with two colors, a tinted flower drawable with a round center drawn in
         * code.
         */
        private ViewGroup createFlower() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();
            //create colored flower view
            int dimen1 = width / 2,
                    dimen2 = dimen1 / 3;

            //body
            AppCompatImageView body = new AppCompatImageView(mContext);
            // At width 1080 the flower is 540 px square and its center 180 px square.
            body.setImageResource(R.drawable.ic_flower_1);
            body.setColorFilter(viewColors.get(0));
            FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(dimen1, dimen1);
            bodyParams.gravity = Gravity.CENTER;
            body.setLayoutParams(bodyParams);

            //center
            GradientDrawable ovalCircle = new GradientDrawable();
            ovalCircle.setShape(GradientDrawable.OVAL);
            // Stroke and fill use the same color, so the center looks like one solid disc; the
            // stroke is a quarter of the center size, 45 px at width 1080.
            ovalCircle.setStroke(dimen2 / 4, viewColors.get(1));
            ovalCircle.setColor(viewColors.get(1));

            ImageView center = new ImageView(mContext);
            center.setImageDrawable(ovalCircle);
            FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(dimen2, dimen2);
            centerParams.gravity = Gravity.CENTER;
            center.setLayoutParams(centerParams);

            FrameLayout flowerFrame = new FrameLayout(mContext);
            LinearLayout.LayoutParams flowerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            flowerParams.gravity = Gravity.CENTER;
            flowerFrame.addView(body);
            flowerFrame.addView(center);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            Collections.shuffle(selectedColors);
            // Palette index 2 is the color missing from the flower.
            wrongColorNumber = viewColors.get(2);
            return flowerFrame;
        }

        /**
         * Level-2 picture with two colors, a watch body with a heart on its face.
         */
        private ViewGroup createSmartWatch() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();
            //create colored smart watch view
            int dimen1 = width / 2,
                    dimen2 = dimen1 * 26 / 17,
                    dimen3 = dimen1 / 3 * 2;

            //body
            AppCompatImageView body = new AppCompatImageView(mContext);
            // At width 1080 the body is 540 × 825 px (26/17 of its width) and the heart is 360 px
            // square, since width / 2 / 3 * 2 = 180 * 2.
            body.setImageResource(R.drawable.ic_smart_watch_wo_heart);
            body.setColorFilter(viewColors.get(0));
            FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(dimen1, dimen2);
            bodyParams.gravity = Gravity.CENTER;
            body.setLayoutParams(bodyParams);

            //heart
            AppCompatImageView heart = new AppCompatImageView(mContext);
            heart.setImageResource(R.drawable.ic_smart_watch_heart);
            heart.setColorFilter(viewColors.get(1));
            FrameLayout.LayoutParams heartParams = new FrameLayout.LayoutParams(dimen3, dimen3);
            heartParams.gravity = Gravity.CENTER;
            heart.setLayoutParams(heartParams);

            FrameLayout smartWatchFrame = new FrameLayout(mContext);
            FrameLayout.LayoutParams smartWatchParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            smartWatchParams.gravity = Gravity.CENTER;
            smartWatchFrame.setLayoutParams(smartWatchParams);

            // The heart is added after the body, so it shows on the face.
            smartWatchFrame.addView(body);
            smartWatchFrame.addView(heart);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            Collections.shuffle(selectedColors);
            // Palette index 2 is the color missing from the watch.
            wrongColorNumber = viewColors.get(2);
            return smartWatchFrame;
        }

        /**
         * Level-3 picture with three colors and four answers: a basket rectangle with rounded
         * corners under a horizontal row of grapes and a pear.
         */
        private ViewGroup createFruitBasket() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();
            //create colored fruit basket view
            int dimen1 = width / 5 * 3,
                    dimen2 = dimen1 * 5 / 19,
                    dimen3 = dimen1 * 8 / 19,
                    dimen4 = dimen3 * 9 / 8,
                    dimen5 = dimen1 * 7 / 19,
                    dimen6 = dimen5 * 9 / 7;
            //body
            float roundRadius = Math.round(dimen2 * 85 / 113);
            // At width 1080: dimen1 = 1080 / 5 * 3 = 648, basket height 170, grapes 272 × 306,
            // pear 238 × 306, radius 170 * 85 / 113 = 127. Only entries 4–7 of the radii array are
            // set, and GradientDrawable reads them as the bottom-right and bottom-left corners, so
            // only the underside is rounded.
            float radius[] = new float[]{0, 0, 0, 0, roundRadius, roundRadius, roundRadius, roundRadius};
            GradientDrawable basketZoom = new GradientDrawable();
            basketZoom.setShape(GradientDrawable.RECTANGLE);
            basketZoom.setCornerRadii(radius);
            basketZoom.setColor(viewColors.get(0));

            ImageView body = new ImageView(mContext);
            body.setImageDrawable(basketZoom);
            FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(dimen1, dimen2);
            bodyParams.gravity = Gravity.BOTTOM;
            body.setLayoutParams(bodyParams);

            //grapes
            AppCompatImageView grapes = new AppCompatImageView(mContext);
            grapes.setColorFilter(viewColors.get(1));
            grapes.setImageResource(R.drawable.ic_more_color_grapes);
            LinearLayout.LayoutParams grapesParams = new LinearLayout.LayoutParams(dimen3, dimen4);
            grapesParams.gravity = Gravity.BOTTOM;
            grapes.setLayoutParams(grapesParams);

            //pear
            AppCompatImageView pear = new AppCompatImageView(mContext);
            pear.setColorFilter(viewColors.get(2));
            pear.setImageResource(R.drawable.ic_more_color_pear);
            LinearLayout.LayoutParams pearParams = new LinearLayout.LayoutParams(dimen5, dimen6);
            pearParams.gravity = Gravity.BOTTOM;
            pear.setLayoutParams(pearParams);

            LinearLayout fruitFrame = new LinearLayout(mContext);
            fruitFrame.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // Lifts the fruit row by the basket height plus 3 px, which is 173 px at width 1080,
            // so the fruit sits above the bottom-aligned basket.
            params.setMargins(0, 0, 0, dimen2 + 3);
            fruitFrame.setLayoutParams(params);

            fruitFrame.addView(grapes);
            fruitFrame.addView(pear);

            FrameLayout frame = new FrameLayout(mContext);
            // The basket is added first and the fruit row second, so the fruit draws over it where
            // they meet.
            frame.addView(body);
            frame.addView(fruitFrame);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            Collections.shuffle(selectedColors);
            // Palette index 3 is the color that neither basket nor fruit uses.
            wrongColorNumber = viewColors.get(3);
            return frame;
        }

        /**
         * Level-3 picture with three colors, a clock body with a needle and an alarm part.
         */
        private ViewGroup createClock() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //create colored clock view
            int dimen1 = width / 2,
                    dimen2 = dimen1 / 5,
                    dimen3 = dimen2 * 11 / 4,
                    dimen4 = dimen3 * 3 / 55,
                    dimen5 = dimen2 * 7 / 20,
                    dimen6 = dimen1 * 23 / 20,
                    dimen7 = dimen6 * 9 / 23,
                    dimen8 = dimen7 * 17 / 9;

            //body
            AppCompatImageView body = new AppCompatImageView(mContext);
            // Sizes at width 1080: body 540 px square, needle 108 × 297 px shifted 37 px right and
            // 16 px up, alarm 621 × 243 px lifted 459 px from the bottom.
            body.setImageResource(R.drawable.ic_more_color_clock_body);
            body.setColorFilter(viewColors.get(0));
            FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(dimen1, dimen1);
            bodyParams.gravity = Gravity.CENTER;
            body.setLayoutParams(bodyParams);

            //needle
            AppCompatImageView needle = new AppCompatImageView(mContext);
            needle.setImageResource(R.drawable.ic_more_color_clock_needle);
            needle.setColorFilter(viewColors.get(1));
            FrameLayout.LayoutParams needleParams = new FrameLayout.LayoutParams(dimen2, dimen3);
            needleParams.gravity = Gravity.CENTER;
            needleParams.setMargins(dimen5, 0, 0, dimen4);
            needle.setLayoutParams(needleParams);
            //alarm
            AppCompatImageView alarm = new AppCompatImageView(mContext);
            alarm.setImageResource(R.drawable.ic_more_color_clock_alarm);
            alarm.setColorFilter(viewColors.get(2));
            FrameLayout.LayoutParams alarmParams = new FrameLayout.LayoutParams(dimen6, dimen7);
            alarmParams.setMargins(0, 0, 0, dimen8);
            alarmParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            alarm.setLayoutParams(alarmParams);

            FrameLayout fClockFrame = new FrameLayout(mContext);
            // Added in the order body, needle, alarm, so the alarm draws on top.
            fClockFrame.addView(body);
            fClockFrame.addView(needle);
            fClockFrame.addView(alarm);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            Collections.shuffle(selectedColors);
            // Palette index 3 is the color the clock leaves out.
            wrongColorNumber = viewColors.get(3);
            return fClockFrame;
        }

        /**
         * Level-3 picture with three colors: a man at the bottom start, a woman at the top end and
         * a heart at the top center of one frame.
         */
        private ViewGroup createProposal() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //create colored proposal view
            int dimen1 = width / 3,
                    dimen2 = dimen1 * 3 / 2,
                    dimen3 = width / 3,
                    dimen4 = dimen1 * 2 / 5,
                    dimen5 = dimen1 * 9 / 10,
                    dimen6 = dimen5 * 17 / 9,
                    dimen7 = dimen5 / 18,
                    dimen8 = dimen1 * 4 / 5,
                    dimen9 = dimen8 * 7 / 8;

            //man
            AppCompatImageView man = new AppCompatImageView(mContext);
            // Sizes at width 1080: man 360 × 540 px with a 144 px top margin and a 360 px end
            // margin, woman 324 × 612 px 18 px from the top, heart 288 × 252 px.
            man.setImageResource(R.drawable.ic_proposal_man);
            man.setColorFilter(viewColors.get(0));
            FrameLayout.LayoutParams manParams = new FrameLayout.LayoutParams(dimen1, dimen2);
            manParams.gravity = Gravity.START | Gravity.BOTTOM;
            // The man's margins count toward the wrap-content size of the frame, which makes room
            // beside him for the woman anchored at the end.
            manParams.setMargins(0, dimen4, dimen3, 0);
            man.setLayoutParams(manParams);
            //woman
            AppCompatImageView woman = new AppCompatImageView(mContext);
            woman.setImageResource(R.drawable.ic_proposal_woman);
            woman.setColorFilter(viewColors.get(1));
            FrameLayout.LayoutParams womanParams = new FrameLayout.LayoutParams(dimen5, dimen6);
            womanParams.gravity = Gravity.END | Gravity.TOP;
            womanParams.setMargins(0, dimen7, 0, 0);
            woman.setLayoutParams(womanParams);
            //heart
            AppCompatImageView heart = new AppCompatImageView(mContext);
            heart.setImageResource(R.drawable.ic_proposal_heart);
            heart.setColorFilter(viewColors.get(2));
            FrameLayout.LayoutParams heartParams = new FrameLayout.LayoutParams(dimen8, dimen9);
            heartParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            heart.setLayoutParams(heartParams);


            FrameLayout fProposalFrame = new FrameLayout(mContext);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fProposalFrame.setLayoutParams(params);
            fProposalFrame.addView(man);
            fProposalFrame.addView(woman);
            fProposalFrame.addView(heart);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            Collections.shuffle(selectedColors);
            // Palette index 3 is the color missing from the three figures.
            wrongColorNumber = viewColors.get(3);
            return fProposalFrame;
        }

        /**
         * Level-3 picture with three colors stacked vertically: a tinted bun drawable, a rounded
         * bar drawn in code, and a lower rectangle rounded at the bottom.
         */
        private ViewGroup createHamburger() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //create colored hamburger view
            int dimen1 = width / 2,
                    dimen2 = dimen1 / 8,
                    dimen3 = width / 2 * 45 / 130;
            //bigBun
            AppCompatImageView bigBun = new AppCompatImageView(mContext);
            bigBun.setImageResource(R.drawable.ic_more_color_hamburger);
            bigBun.setColorFilter(viewColors.get(0));
            // At width 1080: dimen1 540, dimen2 67, dimen3 186, so the top bun is 540 × 186 px.
            LinearLayout.LayoutParams bigBunParams = new LinearLayout.LayoutParams(dimen1, dimen3);
            bigBunParams.gravity = Gravity.CENTER;
            bigBun.setLayoutParams(bigBunParams);
            //lid
            float roundRadius = Math.round(dimen2 * 80 / 45) / getResources().getDisplayMetrics().density;
            float radius[] = new float[]{roundRadius, roundRadius, roundRadius, roundRadius, roundRadius, roundRadius, roundRadius, roundRadius};
            GradientDrawable lid = new GradientDrawable();
            lid.setShape(GradientDrawable.RECTANGLE);
            lid.setCornerRadii(radius);
            lid.setColor(viewColors.get(1));
            ImageView cheese = new ImageView(mContext);
            cheese.setImageDrawable(lid);
            LinearLayout.LayoutParams cheeseParams = new LinearLayout.LayoutParams(dimen1 + dimen1 / 10, dimen2);
            cheeseParams.gravity = Gravity.CENTER;
            // Fixed 10 px top gaps, in raw pixels rather than dp, separate the layers.
            cheeseParams.setMargins(0, 10, 0, 0);
            cheese.setLayoutParams(cheeseParams);
            //smallBun
            double meatHeight = dimen3 / 1.8;
            // Only the bottom corners are rounded. Example at width 1080: dimen3 = 540 * 45 / 130
            // = 186, meatHeight = 103.3, radius = round(50 * 103.3 / 69) = 75.
            float roundRadius2 = Math.round(50 * meatHeight / 69);
            float radius2[] = new float[]{0, 0, 0, 0, roundRadius2, roundRadius2, roundRadius2, roundRadius2};
            GradientDrawable smallBun = new GradientDrawable();
            smallBun.setShape(GradientDrawable.RECTANGLE);
            smallBun.setCornerRadii(radius2);
            smallBun.setColor(viewColors.get(2));
            ImageView meat = new ImageView(mContext);
            meat.setImageDrawable(smallBun);
            LinearLayout.LayoutParams meatParams = new LinearLayout.LayoutParams(dimen1, (int) meatHeight);
            meatParams.gravity = Gravity.CENTER;
            meatParams.setMargins(0, 10, 0, 0);
            meat.setLayoutParams(meatParams);


            LinearLayout fBurgerFrame = new LinearLayout(mContext);
            LinearLayout.LayoutParams burgerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            burgerParams.gravity = Gravity.CENTER;
            fBurgerFrame.setOrientation(LinearLayout.VERTICAL);
            fBurgerFrame.addView(bigBun);
            fBurgerFrame.addView(cheese);
            fBurgerFrame.addView(meat);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            Collections.shuffle(selectedColors);
            // Palette index 3 is the color missing from the hamburger.
            wrongColorNumber = viewColors.get(3);
            return fBurgerFrame;
        }

        /**
         * Level-3 picture with three colors: crown, body and base stacked vertically.
         */
        private ViewGroup createKing() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            // Sizes at width 1080: dimen1 360, crown 360 × 257 px, body 295 × 192 px, base 462 ×
            // 256 px; dimen7 is 2 dp, 6 px at density 3, and is used as the gap above the base.
            int dimen1 = width / 3,
                    dimen2 = dimen1 * 5 / 7,
                    dimen3 = dimen1 * 23 / 28,
                    dimen4 = dimen3 * 15 / 23,
                    dimen5 = dimen1 * 9 / 7,
                    dimen6 = dimen5 * 5 / 9,
                    dimen7 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

            //crown
            AppCompatImageView crown = new AppCompatImageView(mContext);
            crown.setImageResource(R.drawable.ic_king_1);
            crown.setColorFilter(viewColors.get(0));
            LinearLayout.LayoutParams crownParams = new LinearLayout.LayoutParams(dimen1, dimen2);
            crownParams.gravity = Gravity.CENTER;
            crown.setLayoutParams(crownParams);
            //body
            AppCompatImageView body = new AppCompatImageView(mContext);
            body.setImageResource(R.drawable.ic_king_2);
            body.setColorFilter(viewColors.get(1));
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(dimen3, dimen4);
            bodyParams.gravity = Gravity.CENTER;
            body.setLayoutParams(bodyParams);
            //base
            AppCompatImageView base = new AppCompatImageView(mContext);
            base.setImageResource(R.drawable.ic_king_3);
            base.setColorFilter(viewColors.get(2));
            LinearLayout.LayoutParams baseParams = new LinearLayout.LayoutParams(dimen5, dimen6);
            baseParams.setMargins(0, dimen7, 0, 0);
            baseParams.gravity = Gravity.CENTER;
            base.setLayoutParams(baseParams);

            LinearLayout fKingFrame = new LinearLayout(mContext);
            fKingFrame.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            fKingFrame.setLayoutParams(params);
            fKingFrame.addView(crown);
            fKingFrame.addView(body);
            // Added top to bottom in this vertical LinearLayout, so the order of these calls is
            // the stacking order.
            fKingFrame.addView(base);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            Collections.shuffle(selectedColors);
            // Palette index 3 is the color missing from the figure.
            wrongColorNumber = viewColors.get(3);
            return fKingFrame;
        }

        /**
         * Level-3 picture with three colors: spoon, fork and knife side by side.
         */
        private ViewGroup createSpoon() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //create colored cutlery view
            int dimen1 = width / 6,
                    dimen2 = dimen1 * 40 / 13,
                    dimen3 = dimen1 * 11 / 13,
                    dimen4 = dimen1 * 4 / 13,
                    dimen5 = dimen1 * 8 / 13;
            //spoon
            AppCompatImageView spoon = new AppCompatImageView(mContext);
            // Sizes at width 1080: dimen1 180, all three pieces 553 px tall, fork 152 px and knife
            // 110 px wide, with 55 px gaps before the fork and before the knife.
            spoon.setImageResource(R.drawable.ic_cutlery_spoon);
            spoon.setColorFilter(viewColors.get(0));
            LinearLayout.LayoutParams spoonParams = new LinearLayout.LayoutParams(dimen1, dimen2);
            spoonParams.gravity = Gravity.CENTER;
            spoon.setLayoutParams(spoonParams);
            //fork
            AppCompatImageView fork = new AppCompatImageView(mContext);
            fork.setImageResource(R.drawable.ic_cutlery_fork);
            fork.setColorFilter(viewColors.get(1));
            LinearLayout.LayoutParams forkParams = new LinearLayout.LayoutParams(dimen3, dimen2);
            forkParams.gravity = Gravity.CENTER;
            forkParams.setMargins(dimen4, 0, 0, 0);
            fork.setLayoutParams(forkParams);

            //knife
            AppCompatImageView knife = new AppCompatImageView(mContext);
            knife.setImageResource(R.drawable.ic_cutlery_knife);
            knife.setColorFilter(viewColors.get(2));
            LinearLayout.LayoutParams knifeParams = new LinearLayout.LayoutParams(dimen5, dimen2);
            knifeParams.gravity = Gravity.CENTER;
            knifeParams.setMargins(dimen4, 0, 0, 0);
            knife.setLayoutParams(knifeParams);


            LinearLayout fCutleryFrame = new LinearLayout(mContext);
            fCutleryFrame.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams cutleryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cutleryParams.gravity = Gravity.CENTER;
            fCutleryFrame.setLayoutParams(cutleryParams);
            fCutleryFrame.addView(spoon);
            fCutleryFrame.addView(fork);
            // Horizontal order spoon, fork, knife follows these calls.
            fCutleryFrame.addView(knife);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));

            Collections.shuffle(selectedColors);
            // Palette index 3 is the color the cutlery leaves out.
            wrongColorNumber = viewColors.get(3);
            return fCutleryFrame;
        }

        /**
         * Level-4 picture with four colors: a monitor and a tilted stand framed together, above a
         * row with a keyboard and a mouse.
         */
        private ViewGroup createPc() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //create colored computer view
            int dimen1 = Math.round(width / 2),
                    dimen2 = Math.round(dimen1 * 10 / 13),
                    dimen3 = Math.round(dimen1 * 2 / 13),
                    dimen4 = Math.round(dimen3 * 2),
                    dimen5 = Math.round(dimen2 * 3 / 40),
                    dimen6 = Math.round(dimen1 * 21 / 26),
                    dimen7 = Math.round(dimen6 * 4 / 21),
                    dimen8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),
                    dimen9 = Math.round(dimen1 * 2 / 13),
                    dimen10 = Math.round(dimen9 * 5 / 4);

            //monitor
            AppCompatImageView monitor = new AppCompatImageView(mContext);
            // Sizes at width 1080: monitor 540 × 415 px, stand 83 × 166 px tilted −45° and lifted
            // 31 px, keyboard 436 × 83 px, mouse 83 × 103 px, row 10 dp below. Math.round receives
            // already truncated int divisions here and returns them unchanged.
            monitor.setImageResource(R.drawable.ic_computer_2);
            monitor.setColorFilter(viewColors.get(0));
            FrameLayout.LayoutParams monitorParams = new FrameLayout.LayoutParams(dimen1, dimen2);
            monitorParams.gravity = Gravity.CENTER;
            monitor.setLayoutParams(monitorParams);
            //stand
            AppCompatImageView stand = new AppCompatImageView(mContext);
            stand.setImageResource(R.drawable.ic_computer_1);
            stand.setColorFilter(viewColors.get(1));
            stand.setRotation(-45);
            FrameLayout.LayoutParams standParams = new FrameLayout.LayoutParams(dimen3, dimen4);
            standParams.gravity = Gravity.CENTER;
            standParams.setMargins(0, 0, 0, dimen5);
            stand.setLayoutParams(standParams);

            FrameLayout.LayoutParams monitorFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            monitorFrameParams.gravity = Gravity.CENTER;
            FrameLayout monitorFrame = new FrameLayout(mContext);
            monitorFrame.setLayoutParams(monitorFrameParams);
            monitorFrame.addView(monitor);
            // The stand is added after the monitor, so it draws over it.
            monitorFrame.addView(stand);

            //keyboard
            AppCompatImageView keyboard = new AppCompatImageView(mContext);
            keyboard.setImageResource(R.drawable.ic_computer_4);
            keyboard.setColorFilter(viewColors.get(2));
            LinearLayout.LayoutParams keyboardParams = new LinearLayout.LayoutParams(dimen6, dimen7);
            keyboardParams.gravity = Gravity.CENTER;
            keyboard.setLayoutParams(keyboardParams);
            //mouse
            AppCompatImageView mouse = new AppCompatImageView(mContext);
            mouse.setImageResource(R.drawable.ic_computer_3);
            mouse.setColorFilter(viewColors.get(3));
            mouse.setRotation(-15);
            LinearLayout.LayoutParams mouseParams = new LinearLayout.LayoutParams(dimen9, dimen10);
            mouseParams.gravity = Gravity.CENTER;
            mouse.setLayoutParams(mouseParams);

            LinearLayout computerFrame = new LinearLayout(mContext);
            computerFrame.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams computerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            computerParams.gravity = Gravity.CENTER;
            computerParams.setMargins(0, dimen8, 0, 0);
            computerFrame.setLayoutParams(computerParams);
            computerFrame.addView(keyboard);
            computerFrame.addView(mouse);

            //full frame
            LinearLayout fFullFrame = new LinearLayout(mContext);
            fFullFrame.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fullParams.gravity = Gravity.CENTER;
            fFullFrame.setLayoutParams(fullParams);
            fFullFrame.addView(monitorFrame);
            // The vertical full frame puts the monitor frame first and the keyboard row under it.
            fFullFrame.addView(computerFrame);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            selectedColors.add(viewColors.get(4));

            Collections.shuffle(selectedColors);
            // Palette index 4 is the color that none of the four parts uses.
            wrongColorNumber = viewColors.get(4);
            return fFullFrame;
        }

        /**
         * Level-4 picture with four colors: a hot mark and steam above a cup body, with a base
         * under it.
         */
        private ViewGroup createCup4() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //create colored coffee cup view
            int dimen1 = Math.round(width / 3 * 2),
                    dimen2 = Math.round(dimen1 * 9 / 20),  //body
                    dimen3 = Math.round(dimen1 * 7 / 10), //bottom
                    dimen4 = Math.round(dimen3 * 3 / 28),
                    dimen5 = Math.round(dimen3 / 14),
                    dimen6 = Math.round(dimen1 * 3 / 20),  //Hot
                    dimen7 = Math.round(dimen6 * 8 / 3),
                    dimen8 = Math.round(dimen1 / 10),  //steam
                    dimen9 = Math.round(dimen8 * 5 / 2),
                    dimen10 = Math.round(dimen1 / 40),
                    dimen11 = Math.round(dimen1 / 20);

            //body
            AppCompatImageView body = new AppCompatImageView(mContext);
            // Sizes at width 1080: dimen1 = 1080 / 3 * 2 = 720, body 720 × 324 px, base 504 × 54
            // px, hot mark 108 × 288 px, steam 72 × 180 px; the steam row has margins of 36 px at
            // the end and 18 px at the bottom.
            body.setImageResource(R.drawable.ic_coffee_body);
            body.setColorFilter(viewColors.get(0));
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(dimen1, dimen2);
            bodyParams.gravity = Gravity.CENTER;
            body.setLayoutParams(bodyParams);
            //bottom
            AppCompatImageView coffeeBottom = new AppCompatImageView(mContext);
            coffeeBottom.setImageResource(R.drawable.ic_coffee_bottom);
            coffeeBottom.setColorFilter(viewColors.get(1));
            LinearLayout.LayoutParams coffeeBottomParams = new LinearLayout.LayoutParams(dimen3, dimen4);
            coffeeBottomParams.gravity = Gravity.CENTER;
            coffeeBottomParams.setMargins(0, 0, dimen5, 0);
            coffeeBottom.setLayoutParams(coffeeBottomParams);
            //hot
            AppCompatImageView hot = new AppCompatImageView(mContext);
            hot.setImageResource(R.drawable.ic_coffee_hot_1);
            hot.setColorFilter(viewColors.get(2));
            LinearLayout.LayoutParams hotParams = new LinearLayout.LayoutParams(dimen6, dimen7);
            hotParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            hot.setLayoutParams(hotParams);
            //steam
            AppCompatImageView steam = new AppCompatImageView(mContext);
            steam.setImageResource(R.drawable.ic_coffee_hot_2);
            steam.setColorFilter(viewColors.get(3));
            LinearLayout.LayoutParams steamParams = new LinearLayout.LayoutParams(dimen8, dimen9);
            steamParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            steam.setLayoutParams(steamParams);


            LinearLayout hotSteamFrame = new LinearLayout(mContext);
            hotSteamFrame.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams hotSteamParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hotSteamParams.gravity = Gravity.CENTER;
            hotSteamParams.setMargins(0, 0, dimen11, dimen10);
            hotSteamFrame.setLayoutParams(hotSteamParams);
            hotSteamFrame.addView(hot);
            hotSteamFrame.addView(steam);

            //full frame
            LinearLayout fullFrame = new LinearLayout(mContext);
            fullFrame.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fullParams.gravity = Gravity.CENTER;
            fullFrame.setLayoutParams(fullParams);
            // Top-to-bottom order in the vertical frame: steam row, body, base.
            fullFrame.addView(hotSteamFrame);
            fullFrame.addView(body);
            fullFrame.addView(coffeeBottom);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            selectedColors.add(viewColors.get(4));

            Collections.shuffle(selectedColors);
            // Palette index 4 is the color missing from the cup.
            wrongColorNumber = viewColors.get(4);
            return fullFrame;
        }

        /**
         * Level-4 picture with four colors: four pie-chart slices anchored to the corners and
         * edges of one square frame.
         */
        private ViewGroup createPieChart() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //create colored pie chart view
            int dimen1 = Math.round(width / 2),
                    dimen2 = Math.round(dimen1 * 19 / 42),
                    dimen3 = Math.round(dimen1 * 10 / 21),
                    dimen4 = Math.round(dimen1 * 13 / 21),
                    dimen5 = Math.round(dimen2 * 35 / 19),
                    dimen6 = Math.round(dimen2 * 14 / 19),
                    dimen10 = Math.round(dimen1 * 4 / 21),
                    dimen11 = Math.round(dimen4 * 9 / 13);


            //1
            AppCompatImageView colorFirst = new AppCompatImageView(mContext);
            // Sizes at width 1080: frame 540 px square; slice 1 is 244 × 449 px at top start,
            // slice 2 257 px square at top end, slice 3 244 × 179 px at center end and 102 px
            // lower, slice 4 334 × 231 px at bottom center.
            colorFirst.setImageResource(R.drawable.ic_pie_chart_1);
            colorFirst.setColorFilter(viewColors.get(0));
            FrameLayout.LayoutParams colorFirstParams = new FrameLayout.LayoutParams(dimen2, dimen5);
            colorFirstParams.gravity = Gravity.TOP | Gravity.START;
            colorFirst.setLayoutParams(colorFirstParams);
            //2
            AppCompatImageView colorSecond = new AppCompatImageView(mContext);
            colorSecond.setImageResource(R.drawable.ic_pie_chart_2);
            colorSecond.setColorFilter(viewColors.get(1));
            FrameLayout.LayoutParams colorSecondParams = new FrameLayout.LayoutParams(dimen3, dimen3);
            colorSecondParams.gravity = Gravity.TOP | Gravity.END;
            colorSecond.setLayoutParams(colorSecondParams);
            //3
            AppCompatImageView colorThird = new AppCompatImageView(mContext);
            colorThird.setImageResource(R.drawable.ic_pie_chart_4);
            colorThird.setColorFilter(viewColors.get(2));
            FrameLayout.LayoutParams colorThirdParams = new FrameLayout.LayoutParams(dimen2, dimen6);
            colorThirdParams.setMargins(0, dimen10, 0, 0);
            colorThirdParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            colorThird.setLayoutParams(colorThirdParams);
            //4
            AppCompatImageView colorFourth = new AppCompatImageView(mContext);
            colorFourth.setImageResource(R.drawable.ic_pie_chart_3);
            colorFourth.setColorFilter(viewColors.get(3));
            FrameLayout.LayoutParams colorFourthParams = new FrameLayout.LayoutParams(dimen4, dimen11);
            colorFourthParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            colorFourth.setLayoutParams(colorFourthParams);


            FrameLayout pieFrame = new FrameLayout(mContext);
            // The frame is a fixed dimen1 square rather than wrap content, which gives the corner
            // gravities of the slices fixed edges to line up against.
            FrameLayout.LayoutParams pieParams = new FrameLayout.LayoutParams(dimen1, dimen1);
            pieParams.gravity = Gravity.CENTER;
            pieFrame.setLayoutParams(pieParams);

            pieFrame.addView(colorFirst);
            pieFrame.addView(colorSecond);
            pieFrame.addView(colorThird);
            pieFrame.addView(colorFourth);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            selectedColors.add(viewColors.get(4));

            Collections.shuffle(selectedColors);
            // Palette index 4 is the color the chart leaves out.
            wrongColorNumber = viewColors.get(4);
            return pieFrame;
        }

        /**
         * Level-4 picture with four colors: a tinted pizza drawable with three stroked rings
         * placed over it.
         */
        private ViewGroup createPizza() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //create colored pizza view
            int dimen1 = Math.round(width / 2),
                    dimen2 = Math.round(dimen1 * 25 / 23),
                    dimen3 = Math.round(dimen1 * 3 / 23),
                    dimen4 = Math.round(dimen1 * 2 / 23),
                    dimen5 = Math.round(dimen1 * 3 / 46),
                    dimen6 = Math.round(dimen1 * 4 / 23),
                    dimen8 = Math.round(dimen1 * 11 / 46);


            //pizza body
            AppCompatImageView pizza = new AppCompatImageView(mContext);
            // Sizes at width 1080: pizza 540 × 586 px, rings of 70, 93 and 129 px; the ring
            // strokes are 70 / 3 = 23 px for the first and 70 / 4 = 17 px for the other two.
            pizza.setImageResource(R.drawable.ic_pizza_1);
            pizza.setColorFilter(viewColors.get(0));
            FrameLayout.LayoutParams pizzaParams = new FrameLayout.LayoutParams(dimen1, dimen2);
            pizzaParams.gravity = Gravity.CENTER;
            pizza.setLayoutParams(pizzaParams);
            //sausage
            GradientDrawable sausageDrawable = new GradientDrawable();
            sausageDrawable.setShape(GradientDrawable.OVAL);
            sausageDrawable.setStroke(Math.round(dimen3 / 3), viewColors.get(1));
            // The fill color has zero alpha, so only the stroked ring shows over the pizza.
            sausageDrawable.setColor(Color.parseColor("#00FFFFFF"));
            ImageView sausage = new ImageView(mContext);
            sausage.setImageDrawable(sausageDrawable);
            FrameLayout.LayoutParams sausageParams = new FrameLayout.LayoutParams(dimen3, dimen3);
            sausageParams.gravity = Gravity.CENTER;
            // Each ring is centered, then pushed off center by its own margins, which spreads the
            // three rings apart on the pizza.
            sausageParams.setMargins(dimen4, dimen5, 0, 0);
            sausage.setLayoutParams(sausageParams);
            //middle ring
            GradientDrawable ringDrawable = new GradientDrawable();
            ringDrawable.setShape(GradientDrawable.OVAL);
            ringDrawable.setStroke(Math.round(dimen3 / 4), viewColors.get(2));
            ringDrawable.setColor(Color.parseColor("#00FFFFFF"));
            ImageView ring = new ImageView(mContext);
            ring.setImageDrawable(ringDrawable);
            FrameLayout.LayoutParams ringParams = new FrameLayout.LayoutParams(dimen6, dimen6);
            ringParams.gravity = Gravity.CENTER;
            ringParams.setMargins(0, dimen6, dimen6, 0);
            ring.setLayoutParams(ringParams);
            //small ring
            GradientDrawable smallRingDrawable = new GradientDrawable();
            smallRingDrawable.setShape(GradientDrawable.OVAL);
            smallRingDrawable.setStroke(Math.round(dimen3 / 4), viewColors.get(3));
            smallRingDrawable.setColor(Color.parseColor("#00FFFFFF"));
            ImageView smallRing = new ImageView(mContext);
            smallRing.setImageDrawable(smallRingDrawable);
            FrameLayout.LayoutParams smallRingParams = new FrameLayout.LayoutParams(dimen8, dimen8);
            smallRingParams.gravity = Gravity.CENTER;
            smallRingParams.setMargins(0, 0, dimen4, dimen3);
            smallRing.setLayoutParams(smallRingParams);

            FrameLayout pizzaFrame = new FrameLayout(mContext);
            FrameLayout.LayoutParams pizzaFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pizzaFrameParams.gravity = Gravity.CENTER;
            pizzaFrame.setLayoutParams(pizzaFrameParams);

            // The pizza is added first, so all three rings draw over it.
            pizzaFrame.addView(pizza);
            pizzaFrame.addView(sausage);
            pizzaFrame.addView(ring);
            pizzaFrame.addView(smallRing);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            selectedColors.add(viewColors.get(4));

            Collections.shuffle(selectedColors);
            // Palette index 4 is the color missing from the pizza.
            wrongColorNumber = viewColors.get(4);
            return pizzaFrame;
        }

        /**
         * Level-4 picture with four colors: a plain rectangle to the left of a vertical column
         * holding a valve, a tap body and water.
         */
        private ViewGroup createTap() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //dimens
            int dimen1 = Math.round(width / 2),
                    dimen2 = Math.round(dimen1 * 5 / 9),
                    dimen3 = Math.round(dimen1 / 45),
                    dimen4 = Math.round(dimen1 * 5 / 11),
                    dimen5 = Math.round(dimen4 * 9 / 20),
                    dimen6 = Math.round(dimen1 * 2 / 15),
                    dimen7 = Math.round(dimen1 * 11 / 36),
                    dimen8 = Math.round(dimen7 * 14 / 11),
                    dimen9 = Math.round(dimen8 * 2 / 7),
                    dimen10 = Math.round(dimen1 * 7 / 36),
                    dimen11 = Math.round(dimen10 * 30 / 7),
                    dimen12 = Math.round(dimen11 * 2 / 12);


            //body
            GradientDrawable gDrawable = new GradientDrawable();
            // Sizes at width 1080: rectangle 105 × 450 px lifted 75 px, valve 245 × 110 px, tap
            // body 540 × 300 px, water 165 × 210 px placed at the end and 60 px below the tap.
            gDrawable.setShape(GradientDrawable.RECTANGLE);
            gDrawable.setColor(viewColors.get(0));
            AppCompatImageView body = new AppCompatImageView(mContext);
            body.setImageDrawable(gDrawable);
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(dimen10, dimen11);
            bodyParams.gravity = Gravity.CENTER_VERTICAL;
            bodyParams.setMargins(0, 0, 0, dimen12);
            body.setLayoutParams(bodyParams);

            //valve
            AppCompatImageView valve = new AppCompatImageView(mContext);
            valve.setImageResource(R.drawable.ic_tap_valve);
            valve.setColorFilter(viewColors.get(1));
            LinearLayout.LayoutParams valveParams = new LinearLayout.LayoutParams(dimen4, dimen5);
            valveParams.gravity = Gravity.CENTER;
            valveParams.setMargins(0, 0, dimen6, 0);
            valve.setLayoutParams(valveParams);

            //tap
            AppCompatImageView tapAppCompatImageView = new AppCompatImageView(mContext);
            tapAppCompatImageView.setImageResource(R.drawable.ic_tap_body);
            tapAppCompatImageView.setColorFilter(viewColors.get(2));
            LinearLayout.LayoutParams tapAppCompatImageViewParams = new LinearLayout.LayoutParams(dimen1, dimen2);
            tapAppCompatImageViewParams.gravity = Gravity.CENTER;
            tapAppCompatImageViewParams.setMargins(0, 0, dimen3, 0);
            tapAppCompatImageView.setLayoutParams(tapAppCompatImageViewParams);

            //water
            AppCompatImageView water = new AppCompatImageView(mContext);
            water.setImageResource(R.drawable.ic_tap_water);
            water.setColorFilter(viewColors.get(3));
            LinearLayout.LayoutParams waterParams = new LinearLayout.LayoutParams(dimen7, dimen8);
            waterParams.gravity = Gravity.END;
            waterParams.setMargins(0, dimen9, 0, 0);
            water.setLayoutParams(waterParams);


            LinearLayout valveFrame = new LinearLayout(mContext);
            valveFrame.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams valveFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            valveFrameParams.gravity = Gravity.CENTER;
            valveFrame.setLayoutParams(valveFrameParams);

            valveFrame.addView(valve);
            valveFrame.addView(tapAppCompatImageView);
            valveFrame.addView(water);


            //full frame
            LinearLayout tapFrame = new LinearLayout(mContext);
            LinearLayout.LayoutParams tapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tapParams.gravity = Gravity.CENTER;
            tapFrame.setLayoutParams(tapParams);
            tapFrame.setOrientation(LinearLayout.HORIZONTAL);

            // The horizontal outer frame puts the rectangle before the valve column.
            tapFrame.addView(body);
            tapFrame.addView(valveFrame);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            selectedColors.add(viewColors.get(4));

            Collections.shuffle(selectedColors);
            // Palette index 4 is the color the tap leaves out.
            wrongColorNumber = viewColors.get(4);
            return tapFrame;
        }

        /**
         * Level-4 picture with four colors: a moon with three copies of one star drawable, each
         * tinted, sized and rotated differently.
         */
        private ViewGroup createMoon() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //dimens
            int dimen1 = Math.round(width / 2),
                    dimen2 = Math.round(dimen1 * 20 / 17),
                    dimen3 = Math.round(dimen1 * 4 / 17),
                    dimen4 = Math.round(dimen1 / 17),
                    dimen5 = Math.round(dimen1 * 11 / 34),
                    dimen6 = Math.round(dimen1 * 18 / 17),
                    dimen7 = Math.round(dimen1 * 3 / 17),
                    dimen8 = Math.round(dimen1 * 2 / 17);

            //moon
            AppCompatImageView moon = new AppCompatImageView(mContext);
            // Sizes at width 1080: moon 540 × 635 px, the two small stars 127 px square, the
            // larger one 174 px square; the end margins of 571 and 95 px and the top margins of 31
            // and 63 px scatter them around the moon.
            moon.setImageResource(R.drawable.ic_moon_star_1);
            moon.setColorFilter(viewColors.get(0));
            FrameLayout.LayoutParams moonParams = new FrameLayout.LayoutParams(dimen1, dimen2);
            moonParams.gravity = Gravity.CENTER;
            moon.setLayoutParams(moonParams);

            //star 1
            AppCompatImageView star1 = new AppCompatImageView(mContext);
            star1.setImageResource(R.drawable.ic_moon_star_2);
            star1.setColorFilter(viewColors.get(1));
            // Rotations of −20°, −10° and 20° make the three copies of the same drawable look
            // different.
            star1.setRotation(-20);
            FrameLayout.LayoutParams star1Params = new FrameLayout.LayoutParams(dimen3, dimen3);
            star1Params.gravity = Gravity.END | Gravity.BOTTOM;
            star1Params.setMargins(0, 0, dimen6, dimen4);
            star1.setLayoutParams(star1Params);

            //star 2
            AppCompatImageView star2 = new AppCompatImageView(mContext);
            star2.setImageResource(R.drawable.ic_moon_star_2);
            star2.setColorFilter(viewColors.get(2));
            star2.setRotation(-10);
            FrameLayout.LayoutParams star2Params = new FrameLayout.LayoutParams(dimen3, dimen3);
            star2Params.gravity = Gravity.END | Gravity.TOP;
            star2Params.setMargins(0, dimen4, dimen7, 0);
            star2.setLayoutParams(star2Params);

            //shine
            AppCompatImageView shine = new AppCompatImageView(mContext);
            shine.setImageResource(R.drawable.ic_moon_star_2);
            shine.setColorFilter(viewColors.get(3));
            shine.setRotation(20);
            FrameLayout.LayoutParams shineParams = new FrameLayout.LayoutParams(dimen5, dimen5);
            shineParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            shineParams.setMargins(0, dimen8, dimen7, 0);
            shine.setLayoutParams(shineParams);

            //full frame
            FrameLayout fullFrame = new FrameLayout(mContext);
            FrameLayout.LayoutParams fullParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fullParams.gravity = Gravity.CENTER;
            fullFrame.setLayoutParams(fullParams);

            fullFrame.addView(moon);
            fullFrame.addView(star1);
            fullFrame.addView(star2);
            fullFrame.addView(shine);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            selectedColors.add(viewColors.get(4));
            Collections.shuffle(selectedColors);
            // Palette index 4 is the color missing from the moon and stars.
            wrongColorNumber = viewColors.get(4);
            return fullFrame;
        }

        /**
         * Level-5 picture with five colors and six answers: a top piece and a bar stacked over a
         * row with a moon, a star and a second moon.
         */
        private ViewGroup createBabyToy() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //dimens
            int dimen1 = Math.round(width / 3 * 2),
                    dimen2 = Math.round(dimen1 * 4 / 25)
                    , dimen3 = Math.round(dimen1 / 5),
                    dimen4 = Math.round(dimen3 * 13 / 10),
                    dimen5 = Math.round(dimen1 / 5),
                    dimen6 = Math.round(dimen5 * 7 / 5),
                    dimen7 = Math.round(dimen1 * 6 / 25),
                    dimen8 = Math.round(dimen7 * 19 / 12);
            //top
            AppCompatImageView top = new AppCompatImageView(mContext);
            // Sizes at width 1080: dimen1 720, top 144 × 187 px, bar 720 × 115 px, each moon 144 ×
            // 201 px, star 172 × 272 px.
            top.setImageResource(R.drawable.ic_baby_toy_top);
            top.setColorFilter(viewColors.get(0));
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(dimen3, dimen4);
            topParams.gravity = Gravity.CENTER;
            top.setLayoutParams(topParams);

            //body (third argument is the layout weight)
            AppCompatImageView body = new AppCompatImageView(mContext);
            body.setImageResource(R.drawable.ic_baby_toy_body);
            body.setColorFilter(viewColors.get(1));
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(dimen1, dimen2, 17.0f);
            body.setLayoutParams(bodyParams);

            //moon1
            AppCompatImageView moon1 = new AppCompatImageView(mContext);
            moon1.setImageResource(R.drawable.ic_baby_toy_moon);
            moon1.setColorFilter(viewColors.get(2));
            LinearLayout.LayoutParams moon1Params = new LinearLayout.LayoutParams(dimen5, dimen6, 17.0f);
            moon1.setLayoutParams(moon1Params);

            //moon2
            AppCompatImageView moon2 = new AppCompatImageView(mContext);
            moon2.setImageResource(R.drawable.ic_baby_toy_moon);
            moon2.setColorFilter(viewColors.get(3));
            LinearLayout.LayoutParams moon2Params = new LinearLayout.LayoutParams(dimen5, dimen6, 17.0f);
            moon2.setLayoutParams(moon2Params);

            //star
            AppCompatImageView star = new AppCompatImageView(mContext);
            star.setImageResource(R.drawable.ic_baby_toy_star);
            star.setColorFilter(viewColors.get(4));
            LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(dimen7, dimen8, 17.0f);
            star.setLayoutParams(starParams);

            //moon + star
            LinearLayout fMoonFrame = new LinearLayout(mContext);
            fMoonFrame.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams moonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            moonParams.gravity = Gravity.CENTER;
            fMoonFrame.setLayoutParams(moonParams);
            // The star sits between the two moons, and the two moons are tinted with different
            // palette colors.
            fMoonFrame.addView(moon1);
            fMoonFrame.addView(star);
            fMoonFrame.addView(moon2);

            //full frame
            LinearLayout fullFrame = new LinearLayout(mContext);
            fullFrame.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17.0f);
            fullFrame.setLayoutParams(fullParams);
            fullFrame.addView(top);
            fullFrame.addView(body);
            fullFrame.addView(fMoonFrame);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            selectedColors.add(viewColors.get(4));
            selectedColors.add(viewColors.get(5));
            Collections.shuffle(selectedColors);
            // Palette index 5 is the sixth color, so the answer row holds the whole palette and
            // only that color is absent from the picture.
            wrongColorNumber = viewColors.get(5);
            return fullFrame;
        }

        /**
         * Level-5 picture with five distinct colors: a rocket built in one FrameLayout from wings,
         * fire, body, a stroked ring window and a head.
         */
        private ViewGroup createRocket() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //dimens
            int dimen1 = Math.round(width / 3),
                    dimen2 = Math.round(dimen1 * 25 / 11),
                    dimen3 = Math.round(dimen1 * 6 / 11),
                    dimen4 = Math.round(dimen1 * 37 / 55),
                    dimen5 = Math.round(dimen4 * 55 / 74),
                    dimen6 = Math.round(dimen1 * 5 / 22),
                    dimen7 = Math.round(dimen6 * 4),
                    dimen8 = Math.round(dimen6 * 8 / 5),
                    dimen9 = Math.round(dimen1 * 17 / 11),
                    dimen10 = Math.round(dimen9 * 11 / 17),
                    dimen11 = Math.round(dimen9 * 5 / 17),
                    dimen12 = Math.round(dimen1 / 2),
                    dimen13 = Math.round(dimen12 * 15 / 11),
                    dimen14 = Math.round(dimen1 * 5 / 11),
                    dimen15 = Math.round(dimen1 * 8 / 11);

            //body
            AppCompatImageView body = new AppCompatImageView(mContext);
            // Sizes at width 1080: dimen1 360, body 360 × 818 px, head 242 × 179 px, small wing 81
            // × 324 px, large wing 556 × 359 px, fire 180 × 245 px, ring 163 px square and 261 px
            // from the top.
            body.setImageResource(R.drawable.ic_rocket_body);
            body.setColorFilter(viewColors.get(0));
            FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(dimen1, dimen2);
            bodyParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            bodyParams.setMargins(0, 0, 0, dimen3);
            body.setLayoutParams(bodyParams);

            //head
            AppCompatImageView head = new AppCompatImageView(mContext);
            head.setImageResource(R.drawable.ic_rocket_head);
            head.setColorFilter(viewColors.get(1));
            FrameLayout.LayoutParams headParams = new FrameLayout.LayoutParams(dimen4, dimen5);
            headParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            head.setLayoutParams(headParams);

            //smallWing
            AppCompatImageView smallWing = new AppCompatImageView(mContext);
            smallWing.setImageResource(R.drawable.ic_rocket_small_wing);
            // The head, the small wing and the large wing all use palette color 1, so the picture
            // uses colors 0–4 and still leaves color 5 out.
            smallWing.setColorFilter(viewColors.get(1));
            FrameLayout.LayoutParams smallWingParams = new FrameLayout.LayoutParams(dimen6, dimen7);
            smallWingParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            smallWingParams.setMargins(0, 0, 0, dimen8);
            smallWing.setLayoutParams(smallWingParams);

            //largeWing
            AppCompatImageView largeWing = new AppCompatImageView(mContext);
            largeWing.setImageResource(R.drawable.ic_rocket_large_wing);
            largeWing.setColorFilter(viewColors.get(1));
            FrameLayout.LayoutParams largeWingParams = new FrameLayout.LayoutParams(dimen9, dimen10);
            largeWingParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            largeWingParams.setMargins(0, 0, 0, dimen11);
            largeWing.setLayoutParams(largeWingParams);

            //fire
            AppCompatImageView fire = new AppCompatImageView(mContext);
            fire.setImageResource(R.drawable.ic_rocket_fire);
            fire.setColorFilter(viewColors.get(2));
            FrameLayout.LayoutParams fireParams = new FrameLayout.LayoutParams(dimen12, dimen13);
            fireParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            fire.setLayoutParams(fireParams);

            //ring
            GradientDrawable gDrawable = new GradientDrawable();
            gDrawable.setShape(GradientDrawable.OVAL);
            // The ring's stroke is color 3 and its fill color 4; the stroke is 1/8 of the ring
            // size, 20 px at width 1080.
            gDrawable.setStroke(dimen14 / 8, viewColors.get(3));
            gDrawable.setColor(viewColors.get(4));
            AppCompatImageView ring = new AppCompatImageView(mContext);
            ring.setImageDrawable(gDrawable);
            FrameLayout.LayoutParams ringParams = new FrameLayout.LayoutParams(dimen14, dimen14);
            ringParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            ringParams.setMargins(0, dimen15, 0, 0);
            ring.setLayoutParams(ringParams);


            FrameLayout fullFrame = new FrameLayout(mContext);
            FrameLayout.LayoutParams fullParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fullFrame.setLayoutParams(fullParams);

            // In a FrameLayout, later children draw on top: the wing and fire go behind the body,
            // and the ring, head and small wing go in front.
            fullFrame.addView(largeWing);
            fullFrame.addView(fire);
            fullFrame.addView(body);
            fullFrame.addView(ring);
            fullFrame.addView(head);
            fullFrame.addView(smallWing);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            selectedColors.add(viewColors.get(4));
            selectedColors.add(viewColors.get(5));
            Collections.shuffle(selectedColors);
            // Palette index 5 is the color missing from the rocket.
            wrongColorNumber = viewColors.get(5);
            return fullFrame;
        }

        /**
         * Level-5 picture with five colors: a field outline over a center circle, two side flags
         * and two posts.
         */
        private ViewGroup createField() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //dimens
            int dimen1 = Math.round(width / 3 * 2),
                    dimen2 = Math.round(dimen1 * 167 / 220),
                    dimen3 = Math.round(dimen2 / 3),
                    dimen4 = Math.round(dimen2 / 2),
                    dimen5 = Math.round(dimen4 / 2),
                    dimen6 = Math.round(dimen3 / 5),
                    dimen7 = Math.round(dimen6),
                    dimen9 = Math.round((dimen2 - dimen3) / 2) + dimen3 / 8;

            //field
            GradientDrawable fieldDrawable = new GradientDrawable();
            // Sizes at width 1080: field 720 × 546 px, circle 182 px square with a 36 px stroke,
            // flags 136 × 273 px, posts 36 px wide.
            fieldDrawable.setShape(GradientDrawable.RECTANGLE);
            // The int division runs before the float conversion: 546 / 20 gives a 27 px radius for
            // all four corners.
            float radius = dimen2 / 20;
            float radiusCorners[] = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            fieldDrawable.setCornerRadii(radiusCorners);
            // The border is 1/15 of the field height, 36 px at width 1080, over a zero-alpha fill
            // so the parts inside stay visible.
            fieldDrawable.setStroke(dimen2 / 15, viewColors.get(0));
            fieldDrawable.setColor(Color.parseColor("#00FFFFFF"));
            ImageView field = new ImageView(mContext);
            field.setImageDrawable(fieldDrawable);
            FrameLayout.LayoutParams fieldParams = new FrameLayout.LayoutParams(dimen1, dimen2);
            fieldParams.gravity = Gravity.CENTER;
            field.setLayoutParams(fieldParams);

            //circle ring
            GradientDrawable circleRingDrawable = new GradientDrawable();
            circleRingDrawable.setShape(GradientDrawable.OVAL);
            circleRingDrawable.setStroke(dimen6, viewColors.get(1));
            circleRingDrawable.setColor(Color.parseColor("#00FFFFFF"));
            ImageView circleRing = new ImageView(mContext);
            circleRing.setImageDrawable(circleRingDrawable);
            FrameLayout.LayoutParams circleRingParams = new FrameLayout.LayoutParams(dimen3, dimen3);
            circleRingParams.gravity = Gravity.CENTER;
            circleRing.setLayoutParams(circleRingParams);

            //flag 1
            AppCompatImageView flag1 = new AppCompatImageView(mContext);
            flag1.setImageResource(R.drawable.ic_mug_3);
            flag1.setColorFilter(viewColors.get(2));
            FrameLayout.LayoutParams flag1Params = new FrameLayout.LayoutParams(dimen5, dimen4);
            flag1Params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            flag1.setLayoutParams(flag1Params);

            //flag 2
            AppCompatImageView flag2 = new AppCompatImageView(mContext);
            flag2.setImageResource(R.drawable.ic_mug_3);
            flag2.setRotation(180);
            flag2.setColorFilter(viewColors.get(3));
            FrameLayout.LayoutParams flag2Params = new FrameLayout.LayoutParams(dimen5, dimen4);
            flag2Params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            flag2.setLayoutParams(flag2Params);

            //first post
            GradientDrawable firstPost = new GradientDrawable();
            firstPost.setShape(GradientDrawable.RECTANGLE);
            firstPost.setColor(viewColors.get(4));
            ImageView firstPostImg = new ImageView(mContext);
            firstPostImg.setImageDrawable(firstPost);
            // The posts run from the top and bottom edges: (546 − 182) / 2 + 182 / 8 = 182 + 22 =
            // 204 px, which is 22 px past the edge of the circle.
            FrameLayout.LayoutParams firstPostParams = new FrameLayout.LayoutParams(dimen7, dimen9);
            firstPostParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            firstPostImg.setLayoutParams(firstPostParams);

            //second post
            ImageView secondPostImg = new ImageView(mContext);
            // Both posts share one GradientDrawable, so they always have the same color, index 4.
            secondPostImg.setImageDrawable(firstPost);
            FrameLayout.LayoutParams secondPostParams = new FrameLayout.LayoutParams(dimen7, dimen9);
            secondPostParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            secondPostImg.setLayoutParams(secondPostParams);

            //fField Post
            FrameLayout fField = new FrameLayout(mContext);
            FrameLayout.LayoutParams fieldPostParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fieldPostParams.gravity = Gravity.CENTER;
            fField.setLayoutParams(fieldPostParams);

            fField.addView(flag1);
            fField.addView(flag2);
            fField.addView(firstPostImg);
            fField.addView(secondPostImg);
            fField.addView(circleRing);
            // The field is added last, so its border draws over the flags, posts and circle.
            fField.addView(field);

            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            selectedColors.add(viewColors.get(4));
            selectedColors.add(viewColors.get(5));
            Collections.shuffle(selectedColors);
            // Palette index 5 is the color the field leaves out.
            wrongColorNumber = viewColors.get(5);
            return fField;
        }

        /**
         * Level-5 picture with five colors: two blades side by side above a decoration, a hilt and
         * a handle stacked vertically.
         */
        private ViewGroup createSword() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //dimens
            int dimen1 = Math.round(width / 6),
                    dimen2 = Math.round(dimen1 * 51 / 13),
                    dimen3 = Math.round(dimen1 / 13),
                    dimen4 = Math.round(dimen1 * 17 / 13),
                    dimen5 = Math.round(dimen4 * 4 / 17),
                    dimen6 = Math.round(dimen1 * 6 / 13),
                    dimen7 = Math.round(dimen6 * 5 / 6),
                    dimen8 = Math.round(dimen1 * 11 / 13),
                    dimen9 = Math.round(dimen8 * 3 / 11);

            //right sword
            AppCompatImageView rightSword = new AppCompatImageView(mContext);
            // Sizes at width 1080: dimen1 180, blades 180 × 706 px with a 13 px gap between them,
            // decoration 235 × 55 px, hilt 83 × 69 px, handle 152 × 41 px, each lower part 13 px
            // below the one above.
            rightSword.setImageResource(R.drawable.ic_sword_1);
            rightSword.setColorFilter(viewColors.get(0));
            LinearLayout.LayoutParams rightSwordParams = new LinearLayout.LayoutParams(dimen1, dimen2);
            rightSwordParams.gravity = Gravity.CENTER;
            rightSwordParams.setMargins(0, 0, dimen3, 0);
            rightSword.setLayoutParams(rightSwordParams);

            //left sword
            AppCompatImageView leftSword = new AppCompatImageView(mContext);
            leftSword.setImageResource(R.drawable.ic_sword_2);
            leftSword.setColorFilter(viewColors.get(1));
            LinearLayout.LayoutParams leftSwordParams = new LinearLayout.LayoutParams(dimen1, dimen2);
            leftSwordParams.gravity = Gravity.CENTER;
            leftSword.setLayoutParams(leftSwordParams);

            LinearLayout fFullSword = new LinearLayout(mContext);
            fFullSword.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams fFullSwordParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fFullSwordParams.gravity = Gravity.CENTER;
            fFullSword.setLayoutParams(fFullSwordParams);

            fFullSword.addView(rightSword);
            fFullSword.addView(leftSword);

            //decoration
            AppCompatImageView decoration = new AppCompatImageView(mContext);
            decoration.setImageResource(R.drawable.ic_sword_3);
            decoration.setColorFilter(viewColors.get(2));
            LinearLayout.LayoutParams decorationParams = new LinearLayout.LayoutParams(dimen4, dimen5);
            decorationParams.gravity = Gravity.CENTER;
            decorationParams.setMargins(0, dimen3, 0, 0);
            decoration.setLayoutParams(decorationParams);

            //hilt
            AppCompatImageView hilt = new AppCompatImageView(mContext);
            hilt.setImageResource(R.drawable.ic_sword_4);
            hilt.setColorFilter(viewColors.get(3));
            LinearLayout.LayoutParams hiltParams = new LinearLayout.LayoutParams(dimen6, dimen7);
            hiltParams.gravity = Gravity.CENTER;
            hiltParams.setMargins(0, dimen3, 0, 0);
            hilt.setLayoutParams(hiltParams);

            //handle
            AppCompatImageView handle = new AppCompatImageView(mContext);
            handle.setImageResource(R.drawable.ic_sword_5);
            handle.setColorFilter(viewColors.get(4));
            LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dimen8, dimen9);
            handleParams.gravity = Gravity.CENTER;
            handleParams.setMargins(0, dimen3, 0, 0);
            handle.setLayoutParams(handleParams);

            LinearLayout fullFrame = new LinearLayout(mContext);
            fullFrame.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams fullFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fullFrameParams.gravity = Gravity.CENTER;
            fullFrame.setLayoutParams(fullFrameParams);

            // Top-to-bottom order in the vertical frame: blade pair, decoration, hilt, handle.
            fullFrame.addView(fFullSword);
            fullFrame.addView(decoration);
            fullFrame.addView(hilt);
            fullFrame.addView(handle);


            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            selectedColors.add(viewColors.get(4));
            selectedColors.add(viewColors.get(5));
            Collections.shuffle(selectedColors);
            // Palette index 5 is the color missing from the swords.
            wrongColorNumber = viewColors.get(5);
            return fullFrame;
        }

        /**
         * Level-5 picture with five colors: three tinted copies of one steam drawable above a cup
         * body and a base.
         */
        private ViewGroup createCup5() {
            Collections.shuffle(viewColors);
            if (selectedColors.size() > 0)
                selectedColors.clear();

            //dimens
            int dimen1 = Math.round(width / 3 * 2),
                    dimen2 = Math.round(dimen1 * 13 / 105),
                    dimen3 = Math.round(dimen1 * 6 / 7),
                    dimen4 = Math.round(dimen3 * 19 / 36),
                    dimen5 = Math.round(dimen1 / 21),
                    dimen6 = Math.round(dimen3 / 12),
                    dimen7 = Math.round(dimen6 * 11 / 3),
                    dimen8 = Math.round(dimen1 / 42),
                    dimen9 = Math.round(dimen6 * 2 / 3);

            //hot 1 (third argument is the layout weight)
            AppCompatImageView hot1 = new AppCompatImageView(mContext);
            // Sizes at width 1080: dimen1 720, each steam mark 51 × 187 px with 34 px gaps, body
            // 617 × 325 px shifted 34 px, base 720 × 89 px.
            hot1.setImageResource(R.drawable.ic_cup_hot);
            hot1.setColorFilter(viewColors.get(0));
            LinearLayout.LayoutParams hot1Params = new LinearLayout.LayoutParams(dimen6, dimen7, 17.0f);
            hot1.setLayoutParams(hot1Params);

            //hot 2
            AppCompatImageView hot2 = new AppCompatImageView(mContext);
            hot2.setImageResource(R.drawable.ic_cup_hot);
            hot2.setColorFilter(viewColors.get(1));
            LinearLayout.LayoutParams hot2Params = new LinearLayout.LayoutParams(dimen6, dimen7, 17.0f);
            hot2Params.setMargins(dimen9, 0, 0, 0);
            hot2.setLayoutParams(hot2Params);


            //hot 3
            AppCompatImageView hot3 = new AppCompatImageView(mContext);
            hot3.setImageResource(R.drawable.ic_cup_hot);
            hot3.setColorFilter(viewColors.get(2));
            LinearLayout.LayoutParams hot3Params = new LinearLayout.LayoutParams(dimen6, dimen7, 17.0f);
            hot3Params.setMargins(dimen9, 0, 0, 0);
            hot3.setLayoutParams(hot3Params);

            // The steam row has 17 px end and bottom margins, which move it slightly left of
            // center and above the body.
            LinearLayout fHot = new LinearLayout(mContext);
            fHot.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams fHotParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fHotParams.gravity = Gravity.CENTER;
            fHotParams.setMargins(0, 0, dimen8, dimen8);
            fHot.setLayoutParams(fHotParams);

            fHot.addView(hot1);
            fHot.addView(hot2);
            fHot.addView(hot3);

            //body
            AppCompatImageView body = new AppCompatImageView(mContext);
            body.setImageResource(R.drawable.ic_cup_body);
            body.setColorFilter(viewColors.get(3));
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(dimen3, dimen4);
            bodyParams.gravity = Gravity.CENTER;
            bodyParams.setMargins(dimen5, 0, 0, 0);
            body.setLayoutParams(bodyParams);

            //bottom
            AppCompatImageView bottom = new AppCompatImageView(mContext);
            bottom.setImageResource(R.drawable.ic_cup_bottom);
            bottom.setColorFilter(viewColors.get(4));
            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(dimen1, dimen2);
            bottomParams.gravity = Gravity.CENTER;
            bottom.setLayoutParams(bottomParams);


            LinearLayout fullCup = new LinearLayout(mContext);
            fullCup.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams fullCupParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17.0f);
            fullCup.setLayoutParams(fullCupParams);

            // Top-to-bottom order: steam row, body, base.
            fullCup.addView(fHot);
            fullCup.addView(body);
            fullCup.addView(bottom);


            //set selected color
            selectedColors.add(viewColors.get(0));
            selectedColors.add(viewColors.get(1));
            selectedColors.add(viewColors.get(2));
            selectedColors.add(viewColors.get(3));
            selectedColors.add(viewColors.get(4));
            selectedColors.add(viewColors.get(5));
            Collections.shuffle(selectedColors);
            // Palette index 5 is the color missing from the cup.
            wrongColorNumber = viewColors.get(5);
            return fullCup;
        }

        /**
         * Picks one builder at random for the given number of answer colors. nextInt(n) + 1 yields
         * exactly the cases 1..n, so every switch returns from one of its cases. startGame only
         * passes 2 to 5; any other value reaches createKing.
         */
        private ViewGroup getView(int level) {
            if (level == 2) {
                switch (random.nextInt(4) + 1) {
                    case 1:
                        return createApple();
                    case 2:
                        return createMagnifier();
                    case 3:
                        return createFlower();
                    case 4:
                        return createSmartWatch();
                }
            } else if (level == 3) {
                switch (random.nextInt(6) + 1) {
                    case 1:
                        return createFruitBasket();
                    case 2:
                        return createClock();
                    case 3:
                        return createHamburger();
                    case 4:
                        return createKing();
                    case 5:
                        return createProposal();
                    case 6:
                        return createSpoon();
                }
            } else if (level == 4) {
                switch (random.nextInt(6) + 1) {
                    case 1:
                        return createPc();
                    case 2:
                        return createTap();
                    case 3:
                        return createPieChart();
                    case 4:
                        return createPizza();
                    case 5:
                        return createMoon();
                    case 6:
                        return createCup4();
                }
            } else if (level == 5) {
                switch (random.nextInt(5) + 1) {
                    case 1:
                        return createBabyToy();
                    case 2:
                        return createSword();
                    case 3:
                        return createRocket();
                    case 4:
                        return createField();
                    case 5:
                        return createCup5();
                }
            }

            // Reached only for a level outside 2–5.
            return createKing();
        }

        /**
         * Returns the live palette list rather than a copy, so the in-place shuffles of later
         * create calls show through it.
         */
        public List<Integer> getViewColors() {
            return viewColors;
        }

        /**
         * Returns the live answer list; startGame reads it right after getView has refilled it for
         * the new picture.
         */
        public List<Integer> getSelectedColors() {
            return selectedColors;
        }

        /**
         * The color of the current round that checkAnswer accepts as correct.
         */
        public int getWrongColorNumber() {
            return wrongColorNumber;
        }
    }

    /**
     * Grants the extra-time reward. It ends the warning blink and the tic-tac, stops any running
     * countdown, and starts a new one with the remaining time plus 10 s, capped at the full game
     * time.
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

        // Example: after the timer has run out, progress equals game time, so duration is 0 +
        // 10000 and play resumes with 10 s; with 30000 ms left it would be 40000 ms, unless that
        // is more than the game time.
        long duration = game.getGameTime() - progressTime.getProgress() + 10000;
        setTimer(duration > game.getGameTime() ? game.getGameTime() : duration);
    }

    /**
     * Result of the extra-time dialog. Accepting sets rewarded, so later timeouts end the game
     * directly, and adds time; declining goes straight to the results.
     */
    @Override
    public void onDataPass(boolean extraTime) {
        if (extraTime) {
            rewarded = true;
            // Pops the dialog off the back stack before play resumes or the activity leaves.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                getSupportFragmentManager().popBackStack();
            changeTimer();
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                getSupportFragmentManager().popBackStack();
            startEndGameActivity();
        }
    }

    /**
     * Called when the countdown reaches zero. It stops the tic-tac, then either offers extra time
     * or ends the game.
     */
    private void finishGame() {
        if (spTicTac != null)
            spTicTac.stop(streamId);

        //show Finishing View
        boolean winner = game.getCorrectAnswer() >= game.getWinnerAnswer();
        // isFinishing() here is Activity.isFinishing(), not the boolean field of the same name.
        // The dialog appears only after a loss, while extra time has not yet been granted and the
        // activity is not closing.
        if (!winner && !rewarded && !isFinishing()) {

            final ExtraTimeFragment timeFragment = new ExtraTimeFragment();
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fLayoutExtraTime, timeFragment).addToBackStack("ExtraTime");
            // commit throws once the activity's state has been saved; the fallback repeats the
            // transaction with commitAllowingStateLoss so the dialog still shows.
            try {
                transaction.commit();
            } catch (Exception e) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutExtraTime, timeFragment)
                        .addToBackStack("ExtraTime").commitAllowingStateLoss();
                e.printStackTrace();
            }
            // The dialog's container becomes visible only when the dialog is actually added.
            fLayoutFragment.setVisibility(View.VISIBLE);
        } else {
            startEndGameActivity();
        }
    }

    /**
     * Sends the results to EndGameActivity and closes this screen. A win credits the coins through
     * CoinEncrypt; a loss spends a heart and may start the refill countdown.
     */
    private void startEndGameActivity() {
        // Turns the start timestamp into play time with paused spans removed. Example: started at
        // 1000, ended at 91000, with 10000 ms spent paused, gives 80000 ms.
        playTime = System.currentTimeMillis() - playTime - wastedTime;
        final boolean winner = game.getCorrectAnswer() >= game.getWinnerAnswer();

        final Intent intent = new Intent(this, EndGameActivity.class);
        // The short counts are cast to int so the receiver can read them as ints.
        intent.putExtra("correct", (int) game.getCorrectAnswer());
        intent.putExtra("incorrect", (int) game.getWrongAnswer());
        intent.putExtra("playTime", playTime);
        intent.putExtra("isWinner", winner);
        intent.putExtra("score", game.getScore());
        intent.putExtra("game", GameItems.COLOR_PICK);

        // A win is the correct count reaching the 40 set in initialGame.
        if (winner) {
            intent.putExtra("coin", game.getWinnerCoin());
            CoinEncrypt.addCoin(game.getWinnerCoin());
        } else {
            // A loss pays no coins. One heart is spent and stored, and if no refill is pending, a
            // full refill period starts and is saved.
            intent.putExtra("coin", 0);
            //Hearts
            PrefsHelper.setHeart(--hearts);
            //refresh time
            if (refreshTime == 0) {
                //set refresh time
                refreshTime = game.getHeartRefreshTime();
                PrefsHelper.setRefreshTime(refreshTime);
                //set refresh Counter Down
                setRefreshCounter();
            }
        }
        // finish is called before startActivity, so this game screen is not left on the back stack
        // under the results.
        finish();
        startActivity(intent);
    }

    /**
     * Counts down refreshTime to the next heart. When it finishes, it adds a heart and restarts
     * with a full period until hearts reach 5.
     */
    private void setRefreshCounter() {
        // Keeps a single refill counter alive; a second call while one runs does nothing.
        if (refreshCounter != null)
            return;
        //shared
        refreshCounter = new CountDownTimer(refreshTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Keeps refreshTime current, so saveTimeState stores the live remainder instead of
                // the starting value.
                refreshTime = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Each completed refill adds one heart and stores the new count.
                PrefsHelper.setHeart(++hearts);
                //restart if hearts is lower than 5
                if (hearts < 5) {
                    //reset refresh time
                    refreshTime = game.getHeartRefreshTime();
                    //new timer
                    refreshCounter.cancel();
                    // Cleared before the recursive call, because setRefreshCounter returns early
                    // while the field is non-null.
                    refreshCounter = null;
                    //set timer load
                    setRefreshCounter();
                } else { // need not restart
                    // Hearts are full, so nothing is pending; a stored refresh time of 0 tells
                    // resumeTimeState that no refill is running.
                    refreshTime = 0;
                    refreshCounter.cancel();
                    refreshCounter = null;
                }
                PrefsHelper.setRefreshTime(refreshTime);
            }
        };
        // Started right after construction, so refreshTime starts being updated on the first tick.
        refreshCounter.start();
    }

    /**
     * Stores the current time and the remaining refill millis, then stops the counter.
     * resumeTimeState uses both values to credit hearts for the time spent away.
     */
    private void saveTimeState() {
        //save state
        PrefsHelper.setLastTime();
        PrefsHelper.setRefreshTime(refreshTime);

        //cancel timer
        if (refreshCounter != null) {
            refreshCounter.cancel();
            refreshCounter = null;
        }
    }

    /**
     * Reloads the heart count and the pending refill time, then credits hearts for the time since
     * saveTimeState. Full refill periods each add a heart, and the leftover time is set against
     * the refill that was still pending. Hearts never go above 5, and a new counter is started
     * whenever a refill is still due.
     */
    private void resumeTimeState() {
        //retrieve data
        refreshTime = PrefsHelper.getRefreshTime();
        // hearts is loaded here, so startEndGameActivity spends hearts from the stored count.
        hearts = PrefsHelper.getHeart();
        //reset time
        if (refreshTime == 0 && hearts < 5)
            refreshTime = game.getHeartRefreshTime();

        long startTime = PrefsHelper.getLastTime();
        long nowTime = System.currentTimeMillis();

        long difference = nowTime - startTime;
        // Each full refill period that passed while away adds one heart. Example with a 600000 ms
        // period: 900000 ms away gives 1 heart plus a 300000 ms remainder.
        int timePass = (int) (difference / game.getHeartRefreshTime());

        hearts += timePass;
        // Capped at 5, and the pending refill is cleared.
        if (hearts >= 5) {
            hearts = 5;
            PrefsHelper.setRefreshTime(0);
            refreshTime = 0;
        } else {

            long remaining = difference % game.getHeartRefreshTime();
            // value is how far the leftover time overshoots the refill that was pending.
            // Continuing the example with 120000 ms pending: 300000 − 120000 = 180000 > 0, so one
            // more heart is added and the next refill is 600000 − 180000 = 420000 ms away.
            long value = remaining - refreshTime;
            if (value > 0) {
                hearts++;
                if (hearts < 5) {
                    refreshTime = game.getHeartRefreshTime() - value;
                    //new timer
                    setRefreshCounter();
                } else {
                    refreshTime = 0;
                    PrefsHelper.setRefreshTime(0);
                }
            } else if (value < 0) {
                // Leftover time shorter than the pending refill: the rest still has to run.
                // Example: 120000 pending and 60000 leftover give value −60000, so 60000 ms
                // remain; the cap keeps it within one period.
                refreshTime = Math.abs(value);
                if (refreshTime > game.getHeartRefreshTime())
                    refreshTime = game.getHeartRefreshTime();

                PrefsHelper.setRefreshTime(refreshTime);
                //new timer
                setRefreshCounter();
            } else if (value == 0) {
                // Leftover time exactly equal to the pending refill: one heart, and a fresh full
                // period if hearts are still below 5.
                hearts++;
                if (hearts < 5) {
                    refreshTime = game.getHeartRefreshTime();
                    //new timer
                    PrefsHelper.setRefreshTime(refreshTime);
                    setRefreshCounter();
                } else {
                    refreshTime = 0;
                    PrefsHelper.setRefreshTime(0);
                }
            }
        }

        // Stores the final count on every path, whichever branch ran.
        PrefsHelper.setHeart(hearts);
    }

    /**
     * Starts a countdown of time millis that keeps the progress bar and the warning phase up to
     * date, and calls finishGame when it ends.
     */
    private void setTimer(long time) {

        // Ticks every millisecond so the bar moves smoothly.
        timer = new CountDownTimer(time, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Progress is game time minus what is left, so a shortened timer continues from
                // where the bar stood. Example: with a game time of 60000 ms and 35000 ms left,
                // progress is 25000.
                progressTime.setProgress((int) (game.getGameTime() - millisUntilFinished));
                // The first tick at or past the finishing threshold starts an endless blink on the
                // bar and a looping tic-tac; the isFinishing flag makes sure both start only once.
                if (progressTime.getProgress() >= game.getFinishingTime() && !isFinishing) {
                    isFinishing = true;
                    AlphaAnimation alpha = new AlphaAnimation(1, 0);
                    alpha.setInterpolator(new AccelerateDecelerateInterpolator());
                    alpha.setDuration(900);
                    alpha.setRepeatCount(Animation.INFINITE);
                    alpha.setStartOffset(200);
                    progressTime.startAnimation(alpha);
                    // Loop −1 repeats the sound until it is stopped, so its stream id is kept for
                    // stop.
                    if (spTicTac != null)
                        streamId = spTicTac.play(spTicTacId, 0.8f, 0.8f, 0, -1, 1.0f);
                }
            }

            @Override
            public void onFinish() {
                // A finished timer is no running round: onPause then keeps no lastTime.
                timer = null;
                // Stops the blink and fills the bar completely before the game-over flow starts.
                progressTime.clearAnimation();
                progressTime.setProgress(game.getGameTime());
                finishGame();
            }
        };
        // Assigned before start: a timer with no time left finishes within start().
        timer.start();
    }

    /**
     * Restarts the countdown after an answer. A correct answer adds Games.TIME_TO_ADD, capped at
     * the full game time, and ends any warning phase. A wrong answer subtracts
     * Games.TIME_TO_REDUCE.
     */
    private void changeTimer(boolean isCorrect) {
        if (isCorrect) {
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
            // Example with a game time of 60000 ms and progress of 50000: the timer restarts with
            // 10000 + TIME_TO_ADD, and the bar drops back by that bonus on the next tick.
            long time = game.getGameTime() - progressTime.getProgress() + Games.TIME_TO_ADD;
            setTimer(time > game.getGameTime() ? game.getGameTime() : time);
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // There is no lower bound here, and the warning phase keeps running; a result at or
            // below zero ends the game through onFinish.
            long time = game.getGameTime() - progressTime.getProgress() - Games.TIME_TO_REDUCE;
            setTimer(time);
        }
    }

    @Override
    protected void onPause() {
        paused = true;

        // Only a running countdown is cancelled, and lastTime is recorded only then, so onResume
        // restarts a timer only if one was actually cut off.
        if (timer != null) {
            timer.cancel();
            timer = null;
            lastTime = System.currentTimeMillis();
        }

        // Stores the heart refill state and stops its counter while the screen is away.
        saveTimeState();

        if (adViewBanner != null)
            adViewBanner.pause();

        // Silences all looping and one-shot sounds; onResume restarts only the tic-tac, and only
        // during the warning phase.
        if (spTicTac != null)
            spTicTac.stop(streamId);

        if (spCorrect != null)
            spCorrect.stop(correctStreamId);

        if (spWrong != null)
            spWrong.stop(wrongStreamId);

        super.onPause();
    }

    /**
     * Restarts whatever onPause stopped: the countdown with the time that was left, the first
     * round if the delayed start was skipped, the heart refill state, the banner, and the warning
     * tic-tac.
     */
    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(this.getClass().getName());
        // lastTime > 0 means a countdown was running when the pause came.
        if (lastTime > 0) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // Time spent paused is added here and later subtracted from the reported play time.
            wastedTime += System.currentTimeMillis() - lastTime;
            lastTime = 0;
            // The countdown resumes with game time minus progress. Example: a game time of 60000
            // and progress of 42000 resume with 18000 ms.
            setTimer(game.getGameTime() - progressTime.getProgress());
        } else if (paused && playTime == 0) {
            // The pause came before the delayed start in onCreate fired, so that start is skipped
            // and the first round begins here instead.
            paused = false;
            setTimer(game.getGameTime());
            startGame();
            playTime = System.currentTimeMillis();
        }

        // Runs on every resume, including the first, which is where hearts is first loaded.
        resumeTimeState();

        if (adViewBanner != null)
            adViewBanner.resume();

        // The warning phase outlived the pause, so the looping tic-tac that onPause stopped starts
        // again.
        if (spTicTac != null) {
            if (isFinishing) {
                streamId = spTicTac.play(spTicTacId, 0.8f, 0.8f, 0, -1, 1.0f);
            }
        }

        super.onResume();
    }

    /**
     * Stops the countdown, stops and releases every sound pool, and destroys the banner before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (timer != null){
            timer.cancel();
            timer = null;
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

        if (adViewBanner != null)
            adViewBanner.destroy();

        if (spNextLevel != null) {
            spNextLevel.release();
        }

        super.onDestroy();
    }

    /**
     * Accepts a tap only on tagged views and only while a round is waiting for an answer.
     * clickable is cleared at once, so a fast second tap during the animation is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            if (clickable) {
                clickable = false;
                checkAnswer(v.getTag(), v);
            }
        }
    }

    /**
     * While the extra-time dialog is on the back stack, back declines it and ends the game.
     * Otherwise two presses within one second are needed to leave.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            startEndGameActivity();
        } else {
            // A second press inside the window leaves through the default handling.
            if (doubleBackPressed) {
                super.onBackPressed();
            } else {
                Toast.makeText(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
                doubleBackPressed = true;
                // Disarms the exit one second after the first press.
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
    }

    /**
     * Scores a tap. A tap on any color other than the one left out of the picture is wrong: it
     * counts toward a penalty, costs time and shows the red overlay. The right color advances the
     * round, adds to the correct count and the score, and adds time. The scale animation then
     * decides whether the round continues or is replaced.
     */
    private void checkAnswer(Object tag, View v) {
        // The tag is the boxed color int set in startGame.
        int color = (int) tag;
        // The color left out of the picture is the correct tap; every other circle shows a color
        // used in the picture.
        if (color != colorPick.getWrongColorNumber()) {
            isCorrect = false;

            if (vibrator != null)
                vibrator.vibrate(game.getVibrateRate());

            tempWrong++;
            // Every third wrong tap takes one correct answer away. Correct taps do not reset
            // tempWrong, so the third wrong tap since the last penalty triggers the next one even
            // across rounds.
            if (tempWrong == 3) {
                game.decCorrectAnswer();

                //Scoreboard
                String scoreboard = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
                txtScoreboard.setText(scoreboard);

                tempWrong = 0;
            }

            // Every wrong tap is counted for the results screen, including the ones that cause a
            // penalty.
            game.incWrongAnswer();

            imgGradient.setImageResource(R.drawable.gradient_error);
            imgGradient.setVisibility(View.VISIBLE);

            if (spWrong != null)
                wrongStreamId = spWrong.play(spWrongId, 0.9f, 0.9f, 1, 0, 1.0f);
        } else {
            // The round number goes up only on correct answers, so levels in startGame advance
            // with correct answers, not with taps.
            game.setGameRound((short) (game.getGameRound() + 1));
            isCorrect = true;
            if (spCorrect != null)
                correctStreamId = spCorrect.play(spCorrectId, 0.9f, 0.9f, 1, 0, 1.0f);
            imgGradient.setImageResource(R.drawable.gradient_correct);
            imgGradient.setVisibility(View.VISIBLE);
            // The scoreboard is refreshed after the increment, so it shows the new count.
            game.incCorrectAnswer();
            //Scoreboard
            String scoreboard = String.format("%d " + getResources().getString(R.string.of) + " %d", game.getCorrectAnswer(), game.getWinnerAnswer());
            txtScoreboard.setText(scoreboard);

            //Score
            game.setScore();
        }

        //new timer
        changeTimer(isCorrect);

        // The animation runs after the timer restart; its end callback reads isCorrect to decide
        // whether to re-enable taps or build the next round.
        v.startAnimation(scaleAnswer);
    }

    /**
     * Passes this class name to AppStartTrace at the start stage, before the superclass call.
     */
    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(this.getClass().getName());
        super.onStart();
    }
}
