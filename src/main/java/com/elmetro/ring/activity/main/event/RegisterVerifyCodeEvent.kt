package com.elmetro.ring.activity.main.event

import com.elmetro.ring.model.RegCode

/**
 * 获取短信验证码结果：type 为响应码，phone 为响应消息
 */
class RegisterVerifyCodeEvent(val type: Int, val phone: String?, val regCode: RegCode? = null)
