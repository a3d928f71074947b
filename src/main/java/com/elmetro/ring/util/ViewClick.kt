package com.elmetro.ring.util

import android.view.View

fun View.bindNoDoubleClick(listener: (view: View) -> Unit) {
    // Replaces any existing click listener; both functions install the same wrapper.
    this.setOnClickListener(OnNoDoubleClickListener(listener))
}
fun View.bindNoDoubleClickListener(listener: (view: View) -> Unit) {
    this.setOnClickListener(OnNoDoubleClickListener(listener))
}
