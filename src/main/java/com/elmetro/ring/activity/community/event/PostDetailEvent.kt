/*
 * Carries a nullable PostInfo with content, position and tag, defaulting content and position to
 * empty and zero.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.PostInfo

class PostDetailEvent(val info: PostInfo?, val content: String = "", val position: Int = 0, val tag: String? = "")
{

}
