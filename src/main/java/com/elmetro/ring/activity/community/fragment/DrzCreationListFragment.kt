/*
 * Shows one tab of a user's creations as a paged list, with the tab index deciding which kind of
 * post is loaded. newInstance puts the position and userId into the arguments, and onCreate reads
 * them back and registers with EventBus. onCreateView maps the position to listType. That value
 * sets the adapter's mode and is sent, plus one, to the paging API. loadData fills dataList and
 * totalCount off the main thread, then shows them and updates the host activity's tab dot. Delete
 * events remove the matching row by id, and onDestroy cancels this tab's tagged requests and
 * unregisters.
 */
package com.elmetro.ring.activity.community.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.DrzCreationActivity
import com.elmetro.ring.activity.community.DrzPersonalActivity
import com.elmetro.ring.activity.community.adapter.DrzPersonalListAdapter
import com.elmetro.ring.activity.main.base.BaseListFragment
import com.elmetro.ring.activity.main.base.openWebFromFragment
import com.elmetro.ring.activity.main.base.startIntentFromFragment
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.question.QuestionDetailActivity
import com.elmetro.ring.activity.topic.TopicDetailActivity
import com.elmetro.ring.activity.topic.TopicItemActivity
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.PageData
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class DrzCreationListFragment : BaseListFragment<PostInfoBean>() {

    /**
     * Tab index from the arguments. It also suffixes the request tag, so each tab's calls can be
     * cancelled on their own.
     */
    var position: Int = 0
    /**
     * Derived from position in onCreateView. It is the adapter mode and, after adding one, the
     * list type sent in the request.
     */
    var listType = 0
    var userId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy, so the subscription lives for the whole
        // fragment lifecycle.
        EventBus.getDefault().register(this)
        val args = arguments
        if (args != null) {
            position = args.getInt("position")
            userId = args.getString("userId")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.base_list_fragment, null)
        hasDivider = true
        // Positions 2 and 4 are remapped and the rest pass through. For example, position 2 gives
        // listType 5, and the request then sends 6, while position 3 keeps 3 and sends 4.
        when (position) {
            0 -> listType = 0
            1 -> listType = 1
            2 -> listType = 5
            3 -> listType = 3
            4 -> listType = 6
            else -> listType = position
        }
        initViews(view)
        return view
    }

    override fun initAdapter() {
        val context = context!!
        adapter = DrzPersonalListAdapter(context, arrayListOf())
        // The adapter's mode must match listType, because click types are reported with the same
        // numbers this list uses.
        adapter2.mode = listType
        adapter2.listener = object : DrzPersonalListAdapter.DrzPersonalListener {
            override fun onItemClick(index: Int, postInfo: PostInfoBean, clickType: Int) {
                // Click types 0 and 6 open the parent question by questionId and questionLZId.
                // Type 1 opens the post itself by its own id and userId. Types 5 and 3 open a
                // topic item with flag 1 or 0.
                when (clickType) {
                    0->{
                        startIntentFromFragment(requireActivity(),
                            Intent(requireActivity(), QuestionDetailActivity::class.java).putExtra("id",postInfo.questionId).putExtra("questionLZId",postInfo.questionLZId))
                    }
                    1->{
                        startIntentFromFragment(requireActivity(),
                            Intent(requireActivity(), QuestionDetailActivity::class.java).putExtra("id",postInfo.id).putExtra("questionLZId",postInfo.userId))
                    }
                    5->{
                        startIntentFromFragment(requireActivity(),
                            Intent(requireActivity(), TopicItemActivity::class.java).putExtra("id",postInfo.id).putExtra("flag",1))
                    }
                    3->{
                        startIntentFromFragment(requireActivity(),
                            Intent(requireActivity(), TopicItemActivity::class.java).putExtra("id",postInfo.id).putExtra("flag",0))
                    }
                    6->{
                        startIntentFromFragment(requireActivity(),
                            Intent(requireActivity(), QuestionDetailActivity::class.java).putExtra("id",postInfo.questionId).putExtra("questionLZId",postInfo.questionLZId))
                    }
                    4->{
                        //动态发布类型 1：话题评论 2:创建问题 3:参与问题
                        when(postInfo.type){
                            "1"-> startIntentFromFragment(requireActivity(), Intent(requireActivity(), TopicDetailActivity::class.java).putExtra("topicId", postInfo.topicId).putExtra("position",position))
                            "2"-> startIntentFromFragment(requireActivity(), Intent(requireActivity(), QuestionDetailActivity::class.java).putExtra("id",postInfo.id).putExtra("questionLZId",postInfo.userId))
                            "3"-> startIntentFromFragment(requireActivity(), Intent(requireActivity(), QuestionDetailActivity::class.java).putExtra("id",postInfo.questionId).putExtra("questionLZId",postInfo.questionLZId))
                        }
                    }
                    2->{
                        // Opens the web page only when shareUrl is non-empty, so a post without a
                        // link ignores the tap.
                        if (postInfo.shareUrl.isNotEmpty())
                            openWebFromFragment(requireActivity(),"活动详情",postInfo.shareUrl)
                    }
                }
            }
        }
    }

    /**
     * Casts on every access. It is valid only after initAdapter has assigned a
     * DrzPersonalListAdapter.
     */
    private val adapter2: DrzPersonalListAdapter
        get() = adapter as DrzPersonalListAdapter

    override fun showErrorView() {
        // Needs the fragment's view to exist, because view!! throws once the view has been
        // destroyed.
        DringUtil.showEmptyView(requireActivity(),view!!.findViewById<RelativeLayout>(R.id.base_layout),"暂无相关内容")
    }


    override fun loadData() {
        doAsync{
            try {
                // Tag example: position 3 makes "getUserCreationList3", the same string onDestroy
                // cancels. The page and pageSize come from the base class.
                CommunityApi.getDrzPersonalThirdList("getUserCreationList$position",page, pageSize,listType+1,userId,object : PageCall<PostInfoBean> {
                    override fun onPageLoaded(data: PageData<PostInfoBean>) {
                        // A null list from the server becomes an empty list.
                        dataList = data.listOrEmpty
                        totalCount = data.totalCount
                        uiThread {
                            // The callback can arrive after the fragment is detached, and
                            // requireActivity would then throw, so the update is dropped.
                            if (!isAdded) return@uiThread
                            showData()
                            val activity = requireActivity()
                            // Only these two host activities get the total as a tab dot. Any other
                            // host skips the dot.
                            if (activity is DrzPersonalActivity) {
                                activity.setTabDot(position,totalCount)
                            }else if (activity is DrzCreationActivity){
                                activity.setTabDot(position,totalCount)
                            }
                        }
                    }
                })
            }catch (e:Exception){
                // Exceptions thrown while issuing the request are only logged, and the list keeps
                // its previous contents.
                Logger.logDebug(e.localizedMessage)
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses the same tag string as loadData, so only this tab's pending calls are cancelled.
        RetrofitApi.getInstance().cancelCalls("getUserCreationList$position")
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so the list edits and notify calls below run where the adapter
     * expects them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DrEvent){
        when (event.name) {
            DrAction.deleteQuestion -> {
                // Finds the first row whose id equals the event key. If none matches, the index is
                // -1 and nothing changes, and only one row is ever removed per event.
                val deleteIndex = adapter!!.list.indexOfFirst {
                    it.id==event.key
                }
                if (deleteIndex!=-1){
                    adapter!!.list.removeAt(deleteIndex)
                    adapter!!.notifyItemRemoved(deleteIndex)
                    // After a single-row removal, later rows move up by one, so the range from
                    // deleteIndex is rebound to refresh their position-dependent content.
                    adapter!!.notifyItemRangeChanged(deleteIndex,adapter!!.list.size)
                }

            }
            // Same lookup by id as above, but the whole list is refreshed instead of animating one
            // removal.
            DrAction.deleteHotTopic ->{
                val deleteIndex = adapter!!.list.indexOfFirst {
                    it.id==event.key
                }
                if (deleteIndex!=-1){
                    adapter!!.list.removeAt(deleteIndex)
                    adapter!!.notifyDataSetChanged()
                }

            }
            DrAction.deleteCommPost ->{
                val deleteIndex = adapter!!.list.indexOfFirst {
                    it.id==event.key
                }
                if (deleteIndex!=-1){
                    adapter!!.list.removeAt(deleteIndex)
                    adapter!!.notifyDataSetChanged()
                }

            }
            DrAction.deleteAnswer ->{
                val deleteIndex = adapter!!.list.indexOfFirst {
                    it.id==event.key
                }
                if (deleteIndex!=-1){
                    adapter!!.list.removeAt(deleteIndex)
                    adapter!!.notifyDataSetChanged()
                }

            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    companion object {


        /**
         * Stores the position and userId in arguments that onCreate reads back.
         */
        fun newInstance(position:Int,userId:String): DrzCreationListFragment {
            val fragment = DrzCreationListFragment()
            val args = Bundle()
            args.putInt("position", position)
            args.putString("userId",userId)
            fragment.arguments = args
            return fragment
        }
    }


}
