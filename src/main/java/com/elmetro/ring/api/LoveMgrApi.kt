/*
 * Wraps the love steward endpoints. Each function fills a string parameter map, always including
 * the login token from UserUtil, and hands it to the shared RetrofitApi instance with a response
 * callback. Results come back in two ways. The list, edit and apply calls pass them to a listener
 * the caller supplies. getLoveMgrDetail and getQuestions post events on EventBus instead, so only
 * subscribers already registered receive those replies. The paging calls send page and page_num as
 * decimal strings and name the element type, so RetrofitApi can parse a list payload.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.lovemgr.tool.MgrQuestionEvent
import com.elmetro.ring.activity.main.event.DringUserInfoEvent
import com.elmetro.ring.model.MgrQuestion
import com.elmetro.ring.model.Talent
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.PageData
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.postEvent
import org.greenrobot.eventbus.EventBus

object LoveMgrApi {

    val stewardListPath = "love/steward/list/"

    /**
     * The tag goes to requestData unchanged, and the parsed page goes straight to
     * listener.onPageLoaded with no status check in this callback.
     */
    fun getLoveStewardList(tag: String, page: Int, pageNum: Int, listener: PageCall<Talent>) {
        val url = RetrofitApi.instance.buildUrl(stewardListPath)
        val params = HashMap<String, String>()
        params["page"] = page.toString()
        params["page_num"] = pageNum.toString()
        params["logintoken"] = UserUtil.getUserToken()

        RetrofitApi.instance.requestData(tag, url, params, { response ->
            val data = response.pageData as PageData<Talent>
            listener.onPageLoaded(data)
        }, Array<Talent>::class.java, RetrofitApi.typeList)
    }

    val userInfoPath = "love/steward/user/info/"

    /**
     * The reply is posted as a DringUserInfoEvent carrying the user, the caller's action string,
     * and the response status and message. The user is null when the result is absent, so
     * subscribers must check the status themselves.
     */
    fun getLoveMgrDetail(userId: String, action: String) {
        val url = RetrofitApi.instance.buildUrl(userInfoPath)
        val params = HashMap<String, String>()
        params["user_id"] = userId
        params["logintoken"] = UserUtil.getUserToken()

        RetrofitApi.instance.requestData("", url, params, {response ->
            val userDetail = response.result as User?
            EventBus.getDefault().post(DringUserInfoEvent(userDetail, action, response.status, response.message))
        }, User::class.java, RetrofitApi.typeExtra)
    }

    val questListPath = "love/steward/quest/list/"

    /**
     * id is sent as user_id. The posted event carries listOrEmpty rather than a raw list, plus
     * totalCount for paging, and passes the caller's action back unchanged.
     */
    fun getQuestions(page: Int, pageNum: Int, id: String, type: String, action: String) {
        val url = RetrofitApi.instance.buildUrl(questListPath)
        val params = HashMap<String, String>()
        params["user_id"] = id
        params["type"] = type
        params["page"] = page.toString()
        params["page_num"] = pageNum.toString()
        params["logintoken"] = UserUtil.getUserToken()

        RetrofitApi.instance.requestData("", url, params, {response ->
            val data = response.pageData
            postEvent(this, MgrQuestionEvent(data.listOrEmpty as MutableList<MgrQuestion>, data.totalCount, action))
        }, Array<MgrQuestion>::class.java, RetrofitApi.typeList)
    }

    val editSignPath = "love/steward/edit/sign/"

    /**
     * A response.status equal to SUCCESS_CODE routes to onSuccess with the result. Any other
     * status goes to onError with the server message and that status.
     */
    fun submitMgrEdit(userId: String, content: String, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(editSignPath)
        val params = HashMap<String, String>()
        params["user_id"] = userId
        params["sign"] = content
        params["logintoken"] = UserUtil.getUserToken()

        RetrofitApi.instance.postData("", url, params, { response ->
            if (response.status == RetrofitApi.SUCCESS_CODE) {
                listener.onSuccess(response.result, response.message)
            }else {
                listener.onError(response.message, response.status)
            }
        })
    }

    val addPath = "love/steward/add/"

    /**
     * The nickname comes from UserUtil rather than a parameter. gender is sent under sex and
     * contact under contact_way, with the same success and error routing as submitMgrEdit.
     */
    fun applyTalentColumn(age: String, gender: String, profession: String, contact: String, opinion1: String, opinion2: String, opinion3: String, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(addPath)
        val params = HashMap<String, String>()
        params["logintoken"] = UserUtil.getUserToken()
        params["nickname"] = UserUtil.getNickname()
        params["age"] = age
        params["sex"] = gender
        params["profession"] = profession
        params["contact_way"] = contact
        params["opinion1"] = opinion1
        params["opinion2"] = opinion2
        params["opinion3"] = opinion3

        RetrofitApi.instance.postData("", url, params, {response ->
            if (response.status == RetrofitApi.SUCCESS_CODE) {
                listener.onSuccess(response.result, response.message)
            }else {
                listener.onError(response.message, response.status)
            }
        })
    }
}
