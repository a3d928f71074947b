package com.elmetro.ring.activity.main.event

/**
 * 登录凭证失效（status -961）
 */
class NotLoginEvent(val data: Any?, val status: Int, val message: String?)
