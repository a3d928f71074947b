/*
 * Gives the same paged pull-to-refresh list behaviour on top of MyLazyFragment instead of a plain
 * Fragment. Subclasses create the adapter in initAdapter and fetch in loadData. They fill dataList
 * and totalCount and then call showData, or stopRefresh when nothing is shown. A pull resets page
 * to 1, and reaching the bottom advances page, while the adapter's isLoadMoreEnabled flag blocks
 * overlapping page loads until showData resets it. Its view cache overrides the MyLazyFragment
 * hooks and is emptied when the view is destroyed.
 */
package com.elmetro.ring.activity.main.base

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout

import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.activity.question.fragment.MyLazyFragment
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.view.DividerItemDecoration
import com.elmetro.ring.view.PtrNormalFrameLayout
import com.elmetro.ring.view.listener.OnRcvScrollListener
import com.dratadex.drz.R

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout

import org.greenrobot.eventbus.EventBus

/**
 * Same paged-list base on MyLazyFragment. The view passed to initViews must contain base_layout,
 * ptr_frame_layout and recyclerView.
 */
abstract class BaseListLazyFragment<T> : MyLazyFragment() {
    var rootView: View? = null
    var baseLayout: RelativeLayout? = null
    var refreshLayout: PtrNormalFrameLayout? = null
    var recyclerView: RecyclerView? = null
    var layoutManager: RecyclerView.LayoutManager? = null
    var adapter: BaseAdapter<T>? = null
    /**
     * Holds only the latest fetched page, because showData appends it whole to the adapter.
     */
    var dataList: List<T>? = null//数据
    /**
     * Page 1 is treated as a fresh load that replaces the adapter contents.
     */
    var page: Int = 1//页码
    var pageSize = 10//页容量
    /**
     * Set by loadData before showData, which uses it to decide whether to keep the load-more
     * footer.
     */
    var totalCount: Int = 0//总条数

    var hasDivider = false//是否使用分割线
    var isAutoRefresh = true//自动使用下拉刷新，默认使用

    abstract fun initAdapter()

    abstract fun loadData()

    /**
     * Call once the layout is inflated; the layout manager is built before addDivider because that
     * method reads its orientation. The adapter created by initAdapter is required to be non-null,
     * since it is later used with !!.
     */
    fun initViews(mView: View) {
        rootView = mView

        //根布局
        findBaseLayout()

        //下拉刷新
        findRefreshLayout()

        //RecyclerView
        findRecyclerView()

        dataList = ArrayList()
        initAdapter()

        //关闭item动画
        recyclerView!!.itemAnimator = null
        //设置固定大小
        recyclerView!!.setHasFixedSize(true)

        initLayoutManager()

        resetPadding()

        recyclerView!!.layoutManager = layoutManager

        addDivider()

        //上拉加载
        recyclerView!!.setOnScrollListener(object : OnRcvScrollListener() {
            override fun onBottomReached() {
                super.onBottomReached()
                loadMore()
            }
        })
        recyclerView!!.adapter = adapter

        //设置下拉刷新
        refreshLayout!!.setPtrHandler(object : PtrDefaultHandler() {
            // Handles both user pulls and the delayed autoRefresh from initViews, so with
            // isAutoRefresh the first page is requested through onPullRefresh.
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                onPullRefresh()
            }
        })

