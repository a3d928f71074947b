/*
 * Groups three nullable Topic lists, all, selected and recommended, with a position and a source
 * string.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.Topic

class QuestionInterestTagsEvent(val allTags: List<Topic>?,val selectedTags:List<Topic>?,val recommendTags:List<Topic>?,val position:Int = 0,val source:String? = "") {
}
