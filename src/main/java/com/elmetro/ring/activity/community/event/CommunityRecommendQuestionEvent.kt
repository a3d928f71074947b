/*
 * Carries recommended questions, a position that defaults to 0 and an optional keyword.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.Question

class CommunityRecommendQuestionEvent(val questions: List<Question>?, val position: Int = 0, val keyword: String? = "")
