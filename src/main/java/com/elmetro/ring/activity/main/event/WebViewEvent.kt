package com.elmetro.ring.activity.main.event

/**
 * 网页内容事件，url 为 HTML 内容
 */
class WebViewEvent(val url: String?)
