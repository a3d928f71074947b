package com.elmetro.ring.activity.main.event

/**
 * 修改密码结果
 */
class ModifyPasswordEvent(val resultCode: Int, val message: String?)
