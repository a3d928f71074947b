/*
 * Wraps the sign-related HTTP endpoints. Each function builds an endpoint URL from a relative path
 * with RetrofitApi.instance.buildUrl and fills a string map of request parameters, usually
 * including the login token from UserUtil. It then issues a GET or POST through RetrofitApi.
 * Results reach callers in two ways: the list and detail loaders post an event through postEvent
 * that carries the caller's action string and ids, while the other functions hand the response to
 * a CallbackListener or CallListener. Several callbacks reshape the raw response first, turning a
 * JsonObject into a SignDay list, a two-element string array or a Region list. The only mutable
 * shared state is regionBaseUrl, which the region lookup reads at call time.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.sign.util.SignCardMsgListEvent
import com.elmetro.ring.activity.sign.util.SignDayListEvent
import com.elmetro.ring.activity.sign.util.SignDetailEvent
import com.elmetro.ring.activity.sign.util.SignFriendEvent
import com.elmetro.ring.model.Region
import com.elmetro.ring.model.SignCardBean
import com.elmetro.ring.model.SignCardItem
import com.elmetro.ring.model.SignDay
import com.elmetro.ring.model.SignFriend
import com.elmetro.ring.model.SignPrize
import com.elmetro.ring.model.SignSetting
import com.elmetro.ring.okhttp.CallListener
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.MyHashMap
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.postEvent
import com.dratadex.drz.okhttp.GsonObject
import com.google.gson.JsonObject

/**
 * Holds no state apart from regionBaseUrl; every function returns Unit and delivers its outcome
 * only through an event or a listener, so callers must not expect a result on return.
 */
object SignApi {
    //省市区数据的服务地址
    var regionBaseUrl = "https://appshop.example/app/"

    /**活动相关*/
    private val infoListPath = "daka/info/list/"
    private val friendsListPath = "daka/friends/list/"
    private val userInfoPath = "daka/user/info/"
    private val totalPath = "daka/total/"
    private val isPraisePath = "daka/is/praise/"
    private val remindPath = "daka/remind/daka/"
    private val everyDayPath = "daka/every/day/daka/"
    private val createCardPath = "daka/create/card/"

    /**个人设置*/
    private val setUpInfoPath = "daka/set/up/info/"
    private val setUpPath = "daka/set/up/"

    /**奖品相关*/
    private val prizePath = "daka/prize/"
    private val receivePrizePath = "daka/receive/prize/"
    private val readMessagePath = "daka/read/message/"

