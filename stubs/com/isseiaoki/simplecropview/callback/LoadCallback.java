// Stand-in for SimpleCropView's LoadCallback: told whether CropImageView.startLoad read the image.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {

    void onSuccess();

    void onError();
}
