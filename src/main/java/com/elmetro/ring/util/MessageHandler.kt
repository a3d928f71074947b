/*
 * A main-thread Handler base class whose subclasses receive the owner together with each message.
 */
package com.elmetro.ring.util

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

/**
 * 主线程 Handler，只弱引用其所有者；所有者被回收后消息不再分发
 */
abstract class MessageHandler<T>(owner: T) : Handler(Looper.getMainLooper()) {

    /**
     * Weak, so pending messages do not keep the owner alive.
     */
    private val ownerRef = WeakReference(owner)

    abstract fun dispatchMessage(owner: T, msg: Message)

    override fun handleMessage(msg: Message) {
        ownerRef.get()?.let { dispatchMessage(it, msg) }
    }
}
