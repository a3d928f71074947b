/*
 * Starts AnniversaryService when the system broadcasts that boot has completed; any other action
 * delivered to this receiver is ignored.
 */
package com.elmetro.ring.activity.memor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 开机启动广播接收
 *
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            context.startService(Intent(context, AnniversaryService::class.java))
        }
    }
}
