/*
 * Binds a list of Talent users into RecyclerView rows showing an avatar, a nickname with the first
 * match of keyword highlighted, a level, a description and a follow button. BaseAdapter holds the
 * list and calls createItemViewHolder and bindItemViewHolder, and every row is a
 * ContentViewHolder. Each bind reads the current keyword and listener, so rows already on screen
 * keep their old highlight until they are bound again. Row clicks and follow clicks go to the
 * optional listener.
 */
package com.elmetro.ring.activity.topic.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Talent
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.item_at_who.view.*
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

/**
 * @FileName AtWhoAdapter
 * 艾特的adapter
 * @Package com.elmetro.ring.activity.topic.adapter
 */
class AtWhoAdapter(context: Context, listData: List<Talent>) : BaseAdapter<Talent>(context, listData) {

    /**
     * Text to highlight in nicknames. With the empty default, indexOf returns 0, so a zero-length
     * span is set and nothing is coloured.
     */
    var keyword = ""

    /**
     * When null, row and follow clicks do nothing, but the toast for an already-followed user
     * still shows.
     */
    var listener: OnAdapterListener? = null

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return ContentViewHolder(LayoutInflater.from(parent!!.context).inflate(R.layout.item_at_who, parent!!, false))
    }

    /**
     * The cast holds because createItemViewHolder only ever creates ContentViewHolder.
     */
    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position)
    }


    inner class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(position: Int) {
            val item = list.get(position)
            val context = itemView.context
            val avatar = item.avatar
            UserUtil.loadAvatar(context, avatar, itemView.iv_avatar)
            itemView.tv_nickname.apply {
                val content = item.nickname
                val sp = SpannableString(content)
                // The search is case-sensitive and colours only the first match; for nickname
                // "abab" and keyword "ab", the span covers 0 to 2.
                val position = content.indexOf(keyword)
                if (position != -1) {
                    sp.setSpan(
                        ForegroundColorSpan(resources.getColor(R.color.button_bg_color)),
                        position,
                        position + keyword.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                text = sp
            }
            //等级显示
            if (item.level.isNullOrEmpty()) {
                // INVISIBLE, unlike GONE, keeps the level view's space in the layout.
                itemView.tv_level.visibility = View.INVISIBLE
            } else {
                itemView.tv_level.apply {
                    text = item.level
                    visibility = View.VISIBLE
                }
            }
            itemView.tv_level.text = item.level
            // Only the exact string "0" counts as not followed. Any other value, null included,
            // shows the followed style.
            if (item.isFollow == "0") {
                itemView.tv_focus.apply {
                    text = "关注"
                    textColor = resources.getColor(R.color.main_theme_color)
                    backgroundDrawable = resources.getDrawable(R.drawable.btn_special_column)
                }
            } else {
                itemView.tv_focus.apply {
                    text = "已关注"
                    textColor = resources.getColor(R.color.white)
                    backgroundDrawable = resources.getDrawable(R.drawable.bg_online_service)
                }
            }
            itemView.tv_des.text = item.des
            itemView.setOnClickListener {
                listener?.onItemClick(item)
            }
            itemView.tv_focus.bindNoDoubleClickListener {
                // The follow state is read back from the label set above, so these label strings
                // must stay the same. The bind position is passed so the listener can update that
                // row.
                if (itemView.tv_focus.text.toString() == "关注"){
                    listener?.onFollowClick(item,position)
                }else{
                    AppUtil.showToastObject("您已关注该用户")
                }

            }
        }
    }

    interface OnAdapterListener {
        fun onItemClick(item: Talent)
        fun onFollowClick(item: Talent, position: Int)
    }
}
