/*
 * Shows the add-coin dialog with a single watch button; a click plays the rewarded video that home
 * holds, once it has loaded. When no video is ready, the player gets a short toast and home is
 * asked to load one, so a later click can play it.
 */
package com.soldanor.brainbooster.fragment_dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.main.HomeActivity;

/**
 * Offers coins for a rewarded video. Home's RewardedVideoAdListener adds the reward.
 */
public class AddCoinDialogFragment extends HomeDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateDialog(inflater, container, R.layout.fragment_add_coin, R.id.btnAddCoinWatch);
    }

    @Override
    public void onClick(View v) {
        HomeActivity home = (HomeActivity) getActivity();
        RewardedVideoAd rewardedVideoAd = home.getRewardedVideoAd();
        // A null ad and an unloaded ad take the same path: a toast, then a fresh load request.
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        } else {
            Toast.makeText(home, R.string.no_video_ready, Toast.LENGTH_SHORT).show();
            home.loadRewardedVideoAd();
        }
    }
}
