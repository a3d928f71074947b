/*
 * Immutable holder for an InterestManagerItem with type, count, content and extra, which default
 * to 0 or empty.
 */
package com.elmetro.ring.activity.question.tool

import com.elmetro.ring.model.InterestManagerItem

class InterestManagerEvent constructor(item:InterestManagerItem?,type:Int=0,count:Int=0,content:String?="",extra:String?="") {
    val item=item
    val type=type
    val count=count
    val content=content
    val extra=extra
}
