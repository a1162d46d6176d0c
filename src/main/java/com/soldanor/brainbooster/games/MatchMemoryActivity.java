/*
 * Runs a timed card-matching memory game: each board is dealt face up, turned face down after a
 * delay, and the player then turns two cards at a time to find pairs. A click handler in the
 * adapter fills the first or second card slot, and chains of flip animators reveal both cards and
 * then compare them; a match hides the pair and adds time, while a mismatch cuts time and turns
 * both back. Each cleared board raises the round, and startGame picks the column count, pair count
 * and image set from that round. When the countdown runs out, the player gets the end screen or an
 * extra-time fragment, and the end screen records coins or a lost heart. Pause and resume carry
 * both the game clock and the heart refill countdown across interruptions, using timestamps kept
 * in fields and in preferences.
 */
package com.soldanor.brainbooster.games;

import android.animation.Animator;
import android.animation.AnimatorInflater;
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
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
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
import com.soldanor.brainbooster.helper.ItemOffsetDecoration;
import com.soldanor.brainbooster.helper.PrefsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Implements ExtraTimeFragment.OnDataPass so that the player's answer to the extra-time offer
 * arrives in onDataPass.
 */
public class MatchMemoryActivity extends AppCompatActivity implements ExtraTimeFragment.OnDataPass {

    private static final String TAG = "MATCH_MEMORY_TAG";
    /**
     * Difficulty values passed to fillCards: SIMPLE draws from the simple image sets and HARD from
     * the hard ones; any other value adds no cards.
     */
    private static final int SIMPLE = 1;
    private static final int HARD = 2;
    private TextView txtGameCoinNo, txtScoreboard;
    private ProgressBar progressTime;
    private RecyclerView recyclerView;
    private AdView adViewBanner;
    private ImageView imgGradient;

    private ViewGroup fLayoutFragment;

    /**
     * Two sets of four animators, one set per chosen card: flipOut and flipIn turn a card face up,
     * and flipOutBack and flipInBack turn it back after a mismatch. Suffix 1 belongs to cell1 and
     * suffix 2 to cell2, and each set is retargeted at the clicked view on every pick.
     */
    private Animator flipOutBack1, flipOutBack2, flipInBack1, flipInBack2, flipOut1, flipIn1, flipOut2, flipIn2;

    private Games game;
    private MMAdapter adapter;
    /**
     * listCards is the same list instance the adapter reads, so each board clears and refills it
     * in place; it is never replaced.
     */
    private List<CellCard> listCards;
    /**
     * Holds the image keys 1 to 12; shuffling it chooses which images appear on a board.
     */
    private List<Integer> listCells;

    private Random random;

    private Handler handler, handlerCells;
    private Runnable runnableCells, runnable;

    /**
     * spanCount is the current column count and cellSize the pixel edge of one square cell;
     * counter counts pairs matched on the current board; streamId is the looping tic-tac stream,
     * kept so it can be stopped.
     */
    private int spanCount, cellSize, cellPadding, hearts, counter, streamId;
    /**
     * playTime holds the start timestamp until the game ends and then the played duration;
     * wastedTime sums paused milliseconds; lastTime is the pause timestamp, 0 when no running
     * round was interrupted; refreshTime is the milliseconds left until the next heart, 0 when
     * none is pending.
     */
    private long playTime, wastedTime, lastTime, refreshTime;
    /**
     * isFinishing marks the countdown's final warning phase and is separate from
     * Activity.isFinishing(), which finishGame also calls; rewarded records that extra time was
     * already granted; doubleBackPressed stays true for one second after a first back press.
     */
    private boolean isComparing, isFinishing, paused, rewarded, doubleBackPressed;

    private Vibrator vibrator;
    private CountDownTimer timer, refreshCounter;
    /**
     * The pools stay null when sound is disabled, so every play and stop call is guarded by a null
     * check.
     */
    private SoundPool spCorrect, spWrong, spFlip, spTicTac, spNextLevel;
    private int spCorrectId, spWrongId, spFlipId, spTicTacId, spNextLevelId;

    /**
     * Four image sets keyed 1 to 12; each board uses one set, chosen at random for its difficulty.
     */
    private SparseIntArray simple1, simple2, hard1, hard2;

