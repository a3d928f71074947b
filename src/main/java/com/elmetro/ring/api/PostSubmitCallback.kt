/*
 * Wraps a CallbackListener so that a post-submit response object is converted into a PostInfo,
 * read field by field through GsonObject, before delivery; errors are forwarded unchanged.
 */
package com.elmetro.ring.api

import android.text.TextUtils
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.okhttp.CallbackListener
import com.dratadex.drz.okhttp.GsonObject
import com.google.gson.JsonObject

class PostSubmitCallback(private val listener: CallbackListener) : CallbackListener {

    override fun onError(message: String?, code: Int) {
        listener.onError(message, code)
    }

    override fun onSuccess(result: Any?, message: String?) {
        // When the result is null, neither onSuccess nor onError is called.
        result?.run {
            val jsonObj = GsonObject(this as JsonObject)
            val postInfo = PostInfo().apply {
                id = jsonObj.getString("id")
                time = jsonObj.getString("time")
                loveStatus = jsonObj.getString("loveStatus")
                loveStatusColor = jsonObj.getString("loveStatusColor")

                val imagesList = arrayListOf<String>()
                jsonObj.getJsonArray("images").run {
                    for (i in 0 until size()) {
                        // Empty image entries are dropped, so ["a", "", "b"] gives images [a, b].
                        if (!TextUtils.isEmpty(get(i).asString)) {
                            imagesList.add(get(i).asString)
                        }
                    }
                }
                images = imagesList
            }
            listener.onSuccess(postInfo, message)
        }
    }

}
