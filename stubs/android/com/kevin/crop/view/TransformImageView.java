// Stand-in for the crop module (com.kevin.crop.view.TransformImageView): an ImageView that loads a bitmap from a Uri
// and shows it through a matrix that can be scaled, rotated and moved. Real names for the one-letter overrides of
// TransformImageListener (release build): a()=onLoadComplete, a(Exception)=onLoadFailure, a(float)=onRotate,
// b(float)=onScale; one-letter call c(float)=postRotate.
package com.kevin.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.kevin.crop.util.BitmapLoadUtils;

import java.io.InputStream;

public abstract class TransformImageView extends ImageView {
    public interface TransformImageListener {
        void onLoadComplete();

        void onLoadFailure(Exception e);

        void onRotate(float currentAngle);

        void onScale(float currentScale);
    }

    private static final int MAX_BITMAP_SIZE = 2048;
    protected final Matrix currentMatrix = new Matrix();
    protected Bitmap bitmap;
    protected TransformImageListener listener;
    private final float[] values = new float[9];

    public TransformImageView(Context context) {
        this(context, null);
    }

    public TransformImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransformImageListener(TransformImageListener listener) {
        this.listener = listener;
    }

    /** Loads the image after the current message, so a listener set right after this call hears the result. */
    public void setImageUri(final Uri uri) throws Exception {
        // Decoding runs on the main thread here with a fixed 2048-pixel cap, whereas uCrop decodes
        // in a background task and derives the cap from the display.
        new Handler(Looper.getMainLooper()).post(() -> {
            InputStream in = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                in = getContext().getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(in, null, options);
                BitmapLoadUtils.close(in);
                options.inSampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_BITMAP_SIZE) options.inSampleSize *= 2;
                options.inJustDecodeBounds = false;
                in = getContext().getContentResolver().openInputStream(uri);
                Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
                if (decoded == null) throw new IllegalArgumentException("Cannot decode " + uri);
                bitmap = decoded;
                setImageBitmap(decoded);
                onImageLaidOut();
                if (listener != null) listener.onLoadComplete();
            } catch (Exception e) {
                if (listener != null) listener.onLoadFailure(e);
            } finally {
                BitmapLoadUtils.close(in);
            }
        });
    }

    /** Called when a bitmap is set and whenever the view's size changes. */
    protected abstract void onImageLaidOut();

    public float getCurrentScale() {
        currentMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    public float getCurrentAngle() {
        currentMatrix.getValues(values);
        return (float) -(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI));
    }

    public void postScale(float deltaScale, float px, float py) {
        if (deltaScale == 0) return;
        currentMatrix.postScale(deltaScale, deltaScale, px, py);
        setImageMatrix(currentMatrix);
        if (listener != null) listener.onScale(getCurrentScale());
    }

    public void postRotate(float deltaAngle, float px, float py) {
        currentMatrix.postRotate(deltaAngle, px, py);
        setImageMatrix(currentMatrix);
        if (listener != null) listener.onRotate(getCurrentAngle());
    }

    public void postTranslate(float dx, float dy) {
        currentMatrix.postTranslate(dx, dy);
        setImageMatrix(currentMatrix);
    }
}
