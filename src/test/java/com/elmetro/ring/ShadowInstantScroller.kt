package com.elmetro.ring

import android.widget.Scroller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The host's clock stands still while the main looper runs its due tasks, so a scroll animation that re-posts itself
 * until its Scroller has finished (the pull-to-refresh view's) would never end: here a scroll ends at its first step.
 */
@Implements(Scroller::class)
class ShadowInstantScroller {
    @RealObject
    private lateinit var real: Scroller

    @Implementation
    fun computeScrollOffset(): Boolean {
        if (real.isFinished) return false
        real.abortAnimation()
        return true
    }
}
