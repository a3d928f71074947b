/*
 * Lets the user pick a topic from a searchable, paged list and returns it to the caller. Typing or
 * cancelling resets pageNumber to 1, sets keyword and calls loadData. loadData requests a page of
 * 10 tagged with searchResultTag. The matching CommunitySearchTopicEvent fills dataList and
 * totalCount, then the overridden onDataLoaded replaces or appends rows. Choosing a topic, or
 * clearing the choice, sets RESULT_OK with a "topic" extra and closes the screen.
 */
package com.elmetro.ring.activity.topic

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.event.CommunitySearchTopicEvent
import com.elmetro.ring.activity.main.base.BaseListActivity
import com.elmetro.ring.activity.topic.adapter.TopicSelectAdapter
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.activity_topic_select.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TopicSelectActivity : BaseListActivity<Topic>() {
    /**
     * Sent with every search and matched in onEvent; changing one side alone drops all results.
     */
    var searchResultTag = "topic_select_activity_search_topic_result"
    /**
     * True while a non-empty keyword is active; lets afterTextChanged tell a just-cleared search
     * from an already empty field.
     */
    private var searching: Boolean = false
    /**
     * Current search term passed to loadData; reset to empty when the field is cleared.
     */
    var keyword: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_topic_select)

        initList()

        EventBus.getDefault().register(this)
    }

    fun setSearching(searching: Boolean) {
        this.searching = searching
    }

    fun isSearching(): Boolean {
        return searching
    }

    override fun initAdapter() {
        adapter = TopicSelectAdapter(
            this,
            dataList!!
        )
        adapter!!.headerCount = 2
        getSelectAdapter().clickListener = (object : TopicSelectAdapter.OnAdapterClickListener {
            // Clearing returns an empty Topic, so the caller still gets RESULT_OK rather than a
            // cancel.
            override fun onClear() {
                val intent = Intent()
                intent.putExtra("topic", Topic())
                setResult(Activity.RESULT_OK, intent)
                back()
            }

            override fun onTopicClick(topic: Topic) {
                val intent = Intent()
                intent.putExtra("topic", topic)
                setResult(Activity.RESULT_OK, intent)
                back()
            }
        })
        // With text present, cancel resets to page 1 with no keyword and hides the keyboard;
        // otherwise it closes the screen. setText("") also fires the text watcher below.
        tv_cancel!!.bindNoDoubleClickListener {
            val keyword: String = et_search.text.toString()
            if (keyword.trim().isNotEmpty()) {
                et_search.setText("")
                pageNumber = 1
                this.keyword = ""
                loadData()
                InputTool.hideSoftInput(
                    context,
                    currentFocus?.windowToken
                )
            } else {
                back()
            }
        }
        et_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {

            }

            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {
                // Trims characters up to space, so "  cat " becomes "cat"; any non-empty term
                // restarts paging at page 1.
                val keyword = editable.toString().trim { it <= ' ' }
                if (keyword.isNotEmpty()) {
                    searching = true
                    pageNumber = 1
                    this@TopicSelectActivity.keyword = keyword
                    loadData()
                } else if (isSearching()) {
                    pageNumber = 1
                    this@TopicSelectActivity.keyword = ""
                    searching = false
                    loadData()
                    searching = false
                } else {
                    searching = false
                }
            }
        })
        recyclerView!!.setOnTouchListener { view, motionEvent ->
            //触摸外面，隐藏键盘
            InputTool.hideSoftInput(
                context,
                currentFocus?.windowToken
            )
            // Returning false leaves the touch to the list, so scrolling and clicks still work.
            false
        }
    }
    fun getSelectAdapter(): TopicSelectAdapter {
        return adapter as TopicSelectAdapter
    }

    override fun loadData() {
        // The page size 10 must match the pageNumber * 10 check in onDataLoaded.
        CommunityApi.searchTopic(
            pageNumber, 10,
            keyword, searchResultTag
        )

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommunitySearchTopicEvent) {
        if (event.topics != null && searchResultTag == event.action) {
            dataList = event.topics.toMutableList()
            totalCount = event.position
            onDataLoaded()
            // A fresh first page scrolls the list back to the top.
            if (pageNumber == 1) {
                recyclerView!!.smoothScrollToPosition(0)
            }
        } else if (searchResultTag == event.action) {
            // An event for this screen without topics is treated as a failed
            // load.
            onLoadFailed2()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    override fun onDataLoaded() {
        // Page 1 replaces existing rows, while later pages append, so page 2 adds to the first
        // ten.
        if (pageNumber == 1) {
            adapter?.clearItemsIfAny()
        }
        getSelectAdapter().tipsVisible = true
        adapter!!.list!!.addAll(dataList!!)
        adapter!!.notifyDataSetChanged()
        if (pageNumber == 1 && autoRefresh) {
            refreshLayout!!
                .refreshComplete()
        }
        // The footer shows while more items remain: page 2 with totalCount 25 gives 20 < 25, true;
        // page 3 gives 30 < 25, false.
        adapter!!.showFooter = pageNumber * 10 < totalCount
        // Load-more is switched off after every load, whatever the footer shows.
        adapter!!.loadMoreEnabled = false
        // The empty view follows the adapter's item count after the new rows are added.
        if (adapter!!.itemCount == 0) {
            showEmptyView()
        } else {
            hideEmptyView()
        }
    }
}
