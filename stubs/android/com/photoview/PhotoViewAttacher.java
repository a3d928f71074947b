// Stand-in for the photo view module (com.photoview.PhotoViewAttacher): the gestures of a LeafPhotoView. A tap on
// the picture reports where on it (0..1), a tap beside it reports the view point; a double tap zooms in or out.
package com.photoview;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoViewAttacher extends GestureDetector.SimpleOnGestureListener {
    public interface OnPhotoTapListener {
        void onPhotoTap(android.view.View view, float x, float y);
    }

    public interface OnViewTapListener {
        void onViewTap(android.view.View view, float x, float y);
    }

    private final ImageView imageView;
    OnPhotoTapListener photoTapListener;
    OnViewTapListener viewTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        RectF shown = null;
        if (imageView.getDrawable() != null) {
            shown = new RectF(imageView.getDrawable().getBounds());
            imageView.getImageMatrix().mapRect(shown);
            shown.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
        }
        if (photoTapListener != null && shown != null && shown.contains(e.getX(), e.getY())) {
            photoTapListener.onPhotoTap(imageView, (e.getX() - shown.left) / shown.width(), (e.getY() - shown.top) / shown.height());
            return true;
        }
        if (viewTapListener != null) viewTapListener.onViewTap(imageView, e.getX(), e.getY());
        return viewTapListener != null;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // A double tap here switches the whole view's scale between 1 and 2 without animation,
        // whereas PhotoView animates the image matrix through its medium and maximum scales.
        float scale = imageView.getScaleX() > 1f ? 1f : 2f;
        imageView.setPivotX(e.getX());
        imageView.setPivotY(e.getY());
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        return true;
    }
}
