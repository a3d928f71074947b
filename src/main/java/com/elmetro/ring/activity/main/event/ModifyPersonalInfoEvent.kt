package com.elmetro.ring.activity.main.event

/**
 * 修改个人资料结果
 */
class ModifyPersonalInfoEvent(val resultCode: Int, val message: String?)
