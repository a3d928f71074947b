/*
 * Binds each ImpressItem into a card row showing a picture, caption, time, avatar and address,
 * with a random light color behind the picture. The picture's height is derived once from the
 * screen width. Plain taps on the picture go to the inherited item-click listener. Long press,
 * share and address taps all go through deleteListener, so a host that wants them must set it
 * after construction.
 */
package com.elmetro.ring.activity.diary

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.ImpressItem
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Constants
import kotlinx.android.synthetic.main.item_impress_list.view.*
import java.util.Random

/**
 * The context must be an Activity, because the picture height is computed through a cast to
 * Activity; any other Context throws ClassCastException on construction. On a 1080-pixel-wide
 * screen the height is 1080*9/16 = 9720/16 = 607 pixels, since the multiplication runs before the
 * integer division.
 */
class ImpressAdapter(
    context: Context,
    listData: MutableList<ImpressItem>
) : BaseAdapter<ImpressItem>(context, listData) {

    // 图片高度，屏幕宽度的 9/16
    var itemHeight: Int = AppUtil.getScreenWidth(context as Activity)*9/16
    // 删除监听
    var deleteListener: OnDeleteClickListener? = null

    /**
     * Every row uses the same layout whatever the viewType; passing false leaves attaching the
     * view to RecyclerView.
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_impress_list, parent, false)
        return ContentViewHolder(view)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position)
    }

    /**
     * Inner, so bind can read the adapter's list, itemHeight and both listeners directly.
     */
    inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Each bind replaces every listener on the row, so a recycled view reports the position
         * and item of its latest bind, not an earlier one.
         */
        fun bind(position: Int) {
            val item = list[position]
            itemView.apply {
                iv_pic.apply {
                    // Reassigning layoutParams applies the current itemHeight, a public var, on
                    // every bind; the cast requires iv_pic's parent to be a RelativeLayout.
                    layoutParams = (layoutParams as RelativeLayout.LayoutParams).apply {
                        height = itemHeight
                    }

                    setOnClickListener {
                        onItemClickListener?.onItemClick(it, position)
                    }

                    // Returning true consumes the long press, so the click listener does not
                    // fire on release.
                    setOnLongClickListener {
                        // Passes both the adapter position and item.id to the listener.
                        deleteListener?.onItemDelete(position, item.id)
                        true
                    }
                }

                //判断是否有地址
                if (TextUtils.isEmpty(item.lat) || TextUtils.isEmpty(item.lng)) {
                    // INVISIBLE, unlike GONE, keeps the address view's space, so rows with and
                    // without coordinates keep the same layout.
                    tv_address.visibility = View.INVISIBLE
                } else {
                    tv_address.visibility = View.VISIBLE
                }

                // Only items with both lat and lng non-empty reach onAddressClick.
                tv_address.setOnClickListener {
                    //判断是否有地址
                    if (!TextUtils.isEmpty(item.lat) && !TextUtils.isEmpty(item.lng)) {
                        deleteListener?.onAddressClick(item)
                    }
                }

                iv_share.setOnClickListener {
                    deleteListener?.onShareClick(item)
                }

                tv_time.text = item.time
                // Without a url the avatar is cleared instead of loaded.
                if (!TextUtils.isEmpty(item.headUrl))
                    // Loading null clears iv_avatar, so a recycled row does not keep a previous
                    // item's avatar.
                    Glide.with(context)
                        .load(item.headUrl)
                        .into(iv_avatar)
                else
                    Glide.with(context)
                        .load(null as String?)
                        .into(iv_avatar)
                tv_address.text = item.address



                //随机取颜色色值
                val random = Random().nextInt(Constants.lightColors.size)

                // A new Random is drawn on every bind, so an item can get a different color each
                // time it scrolls back into view; nextInt(size) yields 0 to size-1 and throws if
                // lightColors is empty.
                iv_pic.setBackgroundColor(Color.parseColor(Constants.lightColors[random]))


                Glide.with(context)
                    .load(item.picUrl)
                    .into(iv_pic)

                tv_caption.text = item.title

            }
        }
    }

    /**
     * Carries all three row actions other than the plain click; every call goes through the
     * nullable deleteListener, so with none set they are dropped.
     */
    interface OnDeleteClickListener {
        //长点删除
        fun onItemDelete(position: Int, id: String)

        //点击分享
        fun onShareClick(item: ImpressItem)

        //点击地址
        fun onAddressClick(item: ImpressItem)
    }
}
