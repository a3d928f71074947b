/*
 * Offers reward amounts as a single choice, showing each item's num on a tag. selectedPosition
 * marks the one highlighted row, and balance, read when a tap happens, decides whether a tap may
 * change it. An allowed tap updates the choice, passes the chosen item to the listener and redraws
 * every row. A refused tap only shows a toast.
 */
package com.elmetro.ring.activity.topic.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.AppUtil
import kotlinx.android.synthetic.main.item_interest_select.view.*
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor

class MoneyRewardAdapter(context: Context, listData: List<Topic>) : BaseAdapter<Topic>(context, listData) {

    /**
     * Starts at 0, so the first item is highlighted before any tap, and some row is always
     * highlighted while the list is not empty.
     */
    private var selectedPosition = 0
    /**
     * With the default of 0, every reward whose num is positive is refused until setBalance is
     * called, while a num of "0" is still allowed.
     */
    private var balance: Int = 0

    private var listener: OnSelectListener? = null


    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_interest_select, parent, false)
        return ContentViewHolder(v!!)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position)
    }

    inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(position: Int) {

            itemView.apply {

                val reward = list[position]
                tv_re_content!!.text = reward.num
                // The handler is set again on each bind and captures this row's reward and
                // position.
                tv_re_content!!.onClick {
                    // The balance must cover the reward. With a balance of 10, a reward of "10"
                    // is allowed and "11" is refused. num must parse as an Int, or toInt() throws.
                    if(getBalance() >= reward.num.toInt()){
                        // Tapping the already-chosen item resets the choice to 0, and the listener
                        // receives the reward that is now chosen.
                        if (selectedPosition == position) {
                            // For example, with position 2 chosen, tapping row 2 again selects row
                            // 0, and tapping row 4 instead selects row 4.
                            selectedPosition = 0
                        }else{
                            selectedPosition = position
                        }
                        getListener()?.onRewardSelected(list[selectedPosition])
                        // A full refresh is needed because both the old and the new highlighted
                        // rows change their look.
                        notifyDataSetChanged()
                    }else{
                        // On refusal, selectedPosition stays the same and the listener is not
                        // called.
                        AppUtil.showToastObject("爱情币不足,答题可赚取更多爱情币")
                    }
                }

                if(selectedPosition == position){
                    tv_re_content.textColor = itemView.resources.getColor(R.color.white)
                    tv_re_content.backgroundDrawable = itemView.resources.getDrawable(R.drawable.bg_online_service)
                }else{
                    tv_re_content.textColor = itemView.resources.getColor(R.color.main_theme_color)
                    tv_re_content.backgroundDrawable = itemView.resources.getDrawable(R.drawable.btn_special_column)
                }
            }
        }
    }

    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    /**
     * Does not redraw, so the highlight moves only when rows are bound again.
     */
    fun setSelectedPosition(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
    }

    fun getBalance(): Int {
        return balance
    }

    /**
     * getBalance is read at tap time, so a new balance applies to the next tap without a rebind.
     */
    fun setBalance(balance: Int) {
        this.balance = balance
    }

    fun setListener(listener: OnSelectListener?) {
        this.listener = listener
    }

    fun getListener(): OnSelectListener? {
        return listener
    }

    interface OnSelectListener {
        /**
         * Receives the item at selectedPosition after the tap has been applied, which can be item
         * 0 when a tap deselects.
         */
        fun onRewardSelected(contribution: Topic)
    }
}
