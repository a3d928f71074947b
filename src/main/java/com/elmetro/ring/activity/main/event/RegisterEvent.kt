package com.elmetro.ring.activity.main.event

import com.elmetro.ring.model.User

/**
 * 注册结果
 */
class RegisterEvent(val user: User?, val resultCode: Int, val message: String?)
