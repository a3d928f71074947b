/*
 * Supplies images for HTML shown in a TextView. Each image request returns an empty URLDrawable at
 * once and starts a Glide load of the source with a suffix added. When the load finishes, the
 * result is turned into a bitmap, stored in that placeholder, and the TextView is made to lay out
 * and draw again. Bitmap drawables are scaled against the screen width, nine-patches are rendered
 * at their intrinsic size, and any other drawable type is dropped.
 */
package com.elmetro.ring.activity.lovemgr.tool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Html;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elmetro.ring.util.AppUtil;
import com.elmetro.ring.util.BitmapUtil;

public class URLImageGetter implements Html.ImageGetter {
    Context context;
    private TextView textView;
    /**
     * Screen width in pixels, fixed when the getter is built and passed as both target dimensions
     * when scaling.
     */
    int targetSize = 0;

    public URLImageGetter(Context context, TextView textView) {
        this.context = context;
        this.textView = textView;
        // The context must be an Activity, or this cast throws ClassCastException.
        targetSize = AppUtil.instance.getScreenWidth((Activity) context);
    }

    @Override
    public Drawable getDrawable(final String source) {
        // Its bounds start empty, so the image takes no room in the text until the load sets them.
        final URLDrawable urlDrawable = new URLDrawable();
        Glide.with(context)
                .load(AppUtil.instance.appendImageSuffix(source))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        Bitmap bitmap = drawableToBitmap(resource);
                        // Drawables other than bitmaps and nine-patches cannot be converted
                        if (bitmap == null) {
                            return;
                        }
                        urlDrawable.bitmap = bitmap;
                        // Bounds are taken from the converted bitmap, so scaled images take up
                        // their scaled size.
                        urlDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        textView.invalidate();
                        // Setting the same text again makes the view lay out again and pick up the
                        // new bounds. Invalidate alone only redraws.
                        textView.setText(textView.getText());
                    }
                });
        return urlDrawable;
    }

    Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            Bitmap originBitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmap = BitmapUtil.INSTANCE.scaleBitmap(originBitmap, targetSize, targetSize);
        } else if (drawable instanceof NinePatchDrawable) {
            // Opaque drawables need no alpha channel, so they use the smaller RGB_565 format.
            Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);
            Canvas canvas = new Canvas(bitmap);
            // Bounds are set to the intrinsic size so the drawable fills the new bitmap exactly.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        } else {
            bitmap = null;
        }
        return bitmap;
    }
}
