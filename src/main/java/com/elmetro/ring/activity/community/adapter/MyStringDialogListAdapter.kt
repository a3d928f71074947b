/*
 * Supplies one row per Topic to an AdapterView, showing the topic's title. getView reuses
 * convertView together with the ListViewHolder stored in its tag, so each row is inflated and
 * looked up only once. Optional textSize and itemHeight override the row's text size and height.
 */
package com.elmetro.ring.activity.community.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView

import com.elmetro.ring.R
import com.elmetro.ring.model.Topic

class MyStringDialogListAdapter(context: Context, lists:ArrayList<Topic>) : BaseAdapter() {

    var context = context
    var topics:ArrayList<Topic> = lists
    /**
     * Zero keeps the size from the layout; any other value is applied through TextView.textSize,
     * which takes scaled-pixel units.
     */
    var textSize: Int = 0
    /**
     * Zero keeps the height from the layout; any other value is written in pixels into the row
     * layout's existing RelativeLayout params.
     */
    var itemHeight: Int = 0

    override fun getCount(): Int {
        return topics.size
    }

    override fun getItem(position: Int): Any {
        return topics[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int,  convertView: View?, parent: ViewGroup): View {

        var view = convertView
        val holder: ListViewHolder
        
        // The holder is created only for a freshly inflated row; a recycled row gets its holder
        // back from the tag set here.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.listitem_one_text, null)
            holder = ListViewHolder()
            holder.layout = view!!.findViewById(R.id.item_list_text) as RelativeLayout
            holder.titleView = view.findViewById(R.id.textView1) as TextView
            view.tag = holder
        } else {
            //取出holder
            holder = view.tag as ListViewHolder
        }

        holder.titleView!!.text = topics[position].topicTitle
        // A recycled row keeps the size applied when it was last bound, so setting this back to
        // zero does not restore the layout's size on rows already shown.
        if (textSize != 0) {
            holder.titleView!!.textSize = textSize.toFloat()
        }
        if (itemHeight != 0) {
            val params = holder.layout!!.layoutParams as RelativeLayout.LayoutParams
            params.height = itemHeight
        }
        return view
    }


    //内部类
    internal inner class ListViewHolder {
        var layout: RelativeLayout? = null
        var titleView: TextView? = null
    }
}
