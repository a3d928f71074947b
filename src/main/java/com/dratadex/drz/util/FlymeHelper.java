/*
 * Sets or clears one bit of a window's platform-specific layout flags through reflection, then
 * reapplies the attributes. It returns false when a field lookup or access fails, as on systems
 * without those fields.
 */
package com.dratadex.drz.util;

import android.app.Activity;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Dark status-bar icons on Flyme through its window layout flag.
 */
public class FlymeHelper {

    public static boolean setStatusBarDarkMode(Activity activity, boolean darkMode) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            // Only the flag's bit changes: with value 0b100 and bit 0b010, dark gives 0b110, and
            // light turns 0b110 back into 0b100.
            meizuFlags.setInt(lp, darkMode ? (value | bit) : (value & ~bit));
            activity.getWindow().setAttributes(lp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
