/*
 * Lists, page by page, the posts of the user passed in the intent, with edit mode only when that
 * user is the signed-in one. Tapping a post opens TopicItemActivity with its id. loadData tags its
 * request with the user id. The UserPostEvent handler ignores any event whose action differs from
 * that tag, and otherwise replaces the list and total count before calling onDataLoaded.
 */
package com.elmetro.ring.activity.community

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import com.elmetro.manager.activity.order.adapter.PostListAdapter
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.event.UserPostEvent
import com.elmetro.ring.activity.main.base.BaseListActivity
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.topic.TopicItemActivity
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.model.User
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserPostListActivity : BaseListActivity<PostInfo>() {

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
        if (intent != null && intent.hasExtra("user"))
            // Without a user extra the default User is kept, and its userId drives the check and
            // the request.
            user = intent.getParcelableExtra<User>("user")

        // isSelf also sets the adapter's edit mode and the empty message, so initUser must run
        // before the adapter is built.
        isSelf = UserUtil.getUserId() == user.userId
        val name = if (isSelf) "我的文章" else "${user.nickname}的文章"
        initToolbar(name)
    }


    override fun initAdapter() {
        // dataList must be non-null here or the !! throws.
        adapter = (PostListAdapter(this, dataList!!) { model, _ ->

            //to item
            val intent = Intent(this, TopicItemActivity::class.java).putExtra("id", model.id).putExtra("flag", 0)
            startIntentFromContext(this, intent)

        })
        getPostAdapter().editMode = isSelf
    }

    /**
     * This cast only succeeds after initAdapter has set a PostListAdapter.
     */
    fun getPostAdapter() = super.adapter as PostListAdapter


    override fun showEmptyView() {
        DringUtil.showEmptyMessage(this, baseLayout as RelativeLayout, if (isSelf) R.string.empty_my_post_tips else R.string.empty_post_tips)

    }

    override fun loadData() {
        try {
            // The tag includes the user id, e.g. user 42 gives get_user_personal_post_list42, so
            // events for another user's list fail the check in onEvent.
            CommunityApi.getUserPostList(user.userId, pageNumber.toString(), pageSize.toString(), "get_user_personal_post_list${user.userId}")
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserPostEvent) {
        // A null post list is ignored and the current list stays.
        event.posts?.let {
            if ("get_user_personal_post_list${user.userId}" == event.action) {
                // Replaces rather than appends, so the list holds only the received posts.
                dataList = it.toMutableList()
                totalCount = event.page
                onDataLoaded()
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, so no events reach this activity once it is
        // destroyed.
        EventBus.getDefault().unregister(this)
    }
}
