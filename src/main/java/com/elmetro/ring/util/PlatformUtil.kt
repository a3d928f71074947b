/*
 * Detects MIUI and Flyme and styles the status bar to match. setStatusBarDarkMode routes to the
 * vendor helper when one of those systems is found, and otherwise to the standard light-status-bar
 * flag, while setStatusBarColor3 picks the bar color by API level. Detection reads system
 * properties or reflects on Build on every access, with no caching.
 */
package com.elmetro.ring.util

import android.app.Activity
import android.os.Build
import android.view.View
import com.elmetro.ring.R
import com.dratadex.drz.util.BuildProperties
import com.dratadex.drz.util.FlymeHelper
import com.dratadex.drz.util.MIUIHelper
import java.io.IOException

object PlatformUtil {

    private val miuiVersionCodeKey = "ro.miui.ui.version.code"
    private val miuiVersionNameKey = "ro.miui.ui.version.name"
    private val miuiStorageKey = "ro.miui.internal.storage"

    /**
     * 判断是否为MIUI系统
     * @return是否为MIUI系统
     */
    val isMiui: Boolean
        get() {
            // Any of the three MIUI keys being non-empty counts, and an IOException from reading
            // the properties gives false.
            try {
                val properties: BuildProperties = BuildProperties.newInstance()
                return properties.getProperty(miuiVersionCodeKey, null).isNotEmpty()
                    || properties.getProperty(miuiVersionNameKey, null).isNotEmpty()
                    || properties.getProperty(miuiStorageKey, null).isNotEmpty()
            } catch (e: IOException) {
                return false
            }
        }


    val isFlyme: Boolean
        get() {
            try {
                // getMethod throws when Build has no public hasSmartBar, landing in the catch, so
                // reaching the return means the method exists.
                val method = Build::class.java.getMethod("hasSmartBar")
                return method != null
            } catch (e: Exception) {
                return false
            }
        }


    fun setStatusBarDarkMode(activity: Activity, darkMode: Boolean = true) {
        if (Build.VERSION.SDK_INT >= 23/*Build.VERSION_CODES.M*/) {

            // Every branch assigns systemUiVisibility outright, so flags set elsewhere on the
            // decor view are replaced; below API 23 nothing changes.
            if (PlatformUtil.isMiui) {
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                MIUIHelper.setStatusBarDarkMode(activity, darkMode)
            } else if (PlatformUtil.isFlyme) {
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                FlymeHelper.setStatusBarDarkMode(activity, darkMode)
            } else {
                if (Build.VERSION.SDK_INT >= 23) {
                    // darkMode true adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which draws dark icons
                    // on a light bar; false leaves only the layout flag.
                    if (darkMode) {
                        activity.window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    } else {
                        activity.window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    }
                }
            }
        }
    }


    /**
     * 设置状态栏颜色，5.0 到 6.0 之间固定使用黑色
     */
    fun setStatusBarColor3(activity: Activity, color: Int = activity.resources.getColor(R.color.colorPrimaryDark)) {


        // API 21 and 22 always get black whatever color is passed; below 21 the window is left as
        // is.
        if (Build.VERSION.SDK_INT >= 21 /*Build.VERSION_CODES.LOLLIPOP*/ && Build.VERSION.SDK_INT < 23 /*Build.VERSION_CODES.M*/) {

            // 设置状态栏颜色
            activity.window.statusBarColor = activity.resources.getColor(R.color.black)
        } else if (Build.VERSION.SDK_INT >= 23/*Build.VERSION_CODES.M*/) {
            activity.window.statusBarColor = color
        }
    }

    val isAtLeastMarshmallow: Boolean
        /**
         * The JvmName is needed because the getter would otherwise compile to
         * isAtLeastMarshmallow(), the same JVM signature as the function below.
         */
        @JvmName("atLeastMarshmallow") get() = isAtLeastMarshmallow()

    fun isAtLeastMarshmallow(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }
}
