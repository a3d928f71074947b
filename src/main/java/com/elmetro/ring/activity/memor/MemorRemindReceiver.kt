/*
 * Handles the reminder broadcasts. A check-remind action is re-broadcast within the app and
 * setDailyReminder is called again, an open-main action launches MainActivity, and the
 * only-open-main action is ignored.
 */
package com.elmetro.ring.activity.memor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elmetro.ring.activity.main.MainActivity
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil

class MemorRemindReceiver : BroadcastReceiver() {

    /**
     * 定时提醒用的广播
     */
    override fun onReceive(context: Context, intent: Intent) {
        var action = intent.action
        if (action == DrAction.checkRemind) {
            // 发广播
            AppUtil.sendBroadcastAction(context, DrAction.checkRemind)
            // Calls setDailyReminder with true after each check broadcast.
            DringUtil.setDailyReminder(context, true)
        } else if (action == DrAction.onlyOpenMainActivity) {
            // 此广播不做处理
        } else if (action == DrAction.openMainActivity) {
            // 打开指定界面
            openTargetScreen(context, 0)
        }
    }


    fun openTargetScreen(context: Context, type: Int) {
        var intent: Intent
        // Type 0 opens MainActivity and any other value opens MemorListActivity; onReceive only
        // passes 0.
        if (type == 0) {
            intent = Intent(context, MainActivity::class.java)
        } else {
            intent = Intent(context, MemorListActivity::class.java)
        }
        // A receiver's context has no activity task, so Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from it.
        intent!!.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }


}
