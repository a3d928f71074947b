/*
 * Turns a successful submit-post response into a PostInfo and hands it to the listener's onSuccess
 * together with the server message. The PostInfo holds the id, time, love status and colour, and
 * the non-empty image addresses. A failed or empty response goes to onError with its message and
 * status.
 */
package com.elmetro.ring.api

import android.text.TextUtils
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult
import com.dratadex.drz.okhttp.GsonObject
import com.google.gson.JsonObject

class NewSubmitPostResultHandler(private val listener: CallbackListener) {

    fun onSubmitPostResult(responseResult: ResponseResult<*>) {
        if (responseResult.isSuccess && responseResult.hasResult()) {
            val result = responseResult.result as JsonObject?
            val `object` = GsonObject(result)

            val postInfo = PostInfo()

            postInfo.id = `object`.getAsString("id")
            postInfo.time = `object`.getAsString("time")

            postInfo.loveStatus = `object`.getAsString("loveStatus")
            postInfo.loveStatusColor = `object`.getAsString("loveStatusColor")

            val images = ArrayList<String>()
            val imagesArray = `object`.getJsonArray("images")
            // 跳过空的图片地址
            for (i in 0 until imagesArray.size()) {
                // TextUtils.isEmpty treats both null and zero-length strings as empty, so an
                // images array of ["a.jpg", "", "b.jpg"] gives a list of two entries.
                if (!TextUtils.isEmpty(imagesArray.get(i).asString)) {
                    images.add(imagesArray.get(i).asString)
                }
            }
            postInfo.images = images

            listener.onSuccess(postInfo, responseResult.message)
        } else {
            listener.onError(responseResult.message, responseResult.status)
        }
    }
}
