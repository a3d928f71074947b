/*
 * Shows the comment list of one post, with paging, praising and locally added comments.
 * setCommentListener must run first because it creates listData and the adapter, and showPostInfo
 * must set postInfo before any request, praise or added comment, since those dereference it with
 * !!. getPostsComments does not fill the list itself: it posts a TopicStatusChangeEvent on the
 * default EventBus, and refreshList then appends whatever listData holds. loadMore and refreshList
 * share the adapter's loadMoreEnabled flag to keep a single page request in flight.
 */
package com.elmetro.ring.activity.topic.view

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.memor.tool.TopicStatusChangeEvent
import com.elmetro.ring.activity.question.tool.OnCommentListener
import com.elmetro.ring.activity.topic.TopicItemActivity
import com.elmetro.ring.activity.topic.adapter.CommentAdapter
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.Comment
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.RequestCode
import com.elmetro.ring.util.UserUtil
import org.greenrobot.eventbus.EventBus

class PostCommentLayout(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {
    /**
     * Holds the comments that refreshList appends to the adapter; it is also the list handed to
     * the CommentAdapter constructor.
     */
    var listData: ArrayList<Comment>? = null
    var adapter: CommentAdapter? = null

    var postInfo: PostInfoBean? = null

    /**
     * Page number sent to the API. refreshList treats page 1 as a fresh load and clears the
     * adapter first.
     */
    var currPage: Int = 0
    /**
     * Total comment count. It decides whether the footer shows, and a value of 0 switches to the
     * empty sofa layout.
     */
    var totalSize: Int = 0
    val pageSize: Int = 10
    /**
     * Passed unchanged to both CommunityApi calls.
     */
    var flag: Int = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.post_detail_content_comm, this)
    }

    /**
     * Each call replaces listData and the adapter. Reply and praise taps act only after
     * UserUtil.checkLogin passes with RequestCode.code234.
     */
    fun setCommentListener(onCommentListener: OnCommentListener) {
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            AppUtil.createVerticalLayoutManager(context)

        listData = arrayListOf()
        findViewById<RecyclerView>(R.id.recycler_view).isNestedScrollingEnabled = false
        adapter = CommentAdapter(context, listData!!)
        adapter!!.listener = object : CommentAdapter.OnCommentListener {
            override fun onReply(position: Int, commentBean: Comment) {
                if (UserUtil.checkLogin(context as Activity, RequestCode.code234)) {
                    onCommentListener.onComment(position, commentBean)
                }
            }

            // A praise tap goes through deleteComment, which sends the praise request. The count
            // is bumped locally only on success.
            override fun onPraise(position: Int, commentBean: Comment) {
                if (UserUtil.checkLogin(context as Activity, RequestCode.code234)) {
                    deleteComment(position, commentBean)
                }
            }
        }
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

    }


    fun refreshList() {
        if (currPage == 1) {
            adapter?.clearItemsIfAny()
        }
        adapter!!.appendData(listData!!)
        // The footer shows while pages remain. For example, with 25 comments, page 2 gives 20 < 25
        // (shown) and page 3 gives 30 < 25 (hidden).
        adapter!!.showFooter = currPage * pageSize < totalSize
        // Clearing the in-flight flag lets the next loadMore go through.
        adapter!!.setLoadMoreEnabled(false)
    }

    fun loadMore() {
        // No footer means there are no further pages to fetch.
        if (!adapter!!.showFooter) {
            return
        }
        // A true flag means a page request is already running, so a repeated scroll trigger does
        // not ask for the same page twice.
        if (adapter!!.loadMoreEnabled) {
            return
        }
        adapter!!.setLoadMoreEnabled(true)
        currPage++
        getPostsComments()
    }

    /**
     * This calls refreshList first, so the list is updated before the choice between the empty
     * placeholder and the list.
     */
    fun updateSofaState() {
        refreshList()
        if (totalSize == 0) {
            findViewById<RelativeLayout>(R.id.sofa_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.sofa_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }

    fun showPostInfo(postInfo: PostInfoBean) {
        this.postInfo = postInfo
        findViewById<TextView>(R.id.tv_comment_total_count).text = "共" + postInfo.commentsNum + "条"
    }

    private fun deleteComment(position: Int, commentBean: Comment) {
        // On error only a toast is shown, and the item's praise state is left unchanged.
        CommunityApi.praiseTopicComment(flag, commentBean.id, postInfo!!.id, object :
            CallbackListener {
            override fun onSuccess(obj: Any?, code_msg: String?) {
                praiseComment(position)
            }

            override fun onError(msg: String?, code: Int) {
                AppUtil.showToastOnMainThread(msg)
            }
        })
    }

    /**
     * 点赞评论
     *
     * @param position position
     */
    fun praiseComment(position: Int) {
        // praiseNum is stored as a string and parsed here, so a non-numeric value throws
        // NumberFormatException.
        val commentBean = adapter!!.getItem(position)
        val praiseNum = adapter!!.getItem(position).praiseNum.toInt() + 1
        commentBean.praiseNum = praiseNum.toString()
        adapter!!.getItem(position).isPraise = "1"
        adapter!!.notifyItemChanged(position)
        AppUtil.showToastOnMainThread("已赞")
    }

    fun getPostsComments() {
        // Results are not applied here. Success posts the raw obj and code_msg under
        // commentsSuccessTag, and failure posts msg under commentsFailureTag with no data.
        CommunityApi.getTopicPostComments(
            flag,
            UserUtil.userId,
            currPage.toString(),
            pageSize.toString(),
            postInfo!!.id,
            object :
                CallbackListener {
                override fun onSuccess(obj: Any?, code_msg: String?) {
                    EventBus.getDefault().post(
                        TopicStatusChangeEvent(
                            TopicItemActivity.commentsSuccessTag,
                            obj,
                            code_msg
                        )
                    )
                }

                override fun onError(msg: String?, code: Int) {
                    EventBus.getDefault().post(
                        TopicStatusChangeEvent(
                            TopicItemActivity.commentsFailureTag,
                            null,
                            msg
                        )
                    )
                }
            })
    }

    /**
     * current 0 inserts a top-level comment at the head of the list. current 1 inserts a reply at
     * the head of the replies of the comment at position and expands them. Any other value changes
     * no list but still raises the count.
     */
    fun addComment(current: Int, newComment: Comment, position: Int) {
        if (current == 0) {
            adapter!!.list.add(0, newComment)
            adapter!!.notifyDataSetChanged()
        } else if (current == 1) {
            adapter!!.list[position].replyComments.add(0, newComment)
            adapter!!.list[position].commentsExpandStatus = "1"
            adapter!!.notifyItemChanged(position)
        }
        // commentsNum is a string, so it is parsed, incremented and written back, keeping postInfo
        // in step with the header text.
        val commenNum = postInfo!!.commentsNum.toInt() + 1
        postInfo!!.commentsNum = (commenNum).toString()
        findViewById<TextView>(R.id.tv_comment_total_count).text = "共$commenNum" + "条"
        // isShown is true only when the placeholder and its ancestors are visible. The first
        // comment added to an empty post therefore swaps the list back in.
        if (findViewById<RelativeLayout>(R.id.sofa_layout).isShown) {
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.sofa_layout).visibility = View.GONE
        }
    }

}
