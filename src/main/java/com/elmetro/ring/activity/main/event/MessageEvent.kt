package com.elmetro.ring.activity.main.event

/**
 * 通用消息事件
 */
class MessageEvent<T>(val action: String, val data: T?)
