package com.elmetro.ring.activity.main.event

/**
 * 第三方账号绑定本应用账号
 *
 */
class BindUserEvent (val code: Int, val message: String?)
