/*
 * Holds a daily sign check result; code defaults to 0 and detail to empty.
 */
package com.elmetro.ring.activity.community.event

class CheckDailySignEvent(val message: String?, val code: Int = 0, val detail: String? = "")
