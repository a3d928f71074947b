/*
 * Shows a full-screen menu over the current screen with today's date, three posting shortcuts and
 * an optional advert image. Each shortcut checks login first, then launches its screen and closes
 * the menu. The advert's image, title and link come from stored preferences. Every way out goes
 * through the overridden finish(), which adds a fade transition.
 */
package com.elmetro.ring.activity.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.CommPostActivity
import com.elmetro.ring.activity.main.base.openClassFromContext
import com.elmetro.ring.activity.main.base.openWebPage
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.memor.tool.DateUtil
import com.elmetro.ring.activity.question.QuestionAskActivity
import com.elmetro.ring.activity.topic.TopicPostActivity
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.PlatformUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClick
import kotlinx.android.synthetic.main.main_float_menu.*
import java.util.Date

class MainFloatMenuActivity : FragmentActivity() {

    private var activityContext: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_float_menu)
        activityContext = this

        // The status bar gets dark-mode styling and a transparent colour before the content views
        // are set up.
        PlatformUtil.setStatusBarDarkMode(this)
        PlatformUtil.setStatusBarColor3(this, resources.getColor(R.color.transparent))

        initUI()
    }

    private fun initUI() {
        // The format has no zero padding, so the third month's fifth day shows as 3月5日, not
        // 03月05日.
        findViewById<TextView>(R.id.tv_day).setText(DateUtil.formatDate(Date(), "yyyy年M月d日"))

        initAdvert()

        // When checkLogin returns false, nothing is launched and the menu stays open. On success
        // the menu finishes, so it is no longer on the back stack.
        tv_menu0.bindNoDoubleClick {
            if (UserUtil.checkLogin(this)) {
                startIntentFromContext(this, Intent(this, QuestionAskActivity::class.java))
                finish()
            }
        }

        tv_menu1.bindNoDoubleClick {
            if (UserUtil.checkLogin(this)) {
                // Unlike the other two entries, this one uses the class-launch helper instead of
                // building an Intent itself.
                openClassFromContext(this, TopicPostActivity::class.java)
                finish()
            }
        }

        tv_menu2.bindNoDoubleClick {
            if (UserUtil.checkLogin(this)) {
                startIntentFromContext(this, Intent(this, CommPostActivity::class.java))
                finish()
            }
        }

        // Closing needs no login check and goes through the overridden finish(), so it fades like
        // the other exits.
        iv_close.setOnClickListener { finish() }
    }

    private fun initAdvert() {
        // An empty or missing preference hides the advert view entirely.
        var advertImg = AppUtil.getStringPref("main_float_post_page_advert", "")
        if (advertImg.isNullOrEmpty()) {
            iv_pic.visibility = View.GONE
        } else {
            iv_pic.visibility = View.VISIBLE
            // The layout params are built in code: full width, a height from getThumbnailHeight, a
            // top margin, and placement below tv_day_tips. They replace the layout's own params
            // for iv_pic.
            var params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.getThumbnailHeight(this))
            params.topMargin = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
            params.addRule(RelativeLayout.BELOW, R.id.tv_day_tips)
            iv_pic.layoutParams = params

            Glide.with(this).load(advertImg).into(iv_pic)
            iv_pic.bindNoDoubleClick {
                // The title and link come from preferences. When either is unset, a fixed title or
                // getMobileUrl() is used instead.
                openWebPage(this, AppUtil.getStringPref("main_float_post_page_advert_title", "Velora Jewel"),
                        AppUtil.getStringPref("main_float_post_page_advert_url", AppUtil.getMobileUrl()))
            }
        }
    }

    /**
     * The close button and all three menu entries end here, so each exit plays the alpha
     * animations.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.layout_out_alpha, R.anim.layout_enter_alpha)
    }
}
