/*
 * Bundles a question id with its praise count, type, position and optional source string.
 */
package com.elmetro.ring.activity.community.event

class QuestionPraiseEvent(val type: Int, val questionId: String,val praiseNum:String,val position :Int = 0,val source:String? = "") {
}
