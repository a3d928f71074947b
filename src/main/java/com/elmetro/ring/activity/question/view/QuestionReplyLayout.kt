/*
 * A bottom bar for a question's detail screen that drives three buttons from a PostInfoBean.
 * setPostInfo must be called before initContent, which reads postInfo through !! and throws if it
 * is null. The reply button's label is its state: initContent sets it from isAnswer,
 * updateReplyButton and showThanksButton change it, and a tap compares it with "查看我的答案". Praise
 * and collect toggle through the server. They update postInfo and the counts only on success, then
 * post a DrEvent with the new state.
 */
package com.elmetro.ring.activity.question.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.question.AnswerDetailActivity
import com.elmetro.ring.activity.question.tool.OnReplyListener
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
import kotlinx.android.synthetic.main.view_question_detail_content_reply.view.*

/**
 * Bottom bar of the question detail: the answer button, question praise and collect. The answer
 * button opens the user's own answer while it reads "查看我的答案", otherwise it asks to answer.
 */
class QuestionReplyLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private var postInfo: PostInfoBean? = null
    private var intent: Intent? = null

    // true means no request is pending. Each send clears the flag, and its callback sets it again
    // on success or error, so taps made during a request are dropped.
    private var collectRequesting = true
    private var praiseRequesting = true

    init {
        LayoutInflater.from(context).inflate(R.layout.view_question_detail_content_reply, this)
    }

    fun getPostInfo(): PostInfoBean? = postInfo

    fun setPostInfo(postInfo: PostInfoBean?) {
        this.postInfo = postInfo
    }

    /** The detail screen's intent; its questionLZId extra goes on to the user's own answer. */
    fun setIntent(intent: Intent?) {
        this.intent = intent
    }

    fun initContent(onReplyListener: OnReplyListener) {
        updateReplyButton(if (postInfo!!.isAnswer == "1") "查看我的答案" else "写回答")
        tv_post.bindNoDoubleClickListener {
            if (tv_post.text.toString() == "查看我的答案") {
                // questionLZId falls back to the post's userId when there is no intent or no such
                // extra.
                val answerIntent = Intent(context, AnswerDetailActivity::class.java)
                        .putExtra("id", postInfo!!.answerId)
                        .putExtra("questionLZId", intent?.getStringExtra("questionLZId") ?: postInfo!!.userId)
                        .putExtra("userId", UserUtil.userId)
                        .putExtra("mgrUserId", postInfo!!.mgrUserId)
                        .putExtra("questTitle", postInfo!!.title)
                AppUtil.openActivityByIntent(context as Activity, answerIntent)
            } else if (UserUtil.checkLogin(context as Activity, RequestCode.code234)) {
                onReplyListener.onReply()
            }
        }
        tv_detail_praise.bindNoDoubleClickListener {
            if (UserUtil.checkLogin(context as Activity, RequestCode.code231)) {
                // Only "0" counts as not praised, so any other stored value sends "0" to take the
                // praise back.
                sendPraise(if (postInfo!!.isPraise == "0") "1" else "0")
            }
        }
        tv_detail_collect.bindNoDoubleClickListener {
            if (UserUtil.checkLogin(context as Activity, RequestCode.code231)) {
                sendCollect(if (postInfo!!.isCollect == "0") "1" else "0")
            }
        }
        showCounts()
    }

    fun updateReplyButton(text: String) {
        tv_post.text = text
    }

    /** The user's own answer is gone, so the button asks for an answer again. */
    fun showThanksButton() {
        postInfo?.isAnswer = "0"
        postInfo?.answerId = ""
        // This label is not "查看我的答案", so the next tap goes through the login check to onReply.
        updateReplyButton("谢谢你这么幸福还来给我答案")
    }

    private fun showCounts() {
        tv_detail_praise.text = postInfo!!.praiseNum
        tv_detail_collect.text = postInfo!!.collectNum
        // The plain icon shows only for exactly "0"; any other value shows the pressed one.
        DringUtil.setLeftDrawable(if (postInfo!!.isPraise == "0") R.drawable.ic_comm_praise_big else R.drawable.ic_comm_praise_press_big, tv_detail_praise)
        DringUtil.setLeftDrawable(if (postInfo!!.isCollect == "0") R.drawable.ic_comm_collect_star else R.drawable.ic_comm_collect_star_press, tv_detail_collect)
    }

    /** "1" praises, "0" takes the praise back; the count moves only after the server confirms. */
    private fun sendPraise(value: String) {
        if (praiseRequesting) {
            praiseRequesting = false
            QuestionApi.praiseQuestion(postInfo!!.id, value, object : CallbackListener {
                override fun onSuccess(data: Any?, msg: String?) {
                    praiseRequesting = true
                    postInfo!!.isPraise = value
                    // A count that does not parse starts from 0. "12" becomes "13" on praise and
                    // "11" when the praise is taken back.
                    postInfo!!.praiseNum = ((postInfo!!.praiseNum.toIntOrNull() ?: 0) + if (value == "1") 1 else -1).toString()
                    showCounts()
                    if (value == "1") AppUtil.showToastOnMainThread("点赞成功")
                    // The event carries the post id and the updated postInfo.
                    postEvent(DrEvent(DrAction.changeQuestionPraise, postInfo!!.id, postInfo))
                }

                override fun onError(msg: String?, code: Int) {
                    praiseRequesting = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        }
    }

    /** Same as sendPraise, for following (collecting) the question. */
    private fun sendCollect(value: String) {
        // Uses its own flag, so a praise request and a collect request can be pending at the same
        // time.
        if (collectRequesting) {
            collectRequesting = false
            QuestionApi.followQuestion(postInfo!!.id, value, object : CallbackListener {
                override fun onSuccess(data: Any?, msg: String?) {
                    collectRequesting = true
                    postInfo!!.isCollect = value
                    postInfo!!.collectNum = ((postInfo!!.collectNum.toIntOrNull() ?: 0) + if (value == "1") 1 else -1).toString()
                    showCounts()
                    if (value == "1") AppUtil.showToastOnMainThread("收藏成功")
                    postEvent(DrEvent(DrAction.changeQuestionCollect, postInfo!!.id, postInfo))
                }

                override fun onError(msg: String?, code: Int) {
                    collectRequesting = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        }
    }
}
