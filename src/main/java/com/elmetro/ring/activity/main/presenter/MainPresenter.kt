/*
 * Forwards chat message events to a MainMsgView by observing the MessageEvent singleton from the
 * moment it is constructed. A TIMMessage becomes onNewMessage. A CustomMessage is dropped if it is
 * typing or invalid; otherwise it is passed to onCustomMessage with its type, after any notify
 * type has set its persisted flag.
 */
package com.elmetro.ring.activity.main.presenter

import com.elmetro.ring.util.AppUtil
import com.tencent.imsdk.TIMMessage
import com.tencent.qcloud.presentation.event.MessageEvent
import com.tencent.qcloud.timchat.model.CustomMessage
import java.util.Observable
import java.util.Observer

class MainPresenter(mainMsgView: MainMsgView) : Observer {

    /**
     * Nullable, and only ever called with safe calls, so a missing view simply drops the callback.
     */
    private var msgView: MainMsgView? = null

    init {
        MessageEvent.getInstance().addObserver(this)
        msgView = mainMsgView
    }

    override fun update(observable: Observable?, o: Any?) {
        // 新消息回调
        if (observable != null && observable is MessageEvent) {
            if (o == null) {
                return
            }
            if (o is TIMMessage) {
                // 普通消息
                msgView?.onNewMessage()
            } else if (o is CustomMessage) {
                // Typing indicators and invalid payloads return here, so the view never hears
                // about them.
                if(o.type == CustomMessage.Type.TYPING || o.type == CustomMessage.Type.INVALID){
                    return
                }
                when(o.type){
                    // The three notify types each store true under their own key before the view
                    // is told; any other type only reaches the view.
                    CustomMessage.Type.ALBUM_NOTIFY -> AppUtil.saveBoolean("album_msg_read_state", true)
                    CustomMessage.Type.IMPRESS_NOTIFY -> AppUtil.saveBoolean("impress_msg_read_state", true)
                    CustomMessage.Type.GUESS_NOTIFY -> AppUtil.saveBoolean("guess_msg_read_state", true)
                    else -> {}
                }
                msgView?.onCustomMessage(o.type)
            }
        }
    }

}
