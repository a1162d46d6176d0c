/*
 * Shows the guide screen for one game, picked by the name of a GameItems constant passed in the
 * arguments: its picture, title, description and coin reward. Fonts are loaded in onAttach so they
 * exist when onCreateView applies them and then fills the views through bindDataToView. Tapping
 * the play button checks the heart count in PrefsHelper and starts the activity for that game,
 * while touches on the same button only drive its press animation. onResume pops the back stack
 * when hearts run out or the return-home flag is set, and onDestroy shows the host's game list and
 * title bar again and hides the fragment container.
 */
package com.soldanor.brainbooster.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.games.ArrowMemoryActivity;
import com.soldanor.brainbooster.games.CalculateActivity;
import com.soldanor.brainbooster.games.CircleMemoryActivity;
import com.soldanor.brainbooster.games.ColorPickActivity;
import com.soldanor.brainbooster.games.ColorSpeedActivity;
import com.soldanor.brainbooster.games.FourPlusActivity;
import com.soldanor.brainbooster.games.MatchMemoryActivity;
import com.soldanor.brainbooster.games.MoreColorActivity;
import com.soldanor.brainbooster.games.NumberFlowActivity;
import com.soldanor.brainbooster.games.SoundMemoryActivity;
import com.soldanor.brainbooster.helper.AnimationHelper;
import com.soldanor.brainbooster.helper.GameItems;
import com.soldanor.brainbooster.helper.Games;
import com.soldanor.brainbooster.helper.PrefsHelper;
import com.squareup.picasso.Picasso;

/**
 * Acts as both touch and click listener of the play button: touch drives the press animation and
 * click starts the game.
 */
public class GameGuideFragment extends Fragment implements View.OnTouchListener, View.OnClickListener {
    // the fragment initialization parameters.
    private static final String ARG_GAME = "game";

    //Views
    private ViewGroup frameGuidePlay;
    private TextView txtGuideTitle;
    private TextView txtGuideDesc;
    private TextView txtGuideCoin;
    private ImageView imgGuide;

    //Variables
    private String gameName;
    /**
     * Both typefaces are created in onAttach, which runs before onCreateView, so they are set by
     * the time the title and description use them.
     */
    private Typeface typefaceCalibri, typefaceMaturasc;


    /**
     * Host activity cast in onAttach; onDetach sets it back to null, so onButtonPressed does
     * nothing while detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this no-argument constructor, so all input has to
     * travel in the arguments bundle.
     */
    public GameGuideFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param game fragment initialization parameter.
     * @return A new instance of fragment GameGuideFragment.
     */

