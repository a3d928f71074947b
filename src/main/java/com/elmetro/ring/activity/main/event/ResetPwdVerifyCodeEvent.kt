package com.elmetro.ring.activity.main.event

/**
 * 重置密码验证码发送结果
 */
class ResetPwdVerifyCodeEvent(val resultCode: Int, val message: String?)
