/*
 * Wraps the question-and-answer ("guess") requests to the backend. Each method builds a URL from
 * one of the path constants through RetrofitApi. It then fills a string map with request
 * parameters plus the login token from UserUtil, and hands both to a RetrofitApi GET or POST
 * helper. Simple calls pass the caller's CallbackListener straight through, while the list and
 * create calls wrap it in an anonymous CallbackListener that unpacks the JsonObject response
 * before reporting back. The list call and the new create call report through
 * CallbackMoreMsgListener, turning any error into onMessage and dropping the error code.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.GuessMind
import com.elmetro.ring.model.GuessOption
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.CallbackMoreMsgListener
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.UserUtil
import com.google.gson.JsonObject

object GuessApi {
    //速问速答获取问题的答案
    val answerPath = "com/anser/"
    /**
     * Like answerPath, each path constant here is combined by RetrofitApi.instance.buildUrl with a
     * second argument, which is a guess id, a user id or the login token depending on the method;
     * presetGuessPath is the exception and is used alone.
     */
    val guessDetailPath = "com/guessDetail/"
    val guessPath = "com/guess/"
    val addGuessPath = "com/addGuess/"
    val addAnswerPath = "com/addAnser/"
    val deleteGuessPath = "com/deleteGuess/"
    val deleteAnswerPath = "delete/anser/"
    val presetGuessPath = "get/preset/guess/"
    val guessListPath = "com/guessList/"
    val addGuessNewPath = "com/add/guess/"
    val isAddOneGuessPath = "is/addOneGuess/"

    /**
     * 速问速答列表
     * @param type 0、2 获取用户列表（状态分别为1、2），1 获取预设问题
     */
    fun getGuessMindList(type :Int, userId: String, page: String, pageSize: String, listener: CallbackMoreMsgListener){
        // Types 0 and 2 both hit the list path keyed by userId and differ only in the status sent
        // below (0 sends "1", 2 sends "2"); type 1 uses the preset path with no id; any other type
        // gives an empty path.
        val basePath = when (type) {
            0 -> {
                RetrofitApi.instance.buildUrl(guessListPath,userId)
            }
            1 -> {
                RetrofitApi.instance.buildUrl(presetGuessPath)
            }
            2 -> {
                RetrofitApi.instance.buildUrl(guessListPath,userId)
            }else ->{
                ""
            }
        }
        val params = HashMap<String, String>()
        params["userId"] = userId
        params["page"] = page
        params["page_num"] = pageSize
        params["logintoken"] = UserUtil.getUserToken()
        // Type 1 and any unlisted type send no status parameter.
        when (type) {
            0 -> {
                params["status"] = "1"
            }
            1 -> {
                //不需要传状态
            }
            2 -> {
                params["status"] = "2"
            }
        }
        RetrofitApi.instance.getDataByUrlWithDefaultType(basePath,params,object : CallbackListener{
            override fun onSuccess(data: Any?, message: String?) {
                // A success with null data never reaches the listener.
                if (data != null) {
                    val gson = RetrofitApi.instance.createGson()
                    // Each item in "list" is parsed in two steps: Gson fills the GuessMind from
                    // the whole object, then its "options" array is parsed item by item into
                    // GuessOption objects, and that list is assigned to guessMind.options.
                    val d = data as JsonObject
                    val jsonArray = d.getAsJsonArray("list")
                    val mindList = ArrayList<GuessMind>()
                    for (i in 0 until jsonArray.size()) {
                        val guessObj = jsonArray.get(i) as JsonObject
                        val guessMind = gson.fromJson(guessObj, GuessMind::class.java)
                        val optionArray = guessObj.getAsJsonArray("options")
                        val optionList = ArrayList<GuessOption>()
                        for (j in 0 until optionArray.size()) {
                            val optionObj = optionArray.get(j) as JsonObject
                            val option = gson.fromJson(optionObj, GuessOption::class.java)
                            optionList.add(option)
                        }
                        guessMind.options = optionList
                        mindList.add(guessMind)
                    }
                    // total falls back to the success message when the response has no "total"
                    // field, while accuracy and isAdd fall back to empty strings; e.g.
                    // {"list":[],"total":"12"} reports an empty list with total "12", accuracy ""
                    // and isAdd "".
                    var total: String? = message
                    var accuracy = ""
                    var isAdd = ""
                    if (d.has("total")) {
                        total = d.get("total").asString
                    }
                    if (d.has("accuracy")) {
                        accuracy = d.get("accuracy").asString
                    }
                    if(d.has("is_add")){
                        isAdd = d.get("is_add").asString
                    }
                    listener.onMoreMessage(mindList, total,accuracy, isAdd)
                }
            }

            // Errors reach the caller as a plain message; the numeric code is not passed on.
            override fun onError(message: String?, code: Int) {
                listener.onMessage(message)
            }
        })
    }

    /**
     * 速问速答详情
     */
    fun getGuessDetail(userId : String,guessId :String,listener: CallbackListener){
        // The guess id goes both into the URL and into the "id" parameter, and the response is
        // parsed as a single GuessMind.
        val basePath = RetrofitApi.instance.buildUrl(guessDetailPath,guessId)
        val params = HashMap<String, String>()
        params["user_id"] = userId
        params["id"] = guessId
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postDataByType(GuessMind::class.java,basePath,params,listener)
    }

    /**
     * 速问速答获取答案
     */
    fun getGuessOptions(userId : String,page:Int,pageSize:Int,listener: CallbackListener){
        // The URL suffix here is the login token rather than an id, and the GET response is
        // expected to be an array of GuessOption.
        val basePath = RetrofitApi.instance.buildUrl(answerPath,UserUtil.getUserToken())
        val params = HashMap<String, String>()
        params["userId"] = userId
        params["logintoken"] = UserUtil.getUserToken()
        params["page"] = page.toString()
        params["page_num"] = pageSize.toString()
        RetrofitApi.instance.getDataByType(Array<GuessOption>::class.java,basePath,params,listener)
    }

    /**
     * 速问速答提交答案
     */
    fun submitAnswer(guessId :String,optionId :String,listener: CallbackListener){
        // The guess id is both the URL suffix and the "guessId" parameter; the result goes
        // unchanged to the caller's listener.
        val basePath = RetrofitApi.instance.buildUrl(guessPath,guessId)
        val params = HashMap<String, String>()
        params["guessId"] = guessId
        params["optionId"] = optionId
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postDataByPath(basePath,params,listener)
    }


    /**
     * 创建猜心思
     */
    fun addGuessMind(guessMind: GuessMind, optionIds :String,listener: CallbackListener){
        // correctOptionId comes from the GuessMind, while optionIds arrives already formatted by
        // the caller and is sent as one string.
        val basePath = RetrofitApi.instance.buildUrl(addGuessPath,UserUtil.getUserToken())
        val params = HashMap<String, String>()
        params["title"] = guessMind.title
        params["correctOptionId"] = guessMind.correctOptionId
        params["optionIds"] = optionIds
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postDataByPath(basePath,params,object : CallbackListener{
            override fun onSuccess(data: Any?, message: String?) {
                // On success the server-assigned id and time are written into the same GuessMind
                // that was passed in, and that object is returned to the listener; null data means
                // no callback.
                if (data != null) {
                    val d = data as JsonObject
                    if (d.has("id")) {
                        guessMind.id = d.get("id").asString
                    }
                    if (d.has("time")) {
                        guessMind.time = d.get("time").asString
                    }
                    listener.onSuccess(guessMind,message)
                }
            }
            override fun onError(message: String?, code: Int) {
                listener.onError(message, code)
            }
        })
    }

    /**
     * 创建猜心思添加答案
     */
    fun addGuessOption(title :String,listener: CallbackListener){
        val basePath = RetrofitApi.instance.buildUrl(addAnswerPath,UserUtil.getUserToken())
        val params = HashMap<String, String>()
        params["title"] = title
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postDataByPath(basePath,params,object : CallbackListener{
            override fun onSuccess(data: Any?, message: String?) {
                // The listener only hears of success when the response carries an "id", and then
                // receives that id as a String; null data or a missing id produces no callback at
                // all.
                if (data != null) {
                    val d = data as JsonObject
                    if (d.has("id")) {
                        listener.onSuccess(d.get("id").asString, message)
                    }
                }
            }

            override fun onError(message: String?, code: Int) {
                listener.onError(message, code)
            }
        })
    }

    /**
     * 速问速答删除问题
     */
    fun deleteGuess(guessId: String,listener: CallbackListener){
        // The guess id is used twice, as the URL suffix and as the "guessId" parameter.
        val basePath = RetrofitApi.instance.buildUrl(deleteGuessPath,guessId)
        val params = HashMap<String, String>()
        params["guessId"] = guessId
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postDataByPath(basePath, params, listener)
    }

    /**
     * 速问速答删除答案
     */
    fun deleteAnswer(guessId: String,listener: CallbackListener){
        // The guessId argument is sent under the key "Id" and also forms the URL suffix.
        val basePath = RetrofitApi.instance.buildUrl(deleteAnswerPath,guessId)
        val params = HashMap<String, String>()
        params["Id"] = guessId
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postDataByPath(basePath, params, listener)
    }

    /**
     * 创建猜心思
     */
    fun addGuessMindNew(guessMind: GuessMind,correctNum :String,optionJson :String,listener: CallbackMoreMsgListener){
        val basePath = RetrofitApi.instance.buildUrl(addGuessNewPath,UserUtil.getUserToken())
        val params = HashMap<String, String>()
        params["logintoken"] = UserUtil.getUserToken()
        // title, optionJson and correctNum are forwarded unchanged as strings, and the GuessMind's
        // own id is sent as preset_id.
        params["title"] = guessMind.title
        params["answer_option"] = optionJson
        params["correct_answer_num"] = correctNum
        params["preset_id"] = guessMind.id
        RetrofitApi.instance.postDataByPath(basePath,params,object : CallbackListener{
            override fun onSuccess(data: Any?, message: String?) {
                // Null or non-object data is replaced by an empty JsonObject, so every success
                // reaches the listener; in that case total is the message and accuracy and isAdd
                // are empty.
                val d = data as? JsonObject ?: JsonObject()
                var total: String? = message
                var accuracy = ""
                var isAdd = ""
                if (d.has("total")) {
                    total = d.get("total").asString
                }
                if (d.has("accuracy")) {
                    accuracy = d.get("accuracy").asString
                }
                if(d.has("is_add")){
                    isAdd = d.get("is_add").asString
                }
                // No list is built for this call, so the first argument is always null.
                listener.onMoreMessage(null, total,accuracy, isAdd)
            }
            override fun onError(message: String?, code: Int) {
                listener.onMessage(message)
            }
        })
    }

    /**
     * 创建猜心思入口判断
     */
    fun isAddOneGuess(userId: String,listener: CallbackListener){
        // The user id forms the URL suffix and is also sent as "userId"; the result passes
        // straight to the caller's listener.
        val basePath = RetrofitApi.instance.buildUrl(isAddOneGuessPath,userId)
        val params = HashMap<String, String>()
        params["userId"] = userId
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postDataByPath(basePath, params, listener)
    }

}
