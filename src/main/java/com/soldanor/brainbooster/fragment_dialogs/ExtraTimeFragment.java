package com.soldanor.brainbooster.fragment_dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldanor.brainbooster.R;

/**
 * Offers ten more seconds when a game is lost on time. The host game gets the answer through
 * OnDataPass. Its root is clickable, so the board behind it can't be played.
 */
public class ExtraTimeFragment extends Fragment implements View.OnClickListener {

    private OnDataPass dataPass;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        dataPass = (OnDataPass) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_extra_time, container, false);
        view.findViewById(R.id.btnExtraTimeYes).setOnClickListener(this);
        view.findViewById(R.id.btnExtraTimeNo).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        dataPass.onDataPass(v.getId() == R.id.btnExtraTimeYes);
    }

    @Override
    public void onDestroy() {
        getActivity().findViewById(R.id.fLayoutExtraTime).setVisibility(View.GONE);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dataPass = null;
    }

    /**
     * Implemented by the games: true takes the extra time, false ends the game.
     */
    public interface OnDataPass {
        void onDataPass(boolean hasReward);
    }
}
