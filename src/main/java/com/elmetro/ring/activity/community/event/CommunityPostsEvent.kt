/*
 * Carries a nullable list of posts, plus a position, action, status and keyword, each with a
 * default.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.PostInfo

class CommunityPostsEvent(val posts: List<PostInfo>?, val position: Int = 0, val action: String = "", val status: Int = 0, val keyword: String? = "")
