/*
 * Builds each row of a friends list from a SignFriend, showing either a remind button or a time
 * with a praise button, plus a shared-days tip and a rank badge. BaseAdapter supplies the list and
 * calls the create and bind hooks below. The host sets the listener to receive remind and praise
 * taps. Nothing here changes an item's isRemind or isPraise, so the host must update the item and
 * rebind the row before the new state shows.
 */
package com.elmetro.ring.activity.sign.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.SignFriend
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.OptTextView
import com.elmetro.ring.view.setDrawableLeft
import com.makeramen.roundedimageview.RoundedImageView
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

class FriendSignAdapter(context: Context, listData: MutableList<SignFriend>) : BaseAdapter<SignFriend>(context, listData) {

    var filterKey: String = ""

    /**
     * Each callback gets the item and the position captured when the row was last bound.
     */
    interface FriendSignListener {

        fun onRemindClick(item: SignFriend, position: Int)

        fun onPraiseClick(item: SignFriend, position: Int)

    }

    var listener: FriendSignListener? = null

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ContentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sign_friend_list, parent, false))
    }

    /**
     * The cast relies on item holders coming only from createItemViewHolder above.
     */
    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position)
    }

    inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        /**
         * Holders are recycled, so every branch sets the visibility of the remind, time and praise
         * views. Otherwise a row could keep the layout of the item it showed before.
         */
        fun bind(position: Int) {
            val item = list[position]

            itemView.findViewById<TextView>(R.id.tv_name).text = item.nickname
            UserUtil.loadAvatar(itemView.context, item.avatar, itemView.findViewById<RoundedImageView>(R.id.iv_head))

            // A null or empty time selects remind mode. Any other value shows the time and the
            // praise button instead.
            if (item.time.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.tv_remind).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_time).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tv_praise).visibility = View.GONE
                // Only the exact string "1" counts as reminded. Null or any other value gets the
                // remind prompt styling.
                if (item.isRemind == "1") {
                    itemView.findViewById<TextView>(R.id.tv_remind).text = "✔已提醒"
                    itemView.findViewById<TextView>(R.id.tv_remind).textColor = itemView.resources.getColor(R.color.mark_color)
                    itemView.findViewById<TextView>(R.id.tv_remind).backgroundDrawable = itemView.resources.getDrawable(R.drawable.btn_logout_selector)
                } else {
                    itemView.findViewById<TextView>(R.id.tv_remind).text = "提醒打卡"
                    itemView.findViewById<TextView>(R.id.tv_remind).textColor = itemView.resources.getColor(R.color.main_theme_color)
                    itemView.findViewById<TextView>(R.id.tv_remind).backgroundDrawable = itemView.resources.getDrawable(R.drawable.btn_logout_color_press)
                }
                // The lambda reads item.isRemind when tapped, not at bind time. If the host sets
                // the flag on this same object, a second tap shows the toast even before a rebind.
                itemView.findViewById<TextView>(R.id.tv_remind).bindNoDoubleClickListener {
                    if (item.isRemind == "1") {
                        AppUtil.showToastObject("已提醒")
                    } else {
                        listener?.onRemindClick(item, position)
                    }
                }
            } else {
                itemView.findViewById<TextView>(R.id.tv_remind).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tv_time).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_time).text = item.time
                itemView.findViewById<TextView>(R.id.tv_praise).visibility = View.VISIBLE
                if (item.isPraise == "1") {
                    itemView.findViewById<TextView>(R.id.tv_praise).setDrawableLeft(R.drawable.ic_comm_praise_press_big)
                } else {
                    itemView.findViewById<TextView>(R.id.tv_praise).setDrawableLeft(R.drawable.ic_comm_praise_big)
                }
                // As with remind, the listener fires only while isPraise is not "1".
                itemView.findViewById<TextView>(R.id.tv_praise).bindNoDoubleClickListener {
                    if (item.isPraise == "1") {
                        AppUtil.showToastObject("已赞")
                    } else {
                        listener?.onPraiseClick(item, position)
                    }
                }
            }
            // The tip shows only for a positive count on someone else's row. For example, "5" on a
            // friend's row shows 共同打卡5天, while "0", or the current user's own row, hides it.
            val signTogether = item.signTogether
            if (signTogether.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.tv_tips).visibility = View.GONE
            } else {
                // toInt runs only on a non-empty string, since the empty case is handled above.
                if (signTogether.toInt() > 0 && item.userId != UserUtil.userId) {
                    itemView.findViewById<TextView>(R.id.tv_tips).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tv_tips).text = "共同打卡${item.signTogether}天"
                } else {
                    itemView.findViewById<TextView>(R.id.tv_tips).visibility = View.GONE
                }
            }

            // The row itself gets an empty click handler
            itemView.bindNoDoubleClickListener {  }

            // The badge icon is sized to 14sp in pixels so it matches text of that size.
            val sp14Size = AppUtil.spToPx(14f)
            // Ranks "1" to "3" get an image badge. Any other sort value, such as "4", is shown as
            // plain text.
            when (item.sort) {
                "1" -> {
                    // resetText clears the content a recycled holder may still show before the
                    // icon is appended.
                    itemView.findViewById<OptTextView>(R.id.tv_sort).resetText().appendCenterImageSquare("icon", R.drawable.ic_sign_sort1, sp14Size)
                }
                "2" -> {
                    itemView.findViewById<OptTextView>(R.id.tv_sort).resetText().appendCenterImageSquare("icon", R.drawable.ic_sign_sort2, sp14Size)
                }
                "3" -> {
                    itemView.findViewById<OptTextView>(R.id.tv_sort).resetText().appendCenterImageSquare("icon", R.drawable.ic_sign_sort3, sp14Size)
                }
                else -> {
                    itemView.findViewById<OptTextView>(R.id.tv_sort).text = item.sort
                }
            }
        }
    }
}
