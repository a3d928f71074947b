/*
 * Lets the user pick a background picture, either from a paged grid of preset photos fetched from
 * the server or from the device album, and hands the chosen path back to the caller as
 * "selectFilePath". Pull-to-refresh loads page 1, and reaching the bottom of the grid loads the
 * next page. Both go through fetchPage, whose success callback stores the page and posts message 1
 * to MyHandler, which then runs updateAdapter. The page counter, total and the adapter's footer
 * and load-more flags are shared by these steps and rolled back when a fetch fails. Picking a
 * preset first saves it on the server through the call that the "fromWhere" extra selects.
 */
package com.elmetro.ring.activity.memor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.widget.RelativeLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.SelectAllPicActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.memor.tool.MemorBgAdapter
import com.elmetro.ring.api.MemorialDayApi
import com.elmetro.ring.api.PersonalApi
import com.elmetro.ring.model.MemorialDay
import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.view.PtrNormalFrameLayout
import com.elmetro.ring.view.listener.OnRcvScrollListener
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import org.jetbrains.anko.toast
import java.lang.ref.WeakReference

class MemorBgActivity : BaseActivity() {

    var photoList: MutableList<PhotoItem>? = null
    var adapter: MemorBgAdapter? = null
    /**
     * Becomes true after the first non-null page; from then on fetch errors show a toast instead
     * of the full error view.
     */
    var showToast = false
    var memorialDay: MemorialDay = MemorialDay()
    var fromWhere: String = ""
    /**
     * The page counter starts at 1; total is the item count reported by the server and decides
     * whether the footer stays visible.
     */
    private var page = 1
    private val pageSize = 10
    private var total = 0

    private val handler = MyHandler(this)


    /**
     * Holds the activity only through a weak reference, so a queued message does not keep a
     * finished activity alive; once the reference is cleared the message is ignored.
     */
    class MyHandler(fragment: Activity) : Handler() {
        var activityRef = WeakReference<Activity>(fragment)

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get() as MemorBgActivity?
            if (activity != null) {
                when (msg.what) {
                    // Message 1 is posted by fetchPage after a page arrives.
                    1 -> {
                        activity.updateAdapter()
                    }
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_memor_change_bg)
        initView()
    }

    fun initView() {
        initToolbar("背景图片")
        if (intent != null && intent.hasExtra("memorialDay")) {
            // Without this extra, memorialDay stays a default instance, and its id is what
            // changePresetBg sends.
            memorialDay = intent.getParcelableExtra("memorialDay")
        }
        if (intent != null && intent.hasExtra("fromWhere")) {
            fromWhere = intent.getStringExtra("fromWhere")
        }
        photoList = ArrayList<PhotoItem>();
        adapter = MemorBgAdapter(context!!, photoList!!)
        adapter!!.recyclerView = findViewById(R.id.recycler_view) as RecyclerView
        adapter!!.headerCount = 1
        adapter!!.listener = (object : MemorBgAdapter.OnAdapterClickListener {
            override fun onItemClick(position: Int) {
                // Opens the album picker limited to one image; the pick comes back in
                // onActivityResult under request code 500.
                startUIForResult(Intent(this@MemorBgActivity, SelectAllPicActivity::class.java)
                        .putExtra("fromWhere", TAG)
                        .putExtra("selectMaxNum", 1), 500)
            }

            override fun onPhotoSelected(id: String, path: String) {
                selectBackground(id, path)
            }
        })

        (findViewById(R.id.recycler_view) as RecyclerView).layoutManager = GridLayoutManager(context, 3)
        (findViewById(R.id.recycler_view) as RecyclerView).adapter = adapter
        adapter!!.onAttachedToRecyclerView(findViewById(R.id.recycler_view) as RecyclerView)
        (findViewById(R.id.recycler_view) as RecyclerView).itemAnimator = DefaultItemAnimator()


        (findViewById(R.id.ptr_frame_layout) as PtrNormalFrameLayout).setPtrHandler(object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                // A refresh always restarts from page 1, so updateAdapter replaces the list rather
                // than appending to it.
                resetAndLoad()
            }
        })
        (findViewById(R.id.ptr_frame_layout) as PtrNormalFrameLayout).postDelayed({ (findViewById(R.id.ptr_frame_layout) as PtrNormalFrameLayout).autoRefresh(true) }, 100)

