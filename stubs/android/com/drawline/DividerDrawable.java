// Stand-in for the divider module (com.drawline.DividerDrawable): a solid line used as a LinearLayout divider, as
// thick as its size in px (both ways, so it serves vertical and horizontal layouts). color() opens its colour
// settings: dd.color().color(c).size(px).
package com.drawline;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class DividerDrawable extends Drawable {
    private final Paint paint = new Paint();
    private int size = 1;

    public DividerDrawable() {
        paint.setColor(0xFFE5E5E5);
    }

    public ColorOptions color() {
        return new ColorOptions();
    }

    public class ColorOptions {
        public ColorOptions color(int color) {
            paint.setColor(color);
            invalidateSelf();
            return this;
        }

        public ColorOptions size(int px) {
            size = px;
            invalidateSelf();
            return this;
        }
    }

    @Override
    public int getIntrinsicHeight() { return size; }

    @Override
    public int getIntrinsicWidth() { return size; }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) { paint.setAlpha(alpha); }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
