/*
 * Carries recommended posts, a position that defaults to 0 and an optional keyword.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.PostInfo

class CommunityRecommendPostEvent(val posts: List<PostInfo>?, val position: Int = 0, val keyword: String? = "")
