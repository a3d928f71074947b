/*
 * Edits the user's home estate: the field opens with the saved value, or empty if none is saved.
 * The right-hand save action checks the input, then saves it and finishes.
 */
package com.elmetro.ring.activity.setting

import android.content.Intent
import android.os.Bundle
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.set_housing_estate.*

/**
 * 设置住宅小区：保存在 user_home_addr，以结果码 100 和 extra "home" 返回
 */
class SetHousingEstateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.set_housing_estate)
        initToolbar("住宅小区")
        showRight("保存")
        et_housing_estate.setText(AppUtil.getStringPref("user_home_addr", ""))

        tv_right?.bindNoDoubleClickListener {
            // The text is trimmed first, so input of only spaces counts as empty and shows the
            // prompt instead of being saved.
            val home = et_housing_estate.text.toString().trim()
            if (home.isEmpty()) {
                AppUtil.showToastObject("请输入住宅小区")
            } else {
                AppUtil.saveString("user_home_addr", home)
                setResult(100, Intent().putExtra("home", home))
                finish()
            }
        }
    }
}
