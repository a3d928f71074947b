/*
 * Callback with no arguments; onWebView carries no data.
 */
package com.elmetro.ring.activity.question.tool

interface OnWebViewListener {
    fun onWebView()
}
