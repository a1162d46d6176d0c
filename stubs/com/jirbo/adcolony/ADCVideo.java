// Stand-in for the AdColony SDK's ADCVideo full-screen ad activity: no ad is played here; it shows
// an empty FrameLayout and otherwise behaves as a plain Activity.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ADCVideo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
