package com.elmetro.ring.activity.main.event

import com.elmetro.ring.model.User

/**
 * 获取用户信息结果
 */
class DringUserInfoEvent (val user: User?, val action: String = "", val status: Int, val message: String?)
