/*
 * Shows story categories as scrollable tabs, with each page a StoryFragment built for one category
 * id. onCreate sets the layout and toolbar, then loadCategories asks CommunityApi for the category
 * page off the main thread under the tag "getStoryCategories". The callback stores the list and
 * then builds the pager on the UI thread, so the adapter is only created once categories holds the
 * loaded data. onDestroy cancels any request still pending under the same tag.
 */
package com.elmetro.ring.activity.community

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.ViewGroup

import com.elmetro.ring.R
import com.elmetro.ring.activity.community.fragment.StoryFragment
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.Category
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.PageData
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.Logger

import kotlinx.android.synthetic.main.community_story.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CommunityStoryActivity : BaseActivity() {

    /**
     * Starts empty and is replaced wholesale by the loaded page; the adapter reads it for page
     * count, titles and ids.
     */
    private var categories: List<Category> = ArrayList()
    private var adapter: MessageAdapter? = null
    private var totalCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_story)
        initToolbar("KL情感社区-KL情感故事")
        loadCategories()
    }

    private fun loadCategories() {
        doAsync {
            try {
                CommunityApi
                    .getStoryCategoryList("getStoryCategories",
                        object : PageCall<Category> {
                            override fun onPageLoaded(data: PageData<Category>) {
                                // Assigned before setupViewPager runs, because the adapter indexes
                                // this list as soon as it is attached.
                                categories = data.listOrEmpty
                                totalCount = data.totalCount
                                // View setup must run on the main thread, so the callback hops
                                // back there before building the pager.
                                uiThread {
                                    setupViewPager()
                                }
                            }
                        })
            } catch (e: Exception) {
                // An exception while starting the request is only logged; setupViewPager is then
                // never called and no tabs appear.
                Logger.logDebug(e.localizedMessage)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses the same tag passed to getStoryCategoryList, tying the cancel to this screen's
        // request.
        RetrofitApi.instance.cancelCalls("getStoryCategories")
    }

    private fun setupViewPager() {
        adapter = MessageAdapter(supportFragmentManager)
        view_pager.adapter = adapter
        // Keeps two pages on each side of the current one alive instead of recreating them on
        // every swipe.
        view_pager.offscreenPageLimit = 2
        tab_layout.tabMode = TabLayout.MODE_SCROLLABLE
        tab_layout.setTabTextColors(resources.getColor(R.color.content_color), resources.getColor(R.color.main_theme_color))
        // Tabs are created from the adapter's getCount and getPageTitle, one per category.
        tab_layout.setupWithViewPager(view_pager)
    }

    inner class MessageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // Position maps straight to the list index, so position 2 opens the StoryFragment for
            // the third category's id.
            return StoryFragment.newInstance(categories[position].id)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return super.instantiateItem(container, position)
        }

        override fun getCount(): Int {
            // One page per loaded category; getItem and getPageTitle index categories.
            return categories.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Uses the same index as getItem, so each tab label matches the fragment below it.
            return categories[position].title
        }
    }
}