    /**获取相关心情动态列表事件*/
    fun loadSignCardMsgList(pageIndex: Int, pageNum: Int, action: String) {
        // pageIndex and pageNum go out as the page and page_num parameters, and the same pageIndex
        // and action are copied into SignCardMsgListEvent so a subscriber can tell which request
        // and page a result answers.
        val url = RetrofitApi.instance.buildUrl(infoListPath)
        val map = hashMapOf<String, String>()
        map["page"] = pageIndex.toString()
        map["page_num"] = pageNum.toString()
        map["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.getData("", url, map, { responseResult ->
            val result = responseResult.pageData
            // The unchecked cast relies on the Array<SignCardItem> class and TYPE_LIST passed
            // below describing the same element type, so keep the cast and those arguments in
            // step.
            postEvent(this, SignCardMsgListEvent(
                result.listOrEmpty as MutableList<SignCardItem>, result.totalCount, action, pageIndex))
        }, Array<SignCardItem>::class.java, RetrofitApi.TYPE_LIST)
    }

    /**获取日历列表*/
    fun loadSignDayList(action: String, mode: String, userId: String) {
        // Unlike the other list loaders, this one uses getDataByUrl with a CallbackListener and
        // parses the raw JsonObject itself instead of handing RetrofitApi a model class.
        val url = RetrofitApi.instance.buildUrl(totalPath)
        val map = hashMapOf<String, String>()
        map["logintoken"] = UserUtil.getUserToken()
        map["type"] = mode
        map["user_id"] = userId
        // day is always sent as the fixed string "2", whatever the caller passes.
        map["day"] = "2"
        RetrofitApi.instance.getDataByUrl("", url, map, object : CallbackListener {
            override fun onSuccess(result: Any?, tips: String?) {
                // No event is posted when result is null or when the request fails, because
                // onError below is empty, so subscribers waiting on this action get nothing in
                // those cases.
                result?.let { it ->
                    val json = it as JsonObject
                    val gson = GsonObject(json)
                    // total is read as a string and converted with toInt only when posting, so a
                    // non-numeric value throws NumberFormatException inside this callback.
                    val total = gson.getString("total")
                    val array = gson.getJsonArray("list")
                    val list = mutableListOf<SignDay>()
                    var obj: GsonObject?
                    for (i in 0 until array.size()) {
                        // Each list element must be a JSON object holding date and time, because
                        // any other kind makes asJsonObject throw; an empty list yields an empty
                        // SignDay list.
                        obj = GsonObject(array[i].asJsonObject)
                        val day = SignDay()
                        day.date = obj.getString("date")
                        day.time = obj.getString("time")
                        list.add(day)
                    }
                    val moodType = gson.getString("type")
                    // The server's type field goes out as moodType next to the requested userId,
                    // so the event carries what the server returned rather than the mode argument.
                    postEvent(this, SignDayListEvent(list,
                        total.toInt(), action, moodType, userId))
                }
            }

            override fun onError(tips: String?, status: Int) {}

        })
    }

    /**获取打卡好友*/
    fun loadSignFriendList(action: String, mode: String, userId: String, pageIndex: Int, pageSize: Int) {
        // Here the page size is sent as page_size rather than page_num, and userId is echoed into
        // SignFriendEvent so results for different users can be told apart.
        val url = RetrofitApi.instance.buildUrl(friendsListPath)
        val map = hashMapOf<String, String>()
        map["logintoken"] = UserUtil.getUserToken()
        map["user_id"] = userId
        map["type"] = mode
        map["page"] = pageIndex.toString()
        map["page_size"] = pageSize.toString()
        RetrofitApi.instance.getData("", url, map, { responseResult ->
            val result = responseResult.pageData
            postEvent(this, SignFriendEvent(
                result.listOrEmpty as MutableList<SignFriend>, result.totalCount, action, userId))
        }, Array<SignFriend>::class.java, RetrofitApi.TYPE_LIST)
    }

    /**获取用户打卡明细*/
    fun loadSignCardDetail(action: String, userId: String) {
        val url = RetrofitApi.instance.buildUrl(userInfoPath)
        val map = hashMapOf<String, String>()
        map["logintoken"] = UserUtil.getUserToken()
        map["user_id"] = userId
        // result may be null and is passed on as a nullable SignCardBean, so SignDetailEvent
        // subscribers must handle a missing detail.
        RetrofitApi.instance.getData("", url, map, { responseResult ->
            postEvent(this, SignDetailEvent(
                responseResult.result as SignCardBean?, action, userId))
        }, SignCardBean::class.java, RetrofitApi.TYPE_EXTRA)
    }

    /**检测是否点赞*/
    fun checkPraise(id: String, userId: String, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(isPraisePath)
        // type is always "1"; the chained put calls build the parameters and .map takes the
        // finished map.
        val map = MyHashMap().put("id", id).put("user_id", userId).put("type", "1")
                .put("logintoken", UserUtil.getUserToken()).map
        // The caller's listener goes straight to postDataByUrlWithoutTag, so no parsing happens
        // here for checkPraise or remindDaka.
        RetrofitApi.instance.postDataByUrlWithoutTag(url, map, listener)
    }

    /**提醒用户打卡*/
    fun remindDaka(name: String, userId: String, type: String, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(remindPath)
        val map = MyHashMap().put("nickname", name).put("user_id", userId)
                .put("daka_type", type).put("logintoken", UserUtil.getUserToken()).map
        RetrofitApi.instance.postDataByUrlWithoutTag(url, map, listener)
    }

    /**用户签到*/
    fun signMyName(name: String, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(everyDayPath)
        // resource is always sent as "3".
        val map = MyHashMap().put("nickname", name).put("resource", "3")
                .put("logintoken", UserUtil.getUserToken()).map
        RetrofitApi.instance.postData("", url, map, { responseResult ->
            if (responseResult.isSuccess)
                listener.onSuccess(responseResult.pageData.listOrEmpty, responseResult.message)
            else listener.onError(responseResult.message, responseResult.status)
        }, Array<SignCardItem>::class.java, RetrofitApi.TYPE_LIST)
    }

    /**创建相关心情动态*/
    fun createSignCard(id: String, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(createCardPath)
        val map = hashMapOf<String, String>()
        map["id"] = id
        map["logintoken"] = UserUtil.getUserToken()
        // postDataByType is given SignCardItem as the expected result type and receives the
        // listener directly.
        RetrofitApi.instance.postDataByType(SignCardItem::class.java, url, map, listener)
    }

    /**查看未读消息数*/
    fun loadSignUnreadMsg(tag: String, listener: CallListener) {
        val url = RetrofitApi.instance.buildUrl(readMessagePath)
        val map = hashMapOf<String, String>()
        map["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.getData(tag, url, map, { responseResult ->
            var result = responseResult.result?.let {
                val json = it as JsonObject
                val num = json.get("num").asString
                val isSign = json.get("is_daka").asString
                arrayOf(num, isSign)
            }
            // A null result leaves responseResult untouched, and the listener is called in both
            // cases.
            result?.let { responseResult.result = result }
            listener.onResult(responseResult)
        })
    }

    /**获取个人信息*/
    fun loadSignSetting(tag: String, listener: CallListener) {
        val url = RetrofitApi.instance.buildUrl(setUpInfoPath)
        val map = hashMapOf<String, String>()
        map["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.getData(tag, url, map, { responseResult ->
            listener.onResult(responseResult)
        }, SignSetting::class.java, RetrofitApi.TYPE_EXTRA)
    }

    /**更改个人信息*/
    fun updateSignSetting(tag: String, signSetting: SignSetting, listener: CallListener) {
        val url = RetrofitApi.instance.buildUrl(setUpPath)
        val map = hashMapOf<String, String>()
        // SignSetting.gender is sent under the key sex, while the other fields go under snake_case
        // versions of their names.
        map["emotion_state"] = signSetting.emotionState
        map["love_nickname"] = signSetting.loveNickname
        map["long_term_love"] = signSetting.longTermLove
        map["next_meet_time"] = signSetting.nextMeetTime
        map["sex"] = signSetting.gender
        map["birthday"] = signSetting.birthday
        map["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postData(tag, url, map, { responseResult ->
            listener.onResult(responseResult)
        })
    }

    /**获取奖品*/
    fun loadSignPrizePic(tag: String, type: String, listener: CallListener) {
        val url = RetrofitApi.instance.buildUrl(prizePath)
        val map = hashMapOf<String, String>()
        // Only type is sent here; unlike most requests in this object, no logintoken is added.
        map["type"] = type
        RetrofitApi.instance.getData(tag, url, map, { responseResult ->
            listener.onResult(responseResult)
        }, SignPrize::class.java, RetrofitApi.TYPE_EXTRA)
    }

    /**领取奖品*/
    fun receiveSignPrize(tag: String, signPrize: SignPrize, listener: CallListener) {
        val url = RetrofitApi.instance.buildUrl(receivePrizePath)
        val map = hashMapOf<String, String>()
        map["id"] = signPrize.id
        map["consignee"] = signPrize.consignee
        map["telephone"] = signPrize.telephone
        map["province"] = signPrize.province
        map["city"] = signPrize.city
        map["county"] = signPrize.county
        map["address"] = signPrize.address
        map["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postData(tag, url, map, { responseResult ->
            listener.onResult(responseResult)
        })
    }

    /**请求地区列表*/
    fun loadRegionsInfo(tag: String, parentId: String, listener: CallListener) {
        // The path returned by buildUrl is appended to regionBaseUrl and sent through
        // getDataByFullUrl, so reassigning regionBaseUrl redirects every later region lookup.
        val url = RetrofitApi.instance.buildUrl("list/all/pct/")
        val map = hashMapOf<String, String>()
        map["parent_id"] = parentId
        RetrofitApi.instance.getDataByFullUrl(tag, regionBaseUrl + url, map, { responseResult ->
            if (responseResult.isSuccess && responseResult.hasResult()) {
                responseResult.result?.let {
                    val json = it as JsonObject
                    val jsonList = json.getAsJsonArray("pcd")
                    val regionList: MutableList<Region> = if (jsonList.size() > 0) {
                        val gson = RetrofitApi.instance.createGson()
                        val array = gson.fromJson(jsonList, Array<Region>::class.java)
                        array.toMutableList()
                    } else mutableListOf()
                    responseResult.result = regionList
                }
            }
            listener.onResult(responseResult)
        })
    }
}
