/*
 * Maps a successful post-detail response onto a PostInfoBean and delivers it to the listener with
 * the server message. A failed or empty response goes to onError instead. Scalar fields are copied
 * one by one from snake_case keys into string properties. Each entry of the topic array is
 * converted to a Topic with the Gson instance supplied by RetrofitApi.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult
import com.elmetro.ring.okhttp.RetrofitApi
import com.dratadex.drz.okhttp.GsonObject
import com.google.gson.JsonObject

class TopicPostDetailInfoResultHandler(private val listener: CallbackListener) {
    /**
     * listener，onSuccess(postInfo:PostInfoBean, message:String)
     * 得到贴子详情信息时，handle该贴子信息
     * @param responseResult
     */
    fun onPostDetailResult(responseResult: ResponseResult<*>) {
        if (responseResult.isSuccess && responseResult.hasResult()) {
            // The cast is non-nullable, so a result that is not a JsonObject throws a
            // ClassCastException here and never reaches the listener.
            val result = responseResult.result as JsonObject
            val `object` = GsonObject(result.asJsonObject)
            val bean = PostInfoBean()
            bean.id = `object`.getAsString("id")
            bean.title = `object`.getAsString("title")
            bean.userId = `object`.getAsString("user_id")
            // Several properties read keys with other names: visit from "visit_num", talent from
            // "talent_level_name", source from "platform_str" and type from "flag".
            bean.visit = `object`.getAsString("visit_num")
            bean.nickname = `object`.getAsString("nickname")
            bean.avatar = `object`.getAsString("avatar")
            bean.content = `object`.getAsString("content")
            bean.time = `object`.getAsString("created_time")
            bean.praiseNum = `object`.getAsString("praise_num")
            bean.talent = `object`.getAsString("talent_level_name")
            bean.collectNum = `object`.getAsString("collect_num")
            bean.source = `object`.getAsString("platform_str")
            bean.isPraise = `object`.getAsString("is_praise")
            bean.isCollect = `object`.getAsString("is_collect")
            bean.type = `object`.getAsString("flag")
            // The three share fields come from "url", "cover" and "share_content".
            bean.shareUrl = `object`.getAsString("url")
            bean.shareCover = `object`.getAsString("cover")
            bean.shareContent = `object`.getAsString("share_content")
            bean.commentsNum = `object`.getAsString("comments_num")
            val topicArray = `object`.getJsonArray("topic")
            val topicList = ArrayList<Topic>()
            // Topics are deserialized with the Gson built by RetrofitApi, so they follow that
            // instance's mapping rules.
            val gson = RetrofitApi.instance.createGson()
            for (i in 0 until topicArray.size()) {
                // An array element that is not an object makes this cast throw.
                val jsonObject = topicArray.get(i) as JsonObject
                val topic = gson.fromJson(jsonObject, Topic::class.java)
                topicList.add(topic)
            }
            // Topics keep the order of the response array, and an empty array gives an empty list.
            bean.topicList = topicList
            listener.onSuccess(bean, responseResult.message)
        } else {
            listener.onError(responseResult.message, responseResult.status)
        }
    }
}
