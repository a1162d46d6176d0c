/*
 * A broadcast receiver whose onReceive ignores the context and intent it is given.
 */
package com.soldanor.brainbooster.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastNetworkChange extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
