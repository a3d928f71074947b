package com.elmetro.ring.activity.main.event

import com.elmetro.ring.model.User

/**
 * 获取用户及其绑定用户信息结果
 */
class UserInfoEvent(val user: User?, val otherUser: User?, val status: Int, val message: String?)
