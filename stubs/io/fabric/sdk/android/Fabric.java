// Stand-in for Fabric's Fabric entry point: nothing is started or reported; with() ignores the
// kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
