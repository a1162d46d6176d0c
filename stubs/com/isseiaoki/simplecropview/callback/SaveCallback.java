// Stand-in for SimpleCropView's SaveCallback: gets the Uri CropImageView.startCrop saved the crop
// to, or an error.
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {

    void onSuccess(Uri outputUri);

    void onError();
}
