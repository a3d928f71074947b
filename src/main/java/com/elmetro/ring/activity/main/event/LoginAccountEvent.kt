package com.elmetro.ring.activity.main.event

import com.elmetro.ring.model.User

/**
 * 登录状态数据
 */
class LoginAccountEvent(val user: User?,        // 现在的用户信息
                        val previousUser: User?, // 上次执行的账户信息
                        val status: Int, // 调用API的响应结果
                        val message: String?)
