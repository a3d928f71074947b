/*
 * Adapter for a RecyclerView of memorial days with an optional header row, dated entries,
 * recommendation entries and a footer. getItemViewType sorts each adapter position into one of
 * these kinds, and ContentViewHolder.bind fills the inflated layout for that kind. Adapter
 * positions map to list indices by subtracting headerCount. The header row draws its data from
 * extraDay rather than the list. Taps and long presses on all three row kinds go to the single
 * OnAdapterClickListener, which is read when the event fires, so a listener set after binding
 * still receives it.
 */
package com.elmetro.ring.activity.memor.tool

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.MemorialDay
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.bindNoDoubleClickListener

import org.jetbrains.anko.sdk25.coroutines.onLongClick

class MemorAdapter(context: Context,listData:MutableList<MemorialDay>) :BaseAdapter<MemorialDay>(context,listData){

    private val viewTypeTop = 1
    private val viewTypeItem = 2
    private val viewTypeRecommend = 3

    private var listener: OnAdapterClickListener? = null
    /**
     * Starts as an empty MemorialDay rather than null, so the header row fills its views until
     * setExtraDay(null) is called; with null, bind leaves the header views as inflated.
     */
    private var extraDay: MemorialDay? = MemorialDay()

    fun getExtraDay(): MemorialDay? {
        return extraDay
    }

    fun setExtraDay(extraDay: MemorialDay?) {
        this.extraDay = extraDay
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view:View?=null
        if(viewType == viewTypeTop){
            view = LayoutInflater.from(parent.context).inflate(R.layout.memorial_day_top_new,parent,false)
        }
        else if(viewType == viewTypeItem){
            view = LayoutInflater.from(parent.context).inflate(R.layout.memorial_day_item_new,parent,false)
        }
        else if(viewType == viewTypeRecommend){
            view = LayoutInflater.from(parent.context).inflate(R.layout.memorial_day_item_recommend,parent,false)
        }
        // Only the three view types above get a layout; any other viewType reaching this method
        // leaves view null and the !! throws.
        return ContentViewHolder(view!!)
    }

