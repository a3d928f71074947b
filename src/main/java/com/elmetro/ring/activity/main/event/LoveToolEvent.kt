package com.elmetro.ring.activity.main.event

import com.elmetro.ring.model.Category

/**
 * 真爱工具列表结果，index 为总数
 */
class LoveToolEvent(val categories: MutableList<Category>?, val index: Int)
