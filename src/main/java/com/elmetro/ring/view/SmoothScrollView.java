/*
 * A NestedScrollView that takes over a gesture once the finger has moved vertically past the touch
 * slop. It also reports scroll changes to two optional listeners: one is called whenever the
 * viewport reaches the bottom of the first child, the other is given each new vertical offset.
 * Either listener may be set or replaced at any time, and null turns it off.
 */
package com.elmetro.ring.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.elmetro.ring.view.listener.OnScrollMoreListener;
import com.elmetro.ring.view.listener.OnScrollSlidingListener;

public class SmoothScrollView extends NestedScrollView {

    private int downRawX, downRawY;
    private int touchSlop;

    private OnScrollMoreListener scrollMoreListener;
    private OnScrollSlidingListener scrollSlidingListener;

    public SmoothScrollView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SmoothScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SmoothScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are stored so the measured distance does not depend on
                // this view's own scrolling.
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int moveY = (int) event.getRawY();
                int dy = Math.abs(moveY - downRawY);
                // Only vertical distance counts: with a slop of 8, a down at rawY 100 and a move
                // to 110 give dy 10, so the scroll view claims the gesture from its children even
                // if the move was mostly horizontal.
                if (dy > touchSlop) return true;
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View viewById = getChildAt(0);
        // The bottom is reached when child height ≤ scrollY + viewport height, e.g. 2000 ≤ 1200 +
        // 800. The check runs on every scroll change, so onLoadMore can fire several times while
        // the view stays at the bottom.
        if (viewById != null && viewById.getMeasuredHeight() <= getScrollY() + getHeight() && scrollMoreListener != null) {
            scrollMoreListener.onLoadMore();
        }

        if (scrollSlidingListener != null){
            scrollSlidingListener.onScrolling(t);
        }
    }

    public void setOnScrollMoreListener(OnScrollMoreListener listener){
        this.scrollMoreListener = listener;
    }

    public void setOnScrollSlidingListener(OnScrollSlidingListener listener){
        this.scrollSlidingListener = listener;
    }

}
