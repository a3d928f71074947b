// Stand-in for the divider module (com.drawline.DividerUtils): puts a DividerDrawable between a LinearLayout's children.
package com.drawline;

import android.widget.LinearLayout;

public class DividerUtils {
    public static void setEnableDividerDrawable(LinearLayout layout, DividerDrawable drawable) {
        layout.setDividerDrawable(drawable);
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    }
}
