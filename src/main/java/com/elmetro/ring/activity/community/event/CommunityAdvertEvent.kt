/*
 * Carries a nullable list of adverts and a type that defaults to 2.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.Advert

class CommunityAdvertEvent(val adverts: List<Advert>?, val type: Int = 2)
