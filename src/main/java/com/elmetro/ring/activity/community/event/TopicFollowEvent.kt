/*
 * Pairs a Topic with a type and status; index defaults to minus one, not zero.
 */
package com.elmetro.ring.activity.community.event

import com.elmetro.ring.model.Topic

class TopicFollowEvent(val type:Int,val topic: Topic,val index:Int = -1,val status:Int=0,val source:String? = "")
{
}