    override fun bindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ContentViewHolder).bind(position)
    }

    /**
     * The header check comes first, then the footer, then the data rows. For example, with
     * headerCount 1, three days and the footer shown: position 0 is top, positions 1 to 3 are list
     * indices 0 to 2, and position 4 is the footer. A day with an empty time becomes a
     * recommendation row.
     */
    override fun getItemViewType(position: Int): Int {
        if(headerCount>0){
            if(position == 0){
                return viewTypeTop
            }
        }

        if(isShowFooter && position == list.size+headerCount){
            return BaseAdapter.getFooterViewType()
        }
        var day = getDay(position)
        if(!TextUtils.isEmpty(day.time)){
            return viewTypeItem
        }
        else{
            return viewTypeRecommend
        }
    }

    override fun getItemCount(): Int {
        // Adds the header slot on top of whatever BaseAdapter counts for the list.
        return super.getItemCount() + headerCount
    }

    /**
     * Has no bounds check: the header position maps to index -1, and get would throw there.
     */
    fun getDay(position:Int):MemorialDay{
        val p = toDataPosition(position)
        return list.get(p)
    }

    /**
     * Position 3 with one header row gives list index 2; with no header the position is returned
     * unchanged.
     */
    fun toDataPosition(position: Int):Int{
        return position-headerCount;
    }

    fun setListener(listener:OnAdapterClickListener?){
        this@MemorAdapter.listener = listener
    }

    fun getListener():OnAdapterClickListener?{
        return listener
    }

    /**
     * With a header, this returns a new copy of the list with extraDay appended at the end, and it
     * throws if extraDay is null. Without a header, it returns the adapter's own list, so changes
     * to the result change the adapter's data.
     */
    fun getAllDays():MutableList<MemorialDay>{
        var allDays = if(headerCount>0){
            val newDays = ArrayList<MemorialDay>(list)
            newDays.add(extraDay!!)
            newDays
        }
        else{
            list
        }
        return allDays
    }

    inner class ContentViewHolder(v:View): RecyclerView.ViewHolder(v){
        fun bind(position: Int) {
            // The row kind is worked out again from the position, so bind relies on
            // getItemViewType giving the same answer as when the holder was created.
            val viewType = getItemViewType(position)

            if(viewType == viewTypeTop){
                if (getExtraDay() != null) {
                    // the header takes half of the screen height
                    val layoutParams = itemView.findViewById<RelativeLayout>(R.id.top_content_layout).layoutParams as RelativeLayout.LayoutParams
                    // The header's height is set to half the screen height. The view's context is
                    // cast to Activity, so the adapter must be inflated from an Activity context.
                    layoutParams.height = AppUtil.getScreenHeight((itemView.context) as Activity) / 2

                    itemView.findViewById<RelativeLayout>(R.id.top_content_layout).layoutParams = layoutParams

                    itemView.findViewById<TextView>(R.id.tv_top_title).text = getExtraDay()?.title
                    // A remainder of 30 or less shows the countdown label with the remainder;
                    // anything larger shows the elapsed label with grandTotalDay. A null remainder
                    // throws at the !!.
                    if (AppUtil.parseIntOrDefault(getExtraDay()?.remainder!!) <= 30) {
                        itemView.findViewById<TextView>(R.id.tv_top_present).text = "还有"
                        itemView.findViewById<TextView>(R.id.tv_top_remain).text = getExtraDay()?.remainder
                    } else {
                        itemView.findViewById<TextView>(R.id.tv_top_present).text = "至今"
                        itemView.findViewById<TextView>(R.id.tv_top_remain).text = getExtraDay()?.grandTotalDay
                    }
                    itemView.findViewById<TextView>(R.id.tv_time_title).text = getExtraDay()?.time
                    itemView.findViewById<RelativeLayout>(R.id.top_content_layout).onLongClick {
                        // The header passes -1 as its position so the listener can tell it apart
                        // from list rows.
                        listener?.onItemClickAsync(-1, getExtraDay()!!)
                    }
                    itemView.findViewById<RelativeLayout>(R.id.top_content_layout).bindNoDoubleClickListener {
                        listener?.onItemClick(-1, getExtraDay()!!)
                    }
                    // An empty bgUrl falls back to the bundled header background drawable.
                    if (TextUtils.isEmpty(getExtraDay()!!.bgUrl)) {
                        Glide.with(itemView.context)
                                .load(R.drawable.bg_memorial_top)
                                .into(itemView.findViewById<ImageView>(R.id.iv_top_bg))
                    } else {
                        Glide.with(itemView.context)
                                .load(getExtraDay()!!.bgUrl)
                                .into(itemView.findViewById<ImageView>(R.id.iv_top_bg))
                    }
                }
            }
            else if(viewType == viewTypeItem){
                val day = getDay(position)
                itemView.findViewById<TextView>(R.id.tv_title).text = day.title
                // Rows with 30 or fewer remaining days get the highlighted countdown style. Zero
                // means the day is today: the count views are cleared and only the today text is
                // shown.
                val remainDayCount = AppUtil.parseIntOrDefault(day.remainder)
                if (remainDayCount <= 30) {
                    // Built before the branches because the spans below start at its length.
                    val strTime = day.time + "至今"
                    if (remainDayCount == 0) {
                        itemView.findViewById<TextView>(R.id.tv_remain).text = ""
                        itemView.findViewById<TextView>(R.id.tv_remain_day).apply {
                            text = ""
                        }
                        itemView.findViewById<TextView>(R.id.dayTextView).apply {
                            text = "就是今天"
                            setTextColor(itemView.context.resources.getColor(R.color.button_bg_color))
                        }
                    } else {
                        itemView.findViewById<TextView>(R.id.tv_remain).text = "还有"
                        // Holders are reused between countdown rows and elapsed rows, so each
                        // branch sets size, padding, colour and typeface again instead of relying
                        // on earlier values.
                        itemView.findViewById<TextView>(R.id.tv_remain_day).apply {
                            text = day.remainder
                            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40f)
                            setPadding(0, 0, 0, AppUtil.dpToPx(8f))
                            setTextColor(itemView.context.resources.getColor(R.color.button_bg_color))
                            setTypeface(typeface, Typeface.BOLD)
                        }
                        itemView.findViewById<TextView>(R.id.dayTextView).apply {
                            text = "天"
                            setTextColor(itemView.context.resources.getColor(R.color.mark_color))
                        }
                    }

                    // highlight the anniversary number after the date
                    val message = StringBuilder(strTime).append(" " + day.anniversary + " ").append("周年")
                    val s = SpannableString(message.toString())
                    val foregroundColorSpan = ForegroundColorSpan(itemView.context.resources.getColor(R.color.button_bg_color))
                    // The spans cover the anniversary part between strTime and the final two
                    // characters. Example: a 10-character date plus two suffix characters gives a
                    // strTime of length 12. With anniversary 3, the message has length 17, so the
                    // span runs from 12 to 15 and covers " 3 ".
                    s.setSpan(foregroundColorSpan, strTime.length, message.length - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    s.setSpan(StyleSpan(Typeface.BOLD), strTime.length, message.length - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    itemView.findViewById<TextView>(R.id.tv_time).text = s
                    itemView.findViewById<RelativeLayout>(R.id.item_layout).setBackgroundColor(itemView.resources.getColor(R.color.white))
                } else {
                    // Rows more than 30 days out show the total days so far in a smaller green
                    // style on a light grey background.
                    itemView.findViewById<TextView>(R.id.tv_remain).text = "已经"
                    itemView.findViewById<TextView>(R.id.tv_remain_day).apply {
                        text = day.grandTotalDay
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                        setPadding(0, 0, 0, AppUtil.dpToPx(16f))
                        setTextColor(android.graphics.Color.parseColor("#5fb87c"))
                        setTypeface(typeface, Typeface.BOLD)
                    }
                    itemView.findViewById<TextView>(R.id.dayTextView).apply {
                        text = "天"
                        setTextColor(itemView.context.resources.getColor(R.color.mark_color))
                    }
                    itemView.findViewById<TextView>(R.id.tv_time).text = day.time
                    itemView.findViewById<RelativeLayout>(R.id.item_layout).setBackgroundColor(android.graphics.Color.parseColor("#f9f9f9"))
                }
                itemView.findViewById<RelativeLayout>(R.id.item_layout).onLongClick {
                    // position is the adapter position caught at bind time, including the header
                    // offset, not the list index.
                    listener?.onItemClickAsync(position,day)
                }
                itemView.findViewById<RelativeLayout>(R.id.item_layout).bindNoDoubleClickListener {
                    listener?.onItemClick(position,day)
                }
            }
            else if(viewType == viewTypeRecommend){
                val day = getDay(position)
                itemView.findViewById<TextView>(R.id.tv_title2).text = day.title
                // Recommendation rows report through the recommend callbacks rather than the item
                // ones.
                itemView.findViewById<RelativeLayout>(R.id.item_layout2).bindNoDoubleClickListener {
                    listener?.onRecommendClick(position,day)
                }
                itemView.findViewById<RelativeLayout>(R.id.item_layout2).onLongClick {
                    listener?.onRecommendClickAsync(position,day)
                }
            }
        }
    }

    /**
     * The Async methods are called from long-press handlers and the others from
     * bindNoDoubleClickListener. For the header the position is -1; for other rows it is the
     * adapter position.
     */
    interface OnAdapterClickListener {
        fun onItemClickAsync(position: Int, day: MemorialDay)
        fun onItemClick(position: Int, day: MemorialDay)
        fun onRecommendClickAsync(position: Int, day: MemorialDay)
        fun onRecommendClick(position: Int, day: MemorialDay)
    }
}
