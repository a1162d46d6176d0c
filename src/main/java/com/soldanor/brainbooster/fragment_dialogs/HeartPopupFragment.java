package com.soldanor.brainbooster.fragment_dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldanor.brainbooster.R;

/**
 * Tells that no heart is left and offers AddHeartDialog in its place.
 */
public class HeartPopupFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_heart_popup, container, false);
        view.findViewById(R.id.btnHeartPopupAddHeart).setOnClickListener(this);
        getActivity().findViewById(R.id.fLayoutMainDialog).setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onClick(View v) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fLayoutMainDialog, new AddHeartDialog()).addToBackStack("AddHeart").commit();
    }

    @Override
    public void onDestroyView() {
        getActivity().findViewById(R.id.fLayoutMainDialog).setVisibility(View.GONE);
        super.onDestroyView();
    }
}
