/*
 * Draws a bitmap that is filled in after creation, so it can stand in for an image that is still
 * loading. Nothing is drawn while the bitmap is null.
 */
package com.elmetro.ring.activity.lovemgr.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

public class URLDrawable extends BitmapDrawable {
    /**
     * Set from outside once the image arrives. Until then the drawable draws nothing.
     */
    protected Bitmap bitmap;

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            // Draws at the canvas origin at the bitmap's own pixel size, using this drawable's
            // paint, whatever the bounds are.
            canvas.drawBitmap(bitmap, 0, 0, getPaint());
        }
    }
}
