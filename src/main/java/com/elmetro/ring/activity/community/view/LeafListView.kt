package com.elmetro.ring.activity.community.view

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.view.DividerItemDecoration
import com.elmetro.ring.view.listener.OnRcvScrollListener

/**
 * Hosts a RecyclerView inflated from leaf_list_view and keeps its paging state; callers set the
 * public fields, then call setupRecyclerView before any paging call.
 */
class LeafListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {


    var viewLayoutManager: RecyclerView.LayoutManager? = null
    /**
     * Used only when it holds exactly four values, passed to setPadding as left, top, right,
     * bottom.
     */
    var viewPadding: IntArray = intArrayOf()
    var viewAdapter: BaseAdapter<Any>? = null
    var listData: MutableList<Any>? = null
    /**
     * Page numbers start at 1: refresh resets currPage to 1 and loadMore increments it.
     */
    var currPage: Int = 1
    var pageSize: Int = 10
    var totalSize: Int = 0

    var dividerEnable: Boolean = false

    init {
        LayoutInflater.from(context).inflate(R.layout.leaf_list_view, this)
    }

    /**
     * Each call with dividerEnable set adds another divider decoration, so it is meant to run
     * once.
     */
    fun setupRecyclerView() {
        // 设置recycler view 的 padding值
        if (viewPadding.size == 4) {
            this.findViewById<RecyclerView>(R.id.recycler_view).setPadding(viewPadding[0], viewPadding[1], viewPadding[2], viewPadding[3])
        }
        // 如果layout为设置 默认线性流式布局
        if (viewLayoutManager == null) {
            viewLayoutManager = LinearLayoutManager(context)
            (viewLayoutManager as LinearLayoutManager).orientation = LinearLayoutManager.VERTICAL
        }
        this.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = viewLayoutManager
        //  设置分割线
        if (dividerEnable && viewLayoutManager is LinearLayoutManager) {
            this.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
                DividerItemDecoration(
                    1,
                    resources.getColor(R.color.line_color)
                )
            )
        }

        this.findViewById<RecyclerView>(R.id.recycler_view).adapter = viewAdapter
    }


    fun initLoadMore(load: () -> Unit) {

        this.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : OnRcvScrollListener() {
            override fun onBottomReached() {
                super.onBottomReached()
                load()
            }
        })
    }

    /**
     * 重置page并重新获取数据
     */
    fun refresh(getData: () -> Unit) {
        currPage = 1
        getData()
    }

    /**
     * 加载下一页
     */
    fun loadMore(getData: () -> Unit) {
        // isLoadMoreEnabled marks a page request in progress: it is set here and cleared in
        // refreshComplete, so repeated bottom events don't advance currPage twice.
        if (viewAdapter!!.isShowFooter && !viewAdapter!!.isLoadMoreEnabled) {
            viewAdapter!!.isLoadMoreEnabled = true
            currPage++
            getData()
        }
    }

    /**
     * list 显示列表
     */
    fun refreshComplete(function:()->Unit) {
        // On page 1 the old items are cleared before listData is appended, so a refresh replaces
        // the list instead of extending it.
        if (currPage == 1) {
            viewAdapter?.clearItemsIfAny()

        }
        viewAdapter!!.appendData(listData!!)

        if (currPage == 1) {
            function()

        }
        // The footer stays while more items may follow, e.g. pageSize 10 and totalSize 25: page 2
        // gives 20 < 25 (shown), page 3 gives 30 < 25 (hidden).
        viewAdapter!!.isShowFooter = currPage * pageSize < totalSize
        viewAdapter!!.isLoadMoreEnabled = false
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * Each id is looked up once and then served from the map; a lookup that found nothing is tried
     * again next time.
     */
    fun findCachedView(id:Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View>()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!![id] = view
        }

        return view
    }

    fun clearViewCache() {
        viewCache?.clear()
    }



}
