/*
 * Shows one paged list of MgrQuestion items inside a scrollable container, selected by a list id
 * and a list type taken from the fragment arguments. Pages are requested through LoveMgrApi, and
 * the results arrive later as a MgrQuestionEvent on EventBus. Only events whose action tag matches
 * this fragment's type are applied: page 1 replaces the rows, and later pages are appended.
 * DrEvent broadcasts keep the fragments of LoveMgrIndexActivity in step by moving questions
 * between the type 1 and type 2 lists, patching single rows, and adjusting the tab counts without
 * reloading. The fragment stays registered on the bus from onCreate until onDestroy.
 */
package com.elmetro.ring.activity.lovemgr.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cpoopc.scrollablelayoutlib.ScrollableHelper
import com.elmetro.ring.R
import com.elmetro.ring.activity.lovemgr.LoveMgrIndexActivity
import com.elmetro.ring.activity.lovemgr.adapter.LoveMgrConListAdapter
import com.elmetro.ring.activity.lovemgr.tool.MgrQuestionEvent
import com.elmetro.ring.activity.main.base.startIntentFromFragment
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.main.fragment.ScrollAbleFragment
import com.elmetro.ring.activity.question.AnswerQuestionActivity
import com.elmetro.ring.activity.question.QuestionDetailActivity
import com.elmetro.ring.api.LoveMgrApi
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.Comment
import com.elmetro.ring.model.MgrQuestion
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.model.Question
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.postEvent
import com.elmetro.ring.view.listener.OnRcvScrollListener

import kotlinx.android.synthetic.main.base_list_unrefresh_fragment.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements ScrollableContainer so the enclosing scrollable layout can ask which inner view
 * currently scrolls.
 */
class LoveMgrConListFragment : ScrollAbleFragment(), ScrollableHelper.ScrollableContainer {

    override fun getScrollableView(): View? {
        // Comes from the synthetic view lookup, so it is null before the view is created and after
        // it is destroyed.
        return recycler_view2
    }

