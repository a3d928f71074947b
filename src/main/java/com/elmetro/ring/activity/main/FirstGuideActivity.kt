/*
 * Shows a six-page first-run guide in a ViewPager and, from the last page, records that the guide
 * was seen and opens the next screen. GuideAdapter takes its page count from guideIndicators, and
 * each FirstGuideFragment reads its page index from its arguments to pick its background colour
 * and image. A page change listener swaps the shared indicator image to match the selected page.
 * Only the last page shows the enter button, whose click saves a version-keyed flag, opens
 * InterestSelectActivity or MainActivity and finishes the activity. The activity adds itself to
 * DringApplication.context on create and removes itself on destroy.
 */
package com.elmetro.ring.activity.main

import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.bumptech.glide.Glide
import com.elmetro.ring.DringApplication
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.AppBaseActivity
import com.elmetro.ring.activity.main.base.openClassFromFragment
import com.elmetro.ring.activity.question.InterestSelectActivity
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import kotlinx.android.synthetic.main.first_guide.*
import kotlinx.android.synthetic.main.first_guide_fragment.*

/**
 * @describe 新用户引导界面
 */
class FirstGuideActivity : AppBaseActivity() {
    private var adapter: GuideAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The translucent status bar is requested only on API level 19 exactly.
        if (Build.VERSION.SDK_INT == 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        setContentView(R.layout.first_guide)
        // Index 0's colour is used for the status bar; every entry in guideBgColors is the same
        // colour, so it matches all pages.
        initStatusBarColor(resources.getColor(guideBgColors[0]))
        initViewPager()
        DringApplication.context.addActivity(this)
    }

    private fun initViewPager() {
        val fm = supportFragmentManager
        adapter = GuideAdapter(fm)
        val viewPager: ViewPager = view_pager!!
        viewPager.adapter = adapter

        val vp = view_pager!!
        vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                val guideIndicatorIndex = position
                // Guards against positions beyond the indicator array.
                if (guideIndicatorIndex < guideIndicators.size) {
                    Glide.with(this@FirstGuideActivity)
                            .load(guideIndicators[guideIndicatorIndex])
                            .into(iv_indicate!!)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        DringApplication.context.removeActivity(this)
    }

    internal inner class GuideAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return FirstGuideFragment.newInstance(position)
        }

        override fun getCount(): Int {
            // Page count comes from guideIndicators, so guideImages and guideBgColors need at
            // least as many entries or the fragment's lookups go out of bounds.
            return guideIndicators.size
        }

        override fun getPageTitle(index: Int): CharSequence {
            return ""
        }
    }

    class FirstGuideFragment : Fragment() {
        /**
         * Stays 0 when the fragment has no arguments, so it then shows the first page.
         */
        private var position = 0


        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.first_guide_fragment, container, false)
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            val bundle = arguments
            if (bundle != null) {
                position = bundle.getInt("position")
            }

            val layout = item_layout
            if (layout != null) {
                layout.setBackgroundColor(resources.getColor(guideBgColors[position]))
            }

            Glide.with(this)
                    .load(guideImages[position])
                    .into(iv_pic_guide)

            // With six indicators, only position 5 shows the enter button.
            if (position == guideIndicators.size - 1) {
                val tvEnter = tv_enter!!
                tvEnter.visibility = View.VISIBLE
            } else {
                val tvEnter = tv_enter!!
                tvEnter.visibility = View.GONE
            }

            tv_enter.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // The key joins "first_guide" with the current version name, so each version
                    // name gets its own flag.
                    AppUtil.savePersistBoolean("first_guide" + AppUtil.versionName, true)
                    // A user who is not logged in and has no saved interest selection goes to
                    // InterestSelectActivity first; everyone else goes straight to MainActivity.
                    if (!UserUtil.isLoggedIn() && TextUtils.isEmpty(UserUtil.getInterestSelect())) {
                        openClassFromFragment(activity!!, InterestSelectActivity::class.java)
                        // Finishing removes the guide from the back stack, so pressing back does
                        // not return to it.
                        activity!!.finish()
                        return
                    }
                    openClassFromFragment(activity!!, MainActivity::class.java)
                    activity!!.finish()
                }
            })
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        companion object {
            /**
             * The position is passed in the arguments bundle, which the framework restores when it
             * recreates the fragment, rather than through a constructor.
             */
            fun newInstance(position: Int): FirstGuideFragment {
                val fragment = FirstGuideFragment()

                val bundle = Bundle()
                bundle.putInt("position", position)
                fragment.arguments = bundle

                return fragment
            }
        }
    }

    companion object {
        var guideImages = intArrayOf(R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3, R.drawable.guide_4, R.drawable.guide_5, R.drawable.guide_6)
        var guideIndicators = intArrayOf(R.drawable.guide_indicate_1, R.drawable.guide_indicate_2, R.drawable.guide_indicate_3, R.drawable.guide_indicate_4, R.drawable.guide_indicate_5, R.drawable.guide_indicate_6)
        var guideBgColors = intArrayOf(R.color.guide_bg_color, R.color.guide_bg_color, R.color.guide_bg_color, R.color.guide_bg_color, R.color.guide_bg_color, R.color.guide_bg_color)
    }

}
