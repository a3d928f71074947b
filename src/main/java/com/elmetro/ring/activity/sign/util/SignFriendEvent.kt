/*
 * Holds a nullable friend list plus a position exposed as index, an action and mutable user id.
 */
package com.elmetro.ring.activity.sign.util

import com.elmetro.ring.model.SignFriend

class SignFriendEvent(friends: List<SignFriend>?, position: Int = 0, action: String = "", userId: String = "") {
    val friends = friends
    var userId = userId
    var action = action
    val index = position
}
