package com.elmetro.ring.activity.main.event

/**
 * 退出登录事件
 */
class LogoutEvent
