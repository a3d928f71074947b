/*
 * Shows a paged list of questions for one id and search keyword, requesting each page through
 * QuestionApi with the action tag "question_list_fragment_<id>" and the current recommendStatus.
 * Results are taken only from QuestionsEvent instances carrying that same tag. When recommended
 * content is enabled and a search returns nothing, the fragment reloads once with a blank keyword
 * and recommendStatus "1", then shows a tips view above the list. Search events restart at page 1,
 * and DrEvent updates edit, remove or refresh single rows in place. The event bus is registered in
 * onActivityCreated and unregistered in onDestroy.
 */
package com.elmetro.ring.activity.question.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.elmetro.ring.R
import com.elmetro.ring.activity.community.CommunitySearchActivity
import com.elmetro.ring.activity.community.event.CommunityRefreshSearchEvent
import com.elmetro.ring.activity.community.event.QuestionsEvent
import com.elmetro.ring.activity.community.event.QuestionsRefreshSearchEvent
import com.elmetro.ring.activity.main.base.BaseListLazyFragment
import com.elmetro.ring.activity.main.base.startIntentFromFragment
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.question.QuestionDetailActivity
import com.elmetro.ring.activity.question.QuestionListActivity
import com.elmetro.ring.activity.question.adapter.QuestionsAdapter
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.model.Question
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger

