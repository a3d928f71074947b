/*
 * Holds an optional sign card with an action and a mutable user id.
 */
package com.elmetro.ring.activity.sign.util

import com.elmetro.ring.model.SignCardBean

class SignDetailEvent(card: SignCardBean?=null, action: String = "", userId: String = "") {
  var card= card
  val action = action
  var userId = userId
}
