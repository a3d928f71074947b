/*
 * Carries a nullable list of recommended categories and no other fields.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.Category

class CommunityRecommendCategoryEvent(val categories: List<Category>?)
