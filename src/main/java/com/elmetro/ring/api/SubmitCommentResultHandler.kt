/*
 * Builds a Comment from a successful submit-comment response and hands it to the listener with the
 * server message, while failures go to onError. Only the id, content and time come from the
 * response. The author id, nickname and avatar are taken from the current user through UserUtil.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.Comment
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult
import com.elmetro.ring.util.UserUtil
import com.dratadex.drz.okhttp.GsonObject
import com.google.gson.JsonObject

class SubmitCommentResultHandler(private val listener: CallbackListener) {
    /**
     * 提交评论
     */

    /**
     * handle提交结果，
     * @param responseResult
     */
    fun onSubmitCommentResult(responseResult: ResponseResult<*>) {
        if (responseResult.isSuccess && responseResult.hasResult()) {
            val `object` = GsonObject(responseResult.result as JsonObject?)
            val comment = Comment()
            comment.id = `object`.getAsString("id")
            // The content is read from the "context" key, not from "content".
            comment.content = `object`.getAsString("context")
            comment.time = `object`.getAsString("created_time")
            comment.userId = UserUtil.userId
            comment.nickname = UserUtil.getNickname()
            comment.avatar = UserUtil.getAvatar()
            // A new comment starts with zero favourites, stored as the string "0".
            comment.favouriteCount = "0"
            listener.onSuccess(comment, responseResult.message)
        } else {
            listener.onError(responseResult.message, responseResult.status)
        }
    }
}
