/*
 * Renders a post's comment section: a total-count header, a sort dropdown, a paged RecyclerView of
 * comments through QuestionComAdapter, and an empty-state layout. postInfo must be set, usually
 * through bindPostInfo, before initContent, getPostsComments or any comment action, because each
 * of these dereferences it with !!. getPostsComments does not fill the list itself; it posts the
 * server result on EventBus as a TopicStatusChangeEvent. refreshAdapter and updateEmptyState then
 * render whatever listData, currPage and totalSize hold at that time. Praise, delete and
 * new-comment calls change the adapter's list in place and keep the header count in step.
 */
package com.elmetro.ring.activity.question.view

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.view.CustomDialog
import com.elmetro.ring.activity.memor.tool.TopicStatusChangeEvent
import com.elmetro.ring.activity.question.AnswerDetailActivity
import com.elmetro.ring.activity.question.tool.DropPopup
import com.elmetro.ring.activity.question.tool.OnCommentListener
import com.elmetro.ring.activity.topic.adapter.QuestionComAdapter
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.Comment
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.RequestCode
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.parseIntOrDefault
import org.greenrobot.eventbus.EventBus

/**
 * Description: 自定义问题评论Layout
 */
class AnswerCommentLayout : LinearLayout {


    /**
     * Supplies the post id for every request and the userId passed to the adapter, and holds
     * commentsNum as a numeric string that add and delete change by one.
     */
    var postInfo: PostInfoBean? = null
    var listData: ArrayList<Comment>? = null
    var adapter: QuestionComAdapter? = null
    /**
     * Starts at 0; picking a sort option resets it to 1, and only page 1 makes refreshAdapter
     * clear existing rows.
     */
    var currPage = 0
    val pageSize = 10
    /**
     * Total comment count on the server, used by refreshAdapter to decide whether a further page
     * exists and by updateEmptyState to show the empty layout.
     */
    var totalSize = 0
    private var dropPopup: DropPopup? = null
    /**
     * Sort key sent to getCommentList; the first dropdown option sets "1" and the second sets "2".
     */
    var checkType = ("1")
    var act: Activity? = null

    /**
     * Only the (Context, AttributeSet) constructor is declared, as used when inflating from XML;
     * the layout is attached directly to this view.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_question_detail_content_comm, this)
        findViewById<TextView>(R.id.tv_comment_count_tip).text = "全部评论"
    }

    /**
     * Sets up the list and the sort dropdown; it must run after postInfo is assigned, since
     * postInfo!!.userId is read here.
     */
    fun initContent(listener: OnCommentListener) {
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = AppUtil.createVerticalLayoutManager(context)
        listData = ArrayList()
        findViewById<RecyclerView>(R.id.recycler_view).isNestedScrollingEnabled = false
        // The adapter is built over a fresh empty listData, which it receives at construction.
        adapter = QuestionComAdapter(context,listData!!).also {
            it.sourceType = "2"
            it.viewMode = postInfo!!.userId
            it.commentListener = object : QuestionComAdapter.OnCommentListener {
                override fun onAdopt(position: Int, item: Comment) {
                }

                override fun onDeleteByManager(position: Int, item: Comment) {
                }

                override fun onDelete(position: Int, item: Comment) {
                        showDeleteDialog(position, item)
                }

                override fun onReply(position: Int, item: Comment) {
                }

                // Posting a comment and praising both pass through UserUtil.checkLogin first; the
                // cast needs this view's context to be an Activity.
                override fun onCommentPost(position: Int, item: Comment) {
                    if (UserUtil.checkLogin(context as Activity, RequestCode.code234)) {
                        listener.onComment(position, item)
                    }
                }

                override fun onPraise(position: Int, item: Comment) {
                    if (UserUtil.checkLogin(context as Activity, RequestCode.code234)) {
                        //点赞
                        praiseComment(position, item)
                    }
                }
            }

        }

        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        /*点击评论类型*/
        findViewById<TextView>(R.id.tv_order).bindNoDoubleClickListener{
            // The popup and its two option listeners are built on the first tap only and reused
            // for later taps.
            if(dropPopup == null){

                var popupContentView = LayoutInflater.from(context).inflate(R.layout.pop_question_com_check,null)
                var tvCondition1 = popupContentView.findViewById<TextView>(R.id.tv_condition1)
                var tvCondition2 = popupContentView.findViewById<TextView>(R.id.tv_condition2)
                tvCondition1.bindNoDoubleClickListener{
                    findViewById<TextView>(R.id.tv_order).text = tvCondition1.text
                    dropPopup!!.dismiss()
                    checkType ="1"
                    // A new sort order restarts from page 1, so the next refreshAdapter replaces
                    // the rows instead of appending.
                    currPage = 1
                    getPostsComments()
                }
                tvCondition2.bindNoDoubleClickListener{
                    findViewById<TextView>(R.id.tv_order).text = tvCondition2.text
                    dropPopup!!.dismiss()
                    checkType ="2"
                    currPage = 1
                    getPostsComments()
                }
                dropPopup = DropPopup(context,popupContentView)
            }
            val anchorLoc = IntArray(2)
            findViewById<TextView>(R.id.tv_order).getLocationOnScreen(anchorLoc)
            // Places the popup near the right screen edge, just below the button; for example a
            // 1080px screen at density 3 gives x = 1080 − 24 = 1056, and a button with top 600 and
            // height 60 gives y = 600 + 60 − 24 = 636.
            dropPopup!!.showAtLocation(findViewById<TextView>(R.id.tv_order),Gravity.NO_GRAVITY,AppUtil.getScreenWidth(context as Activity) - AppUtil.dpToPx(8f),anchorLoc[1]  + findViewById<TextView>(R.id.tv_order).height - AppUtil.dpToPx(8f))
        }
    }

