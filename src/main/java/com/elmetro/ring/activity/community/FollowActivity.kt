/*
 * Lists either the fans of a user or the KL members that user follows, paging through
 * BaseListActivity. setupTitle reads the user and type from the intent and derives isMine, which
 * then drives the toolbar title, the adapter's edit mode and the empty-state message. loadData
 * requests the page from DrzApi under a tag that includes the user id, stores the results and
 * totalCount, and calls onDataLoaded on the UI thread. While registered on the event bus, onEvent
 * patches one row's follow flag and fan count after a follow or unfollow. onDestroy cancels the
 * tagged request and unregisters.
 */
package com.elmetro.ring.activity.community

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout

import com.elmetro.manager.activity.order.adapter.FollowAdapter
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.event.FollowUserEvent
import com.elmetro.ring.activity.main.base.BaseListActivity
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.api.DrzApi
import com.elmetro.ring.model.Follow
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.PageData
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/*关注*/
class FollowActivity : BaseListActivity<Follow>() {

    /**
     * 0 lists fans and any other value lists followed users; the same value is also sent to the
     * API.
     */
    var type = 0
    /**
     * Set in setupTitle, which onCreate runs before initList, so the flag is ready when the list
     * is set up.
     */
    var isMine = false
    var user = User()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_list)
        setupTitle()
        initList()
        // Needed for onEvent to receive FollowUserEvent; paired with unRegEventBus in onDestroy.
        regEventBus()
    }

    fun setupTitle() {
        if (intent != null) {
            if (intent.hasExtra("user"))
                user = intent.getParcelableExtra<User>("user")
            if (intent.hasExtra("type"))
                type = intent.getIntExtra("type", 0)
        }

        // Without a "user" extra, the default User is compared against the logged-in id.
        isMine = UserUtil.userId == user.userId

        when (type) {
            0 -> initToolbar(if (isMine) "我的粉丝" else user.nickname + "的粉丝")
            else -> initToolbar(if (isMine) "我关注的KL族" else user.nickname + "关注的KL族")
        }
    }

    override fun initAdapter() {
        // Tapping a row opens DrzPersonalActivity for that person, with a User built from the
        // row's id, nickname and avatar.
        adapter = FollowAdapter(this, dataList!!) { followItem: Follow, position: Int ->
            val intent = Intent(context as Activity, DrzPersonalActivity::class.java)
            intent.putExtra("user", User(
                userId = followItem.userId,
                nickname = followItem.nickname,
                avatar = followItem.avatar))
            startIntentFromContext(context as Activity, intent)
        }

        // Edit mode is only turned on when the list belongs to the logged-in user.
        followAdapter().editMode = isMine
    }

    fun followAdapter(): FollowAdapter = adapter as FollowAdapter

    /**
     * For example, type 1 on someone else's list shows empty_follow with empty_follow_tips; a type
     * other than 0 or 1 falls through to tips -1.
     */
    override fun showEmptyView() {
        val icon: Int
        val tips: Int
        if (type == 0 && isMine) {
            icon = R.drawable.empty_fans
            tips = R.string.empty_my_fans_tips
        } else if (type == 1 && isMine) {
            icon = R.drawable.empty_follow
            tips = R.string.empty_my_follow_tips
        } else if (type == 0 && !isMine) {
            icon = R.drawable.empty_fans
            tips = R.string.empty_fans_tips
        } else if (type == 1 && !isMine) {
            icon = R.drawable.empty_follow
            tips = R.string.empty_follow_tips
        } else {
            icon = R.drawable.empty_follow
            tips = -1
        }
        DringUtil.instance.showEmptyMessageWithIcon(this, baseLayout as RelativeLayout, tips, icon)
    }

    override fun loadData() {
        doAsync {
            try {
                DrzApi
                    .getFollows("getUserFollows" + user.userId,
                        user.userId,
                        pageNumber,
                        pageSize,
                        type,
                        object : PageCall<Follow> {
                            override fun onPageLoaded(data: PageData<Follow>) {
                                // Each loaded page replaces dataList rather than appending to it.
                                dataList = data.listOrEmpty.toMutableList()
                                totalCount = data.totalCount
                                // onDataLoaded is run on the main thread because it updates views.
                                uiThread {
                                    onDataLoaded()
                                }
                            }
                        })
            } catch (e: Exception) {
                Logger.logDebug(e.localizedMessage)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FollowUserEvent) {
        // Rows only change for successful events that carry a non-negative position.
        if (event.status == RetrofitApi.successCode && event.position >= 0) {
            // Here event.position carries the row index, and a negative value skips the update.
            // event.type 0 marks an unfollow, so follow becomes "0"; otherwise it becomes "1".
            followAdapter().getItemAt(event.position).isFollow = if (event.type == 0) "0" else "1"
            if (event.type == 0) {
                // The new count comes from event.follow rather than the row: "5" becomes "4", and
                // "0" stays "0" so it never goes negative.
                followAdapter().getItemAt(event.position).fansCount = if (event.follow!!.fansCount.toInt() > 0) "${(event.follow!!.fansCount.toInt()) - 1}" else "0"
            } else {
                // For example, "5" becomes "6".
                followAdapter().getItemAt(event.position).fansCount = "${event.follow!!.fansCount.toInt() + 1}"
            }
            // Redraws only the changed row instead of the whole list.
            followAdapter().notifyItemChanged(event.position)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the tag built in loadData for this user.
        cancelRequestByTag("getUserFollows" + user.userId)
        unRegEventBus()
    }
}
