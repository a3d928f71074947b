/*
 * Shows one user's creations in five fixed tabs, with each page a DrzCreationListFragment given
 * its tab index and the user's id. Intent extras choose the user and the tab opened first, and the
 * toolbar title changes when that user is the logged-in one. setupTabs attaches the pager and
 * swaps every tab for a custom view holding an IconDotTextView. setTabDot reads that custom view
 * to show or hide a count badge, so it can only work after setupTabs has run.
 */
package com.elmetro.ring.activity.community

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.androidkun.xtablayout.XTabLayout
import com.garmerix.icondottextview.IconDotTextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.fragment.DrzCreationListFragment
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.model.User
import com.elmetro.ring.util.UserUtil

import kotlinx.android.synthetic.main.drz_creation.*

class DrzCreationActivity : BaseActivity() {

    private var user = User()
    // Index of the tab shown first, taken from the "flag" extra; 0 opens the first tab.
    private var selectedIndex = 0
    private var adapter: MessageAdapter? = null
    // The order fixes both each tab's label and the index handed to its fragment, so reordering
    // changes which list each tab loads.
    private val titles = arrayOf("回答", "提问", "话题", "文章", " 被采纳 ")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extras are read before the toolbar is set because the title depends on the user.
        intent?.let {
            if (it.hasExtra("user"))
                user = it.getParcelableExtra("user")
            if (it.hasExtra("flag"))
                selectedIndex = it.getIntExtra("flag", 0)
        }
        setContentView(R.layout.drz_creation)
        // If the ids match the title is "我的创作"; otherwise it is the nickname followed by "的创作".
        initToolbar(if (user.userId == UserUtil.userId) "我的创作" else user.nickname + "的创作")
        initView()
    }

    private fun initView() {
        setupTabs()
    }

    private fun setupTabs() {
        tab_layout.removeAllTabs()
        tab_layout.setTabTextColors(resources.getColor(R.color.content_color), resources.getColor(R.color.main_theme_color))
        adapter = MessageAdapter(supportFragmentManager)
        view_pager.adapter = adapter
        // scrollable tabs
        tab_layout.setTabMode(0)
        // setupWithViewPager makes one tab per adapter page; the getTabAt(0..4)!! calls below
        // assume five tabs and throw if titles ever has fewer.
        tab_layout.setupWithViewPager(view_pager)
        tab_layout.getTabAt(0)!!.setCustomView(createTabView(0))
        tab_layout.getTabAt(1)!!.setCustomView(createTabView(1))
        tab_layout.getTabAt(2)!!.setCustomView(createTabView(2))
        tab_layout.getTabAt(3)!!.setCustomView(createTabView(3))
        tab_layout.getTabAt(4)!!.setCustomView(createTabView(4))
        // With five pages and a limit of 5, every page stays alive once created.
        view_pager.offscreenPageLimit = 5
        // Set after the adapter is attached so the pager has pages to move to.
        view_pager.currentItem = selectedIndex
        tab_layout.setOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: XTabLayout.Tab?) {}

            override fun onTabUnselected(tab: XTabLayout.Tab?) {}

            override fun onTabSelected(tab: XTabLayout.Tab?) {
                // switch the pager to the selected tab
                if (tab != null) {
                    view_pager.currentItem = tab.position
                }
            }
        })
    }

    private fun createTabView(index: Int): View {
        // Inflated without a parent; the tab layout adds it when it is set as the tab's custom
        // view.
        val view = LayoutInflater.from(this).inflate(R.layout.tab_item_drz, null)
        (view.findViewById(R.id.mTextView) as IconDotTextView).setText(titles[index])
        return view
    }

    // With count 3 the badge shows "3"; zero or a negative count hides it.
    fun setTabDot(index: Int, count: Int) {
        // Relies on the custom view set in setupTabs; calling this before then, or with an index
        // outside 0..4, throws.
        val dotView = tab_layout.getTabAt(index)!!.customView!!.findViewById(R.id.mTextView) as IconDotTextView
        if (count > 0) {
            dotView.setDotVisibility(true)
            dotView.setDotText("" + count)
        } else {
            dotView.setDotVisibility(false)
        }
    }

    inner class MessageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // The tab position doubles as the list type the fragment loads for this user.
            return DrzCreationListFragment.newInstance(position, user.userId)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return super.instantiateItem(container, position)
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }
}
