/*
 * Shows a lazily loaded, paged list of community posts that match a keyword and category id, both
 * taken from the fragment arguments. loadData asks CommunityApi.searchPost for the current page.
 * On success it stores the rows and the total count, then posts message 1 to the handler, which
 * calls showData. Tapping a row opens TopicItemActivity with request code 11. EventBus
 * subscriptions, registered in onActivityCreated and removed in onDestroy, rerun the search for a
 * new keyword and patch rows when posts are deleted, added, read, collected or praised elsewhere.
 */
package com.elmetro.ring.activity.community.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.manager.activity.order.adapter.SearchPostAdapter
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.event.PostListSearchEvent
import com.elmetro.ring.activity.main.base.BaseListLazyFragment
import com.elmetro.ring.activity.main.base.startIntentForResult
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.topic.TopicItemActivity
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.MessageHandler
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PostListFragment : BaseListLazyFragment<PostInfo>() {

    var position: Int = 0
    var keyword = ""
    var categoryId = ""

    // What 1 shows the loaded data, what -1 shows the error object
    private val handler = object : MessageHandler<PostListFragment>(this) {
        // Any exception from showData or the toast is caught and printed here, so it does not
        // escape the handler.
        override fun dispatchMessage(fragment: PostListFragment, msg: Message) {
            try {
                if (msg.what == 1) {
                    this@PostListFragment.showData()
                } else if (msg.what == -1) {
                    AppUtil.showToastObject(msg.obj)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun getLayoutId(): Int
        = R.layout.base_list_fragment

    override fun initView(view: View) {

    }

    /**
     * The lazy base class calls this when the page is due to load; onCreateView also calls
     * initViews.
     */
    override fun onLazyLoad(view: View, savedInstanceState: Bundle?) {
        initViews(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These keys are the ones newInstance writes; with no arguments the defaults of 0 and
        // empty strings stay.
        val bundle = arguments
        if (bundle != null) {
            position = bundle.getInt("position")
            keyword = bundle.getString("keyword")
            categoryId = bundle.getString("categoryId")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.base_list_fragment, null)
        initViews(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        registerBus()
    }

    override fun initLayoutManager() {
        super.initLayoutManager()
        // Auto measure lets the layout manager size the list from its items rather than from fixed
        // bounds.
        layoutManager!!.isAutoMeasureEnabled = true
    }

    override fun loadData() {
        try {
            CommunityApi.searchPost(page, pageSize, keyword, categoryId, "", object : CallbackListener {
                override fun onSuccess(statusCode: Any?, totalCount: String?) {
                    // The callback's first parameter carries the result list, so this cast depends
                    // on searchPost passing an ArrayList of PostInfo there.
                    dataList = statusCode as ArrayList<PostInfo>
                    // parseInt needs numeric text: "25" gives 25, while null fails at the !!
                    // check.
                    this@PostListFragment.totalCount = Integer.parseInt(totalCount!!)
                    // The number 1 makes the handler call showData; the count sent as obj is not
                    // read on that path.
                    AppUtil.sendHandlerMessage(handler, totalCount, 1)
                }

                override fun onError(msg: String?, statusCode: Int) {
                    // On failure only the refresh indicator stops, and the rows already shown
                    // stay.
                    stopRefresh()
                }
            })
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }

    }

    override fun initAdapter() {
        // The adapter gets a copy of dataList, so the event handlers below change rows through
        // adapter.list and not through dataList.
        adapter = SearchPostAdapter(activity!!, dataList!!.toMutableList()) { model, position ->
            val intent = Intent(activity, TopicItemActivity::class.java)
                    .putExtra("id", model.id)
                    .putExtra("flag", 0)
            startIntentForResult(intent, 11)
        }
        // This getter cast only works after adapter has been set to a SearchPostAdapter, as in the
        // line above.
        searchAdapter.keyword = keyword
    }

    val searchAdapter: SearchPostAdapter
        get() = adapter as SearchPostAdapter

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PostListSearchEvent) {
        keyword = event.keyword
        // Page goes back to 1 so results for the new keyword start from the first page and not
        // from where paging had reached.
        page = 1
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterBus()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DrEvent) {
        // Each branch finds the first row whose id equals event.key and does nothing when no row
        // matches.
        val action = event.name
        if (action == DrAction.deleteCommPost) {
            var index = -1
            for (info in adapter!!.list) {
                if (event.key == info.id) {
                    index = adapter!!.list.indexOf(info)
                    break
                }
            }
            if (index != -1) {
                adapter!!.list.removeAt(index)
                adapter!!.notifyItemRemoved(index)
                // For example, removing index 2 from 5 rows leaves 4, and rows from index 2 on are
                // rebound so their positions stay correct.
                adapter!!.notifyItemRangeChanged(index, adapter!!.list.size)
            }
        } else if (action == DrAction.addCommPost) {
            val type = event.title
            // A new post refreshes the list only when the event title equals this list's
            // categoryId.
            if (categoryId == type) {
                onPullRefresh()
            }
        } else if (action == DrAction.readTopicItemDetail) {
            var index = -1
            for (info in adapter!!.list) {
                if (event.key == info.id) {
                    index = adapter!!.list.indexOf(info)
                    break
                }
            }
            if (index != -1) {
                // For this action, data holds the view count and payload holds the comment count,
                // both as strings.
                val scanNum = event.data as String
                adapter!!.list[index].scanNum = scanNum
                adapter!!.list[index].commentNum = event.payload as String
                adapter!!.notifyItemChanged(index)
            }
        } else if (action == DrAction.changeHotTopicCollect) {
            var index = -1
            for (info in adapter!!.list) {
                if (event.key == info.id) {
                    index = adapter!!.list.indexOf(info)
                    break
                }
            }
            if (index != -1) {
                // The bean carries the new collect flag and count; the praise branch below reads
                // the praise fields of the same type in the same way.
                val bean = event.data as PostInfoBean
                adapter!!.list[index].isCollect = bean.isCollect
                adapter!!.list[index].favouriteNum = bean.collectNum
                adapter!!.notifyItemChanged(index)
            }
        } else if (action == DrAction.changeHotTopicPraise) {
            var index = -1
            for (info in adapter!!.list) {
                if (event.key == info.id) {
                    index = adapter!!.list.indexOf(info)
                    break
                }
            }
            if (index != -1) {
                val bean = event.data as PostInfoBean
                adapter!!.list[index].isPraise = bean.isPraise
                adapter!!.list[index].praiseNum = bean.praiseNum
                adapter!!.notifyItemChanged(index)
            }
        }
    }

    companion object {
        /**
         * Builds the arguments bundle that onCreate reads back.
         */
        fun newInstance(position: Int, keyword: String, categoryId: String): PostListFragment {
            val fragment = PostListFragment()
            val bundle = Bundle()
            bundle.putInt("position", position)
            bundle.putString("keyword", keyword)
            bundle.putString("categoryId", categoryId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
