/*
 * Shows one article (flag 0) or topic (flag 1) with its body, comment list and reply bar, each
 * drawn by its own layout. Its id and flag come from the intent. Loading runs in two steps:
 * loadData asks the layouts to fetch the detail and the first comment page. The results come back
 * as TopicStatusChangeEvent on EventBus, tagged with the companion strings. A detail result
 * replaces postInfo, pushes it into the three layouts and reveals them once the web content
 * reports loaded. On finish, a DrEvent with visit and comment counts is posted if a detail was
 * ever loaded.
 */
package com.elmetro.ring.activity.topic

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.view.ReplyFragment
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.memor.tool.TopicStatusChangeEvent
import com.elmetro.ring.activity.question.tool.OnCommentListener
import com.elmetro.ring.activity.question.tool.OnReplyListener
import com.elmetro.ring.activity.question.tool.OnWebViewListener
import com.elmetro.ring.activity.topic.view.PostCommentLayout
import com.elmetro.ring.activity.topic.view.PostLzLayout
import com.elmetro.ring.activity.topic.view.PostReplyLayout
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.Comment
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.model.ShareInfo
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import com.elmetro.ring.view.ContextMenuPopu
import com.elmetro.ring.view.PtrNormalFrameLayout
import com.elmetro.ring.view.SmoothScrollView
import com.elmetro.ring.view.listener.OnScrollMoreListener
import com.elmetro.ring.view.listener.OnScrollSlidingListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.net.URLEncoder

