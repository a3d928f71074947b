/*
 * Shows community posts in one scrollable tab per recommended category, with a search box and a
 * post button. Categories are requested on create and after login, and the pager is only built
 * once a CommunityRecommendCategoryEvent delivers them. Searching posts a PostListSearchEvent
 * carrying the trimmed keyword. It does not rebuild the pages. The activity stays on the event bus
 * from creation to destruction.
 */
package com.elmetro.ring.activity.community

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.event.CommunityRecommendCategoryEvent
import com.elmetro.ring.activity.community.event.PostListSearchEvent
import com.elmetro.ring.activity.community.fragment.PostListFragment
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.question.tool.TabUtils
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.Category
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClick
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.post_search_result.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PostListActivity : BaseActivity() {

    /**
     * Backs both the tab count and the page contents, and stays empty until the first category
     * event replaces it.
     */
    private var categories: List<Category> = arrayListOf()
    private lateinit var adapter: MessageAdapter
    /**
     * Last submitted search text; pages created afterwards by getItem receive it as an argument.
     */
    private var keyword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.post_search_result)
        // Registered before loadCategories so that a category event posted during loading finds a
        // subscriber.
        regEventBus()

        initToolbar("每日推荐")

        initUI()
        loadCategories()
    }

    private fun initUI() {
        et_search.hint = "搜索"
        et_search.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
            }
            // Returning false leaves the editor action unconsumed.
            false
        }

        btn_search.bindNoDoubleClickListener {
            search()
        }

        bottom_layout.visibility = View.VISIBLE
        tv_post.bindNoDoubleClick {
            // When checkLogin returns false, nothing is opened here.
            if (UserUtil.checkLogin(this)) {
                startIntentFromContext(this, Intent(this, CommPostActivity::class.java))
            }
        }
    }

    private fun search() {
        keyword = et_search.text.toString().trim()
        EventBus.getDefault().post(PostListSearchEvent(keyword))
        InputTool.hideKeyboard(this)
    }

    private fun loadCategories() {
        // Only exceptions thrown while starting the request are caught and logged; categories
        // change only in the event handler below.
        try {
            CommunityApi.getRecommendCategoryList()
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }

    }

    private fun setupViewPager() {
        // Runs on every category event, so each new list gets a fresh adapter.
        adapter = MessageAdapter(supportFragmentManager)
        view_pager.adapter = adapter

        // Keeps two pages on each side of the current one alive, e.g. tabs 1 to 5 while tab 3 is
        // shown.
        view_pager.offscreenPageLimit = 2
        tab_layout.tabMode = TabLayout.MODE_SCROLLABLE

        tab_layout.setTabTextColors(resources.getColor(R.color.content_color), resources.getColor(R.color.main_theme_color))
        tab_layout.setupWithViewPager(view_pager)
        // Deferred with post so that the margins are applied to the tabs that setupWithViewPager
        // has just created.
        tab_layout.post {
            TabUtils.applyTabMargins(tab_layout)
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommunityRecommendCategoryEvent) {
        // A null category list is ignored and the current tabs stay.
        event.categories?.let {
            categories = it
            setupViewPager()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        loadCategories()
    }


    override fun onDestroy() {
        super.onDestroy()
        unRegEventBus()
    }


    /**
     * Positions map one to one onto categories, e.g. three categories give three tabs, and
     * position 1 uses categories[1].id and categories[1].title.
     */
    inner class MessageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return PostListFragment.newInstance(position, keyword, categories[position].id)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return super.instantiateItem(container, position)
        }

        override fun getCount(): Int {
            return categories.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return categories[position].title
        }
    }

}
