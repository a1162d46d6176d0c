// Stand-in for the Google Mobile Ads SDK's AdListener: callbacks with empty default bodies.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
