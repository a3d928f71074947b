/*
 * Lets the user pick interest topics from a three-column grid loaded through the BaseListActivity
 * paging flow. loadData asks QuestionApi for a page tagged with pageTag, and onEvent takes the
 * matching HotTopicListEvent as the new data. A toolbar button selects all topics, and the enter
 * button stores the chosen topic keys as one comma-separated string before opening MainActivity.
 * Guests also see register and login buttons, while logged-in users have the bottom bar hidden.
 */
package com.elmetro.ring.activity.question

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.event.HotTopicListEvent
import com.elmetro.ring.activity.main.LoginActivity
import com.elmetro.ring.activity.main.MainActivity
import com.elmetro.ring.activity.main.RegisterActivity
import com.elmetro.ring.activity.main.base.BaseListActivity
import com.elmetro.ring.activity.topic.adapter.InterestSelectAdapter
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.activity_interest_select.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor
import org.jetbrains.anko.toast

/**
 * 话题兴趣选择列表页
 */
class InterestSelectActivity : BaseListActivity<Topic>() {

    /**
     * Sent with each list request and expected back as the event's action; a reply with another
     * action is handled as a failed load.
     */
    var pageTag = "question_interest_list_page"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interest_select)
        initToolbar("选择你感兴趣的话题")
        showRight("全选")
        initList()
        regEventBus()
        setupButtons()
    }

    override fun initLayoutManager() {
        layoutManager = GridLayoutManager(context, 3)
        recyclerView!!.isFocusable = false
    }

    override fun initAdapter() {
        // dataList must already exist when this runs; the listener below switches the enter button
        // between its idle and pressed look as the selection becomes empty or non-empty.
        adapter = InterestSelectAdapter(this, dataList!!)
        adapter!!.onAttachedToRecyclerView(recyclerView!!)
        selectAdapter.setListener(object : InterestSelectAdapter.OnSelectListener {
            override fun onSelectionChanged() {
                if (selectAdapter.getSelectedTopics().size == 0) {
                    tv_enter.textColor = resources.getColor(R.color.topic_tag_text_color)
                    tv_enter.backgroundDrawable = resources.getDrawable(R.drawable.btn_topic_tag)
                } else {
                    tv_enter.textColor = resources.getColor(R.color.white)
                    tv_enter.backgroundDrawable =
                            resources.getDrawable(R.drawable.btn_topic_tag_press)
                }
            }
        })
    }

    fun setupButtons() {
        // Logged-in users have the bottom bar hidden; guests get register and login buttons whose
        // intents carry from_interest_select set to true.
        if (UserUtil.isLoggedIn()) {
            bottom_layout.visibility = View.INVISIBLE
            bottom_layout.backgroundColor = resources.getColor(R.color.white)
        } else {
            tv_to_reg.bindNoDoubleClickListener {
                startUI(Intent(context, RegisterActivity::class.java).putExtra(
                        "from_interest_select", true))
            }
            tv_to_login.bindNoDoubleClickListener {
                startUI(Intent(context, LoginActivity::class.java).putExtra(
                        "from_interest_select", true))
            }
        }
        tv_enter.bindNoDoubleClickListener {
            // Entering needs at least one selected topic; otherwise only a toast is shown.
            if (selectAdapter.getSelectedTopics().size == 0) {
                toast("请选择最少一项话题")
            } else {
                val jsonArray = StringBuilder()
                // Each selected entry's key is written followed by a comma, and the last comma is
                // then cut off. For example, keys 3 and 8 give "3,8," and then "3,8". The
                // non-empty check above keeps the substring end from going below zero.
                for ((key, _) in selectAdapter.getSelectedTopics()) {
                    jsonArray.append(key).append(",")
                }
                val result = jsonArray.substring(0, jsonArray.length - 1)
                // The joined keys are saved under interestSelect, then MainActivity is started and
                // this screen is closed.
                AppUtil.saveString("interestSelect", result)
                startUI(Intent(this, MainActivity::class.java))
                back()
            }
        }

        tv_right?.bindNoDoubleClickListener {
            selectAdapter.selectAll()
        }
    }

    /**
     * Casts the base adapter on every read, so it works only after initAdapter has set an
     * InterestSelectAdapter.
     */
    val selectAdapter: InterestSelectAdapter
        get() = adapter as InterestSelectAdapter

    override fun loadData() {
        // The reply arrives as a HotTopicListEvent, handled in onEvent.
        QuestionApi.getInterestList(pageNumber, pageSize, pageTag)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: HotTopicListEvent) {
        if (event.topics == null || pageTag != event.action) {
            onLoadFailed2()
            return
        }
        // The received topics replace dataList as a new mutable list, and event.position is stored
        // as totalCount before onDataLoaded tells the base class that the load has finished.
        dataList = event.topics.toMutableList()
        totalCount = event.position
        onDataLoaded()
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegEventBus()
    }
}
