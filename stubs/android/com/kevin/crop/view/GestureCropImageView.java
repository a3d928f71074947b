// Stand-in for the crop module (com.kevin.crop.view.GestureCropImageView): the image under a crop frame of the
// target aspect ratio; pinch scales, two fingers rotate, one finger moves; on release the image is fitted back to
// cover the frame. cropImage() returns the part of the bitmap inside the frame. Real names for the one-letter calls
// (release build): c(float)=postRotate, a()=cropImage.
package com.kevin.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class GestureCropImageView extends TransformImageView {
    private final RectF cropRect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private float targetAspectRatio;
    private int maxResultX, maxResultY;
    private boolean scaleEnabled = true, rotateEnabled = true;
    private float lastX, lastY, lastAngle;

    public GestureCropImageView(Context context) {
        this(context, null);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Scale has no limit here, whereas uCrop clamps it between a minimum that keeps
                // the frame covered and a maximum.
                if (scaleEnabled) postScale(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    public void setRotateEnabled(boolean enabled) { rotateEnabled = enabled; }
    public void setMaxResultImageSizeX(int max) { maxResultX = max; }
    public void setMaxResultImageSizeY(int max) { maxResultY = max; }
    public float getTargetAspectRatio() { return targetAspectRatio; }
    public RectF getCropRect() { return cropRect; }

    /** Width/height of the frame; 0 takes the image's own ratio. */
    public void setTargetAspectRatio(float ratio) {
        targetAspectRatio = ratio;
        onImageLaidOut();
    }

    public void postRotate(float deltaAngle) {
        postRotate(deltaAngle, cropRect.centerX(), cropRect.centerY());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        onImageLaidOut();
    }

    /** Places the frame in the view and fits the image to cover it. */
    @Override
    protected void onImageLaidOut() {
        float w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bitmap == null || w <= 0 || h <= 0) return;
        float ratio = targetAspectRatio > 0 ? targetAspectRatio : (float) bitmap.getWidth() / bitmap.getHeight();
        float fw = w / h > ratio ? h * ratio : w, fh = fw / ratio;
        float left = getPaddingLeft() + (w - fw) / 2, top = getPaddingTop() + (h - fh) / 2;
        cropRect.set(left, top, left + fw, top + fh);
        float scale = Math.max(fw / bitmap.getWidth(), fh / bitmap.getHeight());
        currentMatrix.reset();
        currentMatrix.postScale(scale, scale);
        currentMatrix.postTranslate(cropRect.centerX() - bitmap.getWidth() * scale / 2, cropRect.centerY() - bitmap.getHeight() * scale / 2);
        setImageMatrix(currentMatrix);
        if (getParent() != null) ((android.view.View) getParent()).invalidate();
    }

    /** Scales up and moves the image so that it covers the whole frame again. */
    public void setImageToWrapCropBounds() {
        if (bitmap == null || cropRect.isEmpty()) return;
        RectF inImage = frameInImage();
        float factor = Math.max(inImage.width() / bitmap.getWidth(), inImage.height() / bitmap.getHeight());
        if (factor > 1) {
            postScale(factor, cropRect.centerX(), cropRect.centerY());
            inImage = frameInImage();
        }
        float dx = inImage.left < 0 ? -inImage.left : inImage.right > bitmap.getWidth() ? bitmap.getWidth() - inImage.right : 0;
        float dy = inImage.top < 0 ? -inImage.top : inImage.bottom > bitmap.getHeight() ? bitmap.getHeight() - inImage.bottom : 0;
        float[] shift = {-dx, -dy};
        currentMatrix.mapVectors(shift);
        postTranslate(shift[0], shift[1]);
    }

    /** The frame's bounds in bitmap coordinates. */
    private RectF frameInImage() {
        Matrix inverse = new Matrix();
        currentMatrix.invert(inverse);
        RectF r = new RectF(cropRect);
        inverse.mapRect(r);
        return r;
    }

    /** The bitmap part inside the frame, at the image's resolution, no larger than the max result size. */
    public Bitmap cropImage() {
        if (bitmap == null || cropRect.isEmpty()) return null;
        setImageToWrapCropBounds();
        float scale = 1 / getCurrentScale();
        if (maxResultX > 0 && maxResultY > 0) scale = Math.min(scale, Math.min(maxResultX / cropRect.width(), maxResultY / cropRect.height()));
        Bitmap out = Bitmap.createBitmap(Math.max(1, Math.round(cropRect.width() * scale)), Math.max(1, Math.round(cropRect.height() * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.scale(scale, scale);
        canvas.translate(-cropRect.left, -cropRect.top);
        canvas.drawBitmap(bitmap, currentMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * Only pinch, two-finger rotation and drag are handled here, whereas uCrop's
     * GestureCropImageView also zooms on a double tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null) return false;
        scaleDetector.onTouchEvent(e);
        int n = e.getPointerCount();
        float x = 0, y = 0;
        for (int i = 0; i < n; i++) { x += e.getX(i) / n; y += e.getY(i) / n; }
        float angle = n > 1 ? (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0))) : 0;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                postTranslate(x - lastX, y - lastY);
                if (n > 1 && rotateEnabled) postRotate(angle - lastAngle, x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setImageToWrapCropBounds();
                break;
        }
        lastX = x;
        lastY = y;
        lastAngle = angle;
        return true;
    }
}