class TopicItemActivity : BaseActivity() {
    /**
     * Starts as an empty bean that holds only the id from the intent; the same instance is handed
     * to the layouts before loadData, so they can build their requests from it until
     * handleDetailResult swaps in the loaded bean.
     */
    private var postInfo = PostInfoBean()
    /**
     * 0 selects the article title and a delete-only menu; 1 selects the topic title and an
     * edit-and-delete menu; any other value sets no toolbar title and opens no menu.
     */
    var flag = 0
    /**
     * Set true on the first successful detail load; it decides whether finish posts a result event
     * and whether a later detail failure shows only a toast instead of the full error view.
     */
    private var dataChanged = false
    private var contextMenu: ContextMenuPopu? = null
    var fromWhere = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topic_item)
        // initData must run first, because initViews reads flag for the toolbar title and hands
        // postInfo, with its id already set, to the layouts.
        initData()
        initViews()
    }

    fun initData() {
        if (intent != null) {
            if (intent.hasExtra("id")) {
                val postId = intent.getStringExtra("id")
                postInfo!!.id = postId
            }
            // The flag is copied into each layout here, before any of them loads or renders
            // anything.
            if (intent.hasExtra("flag")) {
                flag = intent.getIntExtra("flag", 0)
                findViewById<PostLzLayout>(R.id.post_lz_layout).flag = flag
                findViewById<PostCommentLayout>(R.id.comment_layout).flag = flag
                findViewById<PostReplyLayout>(R.id.reply_layout).flag = flag
            }
            if (intent.hasExtra("fromWhere")) {
                fromWhere = intent.getStringExtra("fromWhere")
            }
        }
    }

    private fun initViews() {
        if (flag == 0) {
            initToolbar("文章详情")
        } else if (flag == 1) {
            initToolbar("话题详情")
        }
        showRightBtn(R.drawable.ic_action_share)
        // Registered before loadData so the result events cannot arrive before the subscriber
        // exists; onDestroy unregisters.
        regEventBus()
        // The layouts stay invisible until the detail's web content calls back in
        // handleDetailResult.
        findViewById<PostLzLayout>(R.id.post_lz_layout).setVisibility(View.INVISIBLE)
        findViewById<PostCommentLayout>(R.id.comment_layout).setVisibility(View.INVISIBLE)
        findViewById<PostReplyLayout>(R.id.reply_layout).setVisibility(View.INVISIBLE)
        //先设置内容item信息
        findViewById<PostCommentLayout>(R.id.comment_layout).postInfo = postInfo
        findViewById<PostLzLayout>(R.id.post_lz_layout).postInfo = postInfo
        findViewById<PostReplyLayout>(R.id.reply_layout).postInfo = postInfo!!
        //评论回复点击事件
        findViewById<PostCommentLayout>(R.id.comment_layout).setCommentListener(object : OnCommentListener {
            override fun onComment(position: Int, comment: Comment) {
                comment.postId = postInfo!!.id
                showReplyDialog(position, comment)
            }
        })
        //滚动监听
        findViewById<SmoothScrollView>(R.id.smooth_scroll_view).setOnScrollMoreListener(object : OnScrollMoreListener {
            override fun onLoadMore() {
                findViewById<PostCommentLayout>(R.id.comment_layout).loadMore()
            }
        })
        // The back-to-top button appears once the scroll passes one screen height. With a 1920 px
        // screen, scrollY 2000 shows it and 1500 hides it; the isShown checks skip redundant
        // visibility changes.
        val screenH = AppUtil.getScreenHeight(this)
        findViewById<SmoothScrollView>(R.id.smooth_scroll_view).setOnScrollSlidingListener(object : OnScrollSlidingListener {
            override fun onScrolling(scrollY: Int) {
                if (scrollY > screenH) {
                    if (!findViewById<ImageView>(R.id.iv_to_top).isShown()) {
                        findViewById<ImageView>(R.id.iv_to_top).setVisibility(View.VISIBLE)
                    }
                } else {
                    if (findViewById<ImageView>(R.id.iv_to_top).isShown()) {
                        findViewById<ImageView>(R.id.iv_to_top).setVisibility(View.GONE)
                    }
                }
            }
        })
        //加载数据
        showLoadingDialog()
        loadData()
        initShareLitener()
        // initShareLitener runs first because the share button's handler uses sharehandle from the
        // base class.
        btn_right?.bindNoDoubleClickListener({ sharehandle!!.showPopup(base_layout) })
        // Pull-to-refresh reloads both the detail and the comments; the refresh indicator is
        // stopped in handleDetailResult, or on a failed first comment page.
        findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout).setPtrHandler(object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                loadData()
            }
        })
        //右上角更多菜单
        btn_right2?.bindNoDoubleClickListener({
            if (flag == 0) {
                showContextMenu(arrayOf("删除文章"), MenuOnClickListener(1))
            } else if (flag == 1) {
                showContextMenu(arrayOf("编辑话题", "删除话题"), MenuOnClickListener(0), MenuOnClickListener(1))
            }
        })
        findViewById<ImageView>(R.id.iv_to_top).bindNoDoubleClickListener({
            // The scroll to the top is posted with a 50 ms delay rather than run inside the click.
            findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout).postDelayed(({ findViewById<SmoothScrollView>(R.id.smooth_scroll_view).scrollTo(0, 0) }), 50)
        })
    }

    /**
     * Resets the comment page to 1 so a refresh or re-login reloads the list from its start; the
     * results arrive later as events, not as return values.
     */
    fun loadData() {
        findViewById<PostLzLayout>(R.id.post_lz_layout).getPostsDetail()
        findViewById<PostCommentLayout>(R.id.comment_layout).currPage = 1
        findViewById<PostCommentLayout>(R.id.comment_layout).getPostsComments()
    }
    fun setDataChanged(dataChanged: Boolean) {
        this.dataChanged = dataChanged
    }
    val isDataChanged: Boolean
        get() = dataChanged

    /**
     * Stops the pull-to-refresh indicator after 100 ms even when the result is null; a null result
     * leaves postInfo and the layouts untouched.
     */
    @SuppressLint("JavascriptInterface")
    private fun handleDetailResult(result: Any?) {
        findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout).postDelayed(({ findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout).refreshComplete() }), 100)
        if (null == result) {
            return
        }
        // The old empty bean is replaced here, so each layout is given the new instance explicitly
        // below.
        postInfo = result as PostInfoBean
        //如果是自己发布的，就显示右上角的更多菜单
        if (postInfo!!.userId == UserUtil.getUserId()) {
            showRightBtn2(R.drawable.ic_action_more)
        } else {
            btn_right2?.setVisibility(View.GONE)
        }
        //文章的具体内容
        findViewById<PostLzLayout>(R.id.post_lz_layout).updateContentInfo(postInfo)
        findViewById<PostCommentLayout>(R.id.comment_layout).showPostInfo(postInfo!!)
        findViewById<PostReplyLayout>(R.id.reply_layout).postInfo = postInfo!!
        // Only when the web view reports the content loaded are all three layouts revealed and the
        // loading dialog closed.
        findViewById<PostLzLayout>(R.id.post_lz_layout).loadContent(postInfo!!.content, object : OnWebViewListener {
            override fun onWebView() {
                findViewById<PostLzLayout>(R.id.post_lz_layout).visibility = View.VISIBLE
                findViewById<PostCommentLayout>(R.id.comment_layout).setVisibility(View.VISIBLE)
                findViewById<PostReplyLayout>(R.id.reply_layout).setVisibility(View.VISIBLE)
                dismissLoadingDialog()
            }
        })
        findViewById<PostReplyLayout>(R.id.reply_layout).initContent(object : OnReplyListener {
            override fun onReply() {
                // Replying from the bottom bar uses a fresh Comment carrying only the post id,
                // with position -1 in place of a list index.
                val comment = Comment()
                comment.postId = postInfo!!.id
                showReplyDialog(-1, comment)
            }
        })
    }

    /**
     * The event carries the post id as key, the visit count as data and the comment count as
     * payload. The count is read from the comment layout's own postInfo, which may be a different
     * object from this activity's field. It is posted before super.finish.
     */
    override fun finish() {
        if (dataChanged) {
            var event = DrEvent()
            event.name = DrAction.getReadTopicItemDetail()
            event.key = postInfo!!.id
            event.data = postInfo!!.visit
            var postInfo = findViewById<PostCommentLayout>(R.id.comment_layout).postInfo
            event.payload = postInfo!!.commentsNum
            postEvent(this, event)
        }
        super.finish()
    }

    override fun onDestroy() {
        // The body's web view is torn down before the event bus is unregistered and the base
        // teardown runs.
        findViewById<PostLzLayout>(R.id.post_lz_layout).destroyWebView()
        unRegEventBus()
        super.onDestroy()
    }

    /**
     * Builds the share data from the loaded post and sends it in a form that depends on the
     * platform. Sina gets plain text, such as 【title】 followed by the content and the URL. Douban
     * opens its share page in a web activity. Every other platform gets a link card.
     */
    override fun doShareAction(platform: SHARE_MEDIA) {
        var shareInfo = ShareInfo();
        shareInfo.title = postInfo!!.title
        shareInfo.content = postInfo!!.shareContent
        shareInfo.url = UserUtil.buildShareUrl(platform, postInfo!!.shareUrl)
        shareInfo.sina = "【" + shareInfo.title + "】" + shareInfo.content + shareInfo.url
        shareInfo.image = postInfo!!.shareCover

        // The image falls back in order: a nonzero imageRes first, then the shareCover URL if
        // non-empty, and otherwise the default image URL string resource.
        val defaultUrl = resources.getString(R.string.share_image_url_default)
        var umImage = UMImage(this, defaultUrl!!)
        if (shareInfo.imageRes != null && shareInfo.imageRes !== 0) {
            umImage = UMImage(this, shareInfo.imageRes!!)
        } else if (!TextUtils.isEmpty(shareInfo.image)) {
            umImage = UMImage(this, shareInfo.image)
        }

        if (platform == SHARE_MEDIA.SINA) {
            sharehandle!!.getShareAction().withText(shareInfo.sina).withMedia(umImage)
        } else if (platform == SHARE_MEDIA.DOUBAN) {
            // Each query value is URL-encoded as UTF-8, so titles and URLs containing & or =
            // cannot break the Douban query string.
            val url = "https://www.douban.com/share/service?href=" + URLEncoder.encode(shareInfo.url, "UTF-8") + "&name=" + URLEncoder.encode(shareInfo.content, "UTF-8") + "&image=" + URLEncoder.encode(shareInfo.image, "UTF-8")
            val intent = Intent(this, X5WebViewActivity::class.java).putExtra("title", "豆瓣分享").putExtra("url", url).putExtra("do_not_exchange_login", true)
            startIntentFromContext(this, intent)
        } else {
            val web = UMWeb(shareInfo.url)
            web.setTitle(shareInfo.title)
            web.setThumb(umImage)
            web.setDescription(shareInfo.content)
            sharehandle!!.getShareAction().withMedia(web)
        }
    }


    /**
     * A login may change what the user can see, so both the detail and the first comment page are
     * reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        loadData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DrEvent) {
        // When a hot-topic edit event arrives, this detail screen closes instead of refreshing.
        if (event.name == DrAction.getEditHotTopic()) {
            back()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TopicStatusChangeEvent) {
        var data = event.extra
        var msg = event.reason
        var id = event.topicId
        if (id == detailSuccessTag) {
            // Any earlier access-error view is removed before the new detail is applied.
            dataChanged = true
            DringUtil.removeEmptyView(this, base_layout!!)
            handleDetailResult(data)
        } else if (id == detailFailureTag) {
            dismissLoadingDialog()
            // Before any successful load, a failure replaces the screen with an error view showing
            // the message; after one, the loaded content stays and only a toast appears.
            if (!dataChanged!!) {
                DringUtil.showAccessErrorView(this, base_layout as RelativeLayout, msg)
            } else {
                AppUtil.showToastOnMainThread(msg + "")
            }
        } else if (id == commentsSuccessTag) {
            // On success the reason string holds the total comment count. For example, "37" sets
            // totalSize to 37, and an empty reason keeps the previous total. The list itself is
            // replaced by a copy of the delivered comments.
            var commentList = ArrayList<Comment>((data as List<Comment>?)!!)
            if (!TextUtils.isEmpty(msg)) {
                findViewById<PostCommentLayout>(R.id.comment_layout).totalSize = msg!!.toInt()
            }
            findViewById<PostCommentLayout>(R.id.comment_layout).listData = commentList
            findViewById<PostCommentLayout>(R.id.comment_layout).updateSofaState()
        } else if (id == commentsFailureTag) {
            AppUtil.showToastOnMainThread(msg)
            //帖子评论列表加载失败后，如果是首次加载，停止刷新
            if (findViewById<PostCommentLayout>(R.id.comment_layout).currPage === 1) {
                findViewById<PtrNormalFrameLayout>(R.id.ptr_frame_layout).refreshComplete()
            }
        }
    }

    /**
     * Any reply dialog still attached under the same tag is removed in the same transaction. The
     * transaction goes on the back stack, so back dismisses the dialog. commonId is the comment's
     * list position, or -1 for a reply to the post itself.
     */
    fun showReplyDialog(commonId: Int, comment: Comment) {
        val ft = supportFragmentManager.beginTransaction()

        // Remove the previous fragment.
        val prev = supportFragmentManager.findFragmentByTag("reply_dialog")
        if (prev != null) {
            ft.remove(prev)
        }

        // Add the transaction to the back stack.
        ft.addToBackStack(null)

        // Create and show the dialog.
        val newFragment = ReplyFragment.newInstance(comment, "topic_item", 2000, "", commonId, flag, "谢谢你这么幸福还来给我评论")
        newFragment.show(ft, "reply_dialog")
    }
    /**
     * Forwards a posted reply to the comment layout with its position and relationship value
     * unchanged.
     */
    fun updateComment(position: Int, newComment: Comment, replyRelationship: Int) {
        findViewById<PostCommentLayout>(R.id.comment_layout).addComment(position, newComment, replyRelationship)
    }
    fun setContextMenu(contextMenu: ContextMenuPopu?) {
        this.contextMenu = contextMenu
    }
    fun getContextMenu(): ContextMenuPopu? {
        return contextMenu
    }

    /**
     * Each call builds a new popup from the labels and listeners and stores it. The popup is shown
     * at the bottom center of base_layout, and only when that layout exists.
     */
    fun showContextMenu(menuText: Array<String>, vararg menuOnClickListener: View.OnClickListener) {
        setContextMenu(ContextMenuPopu(this, true, menuText, *menuOnClickListener))
        if (base_layout != null && getContextMenu() != null) getContextMenu()!!.showAtLocation(base_layout!!, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
    }

    /**
     * actionType 0 means edit and 1 means delete; any other value does nothing on click.
     */
    inner class MenuOnClickListener(private var actionType: Int) : View.OnClickListener {

        fun getActionType(): Int {
            return actionType
        }

        fun setActionType(actionType: Int) {
            this.actionType = actionType
        }

        override fun onClick(v: View) {
            if (actionType == 0) {
                if (flag === 0) {

                } else if (flag === 1) {
                    // Editing a topic opens the post editor with the loaded bean, flag 1, and a
                    // Topic built from this post's title and topicId.
                    val intent = Intent(act!!, TopicPostActivity::class.java)
                        .putExtra("postInfo", postInfo)
                        .putExtra("flag", 1)
                    val topic = Topic()
                    topic.topicTitle = postInfo!!.title
                    topic.topicId = postInfo!!.topicId
                    intent.putExtra("topic", topic)
                    startUI(intent)
                }
            } else if (actionType == 1) {
                deletePost()
            }
        }

        /**
         * Deletes through CommunityApi using flag and the post id. On success it posts a delete
         * event whose action matches the flag, so lists elsewhere can drop the item, and then
         * leaves the screen. On error it only closes the dialog and shows a toast.
         */
        fun deletePost() {
            showLoadingDialog("请稍候")
            CommunityApi.deletePost(flag, postInfo!!.id, object : CallbackListener {
                override fun onSuccess(data: Any?, text: String?) { //删除某个帖子成功
                    dismissLoadingDialog()
                    AppUtil.showToastOnMainThread("删除成功")
                    if (flag === 0) {
                        postEvent(this, DrEvent(DrAction.getDeleteCommPost(), postInfo!!.id))
                    } else if (flag === 1) {
                        postEvent(this, DrEvent(DrAction.getDeleteHotTopic(), postInfo!!.id))
                    }
                    back()
                }

                override fun onError(s: String?, code: Int) {
                    dismissLoadingDialog()
                    AppUtil.showToastOnMainThread("删除失败")
                }
            })
        }
    }

    /**
     * These tags are compared against TopicStatusChangeEvent.topicId in onEvent; the private
     * setters leave them readable but not writable from outside.
     */
    companion object {
        var detailSuccessTag = "get_posts_detail_success"
            private set
        var detailFailureTag = "get_posts_detail_failure"
            private set
        var commentsSuccessTag = "get_posts_comments_success"
            private set
        var commentsFailureTag = "get_posts_comments_failure"
            private set
    }
}
