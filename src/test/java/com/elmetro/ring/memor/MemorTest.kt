/*
 * Robolectric tests for memorial days, each run after Couple.logIn so that token() can read
 * UserUtil.userToken. They cover saving a day from a preset, the list and its pinned header, and
 * the home title showing the pinned day. They also cover deleting by long-press and the detail
 * screen's edit, share and background flows. Reminders are traced through the alarm, the
 * checkRemind broadcast, the notification and its tap, and through boot. The helpers days and day
 * read the backend directly, and longPress and pickDate drive the views the way a user would.
 */
package com.elmetro.ring.memor

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.MainActivity
import com.elmetro.ring.activity.memor.AnniversaryService
import com.elmetro.ring.activity.memor.MemorAddActivity
import com.elmetro.ring.activity.memor.MemorListActivity
import com.elmetro.ring.activity.memor.MemorRemindReceiver
import com.elmetro.ring.album.Couple
import com.elmetro.ring.album.clickText
import com.elmetro.ring.album.popup
import com.elmetro.ring.model.MemorialDay
import com.elmetro.ring.nextStarted
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.visibleTexts
import com.elmetro.ring.waitUntil
import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.byl.datepicker.wheelview.WheelView
import com.elmetro.ring.activity.main.Splash
import com.elmetro.ring.activity.memor.BootReceiver
import com.elmetro.ring.activity.memor.MemorBgActivity
import com.elmetro.ring.activity.memor.MemorDetailActivity
import com.elmetro.ring.album.picture
import com.elmetro.ring.main.*
import com.elmetro.ring.main.Account.ask
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.view.WarningDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MemorTest {

    @Test
    fun aSavedDayIsListedPinnedAndItsAnniversaryIsReminded() {
        Couple.logIn()
        val list = Robolectric.buildActivity(MemorListActivity::class.java).setup().get()
        assertTrue(waitUntil { visibleTexts(list).contains("第一次约会") }) // presets only, nothing pinned yet
        // The date is one year back plus 3 days, so the first anniversary falls 3 days from today.
        // For a day D, the stored date is D minus one year plus 3 days, and the anniversary is D
        // plus 3.
        val day = MemorialDay().apply { time = LocalDate.now().minusYears(1).plusDays(3).toString(); markPresetId = "0" }
        val add = Robolectric.buildActivity(MemorAddActivity::class.java, Intent().putExtra("memorialDay", day)).setup().get()
        val title = add.findViewById<EditText>(R.id.et_title)
        title.setText("第一次约会的纪念日子") // 10 characters, the limit
        // Replacing the whole text stands for selecting everything and typing over it. The check
        // then shows the 10-character title can still be swapped for a shorter one.
        title.text.replace(0, title.length(), "初次见面") // all of it selected and typed over
        assertEquals("初次见面", title.text.toString())
        // The day is pinned, the yearly reminder is chosen from the popup, and tv_right saves the
        // day and closes the add screen.
        add.findViewById<View>(R.id.tb_toppin).performClick()
        add.findViewById<View>(R.id.tv_remind).performClick()
        assertTrue(clickText(popup(), "每年提醒"))
        add.findViewById<View>(R.id.tv_right).performClick()
        assertTrue(waitUntil { add.isFinishing })
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())

        // the open list shows the new pinned day at once, as its header and only there
        assertTrue(waitUntil { list.findViewById<TextView>(R.id.tv_top_title)?.text?.toString() == "初次见面" && visibleTexts(list).containsAll(listOf("初次见面", "还有")) })
        // Counting exactly one match shows the pinned day is not also repeated among the list
        // rows.
        assertEquals(1, visibleTexts(list).count { it == "初次见面" })
        assertTrue(AppUtil.getStringPref("remind_list", "").contains("初次见面"))

        val app = RuntimeEnvironment.getApplication()
        // Calling onCreate on the built service must leave at least one alarm scheduled with
        // AlarmManager.
        Robolectric.buildService(AnniversaryService::class.java).get().onCreate()
        assertTrue(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager).scheduledAlarms.isNotEmpty())
        // The checkRemind broadcast should post a notification whose title contains the day's name
        // and its first anniversary.
        app.sendBroadcast(Intent(DrAction.checkRemind))
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(waitUntil { nm.allNotifications.isNotEmpty() })
        val n = nm.allNotifications[0]
        assertEquals("亲,初次见面1周年快到了!", n.extras.getString(Notification.EXTRA_TITLE))
        app.sendBroadcast(Intent(DrAction.checkRemind))
        // This idles 1 s so that any notification from the second check has time to be posted
        // before the count is taken.
        waitUntil(1000) { false }
        assertEquals("a second check the same day keeps the reminder", 1, nm.allNotifications.size)

        // The notification's content intent is passed back into MemorRemindReceiver, and that must
        // start MainActivity.
        MemorRemindReceiver().onReceive(app, shadowOf(n.contentIntent).savedIntent)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private fun token() = "logintoken" to UserUtil.userToken
    /**
     * Asking with page_num 100 fetches the days in one request, so the lookups below see every day
     * a test adds as long as there are fewer than 100.
     */
    private fun days() = ask("com/get/day/", token(), "page_num" to "100").asJsonObject["list"].asJsonArray.map { it.asJsonObject }
    /**
     * The first row whose title matches is converted with the app's own Gson. first throws if no
     * day has that title.
     */
    private fun day(title: String) = RetrofitApi.instance.createGson().fromJson(days().first { it["title"].asString == title }, MemorialDay::class.java)

    /** Long-presses the row showing [text] under [root]. */
    private fun longPress(root: View, text: String): Boolean {
        // A match needs the exact text and a TextView that is shown, so hidden copies in recycled
        // rows are skipped.
        if (root is TextView && root.text.toString() == text && root.isShown) {
            var v: View = root
            // This climbs to the nearest long-clickable ancestor, usually the row. If there is
            // none, it stops at the topmost View parent and long-presses that.
            while (!v.isLongClickable && v.parent is View) v = v.parent as View
            v.performLongClick()
            return true
        }
        // The search is depth-first and stops at the first match.
        if (root is ViewGroup) for (i in 0 until root.childCount) if (longPress(root.getChildAt(i), text)) return true
        return false
    }

    /** Turns the open date wheels to [d] and confirms. */
    private fun pickDate(d: LocalDate) {
        val wheels = popup()
        // The wheels index from 0, so a date in March on the 15th sets item 2 and item 14. Only
        // month and day are turned, so the date keeps whatever year the wheels already show.
        wheels.findViewById<WheelView>(R.id.month).currentItem = d.monthValue - 1
        wheels.findViewById<WheelView>(R.id.day).currentItem = d.dayOfMonth - 1
        wheels.findViewById<View>(R.id.tv_complete).performClick()
    }

    @Test
    fun theListShowsDaysAndPresetsAPinnedPresetLeadsTheHomeAndLongPressDeletes() {
        Couple.logIn()
        // The first day is dated a year and 100 days ago. The second is pinned with toppin "1", so
        // it is the one the home screen must show.
        ask("com/add/day/", token(), "title" to "初识", "markTime" to LocalDate.now().minusYears(1).minusDays(100).toString())
        ask("com/add/day/", token(), "title" to "订婚", "markTime" to "2020-02-14", "toppin" to "1")
        val home = open(MainActivity::class.java)
        assertTrue(waitUntil { home.text(R.id.tv_memorial_title) == "订婚" })
        val list = open(MemorListActivity::class.java)
        val rv = list.findViewById<View>(R.id.recycler_view)
        assertTrue(waitUntil { visibleTexts(list).containsAll(listOf("订婚", "初识", "已经", "第一次约会", "我的生日")) })

        // Tapping a saved day starts an activity carrying that day as the memorialDay parcelable.
        assertTrue(tapText(rv, "初识"))
        assertEquals("初识", nextStarted()!!.getParcelableExtra<MemorialDay>("memorialDay").title)
        // Tapping a preset opens the add screen instead, and its title field is locked.
        assertTrue(tapText(rv, "第一次约会"))
        val add = open(MemorAddActivity::class.java, nextStarted())
        assertFalse(add.findViewById<View>(R.id.et_title).isEnabled)
        add.tap(R.id.tv_date)
        // Tomorrow is only tried when it falls in the same year, because pickDate sets month and
        // day only. A future date leaves tv_date empty and brings up a WarningDialog.
        if (LocalDate.now().plusDays(1).year == LocalDate.now().year) {
            pickDate(LocalDate.now().plusDays(1))
            assertEquals("", add.text(R.id.tv_date))
            assertTrue(ShadowDialog.getLatestDialog() is WarningDialog)
            // This idles 1.1 s after the warning before tv_date is tapped again.
            waitUntil(1100) { false }
            add.tap(R.id.tv_date)
        }
        // The first of the current month is today or earlier, so it is accepted and shown in ISO
        // form.
        val met = LocalDate.now().withDayOfMonth(1)
        pickDate(met)
        assertEquals(met.toString(), add.text(R.id.tv_date))
        add.tap(R.id.tb_toppin)
        add.tap(R.id.tv_remind)
        assertTrue(tapText(popup(), "每月提醒"))
        add.tap(R.id.tv_right)
        assertTrue(waitUntil { add.isFinishing })
        // Pinning this preset replaces the previously pinned day in the home title.
        assertTrue(waitUntil { home.text(R.id.tv_memorial_title) == "第一次约会" })
        val saved = day("第一次约会")
        // The saved row keeps the preset id "2", toppin "1" for pinned, and reminder "2" for the
        // monthly choice.
        assertEquals(listOf("2", "1", "2"), listOf(saved.markPresetId, saved.toppin, saved.reminder))
        assertTrue(waitUntil { visibleTexts(list).containsAll(listOf("第一次约会", "订婚")) })

        // A saved day offers one option in its long-press popup and a preset offers another, and
        // both options take the day off the backend.
        assertTrue(longPress(rv, "初识"))
        assertTrue(tapText(popup(), "删除"))
        assertTrue(waitUntil { days().none { it["title"].asString == "初识" } })
        assertTrue(longPress(rv, "我的生日"))
        assertTrue(tapText(popup(), "清除"))
        assertTrue(waitUntil { days().none { it["title"].asString == "我的生日" } })
    }

    @Test
    fun theDetailCountsEditsSharesTakesAPresetOrAPictureAsBackgroundAndGoesBackToTheList() {
        Couple.logIn()
        ask("com/add/day/", token(), "title" to "初识", "markTime" to "2020-02-14")
        // The detail screen is opened with the backend's copy of the day and with
        // MainFragPresenter as fromWhere.
        val d = open(MemorDetailActivity::class.java, Intent().putExtra("memorialDay", day("初识")).putExtra("fromWhere", "MainFragPresenter"))
        // The total shown must equal the backend's grandTotalDay for the same day.
        assertEquals(listOf("初识", "2020-02-14", "至今", day("初识").grandTotalDay), listOf(R.id.tv_title, R.id.tv_time, R.id.tv_present, R.id.tv_total_time).map { d.text(it) })

        d.tap(R.id.btn_setting_outside)
        assertTrue(tapText(popup(), "编辑"))
        // The edit option starts MemorAddActivity, which is built from that started intent. Saving
        // must update the open detail's title without reopening it.
        val edit = open(MemorAddActivity::class.java, nextStarted())
        edit.type(R.id.et_title, "初见")
        edit.tap(R.id.tv_right)
        assertTrue(waitUntil { d.text(R.id.tv_title) == "初见" })
        waitUntil(1100) { false }
        d.tap(R.id.btn_setting_outside)
        assertTrue(tapText(popup(), "分享"))
        popup().findViewById<View>(R.id.share_to_wechat).performClick()
        // Sharing is checked through the share log, which must name the platform and the share
        // text.
        assertTrue(waitUntil { ShadowLog.getLogsForTag("UMShareAPI").any { it.msg.contains("WEIXIN") && it.msg.contains("我们的纪念日") } })

        // This long-presses the background and picks the change option, then opens MemorBgActivity
        // with the captured for-result intent and waits for its five tiles. After choose runs, the
        // finished activity's result is handed to the detail by hand. Robolectric does not deliver
        // it between these separately built activities.
        fun changeBackground(choose: (MemorBgActivity) -> Unit) {
            d.findViewById<View>(R.id.detail_base_layout).performLongClick()
            assertTrue(tapText(popup(), "更换背景"))
            val req = shadowOf(d).nextStartedActivityForResult
            val bg = open(MemorBgActivity::class.java, req.intent)
            val grid = bg.findViewById<RecyclerView>(R.id.recycler_view)
            assertTrue(waitUntil { grid.childCount == 5 })
            choose(bg)
            assertTrue(waitUntil { bg.isFinishing })
            shadowOf(d).receiveResult(req.intent, shadowOf(bg).resultCode, shadowOf(bg).resultIntent)
        }
        // Tile 1 is a preset picture. Choosing it sets bgUrl ending in bg_702.png, saves the url
        // to the backend and sets the changeMemorBackground flag.
        changeBackground { it.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(1).findViewById<View>(R.id.iv_photo).performClick() }
        assertTrue(d.memorialDay.bgUrl.endsWith("bg_702.png"))
        assertTrue(waitUntil { day("初见").bgUrl.isNotEmpty() })
        assertTrue(AppUtil.getBooleanPref("changeMemorBackground", false))
        waitUntil(1500) { false }
        val before = day("初见").bgUrl
        val pic = picture("memor", "bg")
        changeBackground { bg ->
            bg.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(4).findViewById<View>(R.id.content_layout).performClick()
            val pick = shadowOf(bg).nextStartedActivityForResult
            shadowOf(bg).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("selectPhotoList", arrayListOf(pic)))
        }
        // A picked photo ends up as a url under /files/, different from the preset url read
        // before.
        assertTrue(waitUntil { day("初见").bgUrl.let { it.contains("/files/") && it != before } })

        // The back button starts MemorListActivity and finishes the detail.
        d.tap(R.id.btn_back_outside)
        assertEquals(MemorListActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(d.isFinishing)
    }

    @Test
    fun aMonthlyDayAndALongAbsenceAreNotifiedAndBootStartsTheReminders() {
        Couple.logIn()
        Robolectric.buildActivity(Splash::class.java).create()
        // Creating Splash records today's ISO date in lastLaunchAppTime.
        assertEquals(LocalDate.now().toString(), AppUtil.getStringPref("lastLaunchAppTime", ""))
        // The date is two months back plus 3 days with monthly reminder "2", so the next monthly
        // mark is 3 days off. If today is the 10th, the date is the 13th two months ago, and this
        // month's 13th is 3 days away.
        ask("com/add/day/", token(), "title" to "牵手", "markTime" to LocalDate.now().plusDays(3).minusMonths(2).toString(), "reminder" to "2")
        val list = open(MemorListActivity::class.java)
        assertTrue(waitUntil { visibleTexts(list).contains("牵手") })
        // Emptying remind_list makes sure the home screen is what refills it.
        AppUtil.saveString("remind_list", "")
        open(MainActivity::class.java) // the home screen writes the reminders the backend answers over remind_list
        assertTrue(waitUntil { AppUtil.getStringPref("remind_list", "").contains("牵手") })
        // This drains services started earlier, so the next nextStartedService is the one started
        // at boot.
        while (shadowOf(app).nextStartedService != null) Unit
        AppUtil.saveString("lastLaunchAppTime", LocalDate.now().minusDays(8).toString()) // as if the app was last started 8 days ago

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(app).nextStartedService
        assertEquals(AnniversaryService::class.java.name, started.component!!.className)
        // The service is built from the boot intent, and a check must then post two notifications.
        // One is the monthly one counting 3 days, and the other comes from the 8-day gap since the
        // last launch.
        Robolectric.buildService(AnniversaryService::class.java, started).create()
        app.sendBroadcast(Intent(DrAction.checkRemind))
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(waitUntil { nm.allNotifications.size == 2 })
        val titles = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }
        assertTrue(titles.toString(), titles.any { it.first == "亲,牵手快到了!" && it.second!!.endsWith("还有3天!") })
        assertTrue(titles.toString(), titles.any { it.first == "亲,好久不见!" })
    }
}
