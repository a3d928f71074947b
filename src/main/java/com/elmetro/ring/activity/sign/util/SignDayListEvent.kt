/*
 * Holds a nullable list of sign days plus a position exposed as index, an action, type and user
 * id.
 */
package com.elmetro.ring.activity.sign.util

import com.elmetro.ring.model.SignDay

class SignDayListEvent(days: List<SignDay>?, position: Int = 0, action: String = "", type: String, userId: String = "") {
  val days = days
  val index = position
  val action = action
  var userId = userId
  val type = type
}
