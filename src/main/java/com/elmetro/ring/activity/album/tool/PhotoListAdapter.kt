/*
 * Lists photos grouped by date: each row is a PhotoDateItem whose photos show in a nested 4-column
 * grid of ImageAdapter. addPhotos appends photos and insertPhotosAtTop prepends them. Both use
 * dateItems (date to group) and datePositions (date to index in list) to find an existing group,
 * so those maps must stay in step with list. An image tap reaches itemClickListener only when
 * select mode is off. more and loadingMore are only stored here for the caller's paging.
 */
package com.elmetro.ring.activity.album.tool

import android.app.Activity
import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.PhotoDateItem
import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.util.AppUtil

class PhotoListAdapter(context: Context, list: MutableList<PhotoDateItem>) :
    BaseAdapter<PhotoDateItem>(context, list) {

    var screenWidth = 0
    var dateItems = mutableMapOf<String, PhotoDateItem>()
    /**
     * Holds indices into list, not adapter positions; headerCount is added only when notifying.
     */
    var datePositions = mutableMapOf<String, Int>()
    var itemClickListener: OnImageItemClickListener? = null
    var checkManager:MyCheckManager? = null

    init {
        // context must be an Activity, or this cast throws ClassCastException.
        screenWidth = AppUtil.getScreenWidth(context as Activity)
        checkManager = MyCheckManager.getInstance(context)
    }

    var isSelectMode = false
    private var more = false
    private var loadingMore = false

    fun hasMore() = more
    fun setHasMore(hasMore: Boolean) { more = hasMore }
    fun isLoadingMore() = loadingMore
    fun setLoadingMore(loading: Boolean) { loadingMore = loading }

    /**
     * Leaves list and both maps intact; clearItemsIfAny empties those.
     */
    fun reset() {
        more = false
        loadingMore = false
        isSelectMode = false
    }


    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ContentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_photo_list, parent, false))
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val cvh = viewHolder as ContentViewHolder
        cvh.bind(position)
    }

    inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(position: Int) {

            val item = itemView

            val dateItem = list[position]

            // Rewritten on each bind. date must be non-null.
            datePositions[dateItem.date!!] = position

            item.findViewById<TextView>(R.id.tv_date).text = dateItem.date

            // With an empty photoList, tv_title keeps whatever visibility the recycled view last
            // had.
            if (dateItem.photoList.size > 0) {

                val title = dateItem.photoList[0].groupDes

                if (!TextUtils.isEmpty(title)) {
                    item.findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
                    item.findViewById<TextView>(R.id.tv_title).text = title
                } else {
                    item.findViewById<TextView>(R.id.tv_title).visibility = View.GONE
                }
            }

            // A new inner adapter is built on every bind, so showCheckBox follows isSelectMode
            // only after a rebind.
            val adapter = ImageAdapter(item.context, dateItem.photoList, 5)

            adapter.showCheckBox = isSelectMode

            adapter.recyclerView = item.findViewById(R.id.item_recycler_view)

            item.findViewById<RecyclerView>(R.id.item_recycler_view).layoutManager =
                GridLayoutManager(item.context, 4)

            item.findViewById<RecyclerView>(R.id.item_recycler_view).adapter = adapter

            // The grid takes 4/5 of the screen width and the date column 3/20: on a 1080px screen,
            // 864px and 162px.
            var w = item.findViewById<RecyclerView>(R.id.item_recycler_view).layoutParams
            (w as RelativeLayout.LayoutParams).width = screenWidth * 4 / 5

            var rW = item.findViewById<RelativeLayout>(R.id.left_layout).layoutParams
            (rW as RelativeLayout.LayoutParams).width = screenWidth * 3 / 20

            adapter.onItemClickListener = object : OnItemClickListener {
                override fun onItemClick(view: View, pos: Int) {
                    if (!isSelectMode) {
                        if (itemClickListener != null) {
                            val photoItem = adapter.list[pos]
                            // position is this row's index in list, and pos is the photo's index
                            // within dateItem.photoList.
                            itemClickListener!!.onImageClick(dateItem, photoItem, position, pos)
                        }
                    }
                }
            }

        }

    }

    /**
     * Flattens every group in row order into one new list.
     */
    fun getAllPhotos(): ArrayList<PhotoItem> {
        val all = ArrayList<PhotoItem>()
        val dList = list
        dList.forEach {
            val pd = it
            all.addAll(pd.photoList)
        }
        return all
    }

    fun addPhotos(photos: MutableList<PhotoItem>) {
        if (photos.size == 0) return
        val dateSize = list.size
        for (item in photos) {

            //分组
            val k = item.date
            // An existing group gets the photo appended, and its list slot comes from
            // datePositions.
            if (dateItems.containsKey(k)) {
                val dateItem = dateItems[k]!!
                dateItem.photoList.add(item)
                dateItems[k] = dateItem
                val pos = datePositions[k]!!
                list[pos] = dateItem
            } else {
                val dateItem = PhotoDateItem(k)
                dateItem.photoList.add(item)
                dateItems[k] = dateItem
                // A new group's index is read before list.add, so it is the row's final index; the
                // notice is offset by headerCount.
                val datePosition = list.size
                datePositions[k] = datePosition
                list.add(dateItem)
                notifyItemInserted(datePosition + headerCount)
            }
        }
        // Starts at the adapter position of the last row present before this call, since that
        // group may have grown. For example, 3 rows and headerCount 1 start at 3; the value is
        // clamped to 0 when negative.
        notifyItemRangeChanged(if (dateSize + headerCount - 1 > 0) dateSize + headerCount - 1 else 0, itemCount)
    }

    /**
     * Groups the whole batch under photos[0].date, so photos must be non-empty and every photo is
     * filed under the first photo's date.
     */
    fun insertPhotosAtTop(photos: ArrayList<PhotoItem>) {
        //分组
        val k = photos[0].date
        if (dateItems.containsKey(k)) {
            val dateItem = dateItems[k]!!
            // Prepends the batch to the existing group and stores that group in list slot 0.
            dateItem.photoList.addAll(0, photos)
            dateItems[k] = dateItem
            list[0] = dateItem
        } else {
            val dateItem = PhotoDateItem(k)
            dateItem.photoList.addAll(0, photos)
            dateItems[k] = dateItem
            // The new row goes to index 0, so each recorded index moves down one: a group at 2
            // becomes 3.
            for (e in datePositions.entries) e.setValue(e.value + 1)
            datePositions[k] = 0
            list.add(0,dateItem)
            notifyItemInserted(0)
        }
        notifyItemRangeChanged(0, itemCount)
    }

    override fun clearItemsIfAny() {
        list.clear()
        dateItems.clear()
        datePositions.clear()
        notifyDataSetChanged()
    }

    interface OnImageItemClickListener {
        /**
         * dPos is the date row's index in list; pPos is the photo's index within that row.
         */
        fun onImageClick(dateItem: PhotoDateItem, photoItem: PhotoItem, dPos: Int, pPos: Int)
    }

}
