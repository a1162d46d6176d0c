/*
 * Sells a heart from home's dialog container. The view shows the price, and a click takes
 * Games.COIN_ADD_HEART coins through CoinEncrypt and adds one heart through PrefsHelper. It then
 * has home refresh its info and pops the dialog off the back stack.
 */
package com.soldanor.brainbooster.fragment_dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.helper.CoinEncrypt;
import com.soldanor.brainbooster.helper.Games;
import com.soldanor.brainbooster.helper.PrefsHelper;
import com.soldanor.brainbooster.main.HomeActivity;

/**
 * Sells one heart for Games.COIN_ADD_HEART coins, in home's dialog container.
 */
public class AddHeartDialog extends HomeDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateDialog(inflater, container, R.layout.fragment_add_heart, R.id.btnAddHeartBuy);
        ((TextView) view.findViewById(R.id.txtAddHeartPrice)).setText(getString(R.string.add_heart_price, Games.COIN_ADD_HEART));
        return view;
    }

    @Override
    public void onClick(View v) {
        int coin = CoinEncrypt.getCoin();
        // With fewer coins than the price nothing changes and the dialog stays open. Exactly the
        // price is enough and leaves 0 coins.
        if (coin < Games.COIN_ADD_HEART) {
            Toast.makeText(getActivity(), R.string.not_enough_coins, Toast.LENGTH_SHORT).show();
            return;
        }
        CoinEncrypt.setCoin(coin - Games.COIN_ADD_HEART);
        PrefsHelper.setHeart(PrefsHelper.getHeart() + 1);
        HomeActivity home = (HomeActivity) getActivity();
        // The count is read after the increment, so going from 4 to 5 hearts stops home's timer,
        // and so does any count above 5.
        if (PrefsHelper.getHeart() >= 5) {
            home.stopTimer();
        }
        home.initialInfo();
        home.getSupportFragmentManager().popBackStack();
    }
}
