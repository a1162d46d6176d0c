// Stand-in for SimpleCropView's Utils: ensureUriPermission returns the picked document's Uri,
// first trying to keep the read/write grant the picker result carries (failures are ignored).
package com.isseiaoki.simplecropview.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utils {

    private Utils() {
    }

    public static Uri ensureUriPermission(Context context, Intent intent) {
        if (intent == null) {
            return null;
        }
        Uri uri = intent.getData();
        int flags = intent.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (uri != null && flags != 0) {
            try {
                context.getContentResolver().takePersistableUriPermission(uri, flags);
            } catch (RuntimeException e) {
                // Not a persistable grant: the Uri is still returned for a one-off read.
            }
        }
        return uri;
    }
}
