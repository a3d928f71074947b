/*
 * Shows user search results in a paged list with dividers, and tapping an entry opens that user's
 * personal page. loadData sends the request through CommunityApi.searchUser. The answer arrives
 * later as a CommunitySearchUserEvent on the main thread, where the list and total count are
 * replaced and shown. A CommunityRefreshSearchEvent with a non-empty keyword starts the search
 * again at page 1. Unlike the post and topic searches, there is no recommended-content fallback.
 */
package com.elmetro.ring.activity.main.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.manager.activity.order.adapter.SearchUserAdapter
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.DrzPersonalActivity
import com.elmetro.ring.activity.community.event.CommunityRefreshSearchEvent
import com.elmetro.ring.activity.community.event.CommunitySearchUserEvent
import com.elmetro.ring.activity.main.base.BaseListFragment
import com.elmetro.ring.activity.main.base.startIntentFromFragment
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.Talent
import com.elmetro.ring.model.User
import com.elmetro.ring.util.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SearchUserFragment : BaseListFragment<Talent>() {
    private var keyword = ""

    companion object {
        fun newInstance(keyword: String): SearchUserFragment {
            val fragment = SearchUserFragment()

            val args = Bundle()
            args.putString("keyword", keyword)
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

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun loadData() {
        try {
            // The result is not returned here; it comes back asynchronously as a
            // CommunitySearchUserEvent.
            CommunityApi.searchUser(page, pageSize, keyword)
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }

    override fun initAdapter() {
        // The tapped Talent's userId, nickname and avatar are copied into a User, which is passed
        // to DrzPersonalActivity as the "user" extra.
        adapter = SearchUserAdapter(requireActivity(), dataList!!.toMutableList()) { model: Talent, _ ->
            val intent = Intent(context as Activity, DrzPersonalActivity::class.java)
            intent.putExtra("user", User(model.userId, model.nickname, model.avatar))
            this.startIntentFromFragment(context as Activity, intent)
        }
        searchAdapter.keyword = keyword
        // Turns on dividers between entries for this list.
        hasDivider = true
    }

    val searchAdapter: SearchUserAdapter
        get() = adapter as SearchUserAdapter

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommunitySearchUserEvent) {
        // A null talent list only stops the refresh indicator and leaves the shown data unchanged.
        if (event.talents != null) {
            dataList = event.talents
            totalCount = event.totalCount
            showData()
        } else stopRefresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommunityRefreshSearchEvent) {
        // Null or empty keywords are ignored. Otherwise the search starts again from page 1 with
        // the new keyword.
        if (!event.keyword.isNullOrEmpty()) {
            keyword = event.keyword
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
