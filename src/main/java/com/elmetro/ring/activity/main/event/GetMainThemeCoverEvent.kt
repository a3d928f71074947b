/*
 * Cover URL with an optional theme id, default 0, and a message, default empty.
 */
package com.elmetro.ring.activity.main.event

class GetMainThemeCoverEvent (val coverUrl: String?, val themeId: Int = 0, val message: String? = "")