    public static GameGuideFragment newInstance(String game) {
        // The game name goes into the arguments bundle rather than a field, so it survives the
        // fragment being recreated by the system.
        GameGuideFragment fragment = new GameGuideFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GAME, game);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments gameName stays null, and GameItems.valueOf(null) then throws a
        // NullPointerException in bindDataToView, so instances must come from newInstance.
        if (getArguments() != null) {
            gameName = getArguments().getString(ARG_GAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View mainView = inflater.inflate(R.layout.fragment_game_guide, container, false);
        //region Inflating views
        frameGuidePlay = (ViewGroup) mainView.findViewById(R.id.frameGuideButton);
        frameGuidePlay.setOnClickListener(this);
        // The touch listener returns false, so the button still gets the click that reaches
        // onClick.
        frameGuidePlay.setOnTouchListener(this);
        txtGuideTitle = (TextView) mainView.findViewById(R.id.txtGuideTitle);
        txtGuideDesc = (TextView) mainView.findViewById(R.id.txtGuideDesc);
        txtGuideCoin = (TextView) mainView.findViewById(R.id.txtGuideCoin);
        imgGuide = (ImageView) mainView.findViewById(R.id.imgGuide);

        //endregion

        //region Setting font
        txtGuideTitle.setTypeface(typefaceMaturasc);
        // The coin text keeps its layout font; only the title and description get the loaded
        // typefaces.
        txtGuideDesc.setTypeface(typefaceCalibri);
        //endregion

        bindDataToView();

        return mainView;
    }

    @Override
    public void onClick(View v) {
        // A heart count of zero or less blocks every game and shows a toast instead; the same
        // check in onResume sends the user back.
        if (PrefsHelper.getHeart() <= 0) {
            Toast.makeText(getActivity(), "Sorry, you don't have any heart to play the game!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (v.getId() == R.id.frameGuideButton) {
            // The name must match a GameItems constant exactly, or valueOf throws
            // IllegalArgumentException; a constant without a case here starts nothing.
            switch (GameItems.valueOf(gameName)) {
                case SOUND_MEMORY:
                    startActivity(new Intent(getActivity(), SoundMemoryActivity.class));
                    break;
                case FOUR_PLUS:
                    startActivity(new Intent(getActivity(), FourPlusActivity.class));
                    break;
                case ARROW_MEMORY:
                    startActivity(new Intent(getActivity(), ArrowMemoryActivity.class));
                    break;
                case CIRCLE_MEMORY:
                    startActivity(new Intent(getActivity(), CircleMemoryActivity.class));
                    break;
                case MORE_COLORS:
                    startActivity(new Intent(getActivity(), MoreColorActivity.class));
                    break;
                case MATCH_MEMORY:
                    startActivity(new Intent(getActivity(), MatchMemoryActivity.class));
                    break;
                case NUMBERS:
                    startActivity(new Intent(getActivity(), NumberFlowActivity.class));
                    break;
                case COLOR_PICK:
                    startActivity(new Intent(getActivity(), ColorPickActivity.class));
                    break;
                case CALCULATE:
                    startActivity(new Intent(getActivity(), CalculateActivity.class));
                    break;
                case COLOR_SPEED:
                    startActivity(new Intent(getActivity(), ColorSpeedActivity.class));
                    break;
            }
        }

    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Press shrinks the button and release restores it, and each direction has its own
        // AnimationHelper call.
        if (view.getId() == R.id.frameGuideButton) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                AnimationHelper.downButtonSmall(frameGuidePlay);
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) AnimationHelper.upButton(frameGuidePlay);
        }
        // Returning false leaves the event unconsumed, so the view's normal click handling still
        // runs after ACTION_UP.
        return false;

    }

    /**
     * Runs once from onCreateView after all views are found; each case sets the image through
     * Picasso and the three texts from resources.
     */
    private void bindDataToView() {
        // The reward is shown as "+" and the number, e.g. 7 becomes "+7". Each game's coin value
        // comes from its Games constant.
        switch (GameItems.valueOf(gameName)) {
            case SOUND_MEMORY:
                Picasso.with(getActivity()).load(R.drawable.guide_sound_memory).into(imgGuide);
                txtGuideTitle.setText(R.string.sound_memory);
                txtGuideDesc.setText(R.string.guide_sound_memory_desc);
                txtGuideCoin.setText("+".concat(String.valueOf(Games.COIN_SOUND_MEMORY)));
                break;
            case FOUR_PLUS:
                Picasso.with(getActivity()).load(R.drawable.guide_four_plus).into(imgGuide);
                txtGuideTitle.setText(R.string.four_plus);
                txtGuideDesc.setText(R.string.guide_four_plus_desc);
                txtGuideCoin.setText("+".concat(String.valueOf(Games.COIN_FOUR_PLUS)));
                break;
            case ARROW_MEMORY:
                Picasso.with(getActivity()).load(R.drawable.guide_arrow_memory).into(imgGuide);
                txtGuideTitle.setText(R.string.arrow_memory);
                txtGuideDesc.setText(R.string.guide_arrow_memory_desc);
                txtGuideCoin.setText("+".concat(String.valueOf(Games.COIN_ARROW_MEMORY)));
                break;
            case CIRCLE_MEMORY:
                Picasso.with(getActivity()).load(R.drawable.guide_circle_memory).into(imgGuide);
                txtGuideTitle.setText(R.string.circle_memory);
                txtGuideDesc.setText(R.string.guide_circle_memory_desc);
                txtGuideCoin.setText("+".concat(String.valueOf(Games.COIN_CIRCLE_MEMORY)));
                break;
            case MORE_COLORS:
                Picasso.with(getActivity()).load(R.drawable.guide_more_colors).into(imgGuide);
                txtGuideTitle.setText(R.string.more_colors);
                txtGuideDesc.setText(R.string.guide_more_colors_desc);
                txtGuideCoin.setText("+".concat(String.valueOf(Games.COIN_MORE_COLOR)));
                break;
            case MATCH_MEMORY:
                Picasso.with(getActivity()).load(R.drawable.ic_match_memory).into(imgGuide);
                txtGuideTitle.setText(R.string.match_memory);
                txtGuideDesc.setText(R.string.guide_match_memory_desc);
                txtGuideCoin.setText("+".concat(String.valueOf(Games.COIN_MATCH_MEMORY)));
                break;
            case NUMBERS:
                Picasso.with(getActivity()).load(R.drawable.guide_numbers).into(imgGuide);
                txtGuideTitle.setText(R.string.number_flow);
                txtGuideDesc.setText(R.string.guide_number_flow_desc);
                txtGuideCoin.setText("+".concat(String.valueOf(Games.COIN_NUMBERS)));
                break;
            case COLOR_PICK:
                Picasso.with(getActivity()).load(R.drawable.guide_color_pick).into(imgGuide);
                txtGuideTitle.setText(R.string.color_pick);
                txtGuideDesc.setText(R.string.guide_color_pick_desc);
                txtGuideCoin.setText("+".concat(String.valueOf(Games.COIN_COLOR_PICK)));
                break;
            case CALCULATE:
                Picasso.with(getActivity()).load(R.drawable.guide_calculate).into(imgGuide);
                txtGuideTitle.setText(R.string.calculate);
                txtGuideDesc.setText(R.string.guide_calculate_desc);
                txtGuideCoin.setText("+".concat(String.valueOf(Games.COIN_CALCULATE)));
                break;
            case COLOR_SPEED:
                Picasso.with(getActivity()).load(R.drawable.guide_color_speed).into(imgGuide);
                txtGuideTitle.setText(R.string.color_speed);
                txtGuideDesc.setText(R.string.guide_color_speed_desc);
                txtGuideCoin.setText("+".concat(String.valueOf(Games.COIN_COLOR_SPEED)));
                break;
        }
    }

