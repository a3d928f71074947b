/*
 * Tests the community screens against the test backend: the tab's daily sign and menu, search,
 * lists, posting and editing articles and topic posts, a partner's page, profiles and follows, and
 * the photo viewer. The top-level helpers find screens and views by shown text rather than by id:
 * tap and row look for a substring in a shown TextView, and assertShows waits until every text is
 * shown. Where a screen starts another, a test first drains the started-intent queue with
 * nextStarted, so opened() or nextStarted() then yields the start it caused. Account.ask reads the
 * backend's state directly to confirm what the screens did.
 */
package com.elmetro.ring.community

import android.Manifest
import android.app.Activity
import android.support.v7.app.AppCompatActivity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import android.support.v4.view.ViewPager
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.ActiveListActivity
import com.elmetro.ring.activity.community.CommPostActivity
import com.elmetro.ring.activity.community.CommunitySearchActivity
import com.elmetro.ring.activity.community.CommunityStoryActivity
import com.elmetro.ring.activity.community.DrzCreationActivity
import com.elmetro.ring.activity.community.DrzPersonalActivity
import com.elmetro.ring.activity.community.FollowActivity
import com.elmetro.ring.activity.community.PostListActivity
import com.elmetro.ring.activity.community.UserCommentListActivity
import com.elmetro.ring.activity.community.UserPostListActivity
import com.elmetro.ring.activity.main.MainActivity
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.fragment.DiscoveryFragment
import com.elmetro.ring.activity.question.QuestionListActivity
import com.elmetro.ring.activity.main.view.MainMenuItem
import com.elmetro.ring.activity.topic.DragPhotoActivity
import com.elmetro.ring.activity.topic.HotTopicActivity
import com.elmetro.ring.activity.topic.TopicDetailActivity
import com.elmetro.ring.activity.topic.TopicItemActivity
import com.elmetro.ring.activity.topic.TopicPostActivity
import com.elmetro.ring.album.Couple
import com.elmetro.ring.album.picture
import com.elmetro.ring.album.popup
import com.elmetro.ring.main.Account
import com.elmetro.ring.main.tapText
import com.amap.api.location.AMapLocation
import android.widget.CompoundButton
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import com.elmetro.ring.model.Topic
import com.elmetro.ring.model.User
import com.elmetro.ring.nextStarted
import com.elmetro.ring.util.UserUtil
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

/**
 * Starts T as its caller does, once the clock has let the screens before it finish their pull-to-refresh
 * scrolls: setup() idles the main looper, where a running scroll re-posts itself until the clock moves.
 */
inline fun <reified T : Activity> launch(intent: Intent = Intent()): T {
    // A condition that never holds makes this a fixed 500 ms pause before the screen is built.
    waitUntil(500) { false }
    // setClass makes the intent name T, even when it is an intent taken from nextStarted.
    return Robolectric.buildActivity(T::class.java, intent.setClass(RuntimeEnvironment.getApplication(), T::class.java)).setup().get()
}

/** Waits until the activity's visible texts include every one of [texts]; the message lists what it shows. */
fun assertShows(a: Activity, vararg texts: String) =
        assertTrue(visibleTexts(a).toString(), waitUntil { visibleTexts(a).let { v -> texts.all { t -> v.any { t in it } } } })

/**
 * Class name of the next started intent, or null when none is left.
 */
fun opened(): String? = nextStarted()?.component?.className

/** Taps the shown row or button whose text is [text]: the nearest view holding a click listener. */
fun tap(a: Activity, text: String): Boolean {
    // Depth-first, skipping hidden subtrees, this finds the first TextView whose text contains
    // [text] as a substring, unlike tapText, which needs the whole text to match.
    fun find(v: View): View? = if (!v.isShown) null else if (v is TextView && text in v.text.toString()) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
    var v: View? = find(a.window.decorView)
    // Climbs to the nearest parent with a click listener; with none up to the root the result is
    // false.
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    return v?.performClick() ?: false
}

/** The list row of [a] (a RecyclerView's child) that shows [text]. */
fun row(a: Activity, text: String): View {
    fun find(v: View): View? = if (!v.isShown) null else if (v is TextView && text in v.text.toString()) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
    // The !! fails the test when no shown view holds the text.
    var v = find(a.window.decorView)!!
    // Climbs until the parent is a RecyclerView; if no list holds the text, the climb reaches the
    // window root and the cast fails.
    while (v.parent !is android.support.v7.widget.RecyclerView) v = v.parent as View
    return v
}

