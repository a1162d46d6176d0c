/*
 * Inflates the no-hearts popup with one button, which swaps this popup for AddHeartDialog in the
 * same container.
 */
package com.soldanor.brainbooster.fragment_dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldanor.brainbooster.R;

/**
 * Tells that no heart is left and offers AddHeartDialog in its place.
 */
public class HeartPopupFragment extends HomeDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateDialog(inflater, container, R.layout.fragment_heart_popup, R.id.btnHeartPopupAddHeart);
    }

    @Override
    public void onClick(View v) {
        // The pop is queued before the replace and runs first. Its transaction is undone, and the
        // heart dialog then takes the container with its own "AddHeart" back-stack entry.
        getActivity().getSupportFragmentManager().popBackStack();
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fLayoutMainDialog, new AddHeartDialog()).addToBackStack("AddHeart").commit();
    }
}
