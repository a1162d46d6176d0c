/*
 * Shows an info panel inside the host activity's settings frame, hiding the activity's title bar
 * while it is open and restoring it when the fragment is destroyed. onAttach loads a bold typeface
 * from assets before onCreateView inflates the layout and wires two profile images, so the font is
 * ready when inflateView applies it. Each image shrinks while pressed, through onTouch, and on
 * click opens a LinkedIn profile through an ACTION_VIEW intent, with a Snackbar if no app can take
 * it. onDestroy re-enables the activity's info button and removes whatever fragment sits in the
 * settings frame.
 */
package com.soldanor.brainbooster.fragment_dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldanor.brainbooster.R;

public class InfoFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Root of the inflated layout, kept so inflateView can look up its children and openLinkedin
     * can anchor its Snackbar.
     */
    private View view;
    private ImageView imgLinkedinH, imgLinkedinF;
    private Typeface calibri;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_info, container, false);
        ((ViewGroup) getActivity().findViewById(R.id.cLayoutMainTitleBar)).setVisibility(View.GONE);
        ((ViewGroup) getActivity().findViewById(R.id.fLayoutMainSettings)).setVisibility(View.VISIBLE);

        // Must follow the inflate above, since it searches the view field.
        inflateView();

        return view;
    }

    private void inflateView() {
        imgLinkedinH = (ImageView) view.findViewById(R.id.imgInfoLinkedin1);
        imgLinkedinH.setOnClickListener(this);
        // Both listeners are set on each image: onTouch only animates and returns false, so the
        // tap still reaches onClick.
        imgLinkedinH.setOnTouchListener(this);
        imgLinkedinF = (ImageView) view.findViewById(R.id.imgInfoLinkedin2);
        imgLinkedinF.setOnClickListener(this);
        imgLinkedinF.setOnTouchListener(this);

        TextView txtSlogan = (TextView) view.findViewById(R.id.txtInfoSlogan);
        txtSlogan.setTypeface(calibri);
        TextView txtName1 = (TextView) view.findViewById(R.id.txtInfoName1);
        txtName1.setTypeface(calibri);
        TextView txtName2 = (TextView) view.findViewById(R.id.txtInfoName2);
        txtName2.setTypeface(calibri);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so calibri is already set when inflateView gives it
        // to the three text views.
        calibri = Typeface.createFromAsset(getActivity().getResources().getAssets(), "fonts/Calibri_Bold.ttf");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgInfoLinkedin1:
                // Each image id maps to its own profile URL; any other id falls to the default and
                // does nothing.
                openLinkedin("https://www.linkedin.com/in/example-member-1");
                break;

            case R.id.imgInfoLinkedin2:
                openLinkedin("https://www.linkedin.com/in/example-member-2");
                break;

            default:
                break;
        }
    }

    private void openLinkedin(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // If no installed app accepts ACTION_VIEW for this URI, startActivity throws
            // ActivityNotFoundException, and the user sees a short Snackbar instead.
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(view, "Default browser not found!", Snackbar.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.imgInfoLinkedin1 || v.getId() == R.id.imgInfoLinkedin2) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // ACTION_DOWN scales the image to 80% over 10 ms and ACTION_UP scales it back to
                // 100%, giving a press effect.
                v.animate().scaleX(0.8f).scaleY(0.8f).setDuration(10).setInterpolator(new LinearInterpolator()).start();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(10).setInterpolator(new LinearInterpolator()).start();
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still runs
        // and onClick fires.
        return false;
    }

    @Override
    public void onDestroy() {
        // Undoes the screen state of onCreateView: the info button is enabled with the bottomView
        // color, the title bar is shown again and the settings frame hidden.
        ImageView imgInfo = (ImageView) getActivity().findViewById(R.id.imgMainInfo);
        imgInfo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bottomView));
        imgInfo.setEnabled(true);
        ((ViewGroup) getActivity().findViewById(R.id.cLayoutMainTitleBar)).setVisibility(View.VISIBLE);
        ((ViewGroup) getActivity().findViewById(R.id.fLayoutMainSettings)).setVisibility(View.GONE);
        try {
            // Removes, then detaches, the fragment found in the settings frame, each in its own
            // transaction; any exception here is printed and ignored so super.onDestroy still
            // runs.
            getActivity().getSupportFragmentManager().beginTransaction().remove(getActivity()
                    .getSupportFragmentManager().findFragmentById(R.id.fLayoutMainSettings)).commit();
            getActivity().getSupportFragmentManager().beginTransaction().detach(getActivity()
                    .getSupportFragmentManager().findFragmentById(R.id.fLayoutMainSettings)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