    var position: Int = 0
    var adapter: LoveMgrConListAdapter? = null
    /**
     * Holds only the latest page delivered by MgrQuestionEvent; the full row set lives in
     * adapter.list.
     */
    var questions: List<MgrQuestion>? = null
    /**
     * Is 1-based once reload runs, and updateList tests it for 1 to decide whether to clear the
     * old rows.
     */
    var page = 0
    var pageSize = 10
    /**
     * Starts as the server total carried in the event's type field, then moves by one each time a
     * DrEvent shifts a row in or out.
     */
    var totalCount = 0
    var listId = ""
    /**
     * Type 1 feeds tab 0 and type 2 feeds tab 1; only type 4 accepts addQuestion events.
     */
    var type = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister call in onDestroy, so list and DrEvent updates reach the
        // fragment for its whole lifetime.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_list_unrefresh_fragment, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs here because initView needs the host activity, the arguments and the synthetic
        // views.
        initView()
    }

    private fun initView() {
        // The keys match those written by newInstance; with no bundle, position and type stay 0
        // and listId stays empty.
        arguments?.let {
            position = it.getInt("position")
            listId = it.getString("id")
            type = it.getInt("type")
        }
        // Must be set before setupAdapter, which dereferences questions with !!.
        questions = mutableListOf()

        setupAdapter()

        // Clearing the animator stops notifyItemChanged, after a praise toggle or an edit, from
        // running the default cross-fade.
        recycler_view2!!.itemAnimator = null

        recycler_view2!!.setHasFixedSize(true)

        val manager = AppUtil.createVerticalLayoutManager(activity!!)

        recycler_view2!!.layoutManager = manager

        recycler_view2!!.setOnScrollListener(object : OnRcvScrollListener() {
            override fun onBottomReached() {
                super.onBottomReached()
                loadMore()
            }
        })

        recycler_view2!!.adapter = adapter

        // Issues the first page request; the rows appear only when the matching MgrQuestionEvent
        // arrives.
        reload()
    }

    /**
     * Acts as a gate: true means no praise request is in flight. It is cleared before a request
     * and restored in both callbacks, so taps made meanwhile are dropped.
     */
    private var praising: Boolean = true

    private fun reload() {
        // Resetting to 1 makes updateList clear the previous rows when the reply arrives.
        page = 1
        requestPage()
    }

    private fun loadMore() {
        // isShowFooter means more rows remain, and isLoadMoreEnabled marks a load in flight until
        // updateList resets it, so repeated bottom callbacks request each page only once. Example
        // with totalCount 25: page 1 gives 10 < 25, so the footer shows; page 2 gives 20 < 25;
        // page 3 gives 30 < 25, which is false, so the footer hides and loading stops.
        if (adapter!!.isShowFooter) {
            if (!adapter!!.isLoadMoreEnabled) {
                adapter!!.isLoadMoreEnabled = true
                page++
                requestPage()
            }
        }
    }

    private fun updateList() {
        if (page == 1) {
            adapter?.clearItemsIfAny()
        }
        adapter!!.appendData(questions!!)
        // the footer stays while more pages of 10 remain on the server
        adapter!!.isShowFooter = page * 10 < totalCount
        adapter!!.isLoadMoreEnabled = false
        updateEmptyView()
    }

    fun updateEmptyView() {
        if (adapter!!.itemCount == 0) {
            DringUtil.showEmptyView(activity, base_layout!!, "暂无相关内容")
        } else {
            DringUtil.removeEmptyView(activity, base_layout!!)
        }
    }

    private fun requestPage() {
        // The action tag built from type is the one onEvent compares against, so fragments of
        // other types ignore this reply.
        LoveMgrApi.getQuestions(page, 10, listId, type.toString(), "mgr_question_list_fragment_" + type)
    }

    private fun setupAdapter() {
        // Receives the same list instance that questions refers to at this point.
        adapter = LoveMgrConListAdapter(activity!!, questions!!)
        adapter!!.activity = activity
        adapter!!.type = type
        adapter!!.keyword = listId
        adapter!!.listener = object : LoveMgrConListAdapter.MgrAdapterListener {
            override fun onItemClick(model: MgrQuestion, i: Int) {
                // Both the row and its "more" control open the question detail, passing the
                // question id and questUserId.
                startIntentFromFragment(
                        activity!!,
                        Intent(activity, QuestionDetailActivity::class.java).putExtra("id", model.questionId).putExtra("questionLZId", model.questUserId)
                )
            }

            override fun onMoreClick(model: MgrQuestion, i: Int) {
                startIntentFromFragment(
                        activity!!,
                        Intent(activity, QuestionDetailActivity::class.java).putExtra("id", model.questionId).putExtra("questionLZId", model.questUserId)
                )
            }

            override fun onPraiseClick(model: MgrQuestion, i: Int) {
                // The toggle runs only when checkLogin returns true.
                if (UserUtil.checkLogin(activity!!)) {
                    togglePraise(model, i)
                }
            }

            override fun onPostClick(model: MgrQuestion, i: Int) {
                // Carries only the question id and is sent with flag 0; onEditClick sends flag 1
                // with the existing answer's content and id.
                val postInfo = PostInfoBean()
                postInfo.id = model.questionId
                Intent(activity, AnswerQuestionActivity::class.java).putExtra("postInfo", postInfo).putExtra("flag", 0).putExtra("mode", 1).putExtra("questTitle", model.title).let {
                    AppUtil.openActivityByIntent(activity!!, it)
                }
            }

            override fun onEditClick(model: MgrQuestion, i: Int) {
                val info = PostInfoBean()
                info.content = model.answer
                info.id = model.answerId
                info.questionId = model.questionId
                info.isUser = model.isUser

                Intent(activity, AnswerQuestionActivity::class.java).putExtra("postInfo", info).putExtra("flag", 1).putExtra("mode", 1).putExtra("questTitle", model.title).let {
                    AppUtil.openActivityByIntent(activity!!, it)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MgrQuestionEvent) {
        // Both checks are needed: a null list is ignored, and so is an event meant for another
        // type's fragment.
        if (event.questions != null && event.action == "mgr_question_list_fragment_" + type) {
            questions = event.questions
            totalCount = event.type
            // Casting to LoveMgrIndexActivity means the host must be that activity; other types
            // leave the tab titles alone.
            if (type == 1) {
                (activity as LoveMgrIndexActivity).updateTabTitle(0, totalCount)
            } else if (type == 2) {
                (activity as LoveMgrIndexActivity).updateTabTitle(1, totalCount)
            }

            updateList()
        }
    }

    private fun togglePraise(question: MgrQuestion, position: Int) {
        // Sends the opposite of the current state: "1" sends "0", and any other value sends "1".
        if (praising) {
            praising = false
            var praise = "1"
            if (question.isPraise == "1") {
                praise = "0"
            }
            QuestionApi.praiseAnswer(question.answerId, praise, object : CallbackListener {
                override fun onSuccess(data: Any?, message: String?) {
                    praising = true
                    if (praise == "1") {
                        question.isPraise = "1"
                        // On success the local count is adjusted, so "5" becomes "6" on a praise
                        // and "4" on an unpraise, without refetching.
                        question.praiseNum = (Integer.parseInt(question.praiseNum) + 1).toString()
                        AppUtil.showToastOnMainThread("已赞")
                    } else {
                        question.isPraise = "0"
                        question.praiseNum = (Integer.parseInt(question.praiseNum) - 1).toString()
                    }

                    // Uses the position captured at tap time to redraw only that row.
                    adapter?.notifyItemChanged(position)
                }

                override fun onError(message: String?, code: Int) {
                    praising = true
                    AppUtil.showToastOnMainThread(message)
                }
            })
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DrEvent) {
        // Handled only by the answered list (type 2): the row whose answerId equals event.key is
        // removed.
        if (event.name == DrAction.deleteAnswer) {
            if (this.type == 2) {
                var findIndex = adapter!!.list.indexOfFirst {
                    it.answerId == event.key
                }

                if (findIndex != -1) {
                    val newEv = DrEvent(DrAction.mgrChangeToNotAnswer)
                    // The event is posted before removal so it carries the question object,
                    // letting the type 1 list append it.
                    newEv.data = adapter!!.list[findIndex]
                    postEvent(this, newEv)
                    adapter!!.list.removeAt(findIndex)
                    adapter!!.notifyItemRemoved(findIndex)
                    // Rebinds the rows after the removed one so their adapter positions stay
                    // current.
                    adapter!!.notifyItemRangeChanged(findIndex, adapter!!.list.size - findIndex)
                    (activity as LoveMgrIndexActivity).updateTabTitle(1, --totalCount)
                    updateEmptyView()
                }
            }
        } else if (event.name == DrAction.addAnswer) {
            if (this.type == 1) {
                val comment = event.data as Comment
                // For addAnswer, the event's title field carries the question id.
                val questionId = event.title
                var findIndex = adapter!!.list.indexOfFirst {
                    it.questionId == questionId
                }

                if (findIndex != -1) {
                    val newEv = DrEvent(DrAction.mgrChangeAlreadyAnswer)
                    val question = adapter!!.list[findIndex]
                    // Copies the new answer's fields onto the question before it is handed to the
                    // type 2 list through mgrChangeAlreadyAnswer.
                    question.answer = comment.content
                    question.answerTime = comment.time
                    question.isPraise = comment.isPraise
                    question.praiseNum = comment.praiseNum
                    question.answerId = comment.id
                    newEv.data = question
                    postEvent(this, newEv)
                    adapter!!.list.removeAt(findIndex)
                    adapter!!.notifyItemRemoved(findIndex)
                    adapter!!.notifyItemRangeChanged(findIndex, adapter!!.list.size - findIndex)
                    (activity as LoveMgrIndexActivity).updateTabTitle(0, --totalCount)
                    updateEmptyView()
                }
            }
        } else if (event.name == DrAction.editAnswer) {
            if (this.type == 2) {
                val answer = event.data as Comment
                var findIndex = adapter!!.list.indexOfFirst {
                    it.answerId == answer.id
                }
                if (findIndex != -1) {
                    adapter!!.list[findIndex].answer = answer.content
                    adapter!!.notifyItemChanged(findIndex)
                }
            }
        } else if (event.name == DrAction.mgrChangeToNotAnswer) {
            if (this.type == 1) {
                val question = event.data as MgrQuestion
                // The unanswered list appends the returned question at its end and raises the tab
                // 0 count.
                adapter!!.list.add(question)
                adapter!!.notifyDataSetChanged()
                (activity as LoveMgrIndexActivity).updateTabTitle(0, ++totalCount)
                updateEmptyView()
            }
        } else if (event.name == DrAction.mgrChangeAlreadyAnswer) {
            if (this.type == 2) {
                val question = event.data as MgrQuestion
                // The answered list inserts the newly answered question at the top and raises the
                // tab 1 count.
                adapter!!.list.add(0, question)
                adapter!!.notifyDataSetChanged()
                (activity as LoveMgrIndexActivity).updateTabTitle(1, ++totalCount)
                updateEmptyView()
            }
        } else if (event.name == DrAction.changeAnswerPraise) {
            // Applies to any type, matched on answerId, so a praise made on another screen shows
            // up here.
            val findIndex = adapter!!.list.indexOfFirst {
                event.key == it.answerId
            }
            if (findIndex != -1) {
                val postInfo = event.data as PostInfoBean
                adapter!!.list[findIndex].isPraise = postInfo.isPraise
                adapter!!.list[findIndex].praiseNum = postInfo.praiseNum
                adapter!!.notifyItemChanged(findIndex)
            }
        } else if (event.name == DrAction.editQuestion) {
            val question = event.data as Question
            // Applies to any type; only the title and content are refreshed.
            val findIndex = adapter!!.list.indexOfFirst {
                question.id == it.questionId
            }
            if (findIndex != -1) {
                adapter!!.list[findIndex].title = question.title
                adapter!!.list[findIndex].content = question.content

                adapter!!.notifyItemChanged(findIndex)
            }
        } else if (event.name == DrAction.addQuestion) {
            // Accepted only by the type 4 fragment whose listId equals the event payload. The new
            // row has no answer fields, and totalCount is left unchanged.
            if (event.payload == listId && this.type == 4) {
                val question = event.data as Question
                adapter!!.list.add(0, MgrQuestion().apply {
                    this.title = question.title
                    this.content = question.content
                    this.questTime = question.time
                    this.questionId = question.id
                    this.avatar = question.avatar
                })
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Creates the list fragment for the given tab position, list id and list type.
         */
        fun newInstance(position: Int, id: String, type: Int): LoveMgrConListFragment {
            val fragment = LoveMgrConListFragment()
            val args = Bundle()
            args.putInt("position", position)
            args.putString("id", id)
            args.putInt("type", type)
            // These keys must match the ones initView reads back.
            fragment.arguments = args
            return fragment
        }
    }
}
