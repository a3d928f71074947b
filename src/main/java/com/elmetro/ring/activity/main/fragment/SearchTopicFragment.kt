/*
 * Shows topic search results in a paged list and, when asked to, swaps in recommended topics if
 * the first page of a search is empty. loadData sends the request through CommunityApi.searchTopic
 * with an action tag. The answer arrives as a CommunitySearchTopicEvent on the main thread, and
 * only events carrying that same tag are used. A CommunityRefreshSearchEvent with a new keyword
 * restarts the search at page 1. keyword, pageFlag and page are shared state, so each handler sets
 * them before it calls loadData.
 */
package com.elmetro.ring.activity.main.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmetro.manager.activity.order.adapter.SearchTopicAdapter
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.event.CommunityRefreshSearchEvent
import com.elmetro.ring.activity.community.event.CommunitySearchTopicEvent
import com.elmetro.ring.activity.main.base.BaseListFragment
import com.elmetro.ring.activity.main.base.startIntentFromFragment
import com.elmetro.ring.activity.topic.TopicDetailActivity
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.view.PtrNormalFrameLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SearchTopicFragment : BaseListFragment<Topic>() {
    private var recommendTips: TextView? = null

    private var keyword = ""

    private var displayRecommendedContent = ""

    /**
     * Empty while showing keyword results and "1" once the fragment has switched to recommended
     * topics; it is sent with each request and checked by the result handler.
     */
    private var pageFlag = ""

    companion object {
        /**
         * Passing "1" for displayRecommendedContent turns on the recommended fallback; the default
         * empty string leaves it off.
         */
        fun newInstance(keyword: String, displayRecommendedContent: String = ""): SearchTopicFragment {
            val fragment = SearchTopicFragment()

            val args = Bundle()
            args.putString("keyword", keyword)
            args.putString("displayRecommendedContent", displayRecommendedContent)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so results reach the fragment only
        // between those two calls.
        EventBus.getDefault().register(this)

        val bundle = arguments
        bundle?.let {
            keyword = it.getString("keyword")
            displayRecommendedContent = it.getString("displayRecommendedContent")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View
        rootView = inflater.inflate(R.layout.base_list_fragment, null)
        initViews(rootView)
        return rootView
    }

    override fun loadData() {
        try {
            // The action string is sent with the request and must match the one tested in onEvent,
            // or the results are ignored.
            CommunityApi.searchTopic(page, pageSize, keyword, "community_page_search_topic_result", pageFlag)
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }

    override fun initAdapter() {
        // Tapping a topic opens TopicDetailActivity and passes the whole Topic object as the
        // "topic" extra.
        adapter = SearchTopicAdapter(requireActivity(), dataList!!.toMutableList()) { model: Topic, _ ->
            val intent = Intent(requireActivity(), TopicDetailActivity::class.java)
                .putExtra("topic", model)
            this.startIntentFromFragment(requireActivity(), intent)
        }
        searchAdapter.keyword = keyword
    }

    val searchAdapter: SearchTopicAdapter
        get() = adapter as SearchTopicAdapter

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommunitySearchTopicEvent) {
        // Topic events with a different action, or with a null list, only stop the refresh
        // indicator and leave the shown data unchanged.
        if (event.topics != null && "community_page_search_topic_result" == event.action) {
            dataList = event.topics
            // The total count is read from the event's position field.
            totalCount = event.position
            // Nothing found on the first page: load recommended content instead
            if (displayRecommendedContent == "1" && pageFlag == "" && page == 1 && totalCount == 0) {
                // Example: with displayRecommendedContent "1", a search whose page 1 has
                // totalCount 0 clears keyword, sets pageFlag to "1" and requests again. When that
                // answer arrives pageFlag is "1", so this branch is skipped and the
                // recommendations are shown instead of looping.
                keyword = ""
                pageFlag = "1"
                page = 1
                loadData()
            } else {
                showData()
                if (pageFlag == "1") {
                    // The tips view is built only once, and the pull-to-refresh frame is then
                    // placed below it. Later recommended results just make it visible again.
                    if (displayRecommendedContent == "1" && pageFlag == "1" && recommendTips == null) {
                        recommendTips = DringUtil.showRecommendTips(requireActivity(), view!!.findViewById(R.id.base_layout))

                        val params = view!!.findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout).layoutParams as RelativeLayout.LayoutParams
                        params.addRule(RelativeLayout.BELOW, R.id.recommend_content_tips)
                        view!!.findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout).layoutParams = params
                    } else recommendTips?.visibility = View.VISIBLE
                } else {
                    // Hides tips left over from an earlier fallback when real keyword results are
                    // shown.
                    if (recommendTips != null && recommendTips?.visibility == View.VISIBLE) recommendTips?.visibility = View.GONE
                }
            }
        } else stopRefresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommunityRefreshSearchEvent) {
        // Null or empty keywords are ignored. Resetting pageFlag lets a new search that finds
        // nothing fall back again.
        if (!event.keyword.isNullOrEmpty()) {
            keyword = event.keyword
            pageFlag = ""
            page = 1
            loadData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
