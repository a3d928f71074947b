/*
 * A RecyclerView adapter base that owns the item list and can add one footer row for paging, while
 * subclasses create and bind every content row. getItemCount, getItemViewType and the grid span
 * lookup must agree on where the footer sits. They place it at position list.size + headerCount,
 * and only when pagingMode and showFooter are both true. The list mutators change `list` and then
 * send the matching RecyclerView notifications. The Activity is taken from the constructor's
 * Context, so the adapter has to be built from an Activity.
 */
package com.elmetro.ring.activity.main.base.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.util.Constants
import java.util.Random

/**
 * @param T 模型类
 */
abstract class BaseAdapter<T>(context: Context, list: List<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var context: Context                                           //上下文对象
    var activity: Activity? = null                                    //Activity
    var list: MutableList<T>                                            //数据源
    var recyclerView: RecyclerView? = null
    /**
     * When false, the footer is neither counted nor typed, whatever showFooter says.
     */
    var pagingMode = true
    /**
     * Only offsets the footer position and appendData's notifications; getItemCount does not add
     * it, and this class creates no header rows.
     */
    var headerCount: Int = 0
    var onItemClickListener: OnItemClickListener? = null

    var loadMoreEnabled = false // 上拉加载更多
    var showFooter = false  // 是否展示底部view

    // the is/set forms the callers use for the two flags above
    var isLoadMoreEnabled: Boolean
        /**
         * These JvmName overrides keep the accessors from sharing a JVM signature with the
         * isLoadMoreEnabled() function below. Every form reads or writes the single
         * loadMoreEnabled field.
         */
        @JvmName("isLoadMoreEnabledValue") get() = loadMoreEnabled
        @JvmName("setLoadMoreEnabledValue") set(value) { loadMoreEnabled = value }

    var isShowFooter: Boolean
        @JvmName("isShowFooterValue") get() = showFooter
        @JvmName("setShowFooterValue") set(value) { showFooter = value }

    fun isLoadMoreEnabled() = loadMoreEnabled

    /**
     * Renamed on the JVM because loadMoreEnabled's own setter already compiles to
     * setLoadMoreEnabled(Boolean).
     */
    @JvmName("setLoadMoreEnabledFun") fun setLoadMoreEnabled(enabled: Boolean) { loadMoreEnabled = enabled }

    fun isShowFooter() = showFooter

    @JvmName("setShowFooterFun") fun setShowFooter(show: Boolean) { showFooter = show }

    init {
        this.context = context
        // An ArrayList is kept as the caller's own list; any other list is copied.
        this.list = list as? ArrayList<T> ?: ArrayList(list)
        // Throws ClassCastException when the context is not an Activity, for example an
        // application context.
        activity = context as Activity
    }

    /**
     * Unlike clearAllItems, this sends no notification when the list is already empty.
     */
    open fun clearItemsIfAny() {
        if (list.size != 0) {
            list.clear()
            notifyDataSetChanged()
        }
    }

    fun addItem(o: T) {
        list.add(o)
        // The position notified is the list index, with no headerCount added. For example, adding
        // to a 3-item list reports an insert at 3.
        notifyItemInserted(list.size - 1)
        notifyItemRangeChanged(list.size - 1, 1)
    }

    //往第一位插数据集
    fun prependData(listData: List<T>) {
        list.addAll(0, listData)
        // A full refresh is used because every existing index shifts by listData.size.
        notifyDataSetChanged()
    }

    //添加数据集
    fun appendData(listData: List<T>) {
        val firstIndex = list.size
        list.addAll(listData)
        notifyItemRangeInserted(firstIndex + headerCount, listData.size)
        // Example: with 5 items, headerCount 0 and 3 appended, the insert range is (5, 3).
        // itemCount is then 9 with the footer shown, so the change range is (5, 4), which also
        // rebinds the footer row.
        notifyItemRangeChanged(firstIndex + headerCount, itemCount - firstIndex - headerCount)
    }

    fun clearAllItems() {
        list.clear()
        notifyDataSetChanged()
    }

    fun removeItem(position: Int) {
        // Sends no notification, so the caller must tell the RecyclerView about the removal. An
        // out-of-range position throws IndexOutOfBoundsException.
        list.removeAt(position)
    }

    /**
     * 返回item数量
     *
     * @return
     */
    override fun getItemCount(): Int {
        return if (pagingMode) {
            // Example: 10 items in paging mode with the footer shown gives 11 rows, and the last
            // one is the footer.
            if (showFooter) list.size + 1 else list.size
        } else list.size
    }

    /**
     * 返回Item的type
     *
     * @param position
     * @return
     */
    override fun getItemViewType(position: Int): Int {
        var itemViewType = 0
        if (pagingMode) {
            // With headerCount 0 and 10 items, only position 10 is the footer; positions 0 to 9
            // are content.
            if (showFooter && position == list.size + headerCount) {
                //如果item数量+1等于position 说明当前当前item为展示底部的item
                itemViewType = footerViewType
            } else {
                itemViewType = contentViewType
            }
        } else {
            itemViewType = contentViewType
        }
        return itemViewType
    }

    /**
     * 创建ViewHolder
     *
     * @param viewGroup
     * @param viewType
     * @return
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var vh: RecyclerView.ViewHolder? = null
        if (viewType == footerViewType) {
            // inflate layout
            val layoutView = LayoutInflater.from(viewGroup.context).inflate(R.layout.refresh_footer_view, null)
            vh = FooterViewHolder(layoutView)
        } else {
            vh = createItemViewHolder(viewGroup, viewType)
        }
        return vh
    }

    /**
     * 绑定ViewHolder
     *
     * @param viewHolder
     * @param position
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val iem = getItemViewType(position)
        // Footer rows are never bound; only content rows reach bindItemViewHolder.
        if (iem == footerViewType) {
        } else {
            bindItemViewHolder(viewHolder, position)
        }
    }

    /**
     * A bare holder: onBindViewHolder never binds footer rows, so it holds only the inflated view.
     */
    class FooterViewHolder(v: View) : RecyclerView.ViewHolder(v)

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * 绑定ViewHolder
     *
     * @param viewHolder
     * @param position
     */
    abstract fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int)

    /**
     * 创建ViewHolder
     *
     * @param viewGroup
     * @param viewType
     * @return
     */
    abstract fun createItemViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    // 生成随机背景
    fun nextRandomColor(): Int {
        // Picks a uniform index in [0, lightColors.size). An empty array makes nextInt throw, and
        // an unparsable color string makes parseColor throw.
        val index = (Random()).nextInt(Constants.lightColors.size)
        return Color.parseColor(Constants.lightColors[index])
    }

    fun nextRandomColorIndex(): Int {
        // Returns only the index, so the caller can look up or reuse the color itself.
        return (Random()).nextInt(Constants.lightColors.size)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val manager = recyclerView.layoutManager
        // The lookup is set only if a GridLayoutManager is already present when the adapter
        // attaches.
        if (manager is GridLayoutManager) {
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // The footer fills a whole row. With spanCount 3, the footer takes 3 spans and
                    // each content item takes 1.
                    return if (showFooter && position == list.size + headerCount) manager.spanCount else 1
                }
            }
        }
    }

    companion object {
        /**
         * getItemViewType only returns these two values, so subclasses always receive
         * contentViewType in createItemViewHolder.
         */
        private var footerViewType = Integer.MIN_VALUE  // 默认是底部
        private var contentViewType = Integer.MAX_VALUE // 内容view

        /**
         * Lets subclasses or callers compare view types without touching the private fields.
         */
        fun getFooterViewType(): Int {
            return footerViewType
        }

        fun getContentViewType(): Int {
            return contentViewType
        }
    }
}
