package com.elmetro.ring.activity.main.event

/**
 * 退出账号结果
 */
class LogoutAccountEvent(val resultCode: Int, val message: String?)
