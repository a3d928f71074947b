package com.elmetro.ring.activity.main.event

import com.elmetro.ring.model.Info

/**
 * 检查版本更新结果
 */
class CheckUpgradeEvent (val info: Info?,
                         val action: String = "",
                         val status: Int = 0,
                         val message: String? = "")
