package com.elmetro.ring.activity.main.event

/**
 * 修改主页主题背景结果，type 为响应码
 */
class ModifyMainThemeCoverEvent(val cover: String?, val type: Int = 0, val message: String? = "")
