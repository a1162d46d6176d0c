// Stand-in for SimpleCropView's CropImageView: a plain ImageView (usable from XML) without the
// interactive crop frame. It really loads the image from a Uri, rotates it by quarter turns, crops
// it (SQUARE: the largest centred square; FREE, the default: the whole image) and saves the crop as
// JPEG to a Uri. Loading, rotating and cropping run on the calling thread; callbacks are posted to
// the main looper.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends ImageView {

    public enum CropMode {
        SQUARE, FREE
    }

    public enum RotateDegrees {
        ROTATE_90D(90);

        private final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }

        public int getValue() {
            return degrees;
        }
    }

    private static final int JPEG_QUALITY = 100;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CropMode cropMode = CropMode.FREE;
    private Bitmap bitmap;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
    }

    /** The bitmap shown is also the one that is rotated and cropped. */
    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /** On failure the image shown before is kept. */
    public void startLoad(Uri sourceUri, final LoadCallback callback) {
        Bitmap loaded = null;
        if (sourceUri != null) {
            InputStream in = null;
            try {
                in = getContext().getContentResolver().openInputStream(sourceUri);
                if (in != null) {
                    loaded = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                loaded = null;
            } finally {
                closeQuietly(in);
            }
        }
        final boolean success = loaded != null;
        if (success) {
            setImageBitmap(loaded);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (success) {
                    callback.onSuccess();
                } else {
                    callback.onError();
                }
            }
        });
    }

    /** Rotates clockwise; does nothing when no image is loaded. */
    public void rotateImage(RotateDegrees degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.getValue());
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true));
    }

    /**
     * Crops the current image, writes it as JPEG to saveUri, then on the main looper calls
     * cropCallback.onSuccess(cropped) followed by saveCallback.onSuccess(saveUri). With no image
     * both callbacks get onError(); if only the save fails, the crop callback still gets the
     * bitmap and the save callback gets onError().
     */
    public void startCrop(final Uri saveUri, final CropCallback cropCallback,
                          final SaveCallback saveCallback) {
        final Bitmap cropped = bitmap == null ? null : crop(bitmap);
        final boolean saved = cropped != null && save(cropped, saveUri);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cropCallback != null) {
                    if (cropped != null) {
                        cropCallback.onSuccess(cropped);
                    } else {
                        cropCallback.onError();
                    }
                }
                if (saveCallback != null) {
                    if (saved) {
                        saveCallback.onSuccess(saveUri);
                    } else {
                        saveCallback.onError();
                    }
                }
            }
        });
    }

    private Bitmap crop(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (cropMode == CropMode.SQUARE) {
            int side = Math.min(width, height);
            return Bitmap.createBitmap(source, (width - side) / 2, (height - side) / 2, side, side);
        }
        return Bitmap.createBitmap(source, 0, 0, width, height);
    }

    private boolean save(Bitmap image, Uri saveUri) {
        if (saveUri == null) {
            return false;
        }
        OutputStream out = null;
        try {
            out = getContext().getContentResolver().openOutputStream(saveUri);
            return out != null && image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // Nothing more to do with a stream that will not close.
        }
    }
}
