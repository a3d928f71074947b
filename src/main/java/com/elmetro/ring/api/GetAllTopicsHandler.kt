/*
 * Converts a JSON array result into Topic objects and reports them to the listener, or reports an
 * error when the call failed or came back without a result.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult
import com.dratadex.drz.okhttp.GsonObject
import com.google.gson.JsonArray

internal class GetAllTopicsHandler(private val listener: CallbackListener) {
    fun handleResult(responseResult: ResponseResult<*>) {
        // Both checks must pass, so a successful call with no result still goes to onError.
        if (responseResult.isSuccess && responseResult.hasResult()) {
            val resultArr = responseResult.result as JsonArray
            val topics = ArrayList<Topic>()
            // The inclusive range ends at size - 1, so for an empty array (size 0, range 0..-1)
            // the loop never runs and onSuccess gets an empty list.
            for (i in 0 .. resultArr.size() - 1) {
                val topicObj = GsonObject(resultArr.get(i).asJsonObject)
                val topic = Topic()
                // Only id and name are copied into each Topic; other fields of the element are
                // ignored.
                topic.topicId = topicObj.getAsString("id")
                topic.topicTitle = topicObj.getAsString("name")
                topics.add(topic)
            }
            listener.onSuccess(topics, responseResult.message)
        } else {
            listener.onError(responseResult.message, responseResult.status)
        }
    }
}
