/*
 * Shows a paged list of activity posts beneath a rotating advert banner, with pull-to-refresh and
 * load-more on scroll. A refresh starts two independent requests: the advert list of type 4 and a
 * page of posts. The page comes back through a PageCall callback that fills leaf_list_view and
 * posts message 1 to the handler, which completes both the list and the pull-to-refresh UI.
 * Adverts arrive separately as a CommunityAdvertEvent over EventBus, so registration in onCreate
 * has to happen before the first refresh and is undone in onDestroy.
 */
package com.elmetro.ring.activity.community

import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.LinearLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.adapter.ActiveAdapter
import com.elmetro.ring.activity.community.event.CommunityAdvertEvent
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.activity.main.base.openWebPage
import com.elmetro.ring.activity.main.view.BannerImageLoader
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.Advert
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.PageData
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.MessageHandler
import com.elmetro.ring.view.listener.OnScrollMoreListener
import com.youth.banner.Transformer
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import kotlinx.android.synthetic.main.active_list.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ActiveListActivity : BaseActivity() {
    private var adapter: ActiveAdapter? = null
    /**
     * Kept as a field so a banner click position can index back into the same list the banner
     * images were built from.
     */
    private var adverts: List<Advert> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.active_list)
        regEventBus()
        initToolbar("Lumi情感社区-Lumi情感活动")
        initViews()
    }

    private fun initViews() {
        val height = AppUtil.getThumbnailHeight(this)
        // Full width, with the height taken from the app's thumbnail height.
        banner.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        adapter = ActiveAdapter(getContext()!!, mutableListOf()) { postInfo, _ ->
            openWebPage(this, "活动详情", postInfo.url)
        }
        leaf_list_view.viewAdapter = adapter as BaseAdapter<Any>
        leaf_list_view.setupRecyclerView()
        // Keeps horizontal drags, such as swiping the banner, from starting a pull-to-refresh.
        ptr_frame_layout.disableWhenHorizontalMove(true)
        ptr_frame_layout.setPtrHandler(object: PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                startRefresh()
            }
        })
        scroll_view.setOnScrollMoreListener(object: OnScrollMoreListener {
            override fun onLoadMore() {
                loadMore()
            }
        })
        // Triggers onRefreshBegin and so startRefresh, which makes the first load take the same
        // path as a manual pull.
        ptr_frame_layout.postDelayed({ ptr_frame_layout.autoRefresh(true) }, 100)
    }

    private fun startRefresh() {
        loadAdverts()
        // loadPage is handed in as a block, so leaf_list_view decides when it runs relative to its
        // own paging state.
        leaf_list_view.refresh {
            loadPage()
        }
    }

    private fun loadMore() {
        leaf_list_view.loadMore {
            loadPage()
        }
    }

    private fun loadPage() {
        try {
            // Page number and size are read from leaf_list_view, so refresh and loadMore control
            // which page is requested.
            CommunityApi.getActiveList(leaf_list_view.currPage, leaf_list_view.pageSize,
                    "",object: PageCall<PostInfo>{
                        override fun onPageLoaded(data: PageData<PostInfo>) {
                            leaf_list_view.listData = data.listOrEmpty as MutableList<Any>
                            leaf_list_view.totalSize = data.totalCount
                            // View work is not done here; it is sent to the handler as what = 1
                            // instead.
                            AppUtil.sendHandlerMessage(handler, "", 1)
                        }
                    })
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }

    /**
     * Message codes: 1 finishes a page load, and -1 shows msg.obj as a toast and stops the
     * pull-to-refresh spinner; other codes are ignored.
     */
    private val handler = object: MessageHandler<ActiveListActivity>(this) {
        override fun dispatchMessage(activity: ActiveListActivity, msg: Message) {
            try {
                when (msg.what) {
                    1 -> updateUi()
                    -1 -> {
                        AppUtil.showToastObject(msg.obj)
                        ptr_frame_layout.refreshComplete()
                    }
                }
            } catch(e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun updateUi() {
        // The list finishes first, and the pull-to-refresh header is closed from its completion
        // block.
        leaf_list_view.refreshComplete {
            ptr_frame_layout.refreshComplete()
        }
    }

    private fun loadAdverts() {
        try {
            CommunityApi.getAdvertList(4)
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommunityAdvertEvent) {
        // Only a non-empty list of type 4 replaces the adverts; an empty list or another type
        // keeps the current banner.
        if (event.adverts != null && event.adverts!!.isNotEmpty() && event.type == 4) {
            adverts = event.adverts!!
            refreshBanner()
        }
        // Runs for every advert event, whatever its type or content, so the spinner stops even
        // when the banner is not changed.
        ptr_frame_layout.refreshComplete()
    }

    private fun refreshBanner() {
        if (adverts.isNotEmpty()) {
            val images = mutableListOf<String>()
            for (element in adverts)
                // Images are added in advert order, so banner position n refers to adverts[n].
                images.add(element.pic)
            banner.setBannerStyle(1)
            banner.setImageLoader(BannerImageLoader())
            banner.setImages(images)
            banner.setBannerAnimation(Transformer.Default)
            banner.isAutoPlay(true)
            // Three seconds between slides.
            banner.setDelayTime(3000)
            banner.setIndicatorGravity(6)
            banner.setOnBannerListener { position ->
                val info = adverts[position]
                // Adverts with an empty url do nothing on click.
                if (!TextUtils.isEmpty(info.url)) {
                    openWebPage(this, info.title, info.url)
                }
            }
            banner.start()
        }
    }

    override fun onStart() {
        super.onStart()
        // Auto-play runs only while the activity is visible, from onStart to onStop.
        banner.startAutoPlay()
    }

    override fun onStop() {
        super.onStop()
        banner.stopAutoPlay()
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegEventBus()
    }

}
