/*
 * Hosts an X5 web page driven by X5Presenter, which receives the launching intent and handles
 * loading, navigation, sharing and file uploads. onCreate calls initSonic before setContentView,
 * then hands the webview_layout container to initView, then registers for EventBus events, which
 * onDestroy unregisters. The presenter calls back through the X5View methods to update progress,
 * the toolbar and the share popup. Bind, unbind and refresh events reload the page only while the
 * presenter's flag is rose_castle.
 */
package com.elmetro.ring.activity.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.MvpBaseActivity
import com.elmetro.ring.activity.main.event.BindUserEvent
import com.elmetro.ring.activity.main.event.RoseCastleEvent
import com.elmetro.ring.activity.main.event.UnBindUserEvent
import com.elmetro.ring.activity.main.presenter.X5Presenter
import com.elmetro.ring.activity.main.view.X5View
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.umeng.socialize.bean.SHARE_MEDIA
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@SuppressLint("NewApi")
class X5WebViewActivity : MvpBaseActivity<X5View, X5Presenter>(), X5View {

    override fun createPresenter(): X5Presenter = newPresenter()

    override fun onProgressChanged(newProgress: Int) {
        // A progress of 40 shows the bar at 40. A progress of 100 hides it, and the next lower
        // value makes it visible again.
        val pb = findViewById<ProgressBar>(R.id.pb)!!
        pb.progress = newProgress
        if (newProgress == 100) {
            pb.visibility = View.GONE
        } else {
            if (!pb.isShown) {
                pb.visibility = View.VISIBLE
            }
        }
    }


    override fun showLoading() {
        // Opens the share popup anchored on base_layout. It does nothing while sharehandle is
        // null.
        this.sharehandle?.showPopup(findViewById<RelativeLayout>(R.id.base_layout))
    }

    override fun hideLoading() {
        findViewById<LinearLayout>(R.id.toolbar_base_layout)!!.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.web_container_layout)!!.setPadding(0,0,0,0)
    }

    override fun setTitleVisibility(i: Int) {
        findViewById<ImageButton>(R.id.btn_back)?.setImageResource(i)
    }

    override fun showMessage(title: String) {
        initToolbar(title)
    }

    fun setListener() {
        findViewById<ImageButton>(R.id.btn_right)?.bindNoDoubleClickListener {
            // Opens the popup only while presenter.shareEnabled is true; otherwise the tap does
            // nothing.
            if (this.presenter.shareEnabled) {
                showLoading()
            }
        }
    }


    fun newPresenter(): X5Presenter {
        return X5Presenter(this,intent)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        presenter.initSonic()
        setContentView(R.layout.tencent_webview)
        val root = findViewById<FrameLayout>(R.id.webview_layout)!!
        presenter.initView(root)
        regEventBus()
        setListener()
    }

    override fun onDestroy() {
        // The presenter's onDestroy runs before the activity's, and EventBus unregistration comes
        // last.
        presenter?.onDestroy()
        super.onDestroy()
        unRegEventBus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancel clears the pending upload callbacks for any request code and returns at once.
        if (Activity.RESULT_CANCELED == resultCode) {
            presenter.clearUploadCallbacks()
            return
        }
        // Only an OK result for the file chooser request with non-null data is forwarded. An OK
        // result without data leaves the callbacks untouched.
        if (requestCode == presenter.fileChooserRequestCode && Activity.RESULT_OK == resultCode) {
            if (data != null) {
                presenter.onFileChooserResult(data)
            }
        }
    }



    override fun back() {
        presenter.goBack()
    }

    override fun doShareAction(share_media: SHARE_MEDIA) {
        // sharehandle must be non-null here, or this throws.
        presenter.share(share_media, this.sharehandle!!)
    }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(roseCastleEvent: RoseCastleEvent?) {
            // Unlike the bind handlers, this one accepts a null event and matches rose_castle
            // case-sensitively.
            if (roseCastleEvent != null && "refresh_rose_castle" == roseCastleEvent.action && "rose_castle" == this.presenter.flag) {
                presenter?.loadUrl()
            }
        }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BindUserEvent) {
        // Reloads only when flag is rose_castle, ignoring case, and the bind succeeded.
        if (event.code == RetrofitApi.SUCCESS_CODE && this.presenter.flag.equals("rose_castle", ignoreCase = true)) {
            presenter?.loadUrl()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UnBindUserEvent) {
        // Uses the same rule as the bind handler, keyed on resultCode instead of code.
        if (event.resultCode == RetrofitApi.SUCCESS_CODE && this.presenter.flag.equals("rose_castle", ignoreCase = true)) {
            this.presenter.loadUrl()
        }
    }



    override fun onNewIntent(intent: Intent?) {
        // setIntent is not called here, so getIntent still returns the launching intent.
        presenter.handleNewIntent(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first navigates inside the page when the presenter can. Only otherwise does the
            // default back handling run.
            if (presenter.goBackIfPossible()) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }


}
