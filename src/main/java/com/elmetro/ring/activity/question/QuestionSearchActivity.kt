/*
 * Lets the user choose topics for a question, using two lists built from TopicSearchAdapter: the
 * current selection (mode "0") and search results (mode "1"). Tapping a row moves its topic from
 * one list to the other. Typing, pull-to-refresh and scrolling to the end each set page and
 * keyword and call requestTopics. QuestionApi delivers the results later as a
 * CommunitySearchTopicEvent on the main thread, and onEvent hands them to onSearchLoaded. The next
 * button passes the selection on according to the fromWhere extra.
 */
package com.elmetro.ring.activity.question

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.event.CommunitySearchTopicEvent
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.question.adapter.TopicSearchAdapter
import com.elmetro.ring.activity.question.tool.QuestionAction
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.bindNoDoubleClickListener
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import kotlinx.android.synthetic.main.activity_question_search.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.toast

class QuestionSearchActivity : BaseActivity() {

    /**
     * Starts empty and is filled from the topicList extra, then given to selectedAdapter.
     */
    var selectedTopics: MutableList<Topic>? = null
    var selectedAdapter: TopicSearchAdapter? = null

    /**
     * Holds only the page from the latest event; onSearchLoaded appends it to searchAdapter's
     * list.
     */
    var searchResults: List<Topic>? = null
    var searchAdapter: TopicSearchAdapter? = null
    /**
     * Copied from the event's position field and treated as the total number of matches when
     * deciding whether another page exists.
     */
    var totalCount: Int = 0
    /**
     * One-based page number: refresh and every keyword change reset it to 1, and loadMore
     * increments it.
     */
    var page = 1
    /**
     * True while a non-empty keyword is in use, so clearing the text reloads the unfiltered list
     * once rather than on every later empty edit.
     */
    var searching = false
    var fromWhere = ""
    var maxSelectCount = 6
    var mgrId: String = ""
    var topicList = arrayListOf<Topic>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_search)
        initUI()
    }

    fun initUI() {
        this.regEventBus()
        this.selectedTopics = mutableListOf()

        // Topics passed in by the caller appear as already selected.
        if (this.intent != null && this.intent.hasExtra("topicList")) {
            topicList = this.intent.getParcelableArrayListExtra("topicList")
            selectedTopics!!.addAll(topicList)
        }

        if(intent.hasExtra("fromWhere")){
            fromWhere = intent.getStringExtra("fromWhere")
        }

        if(intent.hasExtra("mgrId")){
            mgrId = intent.getStringExtra("mgrId")
        }

        recycler_view1.setHasFixedSize(true)
        val linearLayoutManager1 = AppUtil.createVerticalLayoutManager(this)
        recycler_view1.layoutManager = linearLayoutManager1
        selectedAdapter = TopicSearchAdapter(this@QuestionSearchActivity, selectedTopics!!)
        selectedAdapter!!.selectMode = "0"
        recycler_view1.adapter = selectedAdapter

        recycler_view2.setHasFixedSize(true)
        val linearLayoutManager2 = AppUtil.createVerticalLayoutManager(this)
        recycler_view2.layoutManager = linearLayoutManager2
        searchAdapter = TopicSearchAdapter(this@QuestionSearchActivity, ArrayList())
        searchAdapter!!.selectMode = "1"
        recycler_view2.adapter = searchAdapter

        // Deselecting removes the topic from the selection and appends it to the end of the
        // results.
        selectedAdapter!!.listener = object : TopicSearchAdapter.OnAdapterListener {
            override fun onTopicSelected(topic: Topic, position: Int) {

            }

            override fun onTopicDeselected(topic: Topic, position: Int) {
                selectedAdapter!!.list.removeAt(position)
                selectedAdapter!!.notifyDataSetChanged()

                searchAdapter!!.list.add(topic)
                searchAdapter!!.notifyDataSetChanged()
            }
        }

        searchAdapter!!.listener = object : TopicSearchAdapter.OnAdapterListener {
            override fun onTopicSelected(topic: Topic, position: Int) {
                // The limit of 6 is checked before the duplicate test, so a full selection rejects
                // every tap.
                if (selectedAdapter!!.list.size >= 6) {
                    toast("最多允许选择6项哦")
                    return
                }
                if (!containsTopic(topic)) {
                    selectedAdapter!!.list.add(topic)
                    selectedAdapter!!.notifyDataSetChanged()
                    AppUtil.showToastObject("已添加" + topic.topicTitle)
                }
                // The tapped row leaves the results even when it was a duplicate and was not
                // added, so duplicates simply disappear.
                searchAdapter!!.list.removeAt(position)
                searchAdapter!!.notifyDataSetChanged()
            }

            override fun onTopicDeselected(topic: Topic, position: Int) {

            }

            // Linear scan by topicId; it shows a toast itself when it finds a match.
            fun containsTopic(topic: Topic): Boolean {
                for (tp in selectedAdapter!!.list) {
                    if (tp.topicId == topic.topicId) {
                        AppUtil.showToastOnMainThread("此话题已添加")
                        return true
                    }
                }
                return false
            }

        }


        // Pull-to-refresh reloads page 1 with the current keyword.
        ptr_frame_layout.setPtrHandler(object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                refresh()
            }
        })

        et_search.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                // strip leading and trailing whitespace/control characters
                val str = editable.toString()
                // Skips characters at or below space from the front, then from the back. For
                // example "  ab \n" gives start 2 and end 3, so the result is "ab". All-blank text
                // leaves start at end + 1, and subSequence then returns an empty string.
                var start = 0
                var end = str.length - 1
                var noSpace = false
                while (start <= end) {
                    val c = if (!noSpace) str[start] else str[end]
                    if (!noSpace) {
                        if (c.toInt() > ' '.toInt()) {
                            noSpace = true
                        } else {
                            start++
                        }
                    } else {
                        if (c.toInt() > ' '.toInt()) {
                            break
                        }
                        end--
                    }
                }
                val result = str.subSequence(start, end + 1).toString()

                // Each edit that leaves non-empty text sends a new page-1 request.
                if (result.length > 0) {
                    searching = true
                    page = 1
                    keyword = result
                    requestTopics()
                } else {
                    if (searching) {
                        page = 1
                        keyword = ""
                        searching = false
                        requestTopics()
                    }

                    searching = false
                }

            }
        })

        // Hides the keyboard on any touch; returning false lets the scroll view still handle the
        // gesture.
        smooth_scroll_view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                InputTool.hideSoftInput(context, this@QuestionSearchActivity.currentFocus?.windowToken)
                return false
            }
        })

        smooth_scroll_view.setOnScrollMoreListener {
            loadMore()
        }

        tv_cancel.bindNoDoubleClickListener {
            back()
        }

        tv_next.bindNoDoubleClickListener {
            // At least one topic must be chosen.
            if (selectedAdapter!!.list.size > 0) {
                if(fromWhere == "QuestionListActivity"){
                    // Each branch passes an ArrayList copy of the adapter's list, so later changes
                    // to the adapter do not reach the receiver.
                    startUI(Intent(this@QuestionSearchActivity,QuestionAskActivity::class.java)
                            .putParcelableArrayListExtra("topicList",ArrayList(selectedAdapter!!.list)))
                    back()
                }else if(fromWhere == "MainActivity"){
                    // This branch also forwards the mgrId received from the caller.
                    startUI(Intent(this@QuestionSearchActivity,QuestionAskActivity::class.java).
                            putParcelableArrayListExtra("topicList", ArrayList(selectedAdapter!!.list)).
                            putExtra("mgrId",mgrId))
                    back()
                }else{
                    // Any other caller gets the selection back as an activity result instead of a
                    // new screen.
                    setResult(Activity.RESULT_OK,Intent().putParcelableArrayListExtra("topicList", ArrayList(selectedAdapter!!.list)))
                    back()
                }
            } else {
                AppUtil.showToastObject("请至少选择一个话题")
            }
        }

        // Starts the first load after 100 ms. autoRefresh fires onRefreshBegin, which calls
        // refresh with an empty keyword.
        ptr_frame_layout.postDelayed({ ptr_frame_layout.autoRefresh(true) }, 100)
    }

    private fun refresh() {
        page = 1
        requestTopics()
    }

    // requests the next page when more results exist and no request is pending
    fun loadMore() {
        // showFooter means more pages exist, and loadMoreEnabled serves as an in-flight flag. It
        // is set here and cleared in onSearchLoaded, so repeated scroll callbacks send only one
        // request.
        if (searchAdapter!!.showFooter && !searchAdapter!!.loadMoreEnabled) {
            searchAdapter!!.loadMoreEnabled = true
            page++
            requestTopics()
        }
    }


    fun requestTopics() {
        // Always requests pages of 10 items; onSearchLoaded's page test assumes the same size.
        QuestionApi.searchTopic(page, 10, keyword, QuestionAction.searchTopic)
    }


    override fun onDestroy() {
        super.onDestroy()
        unRegEventBus()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommunitySearchTopicEvent) {
        // Only events that carry topics and match this action are applied; any other event just
        // stops the refresh spinner.
        if (event.topics != null && QuestionAction.searchTopic == event.action) {
            searchResults = event.topics
            totalCount = event.position
            onSearchLoaded()
        } else {
            ptr_frame_layout.refreshComplete()
        }
    }

    var keyword: String = ""

    var pageSize = 10

    /**
     * Page 1 replaces the results and later pages append to them.
     */
    fun onSearchLoaded() {
        if (page == 1) {
            searchAdapter?.clearItemsIfAny()
        }
        selectedAdapter!!.loadMoreEnabled = false
        searchAdapter!!.list.addAll(searchResults!!)
        searchAdapter!!.notifyDataSetChanged()
        // With totalCount 25, page 1 gives 10 < 25 and page 2 gives 20 < 25, so the footer stays;
        // page 3 gives 30 < 25, which hides it.
        searchAdapter!!.showFooter = page * 10 < totalCount
        searchAdapter!!.loadMoreEnabled = false
        // The spinner is stopped only for page 1, the page that pull-to-refresh requests.
        if (page == 1) {
            ptr_frame_layout.refreshComplete()
        }
    }
}
