/*
 * Models the server's JSON envelope of status, message and raw result. parseResult replaces result
 * in place according to the type flag and class, then hands this object to the callback. getData,
 * getList and pageData cast result without a check, so they expect parseResult to have run with
 * the matching type. A status of 0 means success.
 */
package com.elmetro.ring.okhttp

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * 功能：返回数据模型
 */
class ResponseResult<T> {
    @SerializedName("status")
    var status: Int = 0

    var message: String? = null

    @SerializedName("result")
    var result: Any? = null

    constructor(status: Int, message: String? = "", result: Any? = null) {
        this.status = status
        this.message = message
        this.result = result
    }

    constructor()

    val isSuccess: Boolean
        get() = status == 0

    public fun hasResult(): Boolean {
        return result != null
    }

    public fun getData(): T? {
        return if (isSuccess && result != null){ result as T} else null
    }

    public fun getList(): MutableList<T> {
        return if (isSuccess && result!=null){ result as MutableList<T> } else ArrayList()
    }

    val pageData: PageData<T>
        get() = if (isSuccess && result!=null){ result as PageData<T> } else PageData()

    fun parseResult(type: Int, cls: Any? =null, onCallback:(ResponseResult<T>)->Unit ) {
        // When result is null, the method returns early and onCallback is never invoked.
        if (result == null) return
        val gson: Gson = RetrofitApi.getInstance().createGson()
        // result must be a JsonElement here, because any other value makes this cast throw.
        var obj: JsonElement = result as JsonElement
        if (obj is JsonObject) {

            var jsonObj: JsonObject = result as JsonObject

            // If the object has no "list" array, result still becomes a PageData with a null list
            // and a total of 0.
            if (type == RetrofitApi.TYPE_LIST) {
                val data = PageData<T>()
                if (jsonObj.has("list") && jsonObj.get("list").isJsonArray) {
                    val rows: JsonArray = jsonObj.getAsJsonArray("list")
                    if (rows.size() > 0) { //判断list内是否有对象
                        val dataArray =
                            gson.fromJson(rows, cls as Class<Array<T>>)
                        data.list = dataArray.toMutableList()
                    } else {
                        data.list = ArrayList()
                    }
                    data.total = if (jsonObj.has("total") && jsonObj.get("total") != null && !jsonObj.get("total").isJsonNull){
                        // The total is read as text first, so 25 or "25" both give 25, while a
                        // non-numeric string throws NumberFormatException.
                        jsonObj.get("total").asString.toInt()
                    }else {
                        0
                    }
                }
                result = data

            } else if (type == RetrofitApi.TYPE_EXTRA) {
                //返回结果数据 result 对应的实体类
                result = if (jsonObj.isJsonObject) {
                    gson.fromJson(jsonObj, cls as Class<T>)
                } else {
                    null
                }
            } else if (type == RetrofitApi.TYPE_POST) {
                //result 返回结果不一定带有总记录数的时候，自定义数据字段
                if (jsonObj.has("avatar")) {
                    // Only the first matching key is used: avatar wins over url, and an object
                    // with none of the three keys is left as the JsonObject.
                    result = jsonObj.get("avatar").asString
                } else if (jsonObj.has("url")) {
                    result = jsonObj.get("url").asString
                } else if( jsonObj.has("list") ){
                    result = jsonObj
                }
            }
        } else if (obj is JsonArray) {
            if (type == RetrofitApi.TYPE_LIST) {
                val rows: JsonArray = result as JsonArray
                val data = PageData<T>()
                data.list = if (rows.size() > 0) { //判断list内是否有对象
                    (gson.fromJson(rows, cls as Class<Array<T>>)).toMutableList()
                } else {
                    ArrayList()
                }
                // For a bare array the total is its length, so three items give a total of 3.
                data.total = rows.size()
                result = data

            } else if (type == RetrofitApi.TYPE_EXTRA) {
                // TYPE_EXTRA expects an object, so an array result is replaced by null.
                result = null
            }
        }
        onCallback(this)
    }
}
