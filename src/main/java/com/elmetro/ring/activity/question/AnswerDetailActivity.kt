/*
 * Shows one Q&A post with its comments and reply bar, driving three child layouts
 * (answer_lz_layout, answer_comment_layout, answer_reply_layout) that all start out holding the
 * same PostInfoBean built from intent extras. refreshData asks those layouts to fetch the detail
 * and the first comment page, and the results come back as TopicStatusChangeEvent on the EventBus,
 * told apart by the companion action strings. A successful detail replaces postInfo, rebinds it
 * into every layout and loads its HTML, and the layouts only become visible once the web view
 * reports back. initData must run before initUI, because initUI hands postInfo and questionLzId to
 * the layouts.
 */
package com.elmetro.ring.activity.question

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.view.ReplyFragment
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.memor.tool.TopicStatusChangeEvent
import com.elmetro.ring.activity.question.tool.DelTool
import com.elmetro.ring.activity.question.tool.OnCommentListener
import com.elmetro.ring.activity.question.tool.OnWebViewListener
import com.elmetro.ring.activity.question.view.AnswerReplyLayout
import com.elmetro.ring.model.Comment
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.model.ShareInfo
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import com.elmetro.ring.view.ContextMenuPopu
import com.elmetro.ring.view.listener.OnScrollMoreListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import kotlinx.android.synthetic.main.activity_question_answer_detail.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.toast
import java.net.URLEncoder

/**
 * function desc : 情感问答详情
 *
 */
class AnswerDetailActivity : BaseActivity() {

    /**
     * Set true on the first successful detail event. After that, a detail failure only toasts
     * instead of replacing the page with an access error view.
     */
    private var detailLoaded: Boolean = false

    fun setDetailLoaded(detailLoaded: Boolean) {
        this.detailLoaded = detailLoaded
    }

    fun isDetailLoaded(): Boolean {
        return detailLoaded
    }

    private var contextMenu: ContextMenuPopu? = null

    /**
     * Begins as an empty bean carrying only the id and userId from the intent, and is swapped for
     * the loaded bean in onDetailLoaded. The share and menu handlers read this field, so they use
     * whichever bean is current.
     */
    private var postInfo = PostInfoBean()

    /**
     * 圈主id
     */
    var questionLzId = ""

