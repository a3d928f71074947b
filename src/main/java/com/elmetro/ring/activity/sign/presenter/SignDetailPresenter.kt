/*
 * Drives a sign-in detail screen. readIntent reads the user id from the launching Intent and calls
 * loadWithMode, which fires the detail, day-list and friend-list requests through SignApi, each
 * tagged with dataAction. The on...Event handlers accept only events carrying that action and the
 * current userId, and pass their payloads to the attached SignDetailView, if there is one.
 * selectMode re-requests only the day list and friends for another mode. submitCard posts a new
 * card, shows the outcome in a dialog and reloads on success. The mode field and the ready flag
 * hold the state shared between these calls.
 */
package com.elmetro.ring.activity.sign.presenter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.view.CustomDialog
import com.elmetro.ring.activity.sign.util.SignCardMsgAddEvent
import com.elmetro.ring.activity.sign.util.SignDayListEvent
import com.elmetro.ring.activity.sign.util.SignDetailEvent
import com.elmetro.ring.activity.sign.util.SignFriendEvent
import com.elmetro.ring.activity.sign.view.SignDetailView
import com.elmetro.ring.api.SignApi
import com.elmetro.ring.model.SignCardItem
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.postEvent
import com.hannesdorfmann.mosby.mvp.MvpBasePresenter

/**
 * act is the context used to inflate and show the result dialog.
 */
class SignDetailPresenter internal constructor(internal var act: Activity) : MvpBasePresenter<SignDetailView>() {

    /**
     * Empty until readIntent runs; it is both the id sent with every request and the filter
     * applied to incoming events.
     */
    internal var userId = ""
    /**
     * Passed with every SignApi request here; the event handlers ignore events with any other
     * action.
     */
    internal val dataAction = "sign_detail_data_action"
    internal var signId = ""
    internal var pageSize = 10
    /**
     * Mode code "0", "1" or "2" as produced by toModeCode; submitCard reloads with it after a
     * successful card.
     */
    internal var mode = "0"

    fun onFriendEvent(event: SignFriendEvent) {
        if (dataAction == event.action && userId == event.userId) {
            val view = getView();

            // friends is asserted non-null, so an event without a list throws NullPointerException
            // here.
            view?.showFriendList(event.index, event.friends!!)
        }
    }

    /**
     * 打卡详情
     */
    fun onDetailEvent(event: SignDetailEvent) {
        if (dataAction == event.action && userId == event.userId) {
            val card = event.card
            // An event without a card is ignored rather than clearing the view.
            if (card != null) {
                val view = getView();
                view?.showCard(card)
            }
        }
    }

    fun onDayListEvent(event: SignDayListEvent) {
        if (dataAction == event.action && userId == event.userId) {
            val view = getView();

            view?.showSignDays(event.days!!,event.type)
        }
    }

    /**
     *
     * @param modeName  早安卡/1、晚安卡/2, 其余为0
     */
    internal fun selectMode(modeName: String) {
        // Unlike loadWithMode, the card detail is not re-requested; only the day list and the
        // first friend page follow the new mode.
        mode = toModeCode(modeName)
        requestDayList(mode, userId!!)
        requestFriends(mode, userId!!, 1, pageSize)
    }

    /**
     * 名字转代码
     */
    internal fun toModeCode(modeName: String): String {
        var mode = "0"
        // Accepts either the display name or its code, so "晚安卡" and "2" both give "2"; any other
        // input leaves "0".
        when (modeName) {
            "早安卡", "1" -> mode = "1"
            "晚安卡", "2" -> mode = "2"
        }
        return mode
    }


    /**
     * False while a submitCard request is in flight; both callbacks set it back to true.
     */
    internal var ready = true


    /**
     * 打卡
     */
    internal fun submitCard() {
        if (!ready) {
            AppUtil.showToastOnMainThread("打卡中,请稍候...")
        } else {
            // Cleared before the request, so repeated taps only show the waiting toast.
            ready = false;

            SignApi.signMyName(UserUtil.nickname, object : CallbackListener {
                override fun onSuccess(data: Any?, msg: String?) {
                    if (data != null) {
                        val items = data as List<SignCardItem?>;
                        // Each item with a URL triggers its own dialog, reload and
                        // SignCardMsgAddEvent.
                        for (item in items) {

                            val url = item!!.url
                            if (!url.isNullOrEmpty()) {
                                inviteSuccess("打卡图生成成功,请前往信息列表处查看~");
                                loadWithMode(mode)
                                // Here this is the anonymous CallbackListener, not the presenter.
                                postEvent(this, SignCardMsgAddEvent(item, ""))

                            } else {
                                // A failure dialog with the item's content appears only for a
                                // single-item response; failed items in a longer list produce no
                                // message.
                                if (items.size == 1) {
                                    inviteSuccess("打卡图生成失败," + item.content);
                                }
                            }
                        }
                    }
                    // Reached even when data is null, so any success response re-enables
                    // submitting.
                    ready = true;
                }

                override fun onError(errMsg: String?, errCode: Int) {
                    ready = true;
                    AppUtil.showToastOnMainThread(errMsg)
                }
            })
        }
    }

    internal fun readIntent(intent: Intent) {
        // Missing extras leave empty strings rather than null.
        userId = if (intent.hasExtra("userId")) intent.getStringExtra("userId") else ""
        signId = if (intent.hasExtra("id")) intent.getStringExtra("id") else ""

        // Always starts in mode "0", whatever mode was active before.
        loadWithMode("0")
    }

    internal fun loadWithMode(modeName: String) {

        mode = toModeCode(modeName)

        requestSignDetail(userId!!)
        requestDayList(mode, userId!!)
        requestFriends(mode, userId!!, 1, pageSize)
    }

    /**
     * Friend requests always ask for page 1 with pageSize entries.
     */
    internal fun requestFriends(mode: String, userId: String, pageIndex: Int, pageSize: Int) {
        SignApi.loadSignFriendList(dataAction, mode, userId, pageIndex, pageSize)
    }

    internal fun requestSignDetail(userId: String) {
        SignApi.loadSignCardDetail(dataAction, userId)
    }

    internal fun requestDayList(mode: String, userId: String) {
        SignApi.loadSignDayList(dataAction, mode, userId)
    }


    /**
     * 显示只有确定按钮的提示框
     */
    private fun inviteSuccess(content: String) {
        val dialogView = LayoutInflater.from(act)
                .inflate(R.layout.dialog_with_one_sbtn, null)

        // Declared before construction so the listener's onConfirm can reach the dialog it belongs
        // to.
        var dialog: CustomDialog? = null
        dialog = CustomDialog(act, dialogView,
                object : CustomDialog.OnCustomDialogListener {
                    override fun onConfirm() {
                        //完成
                        dialog?.dismiss()
                    }
                })
        dialog!!.setConfirmText("确定")
        dialog.setDialogMessage(content)
        dialog.setDialogTitle("温馨提示")
        // Not cancelable, so the confirm button is the way to close it.
        dialog.setCancelable(false)
        dialog.show()
    }

}
