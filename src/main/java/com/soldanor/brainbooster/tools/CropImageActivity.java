/*
 * Lets the user crop an image and hands the crop back to the calling activity as a JPEG. The
 * source comes from the intent data or, when none is given, from an image picker whose result
 * arrives in onActivityResult. The destination is the EXTRA_OUTPUT Uri, or a tmp.jpg file in the
 * cache directory. When the user confirms, startCrop is given two callbacks: mCropCallback writes
 * the cropped bitmap to mOutputPath, and mSaveCallback then sets the result and finishes.
 * mOutputPath is shared state: a null value there turns the outcome into RESULT_CANCELED.
 */
package com.soldanor.brainbooster.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldanor.brainbooster.R;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.isseiaoki.simplecropview.util.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity implements View.OnClickListener {

    private Bitmap mBitmap;
    private CropImageView mCropImageView;
    /**
     * mInputPath is the image source and mOutputPath the JPEG destination; mOutputPath also acts
     * as the success flag once cropping has run.
     */
    private Uri mInputPath = null, mOutputPath = null;
    /**
     * Created anew by setProgressDialog on each crop and dismissed by the callbacks.
     */
    private ProgressDialog mProgressDialog;
    private ImageView imgCropBack, imgCropRotate, imgCropOk;
    /**
     * Request codes tell picker results apart in onActivityResult; this class only launches
     * REQUEST_PICK_IMAGE itself.
     */
    private static final int REQUEST_PICK_IMAGE = 10011;
    private static final int REQUEST_SAF_PICK_IMAGE = 10012;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Firebase Performance start-trace hook recording onCreate time under this class name;
        // onStart and onResume make matching calls.
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldanor.brainbooster.tools.CropImageActivity");
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_crop_image);

        imgCropBack = (ImageView) findViewById(R.id.imgCropBack);
        imgCropBack.setOnClickListener(this);
        imgCropRotate = (ImageView) findViewById(R.id.imgCropRotate);
        imgCropRotate.setOnClickListener(this);
        imgCropOk = (ImageView) findViewById(R.id.imgCropOk);
        imgCropOk.setOnClickListener(this);
        mCropImageView = (CropImageView) findViewById(R.id.imgCrop);
        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras the defaults apply: the view's own crop mode and the cache output file.
        if (extras == null) {
            extras = new Bundle();
        }
        // Both keys are needed to change the crop mode. Only 1 and 1 gives SQUARE; any other pair,
        // such as 16 and 9, gives FREE with no fixed ratio.
        if (extras.containsKey("aspectX")
                && extras.containsKey("aspectY")) {
            int aspectX = extras.getInt("aspectX");
            int aspectY = extras.getInt("aspectY");
            if (aspectX == 1 && aspectY == 1) {
                mCropImageView.setCropMode(CropImageView.CropMode.SQUARE);
            } else {
                mCropImageView.setCropMode(CropImageView.CropMode.FREE);
            }
        }

        mOutputPath = extras.getParcelable(MediaStore.EXTRA_OUTPUT);

        if (mOutputPath == null) {
            // The name is fixed, so each crop without EXTRA_OUTPUT overwrites the previous
            // tmp.jpg.
            String fileName = getCacheDir().getPath() + File.separator + "tmp.jpg";
            mOutputPath = Uri.fromFile(new File(fileName));
        }
        mInputPath = intent.getData();
        // With no source the picker opens and onCreate stops here; loading resumes in
        // onActivityResult.
        if (mInputPath == null) {
            startPickImage();
            return;
        }
        // This decode checks that the Uri can be opened and decoded; a null result cancels the
        // activity before anything is shown.
        mBitmap = loadBitmap(mInputPath);
        if (mBitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mCropImageView.setImageBitmap(mBitmap);
        // The view loads the image again from the Uri; mLoadCallback ignores both outcomes.
        mCropImageView.startLoad(mInputPath, mLoadCallback);
    }

    @Override
    protected void onDestroy() {
        mBitmap = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick, or one with no data, matches neither branch, so the activity stays
        // open with an empty view.
        if (requestCode == REQUEST_PICK_IMAGE
                && resultCode == RESULT_OK && intent.getData() != null) {
            mInputPath = intent.getData();
            mBitmap = loadBitmap(mInputPath);
            if (mBitmap == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            mCropImageView.startLoad(intent.getData(), mLoadCallback);
        } else if (requestCode == REQUEST_SAF_PICK_IMAGE
                && resultCode == RESULT_OK) {
            // This path skips the loadBitmap check and passes the Uri through
            // Utils.ensureUriPermission before loading.
            mCropImageView.startLoad(
                    Utils.ensureUriPermission(this, intent), mLoadCallback);
        }
    }


    public void onClickBack() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onClickSave(View view) {
        mCropImageView.startCrop(Uri.fromFile(new File(getCacheDir(),"cropped")), mCropCallback, mSaveCallback);
    }

    public void onClickRotate() {
        mCropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
        mCropImageView.invalidate();
    }

    public void onClickCrop() {
        // The dialog shown here is dismissed in mSaveCallback, on both success and error, and in
        // mCropCallback on error.
        setProgressDialog();
        // The library's own output goes to a cache file named cropped, separate from mOutputPath,
        // which mCropCallback writes.
        mCropImageView.startCrop(Uri.fromFile(new File(getCacheDir(),"cropped")), mCropCallback, mSaveCallback);
    }

    private void setProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Not cancelable, so the dialog stays until a callback dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.saving));
        mProgressDialog.show();
    }

    /**
     * Returns null if the stream fails to open, decoding fails or any exception is thrown; callers
     * treat null as a reason to cancel.
     */
    protected Bitmap loadBitmap(Uri uri) {
        Bitmap b = null;
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            b = BitmapFactory.decodeStream(is);
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    private final LoadCallback mLoadCallback = new LoadCallback() {
        @Override public void onSuccess() {
        }

        @Override public void onError() {
        }
    };

    private final CropCallback mCropCallback = new CropCallback() {
        // Runs before mSaveCallback. The result set there depends on whether this write left
        // mOutputPath non-null.
        @Override public void onSuccess(Bitmap cropped) {
            OutputStream outputStream = null;
            try {
                outputStream = getContentResolver().openOutputStream(mOutputPath);
                // JPEG at quality 90. If no stream opens or the write fails, mOutputPath is cleared
                // so that mSaveCallback returns RESULT_CANCELED.
                if (outputStream == null
                        || !cropped.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                    mOutputPath = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                mOutputPath = null;
            } finally {
                // closeSilently tolerates the null left when openOutputStream threw.
                closeSilently(outputStream);
            }
        }

        @Override public void onError() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    private final SaveCallback mSaveCallback = new SaveCallback() {

        @Override public void onSuccess(Uri outputUri) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            Intent intent = new Intent();
            // Returns mOutputPath rather than outputUri, because mCropCallback wrote the JPEG
            // there. mCropCallback clears it when that write failed.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputPath);
            // For example, if compress returned false, mOutputPath is null, so the caller gets
            // RESULT_CANCELED with a null EXTRA_OUTPUT.
            setResult(mOutputPath != null ? RESULT_OK : RESULT_CANCELED, intent);
            finish();
        }

        @Override public void onError() {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Ignores null, and prints any Throwable from close without rethrowing it, so cleanup in a
     * finally block cannot raise.
     */
    protected static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected void startPickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the three toolbar icons registered in onCreate; any other view id is ignored.
        switch (v.getId()){
            case R.id.imgCropBack:
                onClickBack();
                break;
            case R.id.imgCropOk:
        onClickCrop();
                break;
            case R.id.imgCropRotate:
        onClickRotate();
                break;
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldanor.brainbooster.tools.CropImageActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldanor.brainbooster.tools.CropImageActivity");
        super.onStart();
    }
}
