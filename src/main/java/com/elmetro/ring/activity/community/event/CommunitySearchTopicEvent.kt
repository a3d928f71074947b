/*
 * Carries found topics with a position, action, status and keyword; every field except topics has
 * a default.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.Topic

class CommunitySearchTopicEvent(val topics: List<Topic>?, val position: Int = 0, val action: String = "", val status: Int = 0, val keyword: String? = "")
