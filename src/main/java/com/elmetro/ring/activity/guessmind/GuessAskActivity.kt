/*
 * Collects a question title and three candidate answers, lets the user mark one of them as
 * correct, and submits them through GuessApi. One text watcher on all four fields recolors the
 * right toolbar action as the form fills, and the checkbox listener keeps at most one option
 * checked. Tapping the action validates in a fixed order: every field has non-blank text, then no
 * two options match after trimming, then an option is checked. Only then does submitGuess send the
 * title, the answer number and a Gson JSON list of the options. On success it may set result code
 * 100, triggers a custom notify message and goes back; on failure it shows the server message as a
 * toast.
 */
package com.elmetro.ring.activity.guessmind

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.CompoundButton
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.api.GuessApi
import com.elmetro.ring.model.GuessMind
import com.elmetro.ring.model.MyGuessMind
import com.elmetro.ring.okhttp.CallbackMoreMsgListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.LengthFilter
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClick
import com.google.gson.Gson
import com.tencent.qcloud.timchat.model.CustomMessage
import kotlinx.android.synthetic.main.guess_mind_ask.*
import java.util.ArrayList

class GuessAskActivity : BaseActivity(), TextWatcher, CompoundButton.OnCheckedChangeListener {
    /**
     * Holds the number parsed from the third success message; it stays -1 unless that message is
     * non-empty, and it decides whether a result code is set.
     */
    private var guessId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guess_mind_ask)
        initUI()

    }

    fun initUI() {
        initToolbar("提问Ta")
        showRight("提交")
        // Starts gray because the form is empty; afterTextChanged switches the color once every
        // field has text.
        tv_right!!.setTextColor(resources.getColor(R.color.btn_gray_pressed_status))
        et_title.addTextChangedListener(this)
        et_item1.addTextChangedListener(this)
        et_item2.addTextChangedListener(this)
        et_item3.addTextChangedListener(this)

        val filterArr = arrayOf<InputFilter>(LengthFilter(60))
        et_title.setFilters(filterArr)
        val filterArr2 = arrayOf<InputFilter>(LengthFilter(10))
        et_item1.setFilters(filterArr2)
        et_item2.setFilters(filterArr2)
        et_item3.setFilters(filterArr2)

        checkBox_item1.setOnCheckedChangeListener(this)
        checkBox_item2.setOnCheckedChangeListener(this)
        checkBox_item3.setOnCheckedChangeListener(this)

        // checkDuplicateOptions shows its own toast, so only the fill and selection failures need
        // toasts here. Example: title "Q" with options "a", "a", "b" passes the fill check, then
        // stops at the A/B duplicate without submitting.
        tv_right!!.bindNoDoubleClick {
            if (isFormFilled()) {
                if (!checkDuplicateOptions()) {
                    if (!TextUtils.isEmpty(getSelectedOption())) {
                        submitGuess()
                    } else {
                        AppUtil.showToastObject("请选择答案选项")
                    }
                }
            } else {
                AppUtil.showToastObject("请填标题与三个答案候选")
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    /**
     * All four fields share this watcher, so the action's color follows isFormFilled after every
     * edit to any of them.
     */
    override fun afterTextChanged(s: Editable) {
        if (isFormFilled()) {
            tv_right!!.setTextColor(resources.getColor(R.color.tool_bar_title_color))
        } else {
            tv_right!!.setTextColor(resources.getColor(R.color.btn_gray_pressed_status))
        }
    }

    /**
     * The trim drops characters at or below space, so a field holding only spaces or tabs counts
     * as empty.
     */
    fun isFormFilled(): Boolean {
        // 检查标题
        val titleLen = et_title.text.toString().trim { it <= ' ' }.length

        // 检查选项，但不检查是否选中
        val option1Len = et_item1.text.toString().trim { it <= ' ' }.length
        val option2Len = et_item2.text.toString().trim { it <= ' ' }.length
        val option3Len = et_item3.text.toString().trim { it <= ' ' }.length

        // 只检查内容是否填写，不检查是否选中
        return titleLen > 0 && option1Len > 0 && option2Len > 0 && option3Len > 0
    }

    /**
     * Unchecking the other boxes fires this listener again with isChecked false, which does
     * nothing, so there is no loop and at most one box stays checked.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            if (buttonView.id == R.id.checkBox_item1) {
                checkBox_item2.isChecked = false
                checkBox_item3.isChecked = false
            } else if (buttonView.id == R.id.checkBox_item2) {
                checkBox_item3.isChecked = false
                checkBox_item1.isChecked = false
            } else if (buttonView.id == R.id.checkBox_item3) {
                checkBox_item2.isChecked = false
                checkBox_item1.isChecked = false
            }
        }
    }

    /**
     * The first checked box wins; an empty string means none is checked, which the submit tap
     * treats as a missing answer.
     */
    fun getSelectedOption(): String {
        return if (checkBox_item1.isChecked) {
            "1"
        } else if (checkBox_item2.isChecked) {
            "2"
        } else if (checkBox_item3.isChecked) {
            "3"
        } else {
            ""
        }
    }

    fun submitGuess() {
        showLoadingDialog("请稍候")

        // 创建猜心对象
        val guessMind = GuessMind()
        guessMind.title = et_title.text.toString().trim { it <= ' ' }

        // 获取答案
        val answer = getSelectedOption()

        // 构建选项JSON
        val optionsJson = buildOptionsJson()

        // 调用API
        GuessApi.addGuessMindNew(guessMind, answer, optionsJson, object : CallbackMoreMsgListener() {
            override fun onMoreMessage(jsonMessageBjob: Any?, vararg msg: String) {
                if (!TextUtils.isEmpty(msg[2])) {
                    // The text must parse as an integer or toInt throws.
                    guessId = msg[2].toInt()
                }
                dismissLoadingDialog()

                // Result code 100 is set only when the parsed value is 1; otherwise the activity
                // returns without setting a result here.
                if (guessId == 1) {
                    setResult(100)
                }
                UserUtil.handleCustomMessage(CustomMessage.Type.GUESS_NOTIFY)
                back()
            }

            // On failure the dialog closes and the message is toasted, but the screen stays open
            // so the user can retry.
            override fun onMessage(msg: String) {
                dismissLoadingDialog()
                AppUtil.showToastObject(msg)
            }
        })
    }

    /**
     * The ids "1" to "3" match the values from getSelectedOption, so the submitted answer names an
     * entry in this list. Example: options "red", "blue", "green" become a three-element JSON
     * array in that order.
     */
    fun buildOptionsJson(): String {
        val options = ArrayList<MyGuessMind>()

        // 添加选项1
        options.add(MyGuessMind("1", et_item1.text.toString().trim { it <= ' ' }))

        // 添加选项2
        options.add(MyGuessMind("2", et_item2.text.toString().trim { it <= ' ' }))

        // 添加选项3
        options.add(MyGuessMind("3", et_item3.text.toString().trim { it <= ' ' }))

        // 转换为JSON
        return Gson().toJson(options)
    }

    /**
     * 检查选项是否重复
     * @return true表示有重复选项，false表示没有重复
     */
    fun checkDuplicateOptions(): Boolean {
        // Options are compared exactly and with case after trimming, so "Cat" and "cat" are
        // allowed while "cat " and "cat" clash.
        val option1 = et_item1.text.toString().trim { it <= ' ' }
        val option2 = et_item2.text.toString().trim { it <= ' ' }
        val option3 = et_item3.text.toString().trim { it <= ' ' }

        if (option1 == option2) {
            AppUtil.showToastObject("选项A和B不能相同哦~")
            return true
        }

        if (option1 == option3) {
            AppUtil.showToastObject("选项A和C不能相同哦~")
            return true
        }

        if (option2 == option3) {
            AppUtil.showToastObject("选项B和C不能相同哦~")
            return true
        }

        return false
    }
}
