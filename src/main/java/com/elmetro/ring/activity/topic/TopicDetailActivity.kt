/*
 * Shows one topic's header and its paged list of posts, and lets the user follow the topic, post
 * to it with a picture, share it, and praise or collect posts. Topic and post loading run through
 * events: loadTopic and loadPosts only fire CommunityApi calls, and main-thread EventBus handlers
 * bind the topic, fill the adapter or restyle the follow button. The adapter exists only after
 * bindTopic has run on a HotTopicDetailEvent, and bindTopic is also what requests the first page
 * of posts. Praise and collect use direct callbacks, each gated by a flag so at most one request
 * of each kind is pending. DrEvent broadcasts patch, move or remove rows already shown.
 */
package com.elmetro.ring.activity.topic

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.SelectAllPicActivity
import com.elmetro.ring.activity.album.tool.MyMediaTool
import com.elmetro.ring.activity.community.event.HotTopicDetailEvent
import com.elmetro.ring.activity.community.event.HotTopicDetailPostEvent
import com.elmetro.ring.activity.community.event.TopicFollowEvent
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.question.QuestionDetailActivity
import com.elmetro.ring.activity.topic.adapter.TopicContentAdapter
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.glide.CropCircleTransformation
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.model.Question
import com.elmetro.ring.model.ShareInfo
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.ImageUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.listener.OnScrollMoreListener
import com.dratadex.ushare.view.SelectPopupWindow
import com.drawline.DividerDrawable
import com.drawline.DividerUtils
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout

import java.net.URLEncoder
import java.util.ArrayList

import kotlinx.android.synthetic.main.hot_topic_detail.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor
import org.jetbrains.anko.toast

