/*
 * Pairs a nullable list of posts with its nullable topic, plus a position, status and keyword that
 * all have defaults.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.model.Topic

class HotTopicDetailPostEvent(val posts: List<PostInfo>?, val topic: Topic?, val position: Int = 0, val status: Int = 0, val keyword: String? = "")
