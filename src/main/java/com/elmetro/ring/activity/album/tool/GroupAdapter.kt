/*
 * Backs a list or grid of local albums, showing each album's folder name, image count and cover
 * image loaded by Glide. Rows reuse their views through a ViewHolder kept in the view's tag, so
 * each row looks up its child views only once.
 */
package com.elmetro.ring.activity.album.tool

import android.content.Context
import android.graphics.Point
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.model.LocalAlbumBean
import com.elmetro.ring.util.AppUtil

class GroupAdapter(private val context: Context, private val albums: ArrayList<LocalAlbumBean>) :
        BaseAdapter() {

        private val placeholderSize = Point(0, 0)

        protected var inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getCount(): Int {
            return albums.size
        }

        override fun getItem(position: Int): Any {
            return albums[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val view: View
            val holder: ViewHolder
            if (convertView == null) {
                holder = ViewHolder()
                // Inflated without a parent, so layout params on the layout's root are not
                // applied.
                view = inflater.inflate(R.layout.grid_group_item, null)!!
                holder.image = view.findViewById<View>(R.id.group_image) as ImageView
                holder.title = view.findViewById<View>(R.id.group_title) as TextView
                holder.count = view.findViewById<View>(R.id.group_count) as TextView
                view.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
                view = convertView
                // A reused row first shows the waiting drawable, so the previous album's cover is
                // not left in place while the new one loads.
                holder.image!!.setImageResource(R.drawable.bg_waitting_normal)
            }
            val imageBean = albums[position]
            val topImage = imageBean.topImagePath
            holder.title!!.text = imageBean.folderName
            holder.count!!.text = imageBean.imageCounts.toString()
            // Real covers are cropped to fill the cell; with no cover path, CENTER_INSIDE shows
            // whatever drawable is displayed whole without enlarging it.
            if (!TextUtils.isEmpty(topImage)) {
                holder.image!!.scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                holder.image!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
            }

            val builder = Glide.with(context)
                    .load(topImage)
                    .apply(AppUtil.getImageRequestOptions())
            // Glide cancels any earlier request on the same ImageView, so a recycled row does not
            // receive the previous album's cover.
            builder.into(holder.image!!)


            return view
        }


        class ViewHolder {
            var image: ImageView? = null
            var title: TextView? = null
            var count: TextView? = null
        }

    }
