/*
 * Sends two follow requests through the shared RetrofitApi instance: a paged list fetch and an
 * add-follow call. Both attach the login token from UserUtil and hand the response to a
 * function-object handler, FollowPageDeliverer or FollowHandler, which reports back to the caller.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.Follow
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.UserUtil

object DrzApi {

    val followsPath = "fans/get/"

    @Throws(Exception::class)
    fun getFollows(tag: String, userId: String, page: Int, pageNum: Int, type: Int, listener: PageCall<Follow>) {
        // User id and type go into the URL here and again into the params below.
        val url = RetrofitApi.getInstance().buildUrl(followsPath, userId, type.toString())

        val params = hashMapOf<String, String>().apply {
            put("type", type.toString())
            put("user_id", userId)
            put("page", page.toString())
            put("page_num", pageNum.toString())
            put("logintoken", UserUtil.getUserToken())
        }

        // Array<Follow> and typeList tell RetrofitApi to parse the response as a Follow list.
        RetrofitApi.getInstance().requestData(tag, url, params, FollowPageDeliverer(listener), Array<Follow>::class.java, RetrofitApi.typeList)
    }

    val followAddPath = "fans/add/"

    fun follow(type: Int, model: Follow, position: Int, listener: CallbackListener? = null) {
        val url = RetrofitApi.getInstance().buildUrl(followAddPath, model.userId, type.toString())

        val params = hashMapOf<String, String>().apply {
            put("type", type.toString())
            put("user_id", model.userId)
            put("logintoken", UserUtil.getUserToken())
        }

        RetrofitApi.getInstance().requestData("", url, params, FollowHandler(listener, type, model, position))
    }

}
