/*
 * Shows search results in six tabs, where each page is a fragment built for the current keyword.
 * The starting keyword comes from the intent extra "keyword". Pressing the keyboard's search key
 * stores a new keyword and posts a CommunityRefreshSearchEvent so pages that already exist can
 * search again. Pages the adapter creates later read the keyword field directly, so they pick up
 * the latest value.
 */
package com.elmetro.ring.activity.community

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.event.CommunityRefreshSearchEvent
import com.elmetro.ring.activity.community.fragment.SearchActiveFragment
import com.elmetro.ring.activity.community.fragment.StoryFragment
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.fragment.SearchPostFragment
import com.elmetro.ring.activity.main.fragment.SearchTopicFragment
import com.elmetro.ring.activity.main.fragment.SearchUserFragment
import com.elmetro.ring.activity.question.fragment.QuestListFragment
import com.elmetro.ring.util.InputTool
import kotlinx.android.synthetic.main.community_search_result.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.toast

class CommunitySearchActivity : BaseActivity() {
    private var adapter: MessageAdapter? = null
    /**
     * Stays empty when the intent has no "keyword" extra; getItem reads it each time a page is
     * created.
     */
    private var keyword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_search_result)
        initToolbar("")
        if (intent != null && intent.hasExtra("keyword")) {
            keyword = intent.getStringExtra("keyword")
        }
        initViews()
    }

    private fun initViews() {
        et_search.setText(keyword)
        et_search.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val word = et_search.text.toString().trim()
                // Input of only spaces trims to empty: a toast is shown, and the keyword and pages
                // stay as they were.
                if (word.isEmpty()) {
                    toast("请输入关键字查询")
                } else {
                    keyword = word
                    EventBus.getDefault().post(CommunityRefreshSearchEvent(word))
                }
                // The keyboard is hidden whether or not a search was started.
                InputTool.hideKeyboard(this)
            }
            // Returning false leaves the action unconsumed.
            return@setOnEditorActionListener false
        }

        adapter = MessageAdapter(supportFragmentManager)
        view_pager.adapter = adapter
        // Keeps two pages on each side of the current one alive; pages further away are rebuilt
        // through getItem with the keyword at that moment.
        view_pager.offscreenPageLimit = 2
        tab_layout.setTabTextColors(resources.getColor(R.color.content_color),
                resources.getColor(R.color.main_theme_color))
        tab_layout.setupWithViewPager(view_pager)
    }

    /**
     * An inner class, so getItem can read the activity's current keyword.
     */
    inner class MessageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // Positions follow the order of tabTitles; with getCount at 6, the else branch is
            // reached only at position 5, the users tab.
            return when (position) {
                0 -> SearchPostFragment.newInstance(keyword, "1")
                1 -> SearchTopicFragment.newInstance(keyword, "1")
                2 -> QuestListFragment.newInstance("", keyword, "1")
                3 -> SearchActiveFragment.newInstance(keyword, "1")
                4 -> StoryFragment.newInstance("", keyword, "1")
                else -> SearchUserFragment.newInstance(keyword)
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return super.instantiateItem(container, position)
        }

        /**
         * The tab count comes from the title array, so adding a tab needs both a title and a
         * getItem branch.
         */
        override fun getCount() = tabTitles.size

        override fun getPageTitle(position: Int): CharSequence {
            return tabTitles[position]
        }
    }

    companion object {
        private val tabTitles = arrayOf("文章", "话题", "问答", "活动", "故事", "用户")
    }
}
