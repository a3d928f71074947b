/*
 * Runs a splash screen that shows an optional ad and then leaves for the main or first-guide
 * screen. startSplash fetches an AdModel in the background, waiting at most three seconds. If one
 * arrives it posts message 1, and if not it schedules navigate. MyHandler turns the ad image into
 * a file under filesDir, downloading and copying it when absent; message 2 counts down once a
 * second. navigate finishes the activity and is gated by canJump, which openAd clears while the ad
 * page is open and onResume or onAdReturn restore.
 */
package com.elmetro.ring.activity.main.presenter

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import com.elmetro.ring.DringApplication
import com.elmetro.ring.activity.album.tool.DownloadService
import com.elmetro.ring.activity.main.FirstGuideActivity
import com.elmetro.ring.activity.main.MainActivity
import com.elmetro.ring.activity.main.Splash
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.view.SplashView
import com.elmetro.ring.api.SettingApi
import com.elmetro.ring.model.AdModel
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.FileUtil
import com.dratadex.drz.util.NetUtil
import com.hannesdorfmann.mosby.mvp.MvpBasePresenter
import org.jetbrains.anko.doAsync
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class SplashPresenter: MvpBasePresenter<SplashView> {

    var picPath = ""
    /**
     * Gate checked by navigate; while false, pending timers that fire do nothing.
     */
    var canJump = false
    var adClicked = false
    /**
     * Each message 2 decrements before showing, so the view shows 2, 1, 0 and navigation happens
     * at 0.
     */
    var countdown: Int = 3
    var adModel: AdModel? = null
    var activity: Activity? = null
    var handler: MyHandler? = null

    constructor(act: Activity){
        canJump = true
        activity = act
        handler = MyHandler(act)
    }

    /**
     * Handler：处理广告图片显示与倒计时，持有Activity的弱引用
     */
    inner class MyHandler(activity: Activity) : Handler() {
        /**
         * Weak reference, so delayed messages do not keep the splash alive; once it is collected,
         * incoming messages are ignored.
         */
        var activityRef: WeakReference<Activity> = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            val theActivity = activityRef.get() as Splash?
            if (theActivity != null) {
                when(msg.what){
                    1 -> with(this@SplashPresenter){
                        val resource = adModel!!.img
                        // The name is the text after the last '/', e.g. "x/ads/a.png" gives
                        // "a.png"; with no '/', -1 + 1 = 0 keeps the whole string.
                        val index = resource!!.lastIndexOf('/') + 1
                        val fileName = resource.substring(index)
                        val imgPath = activity?.filesDir.toString() + "/" + fileName
                        val file = File(imgPath)
                        if (file.exists()) { // 若本地已存在该图片，直接显示
                            picPath = imgPath
                            handler?.postDelayed({ view?.showSplashImage() }, 1000)
                        } else { // 否则先执行加载至缓存文件夹
                            // The download runs on the shared executor. On success the file is
                            // copied into filesDir and picPath is set, which stops the 3-second
                            // fallback below from navigating. On failure nothing happens, so that
                            // fallback decides.
                            DringApplication.executorService.execute(DownloadService(activity!!, adModel!!.img, object : DownloadService.DownloadPicListener {
                                override fun onDownloadSucceeded(file: File) {
                                    try {
                                        FileUtil.copyFile(file, File(imgPath))
                                        picPath = imgPath
                                        handler?.postDelayed({view?.showSplashImage()}, 500)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }

                                override fun onDownloadFailed() {

                                }
                            }))
                            // 若下载时间超过3秒，强制跳转
                            handler?.postDelayed({
                                // An empty picPath means the image never became available within
                                // the 3 seconds.
                                if (picPath.isEmpty())
                                    navigate()
                            }, 3000)
                        }
                    }
                    2 -> with(this@SplashPresenter){ // 倒计时
                        countdown--
                        view?.showCountdown(countdown)
                        if(countdown == 0){
                            navigate()
                        }
                        else{
                            // Reschedules itself every second until the countdown reaches zero.
                            handler?.sendEmptyMessageDelayed(2, 1000)
                        }
                    }
                }
            }
        }
    }

    /**
     * 跳转至主页或者引导页的逻辑
     */
    private fun navigate() {
        // 已跳转（Splash 正在结束）时不再重复打开下一页
        if(canJump && activity?.isFinishing == false){
            // The key joins "first_guide" with the version name, so the guide is shown until that
            // version's flag is true.
            if(AppUtil.getPersistBoolean("first_guide" + AppUtil.getVersionName(), false)){
                openMain()
            }
            else{
                openFirstGuide()
            }
        }
    }

    private fun openFirstGuide() {
        AppUtil.openActivityByClass(activity!!, FirstGuideActivity::class.java)
        // Finishing after opening keeps the splash out of the back stack.
        activity?.finish()
    }

    private fun openMain() {
        AppUtil.openActivityByClass(activity!!, MainActivity::class.java)
        activity?.finish()
    }

    fun startSplash() {
        // 查询是否有广告图片及其链接
        if (NetUtil.isNetworkAvailable(activity!!)) {
            // initAsync and the blocking loadAdModel both run off the main thread. The result is
            // stored in adModel, which the handler reads when message 1 arrives.
            doAsync {
                DringApplication.context.initAsync()
                // 查询广告，成功获取后发送
                adModel = loadAdModel()
                if (adModel != null){
                    AppUtil.sendHandlerMessage(handler!!, adModel, 1)
                }
                else {
                    handler?.postDelayed({
                        navigate()
                    },800)
                }
            }
        }
        else{
            DringApplication.context.initAsync()
            handler?.postDelayed({navigate()}, 1200)
        }
    }

    /**
     * Calls getBanner on a one-thread executor and polls the running flag every 10 ms until either
     * callback fires. It waits at most 3000 ms. A timeout, an interruption or an error returns
     * null, as does a banner whose img is empty.
     */
    fun loadAdModel(): AdModel?{
        val model: AdModel? = null
        val service = Executors.newSingleThreadExecutor()
        var running = true

        val task = FutureTask(Callable<AdModel?> {
            var result: AdModel? = null
            SettingApi.getBanner(object : CallbackListener{
                override fun onSuccess(t: Any?, msgId: String?) {
                    val newModel = t as AdModel?
                    if(newModel != null && newModel.img.isNotEmpty())
                        result = newModel
                    running = false
                    return
                }

                override fun onError(errMsg: String?, errId: Int) {
                    running = false
                    return
                }

            })
            while (running) {
                Thread.sleep(10)
            }
            result
        })

        service.execute(task)
        return try {
            task.get(3000, TimeUnit.MILLISECONDS)
        }catch (e: InterruptedException){
            task.cancel(true)
            model
        }catch (e: ExecutionException){
            task.cancel(true)
            model
        }catch (e: TimeoutException){
            task.cancel(true)
            model
        }finally {
            // The executor is shut down on every path, including a timeout.
            service.shutdown()
        }
    }

    fun openAd(){
        // Only an ad with a URL opens the web page. canJump is cleared so the countdown or
        // fallback timers cannot leave the splash meanwhile.
        if(adModel!!.url.isNotEmpty()){
            canJump = false
            val intent = Intent(activity, X5WebViewActivity::class.java)
            intent.putExtra("url", adModel!!.url)
            activity?.startActivity(intent)
            adClicked = true
        }
    }

    /**
     * Returning to the splash by any route restores the gate and navigates at once.
     */
    fun onResume(){
        canJump = true
        navigate()
    }

    fun onAdReturn(){
        // Acts only after an ad was clicked; otherwise the normal timers keep control.
        if(adClicked){
            canJump = true
            navigate()
        }
    }
}
