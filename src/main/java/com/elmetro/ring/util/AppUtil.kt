/*
 * Collects app-wide helpers in one singleton object: shared-preference reads and writes, device
 * and package facts, screen and system-bar sizing, unit conversion, text spans, HTML image
 * extraction, toasts, activity and service launching, and server URL building. Nearly every member
 * reaches Android through getContext(), which reads the application context from DringApplication,
 * so that context must be in place before any helper runs. Two preference files are kept apart:
 * the prefsName file holds ordinary settings and is emptied by clearPrefs, while the
 * persistPrefsName file is touched only by the persist pair. Several helpers build on each other:
 * getScreenWidth caches its measurement in preferences and getThumbnailHeight uses it, and
 * getNavigationBarHeight depends on hasSoftNavigationBar.
 */
package com.elmetro.ring.util

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast

import cn.jpush.android.api.JPushInterface

import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.DringApplication
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.DownloadApkService
import com.elmetro.ring.activity.topic.DragPhotoActivity
import com.elmetro.ring.view.DividerItemDecoration

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * As a Kotlin object there is one instance per process, so every field below, including the
 * mutable URL vars, is shared by all callers.
 */
object AppUtil {

    /**
     * Exposes the singleton itself as a static field, so Java callers can write AppUtil.instance
     * instead of AppUtil.INSTANCE.
     */
    @JvmField
    val instance = this

    /**
     * Preference file used by every save, get, remove and clear helper except the persist pair.
     */
    val prefsName = "com.elmetro.ring"
    /**
     * Preference file that clearPrefs never empties; only savePersistBoolean and getPersistBoolean
     * read or write it.
     */
    val persistPrefsName = "without_clear.info"

    // Web and API hosts; each is a var so a run can point the app at another server.
    @JvmField
    var activityBaseUrl = "https://activity.shop.example/"
    @JvmField
    var defaultApiUrl = "https://api.shop.example/app/"
    @JvmField
    var communityUrl = "https://shequ.shop.example/wap/"
    @JvmField
    var mobileUrl = "https://m.shop.example/"
    @JvmField
    var homeUrl = "https://home.shop.example/wap/"

    /**
     * Reads the var at call time, so a later reassignment of defaultApiUrl is seen by every later
     * caller.
     */
    fun getDefaultApiUrl() = defaultApiUrl

    val defaultKey: String
        get() = "YOUR_KEY"

    val saltString: String
        get() = "YOUR_SALT"

    val imageSizeSuffix = "!300X200"

    /**
     * Separate from defaultApiUrl: the two start with the same text, but assigning one leaves the
     * other unchanged.
     */
    var apiBaseUrl: String = "https://api.shop.example/app/"

    /**
     * Every helper resolves its Context through this call, so all of them rely on
     * DringApplication.context already holding the application context.
     */
    fun getContext(): Context {
        return DringApplication.context.appContext
    }

    /**
     * Environment selector stored under app_env in the regular file; it is 0 when never set, and
     * because it lives in prefsName, clearPrefs resets it to 0.
     */
    fun getAppEnv(): Int {
        return AppUtil.getIntPref("app_env", 0)
    }

    fun setAppEnv(env: Int) {
        AppUtil.saveInt("app_env", env)
    }

    /**
     * init jpush tags and aliases
     */
    fun initJPush(context: Context) {
        // Alias and tag text come from preferences written elsewhere; both fall back to an empty
        // string when absent.
        val alias = getStringPref("jpush_alias", "")
        val tag = getStringPref("jpush_tag", "")
        Logger.log("jpush alias {$alias}")
        Logger.log("jpush tag {$tag}")

        // A LinkedHashSet drops repeated tags but keeps first-seen order, so the tag text "a|b|a"
        // becomes {a, b}. An empty tag adds nothing, leaving the set empty.
        val tagSet = LinkedHashSet<String>()
        if (Utils.isNotEmpty(tag)) {
            // Kotlin's split takes "|" literally rather than as a regex, so every pipe separates
            // one tag; a doubled pipe, as in "a||b", yields an empty-string tag.
            if (tag.contains("|")) {
                for (t in tag.split("|")) {
                    tagSet.add(t)
                }
            } else {
                tagSet.add(tag)
            }
        }
        // Only a zero result code is logged; any other code passes without any log line.
        JPushInterface.setAliasAndTags(context, alias, tagSet) { code, info, tags ->
            if (code == 0) {
                Logger.log("[jpush tag] {success code: ${info ?: ""}}")
            }
        }
    }

