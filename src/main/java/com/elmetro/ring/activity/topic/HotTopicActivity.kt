/*
 * Shows a paged list of hot topics. loadData asks CommunityApi for a page of 10 under the tag
 * "hot_topic_list_page". Results arrive as a HotTopicListEvent on the main thread and pass to
 * onDataLoaded. The activity is registered with EventBus in onCreate and unregistered in
 * onDestroy. Tapping a topic opens TopicDetailActivity with request code 10. The returned scanNum
 * is then written back into the matching row.
 */
package com.elmetro.ring.activity.topic

import android.content.Intent
import android.os.Bundle
import com.elmetro.manager.activity.order.adapter.HotTopicAdapter
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.event.HotTopicListEvent
import com.elmetro.ring.activity.main.base.BaseListActivity
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.Topic
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HotTopicActivity : BaseListActivity<Topic>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_list)
        EventBus.getDefault().register(this)
        initToolbar("热门话题")
        initList()

    }

    override fun initAdapter() {
        adapter = HotTopicAdapter(
            this,
            dataList!!
        ) { model, position ->
            startUIForResult(
                Intent(this, TopicDetailActivity::class.java)
                    .putExtra("topicId", model.topicId)
                    .putExtra("position", position), 10
            )
        }
    }

    fun getHotTopicAdapter(): HotTopicAdapter {
        return adapter as HotTopicAdapter
    }

    override fun showEmptyView() {
        super.showEmptyView()
    }

    override fun loadData() {
        try {
            CommunityApi.getHotTopicList(pageNumber, 10, "hot_topic_list_page")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: HotTopicListEvent) {
        // The action must equal the tag sent in loadData, so list events meant for other screens
        // are ignored.
        if (event.topics != null && "hot_topic_list_page" == event.action) {
            dataList = event.topics.toMutableList()
            // The event's position field carries the total item count used for paging.
            totalCount = event.position
            onDataLoaded()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both extras are needed because the detail screen echoes them back to identify which row
        // to update.
        if (requestCode == 10 && data != null && data.hasExtra("position") && data.hasExtra("topicId")) {
            val position = data.getIntExtra("position", -1)
            val topicId = data.getStringExtra("topicId")
            // The topicId check confirms the row at that position is still the same topic before
            // its scanNum is overwritten.
            if (position >= 0 && getHotTopicAdapter().getItemAt(position).topicId == topicId && data.hasExtra(
                    "scanNum"
                )
            ) {
                val model = getHotTopicAdapter().getItemAt(position)
                val scanNum = data.getStringExtra("scanNum")
                model.scanNum = scanNum
                getHotTopicAdapter().notifyItemChanged(position)
            }
        }
    }

}
