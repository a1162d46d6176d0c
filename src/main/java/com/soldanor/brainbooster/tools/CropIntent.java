package com.soldanor.brainbooster.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Builds the Intent that opens CropImageActivity: the image file as data, the output file as
 * EXTRA_OUTPUT and the aspect as aspectX and aspectY.
 */
public class CropIntent {

    private String imagePath;
    private String outputPath;
    private boolean fixCrop;
    private int aspectX, aspectY;
    private int maxOutputX, maxOutputY;

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setFIX_CROP() {
        fixCrop = true;
    }

    public void setAspect(int x, int y) {
        aspectX = x;
        aspectY = y;
    }

    public void setMaxOutputSize(int x, int y) {
        maxOutputX = x;
        maxOutputY = y;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, CropImageActivity.class);
        intent.setData(Uri.fromFile(new File(imagePath)));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputPath)));
        intent.putExtra("fixCrop", fixCrop);
        // An aspect of 0 means none was set, so the crop stays free.
        if (aspectX > 0 && aspectY > 0) {
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
        }
        if (maxOutputX > 0 && maxOutputY > 0) {
            intent.putExtra("outputX", maxOutputX);
            intent.putExtra("outputY", maxOutputY);
        }
        return intent;
    }
}
