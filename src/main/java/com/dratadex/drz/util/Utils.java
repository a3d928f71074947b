/*
 * Converts dp to pixels by the display density, so 10 dp at density 2.0 is 20 px.
 */
package com.dratadex.drz.util;

import android.content.Context;

public class Utils {

    public static float dp2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
