/*
 * An Android form screen for a sign-in setting, kept in one shared SignSetting object. Two radio
 * groups write emotionState and gender codes into that object and decide which input fields are
 * shown. The saved setting is then loaded in the background and poured back into the form. On
 * commit, the field texts are copied into the same object, checked by rules that depend on
 * emotionState, and sent back. A successful save posts UpDateSignDetailEvent and closes the
 * screen. Both requests carry tags that onDestroy uses to cancel them.
 */
package com.elmetro.ring.activity.sign

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.openWebPage
import com.elmetro.ring.activity.memor.tool.DateUtil
import com.elmetro.ring.api.SignApi
import com.elmetro.ring.activity.sign.util.UpDateSignDetailEvent
import com.elmetro.ring.model.SignSetting
import com.elmetro.ring.okhttp.CallListener
import com.elmetro.ring.okhttp.ResponseResult
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import com.elmetro.ring.view.appendClickableText
import com.elmetro.ring.view.WheelDatePopu
import com.elmetro.ring.view.listener.OnWheelDateListener
import kotlinx.android.synthetic.main.act_sign_setting.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

class SignSettingActivity : BaseActivity() {

	/**
	 * The radio listeners, fillForm, validateForm and saveSetting all read and write this one
	 * object, and loadSetting may swap it for the server copy.
	 */
	private var setting: SignSetting? = null
	private var datePopu: WheelDatePopu? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.act_sign_setting)
		initUI()
	}

	private fun initUI(){
		setting = SignSetting()
		initToolbar("打卡设置")

		tv_tips.appendClickableText(
				"亲爱的QX族，你将开始打卡环节，维护以下信息，每天向爱你的TA送去问候吧~戳这里，了解QX打卡规则。",
				"了解QX打卡规则。",
				resources.getColor(R.color.main_theme_color),{
			openWebPage(this@SignSettingActivity,
					"QX打卡活动介绍",
					"https://passport.shop.example/m/dailypunch.html",false)
		})

		// Mode 1 raises the picker's max year by ten for the next-meet date, while mode 0 keeps
		// the popup's own limit for the birthday.
		setDatePicker(tv_select_next,1)
		setDatePicker(tv_select_birth,0)

		// btn_0 and btn_1 show the nickname, gender and birthday fields, and only btn_1 also shows
		// duration and next meet. btn_2 hides them all. The state codes are btn_0 "1", btn_1 "2"
		// and btn_2 "3".
		group1.setOnCheckedChangeListener { _, checkedId ->
			tv_ta_nickname.visibility = if(checkedId==R.id.btn_0||checkedId==R.id.btn_1) View.VISIBLE else View.GONE
			et_ta_name.visibility = if(checkedId==R.id.btn_0||checkedId==R.id.btn_1) View.VISIBLE else View.GONE

			tv_duration.visibility = if(checkedId==R.id.btn_1) View.VISIBLE else View.GONE
			et_duration.visibility = if(checkedId==R.id.btn_1) View.VISIBLE else View.GONE
			tv_next_time.visibility = if(checkedId==R.id.btn_1) View.VISIBLE else View.GONE
			tv_select_next.visibility = if(checkedId==R.id.btn_1) View.VISIBLE else View.GONE

			tv_sex.visibility = if(checkedId==R.id.btn_0||checkedId==R.id.btn_1) View.VISIBLE else View.GONE
			group2.visibility = if(checkedId==R.id.btn_0||checkedId==R.id.btn_1) View.VISIBLE else View.GONE
			tv_birth.visibility = if(checkedId==R.id.btn_0||checkedId==R.id.btn_1) View.VISIBLE else View.GONE
			tv_select_birth.visibility = if(checkedId==R.id.btn_0||checkedId==R.id.btn_1) View.VISIBLE else View.GONE

			setting?.apply {
				when(checkedId){
					R.id.btn_0 -> emotionState = "1"
					R.id.btn_1 -> emotionState = "2"
					R.id.btn_2 -> emotionState = "3"
				}
			}
		}

		// This check fires the listener registered just above, so emotionState starts at "1"
		// before anything is loaded.
		group1.check(R.id.btn_0)
		hideOptionalViews()

		group2.setOnCheckedChangeListener { _, checkedId ->
			setting?.apply {
				when(checkedId){
					R.id.btn_3 -> gender = "1"
					R.id.btn_4 -> gender = "2"
					R.id.btn_5 -> gender = "0"
				}
			}
		}
		// The listener is attached first, so this check already sets gender to "1".
		group2.check(R.id.btn_3)

		tv_commit.bindNoDoubleClickListener {
			validateForm()
		}

		loadSetting()
	}

	private fun hideOptionalViews(){
		tv_duration.visibility = View.GONE
		et_duration.visibility = View.GONE
		tv_next_time.visibility = View.GONE
		tv_select_next.visibility = View.GONE
	}

	private fun setDatePicker(target: TextView,mode: Int){
		target.bindNoDoubleClickListener {
			InputTool.hideKeyboard(this)

			// A fresh popup is built on every tap. The chosen date goes only into the TextView,
			// and validateForm later reads it back from there.
			datePopu = WheelDatePopu(getContext())
			// mode 1 allows picking dates up to ten years ahead
			if(mode == 1)
				datePopu!!.setMaxYear(DateUtil.getCurrentYear().toInt()+10)
			datePopu!!.setDate(DateUtil.getCurrentDate())
			datePopu!!.setDateListener(object : OnWheelDateListener {
				override fun onDateChanged(year: Int, month: Int, day: Int, date: String) {
					target.text = date
				}
			})
			datePopu!!.showAtBottom(base_layout!!)
		}
	}

	private fun fillForm(){
		setting?.apply {
			et_ta_name.setText(loveNickname)
			et_duration.setText(longTermLove)
			tv_select_next.text=nextMeetTime
			tv_select_birth.text = birthday

			// A null or unknown state falls back to btn_0, and the listener then stores it as "1".
			val checkedId1 = when(emotionState){
				"1" -> R.id.btn_0
				"2" -> R.id.btn_1
				"3" -> R.id.btn_2
				else -> R.id.btn_0
			}
			// check() does nothing when the id is already checked, so clearing first makes the
			// listener run again and redo the visibility. The interim -1 event hides the fields
			// but leaves emotionState unchanged.
			group1.clearCheck()
			group1.check(checkedId1)

			val checkedId2 = when(gender){
				"0" -> R.id.btn_5
				"1" -> R.id.btn_3
				"2" -> R.id.btn_4
				else -> R.id.btn_3
			}
			group2.clearCheck()
			group2.check(checkedId2)
		}
	}

	private fun validateForm(){
		setting?.apply {
			loveNickname = et_ta_name.text.toString().trim()
			longTermLove = et_duration.text.toString().trim()
			nextMeetTime = tv_select_next.text.toString().trim()
			birthday = tv_select_birth.text.toString().trim()

			// The first failing rule shows its toast and stops, and state "3" skips every field
			// check. For example, state "2" with a nickname but an empty duration gives the
			// duration toast and no save. Hidden fields are still copied, so their old text is
			// sent as well.
			when {
				emotionState.isNullOrEmpty() -> toast("请选择情感状态")
				emotionState == "1" || emotionState=="2" -> {
					when{
						loveNickname.isNullOrEmpty() -> toast("请输入你对TA的昵称")
						emotionState=="2" && longTermLove.isNullOrEmpty() -> toast("请输入你与TA异地多少天了")
						emotionState=="2" && nextMeetTime.isNullOrEmpty() -> toast("请选择下次见面日期")
						gender.isNullOrEmpty() -> toast("请选择性别")
						birthday.isNullOrEmpty() -> toast("请选择生日")
						else -> saveSetting()
					}
				}
				else -> saveSetting()
			}
		}
	}

	private fun loadSetting(){
		try {
			doAsync {
				SignApi.loadSignSetting("getSignSetting",object :CallListener{
					override fun onResult(result: ResponseResult<*>) {
						uiThread {
							// Non-null data replaces setting even when the call fails, but the
							// form is refilled only on success.
							val re = result.getData() as SignSetting?
							re?.apply { setting = this }

							if(result.isSuccess){
								fillForm()
							}else{
								toast(result.message ?: AppUtil.getGenericErrorText())
							}
						}
					}
				})
			}
		}catch (e: Exception){
			Logger.logDebug(e.localizedMessage)
		}
	}

	private fun saveSetting(){
		try {
			if (setting != null) {

				doAsync {
					SignApi.updateSignSetting("updateSignSetting",setting!!,object :CallListener{
						override fun onResult(result: ResponseResult<*>) {
							uiThread {
								if(result.isSuccess){
									toast("提交成功")
									// The event is posted before finish so subscribers can refresh
									// the sign details.
									postEvent(UpDateSignDetailEvent())
									finish()
								}else{
									toast(result.message ?: AppUtil.getGenericErrorText())
								}
							}
						}
					})
				}
			}
		}catch (e: Exception){
			Logger.logDebug(e.localizedMessage)
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// These tags must match the ones passed in loadSetting and saveSetting.
		cancelRequestByTag("getSignSetting")
		cancelRequestByTag("updateSignSetting")
	}
}
