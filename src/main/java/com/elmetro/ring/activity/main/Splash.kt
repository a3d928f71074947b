/*
 * Shows a full-screen splash screen whose logic lives in SplashPresenter. onCreate records the
 * launch time and calls startSplash, and the presenter then calls back into showSplashImage and
 * showCountdown. The ad image path, the handler and the ad-return check belong to the presenter,
 * while this activity only renders the screen and forwards clicks and lifecycle events to it.
 */
package com.elmetro.ring.activity.main

import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import com.baidu.mobstat.StatService
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.presenter.SplashPresenter
import com.elmetro.ring.activity.main.view.SplashView
import com.elmetro.ring.activity.memor.tool.DateUtil
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.hannesdorfmann.mosby.mvp.MvpActivity
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_splash.*
import org.jetbrains.anko.sdk25.coroutines.onClick

class Splash : MvpActivity<SplashView, SplashPresenter>(), SplashView {

    override fun createPresenter(): SplashPresenter = buildPresenter()


    override fun showCountdown(countDown: Int) {
        // tv_second exists only after showSplashImage sets the layout. A count of 3 renders as 3
        // followed by the skip label.
        tv_second.text = "${countDown}跳过"
    }

    override fun showSplashImage() {
        setContentView(R.layout.activity_splash)
        Glide.with(this).load(presenter.picPath).into(iv_ad!!)
        iv_ad!!.bindNoDoubleClickListener{
            presenter.openAd()
        }
        tv_second.onClick {
            presenter.onResume()
        }
        // Posts message 2 to the presenter's handler after 1000 ms. If that handler is null,
        // nothing is posted.
        presenter.handler?.sendEmptyMessageDelayed(2,1000)
    }

    /**
     * 构造SplashPresenter对象
     */
    fun buildPresenter() = SplashPresenter(this)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //去除掉标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // AnniversaryService reminds after 7 days without a launch
        AppUtil.saveString("lastLaunchAppTime", DateUtil.getNowTime())
        presenter.startSplash()
    }


    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        StatService.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.onAdReturn()
        // Resuming analytics is delayed by 500 ms on the presenter's handler, and it is skipped
        // entirely when that handler is null.
        presenter.handler?.postDelayed({
            MobclickAgent.onResume(this)//统计时长
            StatService.onResume(this)
        },500)
    }
}
