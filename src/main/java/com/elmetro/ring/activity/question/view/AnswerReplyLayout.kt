/*
 * Builds the action bar under an answer, with reply, praise, collect and adopt buttons, from a
 * PostInfoBean that the host supplies through setPostInfo. initContent wires the click handlers,
 * paints the counts and icons from the bean, and picks one of two button layouts by comparing
 * questionLZId with the logged-in user's id. Praise and collect taps flip a "0"/"1" flag through
 * QuestionApi. On success the bean is updated in place and a DrEvent carrying it is posted.
 * Adopting goes through a confirmation dialog and reports back through OnReplyAndAdoptListener.
 */
package com.elmetro.ring.activity.question.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.main.view.CustomDialog
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.RequestCode
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import kotlinx.android.synthetic.main.view_answer_detail_content_reply.view.*
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

/**
 * Has only the XML constructor, and its context is cast to Activity for every login check, so it
 * must be inflated inside an Activity.
 */
class AnswerReplyLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Shared bean read with !! by initContent and every send method, so setPostInfo must run
     * before initContent and before any tap.
     */
    private var postInfo: PostInfoBean? = null

    /**
     * Compared with UserUtil.userId only inside initContent, so it must be set before that call to
     * take effect.
     */
    var questionLZId = ""

    /**
     * Each flag is true while no request of its kind is in flight. A send method clears it before
     * calling the API, and both callbacks restore it, so taps during a pending request are dropped
     * rather than queued.
     */
    private var collectRequesting = true
    private var praiseRequesting = true
    private var adoptRequesting = true

    init {
        LayoutInflater.from(context).inflate(R.layout.view_answer_detail_content_reply, this)
    }

    /**
     * Paints state once from the current bean. Outside changes to the bean are not redrawn unless
     * this runs again, while the send methods repaint their own views.
     */
    fun initContent(onReplyListener: OnReplyAndAdoptListener){

        //回复
        tv_post.bindNoDoubleClickListener {
            // When checkLogin returns false, the tap ends here.
            if (UserUtil.checkLogin(context as Activity, RequestCode.instance.code234)){
                onReplyListener.onReply()
            }
        }

        //点赞
        tv_detail_praise.bindNoDoubleClickListener {
            if (UserUtil.checkLogin(context as Activity, RequestCode.instance.code231)) {
                // Any value other than "0" counts as praised: "1" sends "0" to withdraw, and "0"
                // sends "1".
                if (postInfo!!.isPraise == "0") {
                    sendPraise("1")
                } else {
                    sendPraise("0")
                }
            }
        }

        //收藏
        tv_detail_collect.bindNoDoubleClickListener {
            if (UserUtil.checkLogin(context as Activity, RequestCode.instance.code231)) {
                if (postInfo!!.isCollect == "0") {
                    sendCollect("1")
                } else {
                    sendCollect("0")
                }
            }
        }

        //更新点赞、收藏数及图标
        tv_detail_praise.setText(postInfo!!.praiseNum)
        tv_detail_collect.setText(postInfo!!.collectNum)

        if (postInfo!!.isPraise == "0") {
            DringUtil.instance.setLeftDrawable(R.drawable.ic_comm_praise_big,tv_detail_praise)
        } else {
            DringUtil.instance.setLeftDrawable(R.drawable.ic_comm_praise_press_big,tv_detail_praise)
        }

        if (postInfo!!.isCollect == "0") {
            DringUtil.instance.setLeftDrawable(R.drawable.ic_comm_collect_star, tv_detail_collect)
        } else {
            DringUtil.instance.setLeftDrawable(R.drawable.ic_comm_collect_star_press, tv_detail_collect)
        }

        //更新按钮
        if (questionLZId == UserUtil.userId) {
            // Branch for the question's owner: post and accept split the row at weight 28 each,
            // together the 56 the post button gets alone in the other branch.
            tv_post.setText("写评论")
            tv_post.setTextColor(resources.getColor(R.color.main_theme_color))
            tv_post.backgroundDrawable = resources.getDrawable(R.drawable.btn_special_column)
            val postParams = tv_post.layoutParams as LayoutParams
            postParams.weight = 28f
            tv_post.layoutParams = postParams

            val acceptParams = tv_accept.layoutParams as LayoutParams
            acceptParams.weight = 28f
            tv_accept.layoutParams = acceptParams

            tv_accept.visibility= View.VISIBLE

            // The button text doubles as its state and is read back by the click handler. If
            // hasBest is "0" but isBest is not "0", or hasBest is neither value, the text stays as
            // the layout defines it.
            if(postInfo!!.hasBest == "0"){
                if(postInfo!!.isBest == "0"){
                    tv_accept.setText("采纳答案")
                    tv_accept.textColor = resources.getColor(R.color.main_theme_color)
                    tv_accept.backgroundDrawable = resources.getDrawable(R.drawable.btn_special_column)
                }
            } else if (postInfo!!.hasBest == "1"){
                tv_accept.setText("已采纳答案")
                tv_accept.textColor =resources.getColor(R.color.input_text_hint_color)
                tv_accept.backgroundDrawable =resources.getDrawable( R.drawable.btn_topic_tag_default)
            }

            tv_accept.bindNoDoubleClickListener {
                // Only the two exact texts set in this class do anything; any other text makes a
                // tap a no-op.
                if(tv_accept.text.toString() == "已采纳答案"){
                    AppUtil.showToastObject("您已采纳答案")
                } else if (tv_accept.text.toString() == "采纳答案") {   //采纳答案
                    val view = LayoutInflater.from(context).inflate(R.layout.dialog_with_two_btn,null)
                    val dialog = CustomDialog(context,view,"温馨提示","确定采纳此答案?","确定","取消",object:CustomDialog.OnCustomDialogListener{
                        override fun onConfirm() {
                            sendAdopt(onReplyListener)
                        }
                    })
                    // Not cancelable, so the dialog closes only through its buttons, and only
                    // confirm starts sendAdopt.
                    dialog.setCancelable(false)
                    dialog.show()
                }
            }

        } else {
            // Branch for anyone else: accept is removed and the post button alone takes weight 56.
            tv_accept.visibility = View.GONE
            tv_post.setText("谢谢你这么幸福还来评论")
            tv_post.setTextColor(resources.getColor(R.color.mark_color))
            tv_post.backgroundDrawable = resources.getDrawable(R.drawable.btn_quest_reply_grey)

            val postParams = tv_post.layoutParams as LayoutParams
            postParams.weight = 56f
            tv_post.layoutParams = postParams
        }
    }

    fun getPostInfo(): PostInfoBean? {
        return postInfo
    }

    fun setPostInfo(postInfo: PostInfoBean?){
        this.postInfo = postInfo
    }

    /**
     * Sends "1" to collect and "0" to uncollect. The count is adjusted locally by one instead of
     * reloaded: collectNum "3" with value "1" gives isCollect "1" and "4", and value "0" from "4"
     * gives "3".
     */
    private fun sendCollect(value: String) {
        if(collectRequesting){
            collectRequesting = false
            QuestionApi.followAnswer(postInfo!!.id, value, object: CallbackListener{
                override fun onSuccess(data: Any?, msg: String?) {
                    collectRequesting = true
                    if (value == "1") {
                        postInfo!!.isCollect = "1"
                        postInfo!!.collectNum = (postInfo!!.collectNum.toInt() + 1).toString()
                        tv_detail_collect.setText(postInfo!!.collectNum)
                        DringUtil.instance.setLeftDrawable(R.drawable.ic_comm_collect_star_press, tv_detail_collect)
                        AppUtil.showToastOnMainThread("收藏成功")
                    } else {
                        postInfo!!.isCollect = "0"
                        postInfo!!.collectNum = (postInfo!!.collectNum.toInt() - 1).toString()
                        tv_detail_collect.setText(postInfo!!.collectNum)
                        DringUtil.instance.setLeftDrawable(R.drawable.ic_comm_collect_star, tv_detail_collect)
                    }
                    // Posted after the bean changes, so receivers get the post id and the
                    // already-updated bean.
                    val changeAction = DrAction.instance.getChangeAnswerCollect()
                    val postId = postInfo!!.id
                    postEvent(this, DrEvent(changeAction,postId,postInfo))
                }

                // Only the flag is reset and the server message shown; the bean, count and icon
                // stay as they were before the tap.
                override fun onError(msg: String?, code: Int) {
                    collectRequesting = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        }
    }

    /**
     * Mirrors sendCollect with the praise fields: praiseNum "5" with value "1" becomes "6" with
     * isPraise "1". A success toast appears only when praising.
     */
    private fun sendPraise(value: String) {
        if(praiseRequesting){
            praiseRequesting = false
            QuestionApi.praiseAnswer(postInfo!!.id, value, object :CallbackListener{
                override fun onSuccess(data: Any?, msg: String?) {
                    praiseRequesting = true
                    if (value == "1") {
                        postInfo!!.isPraise = "1"
                        postInfo!!.praiseNum = (postInfo!!.praiseNum.toInt() + 1).toString()
                        tv_detail_praise.setText(postInfo!!.praiseNum)
                        DringUtil.instance.setLeftDrawable(R.drawable.ic_comm_praise_press_big, tv_detail_praise)
                        AppUtil.showToastOnMainThread("点赞成功")
                    } else {
                        postInfo!!.isPraise = "0"
                        postInfo!!.praiseNum = (postInfo!!.praiseNum.toInt() - 1).toString()
                        tv_detail_praise.setText(postInfo!!.praiseNum)
                        DringUtil.instance.setLeftDrawable(R.drawable.ic_comm_praise_big, tv_detail_praise)
                    }
                    val changeAction = DrAction.instance.getChangeAnswerPraise()
                    val postId = postInfo!!.id
                    postEvent(this, DrEvent(changeAction,postId,postInfo))
                }

                override fun onError(msg: String?, code: Int) {
                    praiseRequesting = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        }
    }

    /**
     * Public and guarded by adoptRequesting like the other senders. It sends the answer id, its
     * question id and the answer author's id.
     */
    fun sendAdopt(onReplyListener: OnReplyAndAdoptListener){
        if(adoptRequesting){
            adoptRequesting = false
            val postId = postInfo!!.id
            val questionId = postInfo!!.questionId
            QuestionApi.adoptAnswer(postId, questionId, postInfo!!.userId, object: CallbackListener{
                override fun onSuccess(data: Any?, msg: String?) {
                    adoptRequesting = true
                    AppUtil.showToastOnMainThread(msg)
                    // Only the button is restyled, and postInfo's hasBest and isBest are left
                    // unchanged. The new text alone makes later taps show the already-adopted
                    // toast.
                    tv_accept.setText("已采纳答案")
                    tv_accept.textColor = resources.getColor(R.color.input_text_hint_color)
                    tv_accept.backgroundDrawable = resources.getDrawable(R.drawable.btn_topic_tag_default)
                    onReplyListener.onAdopted()
                }

                override fun onError(msg: String?, code: Int) {
                    adoptRequesting = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        }
    }

    /**
     * Implemented by the host and passed to initContent. onReply fires after a passed login check,
     * and onAdopted only after the adopt request succeeds.
     */
    interface OnReplyAndAdoptListener{

        fun onReply()            //点击回复

        fun onAdopted()          //采纳后回调
    }
}
