/*
 * Immutable holder for a nullable Question list with type, count, title and extra, which default
 * to 0 or empty.
 */
package com.elmetro.ring.activity.question.tool

import com.elmetro.ring.model.Question

class QuestionAISearchEvent constructor(questions:List<Question>?, type:Int=0, count:Int=0, title:String?="",extra: String?="") {
    val questions=questions
    val type=type
    val count=count
    val title=title
    val extra=extra
}