        (findViewById(R.id.recycler_view) as RecyclerView).addOnScrollListener(object : OnRcvScrollListener() {
            override fun onBottomReached() {
                super.onBottomReached()
                loadNextPage()
            }

            override fun onTopReached() {
            }

            override fun onLoadFinished() {
            }
        })
    }


    private fun resetAndLoad() {
        page = 1
        fetchPage()
    }

    private fun loadNextPage() {
        // Loads only while the footer is shown (more items remain) and no load is running. Setting
        // load-more enabled before the request marks it busy, so repeated bottom-reached events do
        // not skip pages.
        if (adapter!!.isShowFooter && !adapter!!.isLoadMoreEnabled) {
            adapter!!.setLoadMoreEnabled(true)
            page++
            fetchPage()
        }
    }

    private fun fetchPage() {
        MemorialDayApi.getPresetPhotos(page.toString() + "", pageSize.toString() + "", object : CallbackListener {
            override fun onSuccess(data: Any?, msg: String?) {
                if (data != null) {
                    showToast = true
                    // Copies the returned page; updateAdapter appends this copy.
                    photoList = ArrayList(data as MutableList<PhotoItem>)
                    if (!TextUtils.isEmpty(msg)) {
                        // The server reports the total count in msg; a blank msg leaves the
                        // previous total unchanged.
                        total = Integer.valueOf(msg)
                    }
                    AppUtil.sendHandlerMessage(handler, null, 1)
                } else {
                    // On page 1 this only stops the refresh spinner; on a later page it steps the
                    // counter back so the next bottom-reached event retries the same page.
                    if (page == 1) {
                        (findViewById(R.id.ptr_frame_layout) as PtrNormalFrameLayout).refreshComplete()
                    } else {
                        page--
                    }
                    adapter!!.setLoadMoreEnabled(false)
                }
            }

            override fun onError(msgDes: String?, msgCode: Int) {
                if (page == 1) {
                    (findViewById(R.id.ptr_frame_layout) as PtrNormalFrameLayout).refreshComplete()
                } else {
                    page--
                }
                adapter!!.setLoadMoreEnabled(false)
                // Before any page has loaded, the error replaces the screen content; afterwards
                // only a toast appears.
                if (!showToast) {
                    DringUtil.showAccessErrorView(this@MemorBgActivity, base_layout as RelativeLayout, msgDes)
                } else {
                    toast(msgDes + "")
                }
            }
        })
    }


    private fun updateAdapter() {
        if (page == 1) {
            adapter?.clearItemsIfAny()
        }
        adapter!!.appendItems(photoList!!)
        if (page == 1) {
            (findViewById(R.id.ptr_frame_layout) as PtrNormalFrameLayout).refreshComplete()
        }
        // The footer stays while more items may remain. For example, with pageSize 10 and total
        // 25, page 2 gives 20 < 25 and the footer stays; page 3 gives 30, so it hides and
        // loadNextPage stops.
        adapter!!.setShowFooter(page * pageSize < total)
        // Clears the busy flag so loadNextPage can run again.
        adapter!!.setLoadMoreEnabled(false)
    }


    fun selectBackground(bgId: String, url: String) {
        showLoadingDialog("请稍候")
        // fromWhere selects the server call that stores the preset: either the memorial day's
        // background or the main theme picture.
        if (fromWhere == "MemorDetailActivity") {
            MemorialDayApi.changePresetBg(memorialDay.id, bgId, object : CallbackListener {
                override fun onSuccess(data: Any?, msg: String?) {
                    dismissLoadingDialog()
                    // The preset's url is returned to the caller in the same extra that the album
                    // path uses.
                    setResult(Activity.RESULT_OK, Intent().putExtra("selectFilePath", url))
                    back()
                }

                override fun onError(msgDes: String?, msgCode: Int) {
                    // On failure the screen stays open so the user can pick again.
                    AppUtil.showToastObject("操作失败")
                    dismissLoadingDialog()
                }
            })
        } else if (fromWhere == "BaseMainActivity") {
            PersonalApi.setPresetMainThemePic(bgId, object : CallbackListener {
                override fun onSuccess(data: Any?, msg: String?) {
                    dismissLoadingDialog()
                    setResult(Activity.RESULT_OK, Intent().putExtra("selectFilePath", url))
                    back()
                }

                override fun onError(msgDes: String?, msgCode: Int) {
                    AppUtil.showToastObject("操作失败")
                    dismissLoadingDialog()
                }
            })
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 500) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the first selected path is returned; an empty list leaves this screen open.
                val selectPhotoList = data!!.getStringArrayListExtra("selectPhotoList")
                if (selectPhotoList.size > 0) {
                    var url = selectPhotoList.get(0)
                    setResult(Activity.RESULT_OK, Intent().putExtra("selectFilePath", url))
                    back()
                }
            }
        }
    }


}
