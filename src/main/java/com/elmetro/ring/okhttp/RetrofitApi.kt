/*
 * Sends GET, form POST and multipart requests to the app's API through one shared OkHttp client
 * and Retrofit instance, then turns the JSON envelope of status, message and result into
 * callbacks. The companion object builds the client once, adds app and version headers and a
 * 300-second timeout to every request, and groups calls by tag so cancelCalls can stop them
 * together. Two callback styles share this transport: the ResponseResult path hands parsing to
 * ResponseResult.parseResult, while the CallbackListener path dispatches on a type constant to
 * handlers that produce a list, object, string or raw JSON. Both check network availability before
 * enqueuing and report failures with ERROR_CODE.
 */
package com.elmetro.ring.okhttp

import android.text.TextUtils
import com.elmetro.ring.activity.main.event.NotLoginEvent
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil
import com.dratadex.drz.okhttp.EmptyAdapterFactory
import com.dratadex.drz.util.MD5
import com.dratadex.drz.util.NetUtil
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.QueryMap
import retrofit2.http.Url
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * T is only used in unchecked casts for Gson parsing and ResponseResult, so one RetrofitApi<Any?>
 * instance can serve every caller.
 */
class RetrofitApi<T> {

    companion object {

        /**
         * Sent with every locally detected or server-reported failure in both callback styles;
         * only this class can change it.
         */
        var ERROR_CODE = -1
            private set

        val SUCCESS_CODE = 0

        // 通过反射转成列表
        var TYPE_LIST = 1

        // 通过反射转成对象
        var TYPE_OBJECT = 2

        // POST表单提交，结果不做特殊处理
        var TYPE_POST = 3

        // 头像、url等结果
        var TYPE_JSON = 4

        /**
         * No branch of handleResponse matches this value, so a listener request with it is handled
         * by handleResult, the same as TYPE_POST.
         */
        var TYPE_EXTRA = 5

        /**
         * Read once when the companion initializes, so changing it afterwards would not affect the
         * client already built.
         */
        var TIMEOUT_SECONDS = 300 // 连接、读写超时时间（秒）
            private set

        // 未指定类型时的默认类型
        var dataType = 0

        /**
         * Built once in init and shared by every request this class makes.
         */
        var client: OkHttpClient

        private val retrofit: Retrofit

        /**
         * Companion properties initialize in declaration order, so TIMEOUT_SECONDS is already 300
         * when this block reads it.
         */
        init {

            val builder = OkHttpClient.Builder().apply {
                // Rebuilds each outgoing request with three extra headers; header() replaces any
                // existing value with the same name instead of adding a duplicate.
                addInterceptor(Interceptor { chain ->
                    chain.let {
                        val oldRequest = chain.request()
                        val requestBuilder = oldRequest.newBuilder()
                        requestBuilder.let {
                            requestBuilder.header("From-App", "Android")
                                .header("Version-Name", AppUtil.versionName)
                                .header("Version-Code", AppUtil.versionCode.toString())
                                .method(oldRequest.method(), oldRequest.body())
                            // The request that reaches the network is the copy with headers, with
                            // the original method and body kept by method().
                            chain.proceed(requestBuilder.build())
                        }
                    }
                })
                connectTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
                readTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
                writeTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
            }

            // Retrofit below uses this same client, so the interceptor and timeouts apply to every
            // RetrofitService call.
            client = builder.build()

            // The base URL is read once, when RetrofitApi is first used. Retrofit rejects a base URL
            // that does not end in "/".
            retrofit = Retrofit.Builder()
                .baseUrl(AppUtil.apiBaseUrl)
                .client(client)
                .build()
        }

        /**
         * Maps a caller-chosen tag to the calls started under it; only addCall adds entries and
         * only cancelCalls removes them, and an empty tag is never stored.
         */
        private val pendingCalls: HashMap<String, MutableList<Call<*>>> = hashMapOf()

        /**
         * Returns the same map object, not a snapshot, so changes through callMap affect what
         * cancelCalls sees.
         */
        val callMap: MutableMap<String, MutableList<Call<*>>>
            get() = pendingCalls

        @JvmField
        val instance = RetrofitApi<Any?>()

        fun getInstance() = instance

        /**
         * Same value as SUCCESS_CODE, kept as a compile-time constant behind getSuccessCode.
         */
        const val successCode = 0

        fun getSuccessCode() = successCode

        /**
         * Getters read the current TYPE_LIST and TYPE_EXTRA values each time.
         */
        val typeList get() = TYPE_LIST

        val typeExtra get() = TYPE_EXTRA
    }

