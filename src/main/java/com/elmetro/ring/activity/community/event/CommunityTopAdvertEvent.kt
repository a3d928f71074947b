/*
 * Carries top adverts, a position that defaults to 0 and an optional keyword.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.Advert

class CommunityTopAdvertEvent(val adverts: List<Advert>?, val position: Int = 0, val keyword: String? = "")
