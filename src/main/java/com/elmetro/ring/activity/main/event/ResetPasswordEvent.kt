package com.elmetro.ring.activity.main.event

/**
 * 重置密码结果
 */
class ResetPasswordEvent(val resultCode: Int, val message: String?)
