/*
 * Binds each sign-card list row into one of three layouts, chosen by whether the item has text
 * content, an image URL, or both. Each row can show up to three buttons. A tap on a button is
 * routed by its displayed title, either to a SignMsgListener callback or straight to a screen or
 * web page. Taps and long presses on the card image always go to the listener. Both
 * `onButtonClick` and the image-height code cast `context` to Activity, so the adapter must be
 * created with an Activity.
 */
package com.elmetro.ring.activity.sign.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.activity.main.base.openWebPage
import com.elmetro.ring.activity.sign.SignDetailActivity
import com.elmetro.ring.activity.sign.SignPresentActivity
import com.elmetro.ring.model.SignCardItem
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.setHeight
import com.elmetro.ring.util.setHeightDp
import kotlinx.android.synthetic.main.item_signcard_list.view.*

class SignMsgListAdapter(context: Context, listData: MutableList<SignCardItem>): BaseAdapter<SignCardItem>(context, listData) {
    // Optional callback target. Every call goes through a safe call, so while it is null, clicks
    // that would reach it do nothing.
    var listener: SignMsgListener? = null

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The row is inflated against the parent with attachToRoot set to false, so RecyclerView
        // attaches it and the parent's layout params still apply.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_signcard_list, parent, false)
        return ContentViewHolder(view)
    }

    // The cast holds only because `createItemViewHolder` returns a ContentViewHolder for every
    // view type.
    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position)
    }

    // Dispatches on the exact title text shown on the tapped button. A title that matches none of
    // the branches is ignored. The sharing title reuses `onItemLongClick`, so it takes the same
    // path as a long press on the card image.
    fun onButtonClick(text: String, item: SignCardItem, position: Int) {
        when(text) {
            "去打卡" -> {
                listener?.onPunch(item, position)
            }
            "提醒TA" -> {
                listener?.onRemind(item, position)
            }
            "分享给好友" -> {
                listener?.onItemLongClick(item, position)
            }
            "好友排名" -> {
                // Passes the current user id from UserUtil and the card's id to the detail screen.
                val intent = Intent(context, SignDetailActivity::class.java)
                    .putExtra("userId", UserUtil.userId)
                    .putExtra("id", item.id)
                AppUtil.openActivityByIntent(context as Activity, intent)
            }
            "领取奖品" -> {
                val intent = Intent(context, SignPresentActivity::class.java)
                AppUtil.openActivityByIntent(context as Activity, intent)
            }
            "活动介绍" -> {
                context.openWebPage(context as Activity, "XY打卡", "https://passport.example/m/dailypunch.html", false)
            }
            "生成邀请卡" -> {
                listener?.onCreateInvite(item, position)
            }
        }
    }

    // Callbacks receive the bound item and the adapter position that was captured when the row was
    // bound.
    interface SignMsgListener {
        fun onItemClick(item: SignCardItem, position: Int)
        fun onItemLongClick(item: SignCardItem, position: Int)
        fun onPunch(item: SignCardItem, position: Int)
        fun onRemind(item: SignCardItem, position: Int)
        fun onCreateInvite(item: SignCardItem, position: Int)
    }

    inner class ContentViewHolder(v: View): RecyclerView.ViewHolder(v) {
        /**
         * Fills the three fixed button slots from `buttonList`. For example, two buttons show
         * `tv_0` and `tv_1` and make `tv_2` invisible.
         */
        fun setButtons(v: View, item: SignCardItem, position: Int) {
            // button views are looked up by name: tv_0, tv_1, tv_2
            for (i in 0..2) {
                val tv = v.findViewById(v.resources.getIdentifier("tv_$i", "id", AppUtil.getAppPackageName())) as TextView
                // With no buttons at all, every slot collapses to GONE, so the button row takes no
                // space.
                if (item.buttonList.size == 0) {
                    tv.visibility = View.GONE
                } else {
                    if (item.buttonList.size > i) {
                        tv.visibility = View.VISIBLE
                        tv.text = item.buttonList[i].topicTitle
                        tv.bindNoDoubleClickListener {
                            onButtonClick(item.buttonList[i].topicTitle, item, position)
                        }
                    } else {
                        // Unused slots stay INVISIBLE rather than GONE, so the filled buttons keep
                        // the same positions as in a full row.
                        tv.visibility = View.INVISIBLE
                    }
                }
            }
        }

        /**
         * Picks the layout from content and url: text only, image only, or text above image. Each
         * branch sets every view's visibility itself, because recycled rows keep whatever the last
         * bind left.
         */
        fun bind(position: Int) {
            val item = list[position]
            val text = item.content
            val url = item.url

            if (!text.isNullOrEmpty() && url.isNullOrEmpty()) {
                itemView.tv_time.visibility = if (item.time.isNullOrEmpty()) View.GONE else View.VISIBLE
                itemView.tv_time.text = item.time
                itemView.line.visibility = View.VISIBLE
                itemView.tv_content.visibility = View.VISIBLE
                itemView.tv_content.text = item.content
                setButtons(itemView, item, position)
                itemView.iv_signcard.visibility = View.GONE
                itemView.tv_tips.visibility = View.GONE
                itemView.big_line.visibility = View.VISIBLE
                // With no image below, the spacer is kept but set to zero height.
                itemView.big_line.setHeight(0, 0)
            } else if (text.isNullOrEmpty() && !url.isNullOrEmpty()) {
                itemView.tv_time.visibility = View.GONE
                itemView.tv_content.visibility = View.GONE
                itemView.line.visibility = View.GONE
                // These are the same button views that `setButtons` looks up by name. Here they
                // are hidden directly, without reading `buttonList`.
                itemView.tv_0.visibility = View.GONE
                itemView.tv_1.visibility = View.GONE
                itemView.tv_2.visibility = View.GONE
                itemView.big_line.visibility = View.GONE
                itemView.tv_tips.visibility = View.VISIBLE
                itemView.iv_signcard.visibility = View.VISIBLE
                // card image keeps a 750x1334 aspect ratio at screen width
                itemView.iv_signcard.setHeight(0, AppUtil.getScreenWidth(itemView.context as Activity) * 1334 / 750)
                Glide.with(itemView.context).load(item.url).into(itemView.iv_signcard)
                itemView.tv_tips.text = item.tips
            } else if (!text.isNullOrEmpty() && !url.isNullOrEmpty()) {
                itemView.tv_time.visibility = if (item.time.isNullOrEmpty()) View.GONE else View.VISIBLE
                itemView.tv_time.text = item.time
                itemView.line.visibility = View.VISIBLE
                itemView.tv_content.visibility = View.VISIBLE
                itemView.tv_content.text = item.content
                setButtons(itemView, item, position)
                itemView.tv_tips.visibility = View.VISIBLE
                itemView.big_line.visibility = View.VISIBLE
                // When text and image appear together, a 12dp spacer separates them.
                itemView.big_line.setHeightDp(0, 12f)
                itemView.iv_signcard.visibility = View.VISIBLE
                // Height comes from integer arithmetic. For example, a 1080-pixel-wide screen
                // gives 1080*1334/750 = 1920 pixels.
                itemView.iv_signcard.setHeight(0, AppUtil.getScreenWidth(itemView.context as Activity) * 1334 / 750)
                Glide.with(itemView.context).load(item.url).into(itemView.iv_signcard)
                itemView.tv_tips.text = item.tips
            }

            // Returning true consumes the long press.
            itemView.iv_signcard.setOnLongClickListener {
                listener?.onItemLongClick(item, position); true
            }

            // The item and position are captured when the row is bound. After items are inserted
            // or removed without a rebind, the callback still receives the old position.
            itemView.iv_signcard.bindNoDoubleClickListener {
                listener?.onItemClick(item, position)
            }
        }


    }
}
