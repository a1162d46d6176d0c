/*
 * Robolectric tests of CropImageActivity fed a generated JPEG. The intent's data gives the picture
 * to load, and the optional MediaStore.EXTRA_OUTPUT names where the result is written. One test
 * rotates, then confirms, and reads back the written file's size to see that width and height
 * swapped. The other starts with no extras and expects the picture to load and confirming to
 * return RESULT_OK. picture() writes the input anew each time under the same name in the app's
 * files folder.
 */
package com.soldanor.brainbooster.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.soldanor.brainbooster.Host;
import com.soldanor.brainbooster.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** A 300x200 JPEG in the app's files. */
    private static File picture() throws Exception {
        File in = new File(RuntimeEnvironment.getApplication().getFilesDir(), "in.jpg");
        FileOutputStream stream = new FileOutputStream(in);
        try {
            // A new ARGB_8888 bitmap has no drawn content. Quality 90 JPEG keeps its 300x200 size,
            // which is all the tests check. The finally block closes the stream even if compress
            // throws.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } finally {
            stream.close();
        }
        return in;
    }

    @Test
    public void rotateTurnsPictureBeforeCrop() throws Exception {
        File in = picture();
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out.jpg");
        // No aspect: the crop stays FREE and keeps the whole (turned) picture.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .setData(Uri.fromFile(in)).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        Host.idle(100);

        // One rotate click runs right before OK with no idle between, so the quarter turn must
        // already apply when the crop is saved.
        crop.findViewById(R.id.imgCropRotate).performClick();
        crop.findViewById(R.id.imgCropOk).performClick();
        Host.idle(100);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile loads no pixels and returns null, leaving the width
        // and height in options.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getPath(), options);
        System.out.println("Crop: turned output " + options.outWidth + "x" + options.outHeight);
        // The 300x200 input, turned once, must come out 200 wide and 300 high.
        assertEquals(200, options.outWidth);
        assertEquals(300, options.outHeight);
    }

    @Test
    public void dataWithoutExtrasLoadsPicture() throws Exception {
        File in = picture();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .setData(Uri.fromFile(in));
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        Host.idle(100);
        // Without an output extra the activity still stays open and shows the picture.
        assertFalse(crop.isFinishing());
        assertNotNull(((ImageView) crop.findViewById(R.id.imgCrop)).getDrawable());
        crop.findViewById(R.id.imgCropOk).performClick();
        Host.idle(100);
        // Confirming returns RESULT_OK even when no EXTRA_OUTPUT was given.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
    }
}
