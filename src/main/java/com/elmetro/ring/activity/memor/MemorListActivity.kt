/*
 * Shows a paged list of memorial days loaded from MemorialDayApi, with at most one pinned day
 * shown as a list header instead of as a row. Pull-to-refresh calls resetToFirstPage and scrolling
 * to the bottom calls appendNextPage. Both go through requestMemorialDays, whose success callback
 * stores the page in fields and sends message 1 to MyHandler, which then calls renderList to fill
 * the adapter. animateTitleBar fades the toolbar in or out depending on whether a pinned header
 * exists and how far the list is scrolled. EventBus MemorEvent messages patch single days through
 * updateDay, and list rebuilds, updates and deletions are written to local storage by
 * saveRemindList.
 */
package com.elmetro.ring.activity.memor

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout

import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.MainUpdateMemorialDayEvent
import com.elmetro.ring.activity.memor.tool.MemorAdapter
import com.elmetro.ring.activity.memor.tool.MemorEvent
import com.elmetro.ring.api.MemorialDayApi
import com.elmetro.ring.model.MemorialDay
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.PlatformUtil
import com.elmetro.ring.util.setOnNoDoubleClickListener
import com.elmetro.ring.view.ContextMenuPopu
import com.elmetro.ring.view.DividerItemDecoration
import com.elmetro.ring.view.listener.OnScrollMoreListener
import com.elmetro.ring.view.listener.OnScrollSlidingListener
import com.google.gson.Gson

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout

import kotlinx.android.synthetic.main.activity_memor.*

import java.lang.ref.WeakReference
import java.util.Collections

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.toast

class MemorListActivity : BaseActivity() {
    /**
     * Replaced on every showContextMenu call, so it holds only the most recently shown popup.
     */
    var contextMenuPopu: ContextMenuPopu? = null
    /**
     * One-based page number. resetToFirstPage sets it to 1, appendNextPage increments it before
     * requesting, and onError decrements it again when a load-more request fails.
     */
    private var page: Int = 0
    /**
     * Combined with page and totalCount to decide whether a footer is shown. For example, page 2
     * with totalCount 250 gives 200 < 250, so the footer stays visible.
     */
    private val pageSize: Int = 100
    /**
     * Parsed from result[1] of each successful response; it stays unchanged when the response has
     * no count.
     */
    private var totalCount: Int = 0
    private var adapter: MemorAdapter? = null
    /**
     * After each request this holds only the latest page's days. The adapter's own list holds the
     * accumulated rows.
     */
    private var dayList: MutableList<MemorialDay>? = null
    /**
     * The pinned day. An instance with an empty id means nothing is pinned, and every check here
     * tests TextUtils.isEmpty(id) rather than null alone.
     */
    private var selectedDay: MemorialDay? = MemorialDay()
    /**
     * Mirrors the direction of the last animateTitleBar call, so the scroll listener only starts
     * an animation when the direction actually changes.
     */
    private var titleVisible = false
    /**
     * Stays false until the first successful response. It decides whether a request error shows
     * the full error view or only a toast.
     */
    private var loaded = false
    /**
     * Set when the list changes locally; finish posts a clear event only when this is true.
     */
    private var dataChanged = false

    /**
     * Set to true by the drown-mode callback. applyTopOffset adds the status bar height when it is
     * true, and initToolbar2 passes it to the toolbar.
     */
    var statusBarTranslucent = false

    /**
     * The handler holds the activity weakly, and onDestroy drops its pending messages.
     */
    private val handler = MyHandler(this)

