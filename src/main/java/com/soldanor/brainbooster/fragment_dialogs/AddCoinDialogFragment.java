package com.soldanor.brainbooster.fragment_dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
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
public class AddCoinDialogFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_coin, container, false);
        view.findViewById(R.id.btnAddCoinWatch).setOnClickListener(this);
        getActivity().findViewById(R.id.fLayoutMainDialog).setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onClick(View v) {
        HomeActivity home = (HomeActivity) getActivity();
        RewardedVideoAd rewardedVideoAd = home.getRewardedVideoAd();
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        } else {
            Toast.makeText(home, R.string.no_video_ready, Toast.LENGTH_SHORT).show();
            home.loadRewardedVideoAd();
        }
    }

    @Override
    public void onDestroyView() {
        getActivity().findViewById(R.id.fLayoutMainDialog).setVisibility(View.GONE);
        super.onDestroyView();
    }
}
