/*
 * Callback reporting a Comment together with its list position.
 */
package com.elmetro.ring.activity.question.tool

import com.elmetro.ring.model.Comment

interface OnCommentListener {
    fun onComment(position: Int, comment: Comment)
}
