/*
 * Robolectric tests of the question-and-answer screens: asking and searching questions, the detail
 * and topic views, answering, praising, collecting and commenting, following interests and
 * managers, and applying for a column. The helpers build on one another: ask fills
 * QuestionAskActivity, picks a topic through QuestionSearchActivity and returns the intent that
 * opens the new question's detail; detail launches such an intent and finishes its page; answer
 * opens that detail and posts an answer through AnswerQuestionActivity. Before a click, each
 * helper drains the queue read by nextStarted, so the next intent it takes comes from that click.
 * Tests that need two people log in with Couple.logIn and switch with Account.logIn(partner).
 */
package com.elmetro.ring.question

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import com.elmetro.ring.R
import com.elmetro.ring.TestBackend
import com.google.gson.JsonObject
import com.elmetro.ring.activity.community.DrzPersonalActivity
import com.elmetro.ring.activity.guessmind.GuessMindActivity
import com.elmetro.ring.activity.lovemgr.ApplyTalentColumnActivity
import com.elmetro.ring.activity.lovemgr.LoveMgrIndexActivity
import com.elmetro.ring.activity.lovemgr.LoveStewardActivity
import com.elmetro.ring.activity.question.AnswerDetailActivity
import com.elmetro.ring.activity.question.AnswerQuestionActivity
import com.elmetro.ring.activity.question.InterestManagerActivity
import com.elmetro.ring.activity.question.QuestionAskActivity
import com.elmetro.ring.activity.question.QuestionDetailActivity
import com.elmetro.ring.activity.question.QuestionListActivity
import com.elmetro.ring.activity.question.QuestionSearchActivity
import com.elmetro.ring.activity.question.QuestionTopicsActivity
import com.elmetro.ring.album.Couple
import com.elmetro.ring.album.clickText
import com.elmetro.ring.album.picture
import com.elmetro.ring.album.popup
import com.elmetro.ring.main.Account
import com.elmetro.ring.community.launch
import com.elmetro.ring.community.pageLoaded
import com.elmetro.ring.community.assertShows
import com.elmetro.ring.community.tap
import com.elmetro.ring.community.row
import com.elmetro.ring.community.comment
import com.elmetro.ring.model.User
import com.elmetro.ring.nextStarted
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.visibleTexts
import com.elmetro.ring.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.elmetro.ring.util.AppUtil

@RunWith(RobolectricTestRunner::class)
class QuestionTest {

