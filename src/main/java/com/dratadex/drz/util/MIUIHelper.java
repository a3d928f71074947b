/*
 * Looks up a platform window class and its public static flag by name, then calls the window's
 * setExtraFlags through reflection. A missing class, field or method makes it return false.
 */
package com.dratadex.drz.util;

import android.app.Activity;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Dark status-bar icons on MIUI through its window extra flag.
 */
public class MIUIHelper {

    public static boolean setStatusBarDarkMode(Activity activity, boolean darkMode) {
        Window window = activity.getWindow();
        try {
            Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int flag = field.getInt(params);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // The flag is passed as the mask, so only that bit changes: it is set to the flag for
            // dark and cleared with 0 otherwise.
            setExtraFlags.invoke(window, darkMode ? flag : 0, flag);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
