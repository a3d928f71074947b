/*
 * Shows a paged list of activity posts for a search keyword, and falls back to an unfiltered list
 * when the keyword finds nothing. loadData fetches a page through CommunityApi, stores the list
 * and total, then signals the handler. The handler either starts the fallback reload or calls
 * showData and adjusts the recommendation tip. Keyword changes arrive as
 * CommunityRefreshSearchEvent over EventBus, which is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.elmetro.ring.activity.community.fragment

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.adapter.ActiveAdapter
import com.elmetro.ring.activity.community.event.CommunityRefreshSearchEvent
import com.elmetro.ring.activity.main.base.BaseListFragment
import com.elmetro.ring.activity.main.base.openWebFromFragment
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.PageData
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.MessageHandler
import kotlinx.android.synthetic.main.base_list_fragment.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SearchActiveFragment : BaseListFragment<PostInfo>() {
    companion object {
        fun newInstance(keyword: String, displayRecommendedContent: String = ""): SearchActiveFragment {
            val fragment = SearchActiveFragment()
            val bundle = Bundle()
            bundle.putString("keyword", keyword)
            bundle.putString("displayRecommendedContent", displayRecommendedContent)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var recommendTipsView: TextView? = null
    var keyword = ""
    private var displayRecommended = ""
    /**
     * Empty while showing results for the typed keyword, and "1" once the fallback has switched to
     * recommended content; moving from empty to "1" is what stops the fallback from repeating.
     */
    private var recommendState = ""

    // 异步加载数据完成，刷新UI
    private val handler = object : MessageHandler<SearchActiveFragment>(this) {
        // Code 1 means a page arrived and code -1 stops the refresh indicator; other codes are
        // ignored, and exceptions are printed, not rethrown.
        override fun dispatchMessage(fragment: SearchActiveFragment, msg: Message) {
            try {
                if (msg.what == 1) {
                    // Fallback runs once per search: keyword "abc" returns totalCount 0 on page 1,
                    // so the keyword becomes empty, recommendState becomes "1" and page 1 reloads;
                    // that second result fails the recommendState == "" test and reaches showData.
                    if (displayRecommended == "1" && recommendState == "" && page == 1 && totalCount == 0) {
                        // 当前关键词无数据，则查询所有数据
                        keyword = ""
                        recommendState = "1"
                        page = 1
                        loadData()
                    } else {
                        showData()

                        if (recommendState == "1") {
                            // The tip is created only the first time, and the refresh layout is
                            // then anchored below the tip's id so the list is not covered; later
                            // recommended results just show the tip again.
                            if (displayRecommended == "1" && recommendState == "1" && recommendTipsView == null) {
                                // 当前是推荐数据，显示提示
                                recommendTipsView = DringUtil.showRecommendTips(activity, base_layout)

                                val ptrFrameLayout = refreshLayout!!
                                val layoutParams = ptrFrameLayout.layoutParams as RelativeLayout.LayoutParams
                                layoutParams.addRule(RelativeLayout.BELOW, R.id.recommend_content_tips)
                                ptrFrameLayout.layoutParams = layoutParams
                            } else {
                                recommendTipsView?.visibility = View.VISIBLE
                            }
                        } else {
                            // Results for a real keyword hide a tip left over from an earlier
                            // fallback.
                            if (recommendTipsView != null && recommendTipsView!!.visibility == View.VISIBLE) {
                                recommendTipsView?.visibility = View.GONE
                            }
                        }
                    }
                } else if (msg.what == -1) {
                    stopRefresh()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)

        val bundle = arguments
        if (bundle != null) {
            // Without arguments, keyword stays empty and recommendations stay off.
            keyword = bundle.getString("keyword")
            displayRecommended = bundle.getString("displayRecommendedContent")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val baseView = inflater.inflate(R.layout.base_list_fragment, null)

        initViews(baseView)
        return baseView
    }

    override fun loadData() {
        try {
            CommunityApi.getActiveList(page, pageSize, keyword, object : PageCall<PostInfo> {
                override fun onPageLoaded(pageData: PageData<PostInfo>) {
                    // The page replaces dataList rather than adding to it; the 1 sent below
                    // matches the handler's what == 1 branch.
                    this@SearchActiveFragment.dataList = pageData.listOrEmpty
                    totalCount = pageData.totalCount
                    // 设置data，通知主线程刷新UI
                    AppUtil.sendHandlerMessage(handler, "", 1)
                }
            })
        } catch (ex: Exception) {
            Logger.logDebug(ex.localizedMessage)
        }
    }

    override fun initAdapter() {
        // The adapter starts from a copy of dataList, which must be non-null here; a click opens
        // the item's url in a web page.
        adapter = ActiveAdapter(activity!!, dataList!!.toMutableList(), {model, position ->
            openWebFromFragment(activity!!, "活动详情", model.url)
        })
    }

    fun getActiveAdapter(): ActiveAdapter {
        return super.adapter as ActiveAdapter
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommunityRefreshSearchEvent) {
        // Null or empty keywords are ignored; a new keyword clears recommendState so the fallback
        // can run again, and loading restarts at page 1.
        if (!event.keyword.isNullOrEmpty()) {
            keyword = event.keyword
            recommendState = ""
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
