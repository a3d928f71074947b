/*
 * Shows a paged list of the topics attached to one question on top of BaseListActivity. onCreate
 * reads the question id from the intent before initToolbar and initList. loadData asks QuestionApi
 * for the current page of that question's topics; on success it replaces dataList and totalCount
 * and then calls onDataLoaded, and on error it calls onLoadFailed2.
 */
package com.elmetro.ring.activity.question

import android.os.Bundle
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseListActivity
import com.elmetro.ring.activity.question.adapter.QuestionTopicsAdapter
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.CallbackListener

class QuestionTopicsActivity : BaseListActivity<Topic>() {
    /**
     * Stays empty when the intent has no questionId extra, and that empty id is then sent with the
     * request.
     */
    private var questionId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_list)

        if (intent != null && intent.hasExtra("questionId")) {
            questionId = intent.getStringExtra("questionId")
        }

        initToolbar("问题的话题")
        initList()
    }

    override fun initAdapter() {
        // dataList must be non-null by the time initAdapter runs, or the !! throws.
        adapter = QuestionTopicsAdapter(this, dataList!!) { model, position ->
            // item clicks are not handled on this screen
        }
        showDivider = true
    }

    val hotTopicAdapter: QuestionTopicsAdapter
        get() = adapter as QuestionTopicsAdapter

    override fun showEmptyView() {
        super.showEmptyView()
    }

    override fun loadData() {
        try {
            QuestionApi.getQuestionTopics(pageNumber, pageSize, questionId, object: CallbackListener {
                override fun onSuccess(data: Any?, total: String?) {
                    // Each successful response replaces dataList rather than appending to it, and
                    // the unchecked cast assumes the callback delivers an ArrayList of Topic.
                    dataList = data as ArrayList<Topic>
                    totalCount = total!!.toInt()

                    onDataLoaded()
                }

                override fun onError(msg: String?, errorCode: Int) {
                    onLoadFailed2()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
