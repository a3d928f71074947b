/*
 * Carries a nullable Comment list with its page, action, position and source, each defaulted.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.Comment

class UserCommentEvent(val comments:List<Comment>?,val page:Int = 0, val action:String = "", val position: Int=0, val source:String? = "")
{
}
