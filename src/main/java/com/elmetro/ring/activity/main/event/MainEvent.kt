/*
 * A plain mutable holder whose three fields start empty or zero and are filled in after
 * construction.
 */
package com.elmetro.ring.activity.main.event

/**
 * 主页事件：下载新版本的进度（unreadCount）与完成后的文件路径（themeUrl）
 */
class MainEvent {
    var action: String = ""
    var unreadCount: Int = 0
    var themeUrl: String = ""
}