import kotlinx.android.synthetic.main.base_list_fragment.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class QuestListFragment : BaseListLazyFragment<Question>() {

    private var recommendTipsView: TextView? = null

    /**
     * Also forms the action tag, so a QuestionsEvent carrying another fragment's tag is ignored
     * here.
     */
    private var questionId: String = ""

    var keyword: String = ""

    //是否展示推荐的内容
    private var displayRecommendedContent: String = ""

    /**
     * Empty for a normal search; "1" once the recommended fallback has been requested. Both search
     * events reset it to empty.
     */
    private var recommendStatus: String = ""

    override fun getLayoutId(): Int = R.layout.base_list_fragment

    override fun initView(view: View) {
    }

    override fun onLazyLoad(view: View, savedInstanceState: Bundle?) {
        initViews(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keys match those written by newInstance.
        arguments?.let {
            questionId = it.getString("id")
            keyword = it.getString("keyword")
            displayRecommendedContent = it.getString("displayRecommendedContent")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Paired with unregisterBus in onDestroy, so the handlers below stay subscribed from here
        // until the fragment is destroyed.
        registerBus()

        /* 初始化数据 */
        if (activity is QuestionListActivity) {
            // A QuestionListActivity host supplies the keyword, replacing the one from the
            // arguments.
            keyword = (activity as QuestionListActivity).searchKeyword

        } else if (activity is CommunitySearchActivity) {

        }
    }

    override fun loadData() {
        try {
            // The tag passed here is the one onEvent(QuestionsEvent) compares against; an
            // exception thrown while issuing the request is only logged.
            QuestionApi.getQuestions(
                page,
                pageSize,
                keyword,
                questionId,
                "question_list_fragment_${questionId}",
                recommendStatus
            )
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }


    override fun initAdapter() {
        // A row click opens QuestionDetailActivity with the question id and the author's userId
        // under "questionLZId".
        adapter = QuestionsAdapter(activity!!, dataList!!) { question, position ->
            startIntentFromFragment(
                activity!!, Intent(activity!!, QuestionDetailActivity::class.java).putExtra(
                    "id",
                    question.id
                ).putExtra("questionLZId", question.userId)
            )
        }
    }

    val questionsAdapter: QuestionsAdapter?
        get() {
            return adapter as QuestionsAdapter?
        }

    override fun onDestroy() {
        super.onDestroy()

        unregisterBus()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: QuestionsEvent) {

        val searchKeyword = event.questions

        // Events with null questions or another fragment's tag are dropped.
        if (searchKeyword != null && event.action == "question_list_fragment_${questionId}") {

            dataList = event.questions
            // The event's page value is stored as totalCount, and the fallback check below treats
            // 0 as an empty result.
            totalCount = event.page

            // Example: displayRecommendedContent "1", first page, recommendStatus "" and
            // totalCount 0 clears the keyword, sets recommendStatus to "1" and reloads. The reply
            // now has recommendStatus "1", so it falls through to showData instead of reloading
            // again.
            if (displayRecommendedContent == "1" && recommendStatus == "" && page == 1 && totalCount == 0) {
                keyword = ""
                recommendStatus = "1"
                page = 1

                loadData()

            } else {
                showData()

                if (recommendStatus == "1") {

                    // The tips view is created only once; the pull-to-refresh layout is then
                    // placed below R.id.recommend_content_tips. Later recommended results only
                    // make the existing view visible.
                    if ((displayRecommendedContent == "1" && recommendStatus == "1") && recommendTipsView == null && view != null) {

                        recommendTipsView = DringUtil.showRecommendTips(
                            activity!!,
                            base_layout
                        )

                        var ptr = ptr_frame_layout
                        val lp = ptr.layoutParams as RelativeLayout.LayoutParams

                        lp.addRule(RelativeLayout.BELOW, R.id.recommend_content_tips)

                        ptr.layoutParams = lp
                    } else {
                        recommendTipsView?.visibility = View.VISIBLE
                    }

                } else {

                    // Normal search results hide any tips view left from an earlier recommended
                    // load.
                    if (recommendTipsView != null && recommendTipsView?.visibility == View.VISIBLE) {
                        recommendTipsView?.visibility = View.GONE
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: QuestionsRefreshSearchEvent) {
        keyword = event.keyword
        // Clearing recommendStatus lets the empty-result fallback trigger again for the new
        // keyword.
        recommendStatus = ""

        page = 1

        loadData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommunityRefreshSearchEvent) {
        val searchKeyword = event.keyword

        // Unlike QuestionsRefreshSearchEvent, a null or empty keyword here leaves the list
        // unchanged.
        if (!searchKeyword.isNullOrEmpty()) {
            keyword = searchKeyword
            recommendStatus = ""

            page = 1

            loadData()
        }
    }

    /* 将问题显示到列表最顶端 */
    fun addQuestionToTop(item: Question) {
        // Inserts into the adapter's list directly and redraws every row.
        adapter!!.list.add(0, item)
        adapter!!.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DrEvent) {

        val methodName = event.name

        // An edited question replaces its old entry and moves to the top; nothing happens if it is
        // not in the list.
        if (methodName == DrAction.editQuestion) { // 刷新问题

            val question = event.data as Question

            val data = adapter?.list!!

            val position = data.indexOfFirst {
                question.id == it.id
            }

            if (position != -1) {
                data.removeAt(position) // 删除该问题

                data.add(0, question)

                adapter!!.notifyDataSetChanged()
            }

        } else if (methodName == DrAction.deleteQuestion) { // 删除问题

            val data = adapter?.list

            val pos = data!!.indexOfFirst {
                event.key == it.id
            }

            if (pos != -1) {

                data.removeAt(pos)

                // The range change after notifyItemRemoved makes rows after the removed one rebind
                // with their new positions.
                adapter!!.notifyItemRemoved(pos)

                adapter!!.notifyItemRangeChanged(pos, data.size)
            }

        } else if (methodName == DrAction.readQuestionDetail) { //阅读问题详情

            val data = adapter?.list

            val pos = data!!.indexOfFirst {
                event.key == it.id
            }

            if (pos != -1) {
                // For this action, event.data holds the view count and event.payload holds the
                // comment count, both as strings.
                data[pos].scanNum = event.data as String
                data[pos].commentNum = event.payload as String

                adapter!!.notifyItemChanged(pos)
            }

        } else if (methodName == DrAction.changeQuestionCollect) { // 收藏问题

            val data = adapter?.list

            val pos = data!!.indexOfFirst {
                event.key == it.id
            }

            if (pos != -1) {
                // Both the collect flag and the collect count come from the same PostInfoBean in
                // event.data.
                data[pos].isCollect = (event.data as PostInfoBean).isCollect
                data[pos].favouriteNum = (event.data as PostInfoBean).collectNum

                adapter!!.notifyItemChanged(pos)
            }

        } else if (methodName == DrAction.changeQuestionPraise) { // 点赞

            val data = adapter?.list

            val pos = data!!.indexOfFirst {
                event.key == it.id
            }

            if (pos != -1) {
                // Both the praise flag and the praise count come from the same PostInfoBean in
                // event.data.
                data[pos].isPraise = (event.data as PostInfoBean).isPraise
                data[pos].praiseNum = (event.data as PostInfoBean).praiseNum

                adapter!!.notifyItemChanged(pos)
            }
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }



    companion object {
        /**
         * The default empty displayRecommendedContent disables the recommended fallback, which
         * runs only when the value is "1".
         */
        fun newInstance(id: String, keyword: String, displayRecommendedContent: String = ""): QuestListFragment {
            val fragment = QuestListFragment()
            val args = Bundle()
            args.putString("id", id)
            args.putString("keyword", keyword)
            args.putString("displayRecommendedContent", displayRecommendedContent)
            fragment.arguments = args
            return fragment
        }
    }
}
