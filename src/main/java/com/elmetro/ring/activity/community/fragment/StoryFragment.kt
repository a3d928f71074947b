/*
 * Shows a paged list of stories in one category, optionally narrowed by a keyword, and falls back
 * to the whole category when the keyword finds nothing. loadData runs the request on a background
 * thread through doAsync and tags it with "getStoryByCategory" plus the category id. The callback
 * stores the page and may restart loading as the fallback; otherwise it switches to the UI thread
 * to show the data and set the recommendation tip. onDestroy uses the same tag to cancel pending
 * requests, and EventBus keyword events restart the search from page 1.
 */
package com.elmetro.ring.activity.community.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.adapter.StoryAdapter
import com.elmetro.ring.activity.community.event.CommunityRefreshSearchEvent
import com.elmetro.ring.activity.main.base.BaseListFragment
import com.elmetro.ring.activity.main.base.openWebFromFragment
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.Story
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.PageData
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import kotlinx.android.synthetic.main.base_list_fragment.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class StoryFragment : BaseListFragment<Story>() {

    companion object {
        fun newInstance(categoryId: String, keyword: String = "", displayRecommendedContent: String = ""): StoryFragment {
            val fragment = StoryFragment()
            val bundle = Bundle()
            bundle.putString("categoryId", categoryId)
            bundle.putString("keyword", keyword)
            bundle.putString("displayRecommendedContent", displayRecommendedContent)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var recommendTipsView: TextView? = null
    private var categoryId = ""
    private var keyword = ""
    private var displayRecommended = ""
    /**
     * Empty for keyword results and "1" for fallback content; it is sent to the API with every
     * request.
     */
    private var recommendState = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)

        val bundle = arguments
        if (bundle != null) {
            categoryId = bundle.getString("categoryId")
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
        // 使用doAsync，采用异步方式加载数据
        doAsync {
            try {
                // The tag string is the key that onDestroy uses to cancel this category's calls,
                // so both places must build it the same way.
                CommunityApi.getStoryByCategory("getStoryByCategory" + categoryId, page, pageSize, categoryId, keyword, recommendState, object : PageCall<Story> {
                    override fun onPageLoaded(pageData: PageData<Story>) {
                        this@StoryFragment.dataList = pageData.listOrEmpty
                        totalCount = pageData.totalCount
                        // The fallback is decided before any UI work: an empty first page with
                        // recommendations enabled clears the keyword, sets recommendState to "1"
                        // and calls loadData again, which starts a new doAsync; because
                        // recommendState is then "1", this can happen only once per search.
                        if (displayRecommended == "1" && recommendState == "" && page == 1 && totalCount == 0) {
                            // 当前关键词无数据，则查询当前分类下的所有数据
                            keyword = ""
                            recommendState = "1"
                            page = 1
                            loadData()
                        } else {
                            // View changes must run on the main thread, so showData and the tip
                            // handling are wrapped in uiThread.
                            uiThread {
                                showData()
                                if (recommendState == "1") {
                                    // The first recommended result adds the tip and places the
                                    // refresh layout below it by id; later ones only show it
                                    // again, and keyword results hide it.
                                    if (recommendTipsView == null) {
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
                                    if (recommendTipsView != null && recommendTipsView!!.visibility == View.VISIBLE) {
                                        recommendTipsView?.visibility = View.GONE
                                    }
                                }
                            }
                        }
                    }
                })
            } catch (ex: Exception) {
                Logger.logDebug(ex.localizedMessage)
            }
        }
    }

    override fun resetPadding() {
        // Sets only a top padding equal to the vertical margin; left, right and bottom are zero.
        recyclerView!!.setPadding(0, resources.getDimensionPixelSize(R.dimen.activity_vertical_margin), 0, 0)
    }

    override fun initAdapter() {
        adapter = StoryAdapter(activity!!, dataList!!.toMutableList(), {model, position ->
            openWebFromFragment(activity!!, "故事详情", model.url)
        })
        // Images span the screen minus four horizontal margins at a 414:258 ratio; for example, a
        // 1080 px screen with a 16 px margin gives width 1016 and height 1016*258/414 = 633 after
        // integer division.
        getStoryAdapter().imageWidth = AppUtil.getScreenWidth(activity!!) - resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 4
        getStoryAdapter().imageHeight = getStoryAdapter().imageWidth * 258 / 414
    }

    fun getStoryAdapter(): StoryAdapter {
        return super.adapter as StoryAdapter
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommunityRefreshSearchEvent) {
        // Empty keywords are ignored; otherwise the fallback state is reset and page 1 reloads
        // with the new keyword.
        if (!event.keyword.isNullOrEmpty()) {
            keyword = event.keyword
            recommendState = ""
            page = 1
            loadData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels in-flight requests for this category, using the same tag that loadData builds.
        RetrofitApi.getInstance().cancelCalls("getStoryByCategory" + categoryId)
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
