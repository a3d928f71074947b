/*
 * A full-width PopupWindow that, when animated, also lays a full-screen mask view over the
 * Activity's content, fading it in when the window shows and hiding it when the window is
 * dismissed. The mask is created once per instance in the constructor, so an instance that is
 * reused, as both share handles do, reuses one mask.
 */
package com.dratadex.ushare.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.dratadex.ushare.R;

public class SelectPopupWindow extends PopupWindow {

    private View maskView;

    private Animation maskAnimation;

    private View contentView;

    /**
     * Only Mask appear when this flag is true
     */
    private boolean animated = true;


    /**
     * No content view and no mask; animated is cleared so that show and dismiss skip the mask.
     */
    public SelectPopupWindow(Context context) {
        super(context);
        this.animated = false;
    }

    /**
     * When animated is true the context must be an Activity, because the mask is added to its
     * content; maskColor matters only in that case.
     */
    public SelectPopupWindow(Context context, View contentView, boolean animated, int maskColor) {
        super(context);

        this.contentView = contentView;
        this.animated = animated;

        if (animated) {
            maskView = new View(context);
            maskView.setBackgroundColor(maskColor);
            maskView.setVisibility(View.GONE);

            // init gradually animation
            maskAnimation = AnimationUtils.loadAnimation(context, R.anim.gradually);
            maskView.setAnimation(maskAnimation);

            // add to Activity root viewGroup
            ((Activity) context).addContentView(maskView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

        }

        setContentView(this.contentView);

        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);

        // add slide in-out animation
        setAnimationStyle(R.style.DialogAnimation);

        setBackgroundDrawable(new ColorDrawable(0x00000000));

        // tap blank area to dismiss
        this.contentView.setOnTouchListener(new View.OnTouchListener() {

            // Clickable children such as the share buttons take their own taps first, so this sees
            // touches on the content view itself. On release it dismisses when y, measured from
            // the content view, is above the view's top offset: with a top of 120, a release at y
            // 80 closes the window and one at y 200 does not. Returning true consumes every touch
            // that reaches it.
            public boolean onTouch(View v, MotionEvent event) {

                int height = SelectPopupWindow.this.contentView.getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });

    }

    public SelectPopupWindow(Context context, View contentView) {
        // Animated mode, with the mask colour taken from the alpha_black colour resource.
        this(context, contentView, true, context.getResources().getColor(R.color.alpha_black));
    }

    public SelectPopupWindow(Context context, View contentView, int color) {
        this(context, contentView, true, color);
    }

    @Override
    public void dismiss() {
        if (animated) {
            hideMask();
        }
        super.dismiss();
    }

    /**
     * The mask is made visible and starts fading in before the window appears.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (animated) {
            showMask();
        }
        super.showAtLocation(parent, gravity, x, y);

    }

    /**
     * maskView exists only in animated mode, so neither this nor hideMask may be called on an
     * instance built without animation.
     */
    public void showMask() {
        maskView.setVisibility(View.VISIBLE);
        maskView.startAnimation(maskAnimation);
    }

    public void hideMask() {
        maskView.setVisibility(View.GONE);
    }

    public View getPopupView() {
        return contentView;
    }
}
