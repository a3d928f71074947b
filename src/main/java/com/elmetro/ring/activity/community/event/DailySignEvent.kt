/*
 * Carries a count of sign days that defaults to 0 and an optional message.
 */
package com.elmetro.ring.activity.community.event

class DailySignEvent(val signDays: Int = 0, val message: String? = "")
