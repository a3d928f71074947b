package com.elmetro.ring.activity.main.event

import com.elmetro.ring.model.MemorialDay

/**
 * 主页纪念日更新，memorialDay 为空时重新获取
 */
class MainUpdateMemorialDayEvent(val memorialDay: MemorialDay?)
