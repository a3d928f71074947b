/*
 * Callback with no arguments; onReply carries no data.
 */
package com.elmetro.ring.activity.question.tool

interface OnReplyListener {
    fun onReply()
}
