/*
 * An empty marker event; its type alone carries the meaning.
 */
package com.elmetro.ring.activity.sign.util

class AlreadySignEvent
