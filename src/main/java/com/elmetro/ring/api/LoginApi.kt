/*
 * Wraps the account endpoints (password login, third-party login, verification and invitation
 * codes, registration, binding, SMS, logout and two calls that send TIMUtil.sdkAppID) as one-shot
 * POSTs through RetrofitApi.instance. Each method fills a string map of form fields, gets a URL
 * from buildUrl or buildSignedUrl using one of the relative path constants, and returns at once,
 * so results arrive later in a callback. Most methods turn that callback into an EventBus event.
 * On success the event holds the parsed payload and RetrofitApi.successCode; on failure it holds a
 * null payload with the server's code and error text. Screens therefore subscribe to those event
 * types instead of reading a return value, while sendSms, getUserSig and importUser pass the
 * caller's own CallbackListener straight through. The object keeps no mutable state, so calls may
 * come in any order; logout, getUserSig and importUser read the current user from UserUtil at call
 * time.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.main.event.BindUserEvent
import com.elmetro.ring.activity.main.event.InvitationCodeEvent
import com.elmetro.ring.activity.main.event.LoginAccountEvent
import com.elmetro.ring.activity.main.event.LoginByThirdPlatformEvent
import com.elmetro.ring.activity.main.event.LogoutAccountEvent
import com.elmetro.ring.activity.main.event.RegisterEvent
import com.elmetro.ring.activity.main.event.RegisterVerifyCodeEvent
import com.elmetro.ring.model.RegCode
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.postEvent
import com.dratadex.drz.okhttp.GsonObject
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.qcloud.timchat.utils.TIMUtil
import org.greenrobot.eventbus.EventBus

object LoginApi {

    val tag = "LoginApi"

    /**
     * Relative endpoint paths, each ending in a slash; every method passes one as the first
     * argument to buildUrl or buildSignedUrl rather than holding a full address.
     */
    val loginPath = "user/login/"
    val otherLoginPath = "user/otherLogin/"
    val registerPath = "user/register/"
    val regSmsPath = "user/sendRegSms/"
    val invitePath = "user/sendInvite/"
    val bindPath = "user/bind/"
    val smsPath = "user/sendSms/"
    val logoutPath="user/logout/"

    /**
     * These two paths sit under a different prefix and are used only by getUserSig and importUser,
     * which send a user id together with TIMUtil.sdkAppID.
     */
    val userSigPath = "qqavc/getUserSig/"
    val importUserPath = "qqavc/importUser/"

    /**
     * 登录接口
     * @param tag
     * @param loginId
     * @param loginPwd
     */
    fun doLogin(tag: String, loginId: String, loginPwd: String) {
        // The login id and password are passed to buildUrl beyond the path as well as being sent
        // as form fields below.
        val url = RetrofitApi.instance.buildUrl(loginPath, loginId, loginPwd)
        val map = HashMap<String, String>()
        map.put("type", "2")
        map.put("mobile", loginId)//手机号
        map.put("password", loginPwd)//密码
        // city_name is always sent empty and login_platform is fixed at "3"; doLogin and
        // thirdPfLogin send the same device fields from AppUtil.
        map.put("city_name", "")
        map.put("login_platform", "3")
        map.put("app_package_name", AppUtil.appPackageName)
        map.put("app_version_name", AppUtil.versionName)
        map.put("app_version_code", AppUtil.versionCode.toString())
        map.put("app_system_version", AppUtil.osVersion)
        map.put("app_device_id", AppUtil.androidId)
        map.put("app_device_model", AppUtil.deviceModel)
        map.put("app_device_brand", AppUtil.deviceBrand)
        map.put("app_device_name", AppUtil.deviceProduct)

        // Unlike the other methods this uses postData with the caller's tag parameter, which
        // shadows the object's tag field, and a lambda over the whole response, so the status
        // check is done here rather than by a CallbackListener.
        RetrofitApi.instance.postData(
                tag,
                url,
                map,
                {
                    // Only a successful status with a non-null result reaches buildUser; a success
                    // whose result is null posts no event at all.
                    if (it.status == RetrofitApi.successCode) {
                        if (it.result != null) {
                            // buildUser calls back with the user and the bound user, and the event
                            // is posted inside that callback, so it is sent only when buildUser
                            // invokes it.
                            PersonalApi.buildUser(GsonObject(it.result as JsonObject)) { user, bindUser ->
                                EventBus.getDefault().post(LoginAccountEvent(user, bindUser, RetrofitApi.successCode, it.message))
                            }
                        }
                    } else {
                        // On failure both users are null and the server's status and message are
                        // carried, so subscribers tell the outcomes apart by the code.
                        EventBus.getDefault().post(LoginAccountEvent(null, null, it.status, it.message))
                    }
                }
        )
    }

    /**
     * 第三方登录
     * @param openId
     * @param type
     * @param nickname
     * @param gender
     * @param avatar
     */
    fun thirdPfLogin(openId: String, type: String, nickname: String, gender: Int, avatar: String) {
        // openId is the only value given to buildUrl beyond the path; the profile fields travel
        // only in the form.
        val url = RetrofitApi.instance.buildUrl(otherLoginPath, openId)
        val map = HashMap<String, String>()
        map.put("type", type)
        map.put("open_id", openId)//open_id
        map.put("nickname", nickname)//昵称
        map.put("gender", gender.toString())//gender
        map.put("avatar", avatar)//avatar
        map.put("regtype", "3")
        map.put("city_name", "")
        map.put("login_platform", "3")
        map.put("app_package_name", AppUtil.appPackageName)
        map.put("app_version_name", AppUtil.versionName)
        map.put("app_version_code", AppUtil.versionCode.toString())
        map.put("app_system_version", AppUtil.osVersion)
        map.put("app_device_id", AppUtil.androidId)
        map.put("app_device_model", AppUtil.deviceModel)
        map.put("app_device_brand", AppUtil.deviceBrand)
        map.put("app_device_name", AppUtil.deviceProduct)

        RetrofitApi.instance.postDataByUrl(
                url = url,
                map = map,
                callbackListener = object : CallbackListener {
                    // The type argument is copied into the event in both outcomes, so a subscriber
                    // can tell which platform a result belongs to.
                    override fun onSuccess(any: Any?, message: String?) {
                        if (any != null) {
                            PersonalApi.buildUser(GsonObject(any as JsonObject)) { user, bindUser ->
                                EventBus.getDefault().post(LoginByThirdPlatformEvent(user, bindUser, type, RetrofitApi.successCode, message))
                            }
                        }
                    }

                    override fun onError(error: String?, code: Int) {
                        EventBus.getDefault().post(LoginByThirdPlatformEvent(null, null, type, code, error))
                    }
                }
        )
    }

    /**
     * 获取验证码
     * @param mobile
     * @param type
     */
    fun getVerifyCode(mobile: String, type: String = "0") {
        // type defaults to "0" when the caller omits it, and it is sent as a form field.
        val url = RetrofitApi.instance.buildUrl(regSmsPath, mobile)
        val map = HashMap<String, String>()
        map.put("mobile", mobile)
        map.put("type", type)
        RetrofitApi.instance.postDataByUrl(
                url = url,
                map = map,
                callbackListener = object : CallbackListener {
                    override fun onSuccess(any: Any?, message: String?) {
                        if (any == null) {
                            postEvent(RegisterVerifyCodeEvent(RetrofitApi.successCode, message))
                            return
                        }
                        // any must be a JsonObject, or the cast throws; it is serialized back to
                        // text and parsed by Gson, so the payload's keys must match RegCode's Gson
                        // mapping to fill its fields.
                        val json = any as JsonObject
                        val regCode = Gson().fromJson(json.toString(), RegCode::class.java)
                        postEvent(RegisterVerifyCodeEvent(RetrofitApi.successCode, message, regCode))
                    }

                    override fun onError(error: String?, code: Int) {
                        // On failure, or on a success without data, no regCode is set, so
                        // subscribers must null-check it.
                        postEvent(RegisterVerifyCodeEvent(code, error))
                    }
                }
        )
    }

    /**
     * 获取邀请码
     * @param sendMobile
     * @param type
     */
    fun sendInvitationCode(sendMobile: String, type: String) {
        // Uses buildSignedUrl with true and the sender's mobile, unlike the plain buildUrl used by
        // most other methods.
        val url = RetrofitApi.instance.buildSignedUrl(invitePath, true, sendMobile)
        val map = HashMap<String, String>()
        // Only the mobile is sent; type never reaches the server and only labels the resulting
        // event.
        map.put("mobile", sendMobile)
        RetrofitApi.instance.postDataByUrl(
                url = url,
                map = map,
                callbackListener = object : CallbackListener {
                    override fun onSuccess(any: Any?, message: String?) {
                        if (any != null) {
                            val gsonObject = GsonObject(any as JsonObject)
                            // The invitation code is read from the payload's code field; a success
                            // with a null payload posts nothing.
                            val code = gsonObject.getAsString("code")
                            EventBus.getDefault().post(InvitationCodeEvent(code, type, RetrofitApi.successCode, message))
                        }
                    }

                    override fun onError(error: String?, code: Int) {
                        EventBus.getDefault().post(InvitationCodeEvent(null, type, code, error))
                    }
                }
        )
    }

    /**
     * 注册接口
     * @param mobile
     * @param password
     * @param confirmPwd
     * @param code
     */
    fun doRegister(mobile: String, password: String, confirmPwd: String, code: String) {
        // mobile, password and confirmPwd go to buildUrl, while the verification code is sent only
        // as a form field.
        val url = RetrofitApi.instance.buildUrl(registerPath, mobile, password, confirmPwd)
        val map = HashMap<String, String>()
        map.put("type", "2")
        map.put("mobile", mobile)//手机号
        map.put("password", password)
        map.put("confirm", confirmPwd)
        map.put("regtype", "3")
        map.put("code", code)
        RetrofitApi.instance.postDataByUrl(
                url = url,
                map = map,
                callbackListener = object : CallbackListener {
                    override fun onSuccess(any: Any?, message: String?) {
                        if (any != null) {
                            val gsonObject = GsonObject(any as JsonObject)
                            // The User is filled by hand here instead of through
                            // PersonalApi.buildUser, so only the fields below are set and
                            // RegisterEvent carries no bound user.
                            val user = User()
                            user.userId = gsonObject.getAsString("id")
                            user.email = gsonObject.getAsString("email")
                            user.nickname = gsonObject.getAsString("nickname")
                            user.mobile = gsonObject.getAsString("mobile")
                            user.token = gsonObject.getAsString("token")
                            // An empty status becomes "0" before parsing: "" gives 0 and "1" gives
                            // 1, while a non-numeric string makes Integer.valueOf throw
                            // NumberFormatException.
                            user.status = Integer.valueOf(if (gsonObject.getAsString("status").equals("")) "0" else gsonObject.getAsString("status"))
                            user.jpushAlias = gsonObject.getAsString("pushAlias")

                            // pushTag entries are joined with "|": ["a","b","c"] gives "a|b|c". An
                            // empty array makes the range 0..-1 run no steps, so it and a missing
                            // array both leave jpushTags empty.
                            val jsonArray = gsonObject.getJsonArray("pushTag")
                            val tags = StringBuilder()
                            if (jsonArray != null) {
                                for (i in 0..(jsonArray.size() - 1)) {
                                    tags.append(jsonArray.get(i).asString)
                                    // The separator is skipped after the last index so the joined
                                    // string never ends with a bar.
                                    if (i != jsonArray.size() - 1) {
                                        tags.append("|")
                                    }
                                }
                            }
                            user.jpushTags = tags.toString()
                            EventBus.getDefault().post(RegisterEvent(user, RetrofitApi.successCode, message))
                        }
                    }

                    override fun onError(error: String?, code: Int) {
                        EventBus.getDefault().post(RegisterEvent(null, code, error))
                    }
                }
        )
    }

    /**
     * 绑定账号接口
     * @param code
     */
    fun bind(code: String) {
        // The bind code is given to buildSignedUrl and is also the only form field sent.
        val url = RetrofitApi.instance.buildSignedUrl(bindPath, true, code)
        val map = HashMap<String, String>()
        map.put("code", code)
        RetrofitApi.instance.postDataByUrl(
                url = url,
                map = map,
                callbackListener = object : CallbackListener {
                    // Any payload is ignored; success is reported only through the code and
                    // message.
                    override fun onSuccess(any: Any?, message: String?) {
                        EventBus.getDefault().post(BindUserEvent(RetrofitApi.successCode, message))
                    }

                    override fun onError(error: String?, code: Int) {
                        EventBus.getDefault().post(BindUserEvent(code, error))
                    }
                }
        )
    }

    /**
     * 发送手机短信
     * @param mobile
     * @param content
     */
    fun sendSms(mobile: String, content: String, listener: CallbackListener) {
        // No event is posted; the caller's listener gets the raw result. The URL is built from the
        // path alone, since mobile and content travel only in the form.
        val url = RetrofitApi.instance.buildUrl(smsPath)
        val map = HashMap<String, String>()
        map.put("mobile", mobile)
        map.put("content", content)
        RetrofitApi.instance.postDataByUrl(
                url = url,
                map = map,
                callbackListener = listener)
    }

    /**
     * 退出账号
     */
    fun logout(){
        // logintoken is read from UserUtil at call time; LogoutAccountEvent is posted in both
        // outcomes, and this method clears no local user data itself.
        val url = RetrofitApi.instance.buildUrl(logoutPath)
        val map = HashMap<String, String>()
        map.put("logintoken", UserUtil.getUserToken())
        RetrofitApi.instance.postDataByUrl(
                url = url,
                map = map,
                callbackListener = object : CallbackListener {
                    override fun onSuccess(any: Any?, message: String?) {
                        EventBus.getDefault().post(LogoutAccountEvent(RetrofitApi.successCode, message))
                    }

                    override fun onError(error: String?, code: Int) {
                        EventBus.getDefault().post(LogoutAccountEvent(code, error))
                    }
                }
        )
    }

    /**
     * Sends UserUtil.getUserId with TIMUtil.sdkAppID and leaves the whole response to listener, so
     * nothing is posted to EventBus.
     */
    fun getUserSig(listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(userSigPath)
        val map = HashMap<String, String>()
        map.put("userid", UserUtil.getUserId())
        map.put("sdkappid", TIMUtil.sdkAppID.toString())
        RetrofitApi.instance.postDataByUrl(
                url = url,
                map = map,
                callbackListener = listener)
    }

    /**
     * Same shape as getUserSig but sends UserUtil.getOtherUserId instead of the current user's id,
     * so the request carries whatever id that returns at call time.
     */
    fun importUser(listener: CallbackListener){
        val url = RetrofitApi.instance.buildUrl(importUserPath)
        val map = HashMap<String, String>()
        map.put("userid", UserUtil.getOtherUserId())
        map.put("sdkappid", TIMUtil.sdkAppID.toString())
        RetrofitApi.instance.postDataByUrl(
                url = url,
                map = map,
                callbackListener = listener)
    }
}