    // ========== ResponseResult callback API ==========

    fun getDataByFullUrl(tag: String, url: String, params: Map<String, String>, onCallback: ((ResponseResult<T>) -> Unit), clazz: Any? = null, type: Int = dataType) =
        requestWithCallback(tag, onCallback, clazz, type) {
            // The @Url parameter lets an absolute url replace the base URL entirely, while a
            // relative one is resolved against it; params become the query string.
            retrofit.create(RetrofitService::class.java).getByFullUrl(url, params)
        }

    fun getData(tag: String, url: String, params: Map<String, String>, onCallback: ((ResponseResult<T>) -> Unit), clazz: Any? = null, type: Int = dataType) =
        requestWithCallback(tag, onCallback, clazz, type) {
            // The url is inserted into the "{url}" path with encoded = true, so slashes stay path
            // separators instead of being escaped.
            retrofit.create(RetrofitService::class.java).getByUrl(url, params)
        }

    fun postData(tag: String, url: String, params: Map<String, String>, onCallback: ((ResponseResult<T>) -> Unit), clazz: Any? = null, type: Int = dataType) =
        requestWithCallback(tag, onCallback, clazz, type) {
            // Params are sent as form-encoded fields in the POST body, not as a query string.
            retrofit.create(RetrofitService::class.java).postForm(url, params)
        }

    /**
     * Defaults to TYPE_JSON, but on this path the type is only passed on to parseResult.
     */
    fun postFile(tag: String, url: String, params: HashMap<String, RequestBody>, onCallback: ((ResponseResult<T>) -> Unit), clazz: Any? = null, type: Int = TYPE_JSON) =
        requestWithCallback(tag, onCallback, clazz, type) {
            retrofit.create(RetrofitService::class.java).uploadMultipart(url, params)
        }

    /**
     * Same as getDataByFullUrl: a relative url is resolved against the base URL, an absolute one replaces it.
     */
    fun requestData(tag: String, url: String, params: Map<String, String>, onCallback: ((ResponseResult<T>) -> Unit), clazz: Any? = null, type: Int = dataType) =
        getDataByFullUrl(tag, url, params, onCallback, clazz, type)

    // ========== CallbackListener API ==========

    fun postData(url: String, params: Map<String, String>, callbackListener: CallbackListener) =
        postDataByUrlWithoutTag(url, params, callbackListener)

    fun postDataByUrl(url: String, map: Map<String, String>, callbackListener: CallbackListener) =
        postDataByUrlWithoutTag(url, map, callbackListener)

    fun postDataByPath(path: String, params: Map<String, String>, callbackListener: CallbackListener) =
        postDataByUrlWithoutTag(path, params, callbackListener)

    fun getDataByUrl(url: String, params: Map<String, String>, callbackListener: CallbackListener) =
        getDataByUrl("", url, params, callbackListener)

    /**
     * dataType is 0, which is not TYPE_POST, so this sends a GET; handleResponse then matches none
     * of LIST, OBJECT or JSON and uses handleResult.
     */
    fun getDataByUrlWithDefaultType(url: String, params: Map<String, String>, callbackListener: CallbackListener) =
        requestWithListener("", dataType, null, url, params, callbackListener)

    /**
     * t must be an array class, for example Array<Foo>::class.java, because handleListResult casts
     * it to Class<Array<T>> for Gson.
     */
    fun getDataByType(t: Any, url: String, params: Map<String, String>, callbackListener: CallbackListener?) =
        requestWithListener("", TYPE_LIST, t, url, params, callbackListener)

    fun getDataByTypeAndTag(tag: String, t: Any, url: String, params: Map<String, String>, callbackListener: CallbackListener) =
        requestWithListener(tag, TYPE_LIST, t, url, params, callbackListener)

    fun postDataByType(t: Any, url: String, params: Map<String, String>, callbackListener: CallbackListener) =
        requestWithListener("", TYPE_OBJECT, t, url, params, callbackListener)