    /**
     * cell1 and cell2 hold the adapter positions of the first and second card turned in the
     * current attempt; -5 marks an empty slot.
     */
    private int cell1 = -5, cell2 = -5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldanor.brainbooster.games.MatchMemoryActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_memory);

        // Views are looked up first because initialGame writes the scoreboard and coin texts and
        // attaches the adapter to the recycler.
        inflateView();

        if (PrefsHelper.isSoundEnabled())
            initialSound();

        initialAd();

        initialGame();

        // The first board is dealt one second after creation. If the activity is paused before
        // then, the paused flag skips this and onResume deals the board instead (setting playTime,
        // which skips this too), so it is never dealt twice.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!paused && playTime == 0) {
                    startGame();
                    playTime = System.currentTimeMillis();
                    setTimer(game.getGameTime());
                }
            }
        }, 1000);
    }

    private void inflateView() {
        progressTime = (ProgressBar) findViewById(R.id.progressToolbarGame);
        imgGradient = (ImageView) findViewById(R.id.imgGradient);
        txtGameCoinNo = (TextView) findViewById(R.id.txtGameCoinNo);
        txtScoreboard = (TextView) findViewById(R.id.txtGameScoreboard);
        adViewBanner = (AdView) findViewById(R.id.adViewBanner);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerMatchMemory);
        fLayoutFragment = (ViewGroup) findViewById(R.id.fLayoutExtraTime);
    }

    /**
     * Sets up the Games model, grid sizing, handlers, the whole flip-animation chain and the
     * adapter; it deals no cards, which startGame does later.
     */
    private void initialGame() {
        game = new Games();
        // The player wins by reaching 100 correct pairs; the scoreboard shows correct answers
        // against this target.
        game.setWinnerCoin((short) Games.COIN_MATCH_MEMORY);
        game.setWinnerAnswer((short) 100);
        game.setBaseScore((short) 5);

        // Produces text such as "0 <of> 100", with the localized word from R.string.of between the
        // two counts.
        String txtScore = String.format("%d " + getResources().getString(R.string.of) + " %d",
                game.getCorrectAnswer(), game.getWinnerAnswer());
        txtScoreboard.setText(txtScore);

        String coin = "+" + String.valueOf(game.getWinnerCoin());
        txtGameCoinNo.setText(coin);

        if (PrefsHelper.isVibrateEnabled())
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        spanCount = 3;
        int w = getWindowManager().getDefaultDisplay().getWidth();

        // Screen width in dp, used only to scale the cell padding.
        float pixelDp = getWindowManager().getDefaultDisplay().getWidth() /
                getResources().getDisplayMetrics().density;
        // Four fifths of the screen width, minus the gaps between columns, is split among the
        // columns. Example: width 1080 px, 16 px offset, 3 columns gives 1080 / 5 * 4 = 864, minus
        // 2 * 16 = 832, divided by 3 = 277 px. Integer division by 5 happens before multiplying by
        // 4.
        cellSize = (w / 5 * 4 - (int) ((spanCount - 1) * getResources().getDimension(R.dimen.match_memory_item_offset_decoration))) / spanCount;
        // Padding grows with screen width: 7 dp on a 360 dp wide screen, 14 dp on a 720 dp one,
        // converted to pixels by applyDimension.
        cellPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (pixelDp * 7) / 360, getResources().getDisplayMetrics());

        random = new Random();
        // handler posts the delayed next board; handlerCells posts the delayed turn face down at
        // the end of a preview.
        handler = new Handler();

        // Deals the next board once the current one is cleared.
        runnable = new Runnable() {
            @Override
            public void run() {
                startGame();
            }
        };

        handlerCells = new Handler();
        // Ends the preview by setting every card face down and rebinding the whole range. Before
        // this runs every card is face up, so the holder ignores all clicks during the preview.
        runnableCells = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listCards.size(); i++) {
                    listCards.get(i).setFlipped(false);
                }
                adapter.notifyItemRangeChanged(0, listCards.size());
            }
        };

        // When the first card's out-flip ends, its face is bound and flipIn1 turns it back into
        // view; flipIn1 has no listener, so nothing waits on it.
        Animator.AnimatorListener flipOut1Listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listCards.get(cell1).setFlipped(true);
                adapter.notifyItemChanged(cell1);

                flipIn1.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
        // Mirrors the first card's listener, but its flipIn2 carries the listener that compares
        // the pair.
        Animator.AnimatorListener flipOut2Listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listCards.get(cell2).setFlipped(true);
                adapter.notifyItemChanged(cell2);

                flipIn2.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
        // Runs the comparison once the second card has finished turning face up.
        Animator.AnimatorListener flipIn2Listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Two cards match when they hold the same drawable id; fillCards adds each chosen
                // image exactly twice.
                if (listCards.get(cell1).getImageResource() ==
                        listCards.get(cell2).getImageResource()) {

                    changeTimer(true);

                    // Setting the image to 0 while the card stays flipped makes onBindViewHolder
                    // hide the cell, and the holder keeps ignoring clicks on it because it is
                    // still flipped.
                    listCards.get(cell1).setImageResource(0);
                    adapter.notifyItemChanged(cell1);

                    listCards.get(cell2).setImageResource(0);
                    adapter.notifyItemChanged(cell2);

                    isComparing = false;

                    game.incCorrectAnswer();

                    String txtScore = String.format("%d " + getResources().getString(R.string.of) + " %d",
                            game.getCorrectAnswer(), game.getWinnerAnswer());
                    txtScoreboard.setText(txtScore);

                    game.setScore();

                    if (spCorrect != null)
                        spCorrect.play(spCorrectId, .8f, .8f, 1, 0, 1.0f);

                    // counter tracks pairs on this board; both slots are emptied so the next click
                    // starts a new attempt.
                    counter++;

                    cell1 = -5;
                    cell2 = -5;

                    // The board is cleared when counter reaches half the card count, for example 3
                    // on a 6-card board; the round is raised, the next board is dealt 500 ms
                    // later, and counter restarts for it.
                    if (counter == (listCards.size() / 2)) {
                        game.setGameRound((short) (game.getGameRound() + 1));
                        handler.postDelayed(runnable, 500);
                        counter = 0;
                    }

                } else {

                    // On a mismatch the time is cut, a red gradient is shown, the wrong answer is
                    // counted, and both cards are turned back.
                    changeTimer(false);

                    imgGradient.setImageResource(R.drawable.gradient_error);
                    imgGradient.setVisibility(View.VISIBLE);

                    if (spWrong != null)
                        spWrong.play(spWrongId, .8f, .8f, 1, 0, 1.0f);

                    game.incWrongAnswer();

                    if (vibrator != null)
                        vibrator.vibrate(game.getVibrateRate());

                    // Both out-back flips start together, but only flipOutBack1 has a listener,
                    // and that listener handles both cards.
                    flipOutBack1.start();
                    flipOutBack2.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
        // Sets both cards face down in the model, rebinds them, and then runs the in-back flips on
        // both views.
        Animator.AnimatorListener flipOutBackListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listCards.get(cell1).setFlipped(false);
                adapter.notifyItemChanged(cell1);

                listCards.get(cell2).setFlipped(false);
                adapter.notifyItemChanged(cell2);

                flipInBack1.start();
                flipInBack2.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
        // Attached only to flipInBack1; when it ends, both slots are emptied so clicks pick new
        // cards again, and the error gradient is hidden.
        Animator.AnimatorListener flipInBackListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                cell1 = -5;
                cell2 = -5;

                isComparing = false;

                imgGradient.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };

        // Each card slot has its own animator instances so both cards can animate at once; the
        // pick flips are shortened to 70 ms, while the back flips keep the duration set in the
        // animator resource.
        flipOutBack1 = AnimatorInflater.loadAnimator(this, R.animator.flip_out_animator);
        flipOutBack2 = AnimatorInflater.loadAnimator(this, R.animator.flip_out_animator);

        flipOut1 = AnimatorInflater.loadAnimator(this, R.animator.flip_out_animator);
        flipOut1.setDuration(70);

        flipOut2 = AnimatorInflater.loadAnimator(this, R.animator.flip_out_animator);
        flipOut2.setDuration(70);

        flipInBack1 = AnimatorInflater.loadAnimator(this, R.animator.flip_in_animator);
        flipInBack2 = AnimatorInflater.loadAnimator(this, R.animator.flip_in_animator);

        flipIn1 = AnimatorInflater.loadAnimator(this, R.animator.flip_in_animator);
        flipIn2 = AnimatorInflater.loadAnimator(this, R.animator.flip_in_animator);
        flipIn1.setDuration(70);
        flipIn2.setDuration(70);

        // Only five animators get listeners; flipIn1, flipOutBack2 and flipInBack2 only animate
        // their view.
        flipOut1.addListener(flipOut1Listener);
        flipOut2.addListener(flipOut2Listener);
        flipIn2.addListener(flipIn2Listener);
        flipOutBack1.addListener(flipOutBackListener);
        flipInBack1.addListener(flipInBackListener);

        listCards = new ArrayList<>();
        listCells = new ArrayList<>();

        // Keys 1 to 12, the same keys used by the four image sets below.
        for (int i = 1; i < 13; i++)
            listCells.add(i);

        //#SparseList (all cell images)

        simple1 = new SparseIntArray();
        simple1.put(1, R.drawable.ic_match_memory_simple1_1);
        simple1.put(2, R.drawable.ic_match_memory_simple1_2);
        simple1.put(3, R.drawable.ic_match_memory_simple1_3);
        simple1.put(4, R.drawable.ic_match_memory_simple1_4);
        simple1.put(5, R.drawable.ic_match_memory_simple1_5);
        simple1.put(6, R.drawable.ic_match_memory_simple1_6);
        simple1.put(7, R.drawable.ic_match_memory_simple1_7);
        simple1.put(8, R.drawable.ic_match_memory_simple1_8);
        simple1.put(9, R.drawable.ic_match_memory_simple1_9);
        simple1.put(10, R.drawable.ic_match_memory_simple1_10);
        simple1.put(11, R.drawable.ic_match_memory_simple1_11);
        simple1.put(12, R.drawable.ic_match_memory_simple1_12);

        simple2 = new SparseIntArray();
        simple2.put(1, R.drawable.ic_match_memory_simple2_1);
        simple2.put(2, R.drawable.ic_match_memory_simple2_2);
        simple2.put(3, R.drawable.ic_match_memory_simple2_3);
        simple2.put(4, R.drawable.ic_match_memory_simple2_4);
        simple2.put(5, R.drawable.ic_match_memory_simple2_5);
        simple2.put(6, R.drawable.ic_match_memory_simple2_6);
        simple2.put(7, R.drawable.ic_match_memory_simple2_7);
        simple2.put(8, R.drawable.ic_match_memory_simple2_8);
        simple2.put(9, R.drawable.ic_match_memory_simple2_9);
        simple2.put(10, R.drawable.ic_match_memory_simple2_10);
        simple2.put(11, R.drawable.ic_match_memory_simple2_11);
        simple2.put(12, R.drawable.ic_match_memory_simple2_12);

        hard1 = new SparseIntArray();
        hard1.put(1, R.drawable.ic_match_memory_hard1_1);
        hard1.put(2, R.drawable.ic_match_memory_hard1_2);
        hard1.put(3, R.drawable.ic_match_memory_hard1_3);
        hard1.put(4, R.drawable.ic_match_memory_hard1_4);
        hard1.put(5, R.drawable.ic_match_memory_hard1_5);
        hard1.put(6, R.drawable.ic_match_memory_hard1_6);
        hard1.put(7, R.drawable.ic_match_memory_hard1_7);
        hard1.put(8, R.drawable.ic_match_memory_hard1_8);
        hard1.put(9, R.drawable.ic_match_memory_hard1_9);
        hard1.put(10, R.drawable.ic_match_memory_hard1_10);
        hard1.put(11, R.drawable.ic_match_memory_hard1_11);
        hard1.put(12, R.drawable.ic_match_memory_hard1_12);

        hard2 = new SparseIntArray();
        hard2.put(1, R.drawable.ic_match_memory_hard2_1);
        hard2.put(2, R.drawable.ic_match_memory_hard2_2);
        hard2.put(3, R.drawable.ic_match_memory_hard2_3);
        hard2.put(4, R.drawable.ic_match_memory_hard2_4);
        hard2.put(5, R.drawable.ic_match_memory_hard2_5);
        hard2.put(6, R.drawable.ic_match_memory_hard2_6);
        hard2.put(7, R.drawable.ic_match_memory_hard2_7);
        hard2.put(8, R.drawable.ic_match_memory_hard2_8);
        hard2.put(9, R.drawable.ic_match_memory_hard2_9);
        hard2.put(10, R.drawable.ic_match_memory_hard2_10);
        hard2.put(11, R.drawable.ic_match_memory_hard2_11);
        hard2.put(12, R.drawable.ic_match_memory_hard2_12);


        // The grid starts with 3 columns, the width of the first boards.
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));

        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(this, R.dimen.match_memory_item_offset_decoration);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setHasFixedSize(false);
        // With no item animator, notifyItemChanged rebinds a card in place, without the default
        // change fade overlapping the flip animators.
        recyclerView.setItemAnimator(null);
        // The first empty slot takes the click, and the second slot takes it only when the first
        // is full; that slot's four animators are bound to the clicked view before its out-flip
        // starts. A click while both slots are held does nothing.
        adapter = new MMAdapter(new ClickListener() {
            @Override
            public void onClickListener(View view, int pos) {
                if (cell1 == -5 && !isComparing) {

                    if (spFlip != null)
                        spFlip.play(spFlipId, 0.9f, 0.9f, 0, 0, 1.0f);

                    cell1 = pos;
                    flipOut1.setTarget(view);
                    flipIn1.setTarget(view);
                    flipOutBack1.setTarget(view);
                    flipInBack1.setTarget(view);
                    flipOut1.start();
                } else if (cell2 == -5 && !isComparing) {

                    if (spFlip != null)
                        spFlip.play(spFlipId, 0.9f, 0.9f, 0, 0, 1.0f);

                    cell2 = pos;
                    flipOut2.setTarget(view);
                    flipIn2.setTarget(view);
                    flipOutBack2.setTarget(view);
                    flipInBack2.setTarget(view);
                    flipOut2.start();
                }
            }
        }, listCards);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Picks range - 1 distinct images and adds two face-up cards for each, in pair order;
     * startGame then shuffles them and announces the insert. Example: range 4 reads the keys at
     * shuffled positions 1, 2 and 3, giving 6 cards. A range of at most 12 keeps those positions
     * inside the 12 keys.
     */
    private void fillCards(int range, int level) {

        int size = listCards.size();

        // The keys are shuffled first, so positions 1 onward form a random selection.
        Collections.shuffle(listCells);
        listCards.clear();
        // The removal is announced with the old size before new cards are added, so the adapter
        // never sees the old and new boards mixed.
        adapter.notifyItemRangeRemoved(0, size);

        // The value 1 or 2 chooses between the two image sets of the requested difficulty.
        switch (random.nextInt(2) + 1) {
            case 1:

                if (level == SIMPLE) {
                    for (int i = 1; i < range; i++) {
                        listCards.add(new CellCard(true, simple1.get(listCells.get(i))));
                        listCards.add(new CellCard(true, simple1.get(listCells.get(i))));
                    }
                } else if (level == HARD) {
                    for (int i = 1; i < range; i++) {
                        listCards.add(new CellCard(true, hard1.get(listCells.get(i))));
                        listCards.add(new CellCard(true, hard1.get(listCells.get(i))));
                    }
                }
                break;

            case 2:

                if (level == SIMPLE) {
                    for (int i = 1; i < range; i++) {
                        listCards.add(new CellCard(true, simple2.get(listCells.get(i))));
                        listCards.add(new CellCard(true, simple2.get(listCells.get(i))));
                    }
                } else if (level == HARD) {
                    for (int i = 1; i < range; i++) {
                        listCards.add(new CellCard(true, hard2.get(listCells.get(i))));
                        listCards.add(new CellCard(true, hard2.get(listCells.get(i))));
                    }
                }
        }
    }

    /**
     * Model of one card: flipped true means its face is shown, and an imageResource of 0 marks a
     * card that has already been matched.
     */
    class CellCard {

        private boolean flipped;
        private int imageResource;

        public CellCard(boolean flipped, int imageResource) {
            this.flipped = flipped;
            this.imageResource = imageResource;
        }

        public boolean isFlipped() {
            return flipped;
        }

        public void setFlipped(boolean flipped) {
            this.flipped = flipped;
        }

        public int getImageResource() {
            return imageResource;
        }

        public void setImageResource(int imageResource) {
            this.imageResource = imageResource;
        }
    }

    /**
     * Receives the clicked view and its adapter position.
     */
    private interface ClickListener {
        void onClickListener(View view, int pos);
    }

    /**
     * Renders each card as a square image and forwards clicks on face-down cards to the game's
     * click handler.
     */
    class MMAdapter extends RecyclerView.Adapter<MMAdapter.MatchMemoryHolder> {
        private List<CellCard> cellCards;
        private ClickListener clickListener;

        MMAdapter(ClickListener clickListener, List<CellCard> cellCards) {
            this.clickListener = clickListener;
            this.cellCards = cellCards;
        }

        @Override
        public MatchMemoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell is a bare image view built in code, so its size and padding come from the
            // holder constructor.
            AppCompatImageView view = new AppCompatImageView(parent.getContext());
            return new MatchMemoryHolder(view);
        }

        @Override
        public void onBindViewHolder(MatchMemoryHolder holder, int position) {
            // With an empty list, binding leaves the view unchanged.
            if (cellCards.size() > 0) {
                if (cellCards.get(position).isFlipped()) {
                    // A face-up card with image 0 has been matched and is removed from view.
                    if (cellCards.get(position).getImageResource() == 0) {
                        holder.imgCell.setVisibility(View.INVISIBLE);
                        holder.imgCell.setVisibility(View.GONE);
                    } else {
                        holder.imgCell.setVisibility(View.VISIBLE);
                        holder.imgCell.setImageResource(cellCards.get(position).getImageResource());
                    }
                } else {
                    // A face-down card shows the blue back drawable.
                    holder.imgCell.setVisibility(View.VISIBLE);
                    holder.imgCell.setImageResource(R.drawable.filled_blue_rectangle_curve);
                }
            }
        }

        @Override
        public int getItemCount() {
            return cellCards.size();
        }

        class MatchMemoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private AppCompatImageView imgCell;

            MatchMemoryHolder(View itemView) {
                super(itemView);
                imgCell = (AppCompatImageView) itemView;
                // cellSize and cellPadding are read only once, when the holder is created.
                imgCell.setLayoutParams(new LinearLayout.LayoutParams(cellSize, cellSize));
                imgCell.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),
                                                                        R.drawable.filled_white_rectangle_curve));
                imgCell.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition is -1 while the holder has no settled position; clicks on
                // face-up cards, matched ones included, are ignored.
                if (getAdapterPosition() >= 0 && !cellCards.get(getAdapterPosition()).isFlipped()) {
                    clickListener.onClickListener(v, getAdapterPosition());
                }
            }
        }
    }

    /**
     * Acts only when the column count changes: it recomputes cellSize with the same formula as
     * initialGame and installs a new layout manager, and it sets the adapter again so the grid is
     * rebuilt with cells of the new size.
     */
    private void updateCells(int columns) {
        if (columns != spanCount) {
            spanCount = columns;
            cellSize = (getWindowManager().getDefaultDisplay().getWidth() / 5 * 4 - (int) ((spanCount - 1) * getResources().getDimension(R.dimen.match_memory_item_offset_decoration))) / spanCount;
            recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Rounds fall into bands that set columns and card count: up to 3 gives 3 columns and 6 cards,
     * 4–7 gives 4 columns and 8 cards, 8–11 gives 3 columns and 12 cards, 12–15 gives 4 columns
     * and 16 cards, and 16 onward gives 4 columns and 20 cards. The lower half of each band uses
     * simple images and the upper half hard ones; in the first band that is rounds up to 1 and
     * rounds 2–3, and from 18 on every round is hard.
     */
    private void startGame() {
        if (game.getGameRound() <= 1) {
            updateCells(3);
            fillCards(4, SIMPLE);
            game.setGameLevel((short) 1);
            Log.i(TAG, "simple 2*3");
        } else if (game.getGameRound() >= 2 && game.getGameRound() <= 3) {
            updateCells(3);
            fillCards(4, HARD);
            Log.i(TAG, "hard 2*3");
            game.setGameLevel((short) 1);
        } else if (game.getGameRound() >= 4 && game.getGameRound() <= 5) {
            // The next-level sound plays only on the first round of each band from round 4 on.
            if (spNextLevel != null && game.getGameRound() == 4)
                spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1.0f);

            updateCells(4);
            fillCards(5, SIMPLE);
            Log.i(TAG, "simple 2*4");
            game.setGameLevel((short) 2);
        } else if (game.getGameRound() >= 6 && game.getGameRound() <= 7) {
            updateCells(4);
            fillCards(5, HARD);
            Log.i(TAG, "hard 2*4");
            game.setGameLevel((short) 2);
        } else if (game.getGameRound() >= 8 && game.getGameRound() <= 9) {
            if (spNextLevel != null && game.getGameRound() == 8)
                spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1.0f);

            updateCells(3);
            fillCards(7, SIMPLE);
            Log.i(TAG, "simple 4*3");
            game.setGameLevel((short) 3);
        } else if (game.getGameRound() >= 10 && game.getGameRound() <= 11) {
            updateCells(3);
            fillCards(7, HARD);
            Log.i(TAG, "hard 4*3");
            game.setGameLevel((short) 4);
        } else if (game.getGameRound() >= 12 && game.getGameRound() <= 13) {
            if (spNextLevel != null && game.getGameRound() == 12)
                spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1.0f);

            updateCells(4);
            fillCards(9, SIMPLE);
            game.setGameLevel((short) 5);
        } else if (game.getGameRound() >= 14 && game.getGameRound() <= 15) {
            updateCells(4);
            fillCards(9, HARD);
            game.setGameLevel((short) 6);
        } else if (game.getGameRound() >= 16 && game.getGameRound() <= 17) {
            if (spNextLevel != null && game.getGameRound() == 16)
                spNextLevel.play(spNextLevelId, 0.9f, 0.9f, 1, 0, 1.0f);

            updateCells(4);
            fillCards(11, SIMPLE);
            game.setGameLevel((short) 7);
        } else if (game.getGameRound() >= 18) {
            updateCells(4);
            fillCards(11, HARD);
            game.setGameLevel((short) 8);
        }

        // fillCards adds each pair side by side, so the shuffle here is what scatters the pairs
        // across the grid.
        Collections.shuffle(listCards);
        adapter.notifyItemRangeInserted(0, listCards.size());

        // The preview grows with board size: 6 cards show for 1800 ms, 8 for 2400, 12 for 4200, 16
        // for 6400 and 20 for 8000.
        if (listCards.size() <= 8)
            handlerCells.postDelayed(runnableCells, listCards.size() * 300);
        else if (listCards.size() == 12)
            handlerCells.postDelayed(runnableCells, listCards.size() * 350);
        else if (listCards.size() > 12)
            handlerCells.postDelayed(runnableCells, listCards.size() * 400);
    }

    /**
     * Loads the banner ad from a posted runnable, so the load runs on a later pass of the main
     * thread's message loop instead of inside onCreate.
     */
    private void initialAd() {
        final AdRequest adRequestBanner = new AdRequest.Builder().build();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adViewBanner.loadAd(adRequestBanner);
            }
        });
    }

    /**
     * Creates one pool per sound, using the builder with media attributes on API 21 and above and
     * the legacy five-stream constructor below that. The ids returned by load are the ones later
     * passed to play.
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
            spCorrectId = spCorrect.load(this, R.raw.correct_10, 1);

            spWrong = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
            spWrongId = spWrong.load(this, R.raw.incorrect_2, 1);

            spFlip = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
            spFlipId = spFlip.load(this, R.raw.flip_card, 0);

            spTicTac = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);

            spNextLevel = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);

        } else {

            spCorrect = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spCorrectId = spCorrect.load(this, R.raw.correct_10, 1);

            spWrong = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spWrongId = spWrong.load(this, R.raw.incorrect_2, 1);

            spFlip = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spFlipId = spFlip.load(this, R.raw.flip_card, 1);

            spTicTac = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spTicTacId = spTicTac.load(this, R.raw.clock_tic_tac, 1);

            spNextLevel = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            spNextLevelId = spNextLevel.load(this, R.raw.next_level, 1);
        }
    }

    /**
     * Called when the countdown ends: it stops the tic-tac loop, then either ends the game or
     * shows the extra-time offer.
     */
    private void finishGame() {
        if (spTicTac != null)
            spTicTac.stop(streamId);

        boolean isWinner = game.getCorrectAnswer() >= game.getWinnerAnswer();

        // The game ends directly when the player has won, has already received extra time, or the
        // activity is already finishing; that last check is Activity.isFinishing(), not the field.
        if (isWinner || rewarded || isFinishing()) {
            startEndGameActivity();
        } else {

            ExtraTimeFragment extraTimeFragment = new ExtraTimeFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fLayoutExtraTime, extraTimeFragment).addToBackStack("ExtraTime");

            // commit can throw once the activity's state has been saved; the catch then retries on
            // a new transaction that allows state loss, so the offer still appears.
            try {
                transaction.commit();
            } catch (Exception ex) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutExtraTime, extraTimeFragment)
                        .addToBackStack("ExtraTime").commitAllowingStateLoss();
                ex.printStackTrace();
            }

            // Shows the container that hosts the extra-time fragment.
            fLayoutFragment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Grants extra time after the offer is accepted: it leaves the warning phase, then restarts
     * the countdown with 10000 ms added to the remaining time, capped at the full game time.
     * Example: with the bar full at expiry, 0 remains, so the new countdown runs for 10000 ms.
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

        long time = (game.getGameTime() - progressTime.getProgress()) + 10000;
        setTimer(time > game.getGameTime() ? game.getGameTime() : time);
    }

    @Override
    public void onDataPass(boolean data) {

        if (data) {

            rewarded = true;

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
     * Packs the results for EndGameActivity, settles coins or hearts, and replaces this activity
     * with the end screen.
     */
    private void startEndGameActivity() {

        // Converts playTime from the start timestamp into active play. Example: a game that ended
        // 90000 ms after it started, with 15000 ms spent paused, reports 75000.
        playTime = (System.currentTimeMillis() - playTime) - wastedTime;

        boolean isWinner = game.getCorrectAnswer() >= game.getWinnerAnswer();

        final Intent intent = new Intent(this, EndGameActivity.class);
        intent.putExtra("correct", (int) game.getCorrectAnswer());
        intent.putExtra("incorrect", (int) game.getWrongAnswer());
        intent.putExtra("playTime", playTime);
        intent.putExtra("isWinner", isWinner);
        intent.putExtra("score", game.getScore());
        intent.putExtra("game", GameItems.MATCH_MEMORY);

        // A winner is credited the coins; otherwise a heart is lost, and a refill countdown of one
        // full period starts if none is pending.
        if (isWinner) {
            intent.putExtra("coin", game.getWinnerCoin());
            CoinEncrypt.addCoin(game.getWinnerCoin());
        } else {
            intent.putExtra("coin", 0);
            hearts--;
            PrefsHelper.setHeart(hearts);

            if (refreshTime == 0) {
                refreshTime = game.getHeartRefreshTime();
                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            }
        }

        finish();
        startActivity(intent);
    }

    /**
     * Keeps at most one refill countdown. Each one-second tick stores the time left in
     * refreshTime. On finish a heart is added, and with fewer than 5 hearts another full period
     * starts; otherwise refreshTime drops to 0. The counter is nulled before the recursive call so
     * the guard lets the next one start.
     */
    private void setRefreshCounter() {
        if (refreshCounter != null) return;
        else {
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
            };
            refreshCounter.start();
        }
    }

    /**
     * Called from onPause: it stores the pause moment and the remaining refill time, then stops
     * the countdown; resumeTimeState later credits the hearts earned meanwhile.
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
     * Each whole refresh period spent away adds a heart, and the leftover time is compared with
     * the stored remaining time. Example with a 600000 ms period, refreshTime 240000, 2 hearts and
     * 1380000 ms away: 2 periods give 4 hearts, the leftover is 180000, the difference is -60000,
     * so 60000 ms remain. After 1500000 ms away instead, the leftover is 300000 and the difference
     * is +60000, so a fifth heart is added and the refill stops at 0.
     */
    private void resumeTimeState() {
        refreshTime = PrefsHelper.getRefreshTime();
        hearts = PrefsHelper.getHeart();

        // A stored 0 with fewer than 5 hearts is treated as a full period still pending.
        if (refreshTime == 0 && hearts < 5)
            refreshTime = game.getHeartRefreshTime();

        long lastTime = System.currentTimeMillis() - PrefsHelper.getLastTime();
        long heartCounter = lastTime / game.getHeartRefreshTime();
        hearts += heartCounter;

        // Hearts are capped at 5, and no refill is pending once the cap is reached.
        if (hearts >= 5) {
            hearts = 5;
            PrefsHelper.setRefreshTime(0);
            refreshTime = 0;
        } else {
            long remainTime = lastTime % game.getHeartRefreshTime();
            long timeDiff = remainTime - refreshTime;

            if (timeDiff > 0) {
                hearts++;
                if (hearts < 5) {
                    refreshTime = game.getHeartRefreshTime() - timeDiff;
                    setRefreshCounter();
                } else {
                    refreshTime = 0;
                    PrefsHelper.setRefreshTime(0);
                }

            } else if (timeDiff < 0) {
                refreshTime = Math.abs(timeDiff);

                // The remaining time never exceeds one full period.
                if (refreshTime > game.getHeartRefreshTime())
                    refreshTime = game.getHeartRefreshTime();

                PrefsHelper.setRefreshTime(refreshTime);
                setRefreshCounter();
            } else if (timeDiff == 0) {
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
     * Counts down the given milliseconds, with progress equal to the game time minus the time
     * left, so a shorter timer continues from where the bar stood. Example: with a 60000 ms game
     * time, setTimer(20000) starts the bar near 40000.
     */
    private void setTimer(long time) {
        timer = new CountDownTimer(time, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
                progressTime.setProgress((int) (game.getGameTime() - millisUntilFinished));

                // The warning phase starts once the bar reaches the finishing time: the bar blinks
                // without end and the tic-tac sound loops (loop -1). The isFinishing flag makes
                // this happen only once.
                if (progressTime.getProgress() >= game.getFinishingTime() && !isFinishing) {
                    isFinishing = true;

                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setDuration(900);
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setStartOffset(200);
                    progressTime.startAnimation(anim);

                    if (spTicTac != null)
                        streamId = spTicTac.play(spTicTacId, .8f, .8f, 0, -1, 1.0f);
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
     * A correct pair leaves the warning phase and restarts the countdown with 2000 ms added to the
     * remaining time, capped at the full game time. A wrong pair restarts it with TIME_TO_REDUCE
     * taken off, with no cap, and leaves the warning phase as it is. Example: a 60000 ms game time
     * at progress 55000 gives 7000 ms after a correct pair.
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

            long time = (game.getGameTime() - progressTime.getProgress()) + 2000;
            setTimer(time > game.getGameTime() ? game.getGameTime() : time);
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            setTimer((game.getGameTime() - progressTime.getProgress()) - Games.TIME_TO_REDUCE);
        }
    }

    /**
     * Only a running countdown records lastTime, so onResume resumes only a round that was
     * counting down.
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

        if (adViewBanner != null)
            adViewBanner.pause();

        if (spTicTac != null)
            spTicTac.stop(streamId);

        super.onPause();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldanor.brainbooster.games.MatchMemoryActivity");

        // The paused span goes into wastedTime so it is not counted as play, and the countdown
        // restarts with the time the bar still shows as remaining.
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
            playTime = System.currentTimeMillis();
            setTimer(game.getGameTime());
        }

        resumeTimeState();

        if (adViewBanner != null)
            adViewBanner.resume();

        // onPause stopped the tic-tac loop, so it restarts here if the warning phase was active.
        if (spTicTac != null) {
            if (isFinishing)
                streamId = spTicTac.play(spTicTacId, .8f, .8f, 0, -1, 1.0f);
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // Removing the listeners stops any animation that ends after destruction from reaching the
        // game state.
        flipOut1.removeAllListeners();
        flipIn2.removeAllListeners();
        flipOut2.removeAllListeners();
        flipInBack1.removeAllListeners();
        flipOutBack1.removeAllListeners();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (adViewBanner != null)
            adViewBanner.destroy();

        if (spTicTac != null) {
            spTicTac.stop(streamId);
            spTicTac.release();
        }

        if (spCorrect != null) {
            spCorrect.release();
        }

        if (spWrong != null) {
            spWrong.release();
        }

        if (spFlip != null) {
            spFlip.release();
        }

        if (spNextLevel != null) {
            spNextLevel.release();
        }

        super.onDestroy();
    }

    /**
     * While the extra-time fragment is on the back stack, back counts as declining: the fragment
     * is popped and the game ends. Otherwise a second press within one second leaves the activity.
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

            // Clears the flag one second after the first press, so a later press shows the toast
            // again.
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
        AppStartTrace.setLauncherActivityOnStartTime("com.soldanor.brainbooster.games.MatchMemoryActivity");
        super.onStart();
    }
}
