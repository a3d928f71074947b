/*
 * A paging advert banner. Callers set advertHeight and adverts, then call initAdvertViews to size
 * the pager, attach the adapter and build one non-clickable dot per advert. The page-change
 * listener and the timer task share currentItem. The listener records the page shown, and the task
 * advances the index every 3 seconds and calls the caller's changePage, which can apply it with
 * restoreCurrentItem. Detaching shuts the timer down, and reattaching restarts it with the last
 * callback unless stopAutoScroll cleared it.
 */
package com.elmetro.ring.activity.community.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.adapter.AdvertFragmentAdapter
import com.elmetro.ring.model.Advert
import com.elmetro.ring.view.listener.OnViewPageChangeListener
import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class GalleryAdvertView @JvmOverloads constructor(
        context: Context,
        attributeSetOld: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attributeSetOld, defStyleAttr) {
    init {
        LayoutInflater.from(context).inflate(R.layout.community_top_advert, this)
    }

    var advertHeight = 0
    var advertAdapter: AdvertFragmentAdapter? = null
    var adverts: List<Advert> = ArrayList()

    private val pageChangeListener = object : OnViewPageChangeListener() {
        override fun onPageChanged(position: Int) {
            currentItem = position
            findViewById<RadioGroup>(R.id.advert_indicator).check(position)
        }
    }

    fun initAdvertViews() {
        // The pager height comes from advertHeight, so it must be set first; at its default of 0
        // the pager has no height.
        findViewById<ViewPager>(R.id.advert_viewpager).layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, advertHeight)
        advertAdapter = AdvertFragmentAdapter(
                context,
                adverts
        )
        findViewById<ViewPager>(R.id.advert_viewpager).adapter = advertAdapter
        val count = adverts.size
        // With no adverts the whole banner is hidden; with one, the dots are hidden because there
        // is nothing to switch to.
        if (count == 0) {
            findViewById<FrameLayout>(R.id.advert_layout).visibility = GONE
        } else {
            findViewById<FrameLayout>(R.id.advert_layout).visibility = VISIBLE
            if (count == 1) {
                findViewById<RadioGroup>(R.id.advert_indicator).visibility = GONE
            } else {
                findViewById<RadioGroup>(R.id.advert_indicator).visibility = VISIBLE
            }
            findViewById<RadioGroup>(R.id.advert_indicator).removeAllViews()
            findViewById<RadioGroup>(R.id.advert_indicator).clearCheck()
            for (index in 0 until count) {
                val radioButton = RadioButton(context)
                // Each dot's id equals its page index, so check(position) in the listener and at
                // the end selects the dot directly by page number.
                radioButton.id = index
                radioButton.width = 22
                radioButton.height = 22
                radioButton.setButtonDrawable(R.color.transparent)
                radioButton.setBackgroundResource(R.drawable.ic_advert_mark_orange_selector)
                val layoutParams = RadioGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
                layoutParams.setMargins(6, 0, 6, 0)
                radioButton.layoutParams = layoutParams
                radioButton.isClickable = false
                findViewById<RadioGroup>(R.id.advert_indicator).addView(radioButton)
            }
        }
        // Removing before adding stops repeated initAdvertViews calls from registering the same
        // listener twice.
        findViewById<ViewPager>(R.id.advert_viewpager).removeOnPageChangeListener(pageChangeListener)
        findViewById<ViewPager>(R.id.advert_viewpager).addOnPageChangeListener(pageChangeListener)
        advertAdapter!!.finishUpdate(this.findViewById<ViewPager>(R.id.advert_viewpager))
        findViewById<RadioGroup>(R.id.advert_indicator).check(findViewById<ViewPager>(R.id.advert_viewpager).currentItem)

    }

    var scheduledExecutorService: ScheduledExecutorService? = null
    var scheduledFuture: ScheduledFuture<*>? = null

    var currentItem = 0

    private var autoScrollPage: (() -> Unit)? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (scheduledFuture == null) autoScrollPage?.let { startAutoScroll(it) }
    }

    override fun onDetachedFromWindow() {
        // shutdownNow interrupts a running task, and the nulls make the next startAutoScroll build
        // a new executor.
        scheduledExecutorService?.shutdownNow()
        scheduledExecutorService = null
        scheduledFuture = null
        super.onDetachedFromWindow()
    }

    fun restoreCurrentItem() {
        findViewById<ViewPager>(R.id.advert_viewpager).currentItem = currentItem
    }

    fun startAutoScroll(changePage: () -> Unit) {
        // With fewer than two adverts nothing rotates, so no timer starts and the callback is not
        // kept for reattaching.
        if (adverts.size < 2) return
        autoScrollPage = changePage
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        }
        // Cancels any earlier schedule so only one timer runs. The new one first fires after 3
        // seconds, then 3 seconds after each run ends.
        if (scheduledFuture != null) {
            scheduledFuture!!.cancel(true)
        }
        scheduledFuture = scheduledExecutorService!!.scheduleWithFixedDelay(
                ViewPagerTask(changePage),
                3,
                3,
                TimeUnit.SECONDS
        )
    }

    fun stopAutoScroll() {
        autoScrollPage = null
        if (scheduledFuture != null && !scheduledFuture!!.isCancelled) {
            scheduledFuture!!.cancel(true)
        }
    }

    // Advances to the next advert index and lets the caller switch the page.
    private inner class ViewPagerTask(val changePage: () -> Unit) : Runnable {
        override fun run() {
            // With 3 adverts, currentItem goes 0, 1, 2, 0. This runs on the executor's thread, not
            // the main thread.
            currentItem = (currentItem + 1) % adverts.size
            changePage()
        }
    }
}
