/*
 * Runs every startScroll over one fixed time, 1000 ms by default or the constructor's value,
 * ignoring the duration the caller passes; other Scroller methods keep the base behavior.
 */
package com.elmetro.ring.view;

import android.content.Context;
import android.widget.Scroller;

public class PageChangeDurationScroller extends Scroller {

    private int duration = 1000; //持续的时间

    public PageChangeDurationScroller(Context context) {
        super(context);
    }

    public PageChangeDurationScroller(Context context, int scrollerDuration) {
        super(context);
        this.duration = scrollerDuration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {

        super.startScroll(startX, startY, dx, dy, this.duration);

    }
}
