/*
 * Lists, page by page, the comments of the user passed in the intent, with edit mode only when
 * that user is the signed-in one. loadData tags its request with the user id. The UserCommentEvent
 * handler accepts only events carrying the same tag, and then replaces the list and total count
 * before calling onDataLoaded.
 */
package com.elmetro.ring.activity.community

import android.os.Bundle
import android.widget.RelativeLayout
import com.elmetro.manager.activity.order.adapter.CommentListAdapter
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.event.UserCommentEvent
import com.elmetro.ring.activity.main.base.BaseListActivity
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.Comment
import com.elmetro.ring.model.User
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserCommentListActivity : BaseListActivity<Comment>() {


    var isSelf = false
    var user = User()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_list)

        initUser()
        initList()
        EventBus.getDefault().register(this)
    }

    fun initUser() {
        // Without a user extra the default User is kept, and its userId is used for both the check
        // and the request.
        if (intent != null && intent.hasExtra("user"))
            user = intent.getParcelableExtra<User>("user")

        // isSelf also sets the adapter's edit mode and the empty message, so initUser must run
        // before the adapter is built.
        isSelf = UserUtil.getUserId() == user.userId
        val name = if (isSelf) "我的评论" else "${user.nickname}的评论"
        initToolbar(name)
    }


    override fun initAdapter() {
        // dataList must be non-null here or the !! throws.
        adapter = (CommentListAdapter(this, dataList!!) { _, _ ->
            // item clicks are ignored
        })
        getCommentAdapter().editMode = isSelf
    }

    /**
     * This cast only succeeds after initAdapter has set a CommentListAdapter.
     */
    fun getCommentAdapter() = super.adapter as CommentListAdapter


    override fun showEmptyView() {
        DringUtil.showEmptyMessage(this, baseLayout as RelativeLayout, if (isSelf) R.string.empty_my_comment_tips else R.string.empty_comment_tips)
    }

    override fun loadData() {
        try {
            // The tag includes the user id, e.g. user 42 gives get_user_personal_comment_list42,
            // so events for another user's list fail the check in onEvent.
            CommunityApi.getUserCommentList(user.userId, pageNumber.toString(), pageSize.toString(), "get_user_personal_comment_list${user.userId}")
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserCommentEvent) {
        event.comments?.let {
            if ("get_user_personal_comment_list${user.userId}" == event.action) {
                // Replaces rather than appends, so the list holds only the received comments.
                dataList = it.toMutableList()
                totalCount = event.page
                onDataLoaded()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
