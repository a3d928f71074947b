/*
 * Shows the user's sign card messages as a list whose newest items sit at the bottom, with
 * pull-to-refresh loading older pages. Requests go out through SignApi, and pages come back as
 * SignCardMsgListEvent on the EventBus, filtered by the action string. Page 1 replaces the list
 * and each later page is prepended above it. The page, pageSize and totalCount fields decide
 * whether the adapter footer offers more to load. Sign, remind and invite calls each block repeats
 * with their own ready flag, and a long press picks the item that doShareAction later turns into
 * share content.
 */
package com.elmetro.ring.activity.sign

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.widget.ImageButton
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.PicViewerActivity
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.sign.adapter.SignMsgListAdapter
import com.elmetro.ring.activity.sign.util.AlreadySignEvent
import com.elmetro.ring.activity.sign.util.SignCardMsgAddEvent
import com.elmetro.ring.activity.sign.util.SignCardMsgListEvent
import com.elmetro.ring.activity.sign.util.SignMarkMsgReadEvent
import com.elmetro.ring.activity.sign.util.SpaceItemDecoration
import com.elmetro.ring.api.SignApi
import com.elmetro.ring.model.ShareInfo
import com.elmetro.ring.model.SignCardItem
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import com.elmetro.ring.view.PtrNormalFrameLayout
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.net.URLEncoder

class SignMsgListActivity : BaseActivity(){

    /**
     * Holds only the most recently received page, already reversed; the adapter's own list holds
     * everything on screen.
     */
    var cardItems: MutableList<SignCardItem>? = null
    var adapter: SignMsgListAdapter? = null

    /**
     * One-based number of the oldest page loaded so far; it is raised just before each load-more
     * request.
     */
    private var page = 1
    private val pageSize = 10
    /**
     * Total reported by the server in the event's offset field, then bumped locally as items are
     * added.
     */
    private var totalCount = 0

    /**
     * Set once page 1 has arrived; until then every pull requests page 1 again instead of loading
     * more.
     */
    var hasFirstPage = false

    /**
     * Sent with each list request and compared against incoming events, so replies for any other
     * action are ignored.
     */
    var action = "get_signcard_msg_list"