/** Writes [text] in the detail's reply box (tv_post) and sends it; the detail then shows it. */
fun comment(a: AppCompatActivity, text: String) {
    // tv_post opens the reply dialog, a fragment tagged reply_dialog; its view exists only once
    // the fragment has been created, hence the wait.
    a.findViewById<View>(R.id.tv_post).performClick()
    assertTrue(waitUntil { a.supportFragmentManager.findFragmentByTag("reply_dialog")?.view != null })
    val reply = a.supportFragmentManager.findFragmentByTag("reply_dialog")!!.view!!
    reply.findViewById<EditText>(R.id.et_content).setText(text)
    reply.findViewById<View>(R.id.btn_send).performClick()
    assertShows(a, text)
}

/** Lets the detail's content page finish loading, as the host's WebView never does by itself. */
fun pageLoaded(a: Activity) {
    // The WebView is added to web_layout at runtime; check throws if none comes within the wait.
    val web = a.findViewById<ViewGroup>(R.id.web_layout)
    check(waitUntil { web.childCount > 0 })
    val wv = web.getChildAt(0) as WebView
    // The page-finished callback is called on the screen's own client, which is what the screen
    // waits on.
    shadowOf(wv).webViewClient.onPageFinished(wv, "about:blank")
}

@RunWith(RobolectricTestRunner::class)
class CommunityTest {

    /**
     * Writes an article with [title] and a fixed body, adds the picture and topic when given,
     * sends it and waits up to 20 seconds for the editor to close.
     */
    private fun postArticle(title: String, pic: String? = null, topic: Topic? = null): CommPostActivity {
        val post = launch<CommPostActivity>()
        // A non-empty category name means the categories have loaded, which comes before the send.
        assertTrue(waitUntil { post.findViewById<TextView>(R.id.iv_type_name).text.isNotEmpty() })
        post.findViewById<EditText>(R.id.et_title).setText(title)
        post.findViewById<EditText>(R.id.edit_first).setText("周末一起去看海")
        if (pic != null) post.addPhotosToEditor(arrayListOf(pic))
        if (topic != null) { // the topic picker answers the chosen topic
            post.findViewById<View>(R.id.topic_layout).performClick()
            // Answers the topic picker's request with RESULT_OK and the topic, as the picker
            // would.
            shadowOf(post).receiveResult(shadowOf(post).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("topic", topic))
        }
        post.findViewById<View>(R.id.tv_right).performClick()
        assertTrue(waitUntil(20000) { post.isFinishing })
        return post
    }

