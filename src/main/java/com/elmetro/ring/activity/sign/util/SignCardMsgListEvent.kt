/*
 * Carries a nullable list of sign card items with an offset, an action tag and a page index.
 */
package com.elmetro.ring.activity.sign.util

import com.elmetro.ring.model.SignCardItem

class SignCardMsgListEvent(
    internal val items: List<SignCardItem>?,
    internal val offset: Int = 0,
    internal val action: String = "", internal var pageIndex: Int = 0)
