/*
 * Robolectric tests of the couple guessing game, driven through its activities and checked against
 * the backend's guess list, which guesses fetches. The first test needs its steps in this order:
 * one member sets the day's guess, which the backend lists with status "1"; the partner then logs
 * in and answers it, the guess moves to status "2", and it shows in both members' records, where a
 * long press and the popup's delete empty the list again. The second test takes the
 * custom-question form through its refusals (equal options, no answer chosen) and then submits it
 * with option B as the answer.
 */
package com.elmetro.ring.question

import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.guessmind.GuessAskActivity
import com.elmetro.ring.activity.guessmind.GuessMindActivity
import com.elmetro.ring.album.Couple
import com.elmetro.ring.album.popup
import com.elmetro.ring.community.assertShows
import com.elmetro.ring.community.launch
import com.elmetro.ring.community.tap
import com.elmetro.ring.main.Account
import com.elmetro.ring.main.tapText
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GuessTest {

    /** The guesses that [uid] has set, answered ("2") or not ("1"), as the backend holds them. */
    private fun guesses(uid: String, status: String) =
            Account.ask("com/guessList/", "logintoken" to UserUtil.userToken, "userId" to uid, "status" to status).asJsonObject["list"].asJsonArray

    /**
     * Clicking menu_2 opens the page where the tests then find the record and the answered count.
     */
    private fun records(): GuessMindActivity {
        val g = launch<GuessMindActivity>()
        g.findViewById<View>(R.id.menu_2).performClick()
        return g
    }

    @Test
    fun todaysGuessIsSetOnceAnsweredByThePartnerAndRecordedOnBothSides() {
        // Couple.logIn leaves one member logged in and returns the partner's login; the first
        // member's id and mobile are saved before Account.logIn switches UserUtil to the partner.
        val partner = Couple.logIn()
        val me = UserUtil.userId
        val myMobile = UserUtil.mobile
        val ask = launch<GuessMindActivity>()
        assertShows(ask, "我最喜欢的季节是？")
        assertTrue(tap(ask, "夏天"))
        assertShows(ask, "已经成功提交了哦")
        assertEquals("我最喜欢的季节是？", guesses(me, "1")[0].asJsonObject["title"].asString)
        // A fresh launch still shows the submitted message rather than the question, so the day's
        // guess is not offered again.
        assertShows(launch<GuessMindActivity>(), "已经成功提交了哦")

        Account.logIn(partner)
        val answer = launch<GuessMindActivity>()
        // menu_0 leads to the answering side, where the question is shown with its options, 秋天
        // among them.
        answer.findViewById<View>(R.id.menu_0).performClick()
        assertShows(answer, "我最喜欢的季节是？", "秋天")
        assertTrue(tap(answer, "夏天"))
        assertShows(answer, "答对了")
        // Polled because the answer reaches the backend asynchronously; the guess leaves status
        // "1" and becomes the first member's only status "2" entry.
        assertTrue(waitUntil { guesses(me, "2").size() == 1 })
        assertShows(answer, "今天的问题已经回答完毕了哦")
        val mine = records()
        // The second pager page shows the record: one answer, and it was right, gives 100%.
        mine.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        assertShows(mine, "我最喜欢的季节是？", "已回答1题,正确率100%")

        Account.logIn(myMobile)
        val own = records()
        assertShows(own, "我最喜欢的季节是？", "已回答1题,正确率100%")
        // Depth-first search of the view tree for the first shown TextView holding the title; it
        // gives null when no such view exists.
        fun row(v: View): View? = if (v is TextView && v.text == "我最喜欢的季节是？" && v.isShown) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { row(g.getChildAt(it)) }.firstOrNull() }
        var v = row(own.window.decorView)
        // Walks up to the nearest long-clickable view, which may be the TextView itself; if none
        // is found, v!! throws and the test fails.
        while (v != null && !v.isLongClickable) v = v.parent as? View
        v!!.performLongClick()
        assertTrue(tapText(popup(), "删除"))
        // Deleting the record removes the answered guess from the backend, and the page falls back
        // to its waiting text.
        assertTrue(waitUntil { guesses(me, "2").size() == 0 })
        assertShows(own, "等你先发起")
    }

    @Test
    fun aCustomGuessNeedsThreeDifferentOptionsAndItsAnswer() {
        Couple.logIn()
        val g = launch<GuessMindActivity>()
        assertShows(g, "自己出题")
        g.findViewById<View>(R.id.customButton).performClick()
        // The custom button starts GuessAskActivity for a result; launching from that same intent
        // keeps its extras, and the intent is needed again to route the result back.
        val started = shadowOf(g).nextStartedActivityForResult
        val a = launch<GuessAskActivity>(started.intent)
        a.findViewById<EditText>(R.id.et_title).setText("我们第一次约会去了哪里？")
        // Options A and B are equal on purpose, to trigger the first check.
        listOf("公园", "公园", "电影院").forEachIndexed { i, t -> a.findViewById<EditText>(listOf(R.id.et_item1, R.id.et_item2, R.id.et_item3)[i]).setText(t) }
        a.findViewById<View>(R.id.tv_right).performClick()
        // Equal options are refused before the missing answer is noticed, so the checks run in
        // this order.
        assertEquals("选项A和B不能相同哦~", ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.et_item2).setText("咖啡馆")
        waitUntil(1100) { false } // the button takes one tap a second
        a.findViewById<View>(R.id.tv_right).performClick()
        assertEquals("请选择答案选项", ShadowToast.getTextOfLatestToast())
        // Checking the second box makes B the answer, which the backend stores as correctOptionId
        // "2".
        a.findViewById<CheckBox>(R.id.checkBox_item2).isChecked = true
        waitUntil(1100) { false }
        a.findViewById<View>(R.id.tv_right).performClick()
        assertTrue(waitUntil { a.isFinishing })
        assertEquals("2", guesses(UserUtil.userId, "1")[0].asJsonObject["correctOptionId"].asString)
        // The two activities were launched separately, so a's result code and intent are handed to
        // g by hand; only then does g show the submitted state.
        shadowOf(g).receiveResult(started.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        assertShows(g, "已经成功提交了哦")
    }
}
