/*
 * Robolectric tests that drive the start screens against the test backend, which setUp points at
 * before each test. The Splash test first lets cold starts run until the advert picture file is
 * cached. It then checks the countdown skip, the tap into the advert page and the case where the
 * banner lookup fails. The guide test pages to the last of six pages and checks where its enter
 * button leads before and after registering. The topics test checks the empty-choice warning, the
 * local saving of the chosen topics and their transfer to the account on register. The shared
 * helper started turns whatever nextStarted reports into a class name.
 */
package com.elmetro.ring.main

import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.TestBackend
import com.elmetro.ring.activity.main.FirstGuideActivity
import com.elmetro.ring.activity.main.MainActivity
import com.elmetro.ring.activity.main.RegisterActivity
import com.elmetro.ring.activity.main.Splash
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.question.InterestSelectActivity
import com.elmetro.ring.main.Account.ask
import com.elmetro.ring.nextStarted
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Start jobs: the Splash advert, the first-run guide, the interest topics. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    @Before
    fun setUp() { TestBackend.point() }

    /**
     * Polls until nextStarted reports an intent and returns that intent's component class name.
     * The result is null if waitUntil gives up before any start is seen, because its return value
     * is not checked here.
     */
    private fun started(): String? {
        var next: Intent? = null
        // The also block stores each non-null intent in next, and the comparison turns true at the
        // first one, so the first start seen ends the poll.
        waitUntil { nextStarted()?.also { next = it } != null }
        return next?.component?.className
    }

    @Test
    fun splashShowsTheAdvertWithCountdownAndGoesOnOnceWhenSkippedOrAfterTheAdvertPage() {
        // On a cold host the first starts can outrun the 3 s limits of the advert lookup and of the picture fetch:
        // each goes straight on, and the picture is kept once fetched.
        val kept = File(RuntimeEnvironment.getApplication().filesDir, "banner_605.png")
        // This makes at most three attempts, and an attempt runs only while the picture file is
        // missing. Each attempt must still go to the guide and then waits up to 5 s for the file,
        // so a slow fetch on one start can complete before the next.
        repeat(3) {
            if (!kept.exists()) {
                Robolectric.buildActivity(Splash::class.java).setup()
                assertEquals(FirstGuideActivity::class.java.name, started())
                waitUntil(5000) { kept.exists() }
            }
        }
        assertTrue(kept.exists())
        // The condition is never true, so this simply idles 4 s. Any late second start from the
        // same Splash would then show up, and assertNull rules it out.
        waitUntil(4000) { false }
        assertNull(nextStarted())

        val first = Robolectric.buildActivity(Splash::class.java).setup()
        assertTrue(waitUntil(15000) { first.get().findViewById<View>(R.id.iv_ad) != null })
        val second = first.get().findViewById<TextView>(R.id.tv_second)
        // The countdown text is awaited before the click, so the skip happens while the timer is
        // still running. The 4 s idle that follows proves the running timer does not start the
        // guide a second time.
        assertTrue(waitUntil { second.text == "2跳过" })
        second.performClick()
        assertEquals(FirstGuideActivity::class.java.name, started())
        waitUntil(4000) { false }
        assertNull(nextStarted())

        val again = Robolectric.buildActivity(Splash::class.java).setup()
        assertTrue(waitUntil { again.get().findViewById<View>(R.id.iv_ad) != null })
        // Tapping the advert opens the web page and holds the jump. pause().resume() stands for
        // coming back from that page, and only then does the guide start.
        again.get().tap(R.id.iv_ad)
        val page = nextStarted()!!
        assertEquals(X5WebViewActivity::class.java.name, page.component!!.className)
        assertTrue(page.getStringExtra("url").contains("page/activities/"))
        waitUntil(4000) { false }
        assertNull("no jump while the advert page is open", nextStarted())
        again.pause().resume()
        assertEquals(FirstGuideActivity::class.java.name, started())

        // Inside this block the banner path is wrapped by Account.failing, so Splash gets no
        // advert data. It must go to the guide without ever adding iv_ad.
        Account.failing("shequ/index/banner/") { // no advert: straight on
            val plain = Robolectric.buildActivity(Splash::class.java).setup().get()
            assertEquals(FirstGuideActivity::class.java.name, started())
            assertNull(plain.findViewById(R.id.iv_ad))
        }
    }

    @Test
    fun theGuidesLastPageLeadsToTheTopicsOnceAndThenToTheMainScreen() {
        val guide = Robolectric.buildActivity(FirstGuideActivity::class.java).setup().get()
        val pager = guide.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(6, pager.adapter!!.count)
        // Index 5 is the last of the six pages checked just above.
        pager.currentItem = 5
        // This idles 1 s so the pager can create the fragments for the new page before their views
        // are searched.
        waitUntil(1000) { false }
        // This collects tv_enter from every created page fragment. Exactly one of them is visible,
        // which shows the enter button only appears on the last page.
        val enter = guide.supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<View>(R.id.tv_enter) }
        assertEquals(1, enter.count { it.visibility == View.VISIBLE })
        enter.first { it.visibility == View.VISIBLE }.performClick()
        // The flag key is "first_guide" followed by the version name, so the guide counts as seen
        // only for the current app version.
        assertTrue(AppUtil.getPersistBoolean("first_guide" + AppUtil.getVersionName(), false))
        assertEquals(InterestSelectActivity::class.java.name, started())

        waitUntil(2000) { false }
        Account.register()
        val later = Robolectric.buildActivity(FirstGuideActivity::class.java).setup().get()
        later.findViewById<ViewPager>(R.id.view_pager).currentItem = 5
        waitUntil(1000) { false }
        // Here isShown picks the button that is actually on screen among the fragments' tv_enter
        // views. The account is now registered, so the same tap must lead to MainActivity instead
        // of the topics.
        later.supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<View>(R.id.tv_enter) }.first { it.isShown }.performClick()
        assertEquals(MainActivity::class.java.name, started())
    }

    @Test
    fun chosenTopicsAreKeptThenSavedToTheAccountOnRegister() {
        val topics = Robolectric.buildActivity(InterestSelectActivity::class.java).setup().get()
        topics.tap(R.id.tv_enter)
        // Tapping enter with nothing chosen shows this toast and starts nothing.
        assertEquals("请选择最少一项话题", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        val list = topics.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(waitUntil { list.childCount >= 4 })
        // Rows 2 and 3 are taken, which needs the four rows awaited just above.
        val chosen = (2..3).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_re_content) } // not the default topics
        chosen.forEach { it.performClick() }
        waitUntil(1100) { false }
        topics.tap(R.id.tv_enter)
        // The choices are stored as one comma-joined string. With two topics clicked, for example
        // "a,b", split gives 2 parts.
        assertEquals(2, AppUtil.getStringPref("interestSelect", "").split(",").size)
        assertEquals(MainActivity::class.java.name, started())

        // The register link passes from_interest_select=true to RegisterActivity.
        topics.tap(R.id.tv_to_reg)
        val reg = nextStarted()!!
        assertEquals(RegisterActivity::class.java.name, reg.component!!.className)
        assertTrue(reg.getBooleanExtra("from_interest_select", false))
        topics.finish()
        waitUntil(3000) { false } // the list's pull-to-refresh settles before another screen is set up
        Account.register()
        // Once registered, the stored choice is emptied, which marks it as handed over to the
        // account.
        assertTrue(waitUntil { AppUtil.getStringPref("interestSelect", "").isEmpty() })
        val tags = ask("quest/interest/tags/", "logintoken" to UserUtil.userToken).asJsonObject
        // Two sets of titles are built, one for followed and one for default_followed. With
        // followed {A, B, X} and default_followed {X}, followed minus fixed is {A, B}, which must
        // equal the texts of the two clicked rows.
        val (followed, fixed) = listOf("followed", "default_followed").map { k -> tags[k].asJsonArray.map { it.asJsonObject["title"].asString }.toSet() }
        assertEquals(chosen.map { it.text.toString() }.toSet(), followed - fixed)
    }
}
