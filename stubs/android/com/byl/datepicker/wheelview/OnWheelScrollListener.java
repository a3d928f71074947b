// Stand-in for the date picker module (com.byl.datepicker.wheelview.OnWheelScrollListener). Real names for the
// one-letter overrides (release build): a(WheelView)=onScrollingStarted, b(WheelView)=onScrollingFinished.
package com.byl.datepicker.wheelview;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
