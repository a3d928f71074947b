/*
 * Shows the album's photos grouped by date in a RecyclerView, loaded page by page from PhotoApi
 * with pull-to-refresh and load-more on scroll. A successful response stores the page in
 * photoItems and totalCount, then posts message 1 to handler, whose updateList fills the adapter.
 * The right toolbar text doubles as mode state: "上传图片" when the album is empty, "管理图片" normally
 * and "删除" in selection mode, and the click, back key and toolbar handlers branch on it. Deletion
 * sends the ids checked in MyCheckManager to the server, filters the remaining photos in the
 * background and posts message 3 to rebuild the adapter.
 */
package com.elmetro.ring.activity.album

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.elmetro.ring.R
import com.elmetro.ring.activity.album.tool.MyCheckManager
import com.elmetro.ring.activity.album.tool.MyPhotoController
import com.elmetro.ring.activity.album.tool.PhotoChangeEvent
import com.elmetro.ring.activity.album.tool.PhotoListAdapter
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.api.PhotoApi
import com.elmetro.ring.model.PhotoDateItem
import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.onClick
import com.elmetro.ring.view.ContextMenuPopu
import com.elmetro.ring.view.WarningDialog
import com.elmetro.ring.view.listener.OnScrollMoreListener

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout

import kotlinx.android.synthetic.main.activity_photo_list.*

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PhotoListActivity : BaseActivity() {
    var photoItems: ArrayList<PhotoItem>? = null
    var page: Int = 1
    /**
     * Sent as the page size and used in updateList's paging test, e.g. page 2 with totalCount 95
     * gives 80 < 95, so more pages remain.
     */
    var pageSize = 40
    /**
     * Parsed from the serverTime argument of the list callback, not from the photo list itself.
     */
    var totalCount: Int = 0
    var contextMenu: ContextMenuPopu? = null
    var adapter: PhotoListAdapter? = null

    var photoController: MyPhotoController? = null

    var checkManager: MyCheckManager? = null

    /**
     * Stays false until the first successful response; until then errors replace the screen with
     * an error view instead of showing a toast.
     */
    var dataLoaded: Boolean = false

    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Message codes: 1 means a page of photos is ready, -1 dismisses the loading dialog, 3
            // carries the photos left after a deletion in obj.
            if (msg.what == 1) {
                updateList()
            } else if (msg.what == -1) {
                dismissLoadingDialog()
            } else if (msg.what == 3) {
                //删除完成后用剩余的照片重建列表
                AppUtil.showToastObject("操作成功")
                checkManager!!.clearCheckedItems()
                val list = msg.obj as ArrayList<PhotoItem>
                // A fresh adapter replaces the old one, so its recyclerView and its item click
                // listener have to be set again; without initItemClickListener, taps on photos
                // would do nothing.
                adapter = PhotoListAdapter(context!!, ArrayList<PhotoDateItem>())
                adapter!!.recyclerView = recycler_view_outside
                recycler_view_outside.adapter = adapter
                adapter!!.reset()
                initItemClickListener()
                photoItems = list
                updateList()
                dismissLoadingDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_list)

        initViews()
    }

    fun initViews() {
        initToolbar("情侣相册")
        // Opening the album clears the "album_msg_read_state" preference.
        AppUtil.removePref("album_msg_read_state")
        regEventBus()

        //设置下拉刷新
        ptr_frame_layout.setPtrHandler(object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                // Every pull-down reloads from page 1 and drops any checked photos.
                resetAndLoad()
            }
        })

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recycler_view_outside.layoutManager = layoutManager

        photoItems = ArrayList<PhotoItem>()

        adapter = PhotoListAdapter(this, ArrayList<PhotoDateItem>())
        adapter!!.recyclerView = recycler_view_outside
        recycler_view_outside.adapter = adapter
        recycler_view_outside.itemAnimator = DefaultItemAnimator()

        //计算dayline文本框的margin
        val daylineLayoutParams = tv_dayline.layoutParams as FrameLayout.LayoutParams
        // The date label is inset by 3/40 of the screen width, e.g. 81 px on a 1080 px wide
        // screen.
        daylineLayoutParams.setMargins(AppUtil.getScreenWidth(this) * 3 / 40, 0, 0, 0)

        //设置加载更多监听
        scroll_view.setOnScrollMoreListener(object : OnScrollMoreListener {
            override fun onLoadMore() {
                this@PhotoListActivity.onLoadMore()
            }
        })

        //设置item点击监听
        initItemClickListener()

        photoController = MyPhotoController.getInstance()
        photoController!!.clearCache()

        checkManager = MyCheckManager.getInstance(this)

        // The first load comes from this triggered refresh, which runs onRefreshBegin and
        // resetAndLoad, not from a direct loadData call.
        handler.postDelayed({ ptr_frame_layout.autoRefresh(true) }, 100)

        tv_right!!.onClick {
            if (tv_right!!.text.toString() == "上传图片") {
                startUI(Intent(this@PhotoListActivity, SelectAllPicActivity::class.java)
                        .putExtra("fromWhere", "PhotoListActivity")
                        .putExtra("selectMaxNum", 9))
            } else if (tv_right!!.text.toString() == "管理图片") {
                // Menu entries map by index to MenuOnClickListener: 0 opens the picker, 1 enters
                // selection mode.
                showContextMenu(arrayOf("上传图片", "删除"),
                        MenuOnClickListener(0),
                        MenuOnClickListener(1))
            } else if (tv_right!!.text.toString() == "删除") {
                deleteSelected()
            }
        }
        // A toolbar tap only leaves selection mode and does nothing otherwise.
        toolbar!!.onClick {
            toggleManageMode()
        }
    }

    fun initItemClickListener() {
        adapter!!.itemClickListener = (object : PhotoListAdapter.OnImageItemClickListener {
            override fun onImageClick(photoDateItemBean: PhotoDateItem, photoBean: PhotoItem,
                                      pos_in_day: Int, pos_in_item: Int) {
                // The viewer opens only while this activity is in front.
                if (isActviityOnTheFront()) {
                    val list = adapter!!.getAllPhotos()
                    // Converts the day index and index within that day into an index in the flat
                    // list that is passed to the viewer.
                    val pos = computePosition(pos_in_day, pos_in_item)
                    startActivity(Intent(this@PhotoListActivity, PicViewerActivity::class.java)
                            .putExtra("position", pos)
                            .putParcelableArrayListExtra("photoItemList", list)
                            .putExtra("fromWhere", "PhotoListActivity"))
                }
            }
        })
    }

    //计算图片在总列表中的position
    fun computePosition(pos_day: Int, pos_in_day: Int): Int {
        // Adds the photo counts of all earlier days, e.g. days of 3 and 5 photos with pos_day 2
        // and pos_in_day 1 give 3 + 5 + 1 = 9; for pos_day 0 the loop is empty.
        val photoDateList = adapter!!.list

        var pos_allphoto = 0
        for (i in 0..pos_day - 1) {
            pos_allphoto += photoDateList.get(i).photoList.size
        }
        pos_allphoto += pos_in_day
        return pos_allphoto
    }

    private fun onLoadMore() {
        // setLoadingMore(true) is set before page++ so repeated scroll events cannot request the
        // same page twice; updateList or onError clears it.
        if (adapter!!.hasMore() && !adapter!!.isLoadingMore()) {
            adapter!!.setLoadingMore(true)
            page++

            loadData()
        }
    }

    private fun resetAndLoad() {
        page = 1
        checkManager!!.clearCheckedItems()
        loadData()
    }

    private fun loadData() {
        doAsync {
            try {
                PhotoApi.listPhotos("0", page.toString(), pageSize.toString(), object : CallbackListener {
                    override fun onSuccess(object2: Any?, serverTime: String?) {
                        uiThread {
                            if (!dataLoaded) {
                                DringUtil.hideStateView(this@PhotoListActivity, base_layout as RelativeLayout)
                            }
                        }
                        dataLoaded = true

                        if (object2 != null) {
                            // When object2 is null, no message is posted and the adapter keeps its
                            // current rows.
                            val photoList = object2 as List<PhotoItem>
                            photoItems = ArrayList<PhotoItem>(photoList)
                            if (!TextUtils.isEmpty(serverTime)) {
                                // An empty serverTime keeps the previous totalCount.
                                totalCount = serverTime!!.toInt()
                            }

                            AppUtil.sendHandlerMessage(handler, null, 1)
                        }
                    }

                    override fun onError(errorText: String?, errorCode: Int) {
                        uiThread {
                            // On page 1 this stops the refresh spinner; on later pages it undoes
                            // the page++ from onLoadMore, so the next scroll retries the same
                            // page.
                            if (page == 1) {
                                ptr_frame_layout.refreshComplete()
                            } else {
                                page--
                                adapter!!.setLoadingMore(false)
                            }
                            if (!dataLoaded) {
                                DringUtil.showErrorView(this@PhotoListActivity, base_layout as RelativeLayout, errorText)
                            } else {
                                AppUtil.showToastObject(errorText)
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                // Exceptions thrown while starting the request are only logged.
                Logger.d(e.localizedMessage)
            }
        }
    }

    private fun updateList() {
        if (page == 1) {
            // Page 1 replaces the list; later pages are appended to it.
            adapter?.clearItemsIfAny()
        }
        // Every load leaves selection mode.
        adapter!!.isSelectMode = false
        adapter!!.addPhotos(photoItems!!)

        if (page == 1) {
            ptr_frame_layout.refreshComplete()
        }

        adapter!!.setHasMore(page * pageSize < totalCount)

        adapter!!.setLoadingMore(false)

        updateEmptyState()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending messages, including the delayed autoRefresh, so no view is touched after
        // destroy.
        handler.removeCallbacksAndMessages(null)
        if (checkManager!!.getCheckedItems() != null) {
            checkManager!!.getCheckedItems().clear()
        }
        unRegEventBus()
    }

    fun showContextMenu(menuText: Array<String>, vararg menuOnClickListener: View.OnClickListener) {
        // The listeners are passed in the same order as menuText, so each index matches its label.
        contextMenu = ContextMenuPopu(this, true, menuText, *menuOnClickListener)
        if (base_layout != null) {
            contextMenu!!.showAtLocation(base_layout!!, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        }
    }

    @Subscribe
    fun onEventMainThread(event: PhotoChangeEvent) {
        // Photos from the event are appended without changing page or totalCount, so the paging
        // test keeps using the server's count.
        checkManager!!.clearCheckedItems()
        adapter!!.addPhotos(event.items)
        updateEmptyState()
    }

    private fun updateEmptyState() {
        // An empty adapter shows the empty view and switches the right button to upload; otherwise
        // the button offers management.
        if (adapter!!.itemCount == 0) {
            DringUtil.showEmptyView(this, base_layout as RelativeLayout,
                    "情侣相册还是空的\n快来上传那些你们幸福的瞬间吧",
                    R.drawable.empty_photo)
            showRight("上传图片")
            tv_dayline.visibility = View.INVISIBLE
        } else {
            DringUtil.hideStateView(this, base_layout as RelativeLayout)
            showRight("管理图片")
            tv_dayline.visibility = View.VISIBLE
        }
    }

    inner class MenuOnClickListener(var index: Int) : View.OnClickListener {

        override fun onClick(v: View) {
            if (index == 0) {
                startUI(Intent(this@PhotoListActivity, SelectAllPicActivity::class.java)
                        .putExtra("fromWhere", "PhotoListActivity")
                        .putExtra("selectMaxNum", 9))
            } else if (index == 1) {
                adapter!!.isSelectMode = true
                adapter!!.notifyDataSetChanged()
                showRight("删除")
            }
        }


    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In selection mode the back key only leaves that mode, and returning false without
            // calling super keeps the activity open.
            if (tv_right!!.text.toString() == "删除") {
                showRight("管理图片")
                checkManager!!.clearCheckedItems()
                adapter!!.isSelectMode = false
                adapter!!.notifyDataSetChanged()
                return false
            } else {
                return super.onKeyDown(keyCode, event)
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 删除选中的照片
     */
    fun deleteSelected() {
        // With nothing checked, only a toast is shown and no request is sent.
        if (checkManager!!.getCheckedItems().size == 0) {
            AppUtil.showToastObject("请选择需要删除的图片~")
            return
        }
        DringUtil.showWarningDialog(context, "", "确定删除照片吗?",
                R.drawable.warning_dialog_failure,
                false, "", "",
                object : WarningDialog.OnWarningDialogListener {
                    override fun onConfirm() {
                        showLoadingDialog("请稍候")
                        // joinKeys output is trimmed of its trailing comma, e.g. "12,15," becomes
                        // "12,15".
                        PhotoApi.deletePhotos("0", checkManager!!.joinKeys().trimEnd(','), object : CallbackListener {
                            override fun onSuccess(object2: Any?, serverTime: String?) {
                                // After a successful delete the list is filtered locally instead
                                // of being reloaded from the server.
                                removeSelectedItems()
                            }

                            override fun onError(errorText: String?, errorCode: Int) {
                                AppUtil.showToastObject("照片删除失败")
                                dismissLoadingDialog()
                            }
                        })
                    }
                })
    }

    fun removeSelectedItems() {
        doAsync {
            // Checked ids are removed from the list returned by getAllPhotos, and the result is
            // handed to handler as message 3 so the adapter is rebuilt there.
            val list = adapter!!.getAllPhotos()

            val it = list.iterator()
            while (it.hasNext()) {
                val bean = it.next()
                if (checkManager!!.isChecked(bean.id)) {
                    it.remove()
                }
            }

            handler.obtainMessage(3, list).sendToTarget()
        }
    }

    /**
     * Performs the same steps as the back key in selection mode, and does nothing in any other
     * mode.
     */
    fun toggleManageMode() {
        if (tv_right!!.text.toString() == "删除") {
            showRight("管理图片")
            checkManager!!.clearCheckedItems()
            adapter!!.isSelectMode = false
            adapter!!.notifyDataSetChanged()
        }
    }
}
