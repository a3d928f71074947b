/*
 * Shows the love tools in a three-column grid built on BaseListActivity. loadData asks PersonalApi
 * for the current page, and the result arrives as a LoveToolEvent on the main thread. The handler
 * replaces dataList, takes totalCount from the event and calls onDataLoaded. Tapping a tool opens
 * its url in a web page. The subscription made in onCreate is removed in onDestroy.
 */
package com.elmetro.ring.activity.personal

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseListActivity
import com.elmetro.ring.activity.main.base.openWebPage
import com.elmetro.ring.activity.main.event.LoveToolEvent
import com.elmetro.ring.activity.personal.adapter.LoveToolAdapter
import com.elmetro.ring.api.PersonalApi
import com.elmetro.ring.model.Category
import com.elmetro.ring.util.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoveToolActivity : BaseListActivity<Category>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_list)
        EventBus.getDefault().register(this)
        initToolbar("真爱工具")
        initList()
        setBaseLayoutColor(resources.getColor(R.color.white))
    }

    override fun initLayoutManager() {
        // Lays out three tools per row.
        layoutManager = GridLayoutManager(this, 3)
    }

    override fun initAdapter() {
        // dataList must be non-null when the adapter is created. A tap opens the tool's url
        // with its title.
        adapter = LoveToolAdapter(this, dataList!!, { tool: Category, position: Int -> openWebPage(this, tool.title, tool.url)})
    }

    override fun loadData() {
        try {
            // pageNumber and pageSize come from the base list class. Exceptions are logged and not
            // rethrown.
            PersonalApi.getLoveToolList(pageNumber, pageSize)
        } catch (e: Exception) {
            Logger.d(e.getLocalizedMessage())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoveToolEvent) {
        // An event with null categories is ignored, so the current list stays as it is.
        if (event.categories != null) {
            // Each event replaces the whole list instead of appending to it, and totalCount is
            // taken from the event's index.
            dataList = event.categories
            totalCount = event.index
            onDataLoaded()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