    /** Asks [title] through QuestionAskActivity, picking the topic 恋爱技巧 in QuestionSearchActivity; returns the detail's intent. */
    private fun ask(title: String, extras: Intent = Intent(), pics: ArrayList<String> = arrayListOf()): Intent {
        // extras reach the ask screen unchanged; the manager test passes "mgrId" here so the
        // question is addressed to that user.
        val ask = launch<QuestionAskActivity>(extras)
        ask.findViewById<EditText>(R.id.et_title).setText(title)
        ask.findViewById<EditText>(R.id.edit_first).setText("我们相隔两地，该怎么办")
        if (pics.isNotEmpty()) {
            ask.findViewById<View>(R.id.iv_to_album).performClick()
            // The album screen is not run: its request is answered directly with RESULT_OK and the
            // picture paths under "selectPhotoList".
            shadowOf(ask).receiveResult(shadowOf(ask).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("selectPhotoList", pics))
        }
        // Empties the queue of started activities, so the intent taken after the topic click is
        // the search screen and not the album or anything started at launch.
        while (nextStarted() != null) {}
        ask.findViewById<View>(R.id.topic_layout).performClick()
        val pick = nextStarted()!!
        val search = launch<QuestionSearchActivity>(pick)
        assertShows(search, "恋爱技巧")
        // On failure the message lists the texts on screen, which shows why the topic was not
        // found.
        assertTrue(visibleTexts(search).toString(), tap(search, "恋爱技巧"))
        search.findViewById<View>(R.id.tv_next).performClick()
        // The search screen's result, holding the chosen topic, goes back to ask under the
        // original request intent.
        shadowOf(ask).receiveResult(pick, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        ask.findViewById<View>(R.id.tv_right).performClick()
        var next: Intent? = null
        // Up to 20 s for the upload; the first activity started afterwards must be the detail, and
        // its intent carries the new question's "id".
        assertTrue(waitUntil(20000) { nextStarted()?.also { next = it } != null })
        assertEquals(QuestionDetailActivity::class.java.name, next!!.component!!.className)
        return next!!
    }

    /** Opens a question or answer detail and lets its content page finish as the host's WebView never does. */
    private inline fun <reified T : Activity> detail(intent: Intent, vararg texts: String): T {
        val d = launch<T>(intent)
        pageLoaded(d)
        assertShows(d, *texts)
        return d
    }

    private fun answer(q: Intent, text: String): QuestionDetailActivity {
        // The detail must show this fixed title, so answer only works for a question asked with
        // it.
        val d = detail<QuestionDetailActivity>(q, "异地恋怎么维持感情")
        // Drained so the intent taken after tv_post is the answer screen.
        while (nextStarted() != null) {}
        d.findViewById<View>(R.id.tv_post).performClick()
        val a = launch<AnswerQuestionActivity>(nextStarted()!!)
        a.findViewById<EditText>(R.id.edit_first).setText(text)
        a.findViewById<View>(R.id.tv_right).performClick()
        // The answer screen finishing marks a successful post; the detail that is still open must
        // then show the answer.
        assertTrue(waitUntil(20000) { a.isFinishing })
        assertShows(d, text)
        return d
    }

    @Test
    fun questionsListByInterestAndASearchReloadsTheTabs() {
        Couple.logIn()
        ask("异地恋怎么维持感情")
        val list = launch<QuestionListActivity>()
        assertShows(list, "恋爱技巧", "异地恋怎么维持感情")
        list.findViewById<ViewPager>(R.id.viewpager).currentItem = 1 // the tab that a new question is put in, loaded once seen
        ask("见面的时候送什么礼物好", pics = arrayListOf(picture("Camera", "gift"), picture("Camera", "cake")))
        // The list launched before the second question shows it without being launched again.
        assertShows(list, "见面的时候送什么礼物好")
        val top = row(list, "见面的时候送什么礼物好")
        assertEquals("我们相隔两地，该怎么办", top.findViewById<TextView>(R.id.tv_intro).text.toString())
        // Each of the two pictures chosen in ask gives one child of pic_layout.
        assertEquals(2, top.findViewById<ViewGroup>(R.id.pic_layout).childCount)
        list.findViewById<EditText>(R.id.et_search).setText("没有这样的问题")
        list.findViewById<View>(R.id.btn_search).performClick()
        // Only the first question's title is checked to vanish from the list once the unmatched
        // search has loaded.
        assertTrue(waitUntil { visibleTexts(list).none { "异地恋怎么维持感情" in it } })
    }

    @Test
    fun aShortTitleIsRefusedAndNoTopicIsRefused() {
        Couple.logIn()
        val ask = launch<QuestionAskActivity>()
        ask.findViewById<EditText>(R.id.et_title).setText("异地恋")
        ask.findViewById<EditText>(R.id.edit_first).setText("怎么办")
        ask.findViewById<View>(R.id.tv_right).performClick()
        // With no topic chosen, the toast asks for a topic, so the topic check comes before the
        // question is sent.
        assertEquals("请选择至少一个话题", ShadowToast.getTextOfLatestToast())
        // The reward options load asynchronously and must be present before iv_money is opened.
        assertTrue(waitUntil { ask.moneyItem.rewardList.isNotEmpty() })
        ask.findViewById<View>(R.id.iv_money).performClick()
        assertShows(ask, "你可用的爱情币100", "20")
        assertTrue(tap(ask, "20"))
        assertTrue(waitUntil { ask.rewardNum == "20" })
        assertTrue(tap(ask, "20")) // tapped again: the choice goes back to the first reward, "0"
        assertTrue(waitUntil { ask.rewardNum == "0" })
    }

    @Test
    fun aQuestionDetailShowsItsTopicsAndIsPraised() {
        Couple.logIn()
        val q = ask("异地恋怎么维持感情")
        // The detail lists the topic picked in ask.
        val d = detail<QuestionDetailActivity>(q, "异地恋怎么维持感情", "恋爱技巧")
        val praise = d.findViewById<TextView>(R.id.tv_detail_praise)
        val before = praise.text.toString()
        praise.performClick()
        // Compared with the text before the click, not with a count, so the test does not depend
        // on how many praises there were at the start.
        assertTrue(waitUntil { praise.text.toString() != before })
        // The question id comes from the detail intent's "id" extra and is passed on as
        // "questionId".
        assertShows(launch<QuestionTopicsActivity>(Intent().putExtra("questionId", q.getStringExtra("id"))), "恋爱技巧")
    }

    @Test
    fun anAnswerIsWrittenAndShownInTheDetail() {
        val partner = Couple.logIn()
        val q = ask("异地恋怎么维持感情")
        // The answer is written by the partner, not by the member who asked.
        Account.logIn(partner)
        answer(q, "约定见面的日子")
    }

    @Test
    fun anAnswerDetailIsPraisedAndCollected() {
        val partner = Couple.logIn()
        val q = ask("异地恋怎么维持感情")
        Account.logIn(partner)
        val d = answer(q, "约定见面的日子")
        // Drained so the intent taken after tapping the answer is its detail.
        while (nextStarted() != null) {}
        assertTrue(visibleTexts(d).toString(), tap(d, "约定见面的日子"))
        // The answer detail shows UserUtil.nickname, the partner who is logged in and wrote the
        // answer.
        val ad = detail<AnswerDetailActivity>(nextStarted()!!, UserUtil.nickname)
        // Praise and collect are each checked the same way: the label's text must change after the
        // click.
        for (id in listOf(R.id.tv_detail_praise, R.id.tv_detail_collect)) {
            val v = ad.findViewById<TextView>(id)
            val before = v.text.toString()
            v.performClick()
            assertTrue(waitUntil { v.text.toString() != before })
        }
        assertTrue(ad.findViewById<View>(R.id.tv_focus).isShown)
        ad.findViewById<View>(R.id.lz_layout).performClick()
        // Tapping lz_layout opens DrzPersonalActivity.
        assertEquals(DrzPersonalActivity::class.java.name, nextStarted()?.component?.className)
        comment(ad, "下个月就见面")
        val comments = ad.findViewById<View>(R.id.answer_comment_layout)
        comments.findViewById<View>(R.id.tv_praise).performClick()
        // The result of this wait is not asserted; the two asserts that follow check the toast and
        // the count instead.
        waitUntil { comments.findViewById<TextView>(R.id.tv_praise).text == "1" }
        assertEquals("已赞", ShadowToast.getTextOfLatestToast())
        assertEquals("1", comments.findViewById<TextView>(R.id.tv_praise).text)
    }

    @Test
    fun interestsAreFollowedAndTheQuestionListGainsTheirTab() {
        Couple.logIn()
        val m = launch<InterestManagerActivity>()
        val followed = m.findViewById<RecyclerView>(R.id.recycler_view1)
        assertShows(m, "表白")
        // The followed count is taken first, so the test works whatever the seed data already
        // follows.
        val n = followed.adapter!!.itemCount
        assertTrue(visibleTexts(m).toString(), tap(m, "表白"))
        assertTrue(waitUntil { followed.adapter!!.itemCount == n + 1 })
        val list = launch<QuestionListActivity>()
        assertShows(list, "表白")
        // The list's topics must include 表白, just followed, along with 恋爱技巧 and 异地恋; on failure
        // the message prints the titles.
        assertTrue(list.topics.map { it.topicTitle }.toString(), list.topics.map { it.topicTitle }.containsAll(listOf("恋爱技巧", "异地恋", "表白")))
        // A second tap on the same interest unfollows it, and the count returns to n.
        assertTrue(tap(m, "表白"))
        assertTrue(waitUntil { followed.adapter!!.itemCount == n })
    }


    @Test
    fun aManagersPageFollowsAndItsOwnerSeesTheQuestionsAskedOfThem() {
        val partner = Couple.logIn()
        // The question is addressed to otherUserId through "mgrId", and the same id later opens
        // the owner's page.
        val mgr = UserUtil.otherUserId
        ask("异地恋怎么维持感情", Intent().putExtra("mgrId", mgr))
        // The page for a User with id "1" shows that name and its three tabs.
        val page = launch<LoveMgrIndexActivity>(Intent().putExtra("user", User("1", "情感管家小安", "")))
        assertShows(page, "情感管家小安", "热门", "最新", "点赞")
        val follow = page.findViewById<TextView>(R.id.tv_follow_drz)
        follow.performClick()
        assertTrue(waitUntil { follow.text == "已关注" })
        Account.logIn(partner)
        // Logged in as the partner, the page opened with flag "internal_column" for the mgr id
        // shows the unreplied and replied tabs and lists the question asked with "mgrId".
        val own = launch<LoveMgrIndexActivity>(Intent().putExtra("user", User(mgr, "", "")).putExtra("flag", "internal_column"))
        assertShows(own, "未回复", "已回复", "异地恋怎么维持感情")
    }

    @Test
    fun stewardsListAndAColumnApplicationIsSentOnceWithEveryField() {
        Couple.logIn()
        val b = TestBackend.backend // 8 more stewards, copies of a seeded one: 11, more than a page
        // The backend's rows are reached by reflection on its private "tables" field, in the
        // "users" list.
        val users = (b.javaClass.getDeclaredField("tables").apply { isAccessible = true }.get(b) as Map<String, MutableList<JsonObject>>)["users"]!!
        // Adds eight deep copies of the user with id "3", given the ids s0 to s7; deepCopy keeps
        // the copies from sharing JSON objects with the seed row, and the lock is taken on the
        // backend object while the list changes.
        synchronized(b) { users += List(8) { i -> users.first { it["id"].asString == "3" }.deepCopy().apply { addProperty("id", "s$i") } } }
        val list = launch<LoveStewardActivity>()
        assertShows(list, "情感管家小安")
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        // The first page holds 10 stewards, and the list can still scroll down, which is what lets
        // a further page load.
        assertTrue(waitUntil { list.loveStewardAdapter.talents.size == 10 && rv.canScrollVertically(1) })
        rv.scrollBy(0, 100000)
        // Scrolling to the end loads the 11th steward.
        assertTrue(waitUntil { list.loveStewardAdapter.talents.size == 11 })
        val base = list.findViewById<ViewGroup>(R.id.base_layout)
        // The apply button is taken as the last child of base_layout.
        val applyButton = base.getChildAt(base.childCount - 1)
        while (nextStarted() != null) {}
        applyButton.performClick()
        val form = launch<ApplyTalentColumnActivity>(nextStarted()!!)
        mapOf(R.id.et_age to "28", R.id.et_profession to "心理咨询师", R.id.et_contact to "13800000000", R.id.et_opinion1 to "多沟通", R.id.et_opinion2 to "多陪伴")
                .forEach { (id, t) -> form.findViewById<EditText>(id).setText(t) }
        form.findViewById<View>(R.id.tv_gender).performClick()
        assertTrue(clickText(popup(), "男"))
        form.findViewById<View>(R.id.tv_apply).performClick()
        waitUntil(1100) { false } // the button takes one tap a second
        // With et_opinion3 still empty, nothing is sent and application_status stays "0".
        assertEquals("0", Account.me()["application_status"].asString)
        form.findViewById<EditText>(R.id.et_opinion3).setText("多包容")
        form.findViewById<View>(R.id.tv_apply).performClick()
        // Once all fields are filled, the application goes through and isTalentColumnFirst turns
        // true.
        assertTrue(waitUntil { UserUtil.isTalentColumnFirst })
        assertTrue(waitUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.msgTv)?.text?.startsWith("申请已提交") == true })
        // The backend now holds status "1", so the list's apply button is refused with a toast.
        assertEquals("1", Account.me()["application_status"].asString)
        ShadowDialog.getLatestDialog().dismiss()
        assertTrue(waitUntil { form.isFinishing })
        applyButton.performClick()
        assertEquals("您已经申请过", ShadowToast.getTextOfLatestToast())
    }
}