class TopicDetailActivity : BaseActivity() {
    /**
     * Created only in bindTopic, so every adapter!! elsewhere relies on a HotTopicDetailEvent with
     * a topic having arrived first.
     */
    var adapter: TopicContentAdapter? = null
    /**
     * Total post count for the topic, read from HotTopicDetailPostEvent.position and compared with
     * page * pageSize to decide whether more pages exist.
     */
    var totalCount: Int = 0
    /**
     * Built on the first showPopup call and reused on later calls.
     */
    var popupWindow: SelectPopupWindow? = null
    var mediaTool: MyMediaTool? = null
    /**
     * Starts empty, is filled from the intent extras, and is replaced wholesale by the topic of
     * each HotTopicDetailEvent.
     */
    var topic = Topic()
    /**
     * Passed unchanged to topicFollow; stays -1 when the intent has no position extra.
     */
    var position = -1
    /**
     * Holds only the most recently received page; the adapter keeps the accumulated rows.
     */
    var posts: MutableList<PostInfo> = ArrayList()
    /**
     * One-based page index; refresh resets it to 1 and onLoadMore increments it.
     */
    var page = 1
    var pageSize = 10
    /**
     * Lines of description shown while collapsed, used for the initial height in bindTopic and for
     * the collapse target in MyTurnListener.
     */
    var collapsedLines = 2
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hot_topic_detail)
        // Registered before initUI calls refresh, because the topic arrives only as an event.
        regEventBus()
        initToolbar("话题详情")
        showRightBtn(R.drawable.ic_action_share)
        if (intent != null && intent.hasExtra("topicId")) {
            topic.topicId = intent.getStringExtra("topicId")
        }
        // A full Topic parcel replaces the object that just got topicId, so a topicId extra only
        // counts when no topic extra is sent.
        if (intent != null && intent.hasExtra("topic")) {
            topic = intent.getParcelableExtra("topic")
        }
        if (intent != null && intent.hasExtra("position")) {
            position = intent.getIntExtra("position", -1)
        }
        initShareLitener()
        initUI()
    }

    fun initUI() {
        mediaTool = MyMediaTool(this)
        btn_right?.bindNoDoubleClickListener {
            sharehandle!!.showPopup(base_layout)
        }

        initRecyclerView()

        // Kept hidden until bindTopic knows the follow state, so the button is never shown with a
        // guessed label.
        tv_follow.visibility = View.INVISIBLE
        tv_post.bindNoDoubleClickListener {
            if (UserUtil.checkLogin(this)) {
                showPopup()
            }
        }

        tv_follow.bindNoDoubleClickListener {
            if (UserUtil.checkLogin(this)) {
                // Disabled until a TopicFollowEvent arrives, which re-enables it whatever the
                // outcome; the request asks for the opposite of isFollow, with anything but "1"
                // treated as not followed.
                tv_follow.isEnabled = false
                if ("1" == topic.isFollow) {
                    followTopic(0)
                } else {
                    followTopic(1)
                }
            }
        }


        // Pull-to-refresh reloads the topic from page 1; the pull indicator ends in the
        // HotTopicDetailEvent handler.
        ptr_frame_layout.setPtrHandler(object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                refresh()
            }
        })
        // Reaching the bottom of the scroll view asks for the next page, subject to the guards in
        // onLoadMore.
        smooth_scroll_view.setOnScrollMoreListener(object : OnScrollMoreListener {
            override fun onLoadMore() {
                this@TopicDetailActivity.onLoadMore()
            }
        })
        // Only the topic is requested here; the first posts page is requested by bindTopic once
        // the topic event arrives.
        refresh()
        DividerUtils.setEnableDividerDrawable(bottom_layout, DividerDrawable())
        info_layout.run {
            val dd = DividerDrawable()
            // A transparent divider of size 8 spaces the header's children without drawing a line.
            dd.color().color(Color.TRANSPARENT).size(8)
            DividerUtils.setEnableDividerDrawable(this, dd)
            val padding = context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
            // Horizontal margin on left, top and right, but only 8 dp at the bottom.
            this.setPadding(padding, padding, padding, AppUtil.dp2px(8f))
        }
    }

    fun initRecyclerView() {
        recycler_view.layoutManager = AppUtil.createVerticalLayoutManager(this)
        // Keeps the nested list from taking focus inside smooth_scroll_view.
        recycler_view.isFocusable = false
    }

    /**
     * Fills the header from topic, then builds a new adapter over posts and requests the current
     * page. It runs on every HotTopicDetailEvent, so each refresh swaps in a fresh adapter and
     * listener.
     */
    fun bindTopic() {
        Glide.with(this)
                .load(AppUtil.appendImageSuffix(topic.topicPic))
                .apply(RequestOptions().centerCrop().transform(CropCircleTransformation(getContext())))
                .into(iv_cover)
        tv_title.text = topic.topicTitle
        tv_scan_num.text = topic.scanNum
        tv_participator_num.text = topic.participatorNum

        updateFollowButton()
        tv_follow.visibility = View.VISIBLE

        tv_intro.text = topic.description
        // Fixes the view to collapsedLines lines, e.g. a 40 px line height and 2 lines give 80 px,
        // while the full text still lays out, so lineCount counts every line.
        tv_intro.height = tv_intro.lineHeight * collapsedLines
        // Posted because lineCount is only valid after layout; the arrow appears only when the
        // description has more lines than the collapsed height shows.
        tv_intro.post {
            if (tv_intro.lineCount > collapsedLines) {
                iv_turn.visibility = View.VISIBLE
            } else {
                iv_turn.visibility = View.GONE
            }
        }
        // A new listener per bind, so its expanded state starts false again, matching the
        // collapsed height just set.
        iv_turn.setOnClickListener(MyTurnListener())


        adapter = TopicContentAdapter(this, posts)
        recycler_view.adapter = adapter
        loadPosts()
        // Written back into the launching intent so finish can return it as result data.
        intent.putExtra("topicId", topic.topicId)

        // Returns the viewed count plus one, e.g. "41" becomes "42"; parseInt needs scanNum to be
        // a decimal string.
        if (!topic.scanNum.isNullOrEmpty())
            intent.putExtra("scanNum", (Integer.parseInt(topic.scanNum) + 1).toString())


        // Post type picks the target: "1" uses the question APIs and QuestionDetailActivity, "2"
        // and "3" use the topic post APIs with 0 and 1; any other type does nothing.
        adapter!!.topicListener = object : TopicContentAdapter.TopicListener {
            override fun onCollectClick(position: Int, item: PostInfo) {
                if (UserUtil.checkLogin(act!!)) {
                    if (item.type == "1") {
                        requestCollect(1, position, item)
                    } else if (item.type == "2") {
                        requestCollect(2, position, item)
                    } else if (item.type == "3") {
                        requestCollect(3, position, item)
                    }
                }
            }

            override fun onPraiseClick(position: Int, item: PostInfo) {
                if (item.type == "1") {
                    if (UserUtil.checkLogin(act!!)) {
                        requestPraise(1, position, item)
                    }
                } else if (item.type == "2") {
                    if (UserUtil.checkLogin(act!!)) {
                        requestPraise(2, position, item)
                    }
                } else if (item.type == "3") {
                    if (UserUtil.checkLogin(act!!)) {
                        requestPraise(3, position, item)
                    }
                }
            }

            // Type "3" opens the picture menu for a new post instead of a detail screen, after a
            // login check.
            override fun onCommentClick(position: Int, item: PostInfo) {
                if (item.type == "1") {
                    val intent = Intent(act, QuestionDetailActivity::class.java)
                            .putExtra("id", item.id)
                            .putExtra("questionLZId", item.userId)
                    startUI(intent)
                } else if (item.type == "2") {
                    val intent = Intent(act, TopicItemActivity::class.java)
                            .putExtra("id", item.id)
                            .putExtra("flag", 0)
                            .putExtra("fromWhere", TAG)
                    startUI(intent)
                } else if (item.type == "3") {
                    if (UserUtil.checkLogin(act!!)) {
                        showPopup()
                    }
                }
            }

            // Types "2" and "3" both open TopicItemActivity, told apart by flag 0 or 1.
            override fun onItemClick(position: Int, item: PostInfo) {
                if (item.type == "1") {
                    val intent = Intent(act, QuestionDetailActivity::class.java)
                            .putExtra("id", item.id)
                            .putExtra("questionLZId", item.userId)
                    startUI(intent)
                } else if (item.type == "2") {
                    val intent = Intent(act, TopicItemActivity::class.java)
                            .putExtra("id", item.id)
                            .putExtra("flag", 0)
                            .putExtra("fromWhere", TAG)
                    startUI(intent)
                } else if (item.type == "3") {
                    val intent = Intent(act, TopicItemActivity::class.java)
                            .putExtra("id", item.id)
                            .putExtra("flag", 1)
                            .putExtra("fromWhere", TAG)
                    startUI(intent)
                }
            }

            // A reply tap behaves exactly like a comment tap.
            override fun onReplyClick(position: Int, item: PostInfo) = onCommentClick(position, item)
        }
    }

    /**
     * Only "1" counts as followed; null or any other value gets the unfollowed style.
     */
    private fun updateFollowButton() {
        if (topic.isFollow == "1") {
            tv_follow.backgroundResource = R.drawable.btn_special_column_normal
            tv_follow.textColor = resources.getColor(R.color.intro_color)
            tv_follow.text = "已关注"
        } else {
            tv_follow.backgroundResource = R.drawable.btn_special_column
            tv_follow.textColor = resources.getColor(R.color.main_theme_color)
            tv_follow.text = "关注"
        }
    }


    override fun finish() {
        // Hands back the launching intent, which bindTopic filled with topicId and scanNum, under
        // result code 10.
        setResult(10, intent)
        super.finish()
    }


    /**
     * Paging resets here, but posts reload only after the topic event makes bindTopic call
     * loadPosts.
     */
    fun refresh() {
        page = 1
        loadTopic()
    }

    private fun onLoadMore() {
        // Loads only while a footer shows and no page is in flight; isLoadMoreEnabled serves as
        // the in-flight flag and onPostsLoaded clears it.
        if (adapter!!.isShowFooter && !adapter!!.isLoadMoreEnabled) {
            adapter!!.isLoadMoreEnabled = true
            page++
            loadPosts()
        }
    }

    fun onPostsLoaded() {
        // Page 1 replaces all rows, later pages append to them.
        if (page == 1) adapter?.clearAllItems()
        adapter!!.appendData(posts)
        // With pageSize 10 and totalCount 25, page 2 gives 20 < 25 so the footer stays; page 3
        // gives 30 >= 25 so it hides.
        adapter!!.isShowFooter = if (page * pageSize >= totalCount) false else true
        adapter!!.isLoadMoreEnabled = false
    }

    fun loadTopic() {
        // The answer arrives as a HotTopicDetailEvent.
        CommunityApi.getHotTopicDetail(topic.topicId)
    }

    fun loadPosts() {
        // The answer arrives as a HotTopicDetailPostEvent carrying the topic it belongs to.
        CommunityApi.getTopicContentList(page, pageSize, topic)
    }

    fun followTopic(type: Int) {
        // Type 1 follows and 0 unfollows; the answer arrives as a TopicFollowEvent.
        CommunityApi.topicFollow(type, topic, position)
    }

    // Blocks further praise requests until the current one finishes
    private var praiseEnabled = true

    // Blocks further collect requests until the current one finishes
    private var collectEnabled = true

    /**
     * A null topic leaves the screen as it was but still ends the pull-to-refresh indicator.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: HotTopicDetailEvent) {
        if (event.topic != null) {
            topic = event.topic
            bindTopic()
        }
        ptr_frame_layout.refreshComplete()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: HotTopicDetailPostEvent) {
        // Post lists are broadcast, so a list for another topic is ignored. totalCount comes from
        // event.position.
        if (event.posts != null && topic.topicId == event.topic?.topicId) {
            // A new mutable copy of the received page, handed to the adapter by onPostsLoaded.
            posts = event.posts.toMutableList()
            totalCount = event.position

            onPostsLoaded()
        }
    }

    /**
     * Re-enables the button on every answer, even failures or another topic's; only a success for
     * this topic changes isFollow, set from event.type rather than flipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TopicFollowEvent) {
        tv_follow.isEnabled = true
        if (event.status == RetrofitApi.successCode && topic.topicId == event.topic?.topicId) {
            if (event.type == 1) {
                topic.isFollow = "1"
            } else {
                topic.isFollow = "0"
            }
            updateFollowButton()
            if (!event.source.isNullOrEmpty()) {
                // The server's message, when present, is shown as a toast.
                toast(event.source!!)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        // Reloads the topic after a login so it is fetched again for the logged-in user.
        refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistered so later events no longer reach this activity's views.
        unRegEventBus()
    }

    // Expands or collapses the topic description with an animated height change
    private inner class MyTurnListener : View.OnClickListener {
        /**
         * Starts false, matching the collapsed height that bindTopic sets.
         */
        private var expanded: Boolean = false
        fun setExpanded(expanded: Boolean) {
            this.expanded = expanded
        }

        fun isExpanded(): Boolean {
            return expanded
        }

        override fun onClick(v: View) {
            expanded = !expanded
            tv_intro.clearAnimation()
            // Starts from the current height, which may be partway if an earlier animation was
            // cleared; dest is a change in height, not a target.
            val start = tv_intro.height
            val dest: Int
            val anim: RotateAnimation
            if (expanded) {
                val height = tv_intro.lineHeight
                // E.g. 5 lines of 40 px from 80 px gives dest 120, ending at 200 px.
                dest = tv_intro.lineCount * height - start
                anim = RotateAnimation(0f, 180f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f)
                anim.duration = 200
                // The arrow turns 0 to 180 degrees and fillAfter keeps it turned after the
                // animation.
                anim.fillAfter = true
                iv_turn.startAnimation(anim)
            } else {
                val height = tv_intro.lineHeight
                // E.g. from 200 px back to 2 lines of 40 px gives dest -120.
                dest = height * collapsedLines - start
                anim = RotateAnimation(180f, 0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f)
                anim.duration = 200
                anim.fillAfter = true
                iv_turn.startAnimation(anim)
            }
            // Sets the height on each frame from start plus a fraction of dest and scrolls the
            // page back to the top each time.
            val ani = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: android.view.animation.Transformation) {
                    tv_intro.height = (start + dest * interpolatedTime).toInt()
                    smooth_scroll_view.smoothScrollTo(0, 0)
                }
            }
            ani.duration = 200
            tv_intro.startAnimation(ani)
        }
    }

    /**
     * Builds ShareInfo from the topic's share fields, then configures sharehandle's share action
     * for the chosen platform, except DOUBAN.
     */
    override fun doShareAction(type: SHARE_MEDIA) {
        val item = ShareInfo()
        item.title = topic.topicTitle
        item.content = topic.shareContent
        item.url = UserUtil.buildShareUrl(type, topic.shareUrl)
        // SINA gets this single string of title, content and url joined with no separators.
        item.sina = item.title + item.content + item.url
        item.image = topic.shareCover
        // The image falls back to the default URL resource; imageRes is checked first, then image,
        // which holds shareCover.
        var image1 = UMImage(this, resources.getString(R.string.share_image_url_default))
        if (item.imageRes != null && item.imageRes != 0) {
            image1 = UMImage(this, item.imageRes!!)
        } else if (!TextUtils.isEmpty(item.image)) {
            image1 = UMImage(this, item.image)
        }
        // SINA shares text plus image, DOUBAN opens a share page in X5WebViewActivity with url,
        // content and image URL-encoded as query values, and every other platform shares a web
        // card.
        if (type === SHARE_MEDIA.SINA) {
            sharehandle!!.shareAction.withText(item.sina).withMedia(image1)
        } else if (type === SHARE_MEDIA.DOUBAN) {
            // orEmpty lets a null field encode as an empty value.
            val url = "https://www.douban.com/share/service?href=" + URLEncoder.encode(item.url.orEmpty(), "UTF-8") + "&name=" + URLEncoder.encode(item.content.orEmpty(), "UTF-8") + "&image=" + URLEncoder.encode(item.image.orEmpty(), "UTF-8")
            val intent = Intent(this, X5WebViewActivity::class.java)
                    .putExtra("title", "豆瓣分享")
                    .putExtra("url", url)
                    .putExtra("do_not_exchange_login", true)
            startIntentFromContext(this, intent)
        } else {
            val web = UMWeb(item.url)
            web.title = item.title
            web.setThumb(image1)
            web.description = item.content
            sharehandle!!.shareAction.withMedia(web)
        }
    }

    /**
     * Adds and edits apply only when event.title equals this topic's id; the other actions match
     * rows by post id in event.key, or by the question's id for an edit, whatever the topic.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DrEvent) {
        val name = event.name
        if (name == DrAction.getAddHotTopic()) {
            val postInfo = event.data as PostInfo
            if (topic.topicId == event.title) {
                // A new post goes to the top of the list.
                adapter!!.list.add(0, postInfo)
                adapter!!.notifyDataSetChanged()
            }
        } else if (name == DrAction.getEditHotTopic()) {
            val postInfo = event.data as PostInfo
            if (topic.topicId == event.title) {
                var pos = -1
                for ((index, value) in adapter!!.list.withIndex()) {
                    if (postInfo.id == value.id) {
                        pos = index
                        break
                    }
                }
                // An edited post moves to the top only if it is already shown; otherwise the event
                // is dropped.
                if (pos != -1) {
                    adapter!!.list.removeAt(pos)
                    adapter!!.list.add(0, postInfo)
                    adapter!!.notifyDataSetChanged()
                }
            }
        } else if (name == DrAction.getDeleteHotTopic() || name == DrAction.getDeleteCommPost()) {
            var pos = -1
            for ((index, value) in adapter!!.list.withIndex()) {
                if (event.key == value.id) {
                    pos = index
                    break
                }
            }
            if (pos != -1) {
                adapter!!.list.removeAt(pos)
                adapter!!.notifyDataSetChanged()
            }
        } else if (name == DrAction.getChangeHotTopicCollect() || name == DrAction.getChangeQuestionCollect()) {
            var pos = -1
            for ((index, value) in adapter!!.list.withIndex()) {
                if (event.key == value.id) {
                    pos = index
                    break
                }
            }
            if (pos != -1) {
                // data carries the new state as a PostInfoBean; its collectNum goes into the row's
                // favouriteNum.
                val postInfo = event.data as PostInfoBean
                adapter!!.list[pos].isCollect = postInfo.isCollect
                adapter!!.list[pos].favouriteNum = postInfo.collectNum
                adapter!!.notifyItemChanged(pos)
            }
        } else if (name == DrAction.getChangeHotTopicPraise() || name == DrAction.getChangeQuestionPraise()) {
            var pos = -1
            for ((index, value) in adapter!!.list.withIndex()) {
                if (event.key == value.id) {
                    pos = index
                    break
                }
            }
            if (pos != -1) {
                val postInfo = event.data as PostInfoBean
                adapter!!.list[pos].isPraise = postInfo.isPraise
                adapter!!.list[pos].praiseNum = postInfo.praiseNum
                adapter!!.notifyItemChanged(pos)
            }
        } else if (name == DrAction.getDeleteQuestion()) {
            var pos = -1
            for ((index, value) in adapter!!.list.withIndex()) {
                if (event.key == value.id) {
                    pos = index
                    break
                }
            }
            if (pos != -1) {
                adapter!!.list.removeAt(pos)
                adapter!!.notifyItemRemoved(pos)
                // Rows after the removed one are rebound, since their positions shifted down by
                // one.
                adapter!!.notifyItemRangeChanged(pos, adapter!!.list.size)
            }
        } else if (name == DrAction.getEditQuestion()) {
            // The edited question replaces its row as a type "1" post placed at the top.
            val question = event.data as Question
            var pos = -1
            for ((index, value) in adapter!!.list.withIndex()) {
                if (question.id == value.id) {
                    pos = index
                    break
                }
            }
            if (pos != -1) {
                val item = questionToPost(question)
                adapter!!.list.removeAt(pos)
                adapter!!.list.add(0, item)
                adapter!!.notifyDataSetChanged()
            }
        } else if (name == DrAction.getReadQuestionDetail() || name == DrAction.getReadTopicItemDetail()) {
            var pos = -1
            for ((index, value) in adapter!!.list.withIndex()) {
                if (event.key == value.id) {
                    pos = index
                    break
                }
            }
            if (pos != -1) {
                // data carries the new scanNum and payload the new commentNum, both as strings.
                val scanNum = event.data as String
                adapter!!.list[pos].scanNum = scanNum
                adapter!!.list[pos].commentNum = event.payload as String
                adapter!!.notifyItemChanged(pos)
            }
        }
    }

    /**
     * Builds a type "1" row from a question; userId is set to the current user's id rather than
     * read from the question, and item clicks pass it on as questionLZId.
     */
    fun questionToPost(question: Question): PostInfo {
        val item = PostInfo()
        item.type = "1"
        item.title = question.title
        item.content = question.content
        item.isPraise = question.isPraise
        item.praiseNum = question.praiseNum
        item.isCollect = question.isCollect
        item.favouriteNum = question.favouriteNum
        item.images = question.images
        item.isRecommend = question.isRecommend
        item.id = question.id
        item.userId = UserUtil.getUserId()
        return item
    }

    /**
     * Menu items tv_menu0 and tv_menu1 are found by resource name: 0 opens the camera, 1 opens the
     * album picker for one picture under requestCode. Any choice, or cancel, dismisses the popup.
     */
    fun showPopup() {
        if (popupWindow == null) {
            val view = LayoutInflater.from(this).inflate(R.layout.menu_add_topic_pic, null)
            for (i in 0..1) {
                view.findViewById<View>(resources.getIdentifier("tv_menu" + i, "id", AppUtil.appPackageName)).bindNoDoubleClickListener {
                    when (i) {
                        0 -> openCamera()
                        1 -> {
                            val intent = Intent(this, SelectAllPicActivity::class.java)
                                    .putExtra("fromWhere", TAG)
                                    .putExtra("selectMaxNum", 1)
                            startUIForResult(intent, requestCode)
                        }
                    }
                    if (popupWindow != null) {
                        popupWindow!!.dismiss()
                    }
                }
            }
            view.findViewById<View>(R.id.tv_cancel).bindNoDoubleClickListener {
                if (popupWindow != null) {
                    popupWindow!!.dismiss()
                }
            }
            popupWindow = SelectPopupWindow(this, view)
        }
        popupWindow!!.showAtLocation(base_layout, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
    }

    fun openCamera() {
        // Below API 23 permissions are granted at install time, so the photo is taken directly.
        if (Build.VERSION.SDK_INT < 23) {
            mediaTool!!.takePhoto()
        } else {
            // Storage write and camera are both requested; the photo is taken only if all are
            // granted.
            val permissions = arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

            requestRunTimePermission(permissions, object : BaseActivity.IPermission {
                override fun onPermissionsGranted() {
                    mediaTool!!.takePhoto()
                }

                override fun onPermissionsDenied(deniedPermissions: List<String>) {
                    for (permission in deniedPermissions) {
                    }
                }
            })
        }
    }

    /**
     * Album picker request code, checked in onActivityResult beside
     * MyMediaTool.captureRequestCode.
     */
    val requestCode = 500
    /**
     * Both sources yield at most one file path; a non-empty path opens TopicPostActivity with the
     * topic and that path. Cancelled results do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            var selectFilePath = ""
            if (requestCode == MyMediaTool.captureRequestCode) {
                if (mediaTool!!.photoFile != null && mediaTool!!.photoFile!!.exists()) {
                    // The camera file is added to the media store before use, and only if it
                    // exists.
                    ImageUtil.scanMediaFile(this, mediaTool!!.photoFile!!)
                    selectFilePath = mediaTool!!.photoFile!!.path
                }
            } else if (requestCode == this.requestCode) {
                val file = data!!.getStringArrayListExtra("selectPhotoList")
                if (file != null) {
                    // Only the first picture is read, matching selectMaxNum 1 in the picker
                    // request.
                    selectFilePath = file[0]
                }
            }
            if (selectFilePath.isNotEmpty()) {
                startUI(Intent(getContext(), TopicPostActivity::class.java).putExtra("topic", topic).putExtra("selectFilePath", selectFilePath))
            }
        }
    }

    /**
     * Asks the server for the opposite of isPraise: "1" sends "0" and "0" sends "1"; any other
     * value sends an empty string.
     */
    private fun requestPraise(type: Int, position: Int, postInfo: PostInfo) {
        if (!praiseEnabled) {
            return
        }
        // Cleared before the call, so repeated taps are ignored until updatePraise or onError sets
        // the flag again.
        praiseEnabled = false
        var praise = ""
        if (postInfo.isPraise == "1") {
            praise = "0"
        } else if (postInfo.isPraise == "0") {
            praise = "1"
        }
        if (type == 1) {
            QuestionApi.praiseQuestion(postInfo.id, praise, object : CallbackListener {
                override fun onSuccess(result: Any?, msg: String?) {
                    updatePraise(praise, position, postInfo)
                }

                override fun onError(msg: String?, code: Int) {
                    praiseEnabled = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        } else if (type == 2) {
            // Topic posts of type "2" go with 0 and type "3" with 1 to the same endpoint.
            CommunityApi.addTopicPostPraise(0, postInfo.id, praise, object : CallbackListener {
                override fun onSuccess(result: Any?, msg: String?) {

                    updatePraise(praise, position, postInfo)
                }

                override fun onError(msg: String?, code: Int) {
                    praiseEnabled = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        } else if (type == 3) {
            CommunityApi.addTopicPostPraise(1, postInfo.id, praise, object : CallbackListener {
                override fun onSuccess(result: Any?, msg: String?) {
                    updatePraise(praise, position, postInfo)
                }

                override fun onError(msg: String?, code: Int) {
                    praiseEnabled = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        }
    }

    /**
     * The row is looked up again by the post's id, since the list may have changed since the tap.
     * The count changes locally by one ("7" becomes "8") and is not fetched again; parseInt needs
     * praiseNum to be a decimal string.
     */
    fun updatePraise(praise: String, position: Int, postInfo: PostInfo) {
        // Re-enabled before the row lookup, so a row that has disappeared does not leave praise
        // blocked.
        praiseEnabled = true
        val index = adapter!!.list.indexOfFirst { it.id == postInfo.id }
        if (index == -1) return

        if (praise == "1") {
            adapter!!.list[index].isPraise = "1"
            adapter!!.list[index].praiseNum = (Integer.parseInt(adapter!!.list[index].praiseNum) + 1).toString()
            adapter!!.notifyItemChanged(index)
        } else {
            adapter!!.list[index].isPraise = "0"
            adapter!!.list[index].praiseNum = (Integer.parseInt(adapter!!.list[index].praiseNum) - 1).toString()
            adapter!!.notifyItemChanged(index)
        }
    }

    /**
     * Asks the server for the opposite of isCollect; "1" sends "0", "0" sends "1", and any other
     * value sends an empty string.
     */
    private fun requestCollect(type: Int, position: Int, postInfo: PostInfo) {
        if (!collectEnabled) {
            return
        }
        // Cleared before the call so repeated taps are ignored until updateCollect or onError sets
        // it again.
        collectEnabled = false
        var collect = ""
        if (postInfo.isCollect == "1") {
            collect = "0"
        } else if (postInfo.isCollect == "0") {
            collect = "1"
        }
        if (type == 1) {
            QuestionApi.followQuestion(postInfo.id, collect, object : CallbackListener {
                override fun onSuccess(result: Any?, msg: String?) {
                    updateCollect(collect, position, postInfo)
                }

                override fun onError(msg: String?, code: Int) {
                    collectEnabled = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        } else if (type == 2) {
            // Topic posts of type "2" go with 0 and type "3" with 1 to the same collect endpoint.
            CommunityApi.addTopicPostCollect(0, postInfo.id, collect, object : CallbackListener {
                override fun onSuccess(result: Any?, msg: String?) {

                    updateCollect(collect, position, postInfo)
                }

                override fun onError(msg: String?, code: Int) {
                    collectEnabled = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        } else if (type == 3) {
            CommunityApi.addTopicPostCollect(1, postInfo.id, collect, object : CallbackListener {
                override fun onSuccess(result: Any?, msg: String?) {
                    updateCollect(collect, position, postInfo)
                }

                override fun onError(msg: String?, code: Int) {
                    collectEnabled = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        }
    }

    /**
     * Re-enables collect taps and changes favouriteNum by one on the row holding the post's id.
     */
    fun updateCollect(collect: String, position: Int, postInfo: PostInfo) {
        collectEnabled = true
        val index = adapter!!.list.indexOfFirst { it.id == postInfo.id }
        // The row is looked up again by id because the list may have changed since the tap.
        if (index == -1) return
        if (collect == "1") {
            adapter!!.list[index].isCollect = "1"
            // E.g. favouriteNum "3" becomes "4" on collecting; parseInt needs a decimal string.
            adapter!!.list[index].favouriteNum = (Integer.parseInt(adapter!!.list[index].favouriteNum) + 1).toString()
            adapter!!.notifyItemChanged(index)
        } else {
            adapter!!.list[index].isCollect = "0"
            adapter!!.list[index].favouriteNum = (Integer.parseInt(adapter!!.list[index].favouriteNum) - 1).toString()
            adapter!!.notifyItemChanged(index)
        }
    }

}
