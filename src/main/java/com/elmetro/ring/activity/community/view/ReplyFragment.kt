/*
 * Shows a reply or edit box as a dialog, with an emoji panel that swaps places with the soft
 * keyboard, and sends the trimmed text to one of three APIs. newInstance packs the settings into
 * the arguments, onCreate reads them back, and onActivityCreated wires the views once the layout
 * exists. The state field is shared by the click handlers and the root layout's measure callback:
 * the handlers change it, and the callback uses it to show or hide fl_panel and to save the
 * keyboard height under "softKeyBoardHeight" for later dialogs. On success, each send path hands
 * its result to the host activity, clears the box and dismisses.
 */
package com.elmetro.ring.activity.community.view

import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.InputFilter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

import com.elmetro.ring.R
import com.elmetro.ring.activity.lovemgr.LoveMgrIndexActivity
import com.elmetro.ring.activity.question.AnswerDetailActivity
import com.elmetro.ring.activity.topic.TopicItemActivity
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.api.LoveMgrApi
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.Comment
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.LengthFilter
import com.elmetro.ring.view.MyLineLayout
import com.leaf.emoji.LeafDefaultEmojiconDatas
import com.leaf.emoji.LeafEmojiGroupModel
import com.leaf.emoji.LeafEmojiMenu
import com.leaf.emoji.LeafEmojiMenuBase
import com.leaf.emoji.LeafEmojiModel
import com.leaf.emoji.LeafEmojiUtils

/**
 * 评论回复的Fragment
 */
class ReplyFragment : DialogFragment() {
    /** position存储点击评论的位置  */
    private var position = 0
    /**
     * Only passed through unchanged as the first argument of CommunityApi.submitTopicComment.
     */
    private var flag = 0
    /**
     * Inflated at most once per fragment instance, in setupEmojiPanel, then placed inside
     * fl_panel.
     */
    private var emojiMenu: LeafEmojiMenu? = null
    private var emojiGroups: MutableList<LeafEmojiGroupModel>? = null
    /** 最大输入字数  */
    private var maxLength = 2000
    /** ReplyFragment的类型，决定提交评论所用的接口  */
    private var type: String = ""
    /**
     * Send guard: each post method sets it to false before its request and back to true in both
     * callbacks, so a second tap while a request is pending does nothing.
     */
    private var canSend = true
    /** comment用来存储需要回复的评论
     * content用来存储需要存入编辑框的文本 */
    private var comment: Comment = Comment()
    /**
     * Put into the edit box only when the comment has no nickname; see updateHint.
     */
    var content: String = ""
    /**
     * visibleFrame 屏幕可见区域
     * hints 编辑框提示语
     */
    var visibleFrame: Rect = Rect()
    /**
     * Used only as a hint when the comment has no nickname and content is empty; an empty value
     * falls back to the default hint.
     */
    var hints: String = ""

    /*** 使用单独的State类来作为键盘状态记录器
     * NONE        键盘未拉起状态
     * KEYBOARD    键盘已拉起状态
     * PANEL      表情面板已拉起状态*/
    var state = State.NONE


    /**
     * Pixel threshold: a measured offset must exceed 200 to count as a raised keyboard, so small
     * layout changes are not saved as its height.
     */
    private val minKeyboardHeight = 200


