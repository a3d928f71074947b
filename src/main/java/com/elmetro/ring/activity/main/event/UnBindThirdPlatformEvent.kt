package com.elmetro.ring.activity.main.event

/**
 * 解绑第三方账号结果，openId 为响应消息
 */
class UnBindThirdPlatformEvent(val platform: String?, val resultCode: Int, val openId: String?)
