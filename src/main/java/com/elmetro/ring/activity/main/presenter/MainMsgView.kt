/*
 * Callbacks that the main screen receives for new chat messages.
 */
package com.elmetro.ring.activity.main.presenter

import com.tencent.qcloud.timchat.model.CustomMessage

interface MainMsgView {

    fun onNewMessage()

    fun onCustomMessage(type: CustomMessage.Type)

}
