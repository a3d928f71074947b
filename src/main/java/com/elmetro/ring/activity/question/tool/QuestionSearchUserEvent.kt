/*
 * Immutable holder for a nullable Talent list, exposed as talent, with type, count, title and
 * extra defaulting to 0 or empty.
 */
package com.elmetro.ring.activity.question.tool

import com.elmetro.ring.model.Talent

class QuestionSearchUserEvent constructor(talents:List<Talent>?, type:Int=0, count:Int=0, title:String?="", extra:String?="") {
    val talent = talents
    val type = type
    val count = count
    val title = title
    val extra = extra
}
