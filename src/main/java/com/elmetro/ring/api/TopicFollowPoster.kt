/*
 * Broadcasts the outcome of a topic follow request as an EventBus TopicFollowEvent, carrying the
 * type, topic and index given at construction plus the response status and message; it does not
 * check for success itself.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.TopicFollowEvent
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.ResponseResult
import org.greenrobot.eventbus.EventBus

internal class TopicFollowPoster(
        private val type: Int,
        private val topic: Topic,
        private val index: Int
) : (ResponseResult<*>) -> Unit {

    override fun invoke(result: ResponseResult<*>) {
        postTopicFollowEvent(result)
    }

    private fun postTopicFollowEvent(result: ResponseResult<*>) {
        EventBus.getDefault().post(TopicFollowEvent(this.type, this.topic, this.index, result.status, result.message))
    }

}
