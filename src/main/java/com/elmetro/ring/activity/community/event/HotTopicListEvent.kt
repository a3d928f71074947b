/*
 * Carries a nullable list of topics; the position, action, status and keyword that follow all have
 * defaults.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.Topic

class HotTopicListEvent(val topics: List<Topic>?, val position: Int = 0, val action: String = "", val status: Int = 0, val keyword: String? = "")
