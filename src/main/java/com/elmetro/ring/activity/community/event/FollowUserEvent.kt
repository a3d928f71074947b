/*
 * Carries a nullable follow record plus a position, type, status and remark; every field has a
 * default.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.Follow

class FollowUserEvent(val position: Int = 0, val follow: Follow? = null, val type: Int = 0, val status: Int = 0, val remark: String? = "")
