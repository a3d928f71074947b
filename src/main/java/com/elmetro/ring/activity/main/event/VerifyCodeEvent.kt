package com.elmetro.ring.activity.main.event

/**
 * 校验验证码结果：phone 为 is_pass，type 为响应码，code 为响应消息
 */
class VerifyCodeEvent(val phone: String?, val type: Int, val code: String?)
