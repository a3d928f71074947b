package com.elmetro.ring.activity.main.event

/**
 * 修改头像结果：source 为响应码，path 为响应消息
 */
class ModifyUserAvatarEvent(val avatar: String?, val source: Int, val path: String?)
