/*
 * Drives the avatar flow of HomeActivity. A tap on the avatar opens a bottom sheet. Gallery picks
 * a picture, which is decoded and turned upright on a background thread into avatarT.jpg.
 * CropImageActivity then crops it into a square avatar.jpg, which Picasso shows. The helpers write
 * a turned JPEG, read picture sizes, open the gallery, wait for Picasso and answer permission
 * requests. The tests cover a full successful pick, a missing camera, a refused and then granted
 * permission, a cancelled pick, an unreadable file, and the camera asking for write permission.
 */
package com.soldanor.brainbooster.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.soldanor.brainbooster.Host;
import com.soldanor.brainbooster.R;
import com.soldanor.brainbooster.tools.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

    private Application app;

    @Before
    public void setUp() {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /** Writes a real 300x200 JPEG, as a camera would store a portrait: turned, with EXIF 90. */
    private static File writePicture(File file) throws Exception {
        // 300 wide and 200 high. With EXIF orientation 90 the upright picture is 200x300.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        try {
            // compress returns false when it cannot write the JPEG, so a bad file fails here
            // rather than later.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        } finally {
            out.close();
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // Writes the orientation tag into the file that was just saved.
        exif.saveAttributes();
        return file;
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the width and height, without decoding the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    /** Opens the bottom sheet from the avatar and taps Gallery. */
    private void tapGallery(HomeActivity home) {
        home.findViewById(R.id.imgMainAvatar).performClick();
        BottomSheetDialog sheet = ReflectionHelpers.getField(home, "cameraBottomSheet");
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.linGalleryBottomSheet).performClick();
        // Tapping Gallery closes the sheet.
        assertFalse(sheet.isShowing());
    }

    private static Drawable waitForPicasso(ImageView image) throws Exception {
        Drawable d = image.getDrawable();
        // Picasso loads on its own threads, so each try sleeps in real time as well as idling the
        // looper. It gives up after 100 tries.
        for (int i = 0; i < 100 && !isPicasso(d); i++) {
            Host.idle(50);
            Thread.sleep(20);
            d = image.getDrawable();
        }
        return d;
    }

    private static boolean isPicasso(Drawable d) {
        // Matched by simple class name, so the test needs no Picasso type.
        return d != null && d.getClass().getSimpleName().equals("PicassoDrawable");
    }

    /** Answers the pending permission request the way the platform's permission screen does. */
    private static void answerPermission(HomeActivity home, int answer) {
        // The pending permission request is taken as the last activity started for a result, then
        // answered with the platform's extras naming READ_EXTERNAL_STORAGE and the chosen result.
        Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer}));
    }

    @Test
    public void pickedPictureEndsAsSquareRoundAvatar() throws Exception {
        // Reading is already granted, so Gallery goes straight to the pick.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picked = writePicture(new File(app.getCacheDir(), "picked.jpg"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ImageView avatar = home.findViewById(R.id.imgMainAvatar);
        // The default avatar is not a Picasso drawable, so a Picasso drawable later shows the new
        // one has loaded.
        assertFalse(isPicasso(avatar.getDrawable()));

        tapGallery(home);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));

        // bitmapThread decodes and writes avatarT.jpg on its own thread, then starts the crop.
        ShadowActivity.IntentForResult crop = null;
        // The crop starts from bitmapThread, so the test both sleeps and idles while it polls, at
        // most 100 times.
        for (int i = 0; i < 100 && crop == null; i++) {
            Thread.sleep(20);
            Host.idle(50);
            crop = shadowOf(home).getNextStartedActivityForResult();
        }
        assertNotNull("crop started", crop);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        File avatarT = new File(home.getFilesDir(), "avatarT.jpg");
        File avatarFile = new File(home.getFilesDir(), "avatar.jpg");
        // The crop reads avatarT.jpg and writes its result to avatar.jpg through EXTRA_OUTPUT.
        assertEquals(Uri.fromFile(avatarT), crop.intent.getData());
        assertEquals(Uri.fromFile(avatarFile), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // avatarT.jpg is the picture turned upright by its EXIF orientation.
        assertEquals(200, bounds(avatarT).outWidth);
        assertEquals(300, bounds(avatarT).outHeight);

        // Back in the crop screen keeps the default avatar.
        Drawable before = avatar.getDrawable();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.imgCropBack).performClick();
        // The crop's result is handed back to home by hand, with the code and intent the cropper
        // set on Back.
        shadowOf(home).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Host.idle(100);
        // The very same drawable object shows that the avatar was not replaced.
        assertSame(before, avatar.getDrawable());

        // A fresh cropper for the second try, this time confirmed with OK.
        cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        Host.idle(100);
        cropper.findViewById(R.id.imgCropOk).performClick();
        Host.idle(100);
        assertTrue(cropper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent result = shadowOf(cropper).getResultIntent();
        assertEquals(Uri.fromFile(avatarFile), result.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        BitmapFactory.Options square = bounds(avatarFile);
        System.out.println("Avatar: avatar.jpg " + square.outWidth + "x" + square.outHeight);
        // A 200x200 square, as wide as the upright picture.
        assertEquals(200, square.outWidth);
        assertEquals(200, square.outHeight);

        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, result);
        assertTrue("round avatar shown", isPicasso(waitForPicasso(avatar)));

        // The next start shows the saved avatar again.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ImageView avatarAgain = again.findViewById(R.id.imgMainAvatar);
        assertTrue("avatar at next start", isPicasso(waitForPicasso(avatarAgain)));
    }

    @Test
    public void noCameraRefusedThenCancelledPickShowsMessagesAndKeepsAvatar() throws Exception {
        // Denied, so Gallery has to ask for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ImageView avatar = home.findViewById(R.id.imgMainAvatar);
        Drawable before = avatar.getDrawable();
        assertNotNull(before);

        // With no camera, the Camera choice only shows a toast and starts nothing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        home.findViewById(R.id.imgMainAvatar).performClick();
        BottomSheetDialog sheet = ReflectionHelpers.getField(home, "cameraBottomSheet");
        sheet.findViewById(R.id.linCameraBottomSheet).performClick();
        assertEquals("Your phone has no camera to support.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());

        tapGallery(home);
        // The read permission is requested with code 100.
        assertEquals(100, shadowOf(home).getLastRequestedPermission().requestCode);
        answerPermission(home, PackageManager.PERMISSION_DENIED);
        // After the refusal a dialog appears. Its positive button asks again, and that request is
        // answered with a grant.
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        // The dialog's button handlers run once the frame that shows it has passed.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        assertFalse(again.isShowing());
        answerPermission(home, PackageManager.PERMISSION_GRANTED);

        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A cancelled pick returns no data. It shows the load error, keeps the avatar and writes
        // no file.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        Host.idle(100);
        assertEquals(home.getString(R.string.filed_load_image), ShadowToast.getTextOfLatestToast());
        assertSame(before, avatar.getDrawable());
        assertFalse(new File(home.getFilesDir(), "avatar.jpg").exists());
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void unreadablePickShowsMessage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Never written, so the pick points to a file that does not exist.
        File gone = new File(app.getCacheDir(), "gone.jpg");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        tapGallery(home);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        // The error toast comes after the background decode fails, so the test polls for it.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            Host.idle(50);
        }
        assertEquals(home.getString(R.string.filed_load_image), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No crop is started for an unreadable pick.
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void cameraWithOnlyReadAsksForWrite() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Read is granted but write is not, and the device has a camera.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(R.id.imgMainAvatar).performClick();
        BottomSheetDialog sheet = ReflectionHelpers.getField(home, "cameraBottomSheet");
        sheet.findViewById(R.id.linCameraBottomSheet).performClick();
        // The MediaStore insert for the photo needs write permission, so that is asked first.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // photoUri stays null: no photo entry is made before write is granted.
        assertEquals(null, ReflectionHelpers.getField(home, "photoUri"));
    }
}
