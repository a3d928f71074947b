/*
 * Turns a successful comment response into a Comment model for the listener, taking the author
 * fields from the current user in UserUtil rather than from the response; any failure or missing
 * result goes to onError.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.Comment
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult
import com.elmetro.ring.util.UserUtil
import com.dratadex.drz.okhttp.GsonObject
import com.google.gson.JsonObject

internal class TopicCommentHandler(
        private val listener: CallbackListener
)  : (ResponseResult<*>) -> Unit {

    override fun invoke(result: ResponseResult<*>) {
        handleCommentResult(result)
    }

    private fun handleCommentResult(result: ResponseResult<*>) {
        // Both checks are needed: a success without a result is also reported through onError,
        // with the response's message and status.
        if (result.isSuccess && result.hasResult()) {
            result.result.run {
                val jsonObj = GsonObject(this as JsonObject)
                val comment = Comment().apply {
                    id = jsonObj.getString("id")
                    content = jsonObj.getString("context")
                    time = jsonObj.getString("created_time")
                    userId = UserUtil.getUserId()
                    nickname = UserUtil.getNickname()
                    avatar = UserUtil.getAvatar()
                    toNickname = jsonObj.getString("tonickname")

                    // A new comment starts with zero praises and zero replies.
                    praiseNum = "0"
                    replyNum = "0"
                }
                listener.onSuccess(comment, result.message)
            }
        } else {
            listener.onError(result.message, result.status)
        }
    }

}
