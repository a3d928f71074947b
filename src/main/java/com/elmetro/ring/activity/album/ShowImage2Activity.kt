/*
 * Shows, in a four-column grid, the image paths that the shared MyCheckManager holds as selected
 * keys, with the bottom bar hidden. initUI copies those keys into a list owned by this screen and
 * then clears them in the manager. The right toolbar button sets RESULT_OK and goes back, and any
 * PhotoChangeEvent posted while the screen is registered closes it.
 */
package com.elmetro.ring.activity.album

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.tool.MyCheckManager
import com.elmetro.ring.activity.album.tool.PhotoChangeEvent
import com.elmetro.ring.activity.album.tool.SelectPicImageAdapter
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.activity_album_select_all_pic.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

//显示已选中的图片
class ShowImage2Activity : BaseActivity() {

    private var selectedPaths: MutableList<String>? = ArrayList()
    var checkManager: MyCheckManager? = null
    var adapter: SelectPicImageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album_select_all_pic)
        initUI()
    }

    fun initUI() {

        initToolbar("选择图片")
        showRight("确定")

        checkManager = MyCheckManager.getInstance(this)
        // The manager's selectedKeys must be non-null here; the next line sets it to null, so it
        // has to be filled again before this screen is opened another time.
        selectedPaths!!.addAll(checkManager!!.selectedKeys!!)
        checkManager!!.selectedKeys = null

        adapter = SelectPicImageAdapter(context!!, selectedPaths!!)
        adapter!!.recyclerView = recycler_view

        recycler_view.layoutManager = GridLayoutManager(context, 4)
        recycler_view.adapter = adapter

        // Cancels the Glide load of each recycled photo cell, but only while the activity is in
        // front.
        recycler_view.setRecyclerListener { holder ->
            if (holder is SelectPicImageAdapter.ContentViewHolder && isActviityOnTheFront) {
                Glide.with(context!!).clear(holder.photoView)
            }
        }

        bottom_layout.visibility = View.GONE

        // Registered here and unregistered in onDestroy; events arrive through onEventMainThread.
        EventBus.getDefault().register(this)

        tv_right?.let {
            it.bindNoDoubleClickListener {
                setResult(Activity.RESULT_OK)
                back()
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        selectedPaths = null

    }


    @Subscribe
    fun onEventMainThread(event: PhotoChangeEvent) {
        finish()

    }

}
