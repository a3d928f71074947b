/*
 * Wraps the memorial day and cover background endpoints on the shared RetrofitApi instance. The
 * listing calls post the form, then unpack the JsonObject payload with RetrofitApi's Gson into a
 * three-element array: the day list, the total as a string, and an optional pinned day. Callers
 * must index that array by position. Adding a day unwraps the saved copy from the list field, the
 * cover upload sends a multipart map of RequestBody parts, and the remaining calls pass the
 * caller's listener straight to RetrofitApi. The four day list, delete, remind and add calls send
 * the login token, while the cover upload and preset background calls send none.
 */
package com.elmetro.ring.api

import android.text.TextUtils
import com.elmetro.ring.model.MemorialDay
import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.UserUtil
import com.google.gson.JsonObject
import okhttp3.RequestBody
import java.io.File

object MemorialDayApi {

    /**
     * getRemindList posts to this path.
     */
    val topOrNotPath: String = "comm/dayall/topOrNot/"

    val getDayPath: String = "com/get/day/"
    fun getMemorialDayList(page: String, pageSize: String, listen: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(getDayPath, UserUtil.getUserToken())
        val params = HashMap<String, String>()
        params["page"] = page
        params["page_num"] = pageSize
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postDataByUrlWithoutTag(url, params, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                // A null payload returns here, so listen receives neither onSuccess nor onError.
                if (data == null) return
                val gson = RetrofitApi.instance.createGson()
                val jsonObject = data as JsonObject
                // The array parsed from the "list" key is copied into a List by the spread. total
                // is read as a string, so a numeric total such as 12 arrives as "12".
                val list = listOf(*gson.fromJson(jsonObject.getAsJsonArray("list"), Array<MemorialDay>::class.java))
                val total = jsonObject.get("total").asString
                var topObject: MemorialDay? = null
                // top is optional, and when the key is absent the third slot of the result array
                // stays null.
                if (jsonObject.has("top")) {
                    topObject = gson.fromJson(jsonObject.getAsJsonObject("top"), MemorialDay::class.java)
                }
                // days, total count and the optional pinned day
                listen.onSuccess(arrayOf(list, total, topObject), message)
            }

            override fun onError(message: String?, code: Int) {
                listen.onError(message, code)
            }
        })
    }

    val deleteDayPath: String = "com/delete/day/"

    fun deleteMemorialDay(dayId: String, presetId: String, listener: CallbackListener?) {
        val url = RetrofitApi.instance.buildUrl(deleteDayPath, dayId)
        val params = HashMap<String, String>()
        // dayId takes precedence over presetId. presetId is sent only when dayId is empty and
        // presetId is neither empty nor "0". For example, with dayId "" and presetId "0" only
        // logintoken goes out.
        if (!TextUtils.isEmpty(dayId)) {
            params["id"] = dayId
        } else if (!TextUtils.isEmpty(presetId) && presetId != "0") {
            params["mark_preset_id"] = presetId
        }
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.getDataByType(Array<MemorialDay>::class.java, url, params, listener)
    }

    fun getRemindList(listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(topOrNotPath, UserUtil.getUserToken())
        val params = HashMap<String, String>()
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postDataByUrlWithoutTag(url, params, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                // Same unpacking as getMemorialDayList, including the return with no callback on a
                // null payload and the list, total, top result array.
                if (data == null) return
                val gson = RetrofitApi.instance.createGson()
                val jsonObject = data as JsonObject
                val list = listOf(*gson.fromJson(jsonObject.getAsJsonArray("list"), Array<MemorialDay>::class.java))
                val total = jsonObject.get("total").asString
                var topObject: MemorialDay? = null
                if (jsonObject.has("top")) {
                    topObject = gson.fromJson(jsonObject.getAsJsonObject("top"), MemorialDay::class.java)
                }
                listener.onSuccess(arrayOf(list, total, topObject), message)
            }

            override fun onError(message: String?, code: Int) {
                listener.onError(message, code)
            }
        })
    }

    val addDayPath: String = "com/add/day/"

    fun addMemorialDay2(memorialDay: MemorialDay, listen: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(addDayPath, UserUtil.getUserToken())
        // Each MemorialDay field is sent as it stands: markTime carries memorialDay.time,
        // mark_preset_id carries markPresetId, and source is fixed to "3".
        val params: HashMap<String, String> = HashMap<String, String>()
        params["id"] = memorialDay.id
        params["title"] = memorialDay.title
        params["markTime"] = memorialDay.time
        params["remark"] = memorialDay.remark
        params["reminder"] = memorialDay.reminder
        params["toppin"] = memorialDay.toppin
        params["mark_preset_id"] = memorialDay.markPresetId
        params["logintoken"] = UserUtil.getUserToken()
        params["source"] = "3"
        RetrofitApi.instance.postDataByUrlWithoutTag(url, params, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                // Unlike the listing calls, a null payload here is reported through onError with
                // RetrofitApi.ERROR_CODE.
                if (data == null) {
                    listen.onError(message, RetrofitApi.ERROR_CODE)
                    return
                }
                val element = data as JsonObject

                // The saved day is read from the "list" key as a single object rather than an
                // array. If Gson yields null, the caller also gets ERROR_CODE.
                val newMemorialDay = RetrofitApi.instance.createGson().fromJson(element.getAsJsonObject("list"), MemorialDay::class.java)
                if (newMemorialDay != null) {
                    listen.onSuccess(newMemorialDay, message)
                } else {
                    listen.onError(message, RetrofitApi.ERROR_CODE)
                }
            }

            override fun onError(message: String?, code: Int) {
                listen.onError(message, code)
            }
        })
    }

    val changeMarkBgPath: String = "change/mark/bg/"

    fun uploadCover(id: String, filePath: String, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(changeMarkBgPath)
        val file = File(filePath)
        // The map becomes the multipart parts: id as a text body, and the image under a key built
        // from the cover_file field name and the file's own name.
        val params = HashMap<String, RequestBody>()
        params["id"] = RetrofitApi.instance.createTextBody(id)
        params[RetrofitApi.instance.buildContentDisposition("cover_file", file.getName())] = RetrofitApi.instance.createImageBody(file)
        RetrofitApi.instance.uploadFile(url, params, listener)
    }

    val getPresetMarkBgPath: String = "get/preset/mark/bg/"

    fun getPresetPhotos(page: String, pageSize: String, listen: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(getPresetMarkBgPath)
        val params = HashMap<String, String>()
        params["page"] = page
        // No logintoken is added here, and the reply is requested as a PhotoItem array.
        params["page_num"] = pageSize

        RetrofitApi.instance.getDataByType(Array<PhotoItem>::class.java, url, params, listen)
    }

    val changePresetMarkBgPath: String = "change/preset/mark/bg/"

    fun changePresetBg(memorId: String, bgId: String, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(changePresetMarkBgPath)
        val params = HashMap<String, String>()
        // memorId is sent as id and bgId as preset_bg_id. No token is added, and the caller's
        // listener is handed to RetrofitApi directly.
        params["id"] = memorId
        params["preset_bg_id"] = bgId
        RetrofitApi.instance.postDataByUrlWithoutTag(url, params, listener)
    }
}
