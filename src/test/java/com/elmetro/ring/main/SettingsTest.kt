/*
 * Tests the settings screens against the test backend while the test object is registered on the
 * default EventBus, collecting every event posted during a test in seen. The settings test goes
 * from the push toggle through a full update download to sharing and logout. The download runs on
 * its own thread while the main looper is stepped, and the events in seen prove progress,
 * completion, failure and logout. The other tests cover third-party binding after agreeing to the
 * terms, the feedback form and the about page. Registration in setUp and removal in tearDown must
 * stay paired, because the default bus is a process-wide singleton.
 */
package com.elmetro.ring.main

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.TestBackend
import com.elmetro.ring.activity.main.DownloadApkService
import com.elmetro.ring.activity.main.event.LogoutEvent
import com.elmetro.ring.activity.main.event.MainEvent
import com.elmetro.ring.activity.personal.ShowMobileActivity
import com.elmetro.ring.activity.setting.AboutUsActivity
import com.elmetro.ring.activity.setting.BindAgreeActivity
import com.elmetro.ring.activity.setting.FeedbackActivity
import com.elmetro.ring.activity.setting.SettingActivity
import com.elmetro.ring.activity.setting.ThirdPlatformBindActivity
import com.elmetro.ring.main.Account.ask
import com.elmetro.ring.nextStarted
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.NotifyUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.waitUntil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Settings, account binding, feedback and about. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Thread-safe list, because events are posted both from the download worker and from the main
     * thread.
     */
    val seen = CopyOnWriteArrayList<Any>()
    /**
     * Takes Any, so every event posted on the bus is recorded here, delivered on whichever thread
     * posted it.
     */
    @Subscribe fun on(e: Any) { seen.add(e) }

    @Before
    fun setUp() { TestBackend.point(); EventBus.getDefault().register(this) }

    @org.junit.After
    fun tearDown() = EventBus.getDefault().unregister(this)

    /**
     * Waits until a dialog is showing, then taps the view carrying the given text. The assertion
     * fails if no view matches.
     */
    private fun confirmDialog(button: String) {
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(tapText(ShadowDialog.getLatestDialog().window!!.decorView, button))
    }

    @Test
    fun settingsKeepPushOfferTheUpdateShareTheAppAndLogOut() {
        Account.register()
        val s = open(SettingActivity::class.java)
        s.tap(R.id.toggle_message_push)
        // Turning push off must be visible in NotifyUtil at once.
        assertFalse(NotifyUtil.isMessagePushEnabled)

        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val files = TestBackend.backend.javaClass.getDeclaredField("files").apply { isAccessible = true }.get(TestBackend.backend) as MutableMap<String, ByteArray>
        // copyOf pads the package with zero bytes to 40 MB, which is 41,943,040 bytes. Times 100
        // that is 4,194,304,000, above Int.MAX_VALUE of 2,147,483,647, yet every reported percent
        // must still lie in 0..100.
        files["dring-3.3.0.apk"] = "DRING UPDATE PACKAGE dring-3.3.0.apk\n".toByteArray().copyOf(40 shl 20) // 40 MB: its size times 100 is past Int range
        s.tap(R.id.tv_upgrade)
        confirmDialog("立即更新")
        val download = generateSequence { app.nextStartedService }.first { it.component?.className == DownloadApkService::class.java.name }
        val service = Robolectric.buildIntentService(DownloadApkService::class.java, download).create().get()
        // onHandleIntent is reached by reflection on a service that was only created, not started.
        val handle = DownloadApkService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java).apply { isAccessible = true }
        Thread { handle.invoke(service, download) }.start() // on a worker like the service's own, so its progress reaches the main looper meanwhile
        // complete looks in seen for the completion MainEvent. The loop steps the main looper 1.5
        // s at a time until that event arrives or 20 s of real time pass.
        val complete = { seen.any { it is MainEvent && it.action == DownloadApkService.downloadCompleteAction } }
        val end = System.currentTimeMillis() + 20000
        while (!complete() && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)) // one progress report a step
        assertTrue(complete())
        // Progress events carry the percent in unreadCount, and each must lie in 0..100 in
        // non-decreasing order. The completion event carries the saved path in themeUrl, and that
        // file must be the full 40 MB and start with the package's first line.
        val percents = seen.filterIsInstance<MainEvent>().filter { it.action == DownloadApkService.downloadingAction }.map { it.unreadCount }
        assertTrue(percents.toString(), percents.all { it in 0..100 } && percents == percents.sorted())
        val done = seen.filterIsInstance<MainEvent>().last { it.action == DownloadApkService.downloadCompleteAction }
        assertEquals(40L shl 20, File(done.themeUrl).length())
        assertTrue(File(done.themeUrl).bufferedReader().use { it.readLine() }.startsWith("DRING UPDATE PACKAGE dring-3.3.0.apk"))
        // Called directly on the test thread, so the failure event is already in seen when the
        // call returns.
        handle.invoke(service, Intent(download).putExtra("url", TestBackend.backend.baseUrl() + "files/dring-3.3.0.zip")) // not on the server: the failure is told too
        assertTrue(seen.any { it is MainEvent && it.action == DownloadApkService.downloadFailedAction })

        s.tap(R.id.tv_share)
        app.latestPopupWindow.contentView.findViewById<View>(R.id.share_to_wechat).performClick()
        // Sharing to WeChat is checked only through the share library's log tag.
        assertTrue(waitUntil { ShadowLog.getLogsForTag("UMShareAPI").any { it.msg.contains("WEIXIN") } })

        // The token is kept before logout, so that the backend can be asked with it afterwards.
        // That call must fail once the session is ended.
        val token = UserUtil.userToken
        s.tap(R.id.tv_logout)
        assertTrue(waitUntil { s.isFinishing })
        assertFalse(UserUtil.isLoggedIn)
        assertTrue(seen.any { it is LogoutEvent })
        assertTrue(runCatching { ask("user/userinfo/", "logintoken" to token) }.isFailure)
    }

    @Test
    fun accountBindingListsThePlatformsAndBindsOne() {
        Account.register()
        // Agreeing takes the checkbox, the confirm button and the dialog's confirm. The next start
        // is the platform list, which is opened from that intent.
        val agree = open(BindAgreeActivity::class.java)
        agree.tap(R.id.cb_protocol)
        agree.tap(R.id.tv_confirm)
        confirmDialog("确定")
        val bind = open(ThirdPlatformBindActivity::class.java, nextStarted())
        val list = bind.findViewById<ListView>(R.id.list_view)
        // Returns the visible row whose title equals title. first() throws if no row matches.
        fun row(title: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.bind_title).text == title }
        assertTrue(waitUntil { list.childCount == 4 })
        // Tapping the WeChat row must bind weixin on the backend. After a pause, the mobile row
        // must start the show-mobile screen.
        row("微信").findViewById<View>(R.id.line_view).performClick()
        assertTrue(waitUntil {
            ask("user/news/getBindOther/", "logintoken" to UserUtil.userToken).asJsonArray.any { it.asJsonObject["type"].asString == "weixin" && it.asJsonObject["is_bind"].asString == "1" }
        })
        waitUntil(1500) { false }
        row("手机号").findViewById<View>(R.id.line_view).performClick()
        assertEquals(ShowMobileActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun feedbackIsSentWithTypeAndMobileAndEmptyContentIsRefused() {
        val m = Account.register()
        val f = open(FeedbackActivity::class.java)
        // Submitting with no content is refused with a toast. After a type, the content and the
        // mobile are filled in, the 1.1 s wait lets the repeat-tap guard pass. The sent text must
        // then appear in the user's system messages.
        f.tap(R.id.tv_right)
        assertEquals("提交失败,请填写问题和建议", ShadowToast.getTextOfLatestToast())
        f.tap(R.id.type_layout)
        assertTrue(tapText(app.latestPopupWindow.contentView, "功能建议"))
        f.type(R.id.et_content, "希望增加夜间模式")
        f.type(R.id.et_mobile, m)
        waitUntil(1100) { false }
        f.tap(R.id.tv_right)
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val notes = ask("user/sysmssage/", "logintoken" to UserUtil.userToken).asJsonObject["list"].asJsonArray
        assertTrue(notes.any { it.toString().contains("希望增加夜间模式") })
    }

    @Test
    fun aboutShowsTheVersionAndLoadsTheAboutPage() {
        val about = open(AboutUsActivity::class.java)
        // The version label must end with the app version. The first child of content_layout is a
        // web view whose last loaded url must end with aboutUs.html.
        assertTrue(about.text(R.id.tv_app_version).endsWith(AppUtil.versionName))
        val web = about.findViewById<android.view.ViewGroup>(R.id.content_layout).getChildAt(0) as android.webkit.WebView
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("aboutUs.html"))
    }
}
