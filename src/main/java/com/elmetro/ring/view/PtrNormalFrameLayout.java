package com.elmetro.ring.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * When customTouch is on, each gesture goes either to dispatchTouchEventSupper(event) or to the superclass dispatch. The
 * choice is fixed by the first move that passes the slop.
 */
public class PtrNormalFrameLayout extends PtrFrameLayout {

    private PtrDringHeader header;

    private boolean customTouch;
    private boolean intercepting;
    private boolean moveDecided;
    private float downX, downY;
    private int touchSlop;

    public PtrNormalFrameLayout(Context context) {
        super(context);
        initView();
    }

    public PtrNormalFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PtrNormalFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView(){
        header = new PtrDringHeader(getContext());
        setHeaderView(header);
        addPtrUIHandler(header);
        setLoadingMinTime(1400);
    }

    @Override
    public void disableWhenHorizontalMove(boolean transform) {
        super.disableWhenHorizontalMove(transform);
        customTouch = transform;
        // The paging slop is read each time customTouch is turned on.
        if (customTouch) {
            touchSlop = ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!customTouch) return super.dispatchTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downX = event.getX();
                intercepting = false;
                moveDecided = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a direction is decided, the routing holds until up or cancel.
                if (moveDecided) break;
                // Until a direction is decided, moves go to dispatchTouchEventSupper(event).
                intercepting = true;
                float y = event.getY();
                float y2 = Math.abs(y - downY);
                float x = Math.abs(event.getX() - downX);
                // Example with touchSlop 16: dx 20, dy 5 locks to dispatchTouchEventSupper(event), and dx 3, dy 20 locks
                // to the superclass. Equal distances leave the gesture undecided.
                if (x != y2) {
                    if (x > touchSlop && x > y2) {
                        intercepting = true;
                        moveDecided = true;
                        break;
                    } else if (y2 > touchSlop) {
                        intercepting = false;
                        moveDecided = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                intercepting = false;
                moveDecided = false;
                break;
        }
        return intercepting ? dispatchTouchEventSupper(event) : super.dispatchTouchEvent(event);
    }
}
