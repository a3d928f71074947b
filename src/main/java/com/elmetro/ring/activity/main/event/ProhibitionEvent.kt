package com.elmetro.ring.activity.main.event

/**
 * 账号被禁言
 */
class ProhibitionEvent
