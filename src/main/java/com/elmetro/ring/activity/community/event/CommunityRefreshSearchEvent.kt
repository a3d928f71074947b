/*
 * Carries only a search keyword, which is non-null and defaults to empty.
 */
package com.elmetro.ring.activity.community.event

class CommunityRefreshSearchEvent(val keyword: String = "")
