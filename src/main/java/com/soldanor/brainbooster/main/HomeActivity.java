/*
 * Runs the home screen: a two-column grid of games, a five-heart life counter that refills on a
 * countdown, an animated coin balance, a circular avatar the player sets from camera or gallery,
 * and bottom buttons for settings, info and a games leaderboard. onCreate wires the views, the
 * avatar sheet, the animations and a rewarded video ad; onResume then works out the hearts earned
 * while away, redraws the counters and restarts music. Hearts, the time left on the countdown and
 * the last pause time live in PrefsHelper, so onPause must save them before resumeTimer reads them
 * back. Overlays such as dialogs, the game guide, settings and info are fragments on the back
 * stack, which the hamburger button, the dialog backdrop and Back pop. Avatar images go from pick
 * or capture, to crop, to a reload of avatar.jpg in the app files directory.
 */
package com.soldanor.brainbooster.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.fragment_dialogs.AddCoinDialogFragment;
import com.soldanor.brainbooster.fragment_dialogs.AddHeartDialog;
import com.soldanor.brainbooster.fragment_dialogs.ExitDialogFragment;
import com.soldanor.brainbooster.fragment_dialogs.HeartPopupFragment;
import com.soldanor.brainbooster.fragment_dialogs.InfoFragment;
import com.soldanor.brainbooster.fragment_dialogs.SettingFragment;
import com.soldanor.brainbooster.helper.AnimationHelper;
import com.soldanor.brainbooster.helper.CircleTransform;
import com.soldanor.brainbooster.helper.CoinEncrypt;
import com.soldanor.brainbooster.helper.GameItems;
import com.soldanor.brainbooster.helper.Games;
import com.soldanor.brainbooster.helper.ItemOffsetDecoration;
import com.soldanor.brainbooster.helper.NetworkHelper;
import com.soldanor.brainbooster.helper.PrefsHelper;
import com.soldanor.brainbooster.helper.ScoreEncrypt;
import com.soldanor.brainbooster.helper.Tools;
import com.soldanor.brainbooster.tools.CropIntent;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, GameGuideFragment.OnFragmentInteractionListener, RewardedVideoAdListener {
    /**
     * Request code for the leaderboard screen; onActivityResult only logs its result.
     */
    private final static int RC_LEADERBOARD_UI = 9004;
    /**
     * Milliseconds of start delay per heart before each heartbeat, so more hearts beat more
     * slowly: with 3 hearts the set waits 360 ms before each beat.
     */
    private static final int heartBeatRate = 120;
    /**
     * Request code for the interactive sign-in screen; onActivityResult reads the account from
     * that result.
     */
    private static final int RC_SIGN_IN = 9001;

    private ImageView imgMainCoin, imgHeart1, imgHeart2, imgHeart3, imgHeart4, imgHeart5, imgMainHamburger, imgMainSettings
            , imgMainLeaderboards, imgMainInfo;
    private AppCompatImageView imgMainAvatar;
    private RecyclerView recyclerGameList;
    private ViewGroup root, linMainAddHeart, fLayoutMainDialog;
    private TextView txtMainAddHeart, txtMainCoin;
    private Button btnMainAddCoin;
    /**
     * handler posts ad-load retries and handlerAnim posts the next button shake; onDestroy removes
     * both pending runnables.
     */
    private Handler handler, handlerAnim;
    private Runnable runnable, runnableAnim;
    /**
     * Heart refill countdown, null whenever none is running, which startTimer relies on to avoid
     * building a second one.
     */
    private CountDownTimer refreshTimer;
    /**
     * Milliseconds left in the current heart countdown; onTick keeps it current, onPause saves it,
     * and 0 means no countdown is running.
     */
    private long refreshTime;
    /**
     * hearts mirrors the heart count in PrefsHelper, which resumeTimer caps at 5; coin is the last
     * balance read from CoinEncrypt.
     */
    private int hearts, coin;
    /**
     * Plays the five heart pulses together and restarts itself from its end listener, which gives
     * an endless beat.
     */
    private AnimatorSet animatorSetHeart;
    private ObjectAnimator objectAnimator;

    private Games game;
    /**
     * Sheet offering camera or gallery as the avatar source, opened by tapping the avatar.
     */
    private BottomSheetDialog cameraBottomSheet;

    /**
     * Permission request codes; onRequestPermissionsResult uses them to resume the matching
     * gallery or camera flow.
     */
    private static final int PERMISSION_EXTERNAL_READ = 100;
    private static final int PERMISSION_CAMERA_WRITE = 251;
    private static final int PERMISSION_CAMERA = 250;
    /**
     * Spinner shown while bitmapThread decodes a picked image.
     */
    private ProgressDialog progressDialog;
    /**
     * Content URI of the empty MediaStore row that the camera app is told to write its photo into.
     */
    private Uri photoUri;
    /**
     * Request codes that onActivityResult uses to route crop, gallery pick and camera results.
     */
    private final static int REQUEST_CODE_IMAGE_CROP = 150;
    private final static int REQUEST_CODE_IMAGE_PICK = 200;
    private final static int REQUEST_CODE_CAMERA = 300;

    /**
     * Small back-and-forth shake of the add-coin button, shown while a rewarded ad is loaded.
     */
    private RotateAnimation vibrateAnimation;
    /**
     * Set when the leaderboard button had to start a sign-in, so a successful sign-in result opens
     * the leaderboard; showLeaderboard clears it.
     */
    private boolean leaderboard;
    private MediaPlayer mediaPlayer;
    /**
     * Account from the last silent or interactive sign-in; the leaderboard button requires it as
     * well as a last signed-in account.
     */
    private GoogleSignInAccount signInAccount;
    private GoogleSignInClient signInClient;
    /**
     * True between onPause and onResume; while it is set, a failed ad load schedules no retry.
     */
    private boolean isPaused;

    private RewardedVideoAd mRewardedVideoAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldanor.brainbooster.main.HomeActivity");
        super.onCreate(savedInstanceState);
        // Crash reporting starts before the layout is set, so errors while inflating are reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_home);

        // init must run first: it creates the heart AnimatorSet and the Games object that
        // animateObject and resumeTimer use, and the handler that ad-load retries post to.
        init();
        // The views must exist before animateObject, whose animators target the coin and heart
        // images and the add-coin button.
        inflateView();
        initBottomSheet();
        animateObject();

        // The ad is created after vibrateAnimation exists, so a load callback can shake the
        // button.
        initialAd();

    }


    /**
     * Creates the shared non-view state: the retry handler with a runnable that reloads the ad,
     * the Games object that supplies the heart refresh period, and the empty heart AnimatorSet
     * that animateObject fills. Music is built here only when it is enabled in preferences;
     * otherwise playMusic builds it later.
     */
    private void init() {
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                loadRewardedVideoAd();
            }
        };
        game = new Games();
        animatorSetHeart = new AnimatorSet();
        if (PrefsHelper.isMusicEnabled()) {
            initialMusic();
        }
    }

    /**
     * Builds the avatar source sheet once; both its camera and gallery rows route to this
     * activity's onClick, and the null checks cover a layout that lacks either row.
     */
    private void initBottomSheet() {
        cameraBottomSheet = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.avatar_bottom_sheet, null);
        cameraBottomSheet.setContentView(view);
        LinearLayout linCamera = cameraBottomSheet.findViewById(R.id.linCameraBottomSheet);
        if (linCamera != null) {
            linCamera.setOnClickListener(this);
        }
        LinearLayout linGallery = cameraBottomSheet.findViewById(R.id.linGalleryBottomSheet);
        if (linGallery != null) {
            linGallery.setOnClickListener(this);
        }
    }

    /**
     * Tries a sign-in without UI using the games sign-in options. Success stores the account; an
     * ApiException with status 4 falls back to the interactive sign-in screen, and other statuses
     * are only printed. Only onResume calls it, when auto sign-in is enabled and no account is
     * signed in.
     */
    private void signInSilently() {
        signInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .build());
        signInClient.silentSignIn().addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                try {
                    signInAccount = task.getResult(ApiException.class);
                } catch (ApiException apiException) {
                    // 4: sign-in required
                    if (apiException.getStatusCode() == 4) {
                        startSignInIntent();
                    }
                    apiException.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the interactive sign-in screen, whose result comes back to onActivityResult under
     * RC_SIGN_IN. It builds a local client, separate from the signInClient field that onDestroy
     * signs out.
     */
    private void startSignInIntent() {
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        Intent intent = signInClient.getSignInIntent();
        startActivityForResult(intent, RC_SIGN_IN);
    }

    /**
     * Counts as signed in whenever the platform holds a last signed-in account, whether or not
     * signInAccount is set here.
     */
    private boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * Submits the stored score, then opens the leaderboard screen; the two steps sit in separate
     * try blocks, so a failed submit still lets the screen open.
     */
    private void showLeaderboard() {


        try {
            if (isSignedIn()) {
                // The score is read under the key "STG" and is submitted only when an account is
                // signed in; any exception is printed and skipped.
                int score = ScoreEncrypt.getScore("STG");
                com.google.android.gms.games.Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                        .submitScore(getString(R.string.leaderboards_id), score);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // The pending-leaderboard flag is cleared before opening, so a later sign-in result
            // does not open the leaderboard again.
            leaderboard = false;
            // Uses the signInAccount field, which the click handler checks for null before
            // calling; the screen starts only when the intent request succeeds.
            com.google.android.gms.games.Games.getLeaderboardsClient(this, signInAccount)
                    .getLeaderboardIntent(getResources().getString(R.string.leaderboards_id))
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            startActivityForResult(intent, RC_LEADERBOARD_UI);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initialAd() {
        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();
    }

    /**
     * Starts a load for the rewarded ad unit, with results coming back through the listener
     * methods below; nothing happens before initialAd has created the ad.
     */
    public void loadRewardedVideoAd() {
        if (mRewardedVideoAd != null)
            mRewardedVideoAd.loadAd(getString(R.string.reward_interstitial_ad_unit_id),
                    new AdRequest.Builder().build());
    }

    /**
     * Rescales the heartbeat start delay to the stored heart count: 5 hearts give 600 ms and 0
     * hearts give no delay.
     */
    private void updateHeartAnimator() {
        if (animatorSetHeart != null) {
            animatorSetHeart.setStartDelay(heartBeatRate * PrefsHelper.getHeart());
        }
    }

    /**
     * Refreshes the coin count and heart images from storage; resumeTimer runs before it on
     * resume, and the countdown's onFinish calls it after adding a heart.
     */
    public void initialInfo() {
        updateHeartAnimator();
        hearts = PrefsHelper.getHeart();
        coin = CoinEncrypt.getCoin();
        // Counts from the number currently shown to the stored balance over 700 ms, so shown 40
        // and stored 55 ticks up through 41 to 55. The text must hold a plain integer, or parseInt
        // throws.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(Integer.parseInt(txtMainCoin.getText().toString()), coin);
        valueAnimator.setDuration(700);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                txtMainCoin.setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        valueAnimator.start();

        // Lit hearts fill from the right: n hearts leave the last n images unfiltered and tint the
        // first 5 - n dark blue, so 2 hearts clear only imgHeart4 and imgHeart5. Any count outside
        // 0 to 5 tints all five.
        switch (hearts) {
            case 0:
                imgHeart1.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart2.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart3.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart4.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart5.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                break;
            case 1:
                imgHeart1.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart2.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart3.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart4.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart5.setColorFilter(null);
                break;
            case 2:
                imgHeart1.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart2.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart3.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart4.setColorFilter(null);
                imgHeart5.setColorFilter(null);
                break;
            case 3:
                imgHeart1.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart2.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart3.setColorFilter(null);
                imgHeart4.setColorFilter(null);
                imgHeart5.setColorFilter(null);
                break;
            case 4:
                imgHeart1.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart2.setColorFilter(null);
                imgHeart3.setColorFilter(null);
                imgHeart4.setColorFilter(null);
                imgHeart5.setColorFilter(null);
                break;
            case 5:
                imgHeart1.setColorFilter(null);
                imgHeart2.setColorFilter(null);
                imgHeart3.setColorFilter(null);
                imgHeart4.setColorFilter(null);
                imgHeart5.setColorFilter(null);
                break;
            default:
                imgHeart1.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart2.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart3.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart4.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                imgHeart5.setColorFilter(ContextCompat.getColor(this, R.color.darkBlue));
                break;
        }
    }

    /**
     * Looks up and wires each view of the home layout; clickable views route to onClick, and those
     * that also get onTouch scale down while pressed.
     */
    private void inflateView() {
        root = findViewById(R.id.rlMainMenuRoot);


        imgMainCoin = findViewById(R.id.imgMainCoin);
        imgMainAvatar = findViewById(R.id.imgMainAvatar);
        imgMainAvatar.setOnClickListener(this);
        imgHeart1 = findViewById(R.id.imgMainHeart1);
        imgHeart2 = findViewById(R.id.imgMainHeart2);
        imgHeart3 = findViewById(R.id.imgMainHeart3);
        imgHeart4 = findViewById(R.id.imgMainHeart4);
        imgHeart5 = findViewById(R.id.imgMainHeart5);
        imgMainHamburger = findViewById(R.id.imgMainHamburger);
        imgMainHamburger.setOnClickListener(this);
        imgMainHamburger.setOnTouchListener(this);
        imgMainSettings = findViewById(R.id.imgMainSettings);
        imgMainSettings.setOnTouchListener(this);
        imgMainSettings.setOnClickListener(this);

        imgMainLeaderboards = findViewById(R.id.imgMainLeaderboards);
        imgMainLeaderboards.setOnTouchListener(this);
        imgMainLeaderboards.setOnClickListener(this);

        imgMainInfo = findViewById(R.id.imgMainInfo);
        imgMainInfo.setOnTouchListener(this);
        imgMainInfo.setOnClickListener(this);

        linMainAddHeart = findViewById(R.id.linMainAddHeart);
        linMainAddHeart.setOnClickListener(this);
        linMainAddHeart.setOnTouchListener(this);
        txtMainAddHeart = findViewById(R.id.txtMainAddHeart);
        txtMainCoin = findViewById(R.id.txtMainCoin);
        // Seeds the coin text with the stored balance, so the parse and count-up in initialInfo
        // start from a number.
        txtMainCoin.setText(String.valueOf(CoinEncrypt.getCoin()));
        fLayoutMainDialog = findViewById(R.id.fLayoutMainDialog);
        fLayoutMainDialog.setOnClickListener(this);
        btnMainAddCoin = findViewById(R.id.btnMainAddCoin);
        btnMainAddCoin.setOnClickListener(this);
        btnMainAddCoin.setOnTouchListener(this);

        recyclerGameList = findViewById(R.id.recyclerGameList);
        // Two columns of game tiles, one per GameItems value in declaration order.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerGameList.setLayoutManager(gridLayoutManager);

        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(this, R.dimen.main_menu_item_space);
        recyclerGameList.addItemDecoration(itemDecoration);

        recyclerGameList.setHasFixedSize(true);
        recyclerGameList.setItemAnimator(new DefaultItemAnimator());

        ArrayList<GameItems> gameItems = new ArrayList<>(Arrays.asList(GameItems.values()));
        GameListAdapter gameItemsAdapter = new GameListAdapter(gameItems, this, new GameListAdapter.GameListClickListener() {
            @Override
            public void onClick(GameItems gameItem, View view) {
                // A game needs at least one heart to open; with none, the heart offer popup opens
                // instead.
                if (PrefsHelper.getHeart() >= 1) {
                    startGameFragment(gameItem.name());
                } else {
                    showHeartOffer();
                }

            }
        });
        recyclerGameList.setAdapter(gameItemsAdapter);

        // A saved avatar is loaded from the files directory, resized to a square and cut to a
        // circle; NO_STORE keeps it out of the Picasso memory cache, so a newly cropped file is
        // read fresh. Without the file, the default avatar drawable shows.
        File imgFile = new File(getFilesDir() + "/avatar.jpg");
        int avatarSize = (int) getResources().getDimension(R.dimen.main_menu_avatar_size);
        if (imgFile.exists()) {
            Picasso.with(this).load(imgFile).resize(avatarSize, avatarSize).transform(new CircleTransform())
                    .memoryPolicy(MemoryPolicy.NO_STORE).into(imgMainAvatar);
        } else {
            try {
                imgMainAvatar.setImageResource(R.drawable.ic_default_avatar);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * Starts three looping effects: the coin spins about its vertical axis once per 1200 ms, the
     * hearts pulse together after a delay scaled by the heart count, and the add-coin button
     * shakes while an ad is ready.
     */
    private void animateObject() {
        objectAnimator = ObjectAnimator.ofFloat(imgMainCoin, "rotationY", 0f, 360f);
        objectAnimator.setDuration(1200);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.start();

        //heart animation
        Animator heartbeat5 = AnimatorInflater.loadAnimator(this, R.animator.heart_beat);
        heartbeat5.setTarget(imgHeart5);
        Animator heartbeat4 = AnimatorInflater.loadAnimator(this, R.animator.heart_beat);
        heartbeat4.setTarget(imgHeart4);
        Animator heartbeat3 = AnimatorInflater.loadAnimator(this, R.animator.heart_beat);
        heartbeat3.setTarget(imgHeart3);
        Animator heartbeat2 = AnimatorInflater.loadAnimator(this, R.animator.heart_beat);
        heartbeat2.setTarget(imgHeart2);
        Animator heartbeat1 = AnimatorInflater.loadAnimator(this, R.animator.heart_beat);
        heartbeat1.setTarget(imgHeart1);

        // All five pulses share one start, so the hearts beat in unison.
        animatorSetHeart.playTogether(heartbeat1, heartbeat2, heartbeat3, heartbeat4, heartbeat5);
        animatorSetHeart.setStartDelay(heartBeatRate * PrefsHelper.getHeart());
        animatorSetHeart.start();

        // Restarting the set on each end is what makes the beat loop; onDestroy cancels the set
        // and removes this listener to stop it.
        animatorSetHeart.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animatorSetHeart.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Rotates from -1.4 to 1.4 degrees about the button centre in 30 ms passes; REVERSE with
        // 10 repeats gives 11 passes, about 330 ms per shake.
        vibrateAnimation = new RotateAnimation(-1.4f, 1.4f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        vibrateAnimation.setDuration(30);
        vibrateAnimation.setRepeatMode(Animation.REVERSE);
        vibrateAnimation.setRepeatCount(10);
        handlerAnim = new Handler();
        // Shakes again only while an ad is still loaded, so the loop stops once the ad has been
        // shown or lost.
        runnableAnim = new Runnable() {
            @Override
            public void run() {
                if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                    btnMainAddCoin.startAnimation(vibrateAnimation);
                }
            }
        };
        vibrateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each shake ends by scheduling the next one 1.5 s later through runnableAnim.
                handlerAnim.postDelayed(runnableAnim, 1500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Puts the heart offer into the overlay container on the back stack and shows that container,
     * so a backdrop tap or Back pops it.
     */
    private void showHeartOffer() {
        HeartPopupFragment heartPopupFragment = new HeartPopupFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutMainDialog, heartPopupFragment).addToBackStack("HeartPopup").commit();
        fLayoutMainDialog.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the guide for the named game in the main fragment area and hides the list and title
     * bar; the hamburger button reverses this.
     */
    private void startGameFragment(String gameName) {
        GameGuideFragment gameGuideFragment = GameGuideFragment.newInstance(gameName);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fLayoutMainFragment, gameGuideFragment, "GameGuide").addToBackStack("GameGuide");
        // commit can throw once the activity state is saved. The failed commit still marks the
        // transaction committed, so the fallback commits a fresh one anyway, and that transaction
        // can be lost if the state is restored.
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutMainFragment, gameGuideFragment, "GameGuide")
                    .addToBackStack("GameGuide").commitAllowingStateLoss();
            e.printStackTrace();
        }

        // The list is disabled and hidden rather than removed, so popping the guide can show it
        // again.
        recyclerGameList.setEnabled(false);
        recyclerGameList.setVisibility(View.INVISIBLE);
        ViewGroup titleBar = findViewById(R.id.cLayoutMainTitleBar);
        titleBar.setVisibility(View.GONE);
        ViewGroup frameLayoutFragment = findViewById(R.id.fLayoutMainFragment);
        frameLayoutFragment.setVisibility(View.VISIBLE);
    }

    /**
     * One handler for every clickable view here, dispatched on the view id; ids without a case are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnMainAddCoin:
                AddCoinDialogFragment addCoinDialogFragment = new AddCoinDialogFragment();
                // Overlay dialogs share fLayoutMainDialog and the back stack, so each one replaces
                // any dialog already shown there.
                getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutMainDialog, addCoinDialogFragment).addToBackStack("AddCoin").commit();
                fLayoutMainDialog.setVisibility(View.VISIBLE);
                break;
            case R.id.imgMainHamburger:
                // The hamburger acts only when something is on the back stack: it pops one entry,
                // shows the list and title bar again, hides the fragment area and highlights
                // itself.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                    recyclerGameList.setVisibility(View.VISIBLE);
                    ViewGroup titleBar = findViewById(R.id.cLayoutMainTitleBar);
                    ViewGroup frameLayoutFragment = findViewById(R.id.fLayoutMainFragment);
                    titleBar.setVisibility(View.VISIBLE);
                    frameLayoutFragment.setVisibility(View.GONE);
                    imgMainHamburger.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.bottomViewHighlight));
                }
                break;
            case R.id.linMainAddHeart:
                // Buying a heart is offered only below the cap of 5; a full counter only shows a
                // snackbar.
                if (PrefsHelper.getHeart() < 5) {
                    fLayoutMainDialog.setVisibility(View.VISIBLE);
                    AddHeartDialog addHeartDialog = new AddHeartDialog();
                    getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutMainDialog, addHeartDialog).addToBackStack("AddHeart").commit();
                } else {
                    Snackbar.make(root, "Your hearts is full!", Snackbar.LENGTH_SHORT).show();
                }
                break;
            // A tap on the overlay backdrop pops the top back stack entry, which closes the dialog
            // shown there.
            case R.id.fLayoutMainDialog:
                try {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.imgMainAvatar:
                cameraBottomSheet.show();
                break;
            // The camera row closes the sheet and goes to showCamera, which asks for the storage
            // permission first; a device without a camera gets a toast instead.
            case R.id.linCameraBottomSheet: {
                if (cameraBottomSheet != null && cameraBottomSheet.isShowing()) {
                    cameraBottomSheet.dismiss();
                }
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    showCamera();
                } else {
                    Toast.makeText(this, "Your phone has no camera to support.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.linGalleryBottomSheet:
                if (cameraBottomSheet != null && cameraBottomSheet.isShowing()) {
                    cameraBottomSheet.dismiss();
                }
                loadFromGallery();
                break;
            case R.id.imgMainSettings:
                openSettingFragment();
                break;
            case R.id.imgMainLeaderboards:
                // Both a platform account and this activity's signInAccount are needed; otherwise
                // sign-in runs and the flag makes its result open the leaderboard.
                if (!isSignedIn() || signInAccount == null) {
                    leaderboard = true;
                    startSignInIntent();
                } else {
                    showLeaderboard();
                }
                break;
            case R.id.imgMainInfo:
                openInfoFragment();
                break;
            default:
                break;
        }
    }


    /**
     * Swaps the settings area to the info page: it pops the top back stack entry, marks the info
     * button as current and disables it so further taps add no more Info entries, then commits
     * with the same fallback as startGameFragment.
     */
    private void openInfoFragment() {

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        imgMainInfo.setEnabled(false);
        imgMainInfo.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.bottomViewHighlight));
        imgMainHamburger.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.bottomView));
        imgMainSettings.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.bottomView));
        InfoFragment infoFragment = new InfoFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fLayoutMainSettings, infoFragment, "Info").addToBackStack("Info");
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            // The failed commit counts as done, so a fresh transaction is committed.
            getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutMainSettings, infoFragment, "Info")
                    .addToBackStack("Info").commitAllowingStateLoss();
            e.printStackTrace();
        }

    }

    /**
     * Follows the same steps as openInfoFragment for the settings page, in the same container.
     */
    private void openSettingFragment() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        imgMainSettings.setEnabled(false);
        imgMainSettings.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.bottomViewHighlight));
        imgMainHamburger.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.bottomView));
        imgMainInfo.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.bottomView));
        SettingFragment settingFragment = new SettingFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fLayoutMainSettings, settingFragment, "Settings").addToBackStack("Settings");
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            // The failed commit counts as done, so a fresh transaction is committed.
            getSupportFragmentManager().beginTransaction().replace(R.id.fLayoutMainSettings, settingFragment, "Settings")
                    .addToBackStack("Settings").commitAllowingStateLoss();
            e.printStackTrace();
        }
    }

    /**
     * Shrinks the view on press and restores it on release; returning false leaves the event
     * unconsumed, so the click listener still fires.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            AnimationHelper.downButtonSmall(view);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            AnimationHelper.upButton(view);
        }
        return false;
    }

    /**
     * Besides the countdown, music and the avatar sheet are paused or closed, the ad is paused,
     * and isPaused blocks ad-load retries until onResume.
     */
    @Override
    protected void onPause() {
        //stop timer, save refresh time and save last time
        PrefsHelper.setLastTime();
        PrefsHelper.setRefreshTime(refreshTime);
        // Clearing the field matters: startTimer builds a new countdown only when it is null.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        pauseMusic();
        if (cameraBottomSheet != null && cameraBottomSheet.isShowing()) {
            cameraBottomSheet.dismiss();
        }
        if (mRewardedVideoAd != null)
            mRewardedVideoAd.pause(this);

        isPaused = true;
        super.onPause();
    }


    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldanor.brainbooster.main.HomeActivity");

        // Silent sign-in runs on each resume while auto sign-in is on and no account is present.
        if (PrefsHelper.isAutoSigninEnabled() && !isSignedIn()) {
            signInSilently();
        }

        // The heart catch-up must come before initialInfo, so the redraw reads the updated count
        // from preferences.
        resumeTimer();
        initialInfo();
        if (PrefsHelper.isMusicEnabled()) {
            playMusic();
        }
        if (mRewardedVideoAd != null)
            mRewardedVideoAd.resume(this);
        isPaused = false;
        super.onResume();
    }

    /**
     * With an empty back stack, Back shows the exit dialog instead of leaving and puts it on the
     * stack, so the next Back closes it. Otherwise the top entry pops, and once the stack is empty
     * the hamburger is highlighted again.
     */
    @SuppressWarnings("RestrictedApi")
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            fLayoutMainDialog.setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.fLayoutMainDialog, new ExitDialogFragment(), "Exit").addToBackStack("Exit").commit();
        } else {
            super.onBackPressed();
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                imgMainHamburger.setBackgroundColor(ContextCompat.getColor(this, R.color.bottomViewHighlight));
            }
        }
    }

    /**
     * Drops the pending ad-retry and shake callbacks, frees the ad, the player and the animators,
     * and signs out the client made by silent sign-in.
     */
    @Override
    protected void onDestroy() {
        try {
            if (handlerAnim != null) {
                handlerAnim.removeCallbacks(runnableAnim);
            }
            if (vibrateAnimation != null) {
                vibrateAnimation.cancel();
            }
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mRewardedVideoAd != null)
            mRewardedVideoAd.destroy(this);

        releaseMusic();

        if (animatorSetHeart != null) {
            animatorSetHeart.cancel();
            animatorSetHeart.removeAllListeners();
        }
        if (objectAnimator != null) {
            objectAnimator.cancel();
        }
        if (signInClient != null) {
            signInClient.signOut();
        }
        super.onDestroy();
    }

    /**
     * Credits the hearts earned while away and restarts the countdown. Each full refresh period R
     * of time away adds a heart, and the remainder is then set against the saved time left. With R
     * = 600000, 2 hearts, 200000 left and 1000000 away: the quotient adds 1 (3 hearts), the
     * remainder 400000 minus 200000 is 200000 > 0, so one more makes 4 and the new countdown is
     * 600000 - 200000 = 400000.
     */
    private void resumeTimer() {
        refreshTime = PrefsHelper.getRefreshTime();
        hearts = PrefsHelper.getHeart();
        // A saved 0 means no countdown was running; below the cap, a full period is used instead.
        if (refreshTime == 0 && hearts < 5) {
            refreshTime = game.getHeartRefreshTime();
        }
        long lastTime = PrefsHelper.getLastTime();
        long duration = System.currentTimeMillis() - lastTime;
        long countTimer;
        int gainedHeart = (int) (duration / game.getHeartRefreshTime());
        hearts += gainedHeart;
        // Reaching the cap stops the countdown and saves a time left of zero.
        if (hearts >= 5) {
            hearts = 5;
            stopTimer();
        } else {
            countTimer = duration % game.getHeartRefreshTime();
            countTimer = countTimer - refreshTime;
            // A positive result means the saved countdown ran out while away, which earns one more
            // heart and, below the cap, a new countdown for what is left of the next period.
            if (countTimer > 0) {
                hearts++;
                if (hearts < 5) {
                    refreshTime = game.getHeartRefreshTime() - countTimer;
                    startTimer();
                } else {
                    stopTimer();
                }
            } else if (countTimer < 0) {
                // A negative result means the countdown is still running and its rest is the new
                // time left, capped at one period: 200000 left and 100000 away gives 100000.
                refreshTime = Math.abs(countTimer);
                if (refreshTime > game.getHeartRefreshTime()) {
                    refreshTime = game.getHeartRefreshTime();
                }
                PrefsHelper.setRefreshTime(refreshTime);
                startTimer();
            } else if (countTimer == 0) {
                // An exact finish earns one more heart and, below the cap, a full new period.
                hearts++;
                if (hearts < 5) {
                    refreshTime = game.getHeartRefreshTime();
                    PrefsHelper.setRefreshTime(refreshTime);
                    startTimer();
                } else {
                    stopTimer();
                }
            }
        }
        // The corrected count is saved so initialInfo and later resumes read it.
        PrefsHelper.setHeart(hearts);
    }

    /**
     * Counts refreshTime down in one-second ticks and does nothing while a timer exists, so
     * repeated calls never run two countdowns.
     */
    private void startTimer() {

        if (refreshTimer == null) {
            refreshTimer = new CountDownTimer(refreshTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Shows whole minutes and the leftover seconds: 125000 ms is 2 minutes and 125
                    // - 120 = 5 seconds, shown as "02:05".
                    String time = String.format(Locale.getDefault(), "%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                    txtMainAddHeart.setText(time);
                    // Keeping refreshTime current lets onPause save the exact time left.
                    refreshTime = millisUntilFinished;
                }

                @Override
                public void onFinish() {
                    txtMainAddHeart.setText("00:00");
                    // A finished countdown earns one heart, which is saved at once.
                    ++hearts;
                    PrefsHelper.setHeart(hearts);
                    if (hearts < 5) {
                        refreshTime = game.getHeartRefreshTime();
                        PrefsHelper.setRefreshTime(refreshTime);
                        refreshTimer.cancel();
                        // The field is cleared before startTimer, which would otherwise see the
                        // old timer and skip building a new one.
                        refreshTimer = null;
                        startTimer();
                    } else {
                        refreshTime = 0;
                        PrefsHelper.setRefreshTime(refreshTime);
                        if (refreshTimer != null) {
                            refreshTimer.cancel();
                            refreshTimer = null;
                        }
                    }
                    // Redraws the hearts and coin and rescales the heartbeat delay.
                    initialInfo();
                }
            }.start();
        }
    }

    /**
     * Zeroes and saves the time left, shows 00:00 and cancels any countdown; resumeTimer calls it
     * once the counter is full.
     */
    public void stopTimer() {
        refreshTime = 0;
        txtMainAddHeart.setText("00:00");
        PrefsHelper.setRefreshTime(refreshTime);
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * On API 23 and up, asks for the camera permission before showIntentCamera, which then asks
     * for storage write; older versions skip the runtime check. A denial reaches
     * onRequestPermissionsResult, whose retry button calls this again.
     */
    private void loadFromCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        PERMISSION_CAMERA);
            } else {
                showIntentCamera();
            }
        } else {
            showIntentCamera();
        }
    }

    /**
     * Launches the capture app to write into a new empty MediaStore image row, after getting the
     * storage write permission on API 23 and up. A grant resumes in onRequestPermissionsResult,
     * which launches the same intent. The launch happens only when some app handles the capture
     * action.
     */
    private void showCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_CAMERA_WRITE);
            } else {
                photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
                }
            }
        } else {
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
            }
        }
    }

    /**
     * Does the same launch as showCamera; loadFromCamera and the camera permission result reach
     * it.
     */
    private void showIntentCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_CAMERA_WRITE);
            } else {
                photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new ContentValues());
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
                }
            }
        } else {
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
            }
        }
    }

    /**
     * On API 23 and up, asks for storage read before opening the picker; a grant continues in
     * onRequestPermissionsResult.
     */
    private void loadFromGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_EXTERNAL_READ);
            } else {
                showGalleryIntent();
            }
        } else {
            showGalleryIntent();
        }
    }

    /**
     * Opens a picker for any image type; the chosen URI comes back under REQUEST_CODE_IMAGE_PICK.
     */
    private void showGalleryIntent() {
        Intent galleryIntent = new Intent();
        galleryIntent.setAction(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, REQUEST_CODE_IMAGE_PICK);
    }

    /**
     * Starts the crop screen for imagePath, writing to outputPath, with the result routed under
     * REQUEST_CODE_IMAGE_CROP.
     */
    private void startCrop(String imagePath, String outputPath) {
        CropIntent cropIntent = new CropIntent();
        cropIntent.setImagePath(imagePath);
        cropIntent.setOutputPath(outputPath);
        cropIntent.setFIX_CROP();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half width and height only to size the crop, so a 4000x3000 file caps the
        // output at 2000x1500 with a 1:1 aspect. If decoding fails, neither the aspect nor the
        // size is set.
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap != null) {
            cropIntent.setAspect(1, 1);
            cropIntent.setMaxOutputSize(bitmap.getWidth(), bitmap.getHeight());
        }

        startActivityForResult(cropIntent.getIntent(this), REQUEST_CODE_IMAGE_CROP);
    }

    /**
     * Turns a picked image into avatarT.jpg off the UI thread: it looks up the path, decodes and
     * rotates the image through Tools, writes it as JPEG at quality 100, then starts a crop into
     * avatar.jpg on the UI thread. The progress dialog shown by onActivityResult is dismissed on
     * both the success and the failure path.
     */
    private void bitmapThread(final Intent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream streamToUp = null;
                try {
                    String picturePath = Tools.getPathFromUri(data.getData(), getApplicationContext());
                    Bitmap bitmap = Tools.decodeUri(getApplicationContext(), data.getData(), 1024);
                    Bitmap rotatedBitmap = Tools.rotateToOriginal(picturePath, bitmap);
                    final File newFile = new File(getFilesDir().getAbsolutePath() + "/avatarT.jpg");
                    streamToUp = new FileOutputStream(newFile);
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamToUp);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startCrop(newFile.getAbsolutePath(), getFilesDir().getAbsolutePath() + "/avatar.jpg");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A pick that can't be read closes the waiting dialog and says so.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(HomeActivity.this, getResources().getString(R.string.filed_load_image), Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // The stream is closed on success and failure alike, and a close error is only
                    // printed.
                    try {
                        if (streamToUp != null) {
                            streamToUp.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Routes each returned result by request code; unknown codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // getResult throws on failure, and each listed status code
            // shows the message resource mapped to it.
            case RC_SIGN_IN:
                Task<GoogleSignInAccount> task =
                        GoogleSignIn.getSignedInAccountFromIntent(data);

                try {
                    signInAccount = task.getResult(ApiException.class);
                    // After sign-in, the leaderboard opens only when the leaderboard button
                    // started the sign-in.
                    if (task.isSuccessful() && leaderboard) {
                        showLeaderboard();
                    }
                } catch (ApiException apiException) {
                    int responseCode = apiException.getStatusCode();

                    switch (responseCode) {
                        case 2:
                            showAlertDialog(getString(R.string.google_play_update_need));
                            break;
                        case 3:
                            showAlertDialog(getString(R.string.google_play_disabled));
                            break;
                        case 5:
                            showAlertDialog(getString(R.string.invalid_account_name));
                            break;
                        case 7:
                            showAlertDialog(getString(R.string.network_error));
                            break;
                        // The cancel statuses and a sign-in already running get a short toast
                        // rather than a blocking dialog.
                        case 16:
                            Toast.makeText(this, getString(R.string.operation_canceled), Toast.LENGTH_SHORT).show();
                            break;
                        case 12500:
                            showAlertDialog(getString(R.string.signin_failed));
                            break;
                        case 12501:
                            Toast.makeText(this, getString(R.string.operation_canceled), Toast.LENGTH_SHORT).show();
                            break;
                        case 12502:
                            Toast.makeText(this, getString(R.string.signin_currently_running), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case RC_LEADERBOARD_UI:
                Log.i("TAGGG", requestCode + "");
                Log.i("TAGGG", resultCode + "");
                Log.i("TAGGG", "nothing to do with this part");
                break;


            case REQUEST_CODE_CAMERA:
                if (resultCode == RESULT_OK) {
                    // The full photo at photoUri is preferred; if no such file exists, the
                    // camera's small bitmap in the data extra is saved to MediaStore and cropped
                    // instead.
                    if (photoUri != null && new File(getRealPathFromURI(photoUri)).exists()) {

                        startCrop(getRealPathFromURI(photoUri), getFilesDir().getAbsolutePath() + "/avatar.jpg");
                    } else if (data != null && data.hasExtra("data")) {
                        try {
                            Bitmap bMap = (Bitmap) data.getExtras().get("data");
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            if (bMap != null) {
                                bMap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                            }

                            // insertImage returns a content URI string, whose file path is then
                            // looked up for cropping.
                            String path = MediaStore.Images.Media.insertImage(getContentResolver(), bMap, "Title", null);
                            startCrop(getRealPathFromURI(Uri.parse(path)), getFilesDir().getAbsolutePath() + "/avatar.jpg");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(this, "Error in taking picture, please use gallery.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_CODE_IMAGE_PICK:
                if (resultCode == RESULT_OK) {
                    try {
                        // A spinner that can't be cancelled covers the background decode until
                        // bitmapThread dismisses it.
                        progressDialog = ProgressDialog.show(HomeActivity.this, "", "", false, false);
                        bitmapThread(data);
                    } catch (Exception e) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Toast.makeText(HomeActivity.this, getResources().getString(R.string.filed_load_image), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    // A cancelled or failed pick shows the same load-failed message.
                    Toast.makeText(HomeActivity.this, getResources().getString(R.string.filed_load_image), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_IMAGE_CROP:
                if (resultCode == RESULT_OK) {
                    // Reloads the freshly cropped avatar.jpg; NO_STORE keeps this image out of the
                    // memory cache, so the next crop is also read from the file.
                    Picasso.with(HomeActivity.this).load(new File(getFilesDir() + "/avatar.jpg"))
                            .resize((int) getResources().getDimension(R.dimen.main_menu_avatar_size),
                                    (int) getResources().getDimension(R.dimen.main_menu_avatar_size))
                            .memoryPolicy(MemoryPolicy.NO_STORE).transform(new CircleTransform()).into(imgMainAvatar);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a dialog titled as a sign-in failure, with the given message and only an OK button; it
     * can't be cancelled by tapping outside.
     */
    private void showAlertDialog(String message) {
        new AlertDialog.Builder(this).
                setTitle(getString(R.string.signin_failure)).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).setCancelable(false).show();
    }

    /**
     * Resolves a MediaStore content URI to its file path through the DATA column of the first row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        return cursor.getString(column_index);
    }

    /**
     * Continues the gallery or camera flow after a grant. A denial shows an explanation, and the
     * gallery and camera dialogs offer to ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_EXTERNAL_READ: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showGalleryIntent();
                } else {
                    new AlertDialog.Builder(this).setMessage(getString(R.string.permissionNeededGallery))
                            .setTitle(getString(R.string.requestPermission))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    loadFromGallery();
                                }
                            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                break;
            }
            // A grant repeats the launch in showCamera: a new MediaStore row, the output URI, and
            // a capture only if an app handles it. A denial offers only Close.
            case PERMISSION_CAMERA_WRITE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
                    }
                } else {
                    new AlertDialog.Builder(this).setTitle(getString(R.string.requestPermission))
                            .setMessage(getString(R.string.permissionNeededGallery))
                            .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                break;
            }
            case PERMISSION_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showIntentCamera();
                } else {
                    new AlertDialog.Builder(this).setTitle(getString(R.string.requestPermission))
                            .setMessage(getString(R.string.permissionNeededCamera))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    loadFromCamera();
                                }
                            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                break;
            }
        }
    }

    /**
     * Creates a background player that loops at 80% volume on both channels.
     */
    private void initialMusic() {
        mediaPlayer = MediaPlayer.create(this, R.raw.background_music);
        mediaPlayer.setVolume(.8f, .8f);
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
    }

    /**
     * Stops and frees the player and clears the field, so playMusic would build a new one.
     */
    public void releaseMusic() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Pauses only a player that is playing; a missing player is skipped.
     */
    public void pauseMusic() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Builds a player through initialMusic when there is none, then starts it unless it is already
     * playing. MediaPlayer.create returns it prepared, so its prepared listener never starts it.
     */
    public void playMusic() {
        if (mediaPlayer == null) {
            initialMusic();
        }
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Exposes the rewarded ad to other code; it is null until onCreate has run initialAd.
     */
    public RewardedVideoAd getRewardedVideoAd() {
        return mRewardedVideoAd;
    }


    /**
     * A ready ad starts the add-coin shake, which keeps repeating through runnableAnim while the
     * ad stays loaded.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        if (vibrateAnimation != null)
            btnMainAddCoin.startAnimation(vibrateAnimation);
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * Closing the ad stops the shake and starts loading the next one.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        btnMainAddCoin.clearAnimation();
        loadRewardedVideoAd();
    }

    /**
     * Credits the reward and adds the amount to the number shown instead of recounting, so showing
     * 40 with a reward of 10 shows 50.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        btnMainAddCoin.clearAnimation();
        CoinEncrypt.addCoin(rewardItem.getAmount());
        int newCoin = Integer.parseInt(txtMainCoin.getText().toString()) + rewardItem.getAmount();
        txtMainCoin.setText(String.valueOf(newCoin));
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        try {
            // Retries the load 10 s later through handler, but only with a network and while not
            // paused; onDestroy removes any pending retry.
            if (NetworkHelper.isNetworkAvailable(HomeActivity.this) && !isPaused) {
                handler.postDelayed(runnable, 10000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldanor.brainbooster.main.HomeActivity");
        super.onStart();
    }
}
