/*
 * Exercises the main screen and the pages reached from it, using the test backend and a shadowed
 * web view that records its last POST. Most checks tap a view and read the intent the app started
 * through nextStarted(), so they prove which screen each entry leads to and what extras it
 * carries. Pages that need a login are checked for a token exchange: the web view posts the login
 * token to the backend's exchange endpoint with the target url as forward, which exchangedTo
 * verifies. Push broadcasts, the upgrade download, the background picker and the page's script
 * bridge are driven by hand in the same style.
 */
package com.elmetro.ring.main

import android.content.Intent
import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import cn.jpush.android.api.JPushInterface
import com.elmetro.ring.activity.diary.ImpressActivity
import com.elmetro.ring.activity.guessmind.GuessMindActivity
import com.elmetro.ring.activity.main.DownloadApkService
import com.elmetro.ring.activity.memor.MemorListActivity
import com.elmetro.ring.model.User
import com.garmerix.icondottextview.IconDotTextView
import com.tencent.qcloud.timchat.ui.ChatActivity
import org.junit.Assert.assertFalse
import java.io.File
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.TestBackend
import com.elmetro.ring.activity.album.PhotoListActivity
import com.elmetro.ring.activity.community.DrzPersonalActivity
import com.elmetro.ring.activity.main.LoginActivity
import com.elmetro.ring.activity.main.MainActivity
import com.elmetro.ring.activity.main.MainFloatMenuActivity
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.fragment.MainMvpFragment
import com.elmetro.ring.activity.memor.MemorBgActivity
import com.elmetro.ring.activity.personal.BindInvitationActivity
import com.elmetro.ring.activity.personal.LoveToolActivity
import com.elmetro.ring.activity.question.QuestionAskActivity
import com.elmetro.ring.activity.setting.SettingActivity
import com.elmetro.ring.main.Account.ask
import com.elmetro.ring.nextStarted
import com.elmetro.ring.visibleTexts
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

