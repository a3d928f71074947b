/*
 * Carries a nullable list of talents; null is distinct from an empty list.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.Talent

class CommunityHotTalentEvent(val talents: List<Talent>?)
