/*
 * Carries an edited post; its message is mutable and starts as null unless given.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.PostInfo

class HotTopicPostEditEvent (val post: PostInfo?, var message: String? = null)
