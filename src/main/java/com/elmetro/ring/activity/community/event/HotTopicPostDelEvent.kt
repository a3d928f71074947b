/*
 * Carries a delete action that defaults to empty, with a mutable post id and content that are both
 * null by default.
 */
package com.elmetro.ring.activity.community.event

class HotTopicPostDelEvent(var action: String = "", var postId: String? = null, var content: String? = null)
