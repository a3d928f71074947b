/*
 * Lets the user pick a relationship status and sends it to the server as part of the personal
 * info. onCreate reads any list passed in the intent, and showStatusList adds the constant
 * statuses and draws one tappable row per entry. A tap stores the row's id in loveStatus and calls
 * PersonalApi.modifyPersonalInfo. The reply comes back on the main thread as a
 * ModifyPersonalInfoEvent, which reads that same loveStatus, so it must be set before the request
 * is sent. The bus registration made in onCreate is undone in onDestroy.
 */
package com.elmetro.ring.activity.personal

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.ModifyPersonalInfoEvent
import com.elmetro.ring.api.PersonalApi
import com.elmetro.ring.model.Info
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Constants
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.UserUtil
import kotlinx.android.synthetic.main.activity_emotion.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EmotionStateActivity : BaseActivity() {
    private var fromCompleteInfo = false

    private lateinit var hostActivity: Activity

    private var statusInfos: ArrayList<Info>? = ArrayList()

    private var loveStatus = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emotion)
        hostActivity = this
        regEventBus()

        // A passed list replaces the empty default, and showStatusList then appends the constant
        // statuses after its entries.
        if (intent != null && intent.hasExtra("list")) statusInfos = intent.getParcelableArrayListExtra("list")
        if (intent != null && intent.hasExtra("fromCompleteInfo")) fromCompleteInfo = intent.getBooleanExtra("fromCompleteInfo", false)

        initToolbar(getString(R.string.love_status))
        showStatusList()
    }

    /**
     * Stores the chosen id first because OnEvent saves it only after the server accepts the
     * change.
     */
    private fun updateLoveStatus(loveStatus: String, statusName: String?) {
        this.loveStatus = loveStatus

        submitLoveStatus()
    }

    private fun showStatusList() {
        var i = 0
        // statusIds is indexed by relationshipStatuses' size, so it must hold at least as many entries.
        while (i < Constants.relationshipStatuses.size) {
            // Builds the entries by pairing statusIds and relationshipStatuses at the same index.
            // For example, a passed list of 2 entries plus 4 constants gives a statusSize of 6.
            val info = Info(Constants.statusIds[i].toString(), Constants.relationshipStatuses[i])
            statusInfos!!.add(info)
            i++
        }

        if (statusInfos != null) {
            // Clears existing rows so a repeat call does not stack a second copy.
            ll_status.removeAllViews()

            val statusSize = statusInfos!!.size
            // With no entries the container is hidden instead of being left empty.
            if (statusSize == 0) {
                ll_status.visibility = android.view.View.GONE
            } else {
                for (i in 0 until statusSize) {
                    // For an activated user, every entry titled relationshipStatuses[0] is left out of the list.
                    if (UserUtil.isActivated() && statusInfos!![i].infoTitle == Constants.relationshipStatuses[0]) continue

                    val view = TextView(hostActivity)
                    // Each row fills the width, is 56dp tall and has 16dp of padding on each side.
                    view.layoutParams = LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        AppUtil.dpToPx(56F)
                    )
                    val padding = AppUtil.dpToPx(16F)
                    view.setPadding(padding, 0, padding, 0)
                    view.setBackgroundResource(R.drawable.btn_background_selector)
                    view.gravity = android.view.Gravity.CENTER_VERTICAL

                    view.setTextColor(hostActivity.resources.getColor(R.color.content_color))
                    view.textSize = 14F
                    view.text = statusInfos!![i].infoTitle
                    // Copies the id and title per row so each click listener sends its own row's
                    // values, not the values of the last row.
                    val statusId = statusInfos!![i].infoId
                    val statusName = statusInfos!![i].infoTitle

                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            updateLoveStatus(statusId, statusName)
                        }
                    })

                    ll_status.addView(view)

                    // Adds a 1px divider after every drawn row except the one at the last index. A
                    // row skipped by the continue above adds neither a row nor a divider.
                    if (i != statusSize - 1) {
                        val line = TextView(hostActivity)
                        line.layoutParams = LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            1
                        )
                        line.setBackgroundColor(hostActivity.resources.getColor(R.color.line_color))
                        ll_status.addView(line)

                    }
                }
            }
        }
    }

    private fun submitLoveStatus() {
        try {
            // Shows a loading dialog that OnEvent dismisses when the reply arrives. An exception
            // is only printed.
            val message = getString(R.string.wait_tips)
            showLoadingDialog(message)
            val personalInfo = UserUtil.buildUser()
            personalInfo.loveStatusValue = loveStatus
            PersonalApi.modifyPersonalInfo(personalInfo)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnEvent(modifyPersonalInfoEvent: ModifyPersonalInfoEvent) {
        dismissLoadingDialog()
        val resultCode = modifyPersonalInfoEvent.resultCode
        if (resultCode == RetrofitApi.getSuccessCode()) {
            // Parses the stored id as an Int, so ids must be numeric text. The constant ids come
            // from statusIds[i].toString().
            AppUtil.saveInt("user_state", loveStatus.toInt())
            UserUtil.ensureActivity(this)
            finish()
        } else {
            // A null server message shows as an empty warning.
            DringUtil.showWarning(context, modifyPersonalInfoEvent.message ?: "")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
