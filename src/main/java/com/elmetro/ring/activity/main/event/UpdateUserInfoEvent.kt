package com.elmetro.ring.activity.main.event

/**
 * 个人资料已更新
 */
class UpdateUserInfoEvent