    /**
     * Decides from hardware keys first. On API 14+, a device with neither a permanent menu key nor
     * a back key is taken to have an on-screen bar. If it has either key, API 17+ falls back to
     * comparing the real and usable display sizes. Below API 14 the answer is always false.
     */
    fun hasSoftNavigationBar(): Boolean {
        var hasNavigationBar = false
        var hasMenuKey = false
        var hasBackKey = false

        // These assignments overwrite the initial false values; only hasNavigationBar's default
        // survives, and it is returned for API below 14 or for a keyed device on API 14 to 16.
        hasMenuKey = ViewConfiguration.get(getContext()).hasPermanentMenuKey()
        hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)

        if (Build.VERSION.SDK_INT >= 14) {
            if (!hasMenuKey && !hasBackKey) {
                hasNavigationBar = true
            } else if (Build.VERSION.SDK_INT >= 17) {
                hasNavigationBar = hasNavigationBarBySize()
            }
        }
        return hasNavigationBar
    }

    /**
     * getRealMetrics reports the whole panel, while getMetrics can be smaller when system
     * decoration such as a navigation bar takes room. Any shortfall therefore means a bar is
     * present: real 1080x1920 against usable 1080x1794 gives true. getRealMetrics needs API 17,
     * which is why hasSoftNavigationBar only calls this on 17+.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun hasNavigationBarBySize(): Boolean {
        val windowManager = getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay

        val realDisplayMetrics = DisplayMetrics()
        display.getRealMetrics(realDisplayMetrics)

        val realHeight = realDisplayMetrics.heightPixels
        val realWidth = realDisplayMetrics.widthPixels

        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)

        val displayHeight = displayMetrics.heightPixels
        val displayWidth = displayMetrics.widthPixels

        // Width is compared as well as height because in landscape the bar can sit at the side and
        // narrow the usable width instead.
        return realWidth - displayWidth > 0 || realHeight - displayHeight > 0
    }

    /**
     * First finds the status_bar_height resource id by reflection on the internal
     * com.android.internal.R$dimen class and converts it to pixels. If any step throws, it looks
     * up the same name as a public android dimen instead. The result stays 0 when that lookup
     * finds no id either.
     */
    fun getStatusBarHeight(): Int {
        var result = 0
        try {
            val c = Class.forName("com.android.internal.R\$dimen")
            val o = c.newInstance()
            val field = c.getField("status_bar_height")
            // The field value is read as an object and parsed back through toString, giving the
            // int resource id that getDimensionPixelSize expects.
            val x = Integer.parseInt(field.get(o).toString())
            result = getContext().resources.getDimensionPixelSize(x)
        } catch (e: Exception) {
            e.printStackTrace()
            val resourceId = getContext().resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = getContext().resources.getDimensionPixelSize(resourceId)
            }
        }

        return result
    }

    /**
     * Returns 0 whenever hasSoftNavigationBar reports no bar, even if the system defines
     * navigation_bar_height. Otherwise it converts that dimension to pixels, and it also returns 0
     * if the resource is missing.
     */
    fun getNavigationBarHeight(): Int {
        if (AppUtil.hasSoftNavigationBar()) {
            val res = AppUtil.getContext().resources
            val resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android")
            if (resourceId > 0) {
                return res.getDimensionPixelSize(resourceId)
            }
        }
        return 0
    }

    /**
     * Each save helper opens the prefsName file and calls commit, which writes synchronously and
     * blocks the calling thread until the write finishes.
     */
    fun saveString(key: String, value: String) {
        val prefs = AppUtil.getContext().getSharedPreferences(
            AppUtil.prefsName,
            Context.MODE_PRIVATE
        )
        val editor = prefs.edit()
        editor.putString(key, value)
        editor.commit()
    }

    fun saveInt(key: String, value: Int) {
        val prefs = AppUtil.getContext().getSharedPreferences(
            AppUtil.prefsName,
            Context.MODE_PRIVATE
        )
        val editor = prefs.edit()
        editor.putInt(key, value)
        editor.commit()
    }

    fun saveLong(key: String, value: Long) {
        val prefs = AppUtil.getContext().getSharedPreferences(
            AppUtil.prefsName,
            Context.MODE_PRIVATE
        )
        val editor = prefs.edit()
        editor.putLong(key, value)
        editor.commit()
    }

    fun saveBoolean(key: String, value: Boolean) {
        val prefs = AppUtil.getContext().getSharedPreferences(
            AppUtil.prefsName,
            Context.MODE_PRIVATE
        )
        val editor = prefs.edit()
        editor.putBoolean(key, value)
        editor.commit()
    }

    /**
     * After removal, a getter returns whatever default its caller passes for this key.
     */
    fun removePref(key: String) {
        val prefs = AppUtil.getContext().getSharedPreferences(
            AppUtil.prefsName,
            Context.MODE_PRIVATE
        )
        val edit = prefs.edit()
        edit.remove(key)
        edit.commit()
    }

    /**
     * Empties only the prefsName file, so persistPrefsName values survive. It also drops cached
     * entries such as screen_width, screen_heigh and app_env, so the next reads measure again or
     * fall back to 0.
     */
    fun clearPrefs() {
        val prefs = AppUtil.getContext().getSharedPreferences(
            AppUtil.prefsName,
            Context.MODE_PRIVATE
        )
        val edit = prefs.edit()
        edit.clear()
        edit.commit()
    }

    /**
     * Returns defValue when the key is absent. A key stored with a different type, for example
     * through saveInt, makes SharedPreferences throw ClassCastException here.
     */
    fun getStringPref(key: String, defValue: String): String {
        val prefs = AppUtil.getContext().getSharedPreferences(
            AppUtil.prefsName,
            Context.MODE_PRIVATE
        )
        return prefs.getString(key, defValue)
    }

    /**
     * The second parameter is the fallback returned for a missing key, not a value to store; the
     * Long and Boolean getters work the same way.
     */
    fun getIntPref(key: String, value: Int): Int {
        val prefs = AppUtil.getContext().getSharedPreferences(
            AppUtil.prefsName,
            Context.MODE_PRIVATE
        )
        return prefs.getInt(key, value)
    }

    fun getLongPref(key: String, value: Long): Long {
        val prefs = AppUtil.getContext().getSharedPreferences(
            AppUtil.prefsName,
            Context.MODE_PRIVATE
        )
        return prefs.getLong(key, value)
    }

    fun getBooleanPref(key: String, value: Boolean): Boolean {
        val prefs = AppUtil.getContext().getSharedPreferences(
            AppUtil.prefsName,
            Context.MODE_PRIVATE
        )
        return prefs.getBoolean(key, value)
    }

    /**
     * For storing data that should not be cleared when clearing cache info
     */
    fun savePersistBoolean(key: String, value: Boolean) {
        // Writes to persistPrefsName, which clearPrefs never empties.
        val prefs = AppUtil.getContext().getSharedPreferences(
            AppUtil.persistPrefsName,
            Context.MODE_PRIVATE
        )
        val editor = prefs.edit()
        editor.putBoolean(key, value)
        editor.commit()
    }

    /**
     * Reads the persist file only, so a key saved with saveBoolean is not visible here, and the
     * reverse holds too.
     */
    fun getPersistBoolean(key: String, value: Boolean): Boolean {
        val prefs = AppUtil.getContext().getSharedPreferences(
            AppUtil.persistPrefsName,
            Context.MODE_PRIVATE
        )
        return prefs.getBoolean(key, value)
    }

    /**
     * Looks up this app's own package, so the result equals context.packageName; an empty string
     * comes back only if the lookup throws.
     */
    fun getAppPackageName(): String {
        return try {
            val packageInfo = AppUtil.getContext().packageManager
                .getPackageInfo(AppUtil.getContext().packageName, 0)

            packageInfo.packageName
        } catch (e: Exception) {
            ""
        }

    }

    /**
     * The getters are renamed for the JVM because the default names getVersionName,
     * getVersionCode, getAppPackageName and getAndroidId would clash with the functions of the
     * same names below. Each property simply calls its function.
     */
    val versionName: String
        @JvmName("versionNameValue") get() = getVersionName()

    val versionCode: Int
        @JvmName("versionCodeValue") get() = getVersionCode()

    val appPackageName: String
        @JvmName("appPackageNameValue") get() = getAppPackageName()

    val androidId: String
        @JvmName("androidIdValue") get() = getAndroidId()

    fun getVersionName(): String {
        return try {
            val packageInfo = AppUtil.getContext().packageManager
                .getPackageInfo(AppUtil.getContext().packageName, 0)

            packageInfo.versionName
        } catch (e: Exception) {
            ""
        }

    }

    /**
     * -1 marks a failed lookup and cannot be confused with a real version code, since Android
     * requires those to be positive.
     */
    fun getVersionCode(): Int {
        return try {
            val packageInfo = AppUtil.getContext().packageManager
                .getPackageInfo(AppUtil.getContext().packageName, 0)

            packageInfo.versionCode
        } catch (e: Exception) {
            -1
        }

    }

    /**
     * Settings.Secure can return null for ANDROID_ID. A fixed fallback string is then returned, so
     * every device without an id reports the same value.
     */
    fun getAndroidId(): String {
        val id = Settings.Secure.getString(
            AppUtil.getContext().contentResolver,
            Settings.Secure.ANDROID_ID
        )
        return id ?: "1234567890000"
    }

    val osVersion: String
        get() = Build.VERSION.RELEASE

    val deviceBrand: String
        get() = Build.BRAND

    /**
     * Spaces become underscores, so the model "Model A 1" is reported as "Model_A_1".
     */
    val deviceModel: String
        get() = Build.MODEL.replace(" ", "_")

    val deviceProduct: String
        get() = Build.PRODUCT

    /**
     * Walks the processes ActivityManager reports to this app and returns the first name
     * containing both "launcher" and "android". Returns null when none matches.
     */
    fun getLauncherPackageName(): String? {
        val am = AppUtil.getContext()
            .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val procList = am.runningAppProcesses
        for (proc in procList) {
            val name = proc.processName
            if (name.contains("launcher") && name.contains("android")) {
                Logger.logTagged("getLauncherPkgName*********", "launcherPkg =  " + name)
                return name
            }
        }
        return null
    }

    /**
     * Reads a string entry from the application's manifest meta-data. Returns an empty string when
     * the package lookup throws NameNotFoundException or the app has no meta-data bundle.
     */
    fun getMetaDataString(name: String): String {
        var value = ""
        try {
            val context = AppUtil.getContext() ?: return ""
            val pm = context.packageManager
            if (context != null && pm != null) {
                val info = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                if (info != null && info.metaData != null) {
                    value = info.metaData.getString(name)
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return value
    }

    /**
     * The first call measures the window through the activity and caches the width under
     * screen_width. Later calls return the cache without measuring, until the key is removed or
     * clearPrefs runs. A stored 0 counts as not cached.
     */
    fun getScreenWidth(activity: Activity): Int {
        var width = AppUtil.getIntPref("screen_width", 0)
        if (width == 0) {
            val dm = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(dm)
            AppUtil.saveInt("screen_width", dm.widthPixels)
            width = dm.widthPixels
        }
        return width
    }

    /**
     * Same caching as getScreenWidth, but under the key screen_heigh, so the two values are stored
     * and cleared independently.
     */
    fun getScreenHeight(activity: Activity): Int {
        var height = AppUtil.getIntPref("screen_heigh", 0)
        if (height == 0) {
            val dm = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(dm)
            AppUtil.saveInt("screen_heigh", dm.heightPixels)
            height = dm.heightPixels
        }
        return height
    }

    /**
     * Adding 0.5 before truncation rounds positive results to the nearest pixel: 3dp at density
     * 2.625 is 7.875 + 0.5 = 8.375, giving 8 where plain truncation would give 7.
     */
    fun dpToPx(dp: Float): Int {
        val displayMetrics = AppUtil.getContext().resources.displayMetrics
        return (dp * displayMetrics.density + 0.5f).toInt()
    }

    fun dp2px(dp: Float): Int = dpToPx(dp)

    /**
     * Divides by density with the same half-up rounding, so 100px at density 3 is 33.33 + 0.5,
     * giving 33.
     */
    fun pxToDp(px: Float): Int {
        val displayMetrics = AppUtil.getContext().resources.displayMetrics
        return (px / displayMetrics.density + 0.5f).toInt()
    }

    /**
     * scaledDensity also folds in the user's font-size setting, so the same number can map to more
     * pixels as sp than as dp.
     */
    fun spToPx(sp: Float): Int {
        val displayMetrics = AppUtil.getContext().resources.displayMetrics
        return (sp * displayMetrics.scaledDensity + 0.5f).toInt()
    }

    fun pxToSp(px: Float): Int {
        val displayMetrics = AppUtil.getContext().resources.displayMetrics
        return (px / displayMetrics.scaledDensity + 0.5f).toInt()
    }

    /**
     * whatResId becomes Message.what and o becomes Message.obj; the message is handled on the
     * handler's own thread.
     */
    fun sendHandlerMessage(handler: Handler, o: Any?, whatResId: Int) {
        val msg = handler.obtainMessage(whatResId, o)
        msg.sendToTarget()
    }

    /**
     * Lines are appended without their line breaks, so a file holding "a" and "b" on two lines
     * comes back as "ab". use closes the reader even if reading throws. Any IOException, including
     * a missing asset, yields an empty string.
     */
    fun readAssetFile(fileName: String): String {
        val contextStr = StringBuilder()
        try {
            val assetManager = AppUtil.getContext().assets
            BufferedReader(InputStreamReader(assetManager.open(fileName))).use { bf ->
                var line = bf.readLine()
                while (line != null) {
                    contextStr.append(line)
                    line = bf.readLine()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        }

        return contextStr.toString()
    }

    fun getNetworkUnavailableText(): String {
        return AppUtil.getContext().getString(R.string.network_unavailable)
    }

    fun getGenericErrorText(): String {
        return AppUtil.getContext().getString(R.string.generic_error)
    }

    fun getRequestErrorText(): String {
        return AppUtil.getContext().getString(R.string.request_exception)
    }

    /**
     * Each of the four launch helpers calls overridePendingTransition right after the start call.
     * That order matters, because the transition override only applies when called immediately
     * after startActivity or finish.
     */
    @Deprecated(message = "")
    fun openActivityForResultByClass(
        activity: Activity,
        tClass: Class<*>,
        requestCode: Int
    ) {
        activity.startActivityForResult(Intent(activity, tClass), requestCode)
        activity.overridePendingTransition(R.anim.layout_out_alpha, R.anim.layout_enter_alpha)
    }

    @Deprecated(message = "")
    fun openActivityForResultByIntent(activity: Activity, intent: Intent, requestCode: Int) {
        activity.startActivityForResult(intent, requestCode)
        activity.overridePendingTransition(R.anim.layout_out_alpha, R.anim.layout_enter_alpha)
    }

    @Deprecated(message = "")
    fun openActivityByIntent(mActivity: Activity, intent: Intent) {
        mActivity.startActivity(intent)
        mActivity.overridePendingTransition(R.anim.layout_out_alpha, R.anim.layout_enter_alpha)
    }

    @Deprecated(message = "")
    fun openActivityByClass(activity: Activity, tClass: Class<*>) {
        val i = Intent(activity, tClass)
        activity.startActivity(i)
        activity.overridePendingTransition(R.anim.layout_out_alpha, R.anim.layout_enter_alpha)
    }

    /**
     * Sends a broadcast through the system to any matching receiver, unlike
     * sendLocalBroadcastAction, which stays inside this process.
     */
    fun sendBroadcastAction(context: Context, action: String) {
        val intent = Intent()
        intent.action = action
        context.sendBroadcast(intent)
    }

    /**
     * Reaches only receivers registered with LocalBroadcastManager in this process; receivers
     * registered through Context.registerReceiver do not get it.
     */
    fun sendLocalBroadcastAction(context: Context, action: String) {
        val intent = Intent()
        intent.action = action
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Does nothing below API 21, where Window.statusBarColor does not exist.
     */
    fun setStatusBarColor2(activity: Activity, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = color
        }
    }

    /**
     * highlight text
     *
     * @param context    conetxt
     * @param wordtoSpan string to be highlighted
     * @param color      color resid
     * @param start      start position
     * @param end        end position
     * @return SpannableString
     */
    fun applyColorSpan(
        context: Context,
        wordtoSpan: SpannableString,
        color: Int,
        start: Int,
        end: Int
    ): SpannableString {
        // The color is resolved through the context's resources, not used as a packed ARGB value.
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span. The passed
        // SpannableString is changed in place and returned.
        wordtoSpan.setSpan(
            ForegroundColorSpan(context.resources.getColor(color)),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return wordtoSpan
    }

    /**
     * adjust font size
     *
     * @param context    context
     * @param wordtoSpan source string
     * @param size       size(sp)
     * @param start      start position
     * @param end        end position
     * @return SpannableString
     */
    fun applyAbsoluteSizeSpan(
        context: Context,
        wordtoSpan: SpannableString,
        size: Int,
        start: Int,
        end: Int
    ): SpannableString {
        // The size is converted with spToPx because the one-argument AbsoluteSizeSpan expects
        // pixels; the span is added to the passed string in place.
        wordtoSpan.setSpan(
            AbsoluteSizeSpan(AppUtil.spToPx(size.toFloat())),
            start, end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return wordtoSpan
    }

    /**
     *
     * @param str source string
     * @param key string to find
     * @return count of the string to find
     */
    fun countSubstring(str: String, key: String): Int {
        // Counts non-overlapping matches by cutting the string after each hit and searching again,
        // so "aaaa" with key "aa" gives 2, not 3.
        var str = str
        var lastIndex = 0
        var count = 0

        lastIndex = str.indexOf(key)

        while (lastIndex != -1) {
            count++
            str = str.substring(lastIndex + key.length)
            lastIndex = str.indexOf(key)
        }
        return count
    }

    /**
     * Each matched img tag is appended to img, and the src pattern reruns over the whole
     * accumulated text. Earlier sources are found again on every pass; the contains check keeps
     * each URL once, in first-seen order.
     */
    fun extractImgSrcs(htmlStr: String): ArrayList<String> {
        var img = ""
        val pImg: Pattern
        val mImg: Matcher
        var sUrl: String
        val imgSrcs = ArrayList<String>()
        // img url
        val regExImg = "<img.*src\\s*=\\s*(.*?)[^>]*?>"
        pImg = Pattern.compile(regExImg, Pattern.CASE_INSENSITIVE)
        mImg = pImg.matcher(htmlStr)
        // Because .* is greedy and does not cross line breaks, several img tags on one line form a
        // single match; the inner src loop still finds every src inside it.
        while (mImg.find()) {
            // img label
            img = img + "," + mImg.group()
            // image src
            val m = Pattern.compile("src\\s*=\\s*\"?(.*?)(\"|>|\\s+)").matcher(img)
            while (m.find()) {
                sUrl = m.group(1)
                if (!imgSrcs.contains(sUrl)) {
                    imgSrcs.add(sUrl)
                }
            }
        }
        return imgSrcs
    }

    /**
     * Unlike extractImgSrcs, this match is case-sensitive and needs src= with no spaces around the
     * equals sign. It returns whole tag text, duplicates included.
     */
    fun extractImgTags(HTML: String): List<String> {
        val imgRegExp = "<img.*src=(.*?)[^>]*?>"
        val patten = Pattern.compile(imgRegExp)
        val m = patten.matcher(HTML)
        val imgTags = ArrayList<String>()
        while (m.find()) {
            imgTags.add(m.group())
        }
        return imgTags
    }

    /**
     * Takes only the first src attribute and returns an empty string when none is found.
     */
    fun extractFirstSrc(path: String): String {
        var src = ""
        val m = Pattern.compile("src\\s*=\\s*\"?(.*?)(\"|>|\\s+)").matcher(path)
        if (m.find()) {
            src = m.group(1)
        }
        return src
    }

    /**
     * get current line number
     *
     * @param editText current edittext
     * @return line number of current cursor
     */
    fun getCurrentLineNumber(editText: EditText): Int {
        var currentLine = -1
        val start = Selection.getSelectionStart(editText.text)

        // avoid index out of boundary
        if (start == -1) return -1

        val inputLayout = editText.layout
        // getLineForOffset counts from 0, so adding 1 makes a cursor on the first line report 1.
        currentLine = inputLayout.getLineForOffset(start) + 1
        return currentLine
    }

    /**
     * Any unparsable input, such as "12a" or " 5" with a leading space, is logged and gives -1.
     */
    fun parseIntOrDefault(value: String): Int {
        var result = -1
        try {
            result = Integer.valueOf(value)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    fun setViewMargins(view: View, top: Int, left: Int, right: Int) {
        // top, left and right are dp values. top also gets the status bar height, which places the
        // view below a status bar drawn over content, as setUiDrownMode sets up; top 8 at density
        // 3 with a 72px bar gives 24 + 72 = 96. The bottom margin is always 0.
        val vtop = AppUtil.dpToPx(top.toFloat()) + AppUtil.getStatusBarHeight()
        val vright = AppUtil.dpToPx(right.toFloat())
        // The view's layoutParams must be RelativeLayout.LayoutParams, or this cast throws
        // ClassCastException.
        val lp = view.layoutParams as RelativeLayout.LayoutParams
        lp.setMargins(
            AppUtil.dpToPx(left.toFloat()), vtop, vright, 0
        )
        view.layoutParams = lp
    }

    /**
     * get action bar height
     *
     * @return action bar height
     */
    val toolbarHeight: Int
        get() {
            // Reads the app's own tool_bar_size dimension, in pixels, rather than a theme
            // attribute.
            val actionBarHeight = AppUtil.getContext()
                .resources.getDimensionPixelSize(R.dimen.tool_bar_size)
            Logger.log("action bar size : $actionBarHeight")
            return actionBarHeight
        }

    /**
     * get tab bar height
     *
     * @return tab bar height
     */
    val tabBarHeight: Int
        get() {
            // Same as toolbarHeight, but reads the tab_bar_size dimension.
            val actionBarHeight = AppUtil.getContext()
                .resources.getDimensionPixelSize(R.dimen.tab_bar_size)
            Logger.log("tab bar size : $actionBarHeight")
            return actionBarHeight
        }

    fun readProcessCmdline(pid: Int): String? {
        val file = "/proc/$pid/cmdline"
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader(file))
            val line = reader.readLine()
            return if (!TextUtils.isEmpty(line)) line.trim { it <= ' ' } else line
        } catch (e: Throwable) {
            (e as java.lang.Throwable).printStackTrace()
            return null
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * ui state listener
     */
    interface UIDrownListener {

        /**
         * success listener
         */
        fun onUiDrowned()

        /**
         * Not supported
         */
        fun onUiDrownUnsupported()
    }

    /**
     * draw content under a transparent status bar
     */
    fun setUiDrownMode(activity: Activity, uiDrownListener: UIDrownListener) {
        // KitKat only gets the translucent-status flag, added just when it is not already set. API
        // 21+ instead lays content out behind the status bar and paints the bar transparent. API
        // 20 and anything below 19 get onUiDrownUnsupported, leaving the listener to choose a
        // fallback.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            val winParams = activity.window.attributes
            if ((winParams.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0) {
                winParams.flags =
                    winParams.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                activity.window.attributes = winParams
            }
            uiDrownListener.onUiDrowned()
        } else if (Build.VERSION.SDK_INT >= 21) {
            val decorView = activity.window.decorView
            // LAYOUT_FULLSCREEN lets content extend under the status bar, and LAYOUT_STABLE keeps
            // insets constant as bars show or hide. The assignment replaces any visibility flags
            // already set on the decor view.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            activity.window.statusBarColor = Color.TRANSPARENT
            uiDrownListener.onUiDrowned()
        } else {
            uiDrownListener.onUiDrownUnsupported()
        }
    }


    fun getImageRequestOptions(): RequestOptions {
        // Every call builds fresh options that bypass Glide's memory cache; disk caching stays at
        // Glide's default.
        return RequestOptions().skipMemoryCache(true)
    }

    fun getThumbnailHeight(activity: Activity): Int {

        // Scales the cached screen width by 300/620 with integer division, so a width of 1080
        // gives 324000 / 620 = 522.
        return AppUtil.getScreenWidth(activity) * 300 / 620
    }

    fun showToastResId(str: Int) {
        // str is a string resource id. This shows the toast on the calling thread; background
        // callers can use showToastOnMainThread.
        Toast.makeText(AppUtil.getContext(), str, Toast.LENGTH_SHORT).show()
    }

    fun showToastObject(str: Any?) {
        // Shows nothing for null, or for an object whose text form is empty.
        if (str == null || str.toString() == "") return
        Toast.makeText(AppUtil.getContext(), str.toString(), Toast.LENGTH_SHORT).show()
    }

    fun showToastOnMainThread(str: String?) {
        if (str == null || str == "") return
        // Posting to the main looper lets any thread call this; the toast appears once the main
        // thread finishes its current work.
        Handler(Looper.getMainLooper()).post { Toast.makeText(AppUtil.getContext(), str, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Deletes the direct entries of the temp directory; File.delete removes a subdirectory only
     * when it is empty, so non-empty folders remain.
     */
    fun clearCacheFiles() {
        val tmpFolder = File(FileUtil.getTempDir())
        val files = tmpFolder.listFiles()
        for (f in files) {
            f.delete()
        }
    }

    /**
     * get linear layout manager with vertical orientation
     */
    fun createVerticalLayoutManager(context: Context): LinearLayoutManager {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        return layoutManager
    }

    /**
     * open photo viewer
     */
    fun openPhotoViewer(
        activity: Activity, list0: ArrayList<Int>, list1: ArrayList<Int>, picList: ArrayList<String>,
        pos: Int, height: ArrayList<Int>, width: ArrayList<Int>, withAnimation: Boolean
    ) {
        // When pos is not below the list size, no activity is started and only the fade transition
        // is applied. The extra names, including startWithAnimatie, are the keys DragPhotoActivity
        // must read, spelled exactly as here.
        if (pos < picList.size) {
            val it = Intent(activity, DragPhotoActivity::class.java)
            it.putIntegerArrayListExtra("location0", list0)
            it.putIntegerArrayListExtra("location1", list1)
            it.putExtra("position", pos)
            it.putIntegerArrayListExtra("listHeight", height)
            it.putIntegerArrayListExtra("listWidth", width)
            it.putStringArrayListExtra("picList", picList)
            it.putExtra("startWithAnimatie", withAnimation)
            activity.startActivity(it)

            // With animation on, the system transition is disabled with (0, 0).
            if (withAnimation) {
                activity.overridePendingTransition(0, 0)
            }
        } else {
            activity.overridePendingTransition(R.anim.layout_out_alpha, R.anim.layout_enter_alpha)
        }
    }

    /**
     * append image suffix
     */
    fun appendImageSuffix(url: String): String {
        var picUrl = url
        // Adds imageSizeSuffix only to URLs containing either of the two host fragments; any other
        // URL comes back unchanged.
        if (picUrl.contains("shop.example") || picUrl.contains("upaiyun.com")) {
            picUrl += AppUtil.imageSizeSuffix
        }
        return picUrl
    }

    fun installApk(context: Context, file: File) {

        val intent = Intent(Intent.ACTION_VIEW)

        val type = "application/vnd.android.package-archive"
        if (Build.VERSION.SDK_INT >= 24) {
            val apkUri = FileProvider.getUriForFile(context, "com.elmetro.ring.fileProvider", file)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(apkUri, type)
        } else {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setDataAndType(Uri.fromFile(file), type)
        }
        context.startActivity(intent)
    }

    /**
     * start download apk
     *
     * @param act current activity
     * @param url download url
     */
    fun startApkDownload(act: Activity, url: String) {
        // Hands the url to DownloadApkService as the "url" extra and posts a notice toast on the
        // main thread; the download itself is left to that service.
        val intent = Intent(act, DownloadApkService::class.java)
        val bundle = Bundle()
        bundle.putString("url", url)
        intent.putExtras(bundle)
        act.startService(intent)
        AppUtil.showToastOnMainThread("正为您更新客户端,请稍候")
    }

    /**
     * withDivider defaults to false. When true, it adds a DividerItemDecoration using the
     * manager's vertical orientation and the white color resource. Calling this again on the same
     * RecyclerView adds another decoration.
     */
    fun setupRecyclerView(
        recyclerView: RecyclerView, context: Context,
        adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, withDivider: Boolean = false
    ) {
        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        if (withDivider) {
            recyclerView.addItemDecoration(
                DividerItemDecoration(
                    layoutManager.orientation,
                    context.resources.getColor(R.color.white)
                )
            )
        }
    }


    fun getCommunityUrl():String
    {
        // Reads the var on each call, so a reassigned communityUrl takes effect at once;
        // getMobileUrl works the same way.
        return communityUrl
    }
    /**
     * @return m站url
     */
    fun getMobileUrl():String
    {
        return mobileUrl
    }

    /**
     * @return 证书信息URL
     */
    fun getCertificateUrl():String
    {
        // Plain concatenation, so mobileUrl must keep its trailing slash for the path to join
        // correctly.
        return mobileUrl + "user/certificate"
    }

    /**
     * 个人空间url
     */
    fun getHomeUrl():String
    {
        // Appends is_diff from the user_space_diff preference, which defaults to "0"; the stored
        // value is inserted as is, without URL encoding.
        return homeUrl + "?is_diff="+AppUtil.getStringPref("user_space_diff","0")
    }

}
