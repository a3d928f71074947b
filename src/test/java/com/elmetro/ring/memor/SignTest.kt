/*
 * Robolectric tests for sign cards against TestBackend. Its tables are reached by reflection to
 * seed past signs and stream messages. One test walks the card stream: the first card's buttons,
 * the invite card, a card of the user's own with remind, share, ranking and picture, then paging
 * to older cards. Another covers a card's detail: streak counts, week and month charts, reminding
 * the partner, signing today, switching to the night card and the partner's praise. The last
 * validates and saves the card settings, then claims the prize with a region picked in
 * SelectRegionActivity.
 */
package com.elmetro.ring.memor

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.elmetro.ring.R
import com.elmetro.ring.TestBackend
import com.elmetro.ring.activity.album.PicViewerActivity
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.setting.SelectRegionActivity
import com.elmetro.ring.activity.sign.SignDetailActivity
import com.elmetro.ring.activity.sign.SignMsgListActivity
import com.elmetro.ring.activity.sign.SignPresentActivity
import com.elmetro.ring.activity.sign.SignSettingActivity
import com.elmetro.ring.album.Couple
import com.elmetro.ring.main.*
import com.elmetro.ring.main.Account.ask
import com.elmetro.ring.nextStarted
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.waitUntil
import com.github.mikephil.charting.charts.LineChart
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

