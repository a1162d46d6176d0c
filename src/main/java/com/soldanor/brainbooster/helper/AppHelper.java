/*
 * Application subclass that runs once per process before any activity. It initializes the Mobile
 * Ads SDK, creates one interstitial ad and starts loading it, then opens the private preference
 * file that PrefsHelper, CoinEncrypt and ScoreEncrypt all reach through the static prefs field.
 */
package com.soldanor.brainbooster.helper;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.soldanor.brainbooster.R;

public class AppHelper extends Application {

    /**
     * Assigned only in onCreate and null until then, so every static helper that reads it depends
     * on the application having been created.
     */
    public static SharedPreferences prefs;
    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedVideoAd;

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, getString(R.string.ad_unit_app_id));
        initialAd();
        prefs = getSharedPreferences("brainBooster", MODE_PRIVATE);
    }

    public InterstitialAd getAd()
    {
        return mInterstitialAd;
    }

    private void initialAd()
    {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        newAdRequest();
    }


    /**
     * Loads a fresh request into the same InterstitialAd object; the null check covers a call made
     * before initialAd has run.
     */
    public void newAdRequest()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        if (mInterstitialAd != null) {
            mInterstitialAd.loadAd(adRequest);
        }
    }

}