        //自动刷新时延迟触发下拉刷新，否则直接加载数据
        if (isAutoRefresh) refreshLayout!!.postDelayed({ refreshLayout!!.autoRefresh(true) }, 100)
        else loadData()
    }

    /**
     * 根布局
     */
    fun findBaseLayout() {
        baseLayout = rootView!!.findViewById(R.id.base_layout)
    }

    /**
     * 下拉刷新
     */
    fun findRefreshLayout() {
        refreshLayout = rootView!!.findViewById(R.id.ptr_frame_layout)
    }

    /**
     * 内容区的RecyclerView
     */
    fun findRecyclerView() {
        recyclerView = rootView!!.findViewById(R.id.recyclerView)
    }

    /**
     * LayoutManager，默认是竖着的LinearLayout
     * 可重写
     */
    open fun initLayoutManager() {
        layoutManager = LinearLayoutManager(context)
        (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.VERTICAL
    }

    /**
     * 需要分割线才进行添加
     */
    fun addDivider() {
        // Any LinearLayoutManager subclass, GridLayoutManager included, gets the divider; other
        // managers get none.
        if (hasDivider && layoutManager is LinearLayoutManager) {
            val orientation = (layoutManager as LinearLayoutManager).orientation
            val color = resources.getColor(com.elmetro.ring.R.color.line_color)
            recyclerView!!.addItemDecoration(DividerItemDecoration(orientation, color))
        }
    }

    /**
     * 供子类重写，默认空实现
     */
    open fun onPageChanged(previousPage: Int) {}

    /**
     * 需要重新设置背景的在调用
     */
    open fun setBaseBackground(resId: Int) {
        baseLayout!!.setBackgroundResource(resId)
    }

    /**
     * 重置padding
     */
    open fun resetPadding() {
        recyclerView!!.setPadding(0, 0, 0, 0)
    }

    /**
     * 下拉刷新
     */
    open fun onPullRefresh() {
        // Going back to page 1 first makes showData wipe the current items and stop the header
        // when this response arrives.
        page = 1
        loadData()
    }

    /**
     * 上拉加载
     */
    open fun loadMore() {
        // Loads only while the footer says more pages exist and no page request is pending, so a
        // burst of bottom-reached events advances page once.
        if (adapter!!.isShowFooter && !adapter!!.isLoadMoreEnabled) {
            adapter!!.isLoadMoreEnabled = true
            page++
            loadData()
        }
    }

    /**
     * 显示数据
     */
    open fun showData() {
        if (page == 1) adapter?.clearItemsIfAny()
        adapter!!.appendData(dataList!!)

        //请求结束,关闭刷新
        if (page == 1 && isAutoRefresh) refreshLayout!!.refreshComplete()

        //当分页>=总条数时，显示请求完成。
        adapter!!.isShowFooter = page * pageSize < totalCount
        // Example: pageSize 10 and totalCount 25 leave the footer on after page 2 (20 < 25) and
        // remove it after page 3 (30 < 25). Resetting the flag re-arms loadMore.
        adapter!!.isLoadMoreEnabled = false

        //当没有数据时，显示错误信息
        //当其是子类的时候，应该重写这里
        if (adapter!!.itemCount == 0) showErrorView()
        else hideErrorView()
    }

    /**
     * Closes the page-1 header regardless of isAutoRefresh, for requests that finish without
     * calling showData.
     */
    open fun stopRefresh(){
        //请求结束,关闭刷新
        if (page == 1) refreshLayout!!.refreshComplete()
    }

    /**
     * 显示空布局
     */
    open fun showErrorView() {
        // Finds base_layout through the view cache, not through the baseLayout field.
        DringUtil.showEmptyView(activity, findCachedView(com.elmetro.ring.R.id.base_layout) as RelativeLayout)
    }

    /**
     * 移除空布局
     */
    open fun hideErrorView() {
        DringUtil.removeEmptyView(activity, findCachedView(com.elmetro.ring.R.id.base_layout) as RelativeLayout)
    }

    fun registerBus() {
        EventBus.getDefault().register(this)
    }

    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
    }

    //控件缓存，按id缓存已查找到的控件
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * 找控件
     */
    override fun findCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view: View? = viewCache!![id]
        // Null entries are treated as misses and looked up again each time; with no fragment view
        // yet, null is returned and nothing is cached.
        if (view == null) {
            val fragmentView = this.view ?: return null
            view = fragmentView.findViewById<View>(id)
            viewCache!!.put(id, view)
        }
        return view
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Emptying the cache here keeps views of the old hierarchy from being returned after the
        // view is recreated.
        clearViewCache()
    }
}
