/*
 * Runtime exception that carries a server-side error code and message, which
 * ApiException.fromThrowable passes through unchanged.
 */
package com.elmetro.ring.okhttp

/**
 * 功能：异常处理
 */
class ServerException : RuntimeException {
    var code = 0
    var msg: String? = null

    constructor(throwable: Throwable, errorCode: Int, errorMsg: String?) : super(throwable) {
        code = errorCode
        msg = errorMsg
    }

    constructor(errorCode: Int, errorMsg: String?) {
        code = errorCode
        msg = errorMsg
    }
}
