package com.elmetro.ring.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 新手引导遮罩：盖住整个界面，在目标控件处挖出圆形（shape 0）或圆角矩形，
 * 提示视图放在目标控件右下方（可偏移）
 */
public class GuideView extends FrameLayout {

    private final Activity activity;
    private View targetView;
    private View hintView;
    private int radius, padding, shape, offsetX, offsetY;
    private boolean outsideTouchable;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF hole = new RectF();

    private GuideView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void show() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (getParent() == null) decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int[] loc = new int[2];
        if (targetView != null) {
            targetView.getLocationInWindow(loc);
            hole.set(loc[0] - padding, loc[1] - padding, loc[0] + targetView.getWidth() + padding, loc[1] + targetView.getHeight() + padding);
        }
        if (hintView != null && hintView.getParent() == null) {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = Math.max(0, (int) hole.left + offsetX);
            lp.topMargin = Math.max(0, (int) hole.bottom + offsetY);
            addView(hintView, lp);
        }
        invalidate();
    }

    public void hide() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.parseColor("#99000000"));
        if (targetView == null) return;
        if (shape == 0) {
            canvas.drawCircle(hole.centerX(), hole.centerY(), Math.max(radius, Math.max(hole.width(), hole.height()) / 2), clearPaint);
        } else {
            canvas.drawRoundRect(hole, radius, radius, clearPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !hole.contains(event.getX(), event.getY()) && outsideTouchable) hide();
        super.onTouchEvent(event);
        return true;
    }

    public static class Builder {
        private final GuideView guideView;

        public Builder(Activity activity) {
            guideView = new GuideView(activity);
        }

        public Builder setTargetViewId(int id) {
            guideView.targetView = guideView.activity.findViewById(id);
            return this;
        }

        public Builder setHintView(View view) {
            guideView.hintView = view;
            return this;
        }

        public Builder setRadius(int radius) {
            guideView.radius = radius;
            return this;
        }

        public Builder setPadding(int padding) {
            guideView.padding = padding;
            return this;
        }

        public Builder setShape(int shape) {
            guideView.shape = shape;
            return this;
        }

        public Builder setOffsetX(int offsetX) {
            guideView.offsetX = offsetX;
            return this;
        }

        public Builder setOffsetY(int offsetY) {
            guideView.offsetY = offsetY;
            return this;
        }

        public Builder setOutsideTouchable(boolean touchable) {
            guideView.outsideTouchable = touchable;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener listener) {
            guideView.setOnClickListener(listener);
            return this;
        }

        public GuideView build() {
            return guideView;
        }
    }
}
