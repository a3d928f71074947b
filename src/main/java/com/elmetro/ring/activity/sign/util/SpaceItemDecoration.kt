/*
 * Spaces RecyclerView items. With space 16, item 0 gets 16px above it and every item gets 16px
 * below, so neighbours sit 16px apart, not 32.
 */
package com.elmetro.ring.activity.sign.util

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * 列表项之间留出 space 像素的间距（第一项上方也留）
 */
class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == 0) outRect.top = space
        outRect.bottom = space
    }
}