/** Sign cards: the card stream, a card's detail with the friends ranking, the card settings and the prize. */
@RunWith(RobolectricTestRunner::class)
class SignTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun token() = "logintoken" to UserUtil.userToken
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The backend's table [name] (its Java state). */
    @Suppress("UNCHECKED_CAST")
    private fun table(name: String): MutableList<JsonObject> = TestBackend.backend.javaClass.getDeclaredMethod("t", String::class.java)
            .apply { isAccessible = true }.invoke(TestBackend.backend, name) as MutableList<JsonObject>

    /** Puts [n] morning signs of mine on the days before today into the backend, as if signed then. */
    private fun signedBefore(n: Int) = (1..n).forEach {
        // Day number it goes back it days from today with time "07:" plus 10+it. For example, it =
        // 1 gives yesterday at "07:11" and it = 10 gives "07:20".
        table("signs").add(JsonObject().apply {
            addProperty("user_id", UserUtil.userId); addProperty("date", LocalDate.now().minusDays(it.toLong()).toString())
            addProperty("time", "07:" + (10 + it)); addProperty("type", "1")
        })
    }

    /** Scrolls the stream to card [pos] and taps its [text]. */
    private fun tapCard(rv: RecyclerView, pos: Int, text: String): Boolean {
        // The card is scrolled into view first, because only bound rows have a holder. The !!
        // below throws if the holder never appears within the wait.
        rv.scrollToPosition(pos)
        waitUntil { rv.findViewHolderForAdapterPosition(pos) != null }
        return tapText(rv.findViewHolderForAdapterPosition(pos)!!.itemView, text)
    }

    @Test
    fun theStreamShowsNewestLastPagesOlderCardsAndItsButtonsAct() {
        Couple.logIn()
        val s = open(SignMsgListActivity::class.java)
        val rv = s.findViewById<RecyclerView>(R.id.recycler_view)
        // This keeps the adapter's own list, so the waits below see cards as they arrive.
        val cards = s.adapter!!.list
        // A fresh couple starts with a single card, whose buttons are tapped next.
        assertTrue(waitUntil { cards.size == 1 })
        assertTrue(tapCard(rv, 0, "活动介绍"))
        assertEquals(X5WebViewActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(tapCard(rv, 0, "领取奖品"))
        assertEquals(SignPresentActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(tapCard(rv, 0, "生成邀请卡"))
        // The invite button adds a second card and confirms it with a toast.
        assertTrue(waitUntil { cards.size == 2 && toast() == "已为您生成邀请卡" })

        s.tap(R.id.btn_add)
        // btn_add appends the user's own card, which becomes the third card at position 2.
        assertTrue(waitUntil { cards.size == 3 && cards.last().content.orEmpty().endsWith("卡") })
        val mine = cards.last()
        assertTrue(tapCard(rv, 2, "提醒TA"))
        assertTrue(waitUntil { toast() == "已提醒" })
        // Reminding must leave a backend message addressed to the card's taUserID.
        assertTrue(table("dakamsgs").any { it["_to"].asString == mine.taUserID && it["content"].asString.endsWith("提醒你打卡啦") })
        assertTrue(tapCard(rv, 2, "分享给好友"))
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.share_to_wechat).performClick()
        assertTrue(waitUntil { ShadowLog.getLogsForTag("UMShareAPI").any { it.msg.contains("WEIXIN") && it.msg.contains(mine.url!!) } })
        assertTrue(tapCard(rv, 2, "好友排名"))
        // The ranking tap passes the card's id, and tapping the picture below opens a viewer with
        // that card's url as its only image.
        assertEquals(mine.id, nextStarted()!!.getStringExtra("id"))
        rv.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.iv_signcard).performClick()
        assertEquals(arrayListOf(mine.url), nextStarted()!!.getStringArrayListExtra("imageUrlList"))

        // This inserts ten messages to the user at the front of the table, with ids 900000 to
        // 900009 and the last inserted one first.
        repeat(10) { table("dakamsgs").add(0, JsonObject().apply { addProperty("id", "${900000 + it}"); addProperty("_to", UserUtil.userId); addProperty("content", "消息$it") }) }
        val again = open(SignMsgListActivity::class.java)
        val all = again.adapter!!.list
        // The first page holds ten cards and ends with the last inserted message, so the stream
        // shows the newest last.
        assertTrue(waitUntil { all.size == 10 })
        assertEquals("消息9", all.last().content)
        val pull = again.findViewById<`in`.srain.cube.views.ptr.PtrFrameLayout>(R.id.ptr_frame_layout)
        // A pull adds the three earlier cards, 10 + 3 = 13. While the count is short, the run
        // block starts another pull and returns false so the poll keeps going.
        assertTrue(waitUntil { all.size == 13 || run { pull.autoRefresh(true); false } }) // a pull counts once the first one has settled
        assertEquals("欢迎参加DR打卡，连续打卡满7天可领取奖品", all.first().content)
    }

    @Test
    fun theDetailCountsChartsSwitchesToNightRanksFriendsWithRemindAndPraiseAndSigns() {
        val partner = Couple.logIn()
        val me = UserUtil.userId
        // Ten earlier signs give a 10-day streak and total, which the detail shows as the opening
        // part of tv_continue and tv_day.
        signedBefore(10)
        val d = open(SignDetailActivity::class.java, Intent().putExtra("userId", me).putExtra("id", ""))
        assertTrue(waitUntil { d.text(R.id.tv_continue).startsWith("10天") && d.text(R.id.tv_day).startsWith("10天") })
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.bottom_layout).visibility)
        val chart = d.findViewById<LineChart>(R.id.chart)
        // The week view has 7 x values. The month tab switches to 10, one for each seeded day.
        assertTrue(waitUntil { chart.data?.xVals?.size == 7 })
        d.tap(R.id.tv_month)
        assertEquals(10, chart.data.xVals.size)

        val friends = d.findViewById<RecyclerView>(R.id.recycler_view)
        // The single friend row is the partner, and reminding them changes that row's label.
        assertTrue(waitUntil { friends.childCount == 1 })
        assertTrue(tapText(friends, "提醒打卡"))
        assertTrue(waitUntil { toast() == "已提醒" })
        assertTrue(waitUntil { friends.getChildAt(0).findViewById<android.widget.TextView>(R.id.tv_remind).text == "✔已提醒" })

        // tv_creat signs today, which shows a dialog and raises the streak to 11.
        d.tap(R.id.tv_creat)
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(waitUntil { d.text(R.id.tv_continue).startsWith("11天") })
        d.tap(R.id.tv_my_menu)
        assertTrue(tapText(shadowOf(app).latestPopupWindow.contentView, "晚安卡"))
        assertTrue(waitUntil { d.text(R.id.tv_cardtype) == "晚安卡" && d.findViewById<View>(R.id.view_bgnight).visibility == View.VISIBLE })
        d.tap(R.id.tv_setting)
        assertEquals(SignSettingActivity::class.java.name, nextStarted()!!.component!!.className)

        // As the partner, the same detail ranks the user with a praise button. Praising raises the
        // user's praise_num on the backend to "1".
        Account.logIn(partner)
        val p = open(SignDetailActivity::class.java, Intent().putExtra("userId", UserUtil.userId).putExtra("id", ""))
        val ranking = p.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(waitUntil { ranking.childCount == 1 && ranking.getChildAt(0).findViewById<View>(R.id.tv_praise).isShown })
        ranking.getChildAt(0).findViewById<View>(R.id.tv_praise).performClick()
        assertTrue(waitUntil { toast() == "点赞成功" })
        assertEquals("1", ask("daka/user/info/", token(), "user_id" to me).asJsonObject["praise_num"].asString)
    }

    @Test
    fun settingsAreValidatedAndSavedAndAPrizeIsClaimedWithARegion() {
        Couple.logIn()
        val s = open(SignSettingActivity::class.java)
        // This idles 1 s for the settings screen to load before its fields are changed.
        waitUntil(1000) { false }
        s.tap(R.id.btn_1)
        s.type(R.id.et_ta_name, "宝贝")
        // Emptying the duration makes the commit stop with a toast asking for it.
        s.type(R.id.et_duration, "")
        s.tap(R.id.tv_commit)
        assertEquals("请输入你与TA异地多少天了", toast())
        s.type(R.id.et_duration, "30")
        // Both date popups are confirmed without turning them, and the saved next_meet_time is
        // today.
        for (id in listOf(R.id.tv_select_next, R.id.tv_select_birth)) {
            s.tap(id)
            shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.tv_complete).performClick()
        }
        s.tap(R.id.btn_4)
        waitUntil(1100) { false }
        s.tap(R.id.tv_commit)
        assertTrue(waitUntil { s.isFinishing })
        assertEquals("提交成功", toast())
        val saved = ask("daka/set/up/info/", token()).asJsonObject
        // The five values are read from the backend's settings record in the order of the keys
        // listed below.
        assertEquals(listOf("2", "宝贝", "30", "2", LocalDate.now().toString()),
                listOf("emotion_state", "love_nickname", "long_term_love", "sex", "next_meet_time").map { saved[it].asString })

        // Seven earlier signs are seeded before the prize form is opened.
        signedBefore(7)
        val prize = open(SignPresentActivity::class.java)
        prize.type(R.id.et_name, "小王")
        prize.type(R.id.et_phone, "13800000000")
        prize.tap(R.id.tv_commit)
        // Committing without a region shows this toast.
        assertEquals("请选择省/市/区", toast())
        prize.tap(R.id.et_dis)
        val req = shadowOf(prize).nextStartedActivityForResult
        val region = open(SelectRegionActivity::class.java, req.intent)
        for ((column, name) in listOf(R.id.pro_container to "北京市", R.id.cit_container to "北京市", R.id.dis_container to "朝阳区")) {
            // Each tap is retried until its column has loaded the name. The district tap finishes
            // SelectRegionActivity, and its result is handed back by hand.
            assertTrue(name, waitUntil { tapText(region.findViewById(column), name) })
        }
        assertTrue(region.isFinishing)
        shadowOf(prize).receiveResult(req.intent, shadowOf(region).resultCode, shadowOf(region).resultIntent)
        // The field joins province, city and district with no separator.
        assertEquals("北京市北京市朝阳区", prize.text(R.id.et_dis))
        prize.type(R.id.et_dis_detail, "建国路1号")
        waitUntil(1100) { false }
        prize.tap(R.id.tv_commit)
        assertTrue(waitUntil { prize.isFinishing })
        assertEquals("提交成功", toast())
        assertEquals("朝阳区", ask("daka/prize/", token(), "type" to "1").asJsonObject["county"].asString)
    }
}
