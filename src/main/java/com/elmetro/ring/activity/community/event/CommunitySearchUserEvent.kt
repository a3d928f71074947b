package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.Talent

/**
 * talents may be null; totalCount is the server's total for the search.
 */
class CommunitySearchUserEvent(val talents: List<Talent>?, val totalCount: Int = 0)
