/*
 * Turns any throwable from a network call into an ApiException with a numeric code and a
 * user-facing message. fromThrowable checks the type in order: HTTP errors keep their HTTP status,
 * ServerException passes its own code and message through, the four parse-error types share one
 * code, and connection and timeout failures get their own codes. Anything else becomes an unknown
 * error with no cause attached.
 */
package com.elmetro.ring.okhttp

import android.net.ParseException
import android.util.MalformedJsonException
import com.google.gson.JsonParseException
import org.json.JSONException
import retrofit2.HttpException
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * 功能：客户端自定义异常
 */
class ApiException : Exception {
    var code = 0
    var msg: String? = null
    /**
     * These fixed codes fall in 1000–1004, apart from HTTP status codes such as 404 or 500.
     */
    val unknownErrorCode = 1000
    val parseErrorCode = 1001
    val serverErrorCode = 1002
    val connectErrorCode = 1003
    val timeoutErrorCode = 1004

    constructor(throwable: Throwable, errorCode: Int, errorMsg: String?) : super(throwable) {
        code = errorCode
        msg = errorMsg
    }

    constructor(errorCode: Int, errorMsg: String?) {
        code = errorCode
        msg = errorMsg
    }

    /**
     * For example, a SocketTimeoutException yields code 1004 with the timeout message, and an
     * IllegalStateException matches no branch and yields 1000.
     */
    public fun fromThrowable(e: Throwable): ApiException {
        var apiException: ApiException? = null
        if (e is HttpException) {
            apiException = ApiException(e, e.code(), "服务器异常")
        } else if (e is ServerException) {
            apiException = ApiException(e, e.code, e.msg)
        } else if (e is JsonParseException) {
            apiException = ApiException(e, parseErrorCode, "服务器解析错误")
        } else if (e is JSONException) {
            apiException = ApiException(e, parseErrorCode, "服务器解析错误")
        } else if (e is ParseException) {
            apiException = ApiException(e, parseErrorCode, "服务器解析错误")
        } else if (e is MalformedJsonException) {
            apiException = ApiException(e, parseErrorCode, "服务器解析错误")
        } else if (e is ConnectException) {
            apiException = ApiException(e, connectErrorCode, "服务器连接失败")
        } else if (e is SocketTimeoutException) {
            apiException = ApiException(e, timeoutErrorCode, "服务器连接超时")
        }
        return apiException ?: ApiException(unknownErrorCode, "未知错误")
    }

}