    @Test
    fun communityTabSignsOnceADayAndItsMenuOpensTheLists() {
        Couple.logIn()
        fun tab(): MainActivity {
            val main = launch<MainActivity>()
            val bar = main.findViewById<ViewGroup>(R.id.tab_layout)
            (0 until bar.childCount).map { bar.getChildAt(it) }.filterIsInstance<MainMenuItem>()[1].performClick()
            return main
        }
        val main = tab()
        assertShows(main, "签到", "情感管家小安")
        val sign = main.findViewById<TextView>(R.id.tv_sign)
        sign.performClick()
        assertTrue(waitUntil { sign.text == "已签到" })
        // A fresh main screen must also show the sign as done, so the sign is held by the backend
        // and not only by the first view.
        val again = tab().findViewById<TextView>(R.id.tv_sign)
        assertTrue(waitUntil { again.text == "已签到" })
        // Drains earlier starts so each opened() below returns the start the menu item caused.
        while (nextStarted() != null) {}
        // Menu items are tagged comm_menu_item0 to comm_menu_item4, and each must open the class
        // at its index in this list.
        listOf(QuestionListActivity::class.java, PostListActivity::class.java, HotTopicActivity::class.java, CommunityStoryActivity::class.java, ActiveListActivity::class.java).forEachIndexed { i, c ->
            main.window.decorView.findViewWithTag<View>("comm_menu_item$i").performClick()
            assertEquals(c.name, opened())
        }
        // Page 4 of the discovery pager shows the activities.
        main.supportFragmentManager.fragments.first { it is DiscoveryFragment }.view!!.findViewById<ViewPager>(R.id.view_pager).currentItem = 4
        assertShows(main, "七夕情侣摄影大赛")
        assertTrue(tap(main, "七夕情侣摄影大赛"))
        assertEquals(X5WebViewActivity::class.java.name, opened())
        // Searching from the tab starts a screen that is given the keyword.
        main.findViewById<EditText>(R.id.et_search).apply { setText("七夕") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("七夕", nextStarted()!!.getStringExtra("keyword"))
    }

    @Test
    fun searchCoversEveryKindAndANewKeywordRefreshesTheTabs() {
        val s = launch<CommunitySearchActivity>(Intent().putExtra("keyword", "异地恋"))
        val pager = s.findViewById<ViewPager>(R.id.view_pager)
        // Tab 1 must show a result for the first keyword, then tab 3 for a new keyword, so each
        // search refreshes all tabs.
        pager.currentItem = 1
        assertShows(s, "异地恋日记")
        s.findViewById<EditText>(R.id.et_search).apply { setText("七夕") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        pager.currentItem = 3
        assertShows(s, "七夕情侣摄影大赛")
        s.findViewById<EditText>(R.id.et_search).apply { setText("没有这样的活动") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A keyword with no match shows the no-result notice with recommended items.
        assertShows(s, "没有找到相关内容，为您推荐以下内容", "七夕情侣摄影大赛")
    }

    @Test
    fun activitiesStoriesAndPostCategoriesList() {
        assertShows(launch<ActiveListActivity>(), "七夕情侣摄影大赛")
        assertShows(launch<CommunityStoryActivity>(), "初恋", "十七岁的夏天")
        assertShows(launch<PostListActivity>(), "恋爱日常")
    }

    @Test
    fun aWrittenArticleWithAPictureShowsInItsCategoryAndTopic() {
        Couple.logIn()
        // Topic 101 is the topic the later checks open.
        postArticle("我们的第一次旅行", picture("Camera", "sea"), Topic().apply { topicId = "101"; topicTitle = "异地恋日记" })
        assertEquals("发表成功", ShadowToast.getTextOfLatestToast())
        val list = launch<PostListActivity>()
        assertShows(list, "我们的第一次旅行")
        val shown = row(list, "我们的第一次旅行") // its text without the editor's markup, its picture in the strip
        // No shown text may hold both the title and a '<', so the editor's markup is kept out of
        // the list.
        assertTrue(visibleTexts(list).toString(), visibleTexts(list).none { "我们的第一次旅行" in it && "<" in it })
        assertTrue(shown.findViewById<ViewGroup>(R.id.pic_layout).childCount > 0)
        // The article also shows on its topic's page.
        assertShows(launch<TopicDetailActivity>(Intent().putExtra("topicId", "101")), "我们的第一次旅行")
        list.findViewById<EditText>(R.id.et_search).setText("没有这样的文章")
        list.findViewById<View>(R.id.btn_search).performClick()
        // A search with no match must drop the article from the list.
        assertTrue(waitUntil { visibleTexts(list).none { "我们的第一次旅行" in it } })
    }

    @Test
    fun anArticleDetailIsPraisedCommentedAndDeletedByItsAuthor() {
        Couple.logIn()
        postArticle("纪念日的惊喜")
        val list = launch<PostListActivity>()
        assertShows(list, "纪念日的惊喜")
        // Drains earlier starts so the next start read is the detail opened by the tap.
        while (nextStarted() != null) {}
        assertTrue(visibleTexts(list).toString(), tap(list, "纪念日的惊喜"))
        val detail = launch<TopicItemActivity>(nextStarted()!!)
        pageLoaded(detail)
        assertShows(detail, "纪念日的惊喜")
        // Praise and collect are checked only by a change in their text.
        for (id in listOf(R.id.tv_detail_praise, R.id.tv_detail_collect)) {
            val v = detail.findViewById<TextView>(id)
            val before = v.text.toString()
            v.performClick()
            assertTrue(waitUntil { v.text.toString() != before })
        }
        comment(detail, "好羡慕你们")
        // A User for the logged-in account, used to open my post and comment lists.
        val me = Intent().putExtra("user", User(UserUtil.userId, UserUtil.nickname, ""))
        assertShows(launch<UserPostListActivity>(me), "纪念日的惊喜")
        assertShows(launch<UserCommentListActivity>(me), "好羡慕你们")
        detail.findViewById<View>(R.id.btn_right2).performClick()
        assertTrue(tapText(popup(), "删除文章"))
        assertTrue(waitUntil { detail.isFinishing })
        // Asks the backend for my posts after the delete; the title must be gone.
        assertTrue(Account.ask("comm/hispost/", "user_id" to UserUtil.userId, "logintoken" to UserUtil.userToken).toString().let { "纪念日的惊喜" !in it })
    }

    @Test
    fun hotTopicsFollowJoinCollectAndEditTheirPosts() {
        Couple.logIn()
        // Puts 11 posts in topic 101, 第0条 to 第10条, so one page of the detail does not show them
        // all.
        repeat(11) { Account.ask("shequ/create/topic/", "topic_id" to "101", "content" to "第${it}条", "logintoken" to UserUtil.userToken) }
        val hot = launch<HotTopicActivity>()
        assertShows(hot, "异地恋日记")
        while (nextStarted() != null) {}
        assertTrue(tap(hot, "异地恋日记"))
        val d = launch<TopicDetailActivity>(nextStarted()!!)
        assertShows(d, "分享你们跨越距离的小浪漫")
        val scroll = d.findViewById<ViewGroup>(R.id.smooth_scroll_view) // the posts page at its bottom
        // Waits until the content is taller than the scroll view, so there is room to scroll.
        assertTrue(waitUntil { "第1条" in visibleTexts(d).toString() && scroll.getChildAt(0).height > scroll.height })
        assertTrue(visibleTexts(d).none { "第0条" in it })
        // Scrolling to the bottom makes the detail show 第0条, which was not shown before.
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        assertShows(d, "第0条")
        val follow = d.findViewById<TextView>(R.id.tv_follow)
        val was = follow.text.toString()
        follow.performClick()
        assertTrue(waitUntil { follow.text.toString() != was })
        d.findViewById<View>(R.id.tv_post).performClick()
        // tv_menu1 starts the album for a result; the test answers with one picture, and the
        // screen then starts TopicPostActivity.
        popup().findViewById<View>(R.id.tv_menu1).performClick()
        val album = shadowOf(d).nextStartedActivityForResult
        shadowOf(d).receiveResult(album.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("selectPhotoList", arrayListOf(picture("Camera", "topic"))))
        val join = launch<TopicPostActivity>(nextStarted()!!)
        join.findViewById<EditText>(R.id.edit_first).setText("今天视频了三个小时")
        // The location permission is granted before the position switch is turned on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        join.findViewById<CompoundButton>(R.id.tb_position).isChecked = true
        join.locationHelper!!.onLocationChanged(AMapLocation("gps").apply { poiName = "西湖" }) // the fix the location service reports
        assertEquals("西湖", join.findViewById<TextView>(R.id.tv_position).text.toString())
        join.findViewById<View>(R.id.tv_right).performClick()
        assertTrue(waitUntil(20000) { join.isFinishing })
        // held() reads the first entry the backend lists for topic 101, the post the test has just
        // joined with.
        fun held() = Account.ask("shequ/topicinfo/list/", "topic_id" to "101", "logintoken" to UserUtil.userToken).asJsonObject["list"].asJsonArray[0].asJsonObject
        assertEquals("西湖", held()["address"].asString)
        assertShows(d, "今天视频了三个小时")
        assertEquals("今天视频了三个小时", row(d, "今天视频了三个小时").findViewById<TextView>(R.id.tv_content).text.toString())
        // The row is looked up again on each read, since the list may rebind its rows.
        fun collect() = row(d, "今天视频了三个小时").findViewById<TextView>(R.id.ctv_collect).text.toString()
        val collected = collect()
        row(d, "今天视频了三个小时").findViewById<View>(R.id.ctv_collect).performClick()
        assertTrue(waitUntil { collect() != collected })

        while (nextStarted() != null) {}
        assertTrue(tap(d, "今天视频了三个小时"))
        val item = launch<TopicItemActivity>(nextStarted()!!)
        pageLoaded(item)
        item.findViewById<View>(R.id.btn_right).performClick()
        popup().findViewById<View>(R.id.share_to_wechat).performClick()
        // The share is checked in the UMShareAPI log, where the description must be the post's
        // content.
        assertTrue(waitUntil { ShadowLog.getLogsForTag("UMShareAPI").any { "description=今天视频了三个小时, thumb" in it.msg } })
        item.findViewById<View>(R.id.btn_right2).performClick()
        assertTrue(tapText(popup(), "编辑话题"))
        val edit = launch<TopicPostActivity>(nextStarted()!!)
        edit.findViewById<EditText>(R.id.edit_first).setText("今天视频了四个小时")
        val first = held()["images"].asJsonArray[0].asString // the join post's uploaded picture
        edit.findViewById<View>(R.id.iv_insert).performClick() // and a second picture from the album
        shadowOf(edit).receiveResult(shadowOf(edit).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("selectPhotoList", arrayListOf(picture("Camera", "topic2"))))
        edit.findViewById<View>(R.id.tv_right).performClick()
        // Saving the edit closes the editor and the post it was opened from.
        assertTrue(waitUntil(20000) { edit.isFinishing && item.isFinishing })
        assertTrue("今天视频了四个小时" in held()["content"].asString)
        val images = Account.ask("shequ/topiccontentinfo/", "content_id" to held()["id"].asString, "logintoken" to UserUtil.userToken).asJsonObject["images"].asJsonArray
        // Two pictures: the one kept from the join post and the one added in the edit.
        assertEquals(images.toString(), 2, images.size())
        assertTrue(images.toString(), images.any { it.asString == first })
        assertShows(d, "今天视频了四个小时")
    }

    @Test
    fun thePartnersPageCallsAndUnbinds() {
        // logIn returns the mobile number the call must dial.
        val mobile = Couple.logIn()
        val page = launch<DrzPersonalActivity>(Intent().putExtra("user", User(UserUtil.otherUserId, UserUtil.otherNickname, UserUtil.otherAvatar)))
        assertShows(page, UserUtil.otherNickname)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        waitUntil(2000) { false } // the page's user info, with the mobile number, comes in
        // Drains earlier starts so the next start read is the dial.
        while (nextStarted() != null) {}
        page.findViewById<View>(R.id.btn_right).performClick()
        assertTrue(tapText(popup(), "拨打电话"))
        // The dialog's confirm button starts a tel: uri with the partner's mobile number.
        assertTrue(tapText(ShadowDialog.getLatestDialog().window!!.decorView, "拨打"))
        assertEquals("tel:$mobile", nextStarted()!!.data.toString())
        waitUntil(1100) { false } // the button takes one tap a second
        page.findViewById<View>(R.id.btn_right).performClick()
        assertTrue(tapText(popup(), "解绑情侣"))
        assertTrue(tapText(ShadowDialog.getLatestDialog().window!!.decorView, "解除"))
        assertTrue(waitUntil { page.isFinishing })
        // After the unbind the backend holds an empty bind_user_id for me.
        assertEquals("", Account.me()["bind_user_id"].asString)
    }

    @Test
    fun profilesFollowsCreationsAndThePhotoViewer() {
        Couple.logIn()
        // User "1" is another account's profile, opened to follow it.
        val other = launch<DrzPersonalActivity>(Intent().putExtra("user", User("1", "情感管家小安", "")))
        assertShows(other, "情感管家小安", "关注", "回答", "提问", "参与", "文章", "收藏")
        val follow = other.findViewById<TextView>(R.id.tv_follow_drz)
        follow.performClick()
        assertTrue(waitUntil { follow.text == "已关注" })
        val me = User(UserUtil.userId, UserUtil.nickname, "")
        val follows = launch<FollowActivity>(Intent().putExtra("user", me).putExtra("type", 1))
        assertShows(follows, "情感管家小安")
        val unfollow = row(follows, "情感管家小安").findViewById<TextView>(R.id.tv_follow)
        unfollow.performClick()
        assertTrue(waitUntil { unfollow.text == "关注" })
        // The backend must list no follows after the unfollow.
        assertEquals(0, Account.ask("fans/get/", "type" to "1", "logintoken" to UserUtil.userToken).asJsonObject["list"].asJsonArray.size())
        assertShows(launch<DrzPersonalActivity>(Intent().putExtra("user", me)), UserUtil.nickname)
        assertShows(launch<DrzCreationActivity>(Intent().putExtra("user", me).putExtra("flag", 1)), "文章")

        // Drains earlier starts so the avatar tap's start is the next read.
        while (nextStarted() != null) {}
        other.findViewById<View>(R.id.iv_avatar).performClick()
        val viewer = nextStarted()!!
        assertEquals(DragPhotoActivity::class.java.name, viewer.component!!.className)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val photo = launch<DragPhotoActivity>(viewer)
        photo.findViewById<View>(R.id.iv_download).performClick()
        // Saving the photo ends in a toast that starts with 已保存至.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("已保存至") == true })
    }
}
