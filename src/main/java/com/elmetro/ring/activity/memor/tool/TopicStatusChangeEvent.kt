/*
 * Carries a topic id, an untyped extra and a reason, all nullable.
 */
package com.elmetro.ring.activity.memor.tool

class TopicStatusChangeEvent(var topicId: String? = null, var extra: Any?, var reason: String?)
