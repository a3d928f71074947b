package com.elmetro.ring.memor

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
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
import org.junit.Assert.assertEquals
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
        val day = MemorialDay().apply { time = LocalDate.now().minusYears(1).plusDays(3).toString(); markPresetId = "0" }
        val add = Robolectric.buildActivity(MemorAddActivity::class.java, Intent().putExtra("memorialDay", day)).setup().get()
        add.findViewById<EditText>(R.id.et_title).setText("初次见面")
        add.findViewById<View>(R.id.tb_toppin).performClick()
        add.findViewById<View>(R.id.tv_remind).performClick()
        assertTrue(clickText(popup(), "每年提醒"))
        add.findViewById<View>(R.id.tv_right).performClick()
        assertTrue(waitUntil { add.isFinishing })
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())

        val list = Robolectric.buildActivity(MemorListActivity::class.java).setup().get()
        assertTrue(waitUntil { visibleTexts(list).containsAll(listOf("初次见面", "还有")) })
        assertTrue(AppUtil.getStringPref("remind_list", "").contains("初次见面"))

        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildService(AnniversaryService::class.java).get().onCreate()
        assertTrue(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager).scheduledAlarms.isNotEmpty())
        app.sendBroadcast(Intent(DrAction.checkRemind))
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(waitUntil { nm.allNotifications.isNotEmpty() })
        val n = nm.allNotifications[0]
        assertEquals("亲,初次见面1周年快到了!", n.extras.getString(Notification.EXTRA_TITLE))
        app.sendBroadcast(Intent(DrAction.checkRemind))
        waitUntil(1000) { false }
        assertEquals("a second check the same day keeps the reminder", 1, nm.allNotifications.size)

        MemorRemindReceiver().onReceive(app, shadowOf(n.contentIntent).savedIntent)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
