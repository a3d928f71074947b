/*
 * Carries an added post; its message is mutable and starts as null unless given.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.PostInfo

class HotTopicPostAddEvent(val post: PostInfo?, var message: String? = null)
