/*
 * Measures the list at the full height of all its rows, for use inside a scrolling container.
 */
package com.elmetro.ring.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewExtend extends ListView {

    public ListViewExtend(Context context) {
        super(context);
    }

    public ListViewExtend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewExtend(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, so AT_MOST leaves the height
        // unbounded.
        int newHeight = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newHeight);
    }

}
