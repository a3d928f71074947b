package com.elmetro.ring.activity.main.event

import com.elmetro.ring.model.User

/**
 * 第三方登录结果
 */
class LoginByThirdPlatformEvent(val loginUser: User?, val boundUser: User?, val platformType: String, val status: Int, val token: String?)
