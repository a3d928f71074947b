/*
 * Receives JPush broadcasts and routes them by intent action. Registration, rich-push and
 * connection events are only logged. Custom messages and arriving notifications are parsed for an
 * integer MsgType in the EXTRA_EXTRA JSON, and opened notifications launch a screen chosen by that
 * same type. An arriving notification sets a per-feature read-state flag or, for type 14, decodes
 * a sign card from the embedded dakaJson and posts it, then posts a menu unread refresh. Custom
 * message type 3 marks the user activated and posts a bind event, and type 5 opens the unbind
 * prompt.
 */
package com.elmetro.ring.jpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import cn.jpush.android.api.JPushInterface

import com.elmetro.ring.activity.album.PhotoListActivity
import com.elmetro.ring.activity.diary.ImpressActivity
import com.elmetro.ring.activity.guessmind.GuessMindActivity
import com.elmetro.ring.activity.main.MainActivity
import com.elmetro.ring.activity.main.event.BindUserEvent
import com.elmetro.ring.activity.main.event.UpdateMenuUnreadMsg
import com.elmetro.ring.activity.setting.ReceivedUnbindPromptActivity
import com.elmetro.ring.activity.sign.SignMsgListActivity
import com.elmetro.ring.activity.sign.util.SignCardMsgAddEvent
import com.elmetro.ring.model.SignCardItem
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.Utils
import com.elmetro.ring.util.postEvent
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

class JPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }

        // Missing extras fall back to an empty Bundle, so every branch below can read keys without
        // null checks; lookups on it just return null or 0.
        val bundle = intent.extras ?: Bundle()

        when (intent.action) {
            JPushInterface.ACTION_REGISTRATION_ID -> {
                val regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID)
                Logger.logVarargs(tag, "[JPushReceiver] 接收Registration Id : $regId")
            }

            JPushInterface.ACTION_MESSAGE_RECEIVED -> {
                Logger.logVarargs(tag, "[JPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE))
                // Context is nullable in this override, so handlers that post events or start
                // activities run only when it is present.
                if (context != null) {
                    handleCustomMessage(context, bundle)
                }
            }

            JPushInterface.ACTION_NOTIFICATION_RECEIVED -> {
                Logger.logVarargs(tag, "[JPushReceiver] 接收到推送下来的通知的ID: " + bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID))

                val extra = bundle.getString(JPushInterface.EXTRA_EXTRA)
                Logger.logNonEmpty(extra.orEmpty())

                if (context != null) {handleNotificationMsg(context, bundle)}
            }

            JPushInterface.ACTION_NOTIFICATION_OPENED -> {
                Logger.logVarargs(tag, "[JPushReceiver] 用户点击打开了通知")

                if (context != null) {
                    openNotificationTarget(context, bundle)
                }
            }

            JPushInterface.ACTION_RICHPUSH_CALLBACK -> Logger.logVarargs(tag, "[JPushReceiver] 用户收到到RICH PUSH CALLBACK: ${bundle.getString(JPushInterface.EXTRA_EXTRA)}")
            JPushInterface.ACTION_CONNECTION_CHANGE -> Logger.logVarargs(tag, "[JPushReceiver] ${intent.action} connected state change to ${intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false)}")
            else -> Logger.logVarargs(tag, "[JPushReceiver] Unhandled intent - " + intent.action)
        }
    }

    /**
     * 收到通知后执行相关操作
     */
    private fun handleNotificationMsg(context: Context, bundle: Bundle) {
        // An absent, empty or unparseable extra yields -1, which matches no branch here, so only
        // the unread refresh below is posted.
        val msgType = getMsgType(bundle)
        // 10: 猜心, 12: 印象, 13: 相册, 14: 打卡
        when (msgType) {
            10 -> AppUtil.saveBoolean("guess_msg_read_state", true)
            12 -> AppUtil.saveBoolean("impress_msg_read_state", true)
            13 -> AppUtil.saveBoolean("album_msg_read_state", true)
            14 -> {
                val card = parseSignCard(bundle)
                if (card != null) {
                    postEvent(SignCardMsgAddEvent(card))
                }
            }
        }
        // Posted for every arriving notification, known type or not, after any read-state flag
        // above has been saved.
        postEvent(UpdateMenuUnreadMsg())
    }

    /**
     * tap to see targets
     */
    private fun openNotificationTarget(context: Context, bundle: Bundle?) {
        val intent = Intent()
        // Example: extra {"MsgType":13} opens PhotoListActivity, while a missing or malformed
        // extra gives -1 and falls through to MainActivity.
        val msgType = getMsgType(bundle!!)
        when (msgType) {
            10 -> {
                intent.setClass(context, GuessMindActivity::class.java)
            }
            12 -> {
                intent.setClass(context, ImpressActivity::class.java)
            }
            13 -> {
                intent.setClass(context, PhotoListActivity::class.java)
            }
            14 -> {
                intent.setClass(context, SignMsgListActivity::class.java)
            }
            else -> {
                intent.setClass(context, MainActivity::class.java)
            }
        }
        // The whole push bundle is forwarded, so the opened screen receives the same JPush extras,
        // including EXTRA_EXTRA.
        intent.putExtras(bundle)
        // A receiver's context is not an Activity, so Android requires the new-task flag to start
        // an activity from it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * 获取消息类型
     */
    private fun getMsgType(bundle: Bundle): Int {
        val extra = bundle.getString(JPushInterface.EXTRA_EXTRA)
        var msgType = -1
        if (!extra.isNullOrEmpty()) {
            try {
                val jsonObject = JSONObject(extra)
                // An empty object {} keeps -1. An object without an integer MsgType throws, and
                // the exception is caught below, also leaving -1.
                if (jsonObject.length() > 0) {
                    msgType = jsonObject.getInt("MsgType")
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return msgType
    }

    /**
     * 处理收到的自定义推送消息
     */
    private fun handleCustomMessage(context: Context, bundle: Bundle) {
        // 1.获取消息
        val message = bundle.getString(JPushInterface.EXTRA_MESSAGE)
        // 2.获取额外json
        val extra = bundle.getString(JPushInterface.EXTRA_EXTRA)

        Logger.logNonEmpty(extra.orEmpty())

        // Without extra JSON there is no MsgType to dispatch on, so nothing beyond the log above
        // happens.
        if (Utils.isNullOrEmpty(extra)) {
            return
        }
        // 3.解析
        try {
            val jsonObject = JSONObject(extra)
            if (jsonObject.length() > 0) {
                // Only MsgType 3 and 5 act here, and other values are ignored. A missing or
                // non-integer MsgType throws JSONException, which is caught below.
                val msgType = jsonObject.getInt("MsgType")
                when (msgType) {
                    // 绑定用户
                    3 -> {
                        UserUtil.markActivated()
                        // The event carries RetrofitApi.SUCCESS_CODE with an empty message string.
                        postEvent(BindUserEvent(RetrofitApi.SUCCESS_CODE, ""))
                    }
                    // 解除绑定
                    5 -> startUnbindPrompt(context)
                }
            }
        }
        catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * 被解除绑定后弹出提示
     */
    private fun startUnbindPrompt(context: Context) {
        val intent = Intent(context, ReceivedUnbindPromptActivity::class.java)
        // Needed for the same reason as in openNotificationTarget: the receiver context is not an
        // Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * 解析打卡卡片信息
     */
    private fun parseSignCard(bundle: Bundle): SignCardItem? {
        val extra = bundle.getString(JPushInterface.EXTRA_EXTRA)
        var card: SignCardItem? = null
        if (!extra.isNullOrEmpty()) {
            try {
                val jsonObject = JSONObject(extra)
                if (jsonObject.length() > 0) {
                    // Expects dakaJson as a field holding JSON text. A missing key or malformed
                    // JSON throws and is caught, so null is returned and handleNotificationMsg
                    // skips the sign-card event.
                    val signCardJson = jsonObject.getString("dakaJson")
                    val gson = Gson()
                    card = gson.fromJson(signCardJson.toString(),
                                         SignCardItem::class.java)
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return card
    }

    companion object {
        /**
         * Log tag passed to the logVarargs calls above.
         */
        private var tag = "JPush"
    }
}