    /**
     * 情感问答管理员id
     */
    private var mgrUserId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_answer_detail)
        initData()
        initUI()
    }

    /**
     * 情感问答标题
     */
    private var questTitle = ""

    fun setQuestTitle(questTitle: String) {
        this.questTitle = questTitle
    }

    fun getQuestTitle(): String {
        return questTitle
    }

    /**
     * Each extra is copied only when present, so a missing key leaves the field at its default (""
     * for the strings here).
     */
    fun initData() {
        if (intent != null && intent.hasExtra("id")) {
            postInfo.id = intent.getStringExtra("id")
        }
        if (intent != null && intent.hasExtra("questionLZId")) {
            questionLzId = intent.getStringExtra("questionLZId")
        }
        if (intent != null && intent.hasExtra("userId")) {
            postInfo.userId = intent.getStringExtra("userId")
        }
        if (intent != null && intent.hasExtra("mgrUserId")) {
            mgrUserId = intent.getStringExtra("mgrUserId")
        }
        if (intent != null && intent.hasExtra("questTitle")) {
            questTitle = intent.getStringExtra("questTitle")
        }

    }

    private fun initUI() {
        initToolbar("情感问答")
        showRightBtn(R.drawable.ic_action_share)// 分享
        // Registration comes before the first refreshData call below, so the result events for
        // that first request can reach onEvent.
        regEventBus()
        // The layouts stay hidden until the web view callback in onDetailLoaded makes all three
        // visible.
        answer_lz_layout.visibility = View.INVISIBLE
        answer_comment_layout.visibility = View.INVISIBLE
        answer_reply_layout.visibility = View.INVISIBLE
        answer_comment_layout.postInfo = postInfo
        answer_lz_layout.postInfo = postInfo
        answer_reply_layout.setPostInfo(postInfo)
        answer_reply_layout.questionLZId = questionLzId
        answer_comment_layout.act = this
        answer_comment_layout.initContent(object : OnCommentListener {
            override fun onComment(position: Int, comment: Comment) {
                // A reply to one's own comment stops here with a toast, before any dialog is
                // built.
                if (comment.userId == UserUtil.getUserId()) {
                    toast("请不要回复自己的评论哟~")
                    return
                }
                // 加载回复弹出框
                comment.postId = postInfo.id
                showReplyDialog(position, comment)
            }
        })

        // Scrolling past the end pulls the next comment page through the comment layout's own
        // paging.
        smooth_scroll_view!!.setOnScrollMoreListener(object : OnScrollMoreListener {
            override fun onLoadMore() {
                answer_comment_layout.loadMore()
            }

        })

        // The loading dialog is dismissed either in the onWebView callback or on a detail failure
        // event.
        showLoadingDialog()
        initShareLitener()
        refreshData()

        btn_right?.bindNoDoubleClickListener {
            sharehandle!!.showPopup(base_layout)
        }

        // Pull-to-refresh reloads everything. The spinner stops in onDetailLoaded (after 100 ms)
        // or on a comment failure while currPage is 1.
        ptr_frame_layout!!.setPtrHandler(object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                refreshData()
            }
        })

        btn_right2?.bindNoDoubleClickListener {
            // The listener indices follow the label order: 0 handles "编辑" (edit) and 1 handles
            // "删除" (delete), as checked in MenuOnClickListener.onClick.
            showContextMenu(arrayOf("编辑", "删除"), MenuOnClickListener(0), MenuOnClickListener(1))
        }
    }

    /**
     * Any fragment already tagged "reply_dialog" is removed in the same transaction, so at most
     * one stays attached. addToBackStack makes Back reverse the whole transaction.
     */
    fun showReplyDialog(position: Int, comment: Comment) {
        val ft = supportFragmentManager.beginTransaction()
        val prev = supportFragmentManager.findFragmentByTag("reply_dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)

        // position is the comment's list index for a comment reply, or -1 when replying to the
        // post itself from onReply.
        val dialogFragment = ReplyFragment.newInstance(comment,
                "answer_item", 2000, "",
                position, 2, "谢谢你这么幸福还来给我评论...")
        dialogFragment.show(ft, "reply_dialog")
    }

    fun refreshData() {
        answer_lz_layout.getPostsDetail()
        // The page is reset to 1 before fetching, so a refresh reloads from the first comment page
        // rather than appending.
        answer_comment_layout.currPage = 1
        answer_comment_layout.getPostsComments()
    }

    @SuppressLint("JavascriptInterface")
    private fun onDetailLoaded(o: Any?) {

        // The refresh indicator is completed whether or not a bean arrived. With a null o, nothing
        // is rebound.
        ptr_frame_layout!!.postDelayed({ ptr_frame_layout!!.refreshComplete() }, 100)

        if (o != null) {
            postInfo = o as PostInfoBean

            // 自己发布的讨论贴才显示右上角的操作按返回
            if ((postInfo.userId == UserUtil.getUserId()) && (postInfo.isBest != "1")) {
                showRightBtn2(R.drawable.ic_action_more)
            } else {
                btn_right2?.visibility = View.GONE
            }
            changeTitle(postInfo.title)
            // The title is capped at 6 ems and cut at the end with an ellipsis.
            toolbar_title!!.maxEms = 6
            toolbar_title!!.ellipsize = TextUtils.TruncateAt.valueOf("END")
            // The new bean is rebound into every layout, because they still hold the earlier
            // object that was passed in initUI.
            answer_lz_layout.bindPostInfo(postInfo)
            answer_comment_layout.bindPostInfo(postInfo)
            answer_reply_layout.setPostInfo(postInfo)
            answer_lz_layout.loadContent(postInfo.content, object : OnWebViewListener {
                override fun onWebView() {
                    // 显示内容子view
                    answer_lz_layout.visibility = View.VISIBLE
                    answer_comment_layout.visibility = View.VISIBLE
                    answer_reply_layout.visibility = View.VISIBLE
                    dismissLoadingDialog()
                }
            })

            answer_reply_layout.initContent(object : AnswerReplyLayout.OnReplyAndAdoptListener {
                // Adopting an answer shows the best tip locally and broadcasts chooseBestAnswer
                // with the post id.
                override fun onAdopted() {
                    answer_lz_layout.setBestTipSeen()
                    postEvent(DrEvent(DrAction.chooseBestAnswer, postInfo.id))
                }

                override fun onReply() {
                    // 加载回复弹出框
                    val comment = Comment()
                    comment.postId = postInfo.id
                    showReplyDialog(-1, comment)
                }
            })
        }
    }

    override fun onDestroy() {
        // The web view is released first, then the bus is unregistered, before the base teardown
        // runs.
        answer_lz_layout.releaseWebView()
        unRegEventBus()
        super.onDestroy()
    }


    override fun doShareAction(share_media: SHARE_MEDIA) {
        val shareInfo = ShareInfo()
        shareInfo.title = postInfo.title// 标题
        shareInfo.content = postInfo.shareContent// 内容
        shareInfo.url = UserUtil.buildShareUrl(share_media, postInfo.shareUrl)
        // 微博分享需要把内容与链接拼起来
        shareInfo.sina = "【" + shareInfo.title + "】" + shareInfo.content + shareInfo.url

        // 封面图片
        shareInfo.image = postInfo.shareCover

        // The image is chosen in order: a nonzero imageRes, then a non-empty shareCover URL, then
        // the default share image string resource.
        var image = UMImage(this@AnswerDetailActivity, resources.getString(R.string.share_image_url_default))
        if (shareInfo.imageRes != null && shareInfo.imageRes !== 0) {
            image = UMImage(this@AnswerDetailActivity, shareInfo.imageRes!!)
        } else if (!TextUtils.isEmpty(shareInfo.image)) {
            image = UMImage(this@AnswerDetailActivity, shareInfo.image)
        }

        // Sina gets plain text (title, content and link joined) plus the image. Douban opens a web
        // page in-app. Every other platform gets a UMWeb card.
        if (share_media == SHARE_MEDIA.SINA) {
            sharehandle!!.shareAction.withText(shareInfo.sina).withMedia(image)
        } else if (share_media == SHARE_MEDIA.DOUBAN) {
            // Each query value is URL-encoded as UTF-8, with null fields encoded as empty strings.
            val doubanLink = "https://www.douban.com/share/service?href=" + URLEncoder.encode(shareInfo.url ?: "", "UTF-8") + "&name=" + URLEncoder.encode(shareInfo.content ?: "", "UTF-8") + "&image=" + URLEncoder.encode(shareInfo.image ?: "", "UTF-8")
            val intent = Intent(this@AnswerDetailActivity, X5WebViewActivity::class.java)
                    .putExtra("title", "豆瓣分享")
                    .putExtra("url", doubanLink)
                    .putExtra("do_not_exchange_login", true)// 不需要转换登录
            startIntentFromContext(this@AnswerDetailActivity, intent)
        } else {
            val web = UMWeb(shareInfo.url)
            web.title = shareInfo.title//标题
            web.setThumb(image)  //缩略图
            web.description = shareInfo.content//描述
            val mShareAction = sharehandle!!.shareAction
            mShareAction.withMedia(web)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(evt: LoginEvent) {
        // After a login, the whole page is reloaded so viewer-dependent parts such as the
        // author-only menu are recomputed.
        refreshData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(evt: TopicStatusChangeEvent) {
        val o = evt.extra
        val reason = evt.reason
        val topicId = evt.topicId

        // The event is dispatched by comparing topicId with the companion action strings. Any
        // other topicId is ignored.
        if (topicId == detailSuccessAction) {
            detailLoaded = true
            DringUtil.instance.removeEmptyView(this, base_layout!!)
            onDetailLoaded(o)
        } else if (topicId == detailFailureAction) {
            dismissLoadingDialog()
            if (!detailLoaded) {
                // Before any detail has loaded, the failure replaces the content with an error
                // view. Once loaded, it shows only a toast.
                DringUtil.instance.showAccessErrorView(this, base_layout as RelativeLayout, reason)
            } else {
                AppUtil.instance.showToastOnMainThread(reason + "")
            }
        } else if (topicId == commentsSuccessAction) {
            // The incoming list is copied into a new ArrayList. reason carries the total comment
            // count as decimal text when non-empty.
            val comments = ArrayList((o as List<Comment>?)!!)
            if (!TextUtils.isEmpty(reason))
                answer_comment_layout.totalSize = java.lang.Integer.valueOf(reason)
            answer_comment_layout.listData = comments
            answer_comment_layout.updateEmptyState()
        } else if (topicId == commentsFailureAction) {
            AppUtil.instance.showToastOnMainThread(reason)
            // Only a first-page failure stops the pull-to-refresh spinner, since only refreshData
            // sets currPage to 1.
            if (answer_comment_layout.currPage == 1) {
                ptr_frame_layout!!.refreshComplete()
            }
        }
    }

    /**
     * Lets a reply flow insert newComment at position with its updated reply count, by delegating
     * to the comment layout.
     */
    fun updateComment(position: Int, newComment: Comment, replyCount: Int) {
        answer_comment_layout.addComment(position, newComment, replyCount)
    }

    fun setContextMenu(contextMenu: ContextMenuPopu?) {
        this.contextMenu = contextMenu
    }

    fun getContextMenu(): ContextMenuPopu? {
        return contextMenu
    }

    /**
     * 显示上下文菜单
     */
    fun showContextMenu(menuText: Array<String>, vararg menuOnClickListener: View.OnClickListener) {
        // Each call builds a new popup and overwrites the field. It is shown at bottom centre only
        // when base_layout exists.
        contextMenu = ContextMenuPopu(this, true, menuText, *menuOnClickListener)
        if (null != base_layout) {
            contextMenu?.showAtLocation(base_layout!!, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        }
    }

    /**
     * 右上角菜单监听
     */
    inner class MenuOnClickListener(private var menuType: Int) : View.OnClickListener {

        fun getMenuType(): Int {
            return menuType
        }

        fun setMenuType(menuType: Int) {
            this.menuType = menuType
        }

        /**
         * menuType 1 opens DelTool's delete dialog for this post. menuType 0 opens
         * AnswerQuestionActivity in edit mode (flag 1). Other values do nothing.
         */
        override fun onClick(v: View) {
            if (menuType == 1) {// 删除
                DelTool(this@AnswerDetailActivity, 1, postInfo.id).showDeleteDialog(null)
            } else if (menuType == 0) {// 编辑
                val intent = Intent(act!!, AnswerQuestionActivity::class.java)
                intent.putExtra("postInfo", postInfo)
                        .putExtra("flag", 1)// 代表编辑
                // When the viewer is the manager passed in the extras, mode 1 and the question
                // title are added to the edit intent.
                if (UserUtil.getUserId() == mgrUserId) {
                    intent.putExtra("mode", 1)// 管理员编辑
                    intent.putExtra("questTitle", questTitle)
                }
                startUI(intent)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(evt: DrEvent) {
        // An editAnswer event closes this screen through back().
        if (evt.name == DrAction.editAnswer) {
            back()
        }
    }

    companion object {

        /**
         * These strings are the topicId values matched in onEvent(TopicStatusChangeEvent) to route
         * detail and comment results.
         */
        var detailSuccessAction = "get_answer_detail_success"
        var detailFailureAction = "get_answer_detail_failure"
        var commentsSuccessAction = "get_answer_comments_success"
        var commentsFailureAction = "get_answer_comments_failure"
    }

}