    /**
     * 待分享的打卡项
     */
    var selectedItem: SignCardItem? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_signcard_index2)
        initUi()
    }

    fun initUi() {
        // Registered here and unregistered in onDestroy, so list and add events are handled only
        // while the activity exists.
        regEventBus()
        initToolbar("DR打卡")
        initShareLitener()
        findViewById<ImageButton>(R.id.btn_add)?.bindNoDoubleClickListener{sign()}
        cardItems = ArrayList()
        adapter = SignMsgListAdapter(getContext()!!, cardItems!!)
        adapter!!.pagingMode = false
        adapter!!.listener = object : SignMsgListAdapter.SignMsgListener {
            override fun onItemClick(item: SignCardItem, position: Int) {
                // The viewer gets a one-entry list holding this item's url, opened at index 0, so
                // item.url must be non-null.
                val imgUrlList = ArrayList<String>()
                imgUrlList.add(item.url!!)
                startUI(Intent(act!!, PicViewerActivity::class.java)
                        .putStringArrayListExtra("imageUrlList", imgUrlList).putExtra("position", 0))
            }

            override fun onItemLongClick(item: SignCardItem, position: Int) {
                // Remembered so that doShareAction, triggered from the popup, knows which card to
                // share.
                selectedItem = item
                sharehandle!!.showPopup(base_layout)
            }

            override fun onPunch(item: SignCardItem, position: Int) {
                sign()
            }

            override fun onRemind(item: SignCardItem, position: Int) {
                sendRemind(item)
            }

            override fun onCreateInvite(item: SignCardItem, position: Int) {
                invite(item)
            }
        }
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler_view).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)

        val spacing = AppUtil.dpToPx(12f)
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(SpaceItemDecoration(spacing))

        findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout).setPtrHandler(object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                // The first pull, and any pull before page 1 has returned, requests page 1; after
                // that every pull tries the next, older page.
                if (page == 1 && !hasFirstPage) {
                    requestList()
                } else {
                    loadNextPage()
                }
            }
        })

        // 延迟触发刷新
        findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout).postDelayed({ findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout).autoRefresh(true) }, 100)
    }

    private fun loadNextPage() {
        // Loading more goes ahead only when the footer says more exists and no load is already in
        // flight; refreshList clears the load-more flag again.
        if (adapter!!.isShowFooter() && !adapter!!.isLoadMoreEnabled()) {
            // 开始上拉加载更多
            adapter!!.setLoadMoreEnabled(true)
            // The page advances before the request, so the request fetches the next page; for
            // example, page 2 becomes 3.
            page++
            requestList()
        } else {
            findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout).refreshComplete()
            AppUtil.showToastOnMainThread("暂无更多内容")
        }
    }

    private fun refreshList() {
        // Page 1 replaces the adapter contents and jumps to the last row; later pages are older
        // and go on top.
        if ((page == 1)) {
            adapter?.clearItemsIfAny()
            adapter!!.appendData(cardItems!!)
            findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(adapter!!.list.size - 1)
        } else {
            adapter!!.prependData(cardItems!!)
        }
        findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout).refreshComplete()

        // The footer shows while the loaded pages fall short of the total. With pageSize 10 and
        // totalCount 35, page 3 gives 30 < 35, so it shows; page 4 gives 40 < 35, so it hides.
        adapter!!.setShowFooter(page * pageSize < totalCount)
        adapter!!.setLoadMoreEnabled(false)
    }


    fun requestList() {
        SignApi.loadSignCardMsgList(page, pageSize, action)
    }

    /**
     * 数据列表返回，分页加载
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SignCardMsgListEvent) {
        // Null items or a reply for another action leave the list untouched.
        if (event.items == null || action != event.action) return
        cardItems = event.items.toMutableList()
        // The page is reversed before it reaches the adapter, so rows appear in the opposite order
        // to the event's list.
        cardItems!!.reverse()
        totalCount = event.offset
        refreshList()

        // Marked after refreshList, so later pulls switch to loadNextPage.
        if (event.pageIndex === 1) {
            hasFirstPage = true
        }
    }

    /**
     * 收到新增消息，插入列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SignCardMsgAddEvent) {
        insertCardItem(event.item!!)
    }

    /**
     * 列表中插入新的栏目
     */
    fun insertCardItem(item: SignCardItem) {
        // Deduplicates by id: a new item is appended at the bottom and counted, while a known one
        // is only scrolled to.
        val existIndex = adapter!!.list.indexOfFirst { it.id==item.id }
        if (existIndex == -1) {
            adapter!!.addItem(item)
            findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(adapter!!.list.size - 1)
            incrementTotal()
        } else {
            findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(existIndex)
        }
    }

    override fun onPause() {
        super.onPause()
        // Posted each time the activity pauses, so other subscribers can mark the messages as
        // read.
        postEvent(this, SignMarkMsgReadEvent())
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegEventBus()
    }

    override fun doShareAction(shareMedia: SHARE_MEDIA) {
        super.doShareAction(shareMedia)
        // Does nothing unless an item was long-pressed; that item's url feeds both the share link
        // and the default image.
        selectedItem?.let {
            val shareParam = ShareInfo()
            shareParam.title = "一起参与打卡吧~"
            shareParam.content = "你的好友${UserUtil.nickname}，邀请你参与打卡活动，参与成功后可以与TA每天互道早安、晚安哦~"
            shareParam.url = UserUtil.buildShareUrl(shareMedia, selectedItem?.url!!)
            shareParam.sina = shareParam.title + shareParam.content + shareParam.url
            var image = UMImage(this, selectedItem?.url!!)
            // A resource id or an image string on ShareInfo replaces the default url image, and
            // the resource id wins if both are set.
            if (shareParam.imageRes != null && shareParam.imageRes != 0) {
                image = UMImage(this, shareParam.imageRes!!)  //资源文件
            } else if (!TextUtils.isEmpty(shareParam.image)) {
                image = UMImage(this, shareParam.image)  //网络图片
            }
            // Sina gets plain text plus an image, Douban opens its share page in a web view, and
            // every other platform shares a web link card.
            if (shareMedia.ordinal === SHARE_MEDIA.SINA.ordinal) {
                sharehandle!!.getShareAction().withText(shareParam.sina).withMedia(image) //分享内容
            } else if (shareMedia.ordinal === SHARE_MEDIA.DOUBAN.ordinal) {
                // Link, content and image are URL-encoded as UTF-8 so they survive as query
                // parameters.
                val doubanUrl = "https://www.douban.com/share/service?href=" + URLEncoder.encode(shareParam.url, "UTF-8") + "&name=" + URLEncoder.encode(shareParam.content, "UTF-8") + "&image=" + URLEncoder.encode(shareParam.image, "UTF-8")
                startIntentFromContext(this, Intent(this, X5WebViewActivity::class.java).putExtra("title", "豆瓣分享").putExtra("url", doubanUrl).putExtra("do_not_exchange_login", true))
            } else {
                val web = UMWeb(shareParam.url)
                web.setTitle(shareParam.title)
                web.setThumb(image)
                web.setDescription(shareParam.content)
                sharehandle!!.getShareAction().withMedia(web) //分享内容
            }
        }
    }

    /**
     * False while a sign request is outstanding; taps in the meantime only show a wait toast.
     */
    var signReady = true
    /**
     * 去打卡
     */
    fun sign() {
        if (!signReady) {
            AppUtil.showToastOnMainThread("打卡中,请稍候...")
            return
        }

        signReady = false
        SignApi.signMyName(UserUtil.nickname, object : CallbackListener{
            override fun onSuccess(item: Any?, msg: String?) {
                item?.let {
                    // The response is cast to a list of SignCardItem. Each item is appended and
                    // counted, and the server message is shown only for items with a non-empty
                    // url.
                    for(sign in item as List<SignCardItem>){
                        adapter?.addItem(sign)
                        sign.url?.let { if(it.isNotEmpty()){ AppUtil.showToastOnMainThread(msg)} }
                        incrementTotal()
                    }
                    findViewById<RecyclerView>(R.id.recycler_view)?.scrollToPosition(adapter!!.list.size - 1)
                    // Sent only when the response carried items.
                    postEvent(this, AlreadySignEvent())
                }
                // The flag is released even when the response has no items, so the user can try
                // signing again.
                signReady = true
            }

            override fun onError(msg: String?, code: Int) {
                signReady = true
                AppUtil.showToastOnMainThread(msg)
             }
        })
    }

    private var remindReady = true
    private fun sendRemind(item: SignCardItem) {
        // Taps are silently dropped while a remind request is outstanding; both callbacks release
        // the flag.
        if (!remindReady) {
            return
        }

        remindReady = false
        SignApi.remindDaka( item.taNickName!!, item.taUserID!!, "0", object : CallbackListener{
            override fun onSuccess(item: Any?, msg: String?) {
                remindReady = true
                AppUtil.showToastOnMainThread("已提醒")
            }

            override fun onError(msg: String?, code: Int) {
                remindReady = true
                AppUtil.showToastOnMainThread(msg)
            }
        })
    }

    private var inviteReady = true
    /**
     * 生成邀请卡
     */
    fun invite(item: SignCardItem) {
        if (!inviteReady) {
            AppUtil.showToastOnMainThread("邀请卡生成中,请稍候...")
            return
        }

        inviteReady = false
        // The card returned by the server goes through insertCardItem, so a card that already
        // exists is scrolled to rather than duplicated.
        SignApi.createSignCard( item.id!!, object : CallbackListener{
            override fun onSuccess(item: Any?, msg: String?) {
                insertCardItem(item as SignCardItem)
                inviteReady = true
                AppUtil.showToastOnMainThread("已为您生成邀请卡")
            }

            override fun onError(msg: String?, code: Int) {
                AppUtil.showToastOnMainThread("邀请卡生成失败")
                inviteReady = true
            }
        })
    }

    /**
     * 总数量增加
     */
    fun incrementTotal() {
        // Keeps the footer rule in step with local additions. At page 3 with totalCount 30, 30 <
        // 30 hides the footer; one new item makes 31, and the footer shows.
        totalCount++
        adapter!!.setShowFooter(page * pageSize < totalCount)
    }

}
