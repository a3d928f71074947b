/*
 * Shows a user's posts in one of several row layouts, chosen by the adapter's mode.
 * bindItemViewHolder passes each position to ContentViewHolder.bindPosition. That method turns the
 * adapter mode (and, for mode 4, the post's type) into a display mode and calls bindItem. bindItem
 * shows or hides the info and tips sections and fills in the title, content, counters, icons and
 * avatar for that display mode. It also attaches a click listener that reports the position, post
 * and display mode. The inner holder reads list, mode and listener from the adapter each time it
 * binds, so changes to them only show in rows bound afterwards.
 */
package com.elmetro.ring.activity.community.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.view.OptTextView

import org.jetbrains.anko.textColor

class DrzPersonalListAdapter(context: Context, listData:List<PostInfoBean>) : BaseAdapter<PostInfoBean>(context, listData) {

    /**
     * Optional; while it is null, taps on rows do nothing.
     */
    var listener: DrzPersonalListener? = null
    /**
     * Read only at bind time, so rows that are already shown keep their old layout until they are
     * rebound. bindPosition handles values 0 to 6; any other value binds nothing.
     */
    var mode = 0

    interface DrzPersonalListener {
        /**
         * mode is the display mode bindItem used for the row. Under adapter mode 4 this is the
         * mode derived from the post's type, never 4 itself.
         */
        fun onItemClick(position: Int, model: PostInfoBean, mode: Int)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ContentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_drzpersonal_list, parent, false)!!)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bindPosition(position)
    }

    /**
     * Declared inner so the holder can reach the adapter's list, mode and listener.
     */
    inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        /**
         * Inside this method the mode parameter shadows the adapter's mode field. Holders are
         * reused for other positions, so each branch calls clearText on the title before writing
         * it again.
         */
        fun bindItem(position: Int, mode: Int, model: PostInfoBean) {

            with(itemView){
                // listener is looked up when the tap happens, so a listener assigned after binding
                // still receives taps. position, model and mode are the values captured at bind
                // time.
                setOnClickListener {
                    listener?.onItemClick(position, model,mode)
                }

                when (mode) {
                    // Answer layout: the tips section is shown, the info section is hidden, and
                    // the tips line holds the nickname in content_color followed by fixed text.
                    0, 6 -> {
                        findViewById<RelativeLayout>(R.id.info_layout).setVisibility(View.GONE)
                        findViewById<RelativeLayout>(R.id.tips_layout).setVisibility(View.VISIBLE)
                        findViewById<OptTextView>(R.id.tv_title).clearText()
                        findViewById<OptTextView>(R.id.tv_title).setText(model.title)
                        findViewById<TextView>(R.id.tv_content).setText(model.content)
                        findViewById<OptTextView>(R.id.tv_tips).clearText()
                        findViewById<OptTextView>(R.id.tv_tips).appendColoredText(model.nickname, R.color.content_color)
                        findViewById<OptTextView>(R.id.tv_tips).appendText(" 回答了该问题")
                        // The accept label shows only when isBest is exactly "1"; any other value,
                        // including null, hides it.
                        if (model.isBest == "1") {
                            findViewById<TextView>(R.id.tv_accept).setVisibility(View.VISIBLE)
                        } else {
                            findViewById<TextView>(R.id.tv_accept).setVisibility(View.GONE)
                        }
                        findViewById<TextView>(R.id.tv_content).setPadding(0, AppUtil.dpToPx(6f), 0, AppUtil.dpToPx(12f))
                        // Mode 0 colours the accept label with main_theme_color and mode 6 with
                        // intro_color; apart from this the two modes render the same.
                        if (mode == 0) {
                            findViewById<TextView>(R.id.tv_accept).textColor = itemView.getResources().getColor(R.color.main_theme_color)
                        } else if (mode == 6) {
                            findViewById<TextView>(R.id.tv_accept).textColor = itemView.getResources().getColor(R.color.intro_color)
                        }
                    }

                    // Post layout: the info section shows the avatar and name. The left counter
                    // shows praiseNum with the pressed praise icon when isPraise is "1", and the
                    // right counter shows commentsNum.
                    1 -> {
                        findViewById<RelativeLayout>(R.id.tips_layout).setVisibility(View.GONE)
                        findViewById<RelativeLayout>(R.id.info_layout).setVisibility(View.VISIBLE)
                        findViewById<OptTextView>(R.id.tv_title).clearText()
                        findViewById<OptTextView>(R.id.tv_title).appendText(model.title)
                        findViewById<TextView>(R.id.tv_content).text = model.content
                        if (model.isPraise == "1") {
                            findViewById<OptTextView>(R.id.optv_left).setDrawLeft(R.drawable.ic_topic_praise_press)
                        } else {
                            findViewById<OptTextView>(R.id.optv_left).setDrawLeft(R.drawable.ic_topic_praise)
                        }
                        findViewById<OptTextView>(R.id.optv_right).setDrawLeft(R.drawable.ic_write_grey)
                        findViewById<OptTextView>(R.id.optv_left).text = model.praiseNum
                        findViewById<OptTextView>(R.id.optv_right).text = model.commentsNum
                        UserUtil.loadAvatar(itemView.context,model.avatar,findViewById<ImageView>(R.id.iv_avatar))
                        findViewById<TextView>(R.id.tv_name).text = model.nickname
                        // Top padding on the title separates it from the info section above.
                        findViewById<OptTextView>(R.id.tv_title).setPadding(0, AppUtil.dpToPx(12f), 0, 0)
                    }

                    // Like mode 1, except the left counter tracks collects through isCollect and
                    // collectNum, and the right counter gets the participator icon without its
                    // text being set here.
                    2 -> {
                        findViewById<RelativeLayout>(R.id.info_layout).setVisibility(View.VISIBLE)
                        findViewById<RelativeLayout>(R.id.tips_layout).setVisibility(View.GONE)
                        findViewById<OptTextView>(R.id.tv_title).clearText()
                        findViewById<OptTextView>(R.id.tv_title).appendText(model.title)
                        findViewById<TextView>(R.id.tv_content).text = model.content
                        UserUtil.loadAvatar(itemView.context,model.avatar,findViewById<ImageView>(R.id.iv_avatar))
                        if (model.isCollect == "1") {
                            findViewById<OptTextView>(R.id.optv_left).setDrawLeft(R.drawable.ic_topic_favorite_press)
                        } else {
                            findViewById<OptTextView>(R.id.optv_left).setDrawLeft(R.drawable.ic_topic_favorite)
                        }
                        findViewById<OptTextView>(R.id.optv_right).setDrawLeft(R.drawable.ic_topic_participator)
                        findViewById<OptTextView>(R.id.optv_left).text = model.collectNum
                        findViewById<TextView>(R.id.tv_name).text = model.nickname
                        findViewById<OptTextView>(R.id.tv_title).setPadding(0, AppUtil.dpToPx(12f), 0, 0)
                    }

                    // Same collect counter as mode 2, but the right counter shows commentsNum, the
                    // content view is hidden, and the title gets extra bottom padding in place of
                    // it.
                    3 -> {
                        findViewById<RelativeLayout>(R.id.info_layout).setVisibility(View.VISIBLE)
                        findViewById<RelativeLayout>(R.id.tips_layout).setVisibility(View.GONE)
                        findViewById<OptTextView>(R.id.tv_title).clearText()
                        findViewById<OptTextView>(R.id.tv_title).appendText(model.title)
                        findViewById<TextView>(R.id.tv_content).setVisibility(View.GONE)
                        if (model.isCollect == "1") {
                            findViewById<OptTextView>(R.id.optv_left).setDrawLeft(R.drawable.ic_topic_favorite_press)
                        } else {
                            findViewById<OptTextView>(R.id.optv_left).setDrawLeft(R.drawable.ic_topic_favorite)
                        }
                        findViewById<OptTextView>(R.id.optv_right).setDrawLeft(R.drawable.ic_topic_comment)
                        findViewById<OptTextView>(R.id.optv_left).text = model.collectNum
                        findViewById<OptTextView>(R.id.optv_right).text = model.commentsNum
                        UserUtil.loadAvatar(itemView.context,model.avatar,findViewById<ImageView>(R.id.iv_avatar))
                        findViewById<TextView>(R.id.tv_name).text = model.nickname
                        findViewById<OptTextView>(R.id.tv_title).setPadding(0, AppUtil.dpToPx(12f), 0, AppUtil.dpToPx(6f))
                    }

                    // Topic layout: both sections are hidden and the title is shown as a hashtag.
                    4 -> {
                        findViewById<RelativeLayout>(R.id.info_layout).setVisibility(View.GONE)
                        findViewById<RelativeLayout>(R.id.tips_layout).setVisibility(View.GONE)
                        findViewById<OptTextView>(R.id.tv_title).clearText()
                        // A title that already starts with # is used as is. For example, "abc"
                        // becomes "#abc#", while "#abc" stays "#abc" and gets no closing mark
                        // added.
                        if (model.title.startsWith("#")) {
                            findViewById<OptTextView>(R.id.tv_title).appendText(model.title)
                        } else {
                            findViewById<OptTextView>(R.id.tv_title).appendText("#" + model.title + "#")
                        }
                        findViewById<TextView>(R.id.tv_content).text = model.content
                        findViewById<OptTextView>(R.id.tv_title).setPadding(0, AppUtil.dpToPx(12f), 0, 0)
                        findViewById<TextView>(R.id.tv_content).setPadding(0, AppUtil.dpToPx(6f), 0, AppUtil.dpToPx(12f))
                    }

                    // Renders the same way as mode 4, but bindPosition sends adapter mode 5 here
                    // directly without checking the post's type.
                    5 -> {
                        findViewById<RelativeLayout>(R.id.info_layout).setVisibility(View.GONE)
                        findViewById<RelativeLayout>(R.id.tips_layout).setVisibility(View.GONE)
                        findViewById<OptTextView>(R.id.tv_title).clearText()
                        //判断是否被加#号了
                        if(model.title.startsWith("#")){
                            findViewById<OptTextView>(R.id.tv_title).appendText(model.title)
                        }else{
                            findViewById<OptTextView>(R.id.tv_title).appendText("#"+model.title+"#")
                        }
                        findViewById<TextView>(R.id.tv_content).text = model.content
                        findViewById<OptTextView>(R.id.tv_title).setPadding(0, AppUtil.dpToPx(12f), 0, 0)
                        findViewById<TextView>(R.id.tv_content).setPadding(0, AppUtil.dpToPx(6f), 0, AppUtil.dpToPx(12f))
                    }

                }
            }
        }

        /**
         * Decides which display mode to use for the post at position, then hands the post to
         * bindItem.
         */
        fun bindPosition(position: Int) {
            with(list[position]) {
                when (mode) {
                    // For these adapter modes the display mode is the same as the adapter mode.
                    0, 1, 2, 3,5,6
                    -> {
                        bindItem(position, mode,this)
                    }

                    // Mixed list: the post's type picks the layout. Type "1" uses the topic layout
                    // (4), "2" the post layout (1) and "3" the answer layout (0). Any other type
                    // matches no branch, so bindItem is not called and the row is neither filled
                    // nor given a click listener.
                    4
                    -> {
                        when (type) {
                            "1"
                            -> {
                                bindItem(position, 4,this)
                            }

                            "2"
                            -> {
                                bindItem(position, 1,this)
                            }

                            "3"
                            -> {
                                bindItem(position, 0,this)
                            }
                        }
                    }
                }
            }
        }

    }

}
