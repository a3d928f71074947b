/*
 * Binds PhotoItem lists into a grid of square cells and lets the user pick photos through the
 * shared MyCheckManager. In selectMode a tap marks one photo by setting the manager's currentKey,
 * pendingKey and position and registering this adapter with it; tapping the marked photo again
 * clears them. With showCheckBox each cell shows a CheckBox whose state is written to the manager
 * through putItem and removeItem and read back with isChecked on every bind.
 */
package com.elmetro.ring.activity.album.tool

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Constants
import com.elmetro.ring.util.bindNoDoubleClickListener
import java.util.Random

class ImageAdapter(context: Context, listData: MutableList<PhotoItem>, columns: Int) :
        BaseAdapter<PhotoItem>(context, listData) {

    var showCheckBox = false
    var itemSize: Int = 0
    var checkManager: MyCheckManager? = null
    var selectMode = false
    /**
     * Keyed by photo id; only the first CheckBox bound for an id is stored, and later binds of
     * that id do not replace it.
     */
    var checkBoxes: MutableMap<String, CheckBox> = HashMap()


    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position)

    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_grid, parent, false)
        view.layoutParams = RelativeLayout.LayoutParams(itemSize, itemSize)
        return ContentViewHolder(view!!)
    }



    init {
        checkManager = MyCheckManager.getInstance(context)
        // Splits the screen width, less 2dp, into equal columns with integer division: a
        // 1080-pixel screen where 2dp is 6 pixels, with 4 columns, gives (1080 - 6) / 4 = 268. The
        // context must be an Activity or the cast throws.
        itemSize = (AppUtil.getScreenWidth(context as Activity) - AppUtil.dpToPx(2.0f)) / columns
    }



    fun registerAdapter() {
        checkManager!!.adapter = this
    }

    fun unregisterAdapter() {
        checkManager!!.adapter = null
    }

    inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(position: Int) {
            val itemView = itemView
            val photoItem = list[position]
            // A random light color is picked on each bind, so the background shown before the
            // image loads changes whenever a cell is rebound.
            val colorIndex = Random().nextInt(Constants.lightColors.size)
            val color: Int = Color.parseColor(Constants.lightColors[colorIndex])

            itemView.findViewById<ImageView>(R.id.iv_photo).setBackgroundColor(color)
            Glide.with(itemView.context)
                    .load(photoItem.url + AppUtil.imageSizeSuffix)
                    .into(itemView.findViewById(R.id.iv_photo))
            // Only the item whose id equals the manager's currentKey shows the check mark, and
            // only in selectMode.
            itemView.findViewById<ImageView>(R.id.iv_check).visibility =
                    if (selectMode && checkManager!!.currentKey == photoItem.id) View.VISIBLE else View.INVISIBLE

            itemView.findViewById<ImageView>(R.id.iv_photo).bindNoDoubleClickListener {

              onItemClickListener?.onItemClick(it, position)

                if (selectMode) {
                    // A visible check means this photo is the current one, so this tap clears the
                    // selection. refreshCurrentItem runs here before the keys and position are
                    // reset; in the select branch it runs after currentKey changes but before
                    // position is updated.
                    if (itemView.findViewById<ImageView>(R.id.iv_check).isShown) {
                        itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.INVISIBLE
                        checkManager!!.apply {
                            refreshCurrentItem()
                            currentKey = ""
                            pendingKey = ""
                            this.position = -1
                            unregisterAdapter()
                        }
                    } else {
                        itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.VISIBLE
                        checkManager!!.apply {
                            currentKey = photoItem.id
                            refreshCurrentItem()
                            // pendingKey holds the photo's URL, while currentKey holds its id.
                            pendingKey = photoItem.url
                            this.position = position
                            registerAdapter()
                        }
                    }
                }

                if (showCheckBox) {
                    // Toggling fires the listener set below, which adds or removes the item in the
                    // manager.
                    itemView.findViewById<CheckBox>(R.id.cb_child).toggle()
                }

            }

            if (showCheckBox) {

                itemView.findViewById<CheckBox>(R.id.cb_child).visibility = View.VISIBLE
                // The listener is attached before the state is restored below, so that assignment
                // fires it whenever the recycled box's state differs, calling putItem or
                // removeItem to match the state the manager already holds.
                itemView.findViewById<CheckBox>(R.id.cb_child).setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        checkManager!!.putItem(photoItem.id, photoItem)
                    } else checkManager!!.removeItem(photoItem.id)
                }

                if (!checkBoxes.containsKey(photoItem.id)) {
                    checkBoxes[photoItem.id] = itemView.findViewById(R.id.cb_child)
                }

                if (checkManager!!.isChecked(photoItem.id)) {
                    itemView.findViewById<CheckBox>(R.id.cb_child).isChecked = true
                } else itemView.findViewById<CheckBox>(R.id.cb_child).isChecked = false
            } else {
                itemView.findViewById<CheckBox>(R.id.cb_child).visibility = View.GONE
            }


        }
    }
}
