package com.elmetro.ring.activity.main.event

/**
 * 主页菜单（相册、印记、猜心思）有未读消息
 */
class UpdateCommunityMenuUnreadMsg
