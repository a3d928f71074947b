/*
 * Shows a prize-claim screen: it reads a prize type from the launching intent, loads the prize
 * picture in the background, and collects a recipient's name, phone, region and address into one
 * SignPrize that is sent to the server. The shared prize field is created in initUI before
 * anything else runs. loadData may replace it with the object returned by the server,
 * onActivityResult fills its province, city and county, and submitForm fills the remaining fields
 * before receivePrize sends it. Network callbacks switch to the UI thread before touching views,
 * and onDestroy cancels both requests by the tags passed to SignApi.
 */
package com.elmetro.ring.activity.sign

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.setting.SelectRegionActivity
import com.elmetro.ring.api.SignApi
import com.elmetro.ring.model.Region
import com.elmetro.ring.model.SignPrize
import com.elmetro.ring.okhttp.CallListener
import com.elmetro.ring.okhttp.ResponseResult
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.act_sign_present.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

/**
 * 领取奖品的界面
 */
class SignPresentActivity : BaseActivity() {

    /**
     * Serves both as the key for the picture request (its type) and as the form payload, so each
     * method null-checks it before use.
     */
    private var prize: SignPrize? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_sign_present)

        initUI()
    }

    private fun initUI() {
        // If the intent has no "type" extra, type stays unset here and loadData later defaults it
        // to "1".
        prize = SignPrize()
        val i = intent
        if (i != null && i.hasExtra("type")) {
            prize!!.type = i.getStringExtra("type")
        }

        initToolbar("领取奖品")

        // Sizes the picture to the full screen width and the app's thumbnail height.
        val layoutParams = ConstraintLayout.LayoutParams(AppUtil.getScreenWidth(this), AppUtil.getThumbnailHeight(this))
        iv_present.layoutParams = layoutParams

        et_dis!!.bindNoDoubleClickListener {
            // Request code 10 is matched in onActivityResult, which also requires resultCode 10.
            startUIForResult(Intent(this, SelectRegionActivity::class.java), 10)
        }

        tv_commit.bindNoDoubleClickListener { submitForm() }

        loadData()
    }

    private fun submitForm() {
        if (prize == null) return

        prize!!.consignee = et_name.text.toString().trim()
        prize!!.telephone = et_phone.text.toString().trim()
        prize!!.address = et_dis_detail.text.toString().trim()

        // The checks run in order and only the first gap is reported. With both name and phone
        // empty, only the name prompt appears. Province, city and county come only from the region
        // picker, so any one of them being empty means no region has been picked.
        when {
            prize!!.consignee.isNullOrEmpty() -> toast("请输入收货人姓名")
            prize!!.telephone.isNullOrEmpty() -> toast("请输入手机号码")
            prize!!.province.isNullOrEmpty() || prize!!.city.isNullOrEmpty() || prize!!.county.isNullOrEmpty() -> toast("请选择省/市/区")
            prize!!.address.isNullOrEmpty() -> toast("请输入详细地址")
            else -> receivePrize()
        }
    }

    private fun loadImage() {
        if (prize == null) return
        if (!prize!!.image.isNullOrEmpty()) {
            Glide.with(context!!).load(prize!!.image).into(iv_present)
        }
    }

    private fun loadData() {
        try {
            if (prize?.type.isNullOrEmpty()) prize?.type = "1"

            doAsync {
                SignApi.loadSignPrizePic("getSignPrizePic", prize?.type ?: "1", object : CallListener {
                    override fun onResult(result: ResponseResult<*>) {
                        uiThread {
                            // A non-null result replaces the whole prize object, including its
                            // type, even when isSuccess is false. Fields entered later then go
                            // onto the server's object.
                            val data = result.getData() as SignPrize?
                            if (data != null) {
                                prize = data
                            }
                            if (result.isSuccess) {
                                loadImage()
                            } else {
                                toast(result.message ?: AppUtil.getGenericErrorText())
                            }
                        }
                    }
                })
            }
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }

    private fun receivePrize() {
        try {
            if (prize != null)
                doAsync {
                    SignApi.receiveSignPrize("receiveSignPrize", prize!!, object : CallListener {
                        override fun onResult(result: ResponseResult<*>) {
                            uiThread {
                                if (result.isSuccess) {
                                    toast("提交成功")
                                    finish()
                                } else {
                                    toast(result.message ?: AppUtil.getGenericErrorText())
                                }
                            }
                        }
                    })
                }
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only "province" is checked as an extra; "city" and "district" are read on the assumption
        // that they come with it.
        if (requestCode == 10 && resultCode == 10 && data != null && data.hasExtra("province") && prize != null) {
            prize!!.province = data.getParcelableExtra<Region>("province").getName()
            prize!!.city = data.getParcelableExtra<Region>("city").getName()
            prize!!.county = data.getParcelableExtra<Region>("district").getName()
            // The parts are joined with no separator, so a province "A", city "B" and county "C"
            // display as "ABC".
            et_dis.text = "${prize!!.province}${prize!!.city}${prize!!.county}"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // These tags match the first argument given to SignApi in loadData and receivePrize.
        cancelRequestByTag("getSignPrizePic")
        cancelRequestByTag("receiveSignPrize")
    }
}