/** The main screen's tabs, the post menu, the in-app web page and the love tools. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPostingWebView::class])
class HomeTest {
    /**
     * posted is static state on the shadow, so it is cleared before each test. Otherwise a POST
     * from an earlier test could satisfy the waits here.
     */
    @Before
    fun setUp() { TestBackend.point(); ShadowPostingWebView.posted = null }

    /**
     * Class name of the next activity the application started, or null when none is queued. Each
     * call consumes one entry.
     */
    private fun startedClass(): String? = nextStarted()?.component?.className
    private fun token() = "logintoken" to UserUtil.userToken
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** Checks the last POST of a web view: the token exchange forwarding to [url]. */
    private fun exchangedTo(url: String) {
        // Throws if no POST was recorded. The address must be the exchange endpoint, and the body
        // must start with the current token, then &forward=.
        val (to, body) = ShadowPostingWebView.posted!!
        assertTrue(to, to.startsWith(TestBackend.backend.baseUrl() + "user/exchange/token/"))
        assertTrue(body.startsWith("logintoken=" + UserUtil.userToken + "&forward="))
        val forward = body.substringAfter("&forward=")
        // The forward value passes either as the plain url or as Base64 that decodes to it.
        assertTrue(forward == url || String(Base64.decode(forward, Base64.DEFAULT)) == url)
    }

    @Test
    fun coupleHomeShowsLoginWhenLoggedOutAndTheCoupleDayAndBackgroundWhenLoggedIn() {
        // Logged out, the nickname slot shows the login label, and the second menu item starts the
        // login screen.
        val out = open(MainActivity::class.java)
        assertEquals("会员登录", out.text(R.id.tv_my_nickname))
        out.findViewById<View>(R.id.menu_layout).findViewWithTag<View>("main_menu_item1").performClick()
        assertEquals(LoginActivity::class.java.name, startedClass())

        val partner = Account.couple()
        // A memorial day and a preset background are stored on the backend before a fresh home is
        // built. Its first load must then show that day's title and cache the background url.
        ask("com/add/day/", token(), "title" to "在一起", "markTime" to "2020-02-14", "toppin" to "1")
        val bg = ask("love/change/bgImg/with/preset/", token(), "preset_bg_id" to "701").asJsonObject["url"].asString
        // Drains starts left over from earlier steps, so the checks below read only new ones.
        while (nextStarted() != null) Unit
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = main.get()
        assertTrue(waitUntil { home.text(R.id.tv_memorial_title) == "在一起" })
        assertEquals(UserUtil.nickname, home.text(R.id.tv_my_nickname))
        assertEquals(partner, home.text(R.id.tv_other_nickname))
        assertTrue(waitUntil { AppUtil.getStringPref("main_theme_pic", "") == bg })
        // The fresh home also offers an upgrade. Accepting it starts DownloadApkService, which is
        // run by hand until an install intent of the apk type is started.
        assertTrue("upgrade offered", waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertTrue(tapText(ShadowDialog.getLatestDialog().window!!.decorView, "立即更新"))
        val download = generateSequence { app.nextStartedService }.first { it.component?.className == DownloadApkService::class.java.name }
        Robolectric.buildIntentService(DownloadApkService::class.java, download).create().startCommand(0, 1)
        assertTrue("installs", waitUntil { nextStarted()?.type == "application/vnd.android.package-archive" })

        val menu = home.findViewById<View>(R.id.menu_layout)
        // Taps menu item i and returns the class it started. Items 0, 1, 2, 3 and 5 start their
        // pages at once, while item 4 reaches chat only after a wait.
        fun opens(i: Int): String? { menu.findViewWithTag<View>("main_menu_item$i").performClick(); return startedClass() }
        assertEquals(listOf(X5WebViewActivity::class, MemorListActivity::class, PhotoListActivity::class, ImpressActivity::class, GuessMindActivity::class).map { it.java.name },
                listOf(0, 1, 2, 3, 5).map(::opens))
        menu.findViewWithTag<View>("main_menu_item4").performClick()
        assertTrue(waitUntil { nextStarted()?.component?.className == ChatActivity::class.java.name })
        home.tap(R.id.iv_my_avatar)
        assertEquals(DrzPersonalActivity::class.java.name, startedClass())
        home.tap(R.id.iv_other_avatar)
        // The partner avatar opens a profile whose parcelled User carries the partner's nickname.
        assertEquals(partner, nextStarted()!!.getParcelableExtra<User>("user").nickname)

        // Two notification pushes, types 13 and 10, are sent. The dot is read by reflection from
        // IconDotTextView's private dotView field: items 2 and 5 must show it and item 3 must not.
        for (type in listOf(13, 10)) home.sendBroadcast(Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).setPackage(home.packageName).putExtra(JPushInterface.EXTRA_EXTRA, "{\"MsgType\":$type}"))
        val dot = IconDotTextView::class.java.getDeclaredField("dotView").apply { isAccessible = true }
        fun dotted(i: Int) = (dot.get(menu.findViewWithTag("main_menu_item$i")) as View).visibility == View.VISIBLE
        assertTrue(waitUntil { dotted(2) && dotted(5) })
        assertFalse(dotted(3))
        open(PhotoListActivity::class.java)
        // Once the photo list has been opened and the home resumes, item 2's dot is cleared while
        // item 5 keeps its dot.
        main.pause().resume()
        assertFalse(dotted(2))
        assertTrue(dotted(5))

        // A long press on the home fragment's base layout offers a background change. The picker
        // lists five entries, and the fifth opens the photo picker.
        home.supportFragmentManager.fragments.first { it is MainMvpFragment }.view!!.findViewById<View>(R.id.base_layout).performLongClick()
        assertTrue(tapText(app.latestPopupWindow.contentView, "更换背景"))
        val toBg = shadowOf(home).nextStartedActivityForResult.intent
        val bgs = open(MemorBgActivity::class.java, toBg)
        val grid = bgs.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(waitUntil { grid.childCount == 5 })
        grid.getChildAt(4).findViewById<View>(R.id.content_layout).performClick()
        val pick = shadowOf(bgs).nextStartedActivityForResult.intent
        val pic = File(bgs.cacheDir, "bg.png").apply { outputStream().use { Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Returning a real PNG makes the background screen finish with a result, which is passed
        // back to home. The backend's url must then differ from the preset one, and the stored
        // theme path must be an existing file.
        shadowOf(bgs).receiveResult(pick, Activity.RESULT_OK, Intent().putStringArrayListExtra("selectPhotoList", arrayListOf(pic.path)))
        assertTrue(bgs.isFinishing)
        shadowOf(home).receiveResult(toBg, shadowOf(bgs).resultCode, shadowOf(bgs).resultIntent)
        assertTrue(waitUntil { ask("love/get/bgImg/", token()).asJsonObject["url"].asString.let { it.isNotEmpty() && it != bg } })
        assertTrue(waitUntil { File(AppUtil.getStringPref("main_theme_pic", "")).exists() })
    }

    @Test
    fun anUnboundAccountIsSentToTheInvitationAndABannedOneSeesTheBan() {
        // A fresh account has no partner, so both the partner avatar and menu item 2 start the
        // invitation screen.
        Account.register()
        val home = open(MainActivity::class.java)
        home.tap(R.id.iv_other_avatar)
        assertEquals(BindInvitationActivity::class.java.name, startedClass())
        home.findViewById<View>(R.id.menu_layout).findViewWithTag<View>("main_menu_item2").performClick()
        assertEquals(BindInvitationActivity::class.java.name, startedClass())

        val backend = TestBackend.backend
        // The backend's private find(table, id) is reached by reflection and returns the stored
        // user record itself. Setting is_said to 1 on it must make the next home screen show the
        // ban text.
        val find = backend.javaClass.getDeclaredMethod("find", String::class.java, String::class.java).apply { isAccessible = true }
        (find.invoke(backend, "users", UserUtil.userId) as com.google.gson.JsonObject).addProperty("is_said", "1")
        val banned = open(MainActivity::class.java)
        assertTrue(waitUntil { visibleTexts(banned).contains("您已被禁言，暂时无法使用该功能") })
    }

    @Test
    fun mallAndCartExchangeTheLoginAndTheCartAsksLoggedOutUsersToLogIn() {
        val out = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = out.findViewById<ViewGroup>(R.id.tab_layout)
        // Logged out, the cart tab shows a not-logged-in layout whose tap starts the login screen.
        tabs.getChildAt(4).performClick() // the cart; the post button is the third child
        waitUntil(500) { false }
        out.tap(R.id.not_login_layout)
        assertEquals(LoginActivity::class.java.name, startedClass())

        Account.register()
        val main = open(MainActivity::class.java)
        // Logged in, the mall tab's web view must post a token exchange that forwards to the
        // mobile site url.
        main.findViewById<ViewGroup>(R.id.tab_layout).getChildAt(3).performClick()
        assertTrue(waitUntil { ShadowPostingWebView.posted != null })
        exchangedTo(AppUtil.getMobileUrl())
    }

    @Test
    fun meTabShowsMyCountsAndOpensItsEntries() {
        Account.register()
        val main = open(MainActivity::class.java)
        // Child 5 of the tab layout is the me tab. For a new account it shows the nickname and a
        // count of 0 and hides the column layout. Its entries start settings and the love tools,
        // and the steward entry shows a dialog.
        main.findViewById<ViewGroup>(R.id.tab_layout).getChildAt(5).performClick()
        assertTrue(waitUntil { main.text(R.id.tv_nickname) == UserUtil.nickname })
        assertTrue(waitUntil { main.text(R.id.tv_my_menu_msg1) == "0" })
        assertEquals(View.GONE, main.findViewById<View>(R.id.column_layout).visibility)
        main.tap(R.id.btn_right)
        assertEquals(SettingActivity::class.java.name, startedClass())
        main.tap(R.id.tv_tool)
        assertEquals(LoveToolActivity::class.java.name, startedClass())
        main.tap(R.id.tv_love_steward)
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
    }

    @Test
    fun postMenuShowsTodayAndTheAdvertAndGatesItsEntries() {
        val main = open(MainActivity::class.java)
        main.tap(R.id.tv_post)
        assertEquals(MainFloatMenuActivity::class.java.name, startedClass())
        // The advert image and its link are stored as preferences before the menu opens. The date
        // label must equal today's date formatted with the same pattern.
        AppUtil.saveString("main_float_post_page_advert", TestBackend.backend.baseUrl() + "files/ad.png")
        AppUtil.saveString("main_float_post_page_advert_url", TestBackend.backend.baseUrl() + "page/activities/501")
        val menu = open(MainFloatMenuActivity::class.java)
        assertEquals(SimpleDateFormat("yyyy年M月d日").format(Date()), menu.text(R.id.tv_day))
        menu.tap(R.id.iv_pic)
        assertTrue(nextStarted()!!.getStringExtra("url").endsWith("page/activities/501"))
        // The first entry needs a login. Logged out it starts the login screen; logged in it
        // starts the question page and closes the menu.
        menu.tap(R.id.tv_menu0)
        assertEquals(LoginActivity::class.java.name, startedClass())

        Account.register()
        val again = open(MainFloatMenuActivity::class.java)
        again.tap(R.id.tv_menu0)
        assertEquals(QuestionAskActivity::class.java.name, startedClass())
        assertTrue(again.isFinishing)
    }

    @Test
    fun webPageExchangesTheLoginAndItsScriptBridgeActs() {
        val url = TestBackend.backend.baseUrl() + "page/activities/502"
        // share=true shows the right-hand button, even on a page opened while logged out.
        val plain = open(X5WebViewActivity::class.java, Intent().putExtra("url", url).putExtra("title", "活动").putExtra("share", true))
        assertTrue(plain.findViewById<View>(R.id.btn_right).isShown)

        Account.register()
        val web = open(X5WebViewActivity::class.java, Intent().putExtra("url", url).putExtra("title", "活动"))
        assertTrue(waitUntil { ShadowPostingWebView.posted != null })
        exchangedTo(url)
        // Returns the first WebView found depth first under v, or null when there is none.
        fun find(v: View): android.webkit.WebView? = v as? android.webkit.WebView
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        val page = find(web.window.decorView)!!
        // The page's script interface is registered under the name drz. Its methods are called by
        // reflection, as the page itself would call them.
        val bridge = shadowOf(page).getJavascriptInterface("drz")
        // Calls startAppUI with the bind target, then waits half a second for any start to appear.
        val bind = { bridge.javaClass.getMethod("startAppUI", String::class.java, String::class.java, String::class.java).invoke(bridge, "rose_castle_bind", "", ""); waitUntil(500) { false } }
        bind()
        assertEquals(BindInvitationActivity::class.java.name, startedClass())
        shadowOf(page).webViewClient.onPageStarted(page, "https://www.douban.com/", null) // a link leads out of the app's pages
        bind()
        // While the current page is an outside address the bridge must start nothing. After
        // returning to the app's url, closeRoseRoom must finish the activity.
        assertNull(startedClass())
        shadowOf(page).webViewClient.onPageStarted(page, url, null) // and back
        bridge.javaClass.getMethod("closeRoseRoom").invoke(bridge)
        assertTrue(waitUntil { web.isFinishing })
    }

    @Test
    fun loveToolsAreListedFromTheBackendAndOpenTheirPages() {
        val tools = open(LoveToolActivity::class.java)
        val list = tools.findViewById<RecyclerView>(R.id.recyclerView)
        // The tool list loads four entries from the backend. Tapping one by its label must open
        // X5WebViewActivity with that tool's page url.
        assertTrue(waitUntil { list.childCount == 4 })
        assertTrue(tapText(list, "猜心思"))
        val page = nextStarted()!!
        assertEquals(X5WebViewActivity::class.java.name, page.component!!.className)
        assertTrue(page.getStringExtra("url").endsWith("page/loveTools/902"))
    }
}
