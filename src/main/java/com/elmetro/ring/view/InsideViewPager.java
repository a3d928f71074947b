/*
 * Keeps horizontal swipes inside this pager when it sits in a scrolling parent, and lets vertical
 * drags pass to that parent. Both touch handlers run the same switch: a down records the start
 * point and blocks the parent, each move compares horizontal with vertical travel, and up or
 * cancel releases the parent. Down and up are also reported to an optional
 * ViewPagerScheduledListener.
 */
package com.elmetro.ring.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class InsideViewPager extends ViewPager {

    private ViewGroup nestParent;
    private ViewPagerScheduledListener scheduledListener;
    /**
     * Position of the last down event, in this view's coordinates; each move measures its travel
     * from here.
     */
    float x = 0;
    float y = 0;
    public InsideViewPager(Context context) {
        super(context);
    }

    public InsideViewPager(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public void setNestParent(ViewGroup parent){
        this.nestParent = parent;
    }

    /**
     * Replaces the pager's private mScroller by reflection so every page change animates over the
     * given milliseconds; if the field can't be found or set, the stack trace is printed and the
     * default scroller stays.
     */
    public void setPageChangeDuration(int milliseconds){
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            Scroller scroller = new PageChangeDurationScroller(this.getContext(),milliseconds);
            mScroller.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = ev.getX();
                y = ev.getY();
                // Blocks the parent from intercepting until the drag direction is known, then
                // tells the listener to cancel.
                getParent().requestDisallowInterceptTouchEvent(true);

                cancelScheduled();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                notifyTouchUp();
                break;
            case MotionEvent.ACTION_MOVE:
                float _x = ev.getX();
                float _y = ev.getY();
                // Example: a down at (100,100) then a move to (130,110) gives 30 > 10, so the
                // parent stays blocked; a move to (105,140) gives 5 against 40, so the parent may
                // take the vertical scroll. Equal travel also goes to the parent.
                if (Math.abs(_x - x) > Math.abs(_y - y)){
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
        }

        // The switch only steers the parent; whether this pager intercepts is still the
        // superclass's decision.
        result = super.onInterceptTouchEvent(ev);


        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = ev.getX();
                y = ev.getY();
                getParent().requestDisallowInterceptTouchEvent(true);

                cancelScheduled();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                notifyTouchUp();
                break;
            case MotionEvent.ACTION_MOVE:
                float _x = ev.getX();
                float _y = ev.getY();
                if (Math.abs(_x - x) > Math.abs(_y - y)){
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
        }

        result = super.onTouchEvent(ev);

        return result;
    }

    public void setViewPagerScheduledListener(ViewPagerScheduledListener listener){
        this.scheduledListener = listener;
    }


    private void notifyTouchUp(){
        if (this.scheduledListener != null){
            this.scheduledListener.onTouchUp();
        }
    }

    private void cancelScheduled(){
        if (this.scheduledListener != null){
            this.scheduledListener.cancel();
        }
    }

    public interface ViewPagerScheduledListener{
        void onTouchUp();

        void cancel();
    }

}
