package com.elmetro.ring.activity.main.event

/**
 * 玫瑰城堡页面事件
 */
class RoseCastleEvent(val action: String)
