/*
 * Robolectric tests for start-up routing against the backend replacement. On a first run, Splash
 * must open the guide. On a later run it must open the main screen, whose tab bar has five menu
 * items, shows the home fragment first, and switches to the discovery page when the second tab is
 * clicked.
 */
package com.elmetro.ring

import android.content.Intent
import android.view.ViewGroup
import com.elmetro.ring.activity.main.FirstGuideActivity
import com.elmetro.ring.activity.main.MainActivity
import com.elmetro.ring.activity.main.Splash
import com.elmetro.ring.activity.main.fragment.DiscoveryFragment
import com.elmetro.ring.activity.main.fragment.MainMvpFragment
import com.elmetro.ring.activity.main.view.MainMenuItem
import com.elmetro.ring.util.AppUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() {
        // Each test points the app's base URLs at the backend replacement before any screen
        // starts.
        TestBackend.point()
    }

    /**
     * Waits up to 15 s of wall time for Splash's first started activity, then runs 4 s more and
     * requires no second start, so a double launch fails the test.
     */
    private fun splashLeadsTo(): Intent {
        Robolectric.buildActivity(Splash::class.java).setup()
        var next: Intent? = null
        assertTrue(waitUntil(15000) { nextStarted()?.also { next = it } != null })
        // A condition that is never met makes waitUntil run its whole 4000 ms.
        waitUntil(4000) { false }
        assertNull("Splash opens the next screen once", nextStarted())
        return next!!
    }

    @Test
    fun firstRunLeadsToTheGuide() {
        assertEquals(FirstGuideActivity::class.java.name, splashLeadsTo().component!!.className)
    }

    @Test
    fun laterRunsLeadToTheMainScreenWhoseTabsShowTheirPages() {
        // Marks the guide as seen for the current version, so Splash goes to the main screen.
        AppUtil.savePersistBoolean("first_guide" + AppUtil.getVersionName(), true)
        val next = splashLeadsTo()
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val bar = main.findViewById<ViewGroup>(R.id.tab_layout)
        // Only MainMenuItem children count as tabs; other children of the bar are ignored.
        val tabs = (0 until bar.childCount).map { bar.getChildAt(it) }.filterIsInstance<MainMenuItem>()
        assertEquals(5, tabs.size)
        // single fails unless exactly one fragment is visible, so this also checks that only one
        // page shows.
        assertTrue(main.supportFragmentManager.fragments.single { it.isVisible } is MainMvpFragment)

        // The second tab; the short wait lets the fragment switch run on the main looper.
        tabs[1].performClick()
        waitUntil(1000) { false }
        assertTrue(main.supportFragmentManager.fragments.single { it.isVisible } is DiscoveryFragment)
    }
}