    /**
     * Passes the uri to the host through the listener; after onDetach the null check turns this
     * into a no-op.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paths are relative to the app's assets folder; both fonts are loaded again on every
        // attach.
        typefaceCalibri = Typeface.createFromAsset(context.getAssets(), "fonts/Calibri_Bold.ttf");
        typefaceMaturasc = Typeface.createFromAsset(context.getAssets(), "fonts/maturasc.ttf");
        // The host must implement OnFragmentInteractionListener; otherwise attaching throws a
        // RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs when a started game activity closes, so this is where running out of
        // hearts or a return-home request takes effect.
        if (PrefsHelper.getHeart() <= 0 || PrefsHelper.getReturnHome()) {
            // The flag is cleared before popping, so one request causes one pop and the next
            // resume leaves the fragment alone.
            PrefsHelper.setReturnHome(false);
            // Pops only when the back stack has an entry.
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
                getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        // These three ids must exist in the host activity's layout, since each result is used
        // without a null check.
        ViewGroup mainLayout = (ViewGroup) getActivity().findViewById(R.id.cLayoutMainTitleBar);
        ViewGroup mainFragment = (ViewGroup) getActivity().findViewById(R.id.fLayoutMainFragment);
        RecyclerView gameListView = (RecyclerView) getActivity().findViewById(R.id.recyclerGameList);
        gameListView.setVisibility(View.VISIBLE);
        gameListView.setEnabled(true);
        mainLayout.setVisibility(View.VISIBLE);
        // Restores the list screen: the game list is visible and enabled, the title bar is visible
        // and the fragment container is gone.
        mainFragment.setVisibility(View.GONE);
        // Removes and then detaches whatever fragment is in the container, each in its own
        // transaction.
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.fLayoutMainFragment)).commit();
            getActivity().getSupportFragmentManager().beginTransaction().detach(getActivity().getSupportFragmentManager().findFragmentById(R.id.fLayoutMainFragment)).commit();
        } catch (Exception e) {
            // Any exception from the transactions is printed and ignored, so super.onDestroy below
            // still runs.
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Contract the host activity must implement, checked in onAttach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
