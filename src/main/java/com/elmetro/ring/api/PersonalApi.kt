/*
 * Wraps the account and profile HTTP endpoints. Each function builds a URL from one of the
 * relative path strings through RetrofitApi and fills a string parameter map, which usually
 * includes the login token read from UserUtil when the call is made. It then sends the request and
 * turns the reply into either an event on the default EventBus or a callback to a listener the
 * caller supplies. An event carries the parsed data with RetrofitApi.successCode on success, or a
 * null or empty payload with the server's error code and message on failure. buildUser turns one
 * profile JSON into two User objects: the account owner and the bound user.
 */
package com.elmetro.ring.api

import android.text.TextUtils
import com.elmetro.ring.activity.main.event.BindMobileEvent
import com.elmetro.ring.activity.main.event.ChangeMobileEvent
import com.elmetro.ring.activity.main.event.CheckMobileEvent
import com.elmetro.ring.activity.main.event.DringUserInfoEvent
import com.elmetro.ring.activity.main.event.ExclusiveSpaceEvent
import com.elmetro.ring.activity.main.event.GetMainThemeCoverEvent
import com.elmetro.ring.activity.main.event.LoveToolEvent
import com.elmetro.ring.activity.main.event.ModifyMainThemeCoverEvent
import com.elmetro.ring.activity.main.event.ModifyPasswordEvent
import com.elmetro.ring.activity.main.event.ModifyPersonalInfoEvent
import com.elmetro.ring.activity.main.event.ModifyUserAvatarEvent
import com.elmetro.ring.activity.main.event.OrderNumInfoEvent
import com.elmetro.ring.activity.main.event.ResetPasswordEvent
import com.elmetro.ring.activity.main.event.ResetPwdVerifyCodeEvent
import com.elmetro.ring.activity.main.event.UserInfoEvent
import com.elmetro.ring.activity.main.event.VerifyCodeEvent
import com.elmetro.ring.model.Category
import com.elmetro.ring.model.CreationMessage
import com.elmetro.ring.model.Info
import com.elmetro.ring.model.RegCode
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.CallListener
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.Utils
import com.elmetro.ring.util.postEvent
import com.dratadex.drz.okhttp.GsonObject
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * Stateless singleton: besides the functions it holds only constant relative paths, so calls can
 * be made from anywhere in any order.
 */
object PersonalApi {

    val userInfoUrl = "user/userinfo/"

