/*
 * Stand-in for UMeng's UMImage (com.umeng.socialize.media): a picture to share, given as a URL, a
 * drawable resource or a bitmap.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    private final Object source;

    public UMImage(Context context, String url) {
        source = url;
    }

    public UMImage(Context context, int resId) {
        source = "drawable " + resId;
    }

    public UMImage(Context context, Bitmap bitmap) {
        source = bitmap.getWidth() + "x" + bitmap.getHeight() + " bitmap";
    }

    @Override
    public String toString() {
        return "UMImage{" + source + "}";
    }
}
