package com.elmetro.ring.activity.main.event

/**
 * 订单数量信息
 */
class OrderNumInfoEvent(val types: ArrayList<String>?, val status: Int, val message: String?)
