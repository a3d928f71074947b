package com.elmetro.ring

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.elmetro.ring.activity.main.Splash
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: does the host's part and no more. Starts the backend replacement, points the app at it, launches the
 * launcher Splash, lets time pass until the next screen shows, and writes what each screen shows under target/start/.
 * Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    private val out = File("target/start").apply { mkdirs() }

    @Test
    fun start() {
        println("backend replacement at " + TestBackend.point().baseUrl())
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        var intent: android.content.Intent? = null
        var adShown = false
        waitUntil(15000) {
            if (!adShown && splash.findViewById<View>(R.id.iv_ad) != null) {
                adShown = true
                record("1-splash", splash)
            }
            nextStarted()?.also { intent = it } != null
        }
        val next = intent ?: return println("Splash opened no next screen")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        waitUntil(3000) { false }
        record("2-" + screen.javaClass.simpleName, screen)
    }

    private fun record(name: String, activity: Activity) {
        val texts = visibleTexts(activity)
        File(out, "$name.txt").writeText(texts.joinToString("\n"))
        println("== $name: ${activity.javaClass.name}\n" + texts.joinToString("\n"))
        val root = activity.window.decorView
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
