/*
 * Carries an optional memorial day and a message, both null until set.
 */
package com.elmetro.ring.activity.memor.tool

import com.elmetro.ring.model.MemorialDay

class MemorEvent {
    var memorialDay: MemorialDay? = null
    var message: String? = null
}
