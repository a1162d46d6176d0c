// Stand-in for the Google Mobile Ads SDK's AdView: no ad network here, so it is an empty view that
// never shows a banner. Usable from XML layouts.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing is loaded: there is no ad network, and the app sets no listener on banners. */
    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
