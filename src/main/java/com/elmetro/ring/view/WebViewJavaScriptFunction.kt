/*
 * Declares a single-method callback that receives a possibly null string result.
 */
package com.elmetro.ring.view

interface WebViewJavaScriptFunction {

    fun onResult(result: String?)
}
