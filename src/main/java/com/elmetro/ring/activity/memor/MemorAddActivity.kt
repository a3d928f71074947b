/*
 * Adds or edits a memorial day, holding the title, date, pin flag and reminder code in one
 * MemorialDay model that the views write into as the user edits. initViews loads any passed-in
 * record into the views and then attaches the listeners. The save button checks the input, shows a
 * loading dialog and calls MemorialDayApi; the callback forwards the result to MyHandler as
 * message code 1 or -1. MyHandler finishes the work: on success it posts a MemorEvent through
 * EventBus and calls back(), and on failure it shows a warning.
 */
package com.elmetro.ring.activity.memor

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.memor.tool.DateUtil
import com.elmetro.ring.activity.memor.tool.MemorEvent
import com.elmetro.ring.api.MemorialDayApi
import com.elmetro.ring.model.MemorialDay
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.LengthFilter
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.ContextMenuPopu
import com.elmetro.ring.view.WheelDatePopu
import com.elmetro.ring.view.listener.OnWheelDateListener
import kotlinx.android.synthetic.main.activity_memor_add.*
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

class MemorAddActivity : BaseActivity() {
    /**
     * Starts empty for a new entry; initViews may replace it with the record from the intent, and
     * every listener writes into whichever instance is current.
     */
    private var memorialDay = MemorialDay()
    private var datePopu: WheelDatePopu? = null
    private var menuPopu: ContextMenuPopu? = null
    /**
     * Created as a field, so the no-argument Handler binds to the looper of the thread that
     * constructs the activity.
     */
    private val handler = MyHandler(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_memor_add)
        context = this
        initViews()
    }

    fun setListeners() {
        toolbar!!.bindNoDoubleClickListener {
            InputTool.hideSoftInput(context, tv_date.windowToken)
        }
        tv_date.bindNoDoubleClickListener {
            InputTool.hideSoftInput(this@MemorAddActivity, tv_date.windowToken)
            if (datePopu == null){
                datePopu = WheelDatePopu(context)
                // The date is seeded from the model only on first open; later opens reuse this
                // popup and reset its wheel to today instead.
                datePopu!!.setDate(memorialDay.time)
                datePopu!!.setDateListener(object : OnWheelDateListener {
                    override fun onDateChanged(year: Int, month: Int, day: Int, date: String) {
                        // A date is accepted only when DateUtil.compare(today, date) is zero or
                        // more; otherwise the label and model time stay unchanged.
                        if (DateUtil.compare(DateUtil.today(), date) >= 0) {
                            tv_date.text = date
                            memorialDay.time = date
                        } else {
                            DringUtil.showWarning(this@MemorAddActivity, "亲,您时间选择错误,还没到这个点呢^_^")
                        }
                    }
                })
            }else{
                datePopu!!.setDate(DateUtil.today())
            }
            datePopu!!.showAtBottom(base_layout!!)
        }

        tb_toppin.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // The model stores the pin flag as the string "1" or "0", not as a boolean.
                if (isChecked) memorialDay.toppin = "1" else memorialDay.toppin = "0"
            }
        })

        tv_right!!.bindNoDoubleClickListener {
            val title = et_title.text.toString().trim()
            // Title is checked before date, so only the first missing field is reported, and the
            // trimmed title is written to the model only after both checks pass.
            if (TextUtils.isEmpty(title)) {
                DringUtil.showWarning(context, "请输入名称")
            }else if (TextUtils.isEmpty(memorialDay.time)) {
                DringUtil.showWarning(context, "请选择日期")
            }else {
                memorialDay.title = title
                saveMemorial()
            }
        }

        tv_remind.bindNoDoubleClickListener {
            InputTool.hideSoftInput(this@MemorAddActivity, tv_date.windowToken)
            val menu=arrayOf("不提醒","每月提醒","每年提醒")
            // Listener indexes follow the order of the menu labels, so index 0 is the first entry.
            showMenu(menu,
                    MenuOnClickListener(0),
                    MenuOnClickListener(1),
                    MenuOnClickListener(2) )
        }
    }

    private fun initViews() {
        initToolbar("添加纪念日")
        showRight("保存")
        // A record with an empty time is a preset. Its title is locked, its id moves to
        // markPresetId and its id is cleared. A record with a time keeps its id and stays editable
        // only when markPresetId is "0".
        if (intent != null && intent.hasExtra("memorialDay")) {
            memorialDay = intent.getParcelableExtra<MemorialDay>("memorialDay")
            if (TextUtils.isEmpty(memorialDay.time)) {
                et_title.isEnabled = false
                memorialDay.markPresetId = memorialDay.id
                memorialDay.id = ""
            } else {
                if ("0" == memorialDay.markPresetId) {
                    et_title.isEnabled = true
                } else {
                    et_title.isEnabled = false
                }
            }
        }

        val filters = arrayOf<InputFilter>(LengthFilter(20))
        // Assigning the array replaces any filters set in the layout.
        et_title.filters = filters
        tv_date.text = memorialDay.time
        et_title.setText(memorialDay.title)
        if ("1" == memorialDay.toppin) {
            tb_toppin.isChecked = true
        }else {
            tb_toppin.isChecked = false
        }

        // Any reminder value other than "1" or "2", including null, is shown as no reminder and
        // normalised to "0" before saving.
        if ("1" == memorialDay.reminder) {
            tv_remind.text = "按年提醒"
        }else if ("2" == memorialDay.reminder) {
            tv_remind.text = "按月提醒"
        }else{
            tv_remind.text = "不提醒"
            memorialDay.reminder = "0" //0不提醒，1按年提醒，2按月提醒
        }

        setListeners()
    }

    fun setMenuPopu(menuPopu: ContextMenuPopu?) {
        this.menuPopu = menuPopu
    }

    fun getMenuPopu(): ContextMenuPopu? {
        return menuPopu
    }
    /**
     * 显示底部弹出菜单
     */
    fun showMenu(menuText: Array<String>, vararg menuOnClickListener: View.OnClickListener) {
        // Each call builds a new popup and replaces the stored one; if base_layout is null,
        // nothing is shown.
        menuPopu = ContextMenuPopu(context!!, true, menuText, * menuOnClickListener)
        if (base_layout != null) {
            menuPopu!!.showAtLocation(base_layout!!, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        }
    }

    private fun saveMemorial() {
        // The dialog stays up until MyHandler handles code 1 or -1, because only those paths
        // dismiss it.
        showLoadingDialog("请稍候")
        MemorialDayApi.addMemorialDay2(memorialDay, object : CallbackListener {
            override fun onError(errorString: String?, errorCode: Int) {
                AppUtil.sendHandlerMessage(handler, errorString, -1)
            }

            override fun onSuccess(obj: Any?, msg: String?) {
                // A success with a null object is handled as a failure, with msg as the error
                // text.
                if (obj != null) {
                    val memorialDay = obj as MemorialDay
                    AppUtil.sendHandlerMessage(handler, memorialDay, 1)
                } else {
                    AppUtil.sendHandlerMessage(handler, msg, -1)
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping queued results stops a late network reply from reaching this screen after it is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    inner class MenuOnClickListener(var index: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            // The code is not the menu position: position 1 (monthly) stores "2" and position 2
            // (yearly) stores "1", matching the codes in initViews. Any other index changes
            // nothing.
            if (index == 0) {
                tv_remind.text = "不提醒"
                memorialDay.reminder = "0"
            }else if (index == 1) {
                tv_remind.text = "每月提醒"
                memorialDay.reminder = "2"
            }else if (index == 2) {
                tv_remind.text = "每年提醒"
                memorialDay.reminder = "1"
            }
        }
    }

    class MyHandler(activity: Activity) : Handler() {
        /**
         * The weak reference keeps a pending message from holding a finished activity in memory.
         */
        var activityRef: WeakReference<Activity> = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            // Returns quietly if the activity has been collected or is not a MemorAddActivity.
            val activity = activityRef.get() as? MemorAddActivity ?: return
            if (activity.isFinishing || activity.isDestroyed) return
            if (msg.what == 1) {
                // Messages for a finishing or destroyed screen are dropped above. Otherwise the
                // error path dismisses the dialog and warns.
                if (!activity.isFinishing) {
                    val memorialDay = msg.obj as MemorialDay
                    AppUtil.showToastObject("保存成功")
                    activity.dismissLoadingDialog()
                    val memorEvent = MemorEvent()
                    memorEvent.message = DrAction.memorialDayUpdateList
                    memorEvent.memorialDay = memorialDay
                    // The event carries the saved record returned by the server, not the local
                    // model, and it is posted before back() is called.
                    EventBus.getDefault().post(memorEvent)
                    activity.back()
                }
            } else if (msg.what == -1) {
                activity.dismissLoadingDialog()
                // msg.obj must be non-null here; toString() on a null error string would throw.
                val error = msg.obj.toString()
                DringUtil.showWarning(activity, "错误信息:" + error + ",保存失败")
            }
        }
    }
}
