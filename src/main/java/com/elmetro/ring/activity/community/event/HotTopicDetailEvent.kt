/*
 * Carries one nullable topic, with a position and a keyword that both have defaults.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.Topic

class HotTopicDetailEvent(val topic: Topic?, val position: Int = 0, val keyword: String? = "")
