package com.elmetro.ring.activity.main.event

import com.elmetro.ring.model.RegCode

/**
 * 手机号的验证结果
 */
class CheckMobileEvent (val code: Int,
                        val message: String?,
                        var regCode: RegCode? = null,
                        var step: Int = 0)
