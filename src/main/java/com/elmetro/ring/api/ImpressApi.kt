/*
 * Wraps the impression requests: two paged lists, deleting one entry, and uploading a new one with
 * pictures and a location. Each method builds its URL through RetrofitApi, fills a string
 * parameter map and calls a RetrofitApi GET or POST helper. The list calls let RetrofitApi parse
 * the response into a typed array. The upload call wraps the listener so it can assemble a
 * PostInfo from the returned JsonObject.
 */
package com.elmetro.ring.api

import android.text.TextUtils
import com.elmetro.ring.model.ImpressClassicBean
import com.elmetro.ring.model.ImpressItem
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.UserUtil
import com.dratadex.drz.okhttp.GsonObject
import com.dratadex.drz.okhttp.UploadProgressListener
import com.google.gson.JsonObject

object ImpressApi {
    //我的印象列表
    val userLogPath = "user/log/"
    //删除印象
    val deletePostPath = "comm/deletePost/"
    //动态发布
    val addPostPath = "comm/add/"
    //经典留声
    val classicLovePath = "classic/love/"

    /**
     * 我的印象列表
     */
    fun getImpressList(page: String, pageSize: String, listener: CallbackListener){
        val basePath = RetrofitApi.instance.buildUrl(userLogPath)
        val params = HashMap<String, String>()
        params["page"] = page
        params["page_num"] = pageSize
        params["logintoken"] = UserUtil.getUserToken()
        // Besides paging and the token, the list is scoped by the other-user id held in UserUtil;
        // results arrive as an array of ImpressItem.
        params["other_id"] = UserUtil.getOtherUserId()
        RetrofitApi.instance.getDataByType(Array<ImpressItem>::class.java, basePath, params, listener)
    }

    /**
     * 删除印象
     */
    fun deleteImpress(userId: String, postId: String,listener: CallbackListener){
        // Unlike the list calls, no login token is sent; the post id is both the URL suffix and
        // "post_id", and the request goes through postDataByUrlWithoutTag.
        val basePath = RetrofitApi.instance.buildUrl(deletePostPath, postId)
        val params = HashMap<String, String>()
        params["post_id"] = postId
        params["user_id"] = userId
        RetrofitApi.instance.postDataByUrlWithoutTag(basePath, params, listener)
    }

    /**
     * 印象上传
     */
    fun uploadImpress(title:String,pics : List<String>, address: String,lat :String,
                      lng :String, listener: CallbackListener,uploadProgressListener : UploadProgressListener){
        // The picture paths are joined with "|" and no trailing separator, e.g. ["a.jpg", "b.jpg"]
        // becomes "a.jpg|b.jpg"; an empty list yields an empty cover string.
        val builder = StringBuilder()
        for (i in pics.indices) {
            builder.append(pics[i])
            if (i < (pics.size - 1)) {
                builder.append("|")
            }
        }
        // The URL comes from buildSignedUrl rather than buildUrl, and no logintoken parameter is
        // added to the map.
        val basePath = RetrofitApi.instance.buildSignedUrl(addPostPath,true)
        val params = HashMap<String, String>()
        // class_id and content are always sent empty, and source and flag are fixed values.
        params["class_id"] = ""
        params["title"] = title
        params["content"] = ""
        params["cover"] = builder.toString()
        params["source"] = "3"
        // lat and lng map to latitude and longitude, and the address string is sent as coordinate.
        params["latitude"] = lat
        params["longitude"] = lng
        params["coordinate"] = address
        params["flag"] = "1"
        RetrofitApi.instance.postDataByUrlWithoutTag(basePath,params,object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                if (data != null) {
                    val d = data as JsonObject
                    // The PostInfo is filled field by field from the response through GsonObject;
                    // null data means the listener is never called.
                    val gJ = GsonObject(d)
                    val post = PostInfo()
                    post.id = gJ.getString("id")
                    post.time = gJ.getString("time")
                    post.loveStatus = gJ.getString("loveStatus")
                    post.loveStatusColor = gJ.getString("loveStatusColor")
                    val imgList = ArrayList<String>()
                    val images = gJ.getJsonArray("images")
                    for (i in 0 until images.size()) {
                        // Empty image entries are skipped, so post.images can hold fewer entries
                        // than the response array.
                        if (!TextUtils.isEmpty(images.get(i).asString)) {
                            imgList.add(images.get(i).asString)
                        }
                    }

                    post.images = imgList

                    listener.onSuccess(post, message)
                }
            }

            override fun onError(message: String?, code: Int) {
                listener.onError(message, code)
            }
        })
    }

    /**
     * 经典留声
     */
    fun getClassicList(page: String, pageSize: String, listener: CallbackListener){
        val basePath = RetrofitApi.instance.buildUrl(classicLovePath)
        val params = HashMap<String, String>()
        params["page"] = page
        params["page_num"] = pageSize
        params["logintoken"] = UserUtil.getUserToken()
        // Uses the same paging parameters and token as getImpressList but without other_id;
        // results arrive as an array of ImpressClassicBean.
        RetrofitApi.instance.getDataByType(Array<ImpressClassicBean>::class.java, basePath, params, listener)
    }
}
