/*
 * Six extension functions give one behaviour several names: each wraps the lambda in
 * OnNoDoubleClickListener and installs it via setOnClickListener, so any of them replaces the
 * view's current click listener.
 */
package com.elmetro.ring.util

import android.view.View

fun View.bindNoDoubleClick(listener: (view: View) -> Unit) {
    this.setOnClickListener(OnNoDoubleClickListener(listener))
}
fun View.bindNoDoubleClickListener(listener: (view: View) -> Unit) {
    this.setOnClickListener(OnNoDoubleClickListener(listener))
}

/**
 * These four delegate to bindNoDoubleClick rather than building the wrapper themselves.
 */
fun View.onClick(listener: (view: View) -> Unit) = bindNoDoubleClick(listener)

fun View.clickWithDebounce(listener: (view: View) -> Unit) = bindNoDoubleClick(listener)

fun View.setNoDoubleClickListener(listener: (view: View) -> Unit) = bindNoDoubleClick(listener)

fun View.setOnNoDoubleClickListener(listener: (view: View) -> Unit) = bindNoDoubleClick(listener)
