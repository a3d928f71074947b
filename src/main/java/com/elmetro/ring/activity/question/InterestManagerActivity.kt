/*
 * Shows the user's followed topics and recommended topics in two three-column grids, and lets the
 * user move topics between them. A pull-to-refresh, also fired once automatically at start, calls
 * QuestionApi with eventTag. The reply comes back on the main thread as an InterestManagerEvent,
 * and refreshLists puts its followed and recommend lists into the two adapters. Tapping a
 * recommended topic follows it and editing a followed topic unfollows it; each goes through a
 * server call whose success moves the topic to the other grid and sets changed. The EventBus
 * registration made in initViews is undone in onDestroy, and finish reports RESULT_OK when changed
 * is set.
 */
package com.elmetro.ring.activity.question

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.question.tool.InterestManagerEvent
import com.elmetro.ring.activity.topic.adapter.InterestManagerAdapter
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.UserUtil
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import kotlinx.android.synthetic.main.activity_interest_manager.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 话题管理
 */
class InterestManagerActivity : BaseActivity() {

    /**
     * Holds the lists from the last accepted event; follow and unfollow edit the adapters' lists,
     * not these fields.
     */
    var followedTopics: List<Topic>? = null
    var followedAdapter: InterestManagerAdapter? = null

    var recommendTopics: List<Topic>? = null
    var recommendAdapter: InterestManagerAdapter? = null

    /**
     * Set after any successful follow or unfollow; finish turns it into RESULT_OK so the caller
     * can tell that the interests changed.
     */
    var changed = false
    /**
     * Only InterestManagerEvents whose extra equals this tag are applied. Any other event only
     * calls refreshComplete() and leaves the lists as they are.
     */
    var eventTag = "question_interest_manager"
    /**
     * These paging values are sent with each request; in refreshLists, page decides whether the
     * grids are replaced or appended to.
     */
    var page = 1
    var pageSize = 10
    var totalPages = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interest_manager)
        initViews()
    }

    fun initViews() {
        initToolbar("话题管理")

        regEventBus()

        recycler_view1.setHasFixedSize(true)

        val layoutManager = GridLayoutManager(context, 3)
        recycler_view1.layoutManager = layoutManager
        followedAdapter = InterestManagerAdapter(this, ArrayList())
        followedAdapter!!.setSelectMode("0")
        recycler_view1.adapter = followedAdapter

        recycler_view2.setHasFixedSize(true)

        val layoutManager2 = GridLayoutManager(context, 3)
        recycler_view2.layoutManager = layoutManager2
        recommendAdapter = InterestManagerAdapter(this, ArrayList())
        recommendAdapter!!.setSelectMode("1")
        recycler_view2.adapter = recommendAdapter

        // The followed grid acts only on onTopicEdit (unfollow) and the recommended grid only on
        // onTopicClick (follow); the other callback is left empty in each.
        followedAdapter!!.setListener(object : InterestManagerAdapter.OnAdapterListener {
            override fun onTopicClick(topic: Topic, position: Int) {
            }

            override fun onTopicEdit(topic: Topic, position: Int) {
                // Both actions need a logged-in user; if checkLogin fails, no request is sent.
                if (UserUtil.checkLogin(this@InterestManagerActivity)) {
                    unfollowTopic(position, topic)
                }
            }
        })

        recommendAdapter!!.setListener(object : InterestManagerAdapter.OnAdapterListener {
            override fun onTopicClick(topic: Topic, position: Int) {
                if (UserUtil.checkLogin(this@InterestManagerActivity)) {
                    followTopic(position, topic)
                }
            }

            override fun onTopicEdit(topic: Topic, position: Int) {
            }
        })

        ptr_frame_layout.setPtrHandler(object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                onPullRefresh()
            }
        })

        // Starts the first load 100 ms after setup by triggering the refresh handler, which calls
        // requestTopics.
        ptr_frame_layout.postDelayed({ ptr_frame_layout.autoRefresh(true) }, 100)
    }

    private fun onPullRefresh() {
        requestTopics()
    }

    fun requestTopics() {
        // The reply is not returned here; it arrives later as an InterestManagerEvent tagged with
        // eventTag and is handled in onEvent.
        QuestionApi.getInterestManagerList(page, pageSize, eventTag)
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegEventBus()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: InterestManagerEvent) {
        // A null item also only stops the spinner, so a failed or empty reply leaves the previous
        // lists on screen.
        if (event.item == null || eventTag != event.extra) {
            ptr_frame_layout.refreshComplete()
            return
        }
        // The page count arrives in the event's type field.
        totalPages = event.type
        followedTopics = event.item.followed
        recommendTopics = event.item.recommend
        refreshLists()
    }

    fun refreshLists() {
        // Example: with page 1, followed showing 4 topics and a reply of 3, the grid ends with
        // exactly those 3; on any other page the 3 would be appended after the 4.
        if (page == 1) {
            followedAdapter?.clearItemsIfAny()
            recommendAdapter?.clearItemsIfAny()
        }
        followedAdapter!!.setLoadMoreEnabled(false)
        followedAdapter!!.list.addAll(followedTopics!!)
        followedAdapter!!.notifyDataSetChanged()

        recommendAdapter!!.setLoadMoreEnabled(false)
        recommendAdapter!!.list.addAll(recommendTopics!!)
        recommendAdapter!!.notifyDataSetChanged()

        if (page == 1) {
            ptr_frame_layout.refreshComplete()
        }
    }

    /**
     * The topic is looked up in the recommended list by topicId when the server replies, and is
     * moved only if it is still there. The topic is appended to the end of the followed grid.
     */
    private fun moveToFollowed(position: Int, topic: Topic) {
        // Example: recommended topicIds [7, 9] with topic 9 followed gives index 1, so topic 9
        // goes to the end of followed and recommended becomes [7]. The position argument is not
        // used.
        val index = recommendAdapter!!.list.indexOfFirst { it.topicId == topic.topicId }
        if (index < 0) return
        followedAdapter!!.list.add(topic)
        followedAdapter!!.notifyDataSetChanged()
        recommendAdapter!!.list.removeAt(index)
        recommendAdapter!!.notifyDataSetChanged()
    }

    private fun moveToRecommended(position: Int, topic: Topic) {
        // Unlike moveToFollowed, removal uses the position captured when the tap happened rather
        // than a lookup, and the topic goes to the front of the recommended grid.
        followedAdapter!!.list.removeAt(position)
        followedAdapter!!.notifyDataSetChanged()
        recommendAdapter!!.list.add(0, topic)
        recommendAdapter!!.notifyDataSetChanged()
    }

    private fun followTopic(position: Int, topic: Topic) {
        QuestionApi.createInterestTags(topic.topicId, object : CallbackListener {
            // Only a successful reply marks changed and moves the topic; onError does nothing, so
            // a failed call leaves both grids as they were.
            override fun onSuccess(data: Any?, message: String?) {
                changed = true
                moveToFollowed(position, topic)
            }

            override fun onError(errorMsg: String?, errorCode: Int) {
            }
        })
    }

    private fun unfollowTopic(position: Int, topic: Topic) {
        QuestionApi.deleteInterestTags(topic.topicId, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                changed = true
                moveToRecommended(position, topic)
            }

            override fun onError(errorMsg: String?, errorCode: Int) {
            }
        })
    }

    override fun finish() {
        if (changed) {
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }
}
