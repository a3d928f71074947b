// Stand-in for the photo view module (com.photoview.LeafPhotoView): an ImageView with the tap and zoom gestures of
// PhotoViewAttacher; a long press still reaches the view's OnLongClickListener.
package com.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class LeafPhotoView extends ImageView {
    private final PhotoViewAttacher attacher = new PhotoViewAttacher(this);
    private final GestureDetector detector;

    public LeafPhotoView(Context context) {
        this(context, null);
    }

    public LeafPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, attacher);
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        attacher.photoTapListener = listener;
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        attacher.viewTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        return super.onTouchEvent(event) || handled;
    }
}
