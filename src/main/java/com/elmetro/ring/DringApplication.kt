/*
 * Holds process-wide state: a static reference to the application set in onCreate, a shared cached
 * thread pool, and a duplicate-free list of activities kept by addActivity and removeActivity. The
 * companion's init block registers the Glide tag id when the class is initialized, before any
 * instance exists.
 */
package com.elmetro.ring

import android.app.Activity
import android.app.Application
import android.content.Context
import cn.jpush.android.api.JPushInterface
import com.bumptech.glide.request.target.ViewTarget
import com.elmetro.ring.util.AppUtil
import java.util.LinkedList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 应用入口：全局 Context、后台线程池与已打开的 Activity 列表
 */
class DringApplication : Application() {

    val appContext: Context
        get() = applicationContext

    private val activities = LinkedList<Activity>()

    override fun onCreate() {
        super.onCreate()
        // 先于一切偏好设置与网络请求
        context = this
        JPushInterface.init(this)
    }

    fun addActivity(activity: Activity) {
        if (!activities.contains(activity)) activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    /**
     * 向推送服务登记本机的别名与标签（已登录用户）；联网时由 Splash 在后台线程调用，离线时在主线程调用
     */
    fun initAsync() {
        AppUtil.initJPush(appContext)
    }

    companion object {
        init {
            // 列表图片用 View.tag 标记，Glide 的请求改存在单独的 id 下（每个进程只能设一次）
            ViewTarget.setTagId(R.id.glide_tag)
        }

        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var context: DringApplication

        /**
         * A cached pool creates threads as needed and reuses idle ones.
         */
        val executorService: ExecutorService = Executors.newCachedThreadPool()
    }
}
