/*
 * Drives couple chat, push handling and sharing through real screens, starting each screen from
 * the intent the previous one started and handing results back with receiveResult. The first test
 * sends text with an emoji, a place, a picture and a recorded video from one account. It then logs
 * the partner in to check the menu dots, the messages and what tapping them opens, and changes the
 * chat background and clears the records through the settings screen. The second test feeds push
 * broadcasts to the running app to bind, unbind, add a sign card and open screens by message type.
 * The last two share through a popup and read the share log.
 */
package com.elmetro.ring.album

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.elmetro.ring.R
import com.elmetro.ring.TestBackend
import com.elmetro.ring.activity.album.PhotoListActivity
import com.elmetro.ring.activity.chat.ChatSettingActivity
import com.elmetro.ring.activity.chat.EmojiSpan
import com.elmetro.ring.activity.chat.LeafShowBigImageActivity
import com.elmetro.ring.activity.chat.MyMovieRecorderView
import com.elmetro.ring.activity.chat.VideoRecordActivity
import com.elmetro.ring.activity.diary.ImpressActivity
import com.elmetro.ring.activity.guessmind.GuessMindActivity
import com.elmetro.ring.activity.main.MainActivity
import com.elmetro.ring.activity.setting.ReceivedUnbindPromptActivity
import com.elmetro.ring.activity.setting.SettingActivity
import com.elmetro.ring.activity.sign.SignMsgListActivity
import com.elmetro.ring.main.*
import com.elmetro.ring.nextStarted
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.visibleTexts
import com.elmetro.ring.waitUntil
import com.garmerix.icondottextview.IconDotTextView
import com.tencent.qcloud.timchat.model.CustomMessage
import com.tencent.qcloud.timchat.ui.ChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Couple chat, partner notifications, pushes and sharing. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * A getter, so each use takes the shadow of the application current at that moment.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * True when the notification dot of home menu item [i] is visible; item 4 is the one openChat
     * clicks.
     */
    private fun dotted(home: MainActivity, i: Int): Boolean {
        // The dot view is a private field of IconDotTextView, so it is read through reflection.
        val dot = IconDotTextView::class.java.getDeclaredField("dotView").apply { isAccessible = true }
        // Menu items are found by the tag main_menu_item followed by their index, e.g. i = 2 gives
        // main_menu_item2.
        return (dot.get(home.findViewById<View>(R.id.menu_layout).findViewWithTag("main_menu_item$i")) as View).visibility == View.VISIBLE
    }

    /** Opens the chat from the home menu, as the user does. */
    private fun openChat(home: MainActivity): ChatActivity {
        home.findViewById<View>(R.id.menu_layout).findViewWithTag<View>("main_menu_item4").performClick()
        var to: Intent? = null
        // Pops started intents until one targets ChatActivity; others started on the way are
        // dropped, and check throws if none comes before the wait ends.
        check(waitUntil { nextStarted()?.takeIf { it.component?.className == ChatActivity::class.java.name }?.also { to = it } != null })
        return open(ChatActivity::class.java, to)
    }

    @Test
    @Config(qualifiers = "h1400dp")
    fun partnersChatWithEmojiPlacesAndPicturesAreToldOfNewPhotosAndClearTheRecords() {
        val home = open(MainActivity::class.java)
        Account.couple()
        assertFalse(UserUtil.isTIMLoggedIn) // nothing logs into chat on binding
        UserUtil.handleCustomMessage(CustomMessage.Type.ALBUM_NOTIFY) // as a photo upload does
        // Fetched while this account is still logged in, so the partner can be logged in with this
        // mobile later.
        val partner = Account.ask("user/getDringUserInfo/", "userId" to UserUtil.otherUserId).asJsonObject["mobile"].asString
        val chat = openChat(home)
        chat.type(R.id.input, "晚上一起吃饭")
        chat.tap(R.id.btn_emoji)
        // Picking the first emoji adds it to the typed text; the sent message then reads as the
        // text followed by the emoji's code in brackets.
        chat.findViewById<GridView>(R.id.emoji_grid).performItemClick(null, 0, 0)
        chat.tap(R.id.btn_send)
        assertTrue(waitUntil { visibleTexts(chat).contains("晚上一起吃饭[1f602]") })
        chat.tap(R.id.btn_location)
        // The location button starts a map screen for result, and its flag marks the pick as one
        // for a chat message.
        val toMap = shadowOf(chat).nextStartedActivityForResult.intent
        assertEquals("chat_send_location", toMap.getStringExtra("flag"))
        // Hands back an address and coordinates as the map screen would, which sends the location
        // message.
        shadowOf(chat).receiveResult(toMap, Activity.RESULT_OK, Intent().putExtra("addressDes", "上海市黄浦区外滩").putExtra("lat", 31.24).putExtra("lng", 121.49))
        chat.tap(R.id.btn_image)
        // The image button starts a picker for result; the chat takes the picked paths from
        // selectPhotoList.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra("selectPhotoList", arrayListOf(picture("Camera", "chat"))))
        // Granted before the video button, so the recorder may use the camera and the microphone
        // and write its file.
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        chat.tap(R.id.btn_video)
        val toVideo = shadowOf(chat).nextStartedActivityForResult.intent
        val recorder = open(VideoRecordActivity::class.java, toVideo)
        val recorderView = recorder.findViewById<MyMovieRecorderView>(R.id.movie_recorder)
        // The fake surface holder lets the test call the recorder's surface callbacks directly.
        val surface = shadowOf(recorderView.findViewById<SurfaceView>(R.id.surfaceview)).fakeSurfaceHolder
        // The callbacks are copied with toList, so a callback that changes the set during the call
        // does not disturb the loop.
        surface.callbacks.toList().forEach { it.surfaceDestroyed(surface) } // the user leaves the screen
        surface.callbacks.toList().forEach { it.surfaceCreated(surface) } // and comes back
        // The camera is a private field of the recorder view; after the destroy and create it must
        // be open again and previewing.
        val camera = MyMovieRecorderView::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(recorderView) as Camera?
        assertTrue(camera != null && shadowOf(camera).isPreviewing)
        repeat(2) { recorder.tap(R.id.tv_record) } // starts, then ends the recording
        // Relays the recorder's result to the chat as the system would deliver it, which sends the
        // video.
        shadowOf(chat).receiveResult(toVideo, shadowOf(recorder).resultCode, shadowOf(recorder).resultIntent)

        // Logs out on this device only, then logs the partner in with the mobile fetched above.
        UserUtil.logoutLocal()
        Account.logIn(partner)
        assertTrue(waitUntil { dotted(home, 4) && dotted(home, 2) })
        assertTrue(AppUtil.getBooleanPref("album_msg_read_state", false))
        val mine = openChat(home)
        // The partner's chat must list the text with its emoji code, the place, the video
        // placeholder and the album notice.
        assertTrue(waitUntil { visibleTexts(mine).containsAll(listOf("晚上一起吃饭[1f602]", "上海市黄浦区外滩", "[小视频]", "TA上传了新的照片")) })
        assertTrue(waitUntil { !dotted(home, 4) })
        // Depth-first search for the first TextView whose text equals [s] exactly; null when none
        // matches.
        fun find(v: View, s: String): TextView? = if (v is TextView && v.text.toString() == s) v
                else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it), s) }.firstOrNull() }
        // The emoji code in the received text must carry exactly one EmojiSpan.
        assertEquals(1, (find(mine.window.decorView, "晚上一起吃饭[1f602]")!!.text as Spanned).getSpans(0, 15, EmojiSpan::class.java).size)
        assertTrue(tapText(mine.window.decorView, "上海市黄浦区外滩"))
        // The location message opens its map screen by an action string, not by class.
        assertTrue(waitUntil { nextStarted()?.action == "com.elmetro.ring.activity.diary.MapLocationShowActivity" })
        assertTrue(tapText(mine.window.decorView, "[小视频]"))
        assertTrue(waitUntil { nextStarted()?.type == "video/mp4" })
        val list = mine.findViewById<ListView>(R.id.list)
        (0 until list.childCount).map { list.getChildAt(it).findViewById<ViewGroup>(R.id.leftMessage) }.first { it.getChildAt(0) is ImageView }.performClick()
        assertTrue(waitUntil { nextStarted()?.component?.className == LeafShowBigImageActivity::class.java.name })

        mine.tap(R.id.btn_right)
        // The settings screen is started for result, so its result reaches the chat through this
        // intent.
        val toBackground = shadowOf(mine).nextStartedActivityForResult.intent
        val background = open(ChatSettingActivity::class.java, toBackground)
        // Choosing a chat background starts the picker, and the picked file comes back in
        // selectPhotoList.
        background.tap(R.id.tv_chat_background)
        shadowOf(background).receiveResult(shadowOf(background).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra("selectPhotoList", arrayListOf(picture("Camera", "bg"))))
        shadowOf(mine).receiveResult(toBackground, shadowOf(background).resultCode, shadowOf(background).resultIntent)
        // After the relayed result, the message list shows the picked picture as its background.
        assertTrue(list.background is BitmapDrawable)
        mine.tap(R.id.btn_right)
        val toSetting = shadowOf(mine).nextStartedActivityForResult.intent
        val setting = open(ChatSettingActivity::class.java, toSetting)
        // Clearing content shows a popup, whose option is tapped by its text.
        setting.tap(R.id.tv_clear_content)
        assertTrue(tapText(app.latestPopupWindow.contentView, "清空聊天记录"))
        // The clear reaches the chat only through the settings result, so the list is checked
        // after relaying it.
        shadowOf(mine).receiveResult(toSetting, shadowOf(setting).resultCode, shadowOf(setting).resultIntent)
        assertTrue(waitUntil { list.adapter.count == 0 })
    }

    @Test
    fun pushesBindAndUnbindAddSignCardsAndOpenTheirScreens() {
        Account.register()
        // The invite code of the account just registered, used below by a second account.
        val code = Account.inviteCode()
        val home = open(MainActivity::class.java)
        assertTrue(app.broadcastIntents.any { it.action == JPushInterface.ACTION_REGISTRATION_ID }) // the push service registered at the start
        // Sends a push broadcast to this app's package only, carrying [extra] as the JSON payload.
        fun push(action: String, extra: String) = RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).setPackage(home.packageName).putExtra(JPushInterface.EXTRA_EXTRA, extra))

        val other = Account.newMobile() // binds with the code on another phone
        Account.ask("user/sendRegSms/", "mobile" to other)
        // The second account registers with the SMS code the test backend recorded for its mobile.
        val token = Account.ask("user/register/", "mobile" to other, "password" to Account.PWD, "confirm" to Account.PWD,
                "code" to TestBackend.backend.smsCode(other)!!).asJsonObject["token"].asString
        Account.ask("user/bind/", "logintoken" to token, "code" to code)
        // MsgType 3 tells the app of the binding; home then shows the partner's default nickname,
        // a fixed prefix plus the mobile's last four digits, e.g. a mobile ending 5678 gives
        // 用户5678.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"MsgType\":3}")
        assertTrue(waitUntil { UserUtil.isActivated && home.text(R.id.tv_other_nickname) == "用户" + other.takeLast(4) })
        // MsgType 5 starts the unbind prompt screen.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"MsgType\":5}")
        assertTrue(waitUntil { nextStarted()?.component?.className == ReceivedUnbindPromptActivity::class.java.name })

        val signs = open(SignMsgListActivity::class.java)
        waitUntil(3000) { false } // its first page has come
        // A received notification with MsgType 14 carries a sign card that the open list must add.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"MsgType\":14,\"dakaJson\":{\"id\":\"p1\",\"content\":\"TA提醒你打卡\"}}")
        assertTrue(waitUntil { signs.adapter!!.list.any { it.content == "TA提醒你打卡" } })
        // Drains the started-intent queue, so each open below reads only the screen its own push
        // started.
        while (nextStarted() != null) Unit
        // Opens one notification per type and records the class each one starts, or null if none
        // starts within the wait.
        val opens = listOf(10, 12, 13, 14, 0).map { type ->
            push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"MsgType\":$type}")
            var started: String? = null
            waitUntil { nextStarted()?.component?.className?.also { started = it } != null }
            started
        }
        // Types pair with classes by position: 10, 12, 13, 14 and 0 open the five screens in the
        // order listed.
        assertEquals(listOf(GuessMindActivity::class, ImpressActivity::class, PhotoListActivity::class, SignMsgListActivity::class, MainActivity::class).map { it.java.name }, opens)
    }

    @Test
    fun sharingTheAppSendsTheLinkToTheChosenPlatformAndReportsIt() {
        // No account is logged in for this test.
        TestBackend.point()
        val settings = open(SettingActivity::class.java)
        settings.tap(R.id.tv_share)
        // Picks a platform from the share popup by its label.
        assertTrue(tapText(app.latestPopupWindow.contentView, "微信"))
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "分享成功" })
        // The share is checked through the last log line under the UMShareAPI tag, which names the
        // platform and the link and title sent.
        val shared = ShadowLog.getLogsForTag("UMShareAPI").last().msg
        assertTrue(shared, shared.startsWith("share to WEIXIN") && shared.contains("url=https://m.shop.example/app") && shared.contains("title=情侣戒"))
    }

    @Test
    fun sharingAnImpressionSendsItsCardPictureToTheChosenPlatform() {
        Account.register()
        // Creates an impression directly on the backend, with a PNG from picture sent as its
        // Base64 cover.
        Account.ask("comm/add/", "logintoken" to UserUtil.userToken, "title" to "第一次旅行", "cover" to java.util.Base64.getEncoder().encodeToString(java.io.File(picture("Camera", "trip")).readBytes()), "flag" to "1")
        val list = open(ImpressActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        // The first row exists only once the list has loaded, hence the wait.
        assertTrue(waitUntil { list.findViewHolderForAdapterPosition(0) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_share).performClick()
        assertTrue(tapText(app.latestPopupWindow.contentView, "QQ"))
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "分享成功" })
        val shared = ShadowLog.getLogsForTag("UMShareAPI").last().msg
        // The message must start with the fixed share text and end with bitmap}, which shows a
        // picture went with it.
        assertTrue(shared, shared.startsWith("share to QQ: text=#我是ZQ族# 这是我们爱的幸福印记") && shared.endsWith("bitmap}"))
    }
}
