/*
 * Bundles a post id with its praise count, type, status and optional sort and source.
 */
package com.elmetro.ring.activity.community.event

class PostPraiseEvent(val type: Int, val postId: String, val praiseNum: String, val status: Int, val sort:Int=0,
                      val source:String? = "") {
}
