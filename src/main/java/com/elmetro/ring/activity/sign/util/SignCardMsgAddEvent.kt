/*
 * Carries one sign card item and an action tag that defaults to empty.
 */
package com.elmetro.ring.activity.sign.util

import com.elmetro.ring.model.SignCardItem

class SignCardMsgAddEvent(internal var item: SignCardItem, internal val action: String = "")
