/*
 * Shared base for the app's activities: it binds a fixed set of toolbar views by id and colors
 * them, hides the soft keyboard on finish, wraps EventBus registration and request cancellation by
 * tag, runs runtime-permission requests through an IPermission callback, and wires the Umeng share
 * flow. initToolbar must run after a layout holding those ids is set, and before changeTitle or
 * the showRight methods, which dereference the fields it fills. requestRunTimePermission stores
 * the listener that onRequestPermissionsResult later answers. initShareLitener sets addShare,
 * which gates the Umeng calls in onActivityResult and onDestroy.
 */
package com.elmetro.ring.activity.main.base

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.InputTool
import com.dratadex.ushare.ShareHandle
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import org.greenrobot.eventbus.EventBus

open class BaseActivity : AppBaseActivity() {
     /**
      * Filled by initToolbar and then installed as the support action bar; null until that call.
      */
     var toolbar: Toolbar? = null

     var sharehandle: ShareHandle? = null

     /**
      * When true, finish() tries to hide the soft keyboard for the focused view's window.
      */
     var closeInputWhenFinish = true
    /**
     * Listener from the latest requestRunTimePermission call; a newer request replaces it, so only
     * the last caller hears the result.
     */
    private var mListener: IPermission? = null

     /**
      * Set by initShareLitener; only then does onActivityResult forward results to UMShareAPI and
      * onDestroy release it.
      */
     var addShare = false

     var toolbar_layout: FrameLayout? = null
     /**
      * These views are looked up in initToolbar; the setters below use !! and throw if they are
      * called before it.
      */
     internal var base_layout: View? = null
     internal var toolbar_title: TextView? = null
     internal var btn_back: ImageButton? = null
     internal var btn_right: ImageButton? = null
     internal var btn_right2: ImageButton? = null
     internal var tv_right: TextView? = null

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private val REQUEST_CODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * 初始化toolbar
     */
    @JvmOverloads
    fun initToolbar(title: String, backgroundColor: Int = -1, showBack: Boolean = true) {
        // Each lookup is cast directly, so the current layout must contain every one of these ids
        // or the cast fails.
        toolbar = findViewById(R.id.toolbar) as Toolbar
        base_layout = findViewById(com.dratadex.drz.R.id.base_layout) as View
        toolbar_layout = findViewById(R.id.toolbar_layout) as FrameLayout
        toolbar_title = findViewById(R.id.toolbar_title) as TextView
        tv_right = findViewById(R.id.tv_right) as TextView
        btn_back = findViewById(R.id.btn_back) as ImageButton
        btn_right = findViewById(R.id.btn_right) as ImageButton
        btn_right2 = findViewById(R.id.btn_right2) as ImageButton

        val primaryDark: Int
        var color: Int
        val title_color: Int
        // -1 means no color was given: the status bar then uses colorPrimaryDark and the toolbar
        // uses tool_bar_bg_color; any other value colors both.
        primaryDark = if (backgroundColor == -1) resources.getColor(R.color.colorPrimaryDark) else backgroundColor

        color = backgroundColor
        if (backgroundColor == -1) {
            color = resources.getColor(R.color.tool_bar_bg_color)
        }
        title_color = resources.getColor(R.color.tool_bar_title_color)

        toolbar!!.setBackgroundColor(color)
        toolbar_title!!.setTextColor(title_color)

        setSupportActionBar(toolbar)
        // The built-in title is hidden because the text is shown in toolbar_title instead.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        if (!showBack) {
            btn_back!!.visibility = View.GONE
        }

        toolbar_title!!.text = title
        // The click listener is set even when the back button was hidden above.
        btn_back!!.setOnClickListener { back() }

