/*
 * Bundles a question id with its collect count, type, position and optional source string.
 */
package com.elmetro.ring.activity.community.event

class QuestionCollectEvent(val type:Int,val questionId:String,val collectNum:String,val position: Int = 0,val source:String? = "") {
}
