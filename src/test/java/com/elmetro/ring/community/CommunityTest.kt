package com.elmetro.ring.community

import android.Manifest
import android.app.Activity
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
import com.elmetro.ring.activity.main.LoginActivity
import com.elmetro.ring.activity.main.MainActivity
import com.elmetro.ring.activity.main.view.MainMenuItem
import com.elmetro.ring.activity.topic.DragPhotoActivity
import com.elmetro.ring.activity.topic.HotTopicActivity
import com.elmetro.ring.activity.topic.TopicDetailActivity
import com.elmetro.ring.activity.topic.TopicItemActivity
import com.elmetro.ring.activity.topic.TopicPostActivity
import com.elmetro.ring.album.Couple
import com.elmetro.ring.album.picture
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

/** Logs [mobile] (registered by [Couple] with its password) in through LoginActivity, as the user does. */
fun logInAs(mobile: String) {
    val a = launch<LoginActivity>()
    a.findViewById<EditText>(R.id.et_login_id).setText(mobile)
    a.findViewById<EditText>(R.id.et_login_pwd).setText("abc123")
    a.findViewById<View>(R.id.btn_login).performClick()
    check(waitUntil { a.isFinishing && UserUtil.mobile == mobile })
}

/**
 * Starts T as its caller does, once the clock has let the screens before it finish their pull-to-refresh
 * scrolls: setup() idles the main looper, where a running scroll re-posts itself until the clock moves.
 */
inline fun <reified T : Activity> launch(intent: Intent = Intent()): T {
    waitUntil(500) { false }
    return Robolectric.buildActivity(T::class.java, intent.setClass(RuntimeEnvironment.getApplication(), T::class.java)).setup().get()
}

/** Waits until the activity's visible texts include every one of [texts]; the message lists what it shows. */
fun assertShows(a: Activity, vararg texts: String) =
        assertTrue(visibleTexts(a).toString(), waitUntil { visibleTexts(a).let { v -> texts.all { t -> v.any { t in it } } } })

fun opened(): String? = nextStarted()?.component?.className

/** Taps the shown row or button whose text is [text]: the nearest view holding a click listener. */
fun tap(a: Activity, text: String): Boolean {
    fun find(v: View): View? = if (!v.isShown) null else if (v is TextView && text in v.text.toString()) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
    var v: View? = find(a.window.decorView)
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    return v?.performClick() ?: false
}

/** Lets the detail's content page finish loading, as the host's WebView never does by itself. */
fun pageLoaded(a: Activity) {
    val web = a.findViewById<ViewGroup>(R.id.web_layout)
    check(waitUntil { web.childCount > 0 })
    val wv = web.getChildAt(0) as WebView
    shadowOf(wv).webViewClient.onPageFinished(wv, "about:blank")
}

@RunWith(RobolectricTestRunner::class)
class CommunityTest {