        initStatusBarColor(primaryDark)
    }

    /**
     * 修改toolbar标题
     */
    fun changeTitle(title: String) {
        toolbar_title!!.text = title
    }

    fun showRight(visibility: Int) {
        tv_right!!.visibility = visibility
    }

    fun showRight(msg: String) {
        tv_right!!.text = msg
        tv_right!!.visibility = View.VISIBLE
    }

    fun showRightBtn(resId: Int) {
        btn_right!!.setImageResource(resId)
        btn_right!!.visibility = View.VISIBLE
    }

    fun showRightBtn2(resId: Int) {
        btn_right2!!.setImageResource(resId)
        btn_right2!!.visibility = View.VISIBLE
    }

    override fun finish() {
        super.finish()
        if (closeInputWhenFinish) {
            try {
                // currentFocus is null when no view has focus; the try keeps a failure to hide the
                // keyboard from breaking finish.
                if (currentFocus != null) {
                    val token = currentFocus.windowToken
                    InputTool.hideSoftInput(this, token)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 注册eventBus
     */
    fun regEventBus() {
        // Must be paired with unRegEventBus, since EventBus keeps this activity as a subscriber
        // until it is unregistered.
        EventBus.getDefault().register(this)
    }

    /**
     * 取消注册
     */
    fun unRegEventBus() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * 取消网络请求
     */
    fun cancelRequestByTag(tag: String) {
        RetrofitApi.getInstance().cancelCalls(tag)
    }

    fun requestRunTimePermission(permissions: Array<String>, listener: IPermission) {
        mListener = listener
        //筛选出未授权权限
        val permissionList = ArrayList<String>()
        // Only permissions not yet granted are asked for; if all are already granted, the listener
        // is told at once and no request is made.
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context!!, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission)
            }
        }
        //待授权列表非空，请求授权
        if (!permissionList.isEmpty()) {
            // The result arrives later in onRequestPermissionsResult under REQUEST_CODE.
            ActivityCompat.requestPermissions(context as Activity,
                    permissionList.toTypedArray(),
                    REQUEST_CODE)
        } else {
            mListener!!.onPermissionsGranted()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty grantResults calls neither listener method.
            REQUEST_CODE -> if (grantResults.size > 0) {
                //被拒绝的权限列表
                val deniedPermissionList = ArrayList<String>()
                //依次判断授权情况
                for (i in grantResults.indices) {
                    // permissions and grantResults are parallel arrays, so index i pairs a
                    // permission with its result; e.g. [CAMERA, STORAGE] with [GRANTED, DENIED]
                    // gives a denied list of [STORAGE].
                    val grantResult = grantResults[i]
                    val permission = permissions[i]
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissionList.add(permission)
                    }
                }
                //权限是否被拒绝
                if (deniedPermissionList.isEmpty()) {
                    if (mListener != null) {
                        mListener!!.onPermissionsGranted()
                    }
                } else {
                    //返回被拒绝的权限列表
                    if (mListener != null) {
                        mListener!!.onPermissionsDenied(deniedPermissionList)
                    }
                }
            }
        }//请求权限回调应答
    }

    /**
     * Result callback for requestRunTimePermission: onPermissionsGranted fires only when nothing
     * asked for was refused; otherwise onPermissionsDenied gets just the refused permissions.
     */
    interface IPermission {
        fun onPermissionsGranted()
        fun onPermissionsDenied(deniedPermissionList: List<String>)
    }

    fun initShareLitener() {
        addShare = true
        sharehandle = ShareHandle()
        // The handle is bound to this activity and forwards the chosen platform to doShareAction.
        sharehandle!!.attachActivity(this)
        sharehandle!!.setListener(object : ShareHandle.ShareActionListener {
            override fun onPlatformSelected(share_media: SHARE_MEDIA) {
                doShareAction(share_media)
            }
        })
    }

    /**
     * Empty by default, so picking a platform does nothing unless a subclass overrides this.
     */
    open fun doShareAction(share_media: SHARE_MEDIA) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (addShare)
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()

        if (addShare)
            UMShareAPI.get(this).release()
    }

    override fun onPause() {
        super.onPause()
    }

}
