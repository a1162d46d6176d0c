/*
 * Inflates the exit dialog and tells its two buttons apart by view id in a single onClick.
 */
package com.soldanor.brainbooster.fragment_dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldanor.brainbooster.R;

/**
 * Asks before leaving home: yes finishes the activity, no closes the dialog.
 */
public class ExitDialogFragment extends HomeDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both ids are passed so that inflateDialog wires each button to this fragment and makes
        // the dialog container visible.
        return inflateDialog(inflater, container, R.layout.fragment_exit_dialog, R.id.btnExitYes, R.id.btnExitNo);
    }

    @Override
    public void onClick(View v) {
        // Any id other than the yes button's, the no button included, takes the pop path.
        if (v.getId() == R.id.btnExitYes) {
            getActivity().finish();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
