/*
 * Shows one paged list of a user's creations on their personal page, where position picks the list
 * kind, the adapter mode and the request tag. newInstance stores position and userId in the
 * arguments, and onCreate reads them back and registers with EventBus. onActivityCreated builds
 * the RecyclerView, which at once requests page 1. Each fetch runs on a background thread and
 * stores the page in postList and total, then showResult on the UI thread appends it and decides
 * whether the footer offers more pages. Reaching the bottom calls loadNextPage, which uses the
 * adapter's footer and load flags so only one page request runs at a time.
 */
package com.elmetro.ring.activity.community.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cpoopc.scrollablelayoutlib.ScrollableHelper
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.DrzPersonalActivity
import com.elmetro.ring.activity.community.adapter.DrzPersonalListAdapter
import com.elmetro.ring.activity.main.base.openWebFromFragment
import com.elmetro.ring.activity.main.base.startIntentFromFragment
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.main.fragment.ScrollAbleFragment
import com.elmetro.ring.activity.question.AnswerDetailActivity
import com.elmetro.ring.activity.question.QuestionDetailActivity
import com.elmetro.ring.activity.topic.TopicDetailActivity
import com.elmetro.ring.activity.topic.TopicItemActivity
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.PageData
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.view.DividerItemDecoration
import com.elmetro.ring.view.listener.OnRcvScrollListener

import kotlinx.android.synthetic.main.base_list_unrefresh_fragment.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * 个人主页创作列表
 */
class DrzPersonalListFragment : ScrollAbleFragment(), ScrollableHelper.ScrollableContainer {
    /**
     * 当前列表类因位置
     */
    var position = 0
    /**
     * 用户id
     */
    var userId = ""
    /**
     * 数据适配器
     */
    var adapter : DrzPersonalListAdapter?=null

    companion object {
        /**
         * The keys "position" and "userId" must match the ones onCreate reads, since these
         * arguments are restored when the system recreates the fragment.
         */
        fun newInstance(position: Int,userId:String): DrzPersonalListFragment {
            val fragment = DrzPersonalListFragment()
            val b = Bundle()
            b.putInt("position", position)
            b.putString("userId", userId)
            fragment.arguments = b
            return fragment
        }
    }

    /**
     * Gives ScrollableHelper the list view found in the inflated layout, so the outer scrollable
     * layout can tell when the list is at its top.
     */
    override fun getScrollableView(): View? {
        return recycler_view2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            position = it.getInt("position")
            userId = it.getString("userId")
        }
        // Paired with unregister in onDestroy; EventBus only accepts this registration because the
        // class declares the @Subscribe method onEvent.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated with a null parent, so it is not attached here and the fragment
        // manager adds it to the container.
        return inflater.inflate(R.layout.base_list_unrefresh_fragment, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Setup waits until here because setupRecyclerView needs both the inflated recycler_view2
        // and a non-null activity.
        setupRecyclerView()
    }

    /**
     * 数据列表
     */
    var postList : MutableList<PostInfoBean>?=null
    /**
     * 当前页
     */
    var page = 0
    /**
     * 总条数
     */
    var total = 0
    /**
     * 每页条数
     */
    var pageSize = 10

    /**
     * 组件初始化
     */
    private fun setupRecyclerView(){
        // postList must exist before initAdapter, which passes it to the adapter constructor.
        postList = ArrayList()
        initAdapter()
        recycler_view2!!.itemAnimator = null
        recycler_view2!!.setHasFixedSize(true)
        val layoutManager = AppUtil.instance.createVerticalLayoutManager(activity!!)
        recycler_view2!!.layoutManager = layoutManager
        // Every bottom-reached callback calls loadNextPage, and that method's guards drop extra
        // calls while a page is loading.
        recycler_view2!!.setOnScrollListener(object : OnRcvScrollListener() {
            override fun onBottomReached() {
                super.onBottomReached()
                loadNextPage()
            }
        })
        recycler_view2!!.adapter = adapter
        recycler_view2!!.addItemDecoration(DividerItemDecoration(layoutManager.orientation,resources.getColor(R.color.line_color)))
        // Runs last so that showResult finds the adapter already created and attached.
        requestFirstPage()
    }

    /**
     * 页码重置
     */
    private fun requestFirstPage() {
        // Page 1 is the case in which showResult clears the old items before appending.
        page = 1
        fetchPosts()
    }

    /**
     * 加载更多
     */
    private fun loadNextPage() {
        // The footer only shows while more pages remain, so nothing is requested once the last
        // page has been shown.
        if (!adapter!!.isShowFooter)
            return
        // A true flag means a request is still running; showResult sets it back to false when that
        // page arrives.
        if (adapter!!.isLoadMoreEnabled)
            return

        // Set before the fetch so repeated bottom-reached events cannot start a second request for
        // the same page.
        adapter!!.isLoadMoreEnabled = true
        page += 1
        fetchPosts()
    }