    /**
     * Each key is read only if present, so missing keys leave the defaults: maxLength 2000,
     * position and flag 0, and empty strings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey("comment")) comment = it.getParcelable("comment")
            if (it.containsKey("type")) type = it.getString("type")
            if (it.containsKey("maxLength")) maxLength = it.getInt("maxLength")
            if (it.containsKey("content")) content = it.getString("content")
            if (it.containsKey("position")) position = it.getInt("position")
            if (it.containsKey("flag")) flag = it.getInt("flag")
            if (it.containsKey("hints")) hints = it.getString("hints")
        }

        // Applied here because the style must be set before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DringDialogFragment)
    }

    /**
     * Throws if there is no view, i.e. before onCreateView returns or after onDestroyView; the
     * network callbacks use view?. instead for that reason.
     */
    private fun requireView(): View = view!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // ADJUST_RESIZE below makes the window shrink when the keyboard opens, and that resize is
        // what the measure callback in initListeners detects.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window
        //设置软键盘顶上按钮
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        return inflater.inflate(R.layout.community_comment_win_new, container, false)
    }

    /**
     * Runs after onCreateView, so the lookups succeed; initListeners sizes and hides fl_panel
     * before setupEmojiPanel adds the menu into it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initListeners()
        setupEmojiPanel()
    }

    override fun dismiss() {
        // Hides the keyboard with the edit box's window token while the view still exists; calling
        // dismiss after the view is gone throws in requireView.
        InputTool.hideSoftInputByToken(context, (this.requireView().findViewById<View>(R.id.et_content) as EditText).windowToken)
        super.dismiss()
    }

    /**
     * Must run after the view exists. It also runs updateHint before setupEmojiPanel, so the
     * latter's setText wins when postId is empty.
     */
    fun initListeners() {
        //获取根视图并记录根视图默认高度
        val myLinearLayout = this.requireView().findViewById<MyLineLayout>(R.id.mll_main)
        // Called on each measure of the root layout; the current state decides whether the panel
        // is shown or hidden and whether the keyboard height is recorded.
        myLinearLayout.mListener = object : MyLineLayout.OnMeasureListener {
            //重写OnMeasureListener中的方法
            override fun onMeasured(viewHeight: Int, viewTop: Int, maxTop: Int) {
                //改变面板状态
                when (state) {
                    // In NONE only the height is recorded and panel visibility is left alone.
                    // Example: viewHeight 1800 and maxTop 1000 give an offset of 800, which is
                    // above 200, so the panel becomes 800 high and 800 is saved.
                    ReplyFragment.State.NONE ->   //只有软键盘完全升起后才记录键盘高度
                        if (viewTop >= maxTop) {
                            //记录根视图变化的高度
                            val offset = viewHeight - maxTop
                            //若是该offset大于软键盘标准高度，即键盘升起，反之降下
                            if (offset > minKeyboardHeight) {
                                //输入板嵌成键盘一样高
                                this@ReplyFragment.requireView().findViewById<FrameLayout>(R.id.fl_panel).layoutParams.height = offset
                                //保存软件盘的高度
                                AppUtil.saveInt("softKeyBoardHeight", offset)
                            }
                        }
                    // Shows the panel in the space the closed keyboard left.
                    ReplyFragment.State.PANEL -> this@ReplyFragment.requireView().findViewById<View>(R.id.fl_panel).setVisibility(View.VISIBLE)
                    ReplyFragment.State.KEYBOARD -> {
                        // With the keyboard up the panel is hidden, then the same height recording
                        // as in NONE runs.
                        this@ReplyFragment.requireView().findViewById<View>(R.id.fl_panel).visibility = View.GONE
                        //只有软键盘完全升起后才记录键盘高度
                        if (viewTop >= maxTop) {
                            //记录根视图变化的高度
                            val offset = viewHeight - maxTop
                            //若是该offset大于软键盘标准高度，即键盘升起，反之降下
                            if (offset > minKeyboardHeight) {
                                //输入板嵌成键盘一样高
                                this@ReplyFragment.requireView().findViewById<FrameLayout>(R.id.fl_panel).layoutParams.height = offset
                                //保存软件盘的高度
                                AppUtil.saveInt("softKeyBoardHeight", offset)
                            }
                        }
                    }
                }
            }
        }

        // A touch on the list area closes everything: keyboard, panel, then the dialog. Returning
        // false leaves the touch unconsumed.
        this.requireView().findViewById<View>(R.id.fl_list).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                this@ReplyFragment.hideKeyboard()
                this@ReplyFragment.requireView().findViewById<View>(R.id.fl_panel).visibility = View.GONE
                this@ReplyFragment.dismiss()
                return false
            }
        })

        //点击编辑框时，状态切换为键盘

        this.requireView().findViewById<View>(R.id.et_content).setOnClickListener { this@ReplyFragment.state = ReplyFragment.State.KEYBOARD }


        //表情按钮点击
        this.requireView().findViewById<ImageButton>(R.id.btn_face).setOnClickListener {
            //隐藏软键盘
            this@ReplyFragment.dialog!!.window!!.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // NONE or KEYBOARD switches to PANEL and shows the panel 1000 ms later, giving the
            // keyboard time to close. PANEL switches back to NONE and hides the panel at once,
            // without reopening the keyboard.
            when (this@ReplyFragment.state) {
                ReplyFragment.State.NONE, ReplyFragment.State.KEYBOARD -> {
                    this@ReplyFragment.hideKeyboard()
                    this@ReplyFragment.state = ReplyFragment.State.PANEL
                    this@ReplyFragment.requireView().findViewById<View>(R.id.fl_panel).postDelayed(
                            Runnable {
                                // The view may be gone by the time this runs, hence view?. rather
                                // than requireView.
                                val panel = this@ReplyFragment.view?.findViewById<View>(R.id.fl_panel)
                                // Skips the change if the measure callback already made the panel
                                // visible.
                                if (panel != null && !panel.isShown) {
                                    panel.visibility = View.VISIBLE
                                }
                            }, 1000)
                }
                ReplyFragment.State.PANEL -> {
                    this@ReplyFragment.state = ReplyFragment.State.NONE

                    this@ReplyFragment.requireView().findViewById<View>(R.id.fl_panel).visibility = View.GONE
                }
            }
        }

        //获取屏幕高度
        this.dialog!!.window!!.decorView.getWindowVisibleDisplayFrame(this.visibleFrame)
        // Fallback when no height is saved yet: half the visible frame, e.g. a frame 1920 high
        // gives 960.
        val standardKeyboardHeight = this.visibleFrame.height() / 2
        //根据计算出的软键盘高度设置表情板
        val softKeyboardHeight = AppUtil.getIntPref("softKeyBoardHeight", standardKeyboardHeight)
        // Sized before it is first shown, so the first switch to the panel does not jump in
        // height.
        this.requireView().findViewById<FrameLayout>(R.id.fl_panel).layoutParams.height = softKeyboardHeight
        //一开始表情板不现实
        this.requireView().findViewById<View>(R.id.fl_panel).visibility = View.GONE

        //设置发表按钮
        this.requireView().findViewById<View>(R.id.btn_send).setOnClickListener { this@ReplyFragment.submit() }

        //设置最大长度
        val filters = arrayOf<InputFilter>(LengthFilter(this.maxLength))
        // Replaces any filters set in the layout with the single length filter.
        this.requireView().findViewById<EditText>(R.id.et_content).filters = filters

        //根据comment/content/hints对编辑框进行设置
        this.updateHint()
        //设置发表按钮文字
        this.requireView().findViewById<Button>(R.id.btn_send).setText("发表")
    }


    /**
     * Priority: a nickname sets the hint to "回复" plus the nickname and ignores content; otherwise
     * non-empty content is put in the box as text; otherwise hints, or the default hint if hints
     * is empty.
     */
    fun updateHint() {
        val box = this.requireView().findViewById<EditText>(R.id.et_content)
        if (!TextUtils.isEmpty(this.comment.nickname)) {
            //被回复的评论有昵称时，hint显示 “回复+昵称”
            box.hint = "回复" + this.comment.nickname
        } else {
            //若content不为空，则填入content，若content为空，则显示提示语
            if (TextUtils.isEmpty(this.content)) {
                if (TextUtils.isEmpty(this.hints)) {
                    box.hint = "说点什么..."
                } else {
                    box.hint = this.hints
                }
            } else {
                box.setText(content)
            }

        }
    }

    /**
     * 提交评论 首先把首尾空白字符去除，然后才判断空
     */
    fun submit() {
        // Trims by hand: i moves forward past leading chars <= ' ' (space and control chars), then
        // endIndex moves back past trailing ones. Example "  ab ": i stops at 2, endIndex goes
        // from 4 to 3, result "ab".
        val originalText = this.requireView().findViewById<View>(R.id.et_content) as EditText
        val originalStrText = originalText.text.toString()
        var endIndex = originalStrText.length - 1
        var i = 0
        var isStarted = false
        while (i <= endIndex) {
            // Before the first visible char this tests position i; after it, position endIndex.
            val endFlag = if (!isStarted) originalStrText[i] <= ' ' else originalStrText[endIndex] <= ' '
            if (!isStarted) {
                if (!endFlag)
                    isStarted = true
                else
                    i += 1
            } else {
                if (endFlag)
                    endIndex -= 1
                else
                    break
            }
        }
        // All-blank input such as "   " ends with i at 3 and endIndex at 2, giving an empty
        // subsequence; empty input skips the loop and also yields an empty string.
        val strText = originalStrText.subSequence(i, endIndex + 1).toString()


        // Nothing is sent when the trimmed text is empty.
        if (TextUtils.isEmpty(strText)) {
            AppUtil.showToastOnMainThread("请输入内容")
            return
        }
        // Any other type, including the default empty string, makes submit do nothing after the
        // empty check.
        when (this.type) {
            "topic_item" -> {
                postTopicComment(this.comment, strText)
            }
            "answer_item" -> {
                postAnswerComment(this.comment, strText)
            }
            "mgr_intro" -> {
                postMgrIntro(this.comment, strText)
            }
        }
    }
    /**
     * Sends comment.id with the text; on success it passes the text to the host if that host is
     * LoveMgrIndexActivity, with no success toast, unlike the other two paths.
     */
    fun postMgrIntro(comment: Comment, content: String) {
        if (canSend) {
            canSend = false

            LoveMgrApi.submitMgrEdit(comment.id, content, object : CallbackListener {
                override fun onSuccess(`object`: Any?, msg: String?) {
                    this@ReplyFragment.canSend = true

                    val activity: LoveMgrIndexActivity? = this@ReplyFragment.activity as? LoveMgrIndexActivity
                    activity?.showUpdatedIntro(content)
                    //提交成功，编辑框中清空数据
                    val et = this@ReplyFragment.view?.findViewById<View>(R.id.et_content) as? EditText ?: return
                    et.setText("")
                    dismiss()
                }

                override fun onError(error: String?, code: Int) {
                    this@ReplyFragment.canSend = true

                    AppUtil.showToastOnMainThread(error)
                }
            })
        }

    }
    /**
     * Uses flag, postId and the comment id; on success the host TopicItemActivity gets 0 when the
     * passed comment has no id and 1 otherwise, with the stored position.
     */
    private fun postTopicComment(passed: Comment, commentText: String) {
        if (canSend) {
            canSend = false

            CommunityApi.submitTopicComment(flag, passed.postId, commentText, passed.id, object : CallbackListener {
                override fun onSuccess(`object`: Any?, msg: String?) {
                    this@ReplyFragment.canSend = true

                    // Expects the callback object to be a Comment; the cast throws for any other
                    // type.
                    val newComment = `object` as Comment
                    val activity: TopicItemActivity? = this@ReplyFragment.activity as? TopicItemActivity
                    if (TextUtils.isEmpty(passed.id)) {
                        activity?.updateComment(0, newComment, this@ReplyFragment.position)
                    } else {
                        activity?.updateComment(1, newComment, this@ReplyFragment.position)
                    }
                    AppUtil.showToastObject("评论成功")
                    //提交成功，编辑框中清空数据
                    val et = this@ReplyFragment.view?.findViewById<View>(R.id.et_content) as? EditText ?: return
                    et.setText("")
                    this@ReplyFragment.dismiss()

                }

                override fun onError(error: String?, code: Int) {
                    this@ReplyFragment.canSend = true
                    AppUtil.showToastOnMainThread(error)
                }
            })
        }
    }

    /**
     * Same flow as postTopicComment for AnswerDetailActivity, but it sends the comment's userId
     * and not flag.
     */
    private fun postAnswerComment(passed: Comment, commentText: String) {
        if (canSend) {
            canSend = false
            QuestionApi.replyComment(passed.postId, commentText, passed.id, passed.userId, object : CallbackListener {
                override fun onSuccess(`object`: Any?, msg: String?) {
                    this@ReplyFragment.canSend = true

                    val newComment = `object` as Comment
                    val activity: AnswerDetailActivity? = this@ReplyFragment.activity as? AnswerDetailActivity
                    if (TextUtils.isEmpty(passed.id)) {
                        activity?.updateComment(0, newComment, this@ReplyFragment.position)
                    } else {
                        activity?.updateComment(1, newComment, this@ReplyFragment.position)
                    }

                    AppUtil.showToastObject("评论成功")
                    //提交成功，编辑框中清空数据
                    val et = this@ReplyFragment.view?.findViewById<View>(R.id.et_content) as? EditText ?: return
                    et.setText("")
                    this@ReplyFragment.dismiss()
                }

                override fun onError(error: String?, code: Int) {
                    this@ReplyFragment.canSend = true
                    AppUtil.showToastOnMainThread(error)
                }
            })
        }



    }

    /**
     * 设置表情面板
     */
    fun setupEmojiPanel() {
        // A non-empty postId enables the emoji button and panel. Otherwise the button is hidden
        // and the box is prefilled with the comment's own content.
        if (!TextUtils.isEmpty(this.comment.postId)) {
            this.requireView().findViewById<View>(R.id.btn_face).setVisibility(View.VISIBLE)

            //设置表情面板,向fl_panel中添加LeafEmojiMenu
            if (this.emojiMenu == null) {
                this.emojiMenu = LayoutInflater.from(this.context).inflate(R.layout.leaf_emoji_menu, null) as LeafEmojiMenu
                if(this.emojiGroups == null){
                    this.emojiGroups = ArrayList()
                    // A single group holding the default emoji data.
                    this.emojiGroups!!.add(LeafEmojiGroupModel(R.drawable.refresh_loading_flower, listOf(*LeafDefaultEmojiconDatas.getData())))
                }
                this.emojiMenu!!.init(this.emojiGroups)

            }

            // The listener is set on each call, even when the menu already existed.
            this.emojiMenu!!.setListener(object : LeafEmojiMenuBase.LeafEmojiMenuListener {
                override fun onExpressionClicked(emojicon: LeafEmojiModel) {
                    //如果点击了表情
                    if (emojicon.type != LeafEmojiModel.Type.BIG_EXPRESSION) {

                        if (emojicon.emojiText != null) {
                            val editText = this@ReplyFragment.requireView().findViewById<View>(R.id.et_content) as EditText
                            val smiledText = LeafEmojiUtils.getSmiledText(this@ReplyFragment.context, emojicon.emojiText)
                            editText.append(smiledText)
                        }

                    }
                }

                override fun onDeleteImageClicked() {
                    val et = this@ReplyFragment.requireView().findViewById<View>(R.id.et_content) as EditText
                    if (!TextUtils.isEmpty(et.text)) {
                        // A synthetic DEL key-down makes the box delete as a keyboard backspace
                        // would; it is sent only when there is text.
                        val event = KeyEvent(
                                0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0,
                                0, 0, KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE)
                        et.dispatchKeyEvent(event)
                    }
                }
            })
            // Added after the listener is set, into the panel that initListeners already sized and
            // hid.
            this.requireView().findViewById<FrameLayout>(R.id.fl_panel).addView(this.emojiMenu!!)

        } else {
            this.requireView().findViewById<View>(R.id.btn_face).setVisibility(View.GONE)
            val editText = this.requireView().findViewById<View>(R.id.et_content) as EditText
            val params = editText.layoutParams as LinearLayout.LayoutParams
            // Left margin in pixels, set because the emoji button is hidden in this branch.
            params.leftMargin = 30
            editText.layoutParams = params
            // Overwrites whatever updateHint put in the box.
            editText.setText(this.comment.content)
            try {
                // Puts the cursor at the end. If the box's filters change the text so its length
                // differs from the content's, setSelection can throw, and the error is only
                // logged.
                editText.setSelection(this.comment.content.length)
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            }

        }
    }

    fun hideKeyboard() {
        //隐藏软件盘
        InputTool.hideSoftInputFromView(this@ReplyFragment.requireView().findViewById<View>(R.id.et_content) as EditText)
    }


    /**
     * 回复弹窗状态，标记软键盘和底部面板的关系
     */
    enum class State {
        /**
         * NONE: neither keyboard nor panel shown; KEYBOARD: soft keyboard up; PANEL: emoji panel
         * up.
         */
        NONE, KEYBOARD, PANEL
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Keys written here must match the ones read in onCreate; storing them as arguments lets a
     * recreated fragment read them again.
     */
    companion object {

        /**
         * 初始化ReplyFragment
         */
        fun newInstance(comment: Comment, type: String, maxLength: Int, content: String,
                        position: Int, flag: Int, hints: String): ReplyFragment {
            val newFragment = ReplyFragment()
            val bundle = Bundle()
            bundle.putParcelable("comment", comment)
            bundle.putString("type", type)
            bundle.putInt("maxLength", maxLength)
            bundle.putString("content", content)
            bundle.putInt("position", position)
            bundle.putInt("flag", flag)
            bundle.putString("hints", hints)
            newFragment.arguments = bundle
            return newFragment
        }
    }
}
