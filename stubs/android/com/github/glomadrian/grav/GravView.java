// Stand-in for Grav (com.github.glomadrian.grav.GravView): a background of small dots drifting while the view is
// shown. Real name for the one-letter call b() (release build): stop.
package com.github.glomadrian.grav;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class GravView extends View {
    private static final int COUNT = 30;
    private final float[] x = new float[COUNT], y = new float[COUNT], vx = new float[COUNT], vy = new float[COUNT];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private boolean placed;

    public GravView(Context context) {
        this(context, null);
    }

    /**
     * Only the superclass sees the attributes, so Grav's own XML attributes for the point, colour,
     * gravity and animation generators are ignored here, and every dot gets this fixed colour and
     * a random drift.
     */
    public GravView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x66FFFFFF);
    }

    public void start() {
        stop();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            for (int i = 0; i < COUNT; i++) {
                x[i] = (x[i] + vx[i] + getWidth()) % Math.max(1, getWidth());
                y[i] = (y[i] + vy[i] + getHeight()) % Math.max(1, getHeight());
            }
            invalidate();
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) animator.cancel();
        animator = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (placed) return;
        Random r = new Random();
        for (int i = 0; i < COUNT; i++) {
            x[i] = r.nextFloat() * w;
            y[i] = r.nextFloat() * h;
            vx[i] = r.nextFloat() * 2 - 1;
            vy[i] = r.nextFloat() * 2 - 1;
        }
        placed = w > 0 && h > 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = 2 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < COUNT; i++) canvas.drawCircle(x[i], y[i], r, paint);
    }
}
