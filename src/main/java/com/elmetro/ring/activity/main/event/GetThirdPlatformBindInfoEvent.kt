package com.elmetro.ring.activity.main.event

import com.elmetro.ring.model.ThirdPLBindInfo

/**
 * 获取多个第三方平台的绑定信息
 */
class GetThirdPlatformBindInfoEvent(val bindInfoList: ArrayList<ThirdPLBindInfo>?,
                                    val code: Int = 0,
                                    val message: String? = "")
