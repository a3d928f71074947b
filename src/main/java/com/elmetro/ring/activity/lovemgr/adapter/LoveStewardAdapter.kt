/*
 * Binds each Talent to a RecyclerView row through BaseAdapter's hooks. createItemViewHolder
 * inflates love_steward_list_item into a ContentViewHolder, and bindItemViewHolder casts the
 * holder back and calls bindData with the position. bindData reads the talent at that index from
 * the list given at construction. It fills in the avatar, nickname, level, tags and question
 * count, and sends row taps to itemClick along with the talent and position.
 */
package com.elmetro.ring.activity.lovemgr.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.glide.CropCircleTransformation
import com.elmetro.ring.model.Talent
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.appendStyledText
import com.elmetro.ring.view.clearText

/**
 * 爱情管家列表适配器
 */
class LoveStewardAdapter(
    context: Context,
    listData: List<Talent>,
    val itemClick: (Talent, Int) -> Unit
) :
    BaseAdapter<Talent>(context, listData) {

    val talents get() = list

    /**
     * Indexes straight into list, so i must be within its bounds.
     */
    fun getTalent(i: Int) = talents[i]

    override fun createItemViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.love_steward_list_item, parent, false)
        return ContentViewHolder(view)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        // The cast holds because createItemViewHolder only ever creates a ContentViewHolder.
        val holder = viewHolder as ContentViewHolder
        holder.bindData(i)
    }

    inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bindData(i: Int) {
            // Inside apply, context and findViewById refer to itemView.
            itemView.apply {
                // The avatar is centre-cropped and then clipped by CropCircleTransformation before
                // it is shown in iv_avatar.
                val talent = getTalent(i)
                // 加载头像
                Glide.with(context).load(talent.avatar).apply(
                    RequestOptions().centerCrop().transform(
                        CropCircleTransformation(
                            context
                        )
                    )
                ).into(findViewById<ImageView>(R.id.iv_avatar))
                findViewById<TextView>(R.id.tv_nickname).text = talent.nickname
                // A null or empty level hides the view with INVISIBLE, which keeps its space.
                // Otherwise the text is cleared before appending, because recycled rows keep their
                // earlier text. Visibility is also restored for rows that were hidden before.
                if (talent.level == null || talent.level.isEmpty()) {
                    findViewById<TextView>(R.id.tv_level).visibility = View.INVISIBLE
                } else {
                    findViewById<TextView>(R.id.tv_level).clearText()
                        .appendStyledText("等级： ", 12f, R.color.intro_color).appendStyledText(talent.level, 12f, R.color.content_second_color)
                    findViewById<TextView>(R.id.tv_level).visibility = View.VISIBLE
                }
                // Every "|" becomes "&", so "a|b" is shown as "a&b".
                findViewById<TextView>(R.id.tv_tag).text = talent.areasOfExpertise.replace("|", "&")
                findViewById<TextView>(R.id.tv_quest_user_num).text = "已有" + talent.questUserNum + "人向Ta提问"
                // The listener is rebound on each bind so that it captures this row's talent and
                // i.
                findViewById<RelativeLayout>(R.id.item_layout).bindNoDoubleClickListener {
                    itemClick.invoke(talent, i)
                }
            }
        }
    }

}
