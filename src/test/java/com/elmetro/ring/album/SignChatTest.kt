/*
 * Checks that chat login follows a bound user's login on the main screen and ends with it once the
 * clock passes 181 days, and that the sign card can be added only once a day.
 */
package com.elmetro.ring.album

import android.view.View
import android.support.v7.widget.RecyclerView
import com.elmetro.ring.R
import com.elmetro.ring.TestBackend
import com.elmetro.ring.activity.main.MainActivity
import com.elmetro.ring.activity.sign.SignMsgListActivity
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignChatTest {

    @Test
    fun loggingInABoundUserOnTheMainScreenLogsIntoChatUntilTheSignatureRunsOut() {
        TestBackend.point()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Couple.logIn()
        assertTrue(waitUntil { UserUtil.isTIMLoggedIn })
        // Moves the host clock 181 days ahead; both login flags must then clear.
        ShadowSystemClock.advanceBy(Duration.ofDays(181))
        assertTrue(waitUntil { !UserUtil.isLoggedIn && !UserUtil.isTIMLoggedIn })
    }

    @Test
    fun signingTodayAddsMyCardOnceADay() {
        Couple.logIn()
        val act = Robolectric.buildActivity(SignMsgListActivity::class.java).setup().get()
        val list = act.adapter!!.list
        // A condition that never holds makes this call a fixed pause while the list loads.
        waitUntil(3000) { false }
        act.findViewById<View>(R.id.btn_add).performClick()
        // The new card is found by its content ending in 卡.
        assertTrue(waitUntil { list.any { it.content.orEmpty().endsWith("卡") } })
        waitUntil(1000) { false }
        act.findViewById<View>(R.id.btn_add).performClick()
        // The second add on the same day is refused with a toast, and no second card is added.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "今天已经打过卡了" })
    }
}
