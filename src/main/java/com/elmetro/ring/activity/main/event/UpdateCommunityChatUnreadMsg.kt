package com.elmetro.ring.activity.main.event

/**
 * 情侣密聊有未读消息
 */
class UpdateCommunityChatUnreadMsg
