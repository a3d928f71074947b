package com.elmetro.ring.activity.main.event

/**
 * 解除情侣绑定结果
 */
class UnBindUserEvent(val resultCode: Int, val message: String?)
