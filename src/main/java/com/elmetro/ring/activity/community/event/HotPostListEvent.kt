package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.PostInfo

/**
 * list may be null; total is the number of posts the list belongs to.
 */
class HotPostListEvent(val list: List<PostInfo>?, val total: Int = 0)
