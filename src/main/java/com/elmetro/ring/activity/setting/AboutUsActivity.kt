/*
 * Builds an about screen: a toolbar title from resources, a version label made from a resource
 * prefix plus the app's version name, and a WebView created in code that loads a remote page into
 * the content layout, with zoom controls, overview layout, JavaScript and DOM storage enabled.
 */
package com.elmetro.ring.activity.setting

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.util.AppUtil

class AboutUsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.aboutus)
        val title = getString(R.string.about_us)
        initToolbar(title)
        setupContent()
    }

    private fun setupContent() {
        findViewById<TextView>(R.id.tv_app_version).text = getString(R.string.app_version_label) + AppUtil.versionName
        // Empties the container first, so the freshly built WebView is its only child.
        findViewById<RelativeLayout>(R.id.content_layout).removeAllViews()
        val wv = WebView(context!!)
        // Uses RelativeLayout params because the view is added to that layout; it spans the full
        // width, and its height follows the page content.
        wv.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        wv.settings.builtInZoomControls = true
        wv.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        wv.settings.useWideViewPort = true
        wv.settings.loadWithOverviewMode = true
        wv.settings.savePassword = false
        wv.settings.saveFormData = true
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.loadUrl("https://passport.jewelry.example/m/aboutUs.html")
        findViewById<RelativeLayout>(R.id.content_layout).addView(wv)
    }
}
