/*
 * Base for activities that show a paged list in a RecyclerView inside a pull-to-refresh frame.
 * initList binds the views, lets the subclass build the adapter, sets the layout manager, padding
 * and divider, and hooks two triggers: pulling down resets to page 1, and reaching the bottom
 * advances the page, both ending in the subclass's loadData. onDataLoaded appends whatever
 * dataList holds, so loadData must fill dataList and totalCount before calling it. onDataLoaded
 * then decides from pageNumber, pageSize and totalCount whether the footer still offers more.
 */
package com.elmetro.ring.activity.main.base

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.RelativeLayout
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.view.DividerItemDecoration
import com.elmetro.ring.view.PtrNormalFrameLayout
import com.elmetro.ring.view.listener.OnRcvScrollListener
import com.dratadex.drz.R
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout

/**
 * Description: RecyclerView基类
 */
@Suppress("UNCHECKED_CAST", "NAME_SHADOWING")
abstract class BaseListActivity<T> : BaseActivity() {
    var baseLayout: RelativeLayout? = null
    var refreshLayout: PtrNormalFrameLayout? = null
    var recyclerView: RecyclerView? = null
    var layoutManager: RecyclerView.LayoutManager? = null
    open var adapter: BaseAdapter<T>? = null
    /**
     * Page buffer whose contents onDataLoaded appends to the adapter; created empty in initList.
     */
    var dataList: MutableList<T>? = null
    /**
     * 1-based page; onRefresh resets it to 1 and onLoadMore increments it before loadData.
     */
    var pageNumber = 1
    var pageSize = 10
    /**
     * Total record count, compared against pageNumber * pageSize to decide whether more pages
     * exist.
     */
    var totalCount = 0
    var showDivider = false
    /**
     * Also decides in onDataLoaded whether refreshComplete is called for page 1.
     */
    var autoRefresh = true //是否在初始化时就自动刷新
    open fun initList() {
        findBaseLayout()
        findRefreshLayout()
        findRecyclerView()

        dataList = ArrayList()
        // initAdapter must assign adapter, since the later steps and setAdapter use it.
        initAdapter()
        recyclerView!!.setItemAnimator(null)
        recyclerView!!.setHasFixedSize(true)
        initLayoutManager()
        resetRecyclerPadding()
        recyclerView!!.setLayoutManager(layoutManager)
        addDividerDecoration()
        recyclerView!!.setOnScrollListener(object : OnRcvScrollListener() {
            override fun onBottomReached() {
                super.onBottomReached()
                // Reaching the bottom only loads when onLoadMore's footer and in-flight checks
                // allow it.
                onLoadMore()
            }
        })
        recyclerView!!.setAdapter(adapter)
        refreshLayout!!.setPtrHandler(object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                onRefresh()
            }
        })
        if (autoRefresh) {
            // After a 100 ms post delay, autoRefresh(true) starts the header and reaches onRefresh
            // through the PtrHandler; without autoRefresh, loadData runs directly for the current
            // pageNumber.
            refreshLayout!!.postDelayed(object : Runnable{
                override fun run() {
                    refreshLayout!!.autoRefresh(true)
                }
            }, 100)
        } else loadData()
    }

    /**
     * BaseLayout控件初始化
     */
    fun findBaseLayout() {
        baseLayout = findViewById(R.id.base_layout) as RelativeLayout
    }

    /**
     * RefreshLayout控件初始化
     */
    fun findRefreshLayout() {
        refreshLayout = findViewById(R.id.refreshLayout) as PtrNormalFrameLayout
    }

    /**
     * RecyclerView控件初始化
     */
    fun findRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView) as RecyclerView
    }

    /**
     * 设置RecyclerView的LayoutManager
     */
    open fun initLayoutManager() {
        layoutManager = LinearLayoutManager(this)
        (layoutManager as LinearLayoutManager).setOrientation(LinearLayoutManager.VERTICAL)
    }

    /**
     * 加入分割线
     */
    fun addDividerDecoration() {
        // Dividers are added only when showDivider was set before initList and the manager is
        // linear; the divider follows its orientation.
        if (showDivider && layoutManager is LinearLayoutManager) {
            val layoutManager = layoutManager as LinearLayoutManager
            val orientation = layoutManager.getOrientation()
            val color = resources.getColor(com.elmetro.ring.R.color.line_color)
            recyclerView!!.addItemDecoration(DividerItemDecoration(orientation, color))
        }
    }

    abstract fun initAdapter()

    abstract fun loadData()

    /**
     * 监听RecyclerView滑动与偏移值的回调
     *
     * @param offset 偏移值
     */
    open fun onPullOffsetChanged(offset: Int) {

    }

    /**
     * 设置整体背景颜色
     *
     * @param color 颜色
     */
    open fun setBaseLayoutColor(color: Int) {
        baseLayout!!.setBackgroundColor(color)
    }

    /**
     * 重置RecyclerView的Padding
     */
    open fun resetRecyclerPadding() {
        recyclerView!!.setPadding(0, 0, 0, 0)
    }

    /**
     * 下拉刷新
     */
    open fun onRefresh() {
        pageNumber = 1
        loadData()
    }

    /**
     * 自动加载数据 并刷新recyclerview防止空白
     */
    open fun reloadData() {
        // Clears the shown items, then triggers the same delayed auto-refresh as initList, which
        // reloads page 1.
        adapter!!.clearItemsIfAny()
        refreshLayout!!.postDelayed(object : Runnable{
            override fun run() {
                refreshLayout!!.autoRefresh(true)
            }
        }, 100)
    }

    /**
     * 上拉加载更多
     */
    open fun onLoadMore() {
        val adapter = adapter!!
        // isLoadMoreEnabled acts as an in-flight flag: it is set here before loadData and cleared
        // in onDataLoaded, so repeated bottom events during one load do not request the next page
        // twice.
        if (adapter.isShowFooter) {    //显示加载更多
            if (!adapter.isLoadMoreEnabled) {   //判断是否抓取更多
                adapter.isLoadMoreEnabled = true
                pageNumber++
                loadData()
            }
        }
    }

    /**
     * 数据加载完成
     */
    open fun onDataLoaded() {
        // Page 1 replaces the list; later pages are appended to it.
        if (pageNumber == 1) {
			adapter?.clearItemsIfAny()
        }
        val adapter = adapter!!
        adapter.appendData(dataList!!)
        // With autoRefresh off, page 1 does not call refreshComplete here.
        if (pageNumber == 1 && autoRefresh) {
            refreshLayout!!.refreshComplete()
        }
        // Example with pageSize 10 and totalCount 25: page 2 gives 20 < 25, so the footer shows;
        // page 3 gives 30 >= 25, so it hides.
        adapter.isShowFooter = !(pageNumber * pageSize >= totalCount)  //判断是否还有记录，否则不显示加载更多
        adapter.isLoadMoreEnabled = false //是否抓取更多

        // Decided from the adapter's item count after this page was appended.
        if (adapter.itemCount == 0) {
            showEmptyView()
        } else {
            hideEmptyView()
        }
    }

    /**
     * 数据加载失败
     *
     */

    open fun onLoadFailed2() {
        // Only a failure on page 1 stops the refresh header.
        if (pageNumber == 1) {
            refreshLayout!!.refreshComplete()
        }
    }

    /**
     * Called by onDataLoaded when the adapter ends up empty; this hook and hideEmptyView do
     * nothing by default.
     */
    open fun showEmptyView() {

    }

    open fun hideEmptyView() {

    }
}
