/*
 * Declares an empty class with no fields, so instances carry only their type.
 */
package com.elmetro.ring.activity.sign.util

class SignMarkMsgReadEvent()
