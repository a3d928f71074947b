package com.elmetro.ring.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 根布局尺寸变化（软键盘升降）时回调：onMeasured(最大高度, 变化前高度, 当前高度)，
 * 最大高度减当前高度即软键盘高度
 */
public class MyLineLayout extends LinearLayout {

    public interface OnMeasureListener {
        void onMeasured(int maxHeight, int oldHeight, int height);
    }

    public OnMeasureListener onMeasureListener;
    private int maxHeight;

    public MyLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnMeasureListener getMListener() {
        return onMeasureListener;
    }

    public void setMListener(OnMeasureListener listener) {
        this.onMeasureListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        maxHeight = Math.max(maxHeight, Math.max(h, oldh));
        if (onMeasureListener != null) onMeasureListener.onMeasured(maxHeight, oldh, h);
    }
}
