/*
 * Carries a nullable PostInfo list with its page, action, position and source, all defaulted.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.PostInfo

class UserPostEvent(val posts:List<PostInfo>?,val page:Int = 0,val action:String = "",val position:Int=0,val source:String? = "")
{
}