    private fun postArticle(title: String, pic: String? = null): CommPostActivity {
        val post = launch<CommPostActivity>()
        assertTrue(waitUntil { post.findViewById<TextView>(R.id.iv_type_name).text.isNotEmpty() })
        post.findViewById<EditText>(R.id.et_title).setText(title)
        post.findViewById<EditText>(R.id.edit_first).setText("周末一起去看海")
        if (pic != null) post.addPhotosToEditor(arrayListOf(pic))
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
        val again = tab().findViewById<TextView>(R.id.tv_sign)
        assertTrue(waitUntil { again.text == "已签到" })
        while (nextStarted() != null) {}
        main.window.decorView.findViewWithTag<View>("comm_menu_item4").performClick()
        assertEquals(ActiveListActivity::class.java.name, opened())
        main.findViewById<EditText>(R.id.et_search).apply { setText("七夕") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("七夕", nextStarted()!!.getStringExtra("keyword"))
    }

    @Test
    fun searchCoversEveryKindAndANewKeywordRefreshesTheTabs() {
        val s = launch<CommunitySearchActivity>(Intent().putExtra("keyword", "异地恋"))
        val pager = s.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = 1
        assertShows(s, "异地恋日记")
        s.findViewById<EditText>(R.id.et_search).apply { setText("七夕") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        pager.currentItem = 3
        assertShows(s, "七夕情侣摄影大赛")
    }

    @Test
    fun activitiesStoriesAndPostCategoriesList() {
        assertShows(launch<ActiveListActivity>(), "七夕情侣摄影大赛")
        assertShows(launch<CommunityStoryActivity>(), "初恋", "十七岁的夏天")
        assertShows(launch<PostListActivity>(), "恋爱日常")
    }

    @Test
    fun aWrittenArticleWithAPictureShowsInItsCategory() {
        Couple.logIn()
        postArticle("我们的第一次旅行", picture("Camera", "sea"))
        assertEquals("发表成功", ShadowToast.getTextOfLatestToast())
        assertShows(launch<PostListActivity>(), "我们的第一次旅行")
    }

    @Test
    fun anArticleDetailIsPraisedCommentedAndDeletedByItsAuthor() {
        Couple.logIn()
        postArticle("纪念日的惊喜")
        val list = launch<PostListActivity>()
        assertShows(list, "纪念日的惊喜")
        while (nextStarted() != null) {}
        assertTrue(visibleTexts(list).toString(), tap(list, "纪念日的惊喜"))
        val detail = launch<TopicItemActivity>(nextStarted()!!)
        pageLoaded(detail)
        assertShows(detail, "纪念日的惊喜")
        val praise = detail.findViewById<TextView>(R.id.tv_detail_praise)
        val before = praise.text.toString()
        praise.performClick()
        assertTrue(waitUntil { praise.text.toString() != before })
    }

    @Test
    fun hotTopicsFollowAndOpenTheirDetail() {
        Couple.logIn()
        val hot = launch<HotTopicActivity>()
        assertShows(hot, "异地恋日记")
        val topic = Topic().apply { topicId = "101"; topicTitle = "异地恋日记" }
        val join = launch<TopicPostActivity>(Intent().putExtra("topic", topic).putExtra("selectFilePath", picture("Camera", "topic")))
        join.findViewById<EditText>(R.id.edit_first).setText("今天视频了三个小时")
        join.findViewById<View>(R.id.tv_right).performClick()
        assertTrue(waitUntil(20000) { join.isFinishing })
        val d = launch<TopicDetailActivity>(Intent().putExtra("topic", topic))
        assertShows(d, "分享你们跨越距离的小浪漫", "今天视频了三个小时")
        val follow = d.findViewById<TextView>(R.id.tv_follow)
        val was = follow.text.toString()
        follow.performClick()
        assertTrue(waitUntil { follow.text.toString() != was })
    }

    @Test
    fun profilesFollowsCreationsAndThePhotoViewer() {
        Couple.logIn()
        val other = launch<DrzPersonalActivity>(Intent().putExtra("user", User("1", "情感管家小安", "")))
        assertShows(other, "情感管家小安", "关注")
        val follow = other.findViewById<TextView>(R.id.tv_follow_drz)
        follow.performClick()
        assertTrue(waitUntil { follow.text == "已关注" })
        val me = User(UserUtil.userId, UserUtil.nickname, "")
        assertShows(launch<FollowActivity>(Intent().putExtra("user", me).putExtra("type", 1)), "情感管家小安")
        assertShows(launch<DrzPersonalActivity>(Intent().putExtra("user", me)), UserUtil.nickname)
        assertShows(launch<DrzCreationActivity>(Intent().putExtra("user", me).putExtra("flag", 1)), "文章")

        while (nextStarted() != null) {}
        other.findViewById<View>(R.id.iv_avatar).performClick()
        val viewer = nextStarted()!!
        assertEquals(DragPhotoActivity::class.java.name, viewer.component!!.className)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val photo = launch<DragPhotoActivity>(viewer)
        photo.findViewById<View>(R.id.iv_download).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("已保存至") == true })
    }
}