    fun getUserInfo() {
        // The profile request is the only one here, besides the avatar upload, that goes through
        // buildSignedUrl instead of buildUrl.
        val url = RetrofitApi.instance.buildSignedUrl(userInfoUrl, true)
        val map = hashMapOf(
            "type" to "2"
        )
        RetrofitApi.instance.postDataByUrl(url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                // The reply is cast to JsonObject, so any other payload type throws
                // ClassCastException here. A successful reply with null data posts no
                // UserInfoEvent at all.
                data?.let { jsonObject ->
                    val json = GsonObject(jsonObject as JsonObject)
                    buildUser(json) { user, bindUser ->
                        EventBus.getDefault().post(UserInfoEvent(user, bindUser, RetrofitApi.successCode, message))
                    }
                }
            }

            // On failure both users are null, so subscribers must check the code before reading
            // them.
            override fun onError(message: String?, errorCode: Int) {
                EventBus.getDefault().post(UserInfoEvent(null, null, errorCode, message))
            }
        })
    }

    /**
     * Runs synchronously and invokes the callback exactly once, on the calling thread, after both
     * objects are filled.
     */
    fun buildUser(jsonObject: GsonObject, call: (User, User) -> Unit) {
        val user = User().apply {
            userId = jsonObject.getAsString("id")
            email = jsonObject.getAsString("email")
            nickname = jsonObject.getAsString("nickname")
            realname = jsonObject.getAsString("realname")
            avatar = jsonObject.getAsString("avatar")
            // TextUtils.isEmpty covers both null and "" and maps them to unknownGender. Any other
            // value goes through Integer.valueOf, so "1" becomes 1 and a non-numeric string throws
            // NumberFormatException.
            gender = if (TextUtils.isEmpty(jsonObject.getAsString("gender"))) UserUtil.unknownGender
            else Integer.valueOf(jsonObject.getAsString("gender"))
            birth = jsonObject.getAsString("birth")
            mobile = jsonObject.getAsString("mobile")
            // loveSign is assigned only when the key has a value; otherwise it keeps the User
            // default.
            if (jsonObject.hasValue("sign")) {
                loveSign = jsonObject.getAsString("sign")
            }
            token = jsonObject.getAsString("token")
            // Status falls back to 0 only for the exact empty string; a null is not caught by this
            // check the way TextUtils.isEmpty catches it for gender.
            status = if (jsonObject.getAsString("status") == "") 0
            else Integer.valueOf(jsonObject.getAsString("status"))
            jpushAlias = jsonObject.getAsString("pushAlias")
            loveStatus = jsonObject.getAsString("loveStatus")
            loveStatusColor = jsonObject.getAsString("loveStatusColor")
            loveStatusValue = jsonObject.getAsString("loveStatusValue")
            followCount = jsonObject.getAsString("followCount")
            fansCount = jsonObject.getAsString("fansCount")
            isSuperDrz = jsonObject.getAsString("isSuperDrz")
            isProhibition = jsonObject.getAsString("is_said")

            // The pushTag array is flattened into one pipe-separated string. For example,
            // ["a","b","c"] becomes "a|b|c"; a missing or empty array leaves jpushTags as "".
            val array = jsonObject.getJsonArray("pushTag")
            val builder = StringBuilder()
            if (array != null) {
                // For size 0 the range 0..-1 is empty, so no element is read.
                for (i in 0..(array.size() - 1)) {
                    builder.append(array.get(i).asString)
                    // The separator is skipped after the last element, so the string never ends
                    // with "|".
                    if (i != array.size() - 1) {
                        builder.append("|")
                    }
                }
            }
            jpushTags = builder.toString()
        }
        // Only id, nickname, avatar and gender come from the bind_ keys; every other field of the
        // bound user keeps its User default.
        val bindUser = User().apply {
            userId = jsonObject.getAsString("bind_user_id")
            nickname = jsonObject.getAsString("bind_nickname")
            avatar = jsonObject.getAsString("bind_avatar")
            val bindGender = jsonObject.getAsString("bind_gender")
            // When Utils.isNullOrEmpty returns true, the bound user's gender is unknownGender.
            // Otherwise bind_gender is parsed as an integer.
            gender = if (Utils.isNullOrEmpty(bindGender)) UserUtil.unknownGender
            else Integer.valueOf(bindGender)
        }
        // The caller receives both users together; bindUser is built even when the bind_ keys are
        // absent.
        call(user, bindUser)
    }

    val dringUserInfoUrl = "user/getDringUserInfo/"

    /**
     * The action string is copied into the event on both success and failure, so a subscriber can
     * match the result to the request that caused it.
     */
    fun getDringUserInfo(userId: String, action: String) {
        val url = RetrofitApi.instance.buildUrl(dringUserInfoUrl)
        val map = hashMapOf(
            "userId" to userId,
            "logintoken" to UserUtil.userToken
        )

        // Parsing is delegated to RetrofitApi with User::class.java, and the success branch casts
        // data straight to User.
        RetrofitApi.instance.postDataByType(User::class.java, url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                data?.let { user ->
                    EventBus.getDefault().post(DringUserInfoEvent(user as User, action, RetrofitApi.successCode, message))
                }
            }

            override fun onError(message: String?, errorCode: Int) {
                EventBus.getDefault().post(DringUserInfoEvent(null, action, errorCode, message))
            }
        })
    }

    val userOrderCountUrl = "user/get/order/count/"

    /**
     * Fetches order counters with a GET and posts them as a positional list.
     */
    fun getUserOrderNumInfo() {
        val url = RetrofitApi.instance.buildUrl(userOrderCountUrl)
        val map = hashMapOf(
            "logintoken" to UserUtil.userToken
        )
        RetrofitApi.instance.getDataByUrl(url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                data?.let { jsonObject ->
                    val json = GsonObject(jsonObject as JsonObject)
                    val types = ArrayList<String>()
                    // let is called without a safe call, so each of the four values is added
                    // whatever it holds. The list always has four entries, in the order orderData,
                    // entities, comments, CustomerServiceOrder, and subscribers must index it in
                    // that order.
                    json.getAsString("orderData").let { types.add(it) }
                    json.getAsString("entities").let { types.add(it) }
                    json.getAsString("comments").let { types.add(it) }
                    json.getAsString("CustomerServiceOrder").let { types.add(it) }
                    EventBus.getDefault().post(OrderNumInfoEvent(types, RetrofitApi.successCode, message))
                }
            }

            override fun onError(message: String?, errorCode: Int) {
                EventBus.getDefault().post(OrderNumInfoEvent(null, errorCode, message))
            }
        })
    }

    val modifyPwdUrl = "user/modifyPwd/"

    /**
     * The three password values are also passed to buildUrl, in the same order as they appear in
     * the body. The current password travels under the key "resource".
     */
    fun modifyPassword(currPwd: String, newPwd: String, confirmPwd: String) {
        val url = RetrofitApi.instance.buildUrl(modifyPwdUrl, currPwd, newPwd, confirmPwd)
        val map = hashMapOf(
            "resource" to currPwd,
            "password" to newPwd,
            "confirm" to confirmPwd,
            "token" to UserUtil.userToken
        )
        RetrofitApi.instance.postDataByUrl(url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                // The reply data is ignored; only the code and message reach the event.
                EventBus.getDefault().post(ModifyPasswordEvent(RetrofitApi.successCode, message))
            }

            override fun onError(message: String?, errorCode: Int) {
                EventBus.getDefault().post(ModifyPasswordEvent(errorCode, message))
            }
        })
    }

    val sendFeedSmsUrl = "user/sendFeedSms/"

    fun getResetPwdVerifyCode(mobile: String) {
        // The mobile number is given both to buildUrl and to the body.
        val url = RetrofitApi.instance.buildUrl(sendFeedSmsUrl, mobile)
        val map = hashMapOf(
            "mobile" to mobile
        )
        // Only the outcome is reported; no code value from the reply is exposed.
        RetrofitApi.instance.postDataByUrl(url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                EventBus.getDefault().post(ResetPwdVerifyCodeEvent(RetrofitApi.successCode, message))
            }

            override fun onError(message: String?, errorCode: Int) {
                EventBus.getDefault().post(ResetPwdVerifyCodeEvent(errorCode, message))
            }
        })
    }

    val validateCodeUrl = "comm/validataCode/"

    /**
     * Checks a code against a mobile number and reports the server's is_pass string unchanged.
     */
    fun verifyCode(mobile: String, code: String) {
        val url = RetrofitApi.instance.buildUrl(validateCodeUrl, mobile)
        val map = hashMapOf(
            "mobile" to mobile,
            "code" to code
        )
        RetrofitApi.instance.postDataByUrl(url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                data?.let { jsonObject ->
                    val json = GsonObject(jsonObject as JsonObject)
                    // is_pass is passed through as a string without interpretation; on error it is
                    // null.
                    EventBus.getDefault().post(VerifyCodeEvent(json.getAsString("is_pass"), RetrofitApi.successCode, message))
                }
            }

            override fun onError(message: String?, errorCode: Int) {
                EventBus.getDefault().post(VerifyCodeEvent(null, errorCode, message))
            }
        })
    }

    val resetPwdUrl = "user/resetPwd/"

    /**
     * The mobile number is sent under the key "param". The code goes only into the body and is not
     * given to buildUrl.
     */
    fun resetPassword(mobile: String, newPwd: String, confirmPwd: String, code: String) {
        val url = RetrofitApi.instance.buildUrl(resetPwdUrl, mobile, newPwd, confirmPwd)
        val map = hashMapOf(
            "param" to mobile,
            "password" to newPwd,
            "confirm" to confirmPwd,
            "code" to code
        )
        RetrofitApi.instance.postDataByUrl(url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                EventBus.getDefault().post(ResetPasswordEvent(RetrofitApi.successCode, message))
            }

            override fun onError(message: String?, errorCode: Int) {
                EventBus.getDefault().post(ResetPasswordEvent(errorCode, message))
            }
        })
    }

    val modifyMobUrl = "user/modifyMob/"

    /**
     * type defaults to "0" and is sent as a string together with the login token.
     */
    fun changeMobile(mobile: String, password: String, code: String, type: String = "0") {
        val url = RetrofitApi.instance.buildUrl(modifyMobUrl, mobile)
        val map = hashMapOf(
            "mobile" to mobile,
            "password" to password,
            "code" to code,
            "type" to type,
            "logintoken" to UserUtil.userToken
        )
        RetrofitApi.instance.postDataByUrl(url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                EventBus.getDefault().post(ChangeMobileEvent(RetrofitApi.successCode, message))
            }

            override fun onError(message: String?, errorCode: Int) {
                EventBus.getDefault().post(ChangeMobileEvent(errorCode, message))
            }
        })
    }

    val modifyUrl = "user/modify/"

    fun modifyPersonalInfo(user: User) {
        // buildUrl receives email, nickname and mobile, the same values placed in the body below.
        val url = RetrofitApi.instance.buildUrl(modifyUrl, user.email, user.nickname, user.mobile)

        // gender is stringified through a template, so an Int 1 is sent as "1". love_status takes
        // loveStatusValue, not loveStatus.
        val map = hashMapOf(
            "email" to user.email,
            "nickname" to user.nickname,
            "realname" to user.realname,
            "mobile" to user.mobile,
            "gender" to "${user.gender}",
            "birth" to user.birth,
            "sign" to user.loveSign,
            "love_status" to user.loveStatusValue,
            "token" to UserUtil.userToken
        )

        RetrofitApi.instance.postDataByUrl(url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                EventBus.getDefault().post(ModifyPersonalInfoEvent(RetrofitApi.successCode, message))
            }

            override fun onError(message: String?, errorCode: Int) {
                EventBus.getDefault().post(ModifyPersonalInfoEvent(errorCode, message))
            }
        })
    }

    val avatarUrl = "user/avatar/"

    /**
     * Sends a multipart upload: a text part with the user id and an image part keyed by
     * buildContentDisposition for the "avatar" field.
     */
    fun modifyUserAvatar(filePath: String) {
        val url = RetrofitApi.instance.buildSignedUrl(avatarUrl, true)
        // The file is not checked for existence here; that is left to createImageBody and the
        // upload.
        val file = File(filePath)
        val map = HashMap<String, RequestBody>()
        map.put("customerID", RetrofitApi.instance.createTextBody(UserUtil.userId))
        map.put(RetrofitApi.instance.buildContentDisposition("avatar", file.name), RetrofitApi.instance.createImageBody(file))
        // An empty tag is passed, and the reply is handled in a lambda that compares status with
        // successCode itself.
        RetrofitApi.instance.postFile("", url, map, type = RetrofitApi.TYPE_POST, onCallback = { responseResult ->
            if (responseResult.status == RetrofitApi.successCode) {
                // The result is stringified with a template, so a null result becomes the literal
                // text "null" rather than null.
                EventBus.getDefault().post(ModifyUserAvatarEvent("${responseResult.result}"
                        , RetrofitApi.successCode, responseResult.message))
            } else {
                EventBus.getDefault().post(ModifyUserAvatarEvent(null, responseResult.status, responseResult.message))
            }
        })
    }

    val checkJewelryUrl = "user/check/jewelry/"

    /**
     * Asks the server for two flags and posts them as strings.
     */
    fun checkDiff() {
        val url = RetrofitApi.instance.buildUrl(checkJewelryUrl)
        val map = hashMapOf(
            "logintoken" to UserUtil.userToken,
            "userId" to UserUtil.userId

        )
        RetrofitApi.instance.postDataByUrl(url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                data?.let { jsonObject ->
                    val json = GsonObject(jsonObject as JsonObject)
                    // is_diff and is_unbind are forwarded unparsed; the server message is not put
                    // into this event.
                    EventBus.getDefault().post(ExclusiveSpaceEvent(json.getAsString("is_diff"), json.getAsString("is_unbind"), RetrofitApi.successCode))
                }
            }

            override fun onError(message: String?, errorCode: Int) {
                // On error both flags are "", and only the error code tells subscribers why.
                EventBus.getDefault().post(ExclusiveSpaceEvent("", "", errorCode))
            }
        })
    }

    val changeBgImgUrl = "love/change/bgImg/"
    val loadBgImgUrl = "love/get/bgImg/"
    val changeBgImgPresetUrl = "love/change/bgImg/with/preset/"

    // 设置主题图片
    fun setPresetMainThemePic(bgId: String, listener: CallbackListener) {
        // Selects a preset background by id with a GET. The raw reply goes straight to the
        // caller's listener, with no parsing and no event.
        val url = RetrofitApi.instance.buildUrl(changeBgImgPresetUrl)
        val map = hashMapOf(
            "logintoken" to UserUtil.userToken,
            "preset_bg_id" to bgId
        )
        RetrofitApi.instance.getDataByUrl(url, map, listener)
    }

    /**
     * Uploads a local image as the new cover, with the login token sent as a text part beside the
     * file part.
     */
    fun modifyMainThemePic(filePath: String) {
        val url = RetrofitApi.instance.buildUrl(changeBgImgUrl)
        val file = File(filePath)
        val map = HashMap<String, RequestBody>()
        map.put("logintoken", RetrofitApi.instance.createTextBody(UserUtil.userToken))
        map.put(RetrofitApi.instance.buildContentDisposition("cover_file", file.name), RetrofitApi.instance.createImageBody(file))
        RetrofitApi.instance.uploadFile(url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                // The success event carries the local filePath, not anything from the reply, so
                // subscribers can show the file already on the device.
                EventBus.getDefault().post(ModifyMainThemeCoverEvent(filePath, RetrofitApi.successCode, message))
            }

            override fun onError(message: String?, errorCode: Int) {
                // On failure the path is "", alongside the error code and message.
                EventBus.getDefault().post(ModifyMainThemeCoverEvent("", errorCode, message))
            }
        })
    }

    /**
     * Loads the current cover; the success event holds only the url field from the reply.
     */
    fun getMainThemePic() {
        val url = RetrofitApi.instance.buildUrl(loadBgImgUrl)
        val map = hashMapOf(
            "logintoken" to UserUtil.userToken
        )
        RetrofitApi.instance.getDataByUrl(url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                data?.let { jsonObject ->
                    val json = GsonObject(jsonObject as JsonObject)
                    // The single-argument constructor is used here, unlike the error branch, which
                    // also passes code and message.
                    EventBus.getDefault().post(GetMainThemeCoverEvent(json.getAsString("url")))
                }
            }

            override fun onError(message: String?, errorCode: Int) {
                EventBus.getDefault().post(GetMainThemeCoverEvent("", errorCode, message))
            }
        })
    }

    val butlerRankUrl = "user/butler/rank/"

    /**
     * Uses the CallListener style: the response object is modified in place and always handed to
     * the listener, whether or not the request succeeded.
     */
    fun getLoveStewardLevel(tag: String, userId: String, listener: CallListener) {
        val url = RetrofitApi.instance.buildUrl(butlerRankUrl)
        val map = hashMapOf("user_id" to userId)
        // The result is rewritten only when the call succeeded and a result is present; otherwise
        // the listener gets the response unchanged.
        RetrofitApi.instance.postData(tag, url, map, { response ->
            if (response.isSuccess && response.hasResult()) {
                val json = GsonObject(response.result as JsonObject)
                // The user's current level: love_steward_level becomes infoId and love_steward
                // becomes infoTitle.
                val levels = Info().apply {
                    infoId = json.getAsString("love_steward_level")
                    infoTitle = json.getAsString("love_steward")
                }
                val levelList = ArrayList<Info>()
                // Each array element is mapped into an Info: id to infoId, love_steward to
                // infoTitle, talent_level_name to type and best_answer_num to intro.
                val array = json.getJsonArray("love_steward_levels")
                (0 until array.size()).forEach {
                    val jsonObj = GsonObject(array[it].asJsonObject)
                    val level = Info().apply {
                        infoId = jsonObj.getAsString("id")
                        infoTitle = jsonObj.getAsString("love_steward")
                        type = jsonObj.getAsString("talent_level_name")
                        intro = jsonObj.getAsString("best_answer_num")
                    }
                    levelList.add(level)
                }
                // The result becomes a two-element array, so callers must read index 0 as Info and
                // index 1 as ArrayList<Info>.
                response.result = arrayOf(levels, levelList)
            }

            // The listener is called in both cases, so it must check the response status before
            // casting the result.
            listener.onResult(response)
        })
    }

    val listTotalUrl = "user/list/total/"

    /**
     * Converts the counter JSON into a CreationMessage before passing it on; errors are forwarded
     * unchanged.
     */
    fun getUserCreationNum(userId: String, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(listTotalUrl)
        val map = hashMapOf(
            "userId" to userId,
            "logintoken" to UserUtil.userToken
        )
        RetrofitApi.instance.postDataByUrl(url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                // A successful reply with null data calls neither onSuccess nor onError on the
                // caller's listener.
                data?.let { jsonObject ->
                    val json = GsonObject(jsonObject as JsonObject)
                    val creationMessage = CreationMessage().apply {
                        questionNum = json.getAsString("quest_num")
                        answerNum = json.getAsString("answer_num")
                        postNum = json.getAsString("post_num")
                        activeNum = json.getAsString("active_num")
                        followNum = json.getAsString("follow_num")
                        topicContentNum = json.getAsString("topic_content_num")
                        specialColumnNum = json.getAsString("special_column_num")
                        // The two unread flags are copied as raw strings, in the same way as the
                        // counters.
                        unreadMessage = json.getAsString("is_message")
                        unreadColumnMessage = json.getAsString("is_special_column")
                    }

                    listener.onSuccess(creationMessage, message)
                }
            }

            override fun onError(message: String?, errorCode: Int) {
                listener.onError(message, errorCode)
            }
        })
    }

    val loveTogetherUrl = "together/love/"
    val loveToolUrl = "shequ/getLoveTool/"

    // 获取爱情工具列表
    fun getLoveToolList(currentPage: Int, pageNum: Int) {
        // currentPage and pageNum are sent as strings under "page" and "page_num", together with
        // the login token.
        val url = RetrofitApi.instance.buildUrl(loveToolUrl)
        val map = hashMapOf(
            "page" to "$currentPage",
            "page_num" to "$pageNum",
            "logintoken" to UserUtil.userToken
        )
        // RetrofitApi receives Array<Category> and typeList to parse the reply into page data. The
        // tag is empty.
        RetrofitApi.instance.requestData("", url, map, { response ->
            val pageData = response.pageData
            // The lambda does not check any status, so a LoveToolEvent is posted for every
            // response. listOrEmpty is cast to MutableList<Category>, and totalCount is passed
            // along with it.
            EventBus.getDefault().post(LoveToolEvent(pageData.listOrEmpty as MutableList<Category>, pageData.totalCount))
        }, Array<Category>::class.java, RetrofitApi.typeList)
    }

    val isBindMobileUrl = "user/is/bind/mobile/"

    /**
     * Checks a mobile number and code for a given type. The type is sent as a string and echoed
     * back in the event so subscribers can tell requests apart.
     */
    fun checkMobile(mobile: String, code: String, type: Int) {
        val url = RetrofitApi.instance.buildUrl(isBindMobileUrl)
        val map = hashMapOf(
            "code" to code,
            "mobile" to mobile,
            "type" to "$type",
            "logintoken" to UserUtil.userToken
        )
        RetrofitApi.instance.postDataByUrl(url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                // data is cast to JsonObject without a null check, then re-parsed by Gson through
                // its JSON text into RegCode.
                val json = data as JsonObject
                // This local code shadows the String parameter code, so from here on code refers
                // to the RegCode.
                val code = Gson().fromJson<RegCode>(json.toString(), RegCode::class.java)
                postEvent(this, CheckMobileEvent(RetrofitApi.successCode, message, code, type))
            }

            override fun onError(message: String?, errorCode: Int) {
                // On error the RegCode is null, while the type is still echoed.
                postEvent(this, CheckMobileEvent(errorCode, message, null, type))
            }
        })
    }

    val bindMobileUrl = "user/bindMobile/"

    /**
     * Binds a mobile number with a password and code; the number is also given to buildUrl.
     */
    fun bindMobile(mobile: String, password: String, code: String) {
        val url = RetrofitApi.instance.buildUrl(bindMobileUrl, mobile)
        val map = hashMapOf(
            "mobile" to mobile,
            "password" to password,
            "code" to code,
            "logintoken" to UserUtil.userToken
        )
        RetrofitApi.instance.postDataByUrl(url, map, object : CallbackListener {
            override fun onSuccess(data: Any?, message: String?) {
                // Only the status and message are reported; the reply data is not read.
                postEvent(this, BindMobileEvent(RetrofitApi.successCode, message))
            }

            override fun onError(message: String?, errorCode: Int) {
                postEvent(this, BindMobileEvent(errorCode, message))
            }
        })
    }
}
