package com.elmetro.ring.activity.main.event

/**
 * 登录成功事件：type 为事件类型，其余为登录前页面带来的参数
 */
class LoginEvent(val type: String, val srcType: Int, val imgUrls: Array<String>?, val imgDescs: Array<String>?)
