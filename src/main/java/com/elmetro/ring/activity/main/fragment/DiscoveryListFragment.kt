/*
 * Shows a paged, non-refreshing list of community posts for one tab, chosen by the position
 * argument, and patches its rows when other screens report changes. onActivityCreated builds the
 * adapter and a vertical layout manager, attaches both to the recycler view and requests page 1.
 * Reaching the bottom requests the next page. Network results are stored in postList and total,
 * then posted through handler so that bindPosts runs from dispatchMessage. The adapter's hasMore
 * and isLoading flags, together with page, decide whether another load may start, and EventBus
 * events delivered on the main thread update or remove rows by id.
 */
package com.elmetro.ring.activity.main.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cpoopc.scrollablelayoutlib.ScrollableHelper
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.adapter.DiscoveryListAdapter
import com.elmetro.ring.activity.main.base.openWebFromFragment
import com.elmetro.ring.activity.main.base.startIntentFromFragment
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.question.QuestionDetailActivity
import com.elmetro.ring.activity.topic.TopicItemActivity
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.MessageHandler
import com.elmetro.ring.view.listener.OnRcvScrollListener
import kotlinx.android.synthetic.main.base_list_unrefresh_fragment.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DiscoveryListFragment : ScrollAbleFragment(), ScrollableHelper.ScrollableContainer {

    /**
     * Hands the recycler view to ScrollableHelper as this container's scrollable child; the
     * synthetic view reference may be null when no view is inflated.
     */
    override fun getScrollableView(): View? {
        return recycler_view2
    }

    companion object {
        /**
         * Stores the tab index in the arguments bundle, and onCreate reads it back from there.
         */
        fun newInstance(position: Int): DiscoveryListFragment {
            val bundle = Bundle()
            bundle.putInt("position", position)
            val discoveryListFragment = DiscoveryListFragment()
            discoveryListFragment.arguments = bundle
            return discoveryListFragment
        }
    }

    /**
     * Tab index sent to the API, copied into adapter.currentIndex when positive, and used by
     * onEvent to decide how deletions are matched.
     */
    var position = 0

    var layoutManager: LinearLayoutManager? = null
    var adapter: DiscoveryListAdapter? = null
    var postList: List<PostInfo>? = null

    /**
     * page is 1-based once loading starts, and total is the item count parsed from the API
     * callback's param string.
     */
    var page = 0
    var pageSize = 10
    var total = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration lasts from onCreate until the matching unregister in onDestroy.
        EventBus.getDefault().register(this)
        arguments?.let {
            position = it.getInt("position")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_list_unrefresh_fragment, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // postList must be non-null before createAdapter, which passes it with a non-null
        // assertion.
        postList = ArrayList()

        createAdapter()

        recycler_view2!!.apply {
            setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.tab_bar_size))
            itemAnimator = null
            setHasFixedSize(true)

            createLayoutManager()

            // Inside apply, an unqualified layoutManager would mean the RecyclerView's own
            // property, so the qualifier picks the fragment's manager that was just created.
            layoutManager = this@DiscoveryListFragment.layoutManager
            setOnScrollListener(object : OnRcvScrollListener() {
                override fun onBottomReached() {
                    super.onBottomReached()
                    loadMore()
                }
            })
            adapter = this@DiscoveryListFragment.adapter
        }

        reloadFirstPage()
    }

    private fun createLayoutManager() {
        layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
    }

    private fun reloadFirstPage() {
        // Resetting page to 1 makes bindPosts clear the existing rows before appending.
        page = 1
        fetchPosts()
    }

    private fun loadMore() {
        if (adapter!!.hasMore) {
            // The loading flag is set before the page is bumped, so repeated bottom-reached events
            // are ignored until bindPosts or a failed load clears it.
            if (!adapter!!.isLoading) {
                adapter!!.isLoading = true

                // page is bumped before the request, and the error branch of handler rolls it back
                // by one while isLoading is still set.
                page += 1

                fetchPosts()
            }
        }
    }

    private fun bindPosts() {
        // The first page replaces the content, and later pages append to it.
        if (page == 1) {
            adapter?.clearAllItems()
        }

        adapter!!.appendData(postList!!)
        // With total 25, page 2 gives 20 < 25 so more remain, and page 3 gives 30 ≥ 25 so loading
        // stops; with total 0, page 1 already stops it.
        adapter!!.hasMore = if (page * 10 >= total) false else true
        // Clearing the flag lets the next bottom-reached event start another load.
        adapter!!.isLoading = false
    }

    private fun fetchPosts() {
        try {
            // Results are not applied here: they go to handler as what 1 on success or -1 on
            // error. An exception thrown while issuing the call is only logged.
            CommunityApi.mainRecommendBoard(page, pageSize, position, object : CallbackListener {
                override fun onSuccess(`object`: Any?, param: String?) {
                    postList = `object` as ArrayList<PostInfo>?
                    total = param!!.toInt()
                    AppUtil.sendHandlerMessage(handler, param, 1)
                }

                override fun onError(o: String?, i: Int) {
                    AppUtil.sendHandlerMessage(handler, o, -1)
                }
            })
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }

    }

    /**
     * The handler is bound to this fragment, and its body reads the fragment's fields directly.
     */
    private val handler = object : MessageHandler<DiscoveryListFragment>(this) {
        override fun dispatchMessage(target: DiscoveryListFragment, msg: Message) {
            try {
                if (msg.what == 1) {
                    bindPosts()
                } else if (msg.what == -1) {
                    // Only a failed loadMore, which left isLoading set, undoes the page increment.
                    // For example, if page 3 fails, page drops back to 2 and the next bottom event
                    // requests 3 again. A failed first page leaves page at 1.
                    if (adapter?.isLoading == true) {
                        adapter!!.isLoading = false
                        page -= 1
                    }
                    AppUtil.showToastObject(msg.obj)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun createAdapter() {

        adapter = DiscoveryListAdapter(activity!!, postList!!, { model, adapterPosition ->
            val type = adapter!!.getItemViewType(adapterPosition)
            if (type == adapter!!.questionType) {
                val intent = Intent(activity, QuestionDetailActivity::class.java).putExtra("id", model.id)
                    .putExtra("questionLZId", model.userId)
                startIntentFromFragment(activity!!, intent)
            } else if (type == adapter!!.postType) {
                val intent = Intent(activity, TopicItemActivity::class.java).putExtra("id", model.id)
                    .putExtra("flag", 0)
                startIntentFromFragment(activity!!, intent)
            } else if (type == adapter!!.topicType) {
                val intent = Intent(activity, TopicItemActivity::class.java).putExtra("id", model.id)
                    .putExtra("flag", 1)
                startIntentFromFragment(activity!!, intent)
            } else if (type == adapter!!.activeType) {
                openWebFromFragment(activity!!, "活动详情", model.url)
            }
        })
        // At position 0 the adapter's currentIndex keeps its own default.
        if (position > 0) {
            adapter!!.currentIndex = position
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(drEvent: DrEvent) {
        val action = drEvent.name
        // Every branch does a linear scan for the first row whose id equals drEvent.key, and does
        // nothing if no row matches.
        if (action == DrAction.deleteCommPost) {
            var itemPosition = -1
            // Tab 0 removes only a matching row whose type is "2", tab 2 matches by id alone, and
            // other tabs never remove rows.
            if (position == 0) {
                var index = 0
                for (itemVO in adapter!!.list) {
                    if (drEvent.key == itemVO.id && itemVO.type == "2") {
                        itemPosition = index
                        break
                    }
                    index++
                }
            } else if (position == 2) {
                var index = 0
                for (itemVO in adapter!!.list) {
                    if (drEvent.key == itemVO.id) {
                        itemPosition = index
                        break
                    }
                    index++
                }
            }
            if (itemPosition != -1) {
                //帖子删掉
                adapter!!.list.removeAt(itemPosition)
                adapter!!.notifyItemRemoved(itemPosition)
                // Rebinds the rows from the removed position onward, so their positions reflect
                // the shift.
                adapter!!.notifyItemRangeChanged(itemPosition, adapter!!.list.size)
            }
        } else if (action == DrAction.changeHotTopicCollect || action == DrAction.changeQuestionCollect) {
            //收藏、取消收藏问题id
            var itemPosition = -1
            var index = 0
            for (itemVO in adapter!!.list) {
                if (drEvent.key == itemVO.id) {
                    itemPosition = index
                    break
                }
                index++
            }
            if (itemPosition != -1) {
                // The event data must be a PostInfoBean, or the cast throws; its collectNum is
                // stored as the row's favouriteNum.
                val item = drEvent.data as PostInfoBean
                adapter!!.list[itemPosition].isCollect = item.isCollect
                adapter!!.list[itemPosition].favouriteNum = item.collectNum
                adapter!!.notifyItemChanged(itemPosition)
            }
        } else if (action == DrAction.changeHotTopicPraise || action == DrAction.changeQuestionPraise) {
            var itemPosition = -1
            var index = 0
            for (itemVO in adapter!!.list) {
                if (drEvent.key == itemVO.id) {
                    itemPosition = index
                    break
                }
                index++
            }
            if (itemPosition != -1) {
                val item = drEvent.data as PostInfoBean
                adapter!!.list[itemPosition].isPraise = item.isPraise
                adapter!!.list[itemPosition].praiseNum = item.praiseNum
                adapter!!.notifyItemChanged(itemPosition)
            }
        } else if (action == DrAction.readQuestionDetail || action == DrAction.readTopicItemDetail) {
            var itemPosition = -1
            var index = 0
            for (itemVO in adapter!!.list) {
                if (drEvent.key == itemVO.id) {
                    itemPosition = index
                    break
                }
                index++
            }
            if (itemPosition != -1) {
                // Both counts must arrive as strings: data holds the new scan count and payload
                // holds the new comment count.
                val item = drEvent.data as String
                adapter!!.list[itemPosition].scanNum = item
                adapter!!.list[itemPosition].commentNum = drEvent.payload as String
                adapter!!.notifyItemChanged(itemPosition)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
