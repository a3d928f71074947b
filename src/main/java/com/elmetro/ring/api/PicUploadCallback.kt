/*
 * Wraps a CallbackListener so that an upload response's JSON object becomes a list of PhotoItem
 * before it reaches the listener; errors pass through unchanged.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.RetrofitApi
import com.google.gson.JsonObject

class PicUploadCallback(private val listener: CallbackListener) : CallbackListener {

    override fun onError(message: String?, code: Int) {
        listener.onError(message, code)
    }

    override fun onSuccess(result: Any?, message: String?) {
        result?.run {
            val jsonObject = this as JsonObject
            val gson = RetrofitApi.getInstance().createGson()
            // Each element of the "list" array is parsed with the app's Gson into a PhotoItem, in
            // order; an empty array yields an empty list.
            val jsonArray = jsonObject.getAsJsonArray("list")
            val list = mutableListOf<PhotoItem>()
            for (i in 0 until jsonArray.size()) {
                list.add(gson.fromJson(jsonArray[i] as JsonObject, PhotoItem::class.java))
            }
            listener.onSuccess(list, message)
        } ?: listener.onError(message, 0)
    }
}
