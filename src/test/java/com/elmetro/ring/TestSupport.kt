package com.elmetro.ring

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elmetro.ring.api.SignApi
import com.elmetro.ring.util.AppUtil
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import stubs.backend.Backend
import java.time.Duration

/** The host's part shared by the tests and the start example: one backend replacement per test JVM, the app pointed at it. */
object TestBackend {
    val backend: Backend by lazy { Backend.start() }

    /** Points every base URL the app reads at the backend replacement on this machine. */
    fun point(): Backend {
        val base = backend.baseUrl()
        val root = base.removeSuffix("app/")
        AppUtil.apiBaseUrl = base
        AppUtil.defaultApiUrl = base
        SignApi.regionBaseUrl = base
        AppUtil.activityBaseUrl = root
        AppUtil.communityUrl = root
        AppUtil.mobileUrl = root
        AppUtil.homeUrl = root
        return backend
    }
}

/**
 * Lets the main looper's clock run in steps, while the app's background threads work, until [done] holds.
 * The clock moves on between tasks, since the pull-to-refresh view's scroll checker re-posts itself at once
 * until its scroller, which reads the clock, has finished.
 */
fun waitUntil(timeoutMs: Long = 20000, done: () -> Boolean): Boolean {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        repeat(20) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5))
            for (i in 0 until 100) {
                val next = looper.nextScheduledTaskTime
                if (next == Duration.ZERO || next.toMillis() > SystemClock.uptimeMillis()) break
                looper.runOneTask()
            }
        }
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

/** The texts that the activity's visible views show, in layout order. */
fun visibleTexts(activity: Activity): List<String> {
    val out = ArrayList<String>()
    fun walk(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(activity.window.decorView)
    return out
}

fun nextStarted(): android.content.Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