    /**
     * Appends listData to the adapter, clearing old rows first on page 1, then updates the footer
     * and load-more state.
     */
    fun refreshAdapter() {

        if (currPage == 1) {
            adapter?.clearItemsIfAny()
        }
        adapter!!.appendData(listData!!)


        // The footer shows while more pages remain; with totalSize 25, page 2 gives 20 < 25 so it
        // shows, and page 3 gives 30, so it hides.
        adapter!!.setShowFooter(currPage * pageSize < totalSize)
        // Clearing this flag lets loadMore send the next page request, because loadMore skips
        // while the flag is set.
        adapter!!.setLoadMoreEnabled(false)

    }

    /**
     * Fetches the next page only when the footer shows and no page request is pending; setting the
     * flag before currPage++ stops repeat calls from skipping pages.
     */
    fun loadMore() {
        if (adapter!!.isShowFooter) {
            if (!adapter!!.isLoadMoreEnabled) { //自动加载更多
                adapter!!.setLoadMoreEnabled(true)
                currPage++
                getPostsComments()
            }
        }
    }

    /**
     * Calls refreshAdapter first, then shows the empty layout instead of the list when totalSize
     * is 0.
     */
    fun updateEmptyState() {
        refreshAdapter()
        if (totalSize == 0) {
            findViewById<RelativeLayout>(R.id.sofa_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        }  else {
            findViewById<RelativeLayout>(R.id.sofa_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }

    /*展示评论数*/
    fun bindPostInfo(postInfo: PostInfoBean){
        // Stores the post and shows its comment count in the header, for example "共12条".
        this.postInfo = postInfo
        findViewById<TextView>(R.id.tv_comment_total_count).text = "共" + postInfo.commentsNum + "条"

    }

    //点赞评论
    private fun praiseComment(position: Int, item: Comment) {
        // On success only the tapped row is updated through onPraiseSuccess; on error the server
        // message is shown as a toast.
        QuestionApi.praiseComment("1", item.id, postInfo!!.id, listener = object : CallbackListener{
            override fun onSuccess(data: Any?, msg: String?) {
                onPraiseSuccess(position)
            }
            override fun onError(msg: String?, code: Int) {
                AppUtil.showToastOnMainThread(msg)
            }

        })
    }



    fun onPraiseSuccess(position: Int) {
        var comment = adapter!!.getComment(position)
        val praiseNum = adapter!!.getComment(position).praiseNum
        // Adds one to the praise count string, so "4" becomes "5"; a value that is not a decimal
        // integer makes Integer.valueOf throw NumberFormatException.
        comment.praiseNum = (Integer.valueOf(praiseNum)!! + 1).toString()
        adapter!!.getComment(position).isPraise = "1"
        adapter!!.notifyItemChanged(position)
        AppUtil.showToastOnMainThread("已赞")
    }

    /*获取评论*/
    fun getPostsComments(){

        // Page number and page size go out as strings, together with checkType and the post id.
        QuestionApi.getCommentList(checkType,currPage.toString(),pageSize.toString(),postInfo!!.id,object :CallbackListener{
            override fun onSuccess(data: Any?, msg: String?) {

                // The outcome goes to EventBus subscribers instead of this view; a success carries
                // the response data, and a failure carries null data with the message.
                var topicStatusChangeEvent = TopicStatusChangeEvent(AnswerDetailActivity.commentsSuccessAction,data,msg)
                EventBus.getDefault().post(topicStatusChangeEvent)
            }

            override fun onError(msg: String?, code: Int) {
                var topicStatusChangeEvent = TopicStatusChangeEvent(AnswerDetailActivity.commentsFailureAction,null,msg)
                EventBus.getDefault().post(topicStatusChangeEvent)
            }

        })

    }

    /**
     * 新建评论
     * @param level 0：评论问题，1：评论回复
     */
    fun addComment(level: Int, newComment: Comment, position: Int) {
        // Level 0 puts the new comment at the top of the list; level 1 puts it first among the
        // replies of the comment at position; any other level changes no list but still raises the
        // total count.
        if (level == 0) {   //发表第一条评论
            adapter!!.list.add(0, newComment)
            adapter!!.notifyDataSetChanged()

        } else if (level == 1) {
            adapter!!.list[position].replyComments.add(0, newComment)
            // The reply count goes up by one, so "3" becomes "4", and the thread is marked
            // expanded so the new reply is visible.
            adapter!!.list[position].replyNum = (parseIntOrDefault(adapter!!.list[position].replyNum) + 1).toString()

            adapter!!.list[position].commentsExpandStatus = "1"
            adapter!!.notifyItemChanged(position)
        }
        // The header count goes up by one, so "12" shows as "共13条"; commentsNum has to parse as an
        // Int, or toInt throws.
        postInfo!!.commentsNum = (postInfo!!.commentsNum.toInt() + 1).toString()
        findViewById<TextView>(R.id.tv_comment_total_count).text = "共" + postInfo!!.commentsNum + "条"

        // When the first comment arrives the empty layout is swapped for the list; isShown also
        // needs every ancestor to be visible.
        if (findViewById<RelativeLayout>(R.id.sofa_layout).isShown) {
            findViewById<RelativeLayout>(R.id.sofa_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }

    }

    //显示删除评论对话框
    private fun showDeleteDialog(position: Int, item: Comment) {

        val layout = LayoutInflater.from(context).inflate(R.layout.upgrade_client_dialog, null)
        // The delete request is sent only after the user confirms in the dialog.
        val dialog = CustomDialog(context, layout, "温馨提示", "确定要删除吗?", "确定",
                "取消", object : CustomDialog.OnCustomDialogListener {
            override fun onConfirm() {
                QuestionApi.deleteComment(postInfo!!.id, item.id,listener = object : CallbackListener {
                    override fun onSuccess(data: Any?, msg: String?) {
                        adapter!!.list.removeAt(position)
                        adapter!!.notifyItemRemoved(position)
                        // Binds every remaining row again so rows after the removed one pick up
                        // their new positions.
                        adapter!!.notifyItemRangeChanged(0, adapter!!.list.size)
                        // The header count drops by one, and once the list is empty the empty
                        // layout is shown again.
                        postInfo!!.commentsNum = (postInfo!!.commentsNum.toInt() - 1).toString()
                        findViewById<TextView>(R.id.tv_comment_total_count).text = "共" + postInfo!!.commentsNum + "条"
                        if (adapter!!.list.size == 0) {
                            findViewById<RelativeLayout>(R.id.sofa_layout).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                        }
                        AppUtil.showToastObject("操作成功")

                    }
                    override fun onError(msg: String?, code: Int) {
                        AppUtil.showToastOnMainThread(msg)
                    }
                })

            }
        })
        dialog.setCanceledOnTouchOutside(false) // 点击外部不取消
        dialog.show()

    }
}
