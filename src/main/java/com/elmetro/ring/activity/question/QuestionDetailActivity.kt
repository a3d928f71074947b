/*
 * Shows one question post with its main content, its answer list and a reply bar, and keeps them
 * in step with events from other screens. onCreate reads the post id from the intent and hands one
 * shared PostInfoBean to the three child layouts. reloadData then asks question_lz_layout for the
 * details and question_comment_layout for page 1 of the answers. Their results come back as
 * TopicStatusChangeEvent, tagged in topicId with one of the four action strings. A detail success
 * replaces postInfo and rebinds every layout, while DrEvent actions patch the answer list in
 * place; finish broadcasts the counts once a detail load has succeeded.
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
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.memor.tool.TopicStatusChangeEvent
import com.elmetro.ring.activity.question.tool.DelTool
import com.elmetro.ring.activity.question.tool.OnCommentListener
import com.elmetro.ring.activity.question.tool.OnReplyListener
import com.elmetro.ring.activity.question.tool.OnWebViewListener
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
import com.elmetro.ring.view.listener.OnScrollSlidingListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import kotlinx.android.synthetic.main.activity_question_detail.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.toast
import java.net.URLEncoder

class QuestionDetailActivity : BaseActivity() {

    /**
     * Set only when a detail load succeeds. It decides whether a later failure shows a full error
     * view or a toast, and whether finish posts the update event.
     */
    var dataChanged: Boolean = false
    var contextMenu: ContextMenuPopu? = null
    /**
     * Starts as an empty bean holding only the intent id. onDetailLoaded replaces it with a new
     * object, so the layouts given this instance in initViews must be rebound through bindPostInfo
     * and setPostInfo.
     */
    private var postInfo = PostInfoBean()
    /**
     * Stays an empty string when the intent has no "questionLZId" extra.
     */
    var questionLzId: String = ""

    /**
     * These strings are matched against TopicStatusChangeEvent.topicId in onEvent. The public
     * getters let code outside this class read the private values.
     */
    companion object {
        private val detailSuccessAction = "get_question_detail_success"
        private val detailFailureAction = "get_question_detail_failure"
        private val commentsSuccessAction = "get_question_comments_success"
        private val commentsFailureAction = "get_question_comments_failure"


        val detailSuccessAction1: String
            get() = detailSuccessAction
        val detailFailureAction1: String
            get() = detailFailureAction
        val commentsSuccessAction1: String
            get() = commentsSuccessAction
        val commentsFailureAction1: String
            get() = commentsFailureAction
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_detail)
        // This must run before initViews, because initViews copies questionLzId and passes
        // postInfo to the child layouts.
        loadIntentExtras()
        initViews()
    }

    fun loadIntentExtras() {
        val intent = intent
        if (intent != null) {
            if (intent.hasExtra("id")) {
                val id = intent.getStringExtra("id")
                postInfo.id = id
            }
            if (intent.hasExtra("questionLZId")) {
                val questionLZId = intent.getStringExtra("questionLZId")
                this.questionLzId = questionLZId
            }
        }
    }

    private fun initViews() {
        initToolbar("情感问答")
        showRightBtn(R.drawable.ic_action_share)
        regEventBus()
        // The layouts stay hidden until the web content reports that it has loaded, in
        // onDetailLoaded.
        question_lz_layout.visibility = View.INVISIBLE
        question_comment_layout.visibility = View.INVISIBLE
        question_reply_layout.visibility = View.INVISIBLE
        question_comment_layout.postInfo = postInfo
        question_lz_layout.activity = this
        question_lz_layout.postInfo = postInfo
        question_reply_layout.setPostInfo(postInfo)
        question_comment_layout.questionLZId = questionLzId
        question_comment_layout.act = this
        question_comment_layout.initContent(object : OnCommentListener {
            override fun onComment(commentCount: Int, comment: Comment) {
            }
        })
        smooth_scroll_view.setOnScrollMoreListener(object : OnScrollMoreListener {
            override fun onLoadMore() {
                question_comment_layout.loadMore()
            }
        })
        // The height is read once, and the back-to-top button appears after scrolling more than
        // one screen. For example, on a 1920 px screen it shows at scrollY 2000 and hides at 1500.
        // The isShown checks skip redundant visibility changes on each scroll callback.
        val height = AppUtil.instance.getScreenHeight(this@QuestionDetailActivity)
        smooth_scroll_view.setOnScrollSlidingListener(object : OnScrollSlidingListener {
            override fun onScrolling(pixelsScrollY: Int) {
                if (pixelsScrollY > height) {
                    if (!iv_to_top.isShown) {
                        iv_to_top.visibility = View.VISIBLE
                    }
                } else {
                    if (iv_to_top.isShown) {
                        iv_to_top.visibility = View.GONE
                    }
                }
            }
        })
        // The dialog closes in onWebView on success, or in the detail-failure branch of onEvent.
        showLoadingDialog()
        reloadData()
        initShareLitener()
        // sharehandle is non-null-asserted when the button is clicked, after initShareLitener has
        // run.
        btn_right?.bindNoDoubleClickListener {
            sharehandle!!.showPopup(base_layout)
        }

        // Pull-to-refresh reloads both the details and page 1 of the answers. The spinner is
        // stopped later by the event handlers, not here.
        ptr_frame_layout.setPtrHandler(object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                reloadData()
            }
        })
        // This button is shown only to the post's owner, by onDetailLoaded. The listener indexes 0
        // and 1 match the positions of the edit and delete entries in the array.
        btn_right2?.bindNoDoubleClickListener {
            this.showContextMenu(arrayOf("编辑", "删除"), MenuOnClickListener(0), MenuOnClickListener(1))
        }
        iv_to_top.bindNoDoubleClickListener {
            ptr_frame_layout.postDelayed({
                smooth_scroll_view.scrollTo(0, 0)
            }, 50)
        }
    }


    /**
     * An inner class reads postInfo when clicked, so it acts on the most recently loaded bean
     * rather than the one present at setup.
     */
    inner class MenuOnClickListener(var menuIndex: Int) : View.OnClickListener {

        override fun onClick(v: View) {
            when (menuIndex) {
                1 -> {
                    val deleteTopicId = postInfo.id
                    // Deleting the post by its id goes through DelTool's confirmation dialog.
                    val delTool = DelTool(this@QuestionDetailActivity, 0, deleteTopicId)
                    delTool.showDeleteDialog(null)
                }
                0 -> {
                    // Editing opens QuestionAskActivity with the bean, flag 1 and its topic list.
                    // The DrAction.editQuestion event handled below then closes this screen.
                    val intent = Intent(act!!, QuestionAskActivity::class.java)
                            .putExtra("postInfo", postInfo)
                            .putExtra("flag", 1)
                            .putParcelableArrayListExtra("topicList", postInfo.topicList)
                    startUI(intent)
                }
            }
        }
    }

    /**
     * Both requests complete asynchronously, and their results arrive as TopicStatusChangeEvent.
     * Resetting currPage to 1 makes a refresh start again from the first page of answers.
     */
    fun reloadData() {
        //获取提问详情
        question_lz_layout.getPostsDetail()
        //加载评论列表,默认第一页
        question_comment_layout.currPage = 1
        question_comment_layout.getPostsComments()
    }

    @SuppressLint("JavascriptInterface")
    private fun onDetailLoaded(data: Any?) {
        // The pull-to-refresh spinner is stopped after 100 ms on every detail success, even when
        // data is null.
        ptr_frame_layout.postDelayed({ ptr_frame_layout.refreshComplete() }, 100)
        if (data != null) {
            postInfo = data as PostInfoBean

            // Only the author gets the more-menu button; for everyone else it is hidden.
            if (postInfo.userId == UserUtil.getUserId()) {
                showRightBtn2(R.drawable.ic_action_more)
            } else {
                btn_right2?.setVisibility(View.GONE)
            }
            question_lz_layout.bindPostInfo(postInfo)
            question_comment_layout.bindPostInfo(postInfo)
            question_reply_layout.setIntent(intent)
            question_reply_layout.setPostInfo(postInfo)
            question_lz_layout.loadContent(postInfo.content, object : OnWebViewListener {
                override fun onWebView() {
                    question_lz_layout.visibility = View.VISIBLE
                    question_comment_layout.visibility = View.VISIBLE
                    question_reply_layout.visibility = View.VISIBLE
                    dismissLoadingDialog()
                }
            })

            question_reply_layout.initContent(object : OnReplyListener {
                override fun onReply() {
                    // The author cannot answer their own post. A user whose id equals mgrUserId
                    // opens AnswerQuestionActivity in mode 1 with the question title added.
                    if (UserUtil.getUserId().equals(postInfo.userId)) {
                        toast("不能回答自己的问题哦~")
                    } else {
                        val intent = Intent(this@QuestionDetailActivity, AnswerQuestionActivity::class.java)
                                .putExtra("postInfo", postInfo)
                        if (UserUtil.getUserId().equals(postInfo.mgrUserId)) {
                            intent.putExtra("mode", 1).putExtra("questTitle", postInfo.title)
                        }
                        startUI(intent)
                    }
                }
            })
        }
    }

    /**
     * The event carries the post id as key, the visit count as data, and the answer count from the
     * comment layout's bean as payload.
     */
    override fun finish() {
        if (dataChanged) {
            //本地帖子数据更新
            val event = DrEvent()
            event.name = DrAction.readQuestionDetail
            event.key = postInfo.id
            event.data = postInfo.visit
            event.payload = question_comment_layout.postInfo!!.commentsNum
            postEvent(this@QuestionDetailActivity, event)
        }
        super.finish()
    }

    override fun onDestroy() {
        // The web view is destroyed before the activity unregisters from EventBus.
        question_lz_layout.destroyWebView()
        unRegEventBus()
        super.onDestroy()
    }

    override fun doShareAction(share_media: SHARE_MEDIA) {
        var share = ShareInfo().apply {
            title = postInfo.title
            content = postInfo.shareContent
            url = UserUtil.buildShareUrl(share_media, postInfo.shareUrl)
            sina = "【" + title + "】" + content + url
            image = postInfo.shareCover
        }
        // Image priority is a non-zero imageRes first, then a non-empty image URL, and otherwise
        // the default share image URL from resources.
        var umImage = UMImage(this, resources.getString(R.string.share_image_url_default))
        if (share.imageRes != null && share.imageRes != 0) {
            umImage = UMImage(this, share.imageRes!!)
        } else if (!TextUtils.isEmpty(share.image)) {
            umImage = UMImage(this, share.image)
        }
        // Sina gets plain text plus the image, and any other platform except Douban gets a web
        // card. Douban skips the share action and opens its share page in X5WebViewActivity, with
        // the link, text and cover URL-encoded as query parameters.
        if (share_media.ordinal == SHARE_MEDIA.SINA.ordinal) {
            sharehandle!!.getShareAction()
                    .withText(share.sina)
                    .withMedia(umImage)
        } else if (share_media.ordinal == SHARE_MEDIA.DOUBAN.ordinal) {
            var url = "https://www.douban.com/share/service?href=" + URLEncoder.encode(share.url, "UTF-8") + "&" +
                    "name=" + URLEncoder.encode(share.content, "UTF-8") + "&" +
                    "image=" + URLEncoder.encode(share.image, "UTF-8")
            val intent = Intent(this, X5WebViewActivity::class.java)
                    .putExtra("title", "豆瓣分享")
                    .putExtra("url", url)
                    .putExtra("do_not_exchange_login", true)
            startIntentFromContext(this, intent)
        } else {
            val web = UMWeb(share.url)
            web.setTitle(share.title)
            web.setThumb(umImage)
            web.setDescription(share.content)
            sharehandle!!.getShareAction().withMedia(web)
        }
    }

    /** --------------------------Event---------------------------------- **/

    //监听登陆事件通知
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        // After a login, the details and the first answer page are reloaded so that they reflect
        // the signed-in user.
        reloadData()
    }

    //接收事件通知
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TopicStatusChangeEvent) {

        // In this event, topicId is the action tag, extra is the payload, and reason is either an
        // error message or, for comment results, the total answer count.
        val data = event.extra
        val msg = event.reason
        val eventType = event.topicId

        if (eventType == QuestionDetailActivity.detailSuccessAction1) {
            dataChanged = true
            // Any empty or error view left by an earlier failure is removed before the content is
            // shown.
            DringUtil.instance.removeEmptyView(this, base_layout!!)
            onDetailLoaded(data)
        } else if (eventType == QuestionDetailActivity.detailFailureAction1) {
            dismissLoadingDialog()
            ptr_frame_layout.refreshComplete()
            // A failure before any success replaces the page with an error view. After a success,
            // the shown content is kept and only a toast appears.
            if (!dataChanged) {
                DringUtil.instance.showAccessErrorView(this, base_layout as RelativeLayout, msg)
            } else {
                AppUtil.instance.showToastOnMainThread(msg + "")
            }
        } else if (eventType == QuestionDetailActivity.commentsSuccessAction1) {
            // The list is copied into a new ArrayList. A non-empty reason such as "25" sets
            // totalSize to 25.
            val newData = ArrayList<Comment>(data as List<Comment>)
            if (!TextUtils.isEmpty(msg)) {
                question_comment_layout.totalSize = msg!!.toInt()
            }
            question_comment_layout.listData = newData
            question_comment_layout.updateEmptyState()
        } else if (eventType == QuestionDetailActivity.commentsFailureAction1) {
            AppUtil.instance.showToastOnMainThread(msg)
            // Only a failure on the first page comes from pull-to-refresh or reloadData, so only
            // then is the spinner stopped.
            if (question_comment_layout.currPage == 1) {
                ptr_frame_layout.refreshComplete()
            }
        }
    }

    fun updateComment(commentCount: Int, newComment: Comment, totalSize: Int) {
        question_comment_layout.addComment(commentCount, newComment, totalSize)
    }

    fun showContextMenu(menuText: Array<String>, vararg menuOnClickListener: View.OnClickListener) {
        // A new popup is built on each call, and it replaces the earlier reference.
        contextMenu = ContextMenuPopu(this, true, menuText, *menuOnClickListener)
        if (base_layout != null && contextMenu != null) {
            contextMenu!!.showAtLocation(base_layout!!, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DrEvent) {
        val action = event.name
        if (action == DrAction.editQuestion) {
            back()
        } else if (action == DrAction.deleteAnswer) {
            question_comment_layout.removeCommentById(event.key!!)
            //删除的是本人的答案
            if (postInfo.isAnswer.equals("1") && postInfo.answerId.equals(event.key)) {
                question_reply_layout.showThanksButton();
            }

        } else if (action == DrAction.addAnswer) {
            // The post id is carried in event.title for this action, so answers to other posts are
            // ignored.
            if (event.title.equals(postInfo.id)) {
                val newComment = event.data as Comment
                updateComment(0, newComment, 0)
                // answerId is set both on the reply layout's bean and on postInfo, so a later
                // deleteAnswer event for this answer matches the check above.
                question_reply_layout.getPostInfo()!!.answerId = newComment.id
                question_reply_layout.updateReplyButton("查看我的答案");
                postInfo.isAnswer = "1"
                postInfo.answerId = newComment.id
            }
        } else if (action == DrAction.editAnswer) {
            val newComment = event.data as Comment
            question_comment_layout.replaceComment(newComment)
        } else if (action == DrAction.chooseBestAnswer) {
            // The answer whose id is in key is marked best, and the post is flagged as having a
            // best answer.
            question_comment_layout.markBest(event.key!!)
            postInfo.hasBest = "1"
        } else if (action == DrAction.changeAnswerPraise) {
            val bean = event.data as PostInfoBean
            question_comment_layout.updatePraise(event.key!!, bean)
        }
    }
}
