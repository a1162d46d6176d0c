// Stand-in for SimpleCropView's CropCallback: gets the cropped bitmap from
// CropImageView.startCrop, or an error.
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {

    void onSuccess(Bitmap cropped);

    void onError();
}
