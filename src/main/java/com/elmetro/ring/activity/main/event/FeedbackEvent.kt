/*
 * Immutable holder of a result code and an optional message for feedback.
 */
package com.elmetro.ring.activity.main.event

class FeedbackEvent (val code: Int, val message: String?)