    protected override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // Drown mode is requested before setContentView and before initView builds the toolbar.
        initDrownListener()
        setContentView(R.layout.activity_memor)
        initView()
    }

    fun initDrownListener() {
        AppUtil.setUiDrownMode(context as Activity, object : AppUtil.UIDrownListener {
            override fun onUiDrowned() {
                statusBarTranslucent = true
            }

            override fun onUiDrownUnsupported() {
            }
        })
    }

    /**
     * Sets the top margin of the pull-to-refresh frame. Zero lets the pinned header sit under the
     * faded toolbar. A nonzero offset gets the status bar height added when translucent; for
     * example, a toolbar height of 56 plus a status bar of 24 gives a margin of 80.
     */
    fun applyTopOffset(topOffset: Int) {
        var mTopOffset = topOffset
        if (statusBarTranslucent && mTopOffset != 0)
            mTopOffset += AppUtil.getStatusBarHeight()

        val params = ptr_frame_layout.layoutParams as RelativeLayout.LayoutParams
        params.setMargins(0,
                mTopOffset, 0, 0)
        ptr_frame_layout.layoutParams = params
    }


    /**
     * Both add buttons start MemorAddActivity with request code 100. The white "outside" buttons
     * are the ones left visible while animateTitleBar has faded the toolbar out.
     */
    fun initToolbar2() {
        base_layout = findViewById(com.dratadex.drz.R.id.base_layout) as View
        toolbar_layout = findViewById(R.id.toolbar_layout) as FrameLayout

        drown_toolbar.setTitle("纪念日")
        drown_toolbar.initStatusBar(statusBarTranslucent, base_layout!!, this)
        drown_toolbar.setBackIcon(R.drawable.ic_action_back)
        drown_toolbar.setRightIcon(R.drawable.ic_add_memorial)


        (drown_toolbar!!.findCachedView(R.id.btn_right) as ImageButton).setOnNoDoubleClickListener {

            var intent = Intent(this@MemorListActivity, MemorAddActivity::class.java)
            startUIForResult(intent, 100)
        }

        (drown_toolbar!!.findCachedView(R.id.btn_back_outside) as ImageButton).setOnNoDoubleClickListener {
            back()
        }

        (drown_toolbar!!.findCachedView(R.id.btn_right_outside) as ImageButton).setOnNoDoubleClickListener {
            var intent = Intent(this@MemorListActivity, MemorAddActivity::class.java)
            startUIForResult(intent, 100)
        }
        (drown_toolbar!!.findCachedView(R.id.btn_right_outside) as ImageButton).imageResource = R.drawable.ic_add_memorial_white
        (drown_toolbar!!.findCachedView(R.id.btn_back_outside) as ImageButton).imageResource = R.drawable.ic_action_back_white
    }


    fun initView() {


        initToolbar2()

        animateTitleBar(false, 0)

        dayList = ArrayList<MemorialDay>()

        adapter = MemorAdapter(this, dayList!!)
        // A tap opens the detail screen or, for a recommended day, the add screen prefilled with
        // that day. The async variants show a single-entry menu whose listener has type 0, which
        // deletes the day.
        adapter!!.setListener(object : MemorAdapter.OnAdapterClickListener {
            override fun onItemClick(position: Int, day: MemorialDay) {
                var intent = Intent(this@MemorListActivity, MemorDetailActivity::class.java).putExtra("memorialDay", day)
                startUI(intent)
            }

            override fun onRecommendClick(position: Int, day: MemorialDay) {
                var intent = Intent(context, MemorAddActivity::class.java).putExtra("memorialDay", day)
                startUI(intent)
            }

            override fun onItemClickAsync(position: Int, day: MemorialDay) {
                showContextMenu(arrayOf("删除"), MenuOnClickListener(0, position, day))
            }

            override fun onRecommendClickAsync(position: Int, day: MemorialDay) {
                showContextMenu(arrayOf("清除"), MenuOnClickListener(0, position, day))

            }
        })


        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        recycler_view!!.layoutManager = layoutManager
        recycler_view!!.itemAnimator = DefaultItemAnimator()
        recycler_view!!.addItemDecoration(
                DividerItemDecoration(layoutManager.orientation, resources.getColor(R.color.line_color))
        )



        scroll_view.setOnScrollMoreListener(object : OnScrollMoreListener {
            override fun onLoadMore() {
                appendNextPage()
            }
        })


        recycler_view.adapter = adapter

        ptr_frame_layout.setPtrHandler(object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                resetToFirstPage()
            }
        })


        scroll_view.setOnScrollSlidingListener(object : OnScrollSlidingListener {
            override fun onScrolling(scrollY: Int) {
                // This only applies when a pinned header exists. Scrolling past 200 shows the
                // toolbar and scrolling back hides it, each with an 800 ms fade. For example,
                // scrollY 250 with titleVisible false starts the show animation.
                if (adapter!!.headerCount != 0) {
                    if (scrollY > 200) {
                        if (!titleVisible)
                            animateTitleBar(true, 800)
                    } else {
                        if (titleVisible)
                            animateTitleBar(false, 800)
                    }
                }
            }
        })

        // autoRefresh triggers onRefreshBegin, so the first load takes the same resetToFirstPage
        // path as a manual pull.
        ptr_frame_layout.postDelayed(object : Runnable {
            override fun run() {
                ptr_frame_layout.autoRefresh(true, 500)
            }
        }, 100)


        // Registers this activity for onEventMainThread; onDestroy unregisters it.
        regEventBus()
    }

    /**
     * isLoadMoreEnabled acts as an in-flight flag. It is set here and cleared by renderList or
     * onError, so repeated scroll callbacks cannot request the same page twice.
     */
    private fun appendNextPage() {
        if (adapter!!.isShowFooter) {
            if (!adapter!!.isLoadMoreEnabled) {
                adapter!!.setLoadMoreEnabled(true)
                page++
                requestMemorialDays()
            }
        }
    }

    private fun resetToFirstPage() {
        page = 1
        requestMemorialDays()
    }


    /**
     * A list update scrolls to the top and hands the day to updateDay. A background update on the
     * pinned header refreshes row 0 and notifies the main screen. On any other row it only patches
     * bgUrl in the first match and marks dataChanged, without notifying the adapter.
     */
    @Subscribe
    fun onEventMainThread(event: MemorEvent) {
        val message = event.message

        if (message == DrAction.memorialDayUpdateList) {
            val day = event.memorialDay

            scroll_view.scrollTo(0, 0)

            updateDay(day!!)
        } else if (message == DrAction.memorialDayItemBackgroundUpdate) {
            val day = event.memorialDay

            if (adapter!!.headerCount > 0 && adapter!!.getExtraDay()?.id == day?.id) {
                adapter!!.getExtraDay()?.bgUrl = day!!.bgUrl
                adapter!!.notifyItemChanged(0)

                postUpdateEvent(day)
            } else {
                for (tempDay in adapter!!.list) {
                    if (tempDay.id == day?.id) {
                        tempDay.bgUrl = day!!.bgUrl
                        dataChanged = true
                        return
                    }
                }
            }
        }
    }


    /**
     * Runs from MyHandler after a successful request. Page 1 clears the adapter and decides
     * between the header layout and the plain layout, and every page then appends dayList.
     */
    private fun renderList() {
        if (page == 1) {
            if (adapter != null) {
                adapter!!.clearItemsIfAny()
            }

            // With a pinned day, the header row is shown and the toolbar fades out. Without one,
            // the content is pushed below the toolbar and the toolbar fades in.
            if (selectedDay != null && !TextUtils.isEmpty(selectedDay!!.id)) {
                adapter!!.setExtraDay(selectedDay)
                adapter!!.headerCount = 1

                if (titleVisible)
                    animateTitleBar(false, 2000)
            } else {
                adapter!!.headerCount = 0

                applyTopOffset(AppUtil.toolbarHeight)
                animateTitleBar(true, 2000)
            }
        }

        // An empty page appends nothing but still refreshes the adapter, so a cleared page 1 is
        // redrawn.
        if (dayList!!.size != 0) {
            adapter!!.appendData(dayList!!)
        } else {
            adapter!!.notifyDataSetChanged()
        }

        if (page == 1) {
            ptr_frame_layout.refreshComplete()


            // On the header layout the offset goes back to 0, and the content fades in from 0.1 to
            // full alpha over 2000 ms.
            if (selectedDay !=null && !TextUtils.isEmpty(selectedDay!!.id)){
                applyTopOffset(0)
                val alphaAnimation = AlphaAnimation(0.1f, 1f)
                alphaAnimation.duration = 2000
                scroll_view.startAnimation(alphaAnimation)
            }
        }

        // Example: page 1 with totalCount 100 gives 100 < 100, which is false, so no footer and no
        // further paging.
        adapter!!.isShowFooter = page * pageSize < totalCount
        // Clears the in-flight flag set by appendNextPage.
        adapter!!.setLoadMoreEnabled(false)

        if (adapter!!.itemCount == 0) {
            DringUtil.showEmptyView(this, base_layout as RelativeLayout, "快来记下和Ta\n一起甜蜜浪漫的日子吧", R.drawable.empty_date)

        } else {
            DringUtil.removeEmptyView(this, base_layout!!)

        }
        // The stored list is rewritten after every render.
        saveRemindList()
    }

    /**
     * The response is an array: index 0 holds the page's days, index 1 the total count, and index
     * 2 the pinned day. Each index is checked for size and null before use. Rendering is handed to
     * the handler instead of being done here.
     */
    private fun requestMemorialDays() {
        MemorialDayApi.getMemorialDayList(page.toString(), pageSize.toString(), object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                if (!loaded)
                    DringUtil.removeEmptyView(this@MemorListActivity, base_layout!!)
                loaded = true

                if (data == null)
                    return

                // [0]: days of this page, [1]: total count, [2]: pinned day
                val result = data as Array<Any>

                if (result.size > 1 && result[1] != null) {
                    var count = result[1].toString()

                    // An empty count string is treated as 0.
                    if ("" == count)
                        count = "0"

                    totalCount = Integer.parseInt(count)
                }

                if (result.size > 0 && result[0] != null)
                    // Copies into a new ArrayList, so the removal and sort below act on this copy.
                    dayList = ArrayList<MemorialDay>(result[0] as List<MemorialDay>)
                // With no pinned day in the response, page 1 resets it to empty, while later pages
                // keep the one from page 1.
                if (result.size > 2 &&
                        result[2] != null)
                    selectedDay = result[2] as MemorialDay
                else if (page == 1)
                    selectedDay = MemorialDay()

                // Removes the pinned day from the page so it does not show both as the header and
                // as a row. Only the first match is removed.
                if (dayList!!.size > 0 &&
                        selectedDay != null && !TextUtils.isEmpty(selectedDay!!.id)) {

                    for (i in dayList!!.indices) {
                        if (dayList!![i].id == selectedDay!!.id) {
                            dayList!!.removeAt(i)
                            break
                        }
                    }
                }

                // Sorting relies on MemorialDay's natural ordering.
                Collections.sort(dayList!!)

                // Tells the main screen which day is pinned.
                if (selectedDay != null && !TextUtils.isEmpty(selectedDay!!.id))
                    postUpdateEvent(selectedDay)

                // Message what 1 makes MyHandler call renderList.
                AppUtil.sendHandlerMessage(handler, "success", 1)
            }

            // A failure on page 1 just stops the refresh spinner. On later pages it clears the
            // in-flight flag and undoes the page increment, so the next scroll retries the same
            // page. Before any success the toolbar is shown with a full error view; after that
            // only a toast appears.
            override fun onError(reason: String?, responseCode: Int) {
                if (page == 1) {
                    ptr_frame_layout.refreshComplete()
                } else {
                    adapter!!.setLoadMoreEnabled(false)
                    page--
                }

                if (!loaded) {
                    animateTitleBar(true, 2000)
                    DringUtil.showAccessErrorView(this@MemorListActivity, base_layout as RelativeLayout, reason)
                } else
                    toast(reason + "")
            }
        })
    }

    /**
     * A null day is also posted by deleteMemorialDay when the list becomes empty.
     */
    fun postUpdateEvent(day: MemorialDay?) {
        EventBus.getDefault().post(MainUpdateMemorialDayEvent(day))
    }

    /**
     * Called from finish when dataChanged is set.
     */
    fun postClearEvent() {
        EventBus.getDefault().post(MainUpdateMemorialDayEvent(null))
    }

    /**
     * Only type 0 does anything (delete); any other type is ignored.
     */
    inner class MenuOnClickListener(var type: Int, var position: Int, var memorialDay: MemorialDay) : View.OnClickListener {

        override fun onClick(v: View) {
            if (type == 0) {
                deleteMemorialDay(memorialDay, position)
            }
        }
    }

    fun showContextMenu(menuText: Array<String>, vararg menuOnClickListener: View.OnClickListener) {
        contextMenuPopu = ContextMenuPopu(this, true, menuText, *menuOnClickListener)

        // With no base layout the popup is created but never shown.
        if (base_layout != null)
            contextMenuPopu?.showAtLocation(base_layout!!, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
    }

    /**
     * Showing fades the toolbar from 0 to 1, hides the white outside buttons, shows the status bar
     * view and switches the status bar to dark mode. Hiding reverses all four. Duration 0, as used
     * in initView, hides the toolbar at once.
     */
    fun animateTitleBar(isShow: Boolean, duration: Long) {
        val propertyValuesHolder: PropertyValuesHolder
        if (isShow) {
            propertyValuesHolder = PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
            titleVisible = true

            (drown_toolbar!!.findCachedView(R.id.btn_right_outside) as ImageButton).visibility = View.GONE
            (drown_toolbar!!.findCachedView(R.id.btn_back_outside) as ImageButton).visibility = View.GONE
            view_statusbar.visibility = View.VISIBLE
            PlatformUtil.setStatusBarDarkMode(this, true)
        } else {
            propertyValuesHolder = PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
            titleVisible = false

            (drown_toolbar!!.findCachedView(R.id.btn_right_outside) as ImageButton).visibility = View.VISIBLE
            (drown_toolbar!!.findCachedView(R.id.btn_back_outside) as ImageButton).visibility = View.VISIBLE
            view_statusbar.visibility = View.INVISIBLE
            PlatformUtil.setStatusBarDarkMode(this, false)
        }
        ObjectAnimator.ofPropertyValuesHolder(toolbar_layout, propertyValuesHolder).setDuration(duration).start()
    }

    protected override fun onDestroy() {
        super.onDestroy()
        // Drops queued render messages so renderList does not run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)

        unRegEventBus()
    }

    /**
     * Applies one edited day. If toppin is "1", the day becomes the header, replacing or demoting
     * any existing one. Otherwise the day is unpinned from the header or replaces its matching
     * row. Rows match by id or by the day's markPresetId.
     */
    fun updateDay(tempMemorialDay: MemorialDay) {

        if (adapter!!.itemCount == 0)
            DringUtil.removeEmptyView(this, base_layout!!)


        if (tempMemorialDay.toppin == "1") {
            if (adapter!!.headerCount > 0) {
                // The same day is re-pinned, so only the header content changes.
                if (adapter!!.getExtraDay()!!.id == tempMemorialDay.id) {
                    adapter!!.setExtraDay(tempMemorialDay)
                    adapter!!.notifyDataSetChanged()

                } else {
                    // A different day is pinned. The old header gets toppin "0" and goes back into
                    // the sorted list, after rows matching the new day are removed.
                    var extraDay = adapter!!.getExtraDay()
                    extraDay!!.toppin = "0"
                    var XI = adapter!!.list.iterator()
                    while (XI.hasNext()) {
                        var day = XI.next()
                        if (tempMemorialDay.id == day.id) {
                            XI.remove()
                        } else if (!TextUtils.isEmpty(tempMemorialDay.markPresetId) && tempMemorialDay.markPresetId == day.id) {
                            XI.remove()
                        }
                    }
                    adapter!!.list.add(0, extraDay)
                    adapter!!.list.sort()
                    adapter!!.setExtraDay(tempMemorialDay)
                    adapter!!.notifyDataSetChanged()

                }
            } else {
                // This is the first pinned day. The header appears, the content moves under the
                // faded toolbar, and matching rows leave the list.
                adapter!!.headerCount = 1
                adapter!!.setExtraDay(tempMemorialDay)
                var XI = adapter!!.list.iterator()
                while (XI.hasNext()) {
                    var day = XI.next()
                    if (tempMemorialDay.id == day.id) {
                        XI.remove()
                        adapter!!.notifyDataSetChanged()
                    } else if (!TextUtils.isEmpty(tempMemorialDay.markPresetId) && tempMemorialDay.markPresetId == day.id) {
                        XI.remove()
                        adapter!!.notifyDataSetChanged()
                    }
                }
                adapter!!.notifyDataSetChanged()

                applyTopOffset(0)
                animateTitleBar(false, 2000)
            }

            // The main screen is told about every pin, whichever branch ran.
            postUpdateEvent(tempMemorialDay)
        } else {
            if (adapter!!.headerCount > 0) {
                // The header day itself was unpinned. It returns to the sorted list and the
                // toolbar fades back in.
                if (adapter!!.getExtraDay()!!.id == tempMemorialDay.id) {
                    adapter!!.headerCount = 0
                    adapter!!.list.add(0, tempMemorialDay)
                    adapter!!.list.sort()
                    adapter!!.notifyDataSetChanged()

                    applyTopOffset(AppUtil.toolbarHeight)
                    animateTitleBar(true, 2000)
                    dataChanged = true
                } else {
                    // Replaces the first row matching by id or preset id, then returns. If nothing
                    // matches, the day is inserted and the list re-sorted.
                    for (i in adapter!!.list.indices) {
                        if (adapter!!.list.get(i).id == tempMemorialDay.id) {
                            adapter!!.list.set(i, tempMemorialDay)
                            adapter!!.list.sort()
                            adapter!!.notifyDataSetChanged()
                            return
                        } else if (!TextUtils.isEmpty(tempMemorialDay.markPresetId) && tempMemorialDay.markPresetId == adapter!!.list.get(i).id) {
                            adapter!!.list.set(i, tempMemorialDay)
                            adapter!!.list.sort()
                            adapter!!.notifyDataSetChanged()
                            return
                        }
                    }
                    adapter!!.list.add(0, tempMemorialDay)
                    adapter!!.list.sort()
                    adapter!!.notifyDataSetChanged()

                }
            } else {
                for (i in adapter!!.list.indices) {
                    if (adapter!!.list.get(i).id == tempMemorialDay.id) {
                        adapter!!.list.set(i, tempMemorialDay)
                        adapter!!.list.sort()
                        adapter!!.notifyDataSetChanged()
                        dataChanged = true
                        return
                    } else if (!TextUtils.isEmpty(tempMemorialDay.markPresetId) && tempMemorialDay.markPresetId == adapter!!.list.get(i).id) {
                        adapter!!.list.set(i, tempMemorialDay)
                        adapter!!.list.sort()
                        adapter!!.notifyDataSetChanged()
                        dataChanged = true
                        return
                    }
                }
                adapter!!.list.add(0, tempMemorialDay)
                adapter!!.list.sort()
                adapter!!.notifyDataSetChanged()
                dataChanged = true

            }
        }

        saveRemindList()
    }

    /**
     * Position -1 is treated as the pinned header. For a row without a time, the request sends an
     * empty id and the row's own id as the preset id.
     */
    private fun deleteMemorialDay(memorialDay: MemorialDay, position: Int) {
        showLoadingDialog("请稍候")

        var id = memorialDay.id
        var markPrestId = "0"
        if (position != -1) {

            // an item without a time is a preset day, deleted by its preset id
            if (TextUtils.isEmpty(adapter!!.getDay(position)!!.time)) {
                id = ""
                markPrestId = adapter!!.getDay(position)!!.id
            }
        }


        MemorialDayApi.deleteMemorialDay(id, markPrestId, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {


                // Deleting the header resets selectedDay to empty and restores the toolbar layout.
                if (position == -1) {
                    adapter!!.headerCount = 0
                    applyTopOffset(AppUtil.toolbarHeight)
                    animateTitleBar(true, 2000)
                    selectedDay = MemorialDay()
                } else {
                    // toDataPosition maps the adapter position to an index in the adapter's list.
                    adapter!!.list.removeAt(adapter!!.toDataPosition(position))
                }
                adapter!!.notifyDataSetChanged()

                // Once nothing is left, the empty view is shown and the main screen gets a null
                // day.
                if (adapter!!.getItemCount() == 0) {
                    AppUtil.showToastObject("纪念日已全部删除")
                    DringUtil.showEmptyView(this@MemorListActivity, base_layout as RelativeLayout, "快来记下和Ta\n一起甜蜜浪漫的日子吧", R.drawable.empty_date)
                    postUpdateEvent(null)
                } else {
                    AppUtil.showToastObject("删除成功")
                }

                dataChanged = true

                saveRemindList()
                dismissLoadingDialog()

                // A day linked to a preset also deletes that preset, with no callback, so its
                // result is ignored.
                if (!TextUtils.isEmpty(memorialDay.markPresetId) && "0" != memorialDay.markPresetId)
                    deletePresetDay("", memorialDay.markPresetId)
            }

            fun deletePresetDay(id: String, markPrestId: String) {
                MemorialDayApi.deleteMemorialDay(id, markPrestId, null)
            }

            override fun onError(reason: String?, responseCode: Int) {
                AppUtil.showToastObject("删除失败:$reason")
                dismissLoadingDialog()
            }
        })
    }

    /**
     * Runs callbacks on the thread whose looper it was created on. Message what 1 renders the
     * list, and -1 stops the refresh and toasts msg.obj when present.
     */
    class MyHandler(activity: Activity) : Handler() {
        var activityRef: WeakReference<Activity>

        init {
            activityRef = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            val context = activityRef.get() as MemorListActivity
            if (msg.what == 1) {
                context.renderList()
            } else if (msg.what == -1) {
                context.ptr_frame_layout.refreshComplete()

                if (msg.obj != null) {
                    AppUtil.showToastObject(msg.obj.toString())
                }
            }
        }
    }

    /**
     * The clear event is posted before the activity finishes, and only if something changed.
     */
    override fun finish() {
        if (dataChanged)
            postClearEvent()

        super.finish()
    }

    /**
     * Serializes the adapter's days with Gson and stores the JSON under the key "remind_list".
     */
    fun saveRemindList() {
        val dayMap = adapter!!.getAllDays()
        val daysStr = Gson().toJson(dayMap)

        AppUtil.saveString("remind_list", daysStr)
    }
}
