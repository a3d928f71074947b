/*
 * Shows the mobile number from UserUtil.getMobile() in tv_mobile, and makes the toolbar's right
 * button open ChangeMobileActivity.
 */
package com.elmetro.ring.activity.personal

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClick

class ShowMobileActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.show_mobile)
        initToolbar("会员手机号")
        showRight("修改")
        showCurrentMobile()
    }

    private fun showCurrentMobile() {
        val mobile = UserUtil.getMobile()
        val tvMobile = findViewById<TextView>(R.id.tv_mobile)
        tvMobile!!.text = mobile
        // Wired after the number is shown, so each tap goes through bindNoDoubleClick.
        tv_right?.bindNoDoubleClick { openChangeMobile() }
    }

    /**
     * Starts ChangeMobileActivity through startUI, then calls back() on this screen.
     */
    fun openChangeMobile() {
        val intent = Intent(this, ChangeMobileActivity::class.java)
        startUI(intent)
        back()
    }
}
