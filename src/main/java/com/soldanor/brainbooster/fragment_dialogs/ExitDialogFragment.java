package com.soldanor.brainbooster.fragment_dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldanor.brainbooster.R;

/**
 * Asks before leaving home: yes finishes the activity, no closes the dialog.
 */
public class ExitDialogFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exit_dialog, container, false);
        view.findViewById(R.id.btnExitYes).setOnClickListener(this);
        view.findViewById(R.id.btnExitNo).setOnClickListener(this);
        getActivity().findViewById(R.id.fLayoutMainDialog).setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnExitYes) {
            getActivity().finish();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroyView() {
        getActivity().findViewById(R.id.fLayoutMainDialog).setVisibility(View.GONE);
        super.onDestroyView();
    }
}
