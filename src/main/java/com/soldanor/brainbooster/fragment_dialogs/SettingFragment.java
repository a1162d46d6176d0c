/*
 * Shows a settings panel in the host activity's settings frame, hiding the title bar while it is
 * open. Three switches for sound, music and vibration are seeded from PrefsHelper and write back
 * through onCheckedChanged, with the music switch also starting or pausing playback in
 * HomeActivity. A tappable frame toggles auto sign-in, kept in the signin field, saved to
 * PrefsHelper and shown by an image's visibility through checkSignin. onDestroy restores the
 * activity's settings button and title bar and removes the fragment from the frame.
 */
package com.soldanor.brainbooster.fragment_dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.helper.PrefsHelper;
import com.soldanor.brainbooster.main.HomeActivity;
import com.suke.widget.SwitchButton;

public class SettingFragment extends Fragment implements SwitchButton.OnCheckedChangeListener, View.OnClickListener {

    private View view;
    private Typeface typeCalibri;
    private SwitchButton switchMusic;
    private SwitchButton switchSound;
    private SwitchButton switchVibrate;
    /**
     * In-memory copy of the auto sign-in preference; onClick flips it and checkSignin mirrors it
     * on screen.
     */
    private boolean signin;
    private AppCompatImageView imgAutoSignin;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        view = inflater.inflate(R.layout.fragment_setting, container, false);
        ((ViewGroup) getActivity().findViewById(R.id.cLayoutMainTitleBar)).setVisibility(View.GONE);
        ((ViewGroup) getActivity().findViewById(R.id.fLayoutMainSettings)).setVisibility(View.VISIBLE);

        // Runs after onAttach has set typeCalibri, so the text views receive the loaded font.
        inflateView();
        return view;
    }

    private void inflateView() {
        TextView txtVibrate = (TextView) view.findViewById(R.id.txtSettingsVibrate);
        txtVibrate.setTypeface(typeCalibri);
        txtVibrate.getWidth();
        TextView txtSound = (TextView) view.findViewById(R.id.txtSettingsSound);
        txtSound.setTypeface(typeCalibri);
        TextView txtMusic = (TextView) view.findViewById(R.id.txtSettingsMusic);
        txtMusic.setTypeface(typeCalibri);

        switchSound = (SwitchButton) view.findViewById(R.id.switchSound);
        switchSound.setOnCheckedChangeListener(this);
        switchSound.setChecked(PrefsHelper.isSoundEnabled());
        switchMusic = (SwitchButton) view.findViewById(R.id.switchMusic);
        switchMusic.setOnCheckedChangeListener(this);
        switchMusic.setChecked(PrefsHelper.isMusicEnabled());
        switchVibrate = (SwitchButton) view.findViewById(R.id.switchVibrate);
        switchVibrate.setOnCheckedChangeListener(this);
        switchVibrate.setChecked(PrefsHelper.isVibrateEnabled());

        ((ViewGroup) view.findViewById(R.id.frameSettingSignin)).setOnClickListener(this);
        imgAutoSignin = (AppCompatImageView) view.findViewById(R.id.imgSettingsAutoSignin);
        // Read from PrefsHelper once here; after that the field, not the stored preference, drives
        // the image.
        signin = PrefsHelper.isAutoSigninEnabled();
        checkSignin();

        TextView txtSignin = (TextView) view.findViewById(R.id.txtSettingsSignin);
        txtSignin.setTypeface(typeCalibri);
    }

    /**
     * VISIBLE means auto sign-in is on; GONE hides the image and also frees its layout space.
     */
    private void checkSignin() {
        if (signin)
            imgAutoSignin.setVisibility(View.VISIBLE);
        else
            imgAutoSignin.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Loaded here because onAttach precedes onCreateView, where inflateView needs the
        // typeface.
        typeCalibri = Typeface.createFromAsset(context.getAssets(), "fonts/Calibri_Bold.ttf");
    }

    @Override
    public void onDestroy() {
        // Undoes the screen state of onCreateView: the settings button is enabled with the
        // bottomView color, the title bar is shown and the settings frame hidden.
        ImageView imgSettings = (ImageView) getActivity().findViewById(R.id.imgMainSettings);
        imgSettings.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bottomView));
        imgSettings.setEnabled(true);
        ((ViewGroup) getActivity().findViewById(R.id.cLayoutMainTitleBar)).setVisibility(View.VISIBLE);
        ((ViewGroup) getActivity().findViewById(R.id.fLayoutMainSettings)).setVisibility(View.GONE);
        try {
            // Removes, then detaches, the fragment in the settings frame in two separate
            // transactions; any exception is printed and ignored so super.onDestroy still runs.
            getActivity().getSupportFragmentManager().beginTransaction().remove(getActivity()
                    .getSupportFragmentManager().findFragmentById(R.id.fLayoutMainSettings)).commit();
            getActivity().getSupportFragmentManager().beginTransaction().detach(getActivity()
                    .getSupportFragmentManager().findFragmentById(R.id.fLayoutMainSettings)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * settings switch on-off
     */
    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {

        // The parameter view is the switch that changed and shadows the view field; each switch id
        // saves its own preference.
        switch (view.getId()) {

            case R.id.switchVibrate:
                PrefsHelper.setVibrateEnabled(isChecked);
                break;

            case R.id.switchSound:
                PrefsHelper.setSoundEnabled(isChecked);
                break;

            case R.id.switchMusic:
                PrefsHelper.setMusicEnabled(isChecked);
                // Music also takes effect at once: on calls playMusic, off calls pauseMusic,
                // through a cast that throws ClassCastException if the host activity is not a
                // HomeActivity.
                if (isChecked)
                    ((HomeActivity) getActivity()).playMusic();
                else
                    ((HomeActivity) getActivity()).pauseMusic();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.frameSettingSignin) {
            // Example: with signin true, one tap sets it false, saves false and hides the image; a
            // second tap restores true and shows it again.
            signin = !signin;
            PrefsHelper.setAutoSigninEnabled(signin);
            checkSignin();
        }
    }
}
