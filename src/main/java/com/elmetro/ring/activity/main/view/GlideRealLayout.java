/*
 * RelativeLayout that Glide can load into directly by passing getTarget() to into(). When loading
 * finishes, the image becomes the layout's background.
 */
package com.elmetro.ring.activity.main.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * 加载外部图像并设为背景，
 * 通过自定义的ViewTarget来处理回调内容
 */
public class GlideRealLayout extends RelativeLayout {

    /**
     * Only the two-argument constructor, used for XML inflation, creates this. getTarget returns
     * null for layouts built with the other constructors.
     */
    private ViewTarget<GlideRealLayout, Drawable> target;

    public GlideRealLayout(Context context) {
        super(context);
    }

    public GlideRealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        target = new ViewTarget<GlideRealLayout,Drawable>(this) {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                // getView() returns this layout, which was bound when the target was created.
                getView().setImageAsBackground(resource);
            }
        };
    }

    public GlideRealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ViewTarget<GlideRealLayout, Drawable> getTarget() {
        return target;
    }

    public void setImageAsBackground(Drawable resource) {
        this.setBackgroundDrawable(resource);
    }
}
