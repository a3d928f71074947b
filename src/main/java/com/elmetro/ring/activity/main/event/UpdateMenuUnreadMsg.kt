package com.elmetro.ring.activity.main.event

/**
 * 推送到达后更新菜单未读状态
 */
class UpdateMenuUnreadMsg
