/*
 * Wraps the server endpoints behind the settings screens: location updates, account
 * deregistration, feedback, third-party account binding, system messages, version checks, city
 * name and the banner. Each method builds a URL from one of the relative path constants through
 * RetrofitApi.instance, fills a string map of form fields, usually adding UserUtil.userToken, and
 * sends it. Results reach callers in one of two ways: some methods hand them to a caller-supplied
 * CallbackListener, while others post an event so subscribers receive the status code and message.
 * The object holds no mutable state, and the token is read from UserUtil each time a request is
 * built.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.main.event.BindThirdPlatformEvent
import com.elmetro.ring.activity.main.event.CheckUpgradeEvent
import com.elmetro.ring.activity.main.event.FeedbackEvent
import com.elmetro.ring.activity.main.event.GetThirdPlatformBindInfoEvent
import com.elmetro.ring.activity.main.event.UnBindThirdPlatformEvent
import com.elmetro.ring.activity.main.event.UnBindUserEvent
import com.elmetro.ring.model.AdModel
import com.elmetro.ring.model.Info
import com.elmetro.ring.model.ThirdPLBindInfo
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.postEvent
import com.dratadex.drz.okhttp.GsonObject
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.greenrobot.eventbus.EventBus

object SettingApi {

    /**
     * Relative endpoint paths handed to buildUrl or buildSignedUrl, so editing one of these values
     * changes the endpoint that its method calls.
     */
    val positionPath = "user/position/"
    val feedbackPath = "user/feedback2/"
    val unBindPath = "user/unBind/"
    val getBindOtherPath = "user/news/getBindOther/"
    val bindOtherPath = "user/bindOther/"
    val unBindOtherPath = "user/unBindOther/"
    val sysMessagePath = "user/sysmssage/"
    val delSysMessagePath = "user/delSysmssage/"
    val versionPath = "user/version/"
    val modifyCityNamePath = "user/modify/cityName/"
    val bingPath = "apiBing/"
    val bannerPath = "shequ/index/banner/"

    /**
     * 更新位置信息
     */
    fun updatePosition(longitude: String, latitude: String, addressName: String, adcode: String, listener: CallbackListener) {
        // Coordinates, address and adcode go into buildSignedUrl alongside the path and are also
        // sent again as body fields below.
        val url = RetrofitApi.instance.buildSignedUrl(positionPath, true, longitude, latitude, addressName, adcode)
        val params: MutableMap<String, String> = HashMap()
        params["longitude"] = longitude
        params["latitude"] = latitude
        // The body keys differ from the parameter names: addressName is sent as "position" and
        // adcode as "citycode".
        params["position"] = addressName
        params["citycode"] = adcode
        RetrofitApi.instance.postDataByUrl(url, params, listener)
    }

    /**
     * 注销用户
     */
    fun unBindUser() {
        // A signed URL with no extra values, unlike updatePosition, which passes four.
        val url = RetrofitApi.instance.buildSignedUrl(unBindPath, true)
        val params: MutableMap<String, String> = HashMap()
        // The user id is sent under the key "mobile".
        params["mobile"] = UserUtil.userId
        params["logintoken"] = UserUtil.userToken
        RetrofitApi.instance.postDataByUrl(url, params, object : CallbackListener {
            override fun onSuccess(data: Any?, msg: String?) {
                // Success reports RetrofitApi.SUCCESS_CODE instead of a server code, so
                // subscribers tell the two outcomes apart only by the code in UnBindUserEvent.
                EventBus.getDefault().post(UnBindUserEvent(RetrofitApi.SUCCESS_CODE, msg))
            }

            override fun onError(msg: String?, code: Int) {
                EventBus.getDefault().post(UnBindUserEvent(code, msg))
            }
        })
    }

    /**
     * 用户反馈
     */
    fun feedback(content: String, questType: String, mobile: String) {
        val url = RetrofitApi.instance.buildUrl(feedbackPath)
        val params: MutableMap<String, String> = HashMap()
        // Every feedback request is sent with type "3", and the mobile value comes from the
        // caller, not from UserUtil.
        params["type"] = "3"
        params["content"] = content
        params["quest_type"] = questType
        params["mobile"] = mobile
        params["logintoken"] = UserUtil.userToken
        // Only a success lambda is passed; it reads status and message from the response, and
        // FeedbackEvent carries the server's own status.
        RetrofitApi.instance.postData("", url, params, { data ->
            EventBus.getDefault().post(FeedbackEvent(data.status, data.message))
        })
    }

    /**
     * 获取第三方平台绑定信息
     */
    fun getThirdPlatformBindInfo(type: String) {
        val url = RetrofitApi.instance.buildUrl(getBindOtherPath)
        val params: MutableMap<String, String> = HashMap()
        params["type"] = type
        params["logintoken"] = UserUtil.userToken
        RetrofitApi.instance.getDataByUrl(url, params, object : CallbackListener {
            override fun onSuccess(data: Any?, msg: String?) {
                // When data is null, an empty list is posted with the success code.
                if (data != null) {
                    // The payload must be a JSON array of objects; any other shape makes this cast
                    // or asJsonObject throw inside the callback.
                    val optionsList = data as JsonArray
                    val list = ArrayList<ThirdPLBindInfo>()
                    for (i in 0 until optionsList.size()) {
                        val obj = optionsList[i].asJsonObject
                        val objData = GsonObject(obj)
                        val info = ThirdPLBindInfo()
                        // Fields are copied as strings: nickname becomes infoTitle, is_bind
                        // becomes bindState, and content becomes conent.
                        info.infoTitle = objData.getAsString("nickname")
                        info.bindState = objData.getAsString("is_bind")
                        info.conent = objData.getAsString("content")
                        list.add(info)
                    }
                    EventBus.getDefault().post(GetThirdPlatformBindInfoEvent(list, RetrofitApi.SUCCESS_CODE, msg))
                } else {
                    EventBus.getDefault().post(GetThirdPlatformBindInfoEvent(ArrayList(), RetrofitApi.SUCCESS_CODE, msg))
                }
            }

            override fun onError(msg: String?, code: Int) {
                // The error path posts a null list, while success with no data posts an empty
                // list, so subscribers can tell failure from "nothing bound".
                EventBus.getDefault().post(GetThirdPlatformBindInfoEvent(null, code, msg))
            }
        })
    }

    fun bindThirdPlatform(openId: String, isBind: String, type: String, nickname: String, gender: String, avatar: String) {
        // openId is passed into buildUrl and is also sent in the body as "open_id".
        val url = RetrofitApi.instance.buildUrl(bindOtherPath, openId)
        val params: MutableMap<String, String> = HashMap()
        params["is_bind"] = isBind
        params["type"] = type
        params["open_id"] = openId
        params["nickname"] = nickname
        params["gender"] = gender
        params["avatar"] = avatar
        params["logintoken"] = UserUtil.userToken
        // The platform type is put into BindThirdPlatformEvent so the subscriber knows which
        // platform the result refers to.
        RetrofitApi.instance.postData("", url, params, { data ->
            EventBus.getDefault().post(BindThirdPlatformEvent(type, data.status, data.message))
        })
    }

    fun unbindThirdPlatform(type: String) {
        val url = RetrofitApi.instance.buildUrl(unBindOtherPath)
        val params: MutableMap<String, String> = HashMap()
        params["type"] = type
        params["logintoken"] = UserUtil.userToken
        RetrofitApi.instance.postData("", url, params, { data ->
            EventBus.getDefault().post(UnBindThirdPlatformEvent(type, data.status, data.message))
        })
    }

    fun getAppMessageInfo(page: Int, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(sysMessagePath)
        val params: MutableMap<String, String> = HashMap()
        params["page"] = page.toString()
        // The page size is fixed at 10 per request; only the page number comes from the caller.
        params["page_num"] =  10.toString()
        params["logintoken"] = UserUtil.userToken
        RetrofitApi.instance.getDataByUrl(url, params, object : CallbackListener {
            override fun onSuccess(data: Any?, msg: String?) {
                if (data != null) {
                    // The response must be an object holding "total" and a "list" array.
                    val objData = GsonObject(data as JsonObject)
                    val total = objData.getAsString("total")
                    val optionsList = objData.getJsonArray("list")
                    val list = ArrayList<Info>()
                    for (i in 0 until optionsList.size()) {
                        val obj = optionsList[i].asJsonObject
                        val itemData = GsonObject(obj)
                        val info = Info()
                        info.infoTitle = itemData.getAsString("name")
                        info.logo = itemData.getAsString("logo")
                        info.cover = itemData.getAsString("cover")
                        info.intro = itemData.getAsString("intro")
                        info.time = itemData.getAsString("time")
                        // Both id and time are kept, but deleteAppMessage identifies a message by
                        // its created_time, not by its id.
                        info.infoId = itemData.getAsString("id")
                        info.url = itemData.getAsString("url")
                        list.add(info)
                    }
                    // The total count travels in the msg slot of onSuccess, so callers read it
                    // from the second argument. With null data they get an empty list and "0".
                    listener.onSuccess(list, total)
                } else {
                    listener.onSuccess(ArrayList<Info>(), "0")
                }
            }

            override fun onError(msg: String?, code: Int) {
                // Errors are passed on to the caller's listener unchanged.
                listener.onError(msg, code)
            }
        })
    }

    fun deleteAppMessage(infoTime: String, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(delSysMessagePath)
        val params: MutableMap<String, String> = HashMap()
        params["created_time"] = infoTime
        params["logintoken"] = UserUtil.userToken
        RetrofitApi.instance.postDataByUrl(url, params, listener)
    }

    /**
     * The action argument is copied unchanged into every CheckUpgradeEvent, whether the request
     * succeeds or fails, so subscribers can match the reply to its trigger.
     */
    fun checkNewVersion(currVersion: String, action: String) {
        val url = RetrofitApi.instance.buildUrl(versionPath)
        val params: MutableMap<String, String> = HashMap()
        params["version"] = currVersion
        RetrofitApi.instance.getDataByUrl(url, params, object : CallbackListener {
            override fun onSuccess(data: Any?, msg: String?) {
                if (data != null) {
                    val objData = GsonObject(data as JsonObject)
                    val info = Info()
                    // The version string is stored in infoTitle, its notes in intro, and the
                    // download link in url.
                    info.infoTitle = objData.getAsString("new_version")
                    info.intro = objData.getAsString("new_version_intro")
                    info.url = objData.getAsString("new_download_url")
                    EventBus.getDefault().post(CheckUpgradeEvent(info, action, RetrofitApi.SUCCESS_CODE, msg))
                } else {
                    // A null info with the success code means the server answered but returned no
                    // data.
                    EventBus.getDefault().post(CheckUpgradeEvent(null, action, RetrofitApi.SUCCESS_CODE, msg))
                }
            }

            override fun onError(msg: String?, code: Int) {
                EventBus.getDefault().post(CheckUpgradeEvent(null, action, code, msg))
            }
        })
    }

    fun modifyCityName(addressName: String, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(modifyCityNamePath)
        val params: MutableMap<String, String> = HashMap()
        // The city name is sent under the camel-case key "cityName".
        params["cityName"] = addressName
        params["logintoken"] = UserUtil.userToken
        RetrofitApi.instance.postDataByUrl(url, params, listener)
    }
    /**
     * The banner request sends an empty body with no token, and postDataByType converts the
     * response to AdModel.
     */
    fun getBanner(listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(bannerPath)
        val params: MutableMap<String, String> = HashMap()
        RetrofitApi.instance.postDataByType(AdModel::class.java, url, params, listener)
    }

    /**
     * Binds through bingPath with the keys "openid", "name" and "loginToken" (capital T) instead
     * of bindThirdPlatform's fields. It posts the same BindThirdPlatformEvent through the
     * postEvent helper, so one subscriber handles both bind paths.
     */
    fun newBindThirdPlatform(openId: String, type: String, nickname: String) {
        val url = RetrofitApi.instance.buildUrl(bingPath)
        val params: MutableMap<String, String> = HashMap()
        params["type"] = type
        params["openid"] = openId
        params["name"] = nickname
        params["loginToken"] = UserUtil.userToken
        RetrofitApi.instance.postData("", url, params, { data ->
            postEvent(BindThirdPlatformEvent(type, data.status, data.message))
        })
    }
}
