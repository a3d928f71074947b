package com.elmetro.ring.activity.main.event

/**
 * 第三方账号绑定本应用账号
 *
 */
class BindThirdPlatformEvent (val platformName: String?, val platformType: Int = 0, val message: String? = "")
