package com.soldanor.brainbooster.fragment_dialogs;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldanor.brainbooster.R;

/**
 * A dialog in home's fLayoutMainDialog: the container shows while the dialog's view lives, and
 * the dialog's buttons report to onClick.
 */
abstract class HomeDialogFragment extends Fragment implements View.OnClickListener {

    View inflateDialog(LayoutInflater inflater, ViewGroup container, int layout, int... buttons) {
        View view = inflater.inflate(layout, container, false);
        for (int button : buttons) {
            view.findViewById(button).setOnClickListener(this);
        }
        getActivity().findViewById(R.id.fLayoutMainDialog).setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onDestroyView() {
        getActivity().findViewById(R.id.fLayoutMainDialog).setVisibility(View.GONE);
        super.onDestroyView();
    }
}
