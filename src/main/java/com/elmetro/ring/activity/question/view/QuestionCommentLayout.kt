/*
 * Builds the answer list on a question detail screen as a custom LinearLayout that drives a paged
 * RecyclerView of Comment rows through QuestionComAdapter. initContent must run first, because it
 * creates listData and the adapter that almost every other method dereferences with !!.
 * bindPostInfo must run before anything that reads postInfo. getPostsComments does not touch the
 * list; it posts a TopicStatusChangeEvent, while refreshList and updateEmptyState append whatever
 * listData then holds. Row actions and changes made on other screens (replaceComment, markBest,
 * removeCommentById, updatePraise) patch rows in place, and rows are located by comment id.
 */
package com.elmetro.ring.activity.question.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.main.view.CustomDialog
import com.elmetro.ring.activity.memor.tool.TopicStatusChangeEvent
import com.elmetro.ring.activity.question.AnswerDetailActivity
import com.elmetro.ring.activity.question.QuestionDetailActivity
import com.elmetro.ring.activity.question.tool.DelTool
import com.elmetro.ring.activity.question.tool.DropPopup
import com.elmetro.ring.activity.question.tool.OnCommentListener
import com.elmetro.ring.activity.topic.adapter.QuestionComAdapter
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.Comment
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.RequestCode
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import kotlinx.android.synthetic.main.view_question_detail_content_comm.view.*

class QuestionCommentLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /** 评论列表数据  */
    var listData: ArrayList<Comment>? = null

    /** 帖子详情页面数据  */
    var postInfo: PostInfoBean? = null

    /** 评论列表当前页数  */
    var currPage: Int = 0

    /** 每次最多获取多少条评论  */
    val pageSize = 10

    /** 总共多少条评论,用于判断是否需要执行加载更多  */
    var totalSize: Int = 0

    /** 评论列表适配器  */
    var adapter: QuestionComAdapter? = null

    // Read only in the manager-delete callback, where it is cast to QuestionDetailActivity; a null
    // or different activity there makes the cast throw.
    var act: Activity? = null

    // Created lazily on the first tap of tv_order and reused for every later tap.
    private var popup: DropPopup? = null

    // Blocks a second adopt request while one is pending; both the success and the error callback
    // reset it to true.
    var canAdpot = true
    // Passed as the first argument of getAnswerList; the two sort options set it to "1" or "2".
    var checkType = "1" //排序方式,默认 "1"
    // Copied into the adapter's viewMode inside initContent, so it has to be set before that call;
    // it is also forwarded in the reply intent.
    var questionLZId = ""

    // Filled from postInfo.title by bindPostInfo and forwarded to AnswerDetailActivity.
    var questTitle = ""

    init {
        // Inflating with this as the root attaches the layout, so the synthetic view references
        // used below resolve against this view.
        LayoutInflater.from(context).inflate(R.layout.view_question_detail_content_comm, this)
    }

    /**
     * 提问详情页 初始化评论列表
     */
    fun initContent(onCommentListener: OnCommentListener) {
        recycler_view!!.layoutManager = AppUtil.createVerticalLayoutManager(context)

        listData = ArrayList<Comment>();
        // With nested scrolling off, the list moves with the scrolling container around it instead
        // of scrolling on its own.
        recycler_view!!.isNestedScrollingEnabled = false;
        adapter = QuestionComAdapter(context!!, listData!!)
        adapter!!.sourceType = "1"
        adapter!!.viewMode = questionLZId
        adapter!!.commentListener = object : QuestionComAdapter.OnCommentListener {
            override fun onPraise(position: Int, comment: Comment) {
                // Praise and posting only go ahead when checkLogin returns true; otherwise this
                // callback does nothing further.
                if (UserUtil.checkLogin(context as Activity, RequestCode.code234)) {
                    sendPraise(position, comment)
                }
            }

            override fun onCommentPost(position: Int, comment: Comment) {
                if (UserUtil.checkLogin(context as Activity, RequestCode.code234)) {
                    onCommentListener.onComment(position, comment)
                }
            }

            override fun onDeleteByManager(position: Int, comm: Comment) {
                // The manager delete goes through DelTool; its result only changes the reply
                // button text in the host activity's bottom layout and leaves this list untouched.
                val dialog = DelTool(context as BaseActivity, 1, comm.id)
                dialog.returnMode = 1
                dialog.showDeleteDialog(object : DelTool.DelResultListener {
                    override fun onResult() {
                        val questionDetailActivity = act as QuestionDetailActivity
                        if (questionDetailActivity != null) {
                            val bottomLayout = questionDetailActivity.findViewById<QuestionReplyLayout>(R.id.question_reply_layout)
                            bottomLayout?.updateReplyButton("谢谢你这么幸福还来给我答案")
                        }
                    }

                })
            }

            // Reads postInfo!!.mgrUserId, so bindPostInfo must already have run.
            override fun onReply(position: Int, comment: Comment) {
                val intent = Intent(context, AnswerDetailActivity::class.java)
                intent.putExtra("id", comment.id)
                    .putExtra("questionLZId", questionLZId)
                    .putExtra("userId", comment.userId)
                    .putExtra("mgrUserId",postInfo!!.mgrUserId)
                    .putExtra("questTitle",questTitle)
                AppUtil.openActivityByIntent(context as Activity, intent)
            }

            override fun onDelete(position: Int, comment: Comment) {
                showDeleteDialog(position, comment)
            }

            // Adoption needs confirmation, and the dialog cannot be cancelled, so the user has to
            // pick one of its buttons.
            override fun onAdopt(position: Int, comment: Comment) {
                val contentView = LayoutInflater.from(context)
                    .inflate(R.layout.dialog_with_two_btn, null)
                val dialog = CustomDialog(context, contentView, "温馨提示", "确定采纳此答案?", "确定", "取消",
                    object : CustomDialog.OnCustomDialogListener {
                        override fun onConfirm() {
                            adoptAnswer(position, comment);
                        }
                    })
                dialog.setCancelable(false)
                dialog.show()
            }
        }
        recycler_view!!.adapter = adapter

        tv_order.bindNoDoubleClickListener {
            if (popup == null) {
                val inflate = LayoutInflater.from(context).inflate(R.layout.pop_question_com_check,null)
                val condition1 = inflate.findViewById<TextView>(R.id.tv_condition1)
                val condition2 = inflate.findViewById<TextView>(R.id.tv_condition2)
                // Each option resets currPage to 1 before fetching, so refreshList clears the old
                // rows instead of appending to them when the new order arrives.
                condition1.bindNoDoubleClickListener {
                    tv_order.text = condition1.text
                    popup!!.dismiss()
                    checkType = "1"
                    currPage = 1
                    getPostsComments()
                }
                condition2.bindNoDoubleClickListener {
                    tv_order.text = condition2.text
                    popup!!.dismiss()
                    checkType = "2"
                    currPage = 1
                    getPostsComments()
                }
                popup = DropPopup(context, inflate)
            }
            val location = IntArray(2)
            tv_order.getLocationOnScreen(location)
            // x is the screen width minus 8dp; y is the bottom edge of tv_order on screen minus
            // 8dp, e.g. top 600px, height 48px and 8dp = 24px give y = 624.
            popup!!.showAtLocation(tv_order,0,AppUtil.getScreenWidth(context as Activity) - AppUtil.dpToPx(8f),location[1]+ tv_order.height - AppUtil.dpToPx(8f))
        }
    }

    /**
     * 采纳答案
     */
    fun adoptAnswer(position: Int, comment: Comment) {
        // Reads postInfo!!.id. Calls made while a request is pending are dropped silently.
        if (canAdpot) {
            canAdpot = false
            val id = comment.id
            QuestionApi.adoptAnswer(id, postInfo!!.id,comment.userId, object : CallbackListener {
                override fun onError(msg: String?, code: Int) {
                    canAdpot = true
                    AppUtil.showToastOnMainThread(msg)
                }

                override fun onSuccess(resultData: Any?, msg: String?) {
                    canAdpot = true
                    // Does a full redraw because adoptStatus is a single value on the adapter, not
                    // a field of one row.
                    adapter!!.list[position].isBest = "1"
                    adapter!!.adoptStatus = "1"
                    adapter!!.notifyDataSetChanged()
                    AppUtil.showToastOnMainThread("已采纳为最佳答案")
                }
            })
        }
    }

    /**
     * 刷新切页
     */
    fun refreshList() {
        // Page 1 replaces the rows and later pages append. The footer stays while
        // currPage*pageSize < totalSize: with 25 comments, page 2 gives 20 < 25 and keeps it,
        // while page 3 gives 30 and hides it.
        if (currPage == 1) {
            adapter?.clearItemsIfAny()
        }
        adapter!!.appendData(listData!!)
        adapter!!.setShowFooter(currPage * pageSize < totalSize)  //设置是否显示页脚
        // Clearing this flag lets the next loadMore call fire again.
        adapter!!.setLoadMoreEnabled(false)
    }

    /**
     * 加载更多
     */
    fun loadMore() {
        // A load only starts when the footer is visible and none is pending; the load-more flag
        // marks the request as in flight until refreshList clears it.
        if (adapter!!.isShowFooter()) { //当前显示页脚
            if (!adapter!!.isLoadMoreEnabled()) {
                adapter!!.setLoadMoreEnabled(true)
                currPage++
                getPostsComments()
            }
        }
    }

    /**
     * 更新空数据状态标识
     */
    fun updateEmptyState() {
        refreshList()
        // The empty view depends on totalSize, not on how many rows the adapter holds.
        if (totalSize == 0) {
            sofa_layout!!.visibility = VISIBLE
            recycler_view!!.visibility = GONE
        } else {
            sofa_layout!!.visibility = GONE
            recycler_view!!.visibility = VISIBLE
        }
    }

    /**
     * 绑定帖子详情数据
     */
    fun bindPostInfo(postInfo: PostInfoBean) {
        this.postInfo = postInfo
        /**
         * 评论
         */
        tv_comment_total_count.text = "共" + postInfo.commentsNum + "条"
        // Gives the adapter the manager's user id and the post's best-answer status, then redraws
        // every row.
        adapter!!.userId = postInfo.mgrUserId
        adapter!!.adoptStatus = postInfo.hasBest
        adapter!!.notifyDataSetChanged()
        questTitle = postInfo.title

    }

    private fun sendPraise(position: Int, comment: Comment) {
        val id = comment.id
        QuestionApi.praiseReply("1",id, object : CallbackListener {
            override fun onSuccess(resultData: Any?, msg: String?) {
                markPraised(position)
            }

            override fun onError(msg: String?, code: Int) = AppUtil.showToastOnMainThread(msg)
        })
    }

    /**
     * 标记帖子成功点赞
     */
    fun markPraised(position: Int) {
        // praiseNum is stored as a string, so it is parsed and incremented, e.g. "7" becomes "8";
        // a non-numeric value throws NumberFormatException.
        val rawCommentCount = Integer.valueOf(adapter!!.getComment(position).praiseNum)
        val newCommentCount = (rawCommentCount + 1).toString()
        adapter!!.getComment(position).praiseNum = newCommentCount
        adapter!!.getComment(position).isPraise = "1"
        adapter!!.notifyItemChanged(position)
        AppUtil.showToastOnMainThread("已赞")

        // The event carries the comment's id, praise flag and new count in a PostInfoBean, the
        // same shape that updatePraise consumes.
        val hackPost = PostInfoBean()
        hackPost.id = adapter!!.getComment(position).id
        hackPost.isPraise = "1"
        hackPost.praiseNum = newCommentCount
        postEvent(DrEvent(DrAction.changeAnswerPraise, hackPost.id, hackPost))

    }

    fun getPostsComments() {
        // The page number and size go as strings, so each page holds at most 10 answers; the
        // result or failure is posted as an event with the message.
        QuestionApi.getAnswerList(checkType,currPage.toString(), pageSize.toString(), postInfo!!.id,object : CallbackListener {
            override fun onSuccess(resultData: Any?, msg: String?) {
                postEvent(
                    TopicStatusChangeEvent(
                        QuestionDetailActivity.commentsSuccessAction1,
                        resultData,
                        msg))
            }

            override fun onError(msg: String?, code: Int) {
                postEvent(
                    TopicStatusChangeEvent(
                        QuestionDetailActivity.commentsFailureAction1,
                        null,
                        msg))
            }
        })
    }

    /**
     * 添加评论
     */
    fun addComment(level: Int, newComment: Comment, position: Int) {
        // Level 0 puts the comment at the top of the list. Level 1 puts it first among the replies
        // of the row at position and marks that row expanded. Any other level only changes the
        // count.
        if (level == 0) {
            adapter!!.list.add(0,newComment)
            adapter!!.notifyDataSetChanged()
        } else if (level == 1) {
            adapter!!.list[position].replyComments.add(0, newComment)
            adapter!!.list[position].commentsExpandStatus = "1"
            adapter!!.notifyItemChanged(position)
        }
        // commentsNum is parsed, incremented and written back, and the header text is rebuilt from
        // it.
        var commCount = Integer.parseInt(postInfo!!.commentsNum)
        commCount++
        postInfo!!.commentsNum = commCount.toString()
        tv_comment_total_count.text = "共" + postInfo!!.commentsNum + "条"

        // Adding to an empty list swaps the empty view out for the list.
        if (sofa_layout!!.isShown) {
            recycler_view!!.visibility = VISIBLE
            sofa_layout!!.visibility = GONE
        }
    }

    /**
     * 显示删除评论提示框
     */
    private fun showDeleteDialog(position: Int, comment: Comment) {
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.upgrade_client_dialog, null)
        val dialog = CustomDialog(context, contentView, "温馨提示", "确定要删除吗?", "确定", "取消",
            object : CustomDialog.OnCustomDialogListener {
                override fun onConfirm() {
                    val id = comment.id
                    // Sends the comment id with empty text and "1". On success the row is marked
                    // closed rather than removed, and a deleteAnswer event is posted.
                    QuestionApi.addAnswerComment(id, "", "1", object : CallbackListener {
                        override fun onSuccess(resultData: Any?, msg: String?) {
                            markClosed(position)
                            postEvent(DrEvent(DrAction.deleteAnswer, id))
                            AppUtil.showToastObject("操作成功")
                        }

                        override fun onError(msg: String?, code: Int) {
                            AppUtil.showToastOnMainThread(msg)
                        }
                    })
                }
            })
        // Only the buttons can close the dialog; a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * 标记评论被删帖
     */
    fun markClosed(position: Int) {
        // The row stays in the list with closeStatus set to "1" and is redrawn.
        adapter!!.list[position].closeStatus = "1"
        adapter!!.notifyItemChanged(position)
    }

    /**
     * 删除评论
     */
    fun removeComment(position: Int) {
        // Refreshing the whole range lets the rows that follow rebind with their new positions.
        adapter!!.list.removeAt(position)
        adapter!!.notifyItemRemoved(position)
        adapter!!.notifyItemRangeChanged(0, adapter!!.list.size)
        // The count goes down by one, and removing the last row switches to the empty view.
        var commCount = Integer.parseInt(postInfo!!.commentsNum)
        commCount--
        postInfo!!.commentsNum = commCount.toString()
        tv_comment_total_count.text = "共" + postInfo!!.commentsNum + "条"

        if (adapter!!.list.isEmpty()) {
            sofa_layout!!.visibility = VISIBLE
            recycler_view!!.visibility = GONE
        }
    }

    /**
     * 替换掉评论
     */
    fun replaceComment(comment: Comment) {
        // Does nothing when no row has that id.
        val position = adapter!!.list.indexOfFirst { it.id == comment.id }
        if (position != -1) {
            adapter!!.list[position] = comment
            adapter!!.notifyItemChanged(position)
        }
    }

    // Redraws every row even when the id is not found.
    fun markBest(bestId: String) {
        val position = adapter!!.list.indexOfFirst { it.id == bestId }
        if (position != -1) {
            adapter!!.list[position].isBest = "1"
            adapter!!.adoptStatus = "1"
        }
        adapter!!.notifyDataSetChanged()
    }

    /**
     * 删除评论
     */
    fun removeCommentById(delId: String) {
        // An id that is absent from the list leaves the rows and the count unchanged.
        val position = adapter!!.list.indexOfFirst { it.id == delId }
        if (position != -1) {
            removeComment(position)
        }
    }

    /**
     * 更新赞成功
     */
    fun updatePraise(id: String, postInfo: PostInfoBean) {
        // Copies the praise flag and count from the bean that markPraised builds; an id that is
        // absent is ignored.
        val position = adapter!!.list.indexOfFirst { it.id == id }
        if (position != -1) {
            adapter!!.list[position].isPraise = postInfo.isPraise
            adapter!!.list[position].praiseNum = postInfo.praiseNum
            adapter!!.notifyItemChanged(position)
        }
    }
}
