/*
 * Tracks one drag from raw screen coordinates. ACTION_DOWN records the start point, and
 * ACTION_MOVE turns the offset into translation and scale through applyDrag. Release or cancel
 * either hands the final values to the exit listener or restores the view.
 */
package com.elmetro.ring.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 可下拉退出的大图：单击回调 OnTapListener；向下拖动时图片随手指移动并缩小（不小于 minScale），
 * 松手时拖动超过 MAX_EXIT_Y 回调 OnExitListener，否则回到原位
 */
public class DragPhotoView extends ImageView {

    /**
     * The drop distance in raw pixels that decides, at release, between exiting and snapping back.
     */
    private static final float MAX_EXIT_Y = 300f;

    public interface OnTapListener {
        void onTap(DragPhotoView view);
    }

    public interface OnExitListener {
        void onExit(DragPhotoView view, float translateX, float translateY, float scaleX, float scaleY);
    }

    private OnTapListener tapListener;
    private OnExitListener exitListener;
    private float minScale = 0.5f;
    private float downX, downY, translateX, translateY, scale = 1f;
    private boolean dragging, backPressed;
    private final int touchSlop;

    public DragPhotoView(Context context) {
        this(context, null);
    }

    public DragPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnTapListener(OnTapListener listener) {
        this.tapListener = listener;
    }

    public void setOnExitListener(OnExitListener listener) {
        this.exitListener = listener;
    }

    public float getMinScale() {
        return minScale;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    /** 返回键退出时不再响应拖动 */
    public void setOnBackPressed(boolean backPressed) {
        this.backPressed = backPressed;
    }

    /** 结束拖动，不再回弹 */
    public void endDrag() {
        dragging = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After setOnBackPressed(true), every touch is consumed and ignored.
        if (backPressed) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - downY;
                // Only a downward move beyond the touch slop starts a drag; horizontal or upward
                // moves never do.
                if (!dragging && dy > touchSlop) dragging = true;
                if (dragging) {
                    translateX = event.getRawX() - downX;
                    // Once dragging, X follows the finger freely while Y is clamped at 0, so the
                    // view never rises above its start.
                    translateY = Math.max(0f, dy);
                    // Scale falls as the drop grows relative to the view height. With height 1000,
                    // a drop of 300 gives 0.7, and a drop of 600 gives 0.4, which is clamped to
                    // the default minScale of 0.5.
                    scale = Math.max(minScale, 1f - translateY / (getHeight() > 0 ? getHeight() : 1));
                    applyDrag();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (translateY > MAX_EXIT_Y && exitListener != null) {
                        // The view keeps its current translation and scale; the listener decides
                        // what happens next.
                        exitListener.onExit(this, translateX, translateY, scale, scale);
                    } else {
                        translateX = 0;
                        translateY = 0;
                        scale = 1f;
                        applyDrag();
                    }
                    dragging = false;
                } else if (event.getAction() == MotionEvent.ACTION_UP && tapListener != null) {
                    tapListener.onTap(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void applyDrag() {
        setTranslationX(translateX);
        setTranslationY(translateY);
        setScaleX(scale);
        setScaleY(scale);
    }
}
