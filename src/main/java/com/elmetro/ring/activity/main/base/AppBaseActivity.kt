/*
 * Base activity for the app's screens. On create it attaches a left-edge swipe-back gesture,
 * registers itself with the application's activity list and sets the status bar mode. It keeps a
 * single, lazily created LoadingDialog and reports resume and pause to two analytics services,
 * with resume reported after a delay. On destroy it closes the dialog, unregisters the activity
 * and cancels network calls tagged with TAG. Back presses go through back(), which subclasses can
 * override.
 */
package com.elmetro.ring.activity.main.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import com.baidu.mobstat.StatService
import com.elmetro.ring.DringApplication
import com.elmetro.ring.R
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.PlatformUtil
import com.elmetro.ring.view.LoadingDialog
import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrPosition
import com.umeng.analytics.MobclickAgent

open class AppBaseActivity : AppCompatActivity() {
    /**
     * This is the runtime subclass's simple name, and onDestroy passes it to cancelCalls, so
     * requests tagged with the same name are cancelled with the screen.
     */
    var TAG = this::class.java.simpleName
    var actionCode = -1 //当前操作码
    var context: Context? = null
        /**
         * The JvmName renames keep the property accessors from clashing with the explicit
         * getContext and setContext functions below.
         */
        @JvmName("contextValue") get
        @JvmName("contextValue") set

    fun getContext(): Context? = context

    fun setContext(context: Context?) {
        this.context = context
    }


    companion object {
        val LOGIN_REQUEST_CODE: String = "login_request_code" //登录请求码
        val LOGIN_REQUEST_PARAMS: String = "login_request_params" //登录请求参数

        val LOGIN_REQUEST_DATA: String = "login_request_data"
        val USER_LOGIN_EVENT_ACTION: String = "user.login.event.action"

    }

    var loadingDialog: LoadingDialog? = null

    var isActviityOnTheFront = false
        /**
         * Renamed for the same reason: it would otherwise clash with the isActviityOnTheFront()
         * function on the JVM.
         */
        @JvmName("actviityOnTheFrontValue") get

    fun isActviityOnTheFront(): Boolean = isActviityOnTheFront

    var act: Activity? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //滑动返回
        val config = SlidrConfig.Builder().position(SlidrPosition.LEFT).edge(true).build()
        Slidr.attach(this, config)
        DringApplication.context.addActivity(this)
        this.context = this
        // act is this same activity instance, seen through the Activity type.
        act = this.context as Activity
        // 设置沉浸式状态栏（动态字体）
        PlatformUtil.setStatusBarDarkMode(this)

    }

    /**
     * 设置状态栏颜色同时沉浸式
     */
    @JvmOverloads
    fun initStatusBarColor(statusBackground: Int = resources.getColor(R.color.colorPrimaryDark)) {
        PlatformUtil.setStatusBarColor3(this, statusBackground)
    }

    /**
     * 设置状态栏透明同时沉浸式
     */
    @JvmOverloads
    fun initStatusBarTransparent(statusBackground: Int = resources.getColor(R.color.transparent)) {
        PlatformUtil.setStatusBarColor3(this, statusBackground)
    }

    fun startUI(intent: Intent) {
        startActivity(intent)
    }

    fun startUIForResult(intent: Intent, requestCode: Int) {
        startActivityForResult(intent, requestCode)
    }

    open fun back() {
        finish()
    }

    fun showLoadingDialog() {
        showLoadingDialog("加载中")
    }

    open fun showLoadingDialog(msg: String) {
        // The message is used only when the dialog is first created, and later calls reuse it
        // unchanged, so use updateLoadingDialog to change the text.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this, msg)
        }
        loadingDialog!!.show()


    }

    fun dismissLoadingDialog() {
        // While the activity is finishing, this method does nothing.
        if (!this.isFinishing) {
            // 执行关闭操作
            if (loadingDialog != null) {
                if (loadingDialog!!.isShowing) {
                    loadingDialog!!.dismiss()
                }
            }

        }
    }

    fun updateLoadingDialog(msg: String) {
        if (loadingDialog == null) {
            loadingDialog = com.elmetro.ring.view.LoadingDialog(this, msg)
            loadingDialog!!.show()
        } else {
            loadingDialog!!.setMessage(msg)
            // An existing dialog is shown again only if it is hidden and the activity is not
            // finishing.
            if (!loadingDialog!!.isShowing && !this.isFinishing) {
                loadingDialog!!.show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The Handler uses the looper of the current (main) thread, and its non-null state tells
        // onPause that the resume report has not been sent yet.
        tempHanlder = Handler()
        // Statistics are reported with a delay of 500 ms
        tempHanlder?.postDelayed(object : Runnable {
            override fun run() {
                MobclickAgent.onResume(this@AppBaseActivity)
                StatService.onResume(this@AppBaseActivity)
                // Clearing the handler and setting the field to null marks resume as reported,
                // which tells onPause to report pause too.
                tempHanlder?.removeCallbacksAndMessages(null) //清空handler任务队列
                tempHanlder = null
            }

        }, 500)

        isActviityOnTheFront = true
    }

    var tempHanlder: Handler? = null
    override fun onPause() {
        super.onPause()
        // If the activity is paused within 500 ms of resuming, the report is still pending and is
        // cancelled, so neither resume nor pause is sent and the analytics calls stay paired.
        val pendingHandler = tempHanlder
        if (pendingHandler != null) {
            pendingHandler.removeCallbacksAndMessages(null)
            tempHanlder = null
        } else {
            MobclickAgent.onPause(this)
            StatService.onPause(this)
        }
        isActviityOnTheFront = false
    }

    /**
     * An IllegalArgumentException thrown while dispatching is swallowed, and the event is then
     * treated as not handled.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        try {
            return super.dispatchTouchEvent(ev)
        } catch (e: IllegalArgumentException) {

        }

        return false
    }


    override fun onDestroy() {
        super.onDestroy()
        // dismissLoadingDialog does nothing once isFinishing is true, which is usual at this
        // point, so the check below closes the dialog directly.
        dismissLoadingDialog()
        if (loadingDialog?.isShowing == true) {
            loadingDialog!!.dismiss()
        }
        DringApplication.context.removeActivity(this)
        RetrofitApi.instance.cancelCalls(TAG)
    }

    /**
     * The system back button is sent through back(), so a subclass's override also handles
     * hardware back.
     */
    override fun onBackPressed() {
        back()
    }


}
