/*
 * Two notification switches are stored as booleans through AppUtil under fixed keys. Each read
 * goes to AppUtil again, and an unset key reads as true.
 */
package com.elmetro.ring.util

/**
 * 通知栏设置
 */
object NotifyUtil {
    var isMessagePushEnabled: Boolean
        get() = AppUtil.getBooleanPref("message_push_setting", true)
        set(messagePushEnabled) {
            AppUtil.saveBoolean("message_push_setting", messagePushEnabled)
        }
    
    var isChatMessageNotifyEnabled: Boolean
        get() = AppUtil.getBooleanPref("chat_message_notify_setting", true)
        set(chatMessageNotifyEnabled) {
            AppUtil.saveBoolean("chat_message_notify_setting", chatMessageNotifyEnabled)
        }
    
}
