// Stand-in for ScrollableLayout (com.cpoopc.scrollablelayoutlib.ScrollableHelper): knows the scrolling view of the
// page now shown, so ScrollableLayout can tell whether that list is at its top.
package com.cpoopc.scrollablelayoutlib;

import android.view.View;

public class ScrollableHelper {
    public interface ScrollableContainer {
        View getScrollableView();
    }

    private ScrollableContainer container;

    public void setCurrentScrollableContainer(ScrollableContainer container) {
        this.container = container;
    }

    /** True when the current page's view is scrolled to its top (or there is none yet). */
    public boolean isTop() {
        View view = container == null ? null : container.getScrollableView();
        return view == null || !view.canScrollVertically(-1);
    }
}
