/*
 * Shows question lists in tabs, one per interest topic, with a search box and buttons to ask a
 * question or manage interests. Tags are requested through QuestionApi and come back as a
 * QuestionInterestTagsEvent on the main thread, which rebuilds every tab and its fragment. A
 * search posts the trimmed keyword as a QuestionsRefreshSearchEvent and keeps it for fragments
 * built later. Login, an OK result from interest management, and an addQuestion event each reload
 * tags or update a tab. The EventBus registration made in setup is undone in onDestroy.
 */
package com.elmetro.ring.activity.question

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.inputmethod.EditorInfo
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.event.QuestionInterestTagsEvent
import com.elmetro.ring.activity.community.event.QuestionsRefreshSearchEvent
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.question.adapter.TabAdapter
import com.elmetro.ring.activity.question.fragment.QuestListFragment
import com.elmetro.ring.activity.question.tool.TabUtils
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.Question
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.activity_question_list.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class QuestionListActivity : BaseActivity() {

    var adapter: TabAdapter? = null
    var topics = mutableListOf<Topic>()

    var pageIndex = 1
    /**
     * Starts empty and holds the last trimmed search, so tabs rebuilt later open with that
     * keyword.
     */
    var searchKeyword: String = ""

    /**
     * Matched in onActivityResult to recognise the return from InterestManagerActivity.
     */
    val requestCode = 400

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_list)
        setup()
    }

    fun setup() {
        // Registering first lets this activity receive the tag event that loadInterestTags leads
        // to.
        regEventBus()
        initToolbar("情感问答")
        loadInterestTags()
        setListeners()
    }

    fun setListeners() {
        et_search.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                search()
            }
            // Returning false leaves the editor action unconsumed, so default IME handling still
            // runs after the search.
            false
        }

        btn_search.bindNoDoubleClickListener {
            search()
        }

        tv_post.bindNoDoubleClickListener {
            if (UserUtil.checkLogin(context as Activity)) {
                startUI(Intent(this, QuestionAskActivity::class.java))
            }
        }

        tv_add_interest.bindNoDoubleClickListener {
            if (UserUtil.checkLogin(context as Activity)) {
                startUIForResult(Intent(this, InterestManagerActivity::class.java), requestCode)
            }
        }
    }

    fun search() {
        val search = et_search.text.toString()
        // For example "  love " becomes "love", and whitespace-only input becomes an empty
        // keyword.
        searchKeyword = search.trim()
        EventBus.getDefault().post(QuestionsRefreshSearchEvent(searchKeyword))
        InputTool.hideInput(this)
    }

    fun loadInterestTags() {
        QuestionApi.getInterestTags()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: QuestionInterestTagsEvent) {
        // Tabs are rebuilt only when position equals the success code, and any other value leaves
        // the current tabs in place.
        if (event.position == RetrofitApi.SUCCESS_CODE) {
            topics.clear()
            // A null selectedTags leaves topics empty, so the rebuild produces no tabs.
            event.selectedTags?.let { topics.addAll(it) }
            setupTabs(topics)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegEventBus()
    }

    fun setupTabs(topics: MutableList<Topic>) {
        val fragments = arrayListOf<Fragment>()
        val titles = arrayListOf<String>()
        for (i in 0 until topics.size) {
            // Each rebuild creates new fragments seeded with the current searchKeyword.
            fragments.add(QuestListFragment.newInstance(topics[i].topicId, searchKeyword))
            titles.add(topics[i].topicTitle)
        }
        adapter = TabAdapter(supportFragmentManager, fragments, titles)
        viewpager.adapter = adapter
        tab.setupWithViewPager(viewpager)
        // Keeps up to two pages on each side of the current one alive.
        viewpager.offscreenPageLimit = 2
        tab.tabMode = TabLayout.MODE_SCROLLABLE
        tab.setTabTextColors(resources.getColor(R.color.content_color), resources.getColor(R.color.colorAccent))
        // Posting delays the margin change until the tab views have been laid out.
        tab.post {
            TabUtils.applyTabMargins(tab)
        }

        // With four or more topics the add-interest label is blanked, and with three or fewer it
        // shows the prompt.
        if (topics.size > 3) {
            tv_add_interest.text = ""
        } else {
            tv_add_interest.text = "添加兴趣"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A cancelled or failed return leaves the current tabs untouched.
            this.requestCode -> if (resultCode == Activity.RESULT_OK) {
                loadInterestTags()
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DrEvent) {
        // The second tab, or the only one when fewer tabs are shown.
        val index = minOf(1, (adapter?.count ?: 0) - 1)
        if (event.name == DrAction.addQuestion && index >= 0) {
            // A newly asked question is shown at the top of the second tab
            val question = event.data as Question
            // The cast relies on setupTabs having built only QuestListFragment items.
            val fragment = adapter!!.getItem(index) as QuestListFragment
            fragment.addQuestionToTop(question)
            // Switches the pager to that tab so the inserted question is visible.
            viewpager.currentItem = index
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        // After login the tags are requested again, and the tabs are rebuilt when the reply
        // succeeds.
        loadInterestTags()
    }

}
