package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.PostInfo

/**
 * posts may be null; totalCount is the server's total for the search.
 */
class CommunitySearchPostEvent(val posts: List<PostInfo>?, val totalCount: Int = 0)
