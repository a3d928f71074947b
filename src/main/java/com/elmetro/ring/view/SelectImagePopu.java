/*
 * Shows a given content view as a full-width popup in the DialogAnimation style and, when asked,
 * dims the screen behind it with a mask view. The three-argument constructor builds the mask,
 * attaches it over the Activity content and sets up the touch listener. showAtLocation and dismiss
 * then switch the mask's visibility around the popup's own show and hide.
 */
package com.elmetro.ring.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.elmetro.ring.R;

public class SelectImagePopu extends PopupWindow{
    private View contentView;
    private View maskView;
    private Animation fadeAnimation;
    private boolean withMask = true;

    public SelectImagePopu(Context context) {
        super(context);
        // Sets no content view and builds no mask, so only the PopupWindow defaults apply;
        // withMask is cleared so show and dismiss never touch the null maskView.
        this.withMask = false;
    }

    public SelectImagePopu(Context context, View contentView, boolean withMask) {
        super(context);
        this.contentView = contentView;
        this.withMask = withMask;
        // The mask is attached once here, so the context must be an Activity; it stays in the
        // content view for the popup's whole life and is only shown or hidden afterwards.
        if (withMask) {
            maskView = new View(context);
            maskView.setBackgroundColor(context.getResources().getColor(R.color.alpha_black));
            fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.gradually);
            maskView.setAnimation(fadeAnimation);
            ((Activity)context).addContentView(maskView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setContentView(this.contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.DialogAnimation);
        setBackgroundDrawable(new ColorDrawable(0x00000000));

        this.contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int top = SelectImagePopu.this.contentView.getTop();
                int y = (int) event.getY();
                // Every touch on the content is consumed; an ACTION_UP whose y lies above the
                // view's top offset closes the popup.
                if (event.getAction() == MotionEvent.ACTION_UP && y < top) {
                    dismiss();
                }
                return true;
            }
        });
    }
    public SelectImagePopu(Context context, View contentView) {
        // The mask is on by default.
        this(context, contentView, true);
    }

    @Override
    public void dismiss() {
        if (withMask){
            hideMask();
        }
        super.dismiss();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (withMask){
            showMask();
        }
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * The fade restarts on each show; maskView is null when withMask is false, so call this only
     * on a masked popup.
     */
    public void showMask(){
        maskView.setVisibility(View.VISIBLE);
        maskView.startAnimation(fadeAnimation);
    }

    public void hideMask(){
        maskView.setVisibility(View.GONE);
    }

}