    fun postDataByTypeAndTag(tag: String, t: Any, url: String, params: Map<String, String>, callbackListener: CallbackListener) =
        requestWithListener(tag, TYPE_OBJECT, t, url, params, callbackListener)

    /**
     * TYPE_POST selects postForm in requestWithListener and handleResult in handleResponse, so the
     * listener receives raw JsonObject or JsonArray data.
     */
    fun postDataByUrlWithoutTag(url: String, params: Map<String, String>, callbackListener: CallbackListener) =
        requestWithListener("", TYPE_POST, null, url, params, callbackListener)

    fun getDataByUrl(tag: String, url: String, params: Map<String, String>, callbackListener: CallbackListener) =
        requestWithListener(tag, TYPE_POST, null, url, params, callbackListener)

    /**
     * Sends without a tag, so cancelCalls cannot reach this upload; the reply is parsed as
     * TYPE_JSON into an avatar, url or list value.
     */
    fun uploadFile(url: String, params: HashMap<String, RequestBody>, callbackListener: CallbackListener) {
        if (NetUtil.isNetworkAvailable(AppUtil.getContext())) {
            retrofit.create(RetrofitService::class.java)
                .uploadMultipart(url, params)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) =
                        handleResponse(call, response, TYPE_JSON, null, callbackListener)

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        (t as java.lang.Throwable).printStackTrace()
                        // Any transport failure, including a cancelled call, reports the generic
                        // error text instead of the throwable's message.
                        callbackListener.onError(AppUtil.getGenericErrorText(), ERROR_CODE)
                    }
                })
        } else
            callbackListener.onError(AppUtil.getNetworkUnavailableText(), ERROR_CODE)
    }

    // ========== Helpers ==========

    interface RetrofitService {

        /**
         * Relative endpoint: the encoded path is appended to the base URL, and the map becomes
         * query parameters.
         */
        @GET("{url}")
        fun getByUrl(@Path(encoded = true, value = "url") url: String, @QueryMap map: Map<String, String>): Call<ResponseBody>

        @GET
        fun getByFullUrl(@Url path: String, @QueryMap map: Map<String, String>): Call<ResponseBody>

        @FormUrlEncoded
        @POST("{url}")
        fun postForm(@Path(encoded = true, value = "url") url: String, @FieldMap map: Map<String, String>): Call<ResponseBody>

        /**
         * Each PartMap key becomes the part name in Retrofit's Content-Disposition header, which
         * is what buildContentDisposition shapes.
         */
        @Multipart
        @POST("{url}")
        fun uploadMultipart(@Path(encoded = true, value = "url") url: String, @PartMap params: HashMap<String, RequestBody>): Call<ResponseBody>
    }

    /**
     * Creates a new Gson for each parse with EmptyAdapterFactory registered ahead of Gson's
     * built-in adapters.
     */
    fun createGson(): Gson = GsonBuilder()
        .registerTypeAdapterFactory(EmptyAdapterFactory<Any>())
        .create()

    /**
     * Plain-text part for multipart uploads, for example a form field next to an image.
     */
    fun createTextBody(value: String): RequestBody = RequestBody.create(MediaType.parse("text/plain"), value)

    /**
     * Streams the file contents as the part body with an image/jpg content type.
     */
    fun createImageBody(file: File): RequestBody = RequestBody.create(MediaType.parse("image/jpg"), file)

    /**
     * Retrofit wraps a PartMap key as name="KEY", so key "file" with fileName "a.jpg" gives the
     * header value form-data; name="file"; filename="a.jpg".
     */
    fun buildContentDisposition(key: String, fileName: String) = "$key\"; filename=\"$fileName"

    // 签名url：cmd + md5(参数|时间戳|salt)/时间戳/defaultKey[/userToken]
    fun buildSignedUrl(cmd: String, withToken: Boolean, vararg params: String): String {
        // Unix time in seconds; the same value goes into both the signed text and the URL, so the
        // server can recompute the hash.
        val t = (System.currentTimeMillis() / 1000).toString()
        val sb = StringBuilder()
        if (params.isNotEmpty()) {
            // Each param is followed by "|", so params "a" and "b" give "a|b|".
            for (s in params)
                sb.append(s).append("|")
        }
        // Continuing the example with t = "100", the hashed text is "a|b|100|" followed by the
        // salt; with no params it is just "100|" plus the salt.
        sb.append(t).append("|").append(AppUtil.saltString)
        // The MD5 digest is appended directly after cmd, so cmd "user/info/" gives
        // "user/info/<md5>/100/<defaultKey>".
        val url = StringBuilder(cmd).append(MD5.md5(sb.toString())).append("/").append(t).append("/").append(AppUtil.defaultKey)
        if (withToken)
            // The user token is added as one more path segment after the default key.
            url.append("/").append(UserUtil.userToken)
        return url.toString()
    }

    /**
     * Same signature scheme without the token segment.
     */
    fun buildUrl(cmd: String, vararg params: String) = buildSignedUrl(cmd, false, *params)

    /**
     * Cancels every call under the tag and forgets the tag; an unknown tag does nothing. Retrofit
     * reports a cancelled call through onFailure, so its callback still fires with an error.
     */
    fun cancelCalls(tag: String) {
        if (pendingCalls.containsKey(tag)) {
            pendingCalls[tag]!!.forEach { call -> call.cancel() }
            pendingCalls.remove(tag)
        }
    }

    private fun onRawResponse(call: Call<ResponseBody>, json: String?) {

    }

    // ========== Private ==========

    private fun requestWithCallback(tag: String = "", onCallback: ((ResponseResult<T>) -> Unit), clazz: Any? = null, type: Int = dataType, createCall: () -> Call<ResponseBody>) {
        // When offline, the callback runs at once on the calling thread and no call is created or
        // tagged.
        if (NetUtil.isNetworkAvailable(AppUtil.getContext()).not()) {
            onCallback.invoke(ResponseResult(ERROR_CODE, AppUtil.getNetworkUnavailableText()))
            return
        }
        val call = createCall()
        // Registered before enqueue so cancelCalls can reach the call while it is in flight.
        addCall(tag, call)

        call.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Retrofit leaves body() null for non-2xx responses, so HTTP errors take this
                // branch with the generic error text.
                if (response.body() == null) {
                    onRawResponse(call, null)
                    onCallback.invoke(ResponseResult(ERROR_CODE, AppUtil.getGenericErrorText()))
                } else {
                    try {
                        // string() consumes and closes the body, so it is read once and the text
                        // is reused below.
                        val jsonString = response.body()!!.string()
                        onRawResponse(call, jsonString)

                        // Rules out other 2xx codes such as 204 and an empty body, which report
                        // response.message() instead.
                        if (response.code() == 200 && !jsonString.isNullOrEmpty()) {
                            val jsonObject = JsonParser().parse(jsonString).asJsonObject
                            val responseResult = ResponseResult<T>().apply {
                                // A missing status or message key makes get() return null and
                                // throws, which the catch below turns into an error result.
                                this.status = jsonObject.get("status").asInt
                                this.message = jsonObject.get("message").asString
                                // The raw JsonElement is stored through an unchecked cast; no
                                // conversion happens here, parseResult does that using type and
                                // clazz.
                                this.result = jsonObject.get("result") as T?
                            }

                            // parseResult is responsible for invoking onCallback; a success
                            // without a "result" key falls through to the else branch and is
                            // reported with ERROR_CODE and the server message.
                            if (responseResult.isSuccess && responseResult.result != null)
                                responseResult.parseResult(type, clazz, onCallback)
                            else if (responseResult.status == -961) {
                                // For status -961 a NotLoginEvent is posted only when something
                                // subscribes, and onCallback is not called in this branch.
                                if (EventBus.getDefault().hasSubscriberForEvent(NotLoginEvent::class.java))
                                    EventBus.getDefault().post(NotLoginEvent(null, responseResult.status, responseResult.message))
                            } else
                                onCallback.invoke(ResponseResult(ERROR_CODE, responseResult.message))
                        } else
                            onCallback.invoke(ResponseResult(ERROR_CODE, response.message()))
                    } catch (e: Exception) {
                        // Parse errors, missing keys and wrong JSON shapes all end here and reach
                        // the caller as ERROR_CODE with the exception's message.
                        Logger.d(e.localizedMessage)
                        onCallback.invoke(ResponseResult(ERROR_CODE, e.localizedMessage))
                    }
                }
            }

            // Also reached when cancelCalls cancels the call, so callers see the cancellation
            // message as an error.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Logger.d(t.localizedMessage)
                onCallback.invoke(ResponseResult(ERROR_CODE, t.localizedMessage))
            }
        })
    }

    /**
     * TYPE_POST selects a form POST; every other type, including TYPE_LIST and TYPE_OBJECT, sends
     * a GET with params as the query string.
     */
    private fun requestWithListener(tag: String, type: Int, t: Any?, url: String, params: Map<String, String>, callbackListener: CallbackListener?) {
        if (NetUtil.isNetworkAvailable(AppUtil.getContext())) {
            val call = if (type == TYPE_POST)
                retrofit.create(RetrofitService::class.java).postForm(url, params)
            else
                retrofit.create(RetrofitService::class.java).getByUrl(url, params)

            // Empty tags are ignored by addCall, so untagged requests cannot be cancelled.
            addCall(tag, call)
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    handleResponse(call, response, type, t, callbackListener)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    (t as java.lang.Throwable).printStackTrace()
                    // The listener is optional; with null the failure is only printed.
                    callbackListener?.onError(AppUtil.getGenericErrorText(), ERROR_CODE)
                }
            })
        } else
            callbackListener?.onError(AppUtil.getNetworkUnavailableText(), ERROR_CODE)
    }

    /**
     * Shared by requestWithListener and uploadFile; it decodes the envelope and dispatches on type
     * to one of four result handlers.
     */
    private fun handleResponse(call: Call<ResponseBody>, response: Response<ResponseBody>, type: Int, t: Any?, callbackListener: CallbackListener?) {
        if (response.body() == null) {
            onRawResponse(call, null)
            callbackListener?.onError(AppUtil.getGenericErrorText(), ERROR_CODE)
        } else {
            // With a null listener the body is never read and nothing else happens.
            callbackListener?.let {
                try {
                    val jsonString = response.body()!!.string()
                    onRawResponse(call, jsonString)

                    if (response.code() == 200 && !TextUtils.isEmpty(jsonString)) {
                        val jsonObject = JsonParser().parse(jsonString).asJsonObject
                        // Any status of 0 or above counts as success here, for example 0 or 1;
                        // negative statuses go to the -961 check or to onError with the server
                        // message.
                        if (jsonObject.get("status").asInt >= 0) {
                            // t!! throws when a LIST or OBJECT request was made without a class,
                            // and the catch below reports it as the generic error.
                            if (type == TYPE_LIST) {
                                // 列表类型数据，返回json对象或是json数组
                                handleListResult(jsonObject, t!!, callbackListener)
                            } else if (type == TYPE_OBJECT)
                            // 对象类型数据
                                handleObjectResult(jsonObject, t!!, callbackListener)
                            else if (type == TYPE_JSON)
                            // 头像、url等
                                handleAvatarOrUrlResult(jsonObject, callbackListener)
                            else
                            // JSON
                                handleResult(jsonObject, callbackListener)
                        } else if (jsonObject.get("status").asInt == -961) {
                            // 登录信息失效
                            if (EventBus.getDefault().hasSubscriberForEvent(NotLoginEvent::class.java))
                                // As in the ResponseResult path, no listener callback is made for
                                // -961.
                                EventBus.getDefault().post(NotLoginEvent(null, jsonObject.get("status").asInt, jsonObject.get("message").asString))
                        } else
                            callbackListener.onError(jsonObject.get("message").asString, ERROR_CODE)
                    } else
                        callbackListener.onError(response.message(), ERROR_CODE)
                } catch (e: Exception) {
                    // Covers missing keys, wrong JSON types, bad casts and Gson failures, all
                    // reported with the generic text rather than the exception message.
                    e.printStackTrace()
                    callbackListener.onError(AppUtil.getGenericErrorText(), ERROR_CODE)
                }
            }
        }
    }

    /**
     * 列表类型数据，返回对象有两种：json对象或是json数组
     */
    private fun handleListResult(jsonObject: JsonObject, t: Any, callbackListener: CallbackListener) {
        // Accepts two shapes: {"result":{"list":[..],"total":12}} gives the parsed list and "12",
        // and {"result":[a,b]} gives two items and "2"; any other result gives null and "0".
        if (jsonObject.has("result") && jsonObject.get("result").isJsonObject) {
            // json对象包含列表
            val jsonRes = jsonObject.getAsJsonObject("result")
            if (jsonRes.has("list") && jsonRes.get("list").isJsonArray) {
                val jsonArray = jsonRes.getAsJsonArray("list")
                val gson = createGson()
                // Gson builds an array of the element class and the spread copies it into a List;
                // a missing "total" throws and ends in handleResponse's catch.
                callbackListener.onSuccess(listOf(*gson.fromJson(jsonArray, t as Class<Array<T>>)), jsonRes.get("total").asString)
            } else
                callbackListener.onSuccess(mutableListOf<Any>(), "0")
        } else if (jsonObject.has("result") && jsonObject.get("result").isJsonArray) {
            // json数组
            val jsonArray = jsonObject.getAsJsonArray("result")
            // An empty array skips Gson and returns a new empty list with total "0".
            if (jsonArray.size() > 0) {
                val gson = createGson()
                callbackListener.onSuccess(listOf(*gson.fromJson(jsonArray, t as Class<Array<T>>)), jsonArray.size().toString())
            } else
                callbackListener.onSuccess(mutableListOf<Any>(), "0")
        } else
            callbackListener.onSuccess(null, "0")
    }

    /**
     * 对象类型数据
     */
    private fun handleObjectResult(jsonObject: JsonObject, t: Any, callbackListener: CallbackListener) {
        // 得到json对象
        if (jsonObject.has("result") && jsonObject.get("result").isJsonObject) {
            // The result object is converted to the class passed as t, and the server message is
            // passed as the second argument instead of a total.
            val gson = createGson()
            val json = jsonObject.getAsJsonObject("result")
            callbackListener.onSuccess(gson.fromJson(json, t as Class<T>), jsonObject.get("message").asString)
        } else
            callbackListener.onSuccess(null, jsonObject.get("message").asString)
    }


    /**
     * 其他不做处理的JSON类型
     */
    private fun handleResult(jsonObject: JsonObject, callbackListener: CallbackListener) {
        // Hands over Gson's own JsonObject or JsonArray unconverted; a missing or primitive result
        // gives null.
        if (jsonObject.has("result") && jsonObject.get("result").isJsonObject)
            callbackListener.onSuccess(jsonObject.getAsJsonObject("result"), jsonObject.get("message").asString)
        else if (jsonObject.has("result") && jsonObject.get("result").isJsonArray)
            callbackListener.onSuccess(jsonObject.getAsJsonArray("result"), jsonObject.get("message").asString)
        else
            callbackListener.onSuccess(null, jsonObject.get("message").asString)
    }

    /**
     * 头像等信息类型
     */
    private fun handleAvatarOrUrlResult(jsonObject: JsonObject, callbackListener: CallbackListener) {
        // Keys are checked in order avatar, url, list, so {"avatar":"a.png","url":"u"} returns
        // "a.png"; a list returns the whole result object.
        if (jsonObject.has("result") && jsonObject.get("result").isJsonObject) {
            val jsonRes = jsonObject.getAsJsonObject("result")
            if (jsonRes.has("avatar"))
                callbackListener.onSuccess(jsonRes.get("avatar").asString, jsonObject.get("message").asString)
            else if (jsonRes.has("url"))
                callbackListener.onSuccess(jsonRes.get("url").asString, jsonObject.get("message").asString)
            else if (jsonRes.has("list"))
                callbackListener.onSuccess(jsonRes, jsonObject.get("message").asString)
            else
                callbackListener.onSuccess(null, jsonObject.get("message").asString)
        } else
            callbackListener.onSuccess(null, jsonObject.get("message").asString)
    }

    /**
     * Calls with an empty tag are not tracked at all.
     */
    private fun addCall(tag: String, call: Call<ResponseBody>) {
        if (tag.isNotEmpty()) {
            if (pendingCalls.containsKey(tag)) {
                // An existing tag gets the call appended to its current list, so one tag can hold
                // many in-flight calls.
                pendingCalls[tag]!!.apply {
                    add(call)
                }.also { newCalls ->
                    pendingCalls[tag] = newCalls
                }
            } else {
                // The first call for a tag creates its list.
                pendingCalls[tag] = arrayListOf<Call<*>>().apply {
                    add(call)
                }
            }
        }
    }
}