    /**
     * 列表显示
     */
    private fun showResult() {
        if (page == 1) {
            adapter?.clearItemsIfAny()
        }
        // The adapter builds up the list across pages, while postList holds only the page just
        // received.
        adapter!!.appendData(postList!!)
        // 页码固定按每页 10 条计算
        adapter!!.isShowFooter = page * 10 < total
        adapter!!.isLoadMoreEnabled = false
        // The empty view with its text is shown only when no item at all has loaded, and it is
        // removed again once items exist.
        if (adapter!!.itemCount==0){
            DringUtil.instance.showEmptyView(activity,base_layout!!,"暂无相关内容")
        } else {
            DringUtil.instance.removeEmptyView(activity,base_layout!!)
        }
    }

    private fun fetchPosts(){
        doAsync {
            try {
                // The tag "getUserHomePageCreationList" plus position is the same one that
                // onDestroy cancels. The server list type is position + 1, so the tab at position
                // 0 asks for type 1.
                CommunityApi.getDrzPersonalThirdList("getUserHomePageCreationList"+position,page,pageSize,position+1,userId, object :
                    PageCall<PostInfoBean> {
                    override fun onPageLoaded(data: PageData<PostInfoBean>) {
                        // listOrEmpty means a page without a list yields zero new items, which can
                        // trigger the empty view on page 1.
                        postList = data.listOrEmpty.toMutableList()
                        total = data.totalCount
                        uiThread {
                            // If the fragment is no longer attached, the result is dropped before
                            // showResult touches the views or the activity.
                            if (!isAdded) return@uiThread
                            showResult()
                            (activity as DrzPersonalActivity)?.setTabDot(position, total)
                        }
                    }
                })
            }catch (e:Exception){
                // A failure while starting the request is only logged, and the list and flags stay
                // as they were.
                Logger.logDebug(e.localizedMessage)
            }
        }
    }

    /**
     * 适配器初始化
     */
    private fun initAdapter(){
        adapter = DrzPersonalListAdapter(activity!!,postList!!)
        // The adapter's mode takes this tab's position, the same value that selects the server
        // list type.
        adapter!!.mode = position
        adapter!!.listener = (object : DrzPersonalListAdapter.DrzPersonalListener{
            override fun onItemClick(pos: Int, postInfo: PostInfoBean, flag: Int) {
                // The adapter's flag picks the target: flags 0 and 1 open a question, using
                // questionId or the item's own id; 2 opens shareUrl only if it is non-empty; 3
                // opens a topic; 4 routes by postInfo.type.
                when(flag){
                    0->{//问题
                        startIntentFromFragment(activity!!,Intent(activity,QuestionDetailActivity::class.java)
                                .putExtra("id",postInfo.questionId)
                                .putExtra("questionLZId",postInfo.questionLZId)
                        )
                    }
                    1->{
                        startIntentFromFragment(activity!!,Intent(activity,QuestionDetailActivity::class.java)
                                .putExtra("id",postInfo.id)
                                .putExtra("questionLZId",postInfo.userId)
                        )
                    }
                    2->{
                        if (postInfo.shareUrl.isNotEmpty()) {
                            openWebFromFragment(activity!!, "活动详情", postInfo.shareUrl)
                        }
                    }
                    3->{//话题
                        startIntentFromFragment(activity!!,Intent(activity,TopicItemActivity::class.java)
                                .putExtra("id",postInfo.id)
                                .putExtra("flag",0)
                        )
                    }
                    4->{//来源跳转
                        // A type other than "1", "2" or "3" matches no branch, so the click does
                        // nothing.
                        when(postInfo.type){
                            "1"->{//话题
                                startIntentFromFragment(activity!!,Intent(activity,TopicDetailActivity::class.java)
                                        .putExtra("topicId",postInfo.topicId)
                                        .putExtra("position",position)
                                )
                            }
                            "2"->{//问题
                                startIntentFromFragment(activity!!,Intent(activity,QuestionDetailActivity::class.java)
                                        .putExtra("id",postInfo.id)
                                        .putExtra("questionLZId",postInfo.userId)
                                )
                            }
                            "3"->{//回答
                                startIntentFromFragment(activity!!,Intent(context,AnswerDetailActivity::class.java).apply {
                                    putExtra("id",postInfo.id)
                                    putExtra("questionLZId",postInfo.questionLZId)
                                    putExtra("userId",postInfo.userId)
                                })
                            }
                        }

                    }

                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any still-pending request for this tab by the tag that fetchPosts used.
        RetrofitApi.getInstance().cancelCalls("getUserHomePageCreationList"+position)
        EventBus.getDefault().unregister(this)
    }

    /**
     * It handles no event but keeps the class a valid EventBus subscriber.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DrEvent) {
    }

    /**
     * 页面销毁
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
